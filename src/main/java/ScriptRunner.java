/**
 * Routes work to optional receivers: runScript runs a registry script with this object as
 * context, send queues an AnimationPlayer on the sink either now or delayed, and sendCommand
 * forwards an index; while a receiver is unset, calls to it are ignored.
 */
class ScriptRunner {
	CommandListener listener = null;
	AnimationQueue sink = null;
	AssetBanks registry;

	ScriptRunner(AssetBanks registry) {
		this.registry = registry;
	}

	void setSink(AnimationQueue sink) {
		this.sink = sink;
	}
	
	void setListener(CommandListener listener) {
		this.listener = listener;
	}
	
	void sendCommand(int index) {
		if (listener != null)
			listener.onCommand(index);
	}
	
	void runScript(int index) {
		Script list = registry.getScript(index);
		if (list != null)
			list.run(this);
	}
	
	void send(AnimationPlayer player, boolean immediate) {
		if (sink != null) {
			if (immediate)
				sink.addNow(player);
			else
				sink.addDelayed(player);
		}
	}
	
}
