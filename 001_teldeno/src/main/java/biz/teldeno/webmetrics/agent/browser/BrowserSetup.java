/*
 * Creates and configures WebDriver sessions for Firefox, Internet Explorer, Chrome, PhantomJS and
 * emulated device profiles, and routes the proxied browsers through localhost on the Selenium
 * server bundle's port. openBrowser picks a branch from the browser name and calls the matching
 * get...Instance method. It then wraps the driver together with the interruptible HTTP client that
 * is pulled out of Selenium's command executor by reflection. A static initializer replaces
 * Selenium's default HTTP client factory when the class loads. Firefox launches share one lock,
 * and a public static flag turns on verbose Firefox logging.
 */
package biz.teldeno.webmetrics.agent.browser;

import biz.teldeno.webmetrics.agent.api.GlobalTestContext;
import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.agent.api.WebmetricsWebDriver;
import biz.teldeno.webmetrics.agent.browser.cleanup.Cleanable;
import biz.teldeno.webmetrics.agent.browser.cleanup.Cleaner;
import biz.teldeno.webmetrics.agent.selenium.SeleniumServerBundle;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.internal.Lock;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.internal.ApacheHttpClient;
import org.openqa.selenium.remote.internal.HttpClientFactory;

/**
 * Static library for configuring individual browsers.
 * 
 */
public class BrowserSetup
{
    /**
     * Handed to Chrome as the variations-server-url switch in getChromeDriverInstance.
     */
    public static final String CHROME_OVERRIDDEN_VARIATION_SERVER_URL = "http://clients4.google.com/blacklist-this";

    private static final Log LOG = new Log(BrowserSetup.class);

