/*
 * Holds one emulated device profile, filled by Jackson straight from its fields: screen size,
 * scale factor, user agent, platform, vendor and network throughput and latency. Getter and setter
 * detection is turned off, so only the @JsonProperty fields are bound.
 */
package biz.teldeno.webmetrics.agent.browser;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Class to represent an emulated browser session.  Emulated, in this case, means that WebmetricsWebDriver will map emulated browsers (like iPhone) to PhantomJS sessions and apply some extra settings.

 * See Browsers
 * 
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class EmulatedBrowser
{
    /**
     * The short name is the key EmulatedBrowsers stores the profile under and the name openBrowser
     * matches against.
     */
    @JsonProperty private String shortName;
    @JsonProperty private String longName;

    /**
     * Numeric fields missing from the JSON stay 0.
     */
    @JsonProperty private int deviceWidth;
    @JsonProperty private int deviceHeight;
    /**
     * Stays 1.0 when the JSON leaves it out, unlike the other numeric fields, which default to 0.
     */
    @JsonProperty private float scaleFactor = 1.0f;

    @JsonProperty private String userAgent;

    @JsonProperty private String platform;
    @JsonProperty private String vendor;

    /**
     * These are read back through getUploadKbps and getDownloadKbps; latencyMilliseconds has no
     * getter in this class.
     */
    @JsonProperty private int uploadKbps;
    @JsonProperty private int downloadKbps;
    @JsonProperty private int latencyMilliseconds;

    public String getShortName()
    {
        return shortName;
    }

    public String getLongName()
    {
        return longName;
    }

    public int getDeviceWidth()
    {
        return deviceWidth;
    }

    public int getDeviceHeight()
    {
        return deviceHeight;
    }

    public float getScaleFactor()
    {
        return scaleFactor;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public String getPlatform()
    {
        return platform;
    }

    public int getUploadKbps()
    {
        return uploadKbps;
    }

    public int getDownloadKbps()
    {
        return downloadKbps;
    }

    /**
     * The int argument is widened to float, so only whole-number factors can be set through this
     * method.
     */
    public void setScaleFactor(int scaleFactor)
    {
        this.scaleFactor = scaleFactor;
    }

    public String getVendor()
    {
        return vendor;
    }
}
