/*
 * Fixed catalogue of browser choices, each pairing a display name with a version label; several
 * constants share one name and differ only in version, which is either a number or "Latest".
 */
package biz.teldeno.webmetrics.core.api.monitoring;

public enum Browser {
    CHROME("Chrome", "Latest"),
    FF("Firefox", "Latest"),
    IE("Internet Explorer", "Latest"),
    FF3("Firefox", "3"),
    FF8("Firefox", "8"),
    IE8("Internet Explorer", "8"),
    IE9("Internet Explorer", "9"),
    IE10("Internet Explorer", "10");

    private final String name;
    private final String version;

    Browser(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