    // A single fair lock shared by all Firefox binaries, so Firefox launches run one at a time.
    private static final Lock firefoxLock = new Lock() {
        // The semaphore has one permit, so only one holder at a time. The fair flag makes waiting
        // launches acquire the permit in arrival order.
        Semaphore semaphore = new Semaphore(1, true);
        
        // Waits up to timeoutInMillis for the permit. An interrupt during the wait is rethrown as
        // an unchecked WebDriverException so callers of Lock need no checked exception.
        public void lock(long timeoutInMillis)
        {
            try
            {
                semaphore.tryAcquire(timeoutInMillis, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                throw new WebDriverException(String.format("Unable to acquire lock within %d ms", timeoutInMillis));
            }
        }

        @Override
        public void unlock()
        {
            // Returns the single permit so the next queued Firefox launch can proceed.
            semaphore.release();
        }
    };

    /**
     * Mutable and read on every getFirefoxDriverInstance call, so it must be set before a Firefox
     * session is created to affect that session.
     */
    public static boolean EnableFirefoxWebdriverLogging = false;

    /**
     * Runs once when the class loads and overwrites the private static defaultClientFactory of
     * ApacheHttpClient.Factory with a WebDriverHttpClientFactory. If reflection fails, the error
     * is only logged and Selenium's own factory stays in place.
     */
    static
    {
        try
        {
            Field clientField = ApacheHttpClient.Factory.class.getDeclaredField("defaultClientFactory");
            clientField.setAccessible(true);
            HttpClientFactory httpClientFactory = new WebDriverHttpClientFactory();
            clientField.set(ApacheHttpClient.Factory.class, httpClientFactory);

        }
        catch (Exception e)
        {
            LOG.severe("Unable to reduce the WebDriver request timeout to 3 minutes.  This may cause jobs that hang to hang for many hours", e);
        }
    }

    /**
     * Returns null when the driver talks through a non-HTTP executor, because only
     * HttpCommandExecutor carries the client field read below.
     */
    private static InterruptibleHttpClient getHttpClient(RemoteWebDriver webDriver)
    {
        CommandExecutor executor = webDriver.getCommandExecutor();

        if (!(executor instanceof HttpCommandExecutor))
        {
            return null;
        }

        return getHttpClient((HttpCommandExecutor)executor);
    }

    /**
     * Makes two reflective hops: HttpCommandExecutor.client, then ApacheHttpClient.client. It
     * returns null on any mismatch or reflection failure. Only a non-Apache client and the
     * exceptions are logged, and an inner client of another type returns null silently.
     */
    private static InterruptibleHttpClient getHttpClient(HttpCommandExecutor httpExecutor)
    {
        try
        {
            Field seleniumClientField = HttpCommandExecutor.class.getDeclaredField("client");
            seleniumClientField.setAccessible(true);
            Object seleniumClient = seleniumClientField.get(httpExecutor);

            if (!(seleniumClient instanceof ApacheHttpClient))
            {
                LOG.severe("Unable to get HTTP client.  This is needed to interrupt running jobs.");
                return null;
            }

            Field httpClientField = ApacheHttpClient.class.getDeclaredField("client");
            httpClientField.setAccessible(true);
            Object client = httpClientField.get(seleniumClient);

            if (!(client instanceof InterruptibleHttpClient))
            {
                return null;
            }

            return (InterruptibleHttpClient)client;
        }
        catch (NoSuchFieldException e)
        {
            LOG.severe("Unable to get HTTP client", e);
            return null;
        }
        catch (IllegalAccessException e)
        {
            LOG.severe("Unable to get HTTP client", e);
            return null;
        }
    }

    /**
     * Returns null when no InterruptibleHttpClient can be found, so openBrowser yields null for
     * that browser instead of a wrapper.
     */
    protected static WebmetricsWebDriver asWebmetricsWebDriver(RemoteWebDriver remoteWebDriver)
    {
        InterruptibleHttpClient httpClient = getHttpClient(remoteWebDriver);

        if (httpClient == null)
        {
            return null;
        }

        return new WebmetricsWebDriver(remoteWebDriver, httpClient);
    }

    /**
     * Branches are tried in order: "FF" prefix, "IE" prefix on Windows only, exact CHROME, exact
     * PHANTOMJS, then emulated profile names. For example, "FF3" takes the Firefox branch, while
     * "IE8" off Windows falls through to the later checks. An unmatched name returns null.
     */
    public static WebmetricsWebDriver openBrowser(String browser, SeleniumServerBundle bundle, GlobalTestContext globalTestContext, TestContext testContext) throws IOException, IllegalArgumentException
    {
        if (browser == null)
        {
            throw new IllegalArgumentException("browser should not be set to null");
        }

        WebmetricsWebDriver driver = null;
        
        LOG.info("openBrowser() = %s [%d]", browser, testContext.display);

        if (browser.startsWith("FF"))
        {
            WebDriverFirefox driverFirefox = getFirefoxDriverInstance(browser, bundle, testContext);
            // The Firefox path builds the wrapper directly, so a null HTTP client here is passed
            // into WebmetricsWebDriver rather than turned into a null result.
            driver = new WebmetricsWebDriver(driverFirefox, getHttpClient(driverFirefox.getHttpCommandExecutor()));
        }
        else if (Os.isWin && browser.startsWith("IE"))
        {
            driver = asWebmetricsWebDriver(getInternetExplorerDriverInstance(bundle, globalTestContext, testContext));
        }
        else if (browser.equals(Browsers.CHROME))
        {
            driver = asWebmetricsWebDriver(getChromeDriverInstance(bundle, testContext));
        }
        else if (browser.equals(Browsers.PHANTOMJS))
        {
            driver = asWebmetricsWebDriver(PhantomJS.getPhantomJSDriverInstance(bundle, testContext, null));
        }
        else if (EmulatedBrowsers.isEmulatedBrowser(browser))
        {
            // isEmulatedBrowser and getEmulatedBrowser read the same map, so the null branch below
            // only logs and leaves driver null.
            EmulatedBrowser profile = EmulatedBrowsers.getEmulatedBrowser(browser);

            if (profile == null)
            {
                LOG.warn("Unknown emulated browser profile %s", browser);
            }
            else
            {
                driver = asWebmetricsWebDriver(PhantomJS.getPhantomJSDriverInstance(bundle, testContext, profile));
            }
        }
        else
        {
            LOG.warn("Requested browser '%s' could not be matched to any WebDriver", browser);
            return null;
        }
        
        // All real browsers should be maximized.
        if (Browsers.isRealBrowser(browser))
        {
            // PHANTOMJS and emulated names are not real browsers, so their windows are not
            // maximized. FF3 and IE8 pass through isRealBrowser's explicit checks.
            driver.manage().window().maximize();
        }
        
        return driver;
    }

    public static ChromeDriver getChromeDriverInstance(SeleniumServerBundle bundle, TestContext testContext)
    {
        DesiredCapabilities caps = DesiredCapabilities.chrome();

        ChromeOptions options = new ChromeOptions();
        
        // getProxy sets the no-proxy list to its own host:port. The next step appends the loopback
        // token, so for port 4444 the list ends up as localhost:4444;<-loopback>.
        Proxy proxy = getProxy(bundle);
        // Chrome 72+ sends loopback addresses around the proxy unless told otherwise
        proxy.setNoProxy(proxy.getNoProxy() + ";<-loopback>");
        
        caps.setCapability(CapabilityType.PROXY, proxy);

        options.addArguments("ignore-certificate-errors");
        options.addArguments("test-type");
        options.addArguments("safebrowsing-disable-auto-update");
        options.addArguments("no-default-browser-check");
        options.addArguments("no-sandbox");
        options.addArguments("allow-outdated-plugins");
        options.addArguments("always-authorize-plugins");
        options.addArguments("disable-translate");
        // Override the variations server URL
        options.addArguments(String.format("variations-server-url=%s", CHROME_OVERRIDDEN_VARIATION_SERVER_URL));

        options.addArguments("start-maximized");

        if (bundle.isUserAgentOverridden())
        {
            // The user agent is wrapped in literal quote characters inside the switch value.
            options.addArguments(String.format("user-agent=\"%s\"", bundle.getOverriddenUserAgent()));
        }

        String location = BrowserLocator.getBrowserLocation(Browsers.CHROME);

        // The binary is set only when BrowserLocator finds one; otherwise ChromeOptions keeps its
        // default binary lookup.
        if (location != null)
        {
            LOG.info("Chrome Location = " + location);
            options.setBinary(location);
        }

        caps.setCapability(ChromeOptions.CAPABILITY, options);

        String chromeDriverLocation = BrowserLocator.getChromeDriverLocation();

        // A free port is chosen for each service, so several chromedriver processes can run side
        // by side.
        ChromeDriverService.Builder builder = new ChromeDriverService.Builder()
            .usingDriverExecutable(new File(chromeDriverLocation))
            .usingAnyFreePort();

        // On Linux the driver runs on the test's X display; display 3 gives DISPLAY=:3.
        if (Os.isLinux)
        {
            Map<String,String> env = new HashMap<String, String>();
            env.put("DISPLAY", ":" + testContext.display);
            builder.withEnvironment(env);
        }

        ChromeDriverService chromeDriverService = builder.build();

        return new ChromeDriver(chromeDriverService, caps);
    }

    public static WebDriverFirefox getFirefoxDriverInstance(String browser, SeleniumServerBundle bundle, TestContext testContext) throws IOException
    {        
        String sLocation = BrowserLocator.getBrowserLocation(browser);

        File location = null;
        
        if (sLocation != null)
        {
            // When the locator finds nothing, location stays null and is passed as-is to
            // WebDriverFirefoxBinary.
            location = new File(sLocation);
        }

        LOG.info("Using Firefox: %s", location);
        
        DesiredCapabilities caps = DesiredCapabilities.firefox();

        if (EnableFirefoxWebdriverLogging)
        {
            final LoggingPreferences logs = new LoggingPreferences();

            logs.enable(LogType.DRIVER, Level.ALL);
            logs.enable(LogType.BROWSER, Level.ALL);
            logs.enable(LogType.SERVER, Level.ALL);
            logs.enable(LogType.DRIVER, Level.ALL);
            logs.enable(LogType.PROFILER, Level.ALL);
            logs.enable(LogType.CLIENT, Level.ALL);

            caps.setCapability(CapabilityType.LOGGING_PREFS, logs);
        }

        // Every binary receives the same static firefoxLock, so launches are serialized across all
        // sessions in the JVM. The profile comes from the bundle, keyed by the browser name and
        // test context.
        return new WebDriverFirefox(new WebDriverFirefoxBinary(location, testContext.display, firefoxLock),
            bundle.getProfile(browser, testContext),
            caps);
    }

    public static InternetExplorerDriver getInternetExplorerDriverInstance(SeleniumServerBundle bundle, GlobalTestContext globalTestContext, TestContext testContext) throws IOException, IllegalArgumentException
    {
        DesiredCapabilities caps = DesiredCapabilities.internetExplorer();
        Proxy proxy = getProxy(bundle);

        caps.setCapability(CapabilityType.PROXY, proxy);
        // Adds requireWindowFocus alongside the proxy capability from getProxy.
        caps.setCapability("requireWindowFocus", true);

        // Clears all overrides before applying the bundle's, so settings from an earlier launch
        // are not left behind.
        IEOverrider.clearAll();
        IEOverrider.override(bundle);

        // Cleans IE data before the driver starts, so the new session does not begin with it.
        Cleaner.cleanup(testContext, Cleanable.IE_DATA);

        boolean backupRegistry = false;

        // A registry backup is requested only when the global context is a script validator.
        if (globalTestContext.isScriptValidator())
        {
            backupRegistry = true;
        }

        return new InternetExplorerDriver(caps, backupRegistry);
    }

    private static Proxy getProxy(SeleniumServerBundle bundle)
    {
        // HTTP and SSL traffic both go to localhost on the bundle's Selenium port, and that same
        // host:port is set as the no-proxy entry.
        Proxy proxy = new Proxy();
        String proxyHost = String.format("localhost:%d", bundle.getSeleniumPort());
        proxy.setHttpProxy(proxyHost);
        proxy.setSslProxy(proxyHost);
        proxy.setNoProxy(proxyHost);

        return proxy;
    }
}
