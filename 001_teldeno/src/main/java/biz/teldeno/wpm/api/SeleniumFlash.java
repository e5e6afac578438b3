package biz.teldeno.wpm.api;

public interface SeleniumFlash {
	// SetVariable(varName, value)
	// Sets the return value of the Flash variable varName to value.

	// SetZoomRect(left, top, right, bottom)
	// Sets the rectangular area of the current view that is zoomed using Zoom().

	// StopPlay()
	// Stops playing the current movie.

	// TotalFrames()
	// Returns the total number of frames in the currrent movie.

	// Zoom(percent)
	// Zooms in by percent percent on the current view.

	// TCallFrame(target, framenumber)
	// Calls all FRAME action tags from frame framenumber to the end of the time
	// line.

	// TCallLabel(target, label)
	// Calls all FRAME action tagas in frames labelled with label and all frames
	// following to the end of the time line.

	// TCurrentFrame(target)
	// Returns the current frame of the movie that was previously loaded into
	// _lockroot.
	// Return value: frame
	//	
	// TCurrentLabel(target)
	// Returns the current label of the movie that was previously loaded into
	// _lockroot.
	// Return value: label

	// TGetProperty(target , property)
	// Returns the value of a property. property is the property name, for example
	// _explorer, which returns information about the explorer window.
	// Return value: value

	// TGetPropertyAsNumber(target, property)
	// Returns the numeric value of a property.
	// Returns information on the properties of a targetted movie.
	// Return value: number

	// TGotoFrame(target, framenumber)
	// Goes to the frame framenumber.

	// TGotoLabel (target, label)
	// Goes to label.

	// TPlay(target)
	// Plays a movie.

	// TSetProperty(target, property, value)
	// Sets a property.

	// TStopPlay(target)
	// Stops playing a movie.

	// OnProgress(percent)

	// OnReadyStateChange(state)

	// FScommand(command, args)
	// Part of the vendor extension mechanism for leaving the Flash sandbox, FS
	// commands return display changes to Selenium.

	// todo : make these method's names adhere to Java conventions
	String call(String method, String... arguments);

	String GetVariable(String variablePath);

	void GotoFrame(int frameNumber);

	boolean IsPlaying();

	void LoadMovie(int layerNumber, String url);

	void Pan(int x, int y, int mode);

	int PercentLoaded();

	void Play();

	void Rewind();

	void SetVariable(String variableName, String value);

	void SetZoomRect(int left, int top, int right, int bottom);

	void StopPlay();

	int TotalFrames();

	void Zoom(int percent);

	/**
	 * The T-prefixed methods take a target String as their first argument, ahead of the values the
	 * comments above describe.
	 */
	void TCallFrame(String target, int frameNumber);

	void TCallLabel(String target, String label);

	int TCurrentFrame(String target);

	String TCurrentLabel(String target);

	String TGetProperty(String target, String property);

	int TGetPropertyAsNumber(String target, String property);

	void TGotoFrame(String target, int frameNumber);

	void TGotoLabel(String target, String movieClipName);

	void TPlay(String target);

	void TSetProperty(String target, String property, String value);

	void TStopPlay(String target);

	/**
	 * OnProgress and OnReadyStateChange are listed without description in the comments above. They
	 * are declared as void methods taking an int.
	 */
	void OnProgress(int percentComplete);

	void OnReadyStateChange(int state);

	/**
	 * FSCommand takes its arguments as String varargs and returns a String, the same shape as
	 * call.
	 */
	String FSCommand(String command, String... arguments);
}
