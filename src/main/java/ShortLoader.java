/*
 * Reads one short from the stream and, on init, forwards it as the command index to the listener.
 */
import java.io.IOException;

class ShortLoader extends Node2 {
	short value;
	
	boolean read(DataReader reader, ItemDatabase database) {
		try {
			value = reader.readShort();
			return true;
		} catch(IOException ex) {
			return false;
		}
	}
	
	void init(ItemListener listener) {
		listener.notifyListener(value);
	}
}
