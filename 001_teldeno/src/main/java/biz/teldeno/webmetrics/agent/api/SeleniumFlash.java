package biz.teldeno.webmetrics.agent.api;

/**
 * Base of the Flash controls: every method of the script API becomes a JavaScript call on the
 * Flash object in the page, which the subclass evaluates through its browser API (call).
 */
public abstract class SeleniumFlash implements biz.teldeno.wpm.api.SeleniumFlash {

	protected String flashObjectId;

	/**
	 * The expression that reaches the Flash object, up to and including the dot before the
	 * method name.
	 */
	protected String flashJSStringPrefix;

	/**
	 * Selenium RC evaluates scripts in its own window, so the page's window is reached through
	 * the browserbot.
	 */
	protected String getPrefix(String flashObjectId) {
		return "this.browserbot.getCurrentWindow().document.getElementById(\"" + flashObjectId + "\").";
	}

	/**
	 * The JavaScript that calls the Flash method with the arguments as string literals, e.g.
	 * prefix + "GotoFrame('3');".
	 */
	protected String jsForFunction(String functionName, String... args) {
		// flashJSStringPrefix must be set first; new StringBuilder(null) throws
		// NullPointerException.
		StringBuilder js = new StringBuilder(flashJSStringPrefix).append(functionName).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				js.append(", ");
			}
			// Backslashes are doubled first, so those added for quotes and line breaks are not
			// doubled again. E.g. it's becomes 'it\'s'.
			js.append('\'').append(args[i].replace("\\", "\\\\").replace("'", "\\'")
					.replace("\n", "\\n").replace("\r", "\\r")).append('\'');
		}
		return js.append(");").toString();
	}

	/**
	 * The subclass runs the JavaScript of jsForFunction and returns the result as text.
	 */
	@Override
	public abstract String call(String functionName, String... args);

	@Override
	public String GetVariable(String variablePath) {
		return call("GetVariable", variablePath);
	}

	@Override
	public void GotoFrame(int frameNumber) {
		call("GotoFrame", String.valueOf(frameNumber));
	}

	@Override
	public boolean IsPlaying() {
		// Any reply other than "true" (case ignored) reads as false.
		return Boolean.parseBoolean(call("IsPlaying"));
	}

	@Override
	public void LoadMovie(int layerNumber, String url) {
		call("LoadMovie", String.valueOf(layerNumber), url);
	}

	@Override
	public void Pan(int x, int y, int mode) {
		call("Pan", String.valueOf(x), String.valueOf(y), String.valueOf(mode));
	}

	@Override
	public int PercentLoaded() {
		// Integer.parseInt throws NumberFormatException when the reply is not a whole number, e.g.
		// null or "50.5".
		return Integer.parseInt(call("PercentLoaded"));
	}

	@Override
	public void Play() {
		call("Play");
	}

	@Override
	public void Rewind() {
		call("Rewind");
	}

	@Override
	public void SetVariable(String variableName, String value) {
		call("SetVariable", variableName, value);
	}

	@Override
	public void SetZoomRect(int left, int top, int right, int bottom) {
		call("SetZoomRect", String.valueOf(left), String.valueOf(top), String.valueOf(right), String.valueOf(bottom));
	}

	@Override
	public void StopPlay() {
		call("StopPlay");
	}

	@Override
	public int TotalFrames() {
		return Integer.parseInt(call("TotalFrames"));
	}

	@Override
	public void Zoom(int percent) {
		call("Zoom", String.valueOf(percent));
	}

	@Override
	public void TCallFrame(String target, int frameNumber) {
		call("TCallFrame", target, String.valueOf(frameNumber));
	}

	@Override
	public void TCallLabel(String target, String label) {
		call("TCallLabel", target, label);
	}

	@Override
	public int TCurrentFrame(String target) {
		return Integer.parseInt(call("TCurrentFrame", target));
	}

	@Override
	public String TCurrentLabel(String target) {
		return call("TCurrentLabel", target);
	}

	@Override
	public String TGetProperty(String target, String property) {
		return call("TGetProperty", target, property);
	}

	@Override
	public int TGetPropertyAsNumber(String target, String property) {
		return Integer.parseInt(call("TGetPropertyAsNumber", target, property));
	}

	@Override
	public void TGotoFrame(String target, int frameNumber) {
		call("TGotoFrame", target, String.valueOf(frameNumber));
	}

	@Override
	public void TGotoLabel(String target, String movieClipName) {
		call("TGotoLabel", target, movieClipName);
	}

	@Override
	public void TPlay(String target) {
		call("TPlay", target);
	}

	@Override
	public void TSetProperty(String target, String property, String value) {
		call("TSetProperty", target, property, value);
	}

	@Override
	public void TStopPlay(String target) {
		call("TStopPlay", target);
	}

	@Override
	public void OnProgress(int percentComplete) {
		call("OnProgress", String.valueOf(percentComplete));
	}

	@Override
	public void OnReadyStateChange(int state) {
		call("OnReadyStateChange", String.valueOf(state));
	}

	@Override
	public String FSCommand(String command, String... arguments) {
		// The command goes first, then its arguments, e.g. FSCommand("quit", "now") calls
		// FSCommand('quit', 'now').
		String[] args = new String[arguments.length + 1];
		args[0] = command;
		System.arraycopy(arguments, 0, args, 1, arguments.length);
		return call("FSCommand", args);
	}
}
