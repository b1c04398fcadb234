/*
 * Reads one short from the stream and, on perform, forwards it as the command index to the
 * listener.
 */
import java.io.IOException;

class CommandAction extends ScriptAction {
	short command;
	
	boolean read(DataReader reader, AssetBanks database) {
		try {
			command = reader.readShort();
			return true;
		} catch(IOException ex) {
			return false;
		}
	}
	
	void perform(ScriptRunner listener) {
		listener.sendCommand(command);
	}
}
