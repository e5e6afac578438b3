/*
 * Declares on/off switches for storing screenshots, HTTP headers, HTML, video or all artifacts.
 */
package biz.teldeno.wpm.api;

public interface LoadTestSettings {

    void storeScreenshot(boolean value);

    void storeHttpHeaders(boolean value);

    void storeHtml(boolean value);

    void storeVideo(boolean value);

    void storeAllArtifacts(boolean value);

}
