/*
 * Maps six storage flags to the JSON keys har, screenshots, screen_video, dom, headers and wm_logs
 * through Jackson 1.x annotations; every flag defaults to true, unlike MonitoringJobRequest, where
 * only har does.
 */
package biz.teldeno.webmetrics.runner.api;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * With getter, setter and is-getter detection switched off, Jackson binds only the annotated
 * fields, so the isStore methods below add no JSON properties of their own.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility= JsonAutoDetect.Visibility.NONE
)
public class StoreSettings {

    @JsonProperty("har")
    protected boolean storeHAR = true;

    @JsonProperty("screenshots")
    protected boolean storeBrowserSnapshots = true;

    @JsonProperty("screen_video")
    protected boolean storeBrowserVideo = true;

    @JsonProperty("dom")
    protected boolean storeDOM  = true;

    @JsonProperty("headers")
    protected boolean storeHeaders  = true;

    @JsonProperty("wm_logs")
    protected boolean storeWMLogs  = true;

    public boolean isStoreHAR() {
        return storeHAR;
    }

    public boolean isStoreBrowserSnapshots() {
        return storeBrowserSnapshots;
    }

    public boolean isStoreBrowserVideo() {
        return storeBrowserVideo;
    }

    public boolean isStoreHeaders() {
        return storeHeaders;
    }

    public boolean isStoreDOM() {
        return storeDOM;
    }

    public boolean isStoreWMLogs() {
        return storeWMLogs;
    }

}
