/*
 * Reads one short from the stream and, on init, forwards it as the command index to the listener.
 */
import java.io.IOException;

class ShortLoader extends Node2 {
	short command;
	
	boolean read(DataReader reader, ItemDatabase database) {
		try {
			command = reader.readShort();
			return true;
		} catch(IOException ex) {
			return false;
		}
	}
	
	void perform(ItemListener listener) {
		listener.sendCommand(command);
	}
}
