package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.LoadTestSettings;

/**
 * Which artifacts a load-test transaction stores, as the script chose through
 * test.loadTestSettings(). The reporter gets a copy taken when the transaction ends.
 */
public class LoadTestSettingsImpl implements LoadTestSettings {

	private final WebmetricsControl control;
	private boolean storeScreenshot;
	private boolean storeHttpHeaders;
	private boolean storeHtml;
	private boolean storeVideo;

	public LoadTestSettingsImpl(WebmetricsControl control) {
		this.control = control;
	}

	public LoadTestSettingsImpl(LoadTestSettingsImpl other) {
		// Shares the control but copies the flags, so later script calls do not change a copy the
		// reporter holds.
		this.control = other.control;
		this.storeScreenshot = other.storeScreenshot;
		this.storeHttpHeaders = other.storeHttpHeaders;
		this.storeHtml = other.storeHtml;
		this.storeVideo = other.storeVideo;
	}

	@Override
	public void storeScreenshot(boolean value) {
		storeScreenshot = value;
	}

	@Override
	public void storeHttpHeaders(boolean value) {
		storeHttpHeaders = value;
	}

	@Override
	public void storeHtml(boolean value) {
		storeHtml = value;
	}

	@Override
	public void storeVideo(boolean value) {
		storeVideo = value;
	}

	@Override
	public void storeAllArtifacts(boolean value) {
		// Sets all four flags, overriding earlier single choices.
		storeScreenshot(value);
		storeHttpHeaders(value);
		storeHtml(value);
		storeVideo(value);
	}
}
