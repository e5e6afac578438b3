/*
 * Holds the set of Cleanable items for one cleanup request, with an optional test context. Factory
 * methods fill it with preset groups, add extends it, and contains tells whether any given item
 * was requested.
 */
package biz.teldeno.webmetrics.agent.browser.cleanup;

import biz.teldeno.webmetrics.agent.api.TestContext;

import java.util.HashSet;
import java.util.Set;

public class Cleanup {

    /**
     * Seven items: the four browsers plus Adobe Flash, Java applets and Adobe Reader.
     */
    private static final Set<Cleanable> ALL_BROWSERS = new HashSet<>();
    /**
     * The same seven plus SCREENRECORDER and WINDOWS_ARTIFACTS. SILVERLIGHT and the _PROCESS and
     * _DATA items are in neither set.
     */
    private static final Set<Cleanable> ALL = new HashSet<>();

    static {
        ALL_BROWSERS.add(Cleanable.FIREFOX);
        ALL_BROWSERS.add(Cleanable.CHROME);
        ALL_BROWSERS.add(Cleanable.IE);
        ALL_BROWSERS.add(Cleanable.PHANTOMJS);
        ALL_BROWSERS.add(Cleanable.ADOBEFLASH);
        ALL_BROWSERS.add(Cleanable.JAVA_APPLETS);
        ALL_BROWSERS.add(Cleanable.ADOBEREADER);

        ALL.add(Cleanable.FIREFOX);
        ALL.add(Cleanable.CHROME);
        ALL.add(Cleanable.IE);
        ALL.add(Cleanable.PHANTOMJS);
        ALL.add(Cleanable.ADOBEFLASH);
        ALL.add(Cleanable.ADOBEREADER);
        ALL.add(Cleanable.JAVA_APPLETS);
        ALL.add(Cleanable.SCREENRECORDER);
        ALL.add(Cleanable.WINDOWS_ARTIFACTS);
    }

    /**
     * A set, so repeated items collapse into one entry.
     */
    private final Set<Cleanable> set = new HashSet<>();
    /**
     * Null when built by a constructor that takes no context.
     */
    private TestContext context;

    public Cleanup() {
    }

    /**
     * Delegates with a null context.
     */
    public Cleanup(Cleanable... cleanables) {
        this(null, cleanables);
    }

    public Cleanup(TestContext context) {
        this.context = context;
    }

    public Cleanup(TestContext context, Cleanable... cleanables) {
        this.context = context;
        for (Cleanable cleanable : cleanables) {
            set.add(cleanable);
        }

    }

    public static Cleanup all(TestContext context) {
        Cleanup cleanup = new Cleanup(context);
        cleanup.set.addAll(ALL);
        return cleanup;
    }

    public static Cleanup allBrowsers(TestContext context) {
        Cleanup cleanup = new Cleanup(context);
        cleanup.set.addAll(ALL_BROWSERS);
        return cleanup;
    }

    public void add(Cleanable... cleanables) {
        for (Cleanable cleanable : cleanables) {
            set.add(cleanable);
        }
    }

    /**
     * Returns true if at least one argument is in the set, and false when called with no
     * arguments.
     */
    public boolean contains(Cleanable... cleanables) {
        for (Cleanable cleanable : cleanables) {
            if (set.contains(cleanable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the context
     *
     * @return The context
     */
    public TestContext getContext() {
        return context;
    }

}
