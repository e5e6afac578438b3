/*
 * Creates WebDriver sessions for Firefox, Internet Explorer or Chrome, chosen by a
 * case-insensitive prefix of the browser name; Internet Explorer is offered only on Windows. Each
 * driver sends HTTP through the local Selenium port from the bundle. Loading the class patches the
 * remote command executor's HTTP client factory so requests time out after three minutes. It also
 * builds one fair single-permit lock that all Firefox drivers from this class share while
 * connecting. Each driver overrides stopClient: on Windows the Firefox and Chrome drivers kill
 * their browser processes, and the IE driver clears its overrides.
 */
package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.agent.api.WebmetricsWebDriver;
import biz.teldeno.webmetrics.agent.browsers.BrowserLocationFactory;
import biz.teldeno.webmetrics.agent.selenium.SeleniumServerBundle;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.ExtensionConnection;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.internal.Lock;
import org.openqa.selenium.os.WindowsUtils;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.internal.HttpClientFactory;

public class WebmetricsWebDriverFactory {

   private static final Log LOG = new Log(WebmetricsWebDriverFactory.class);

   /** Locking mechanism used to serialize attempts to create a WebDriver instance.
    *  May be used to avoid issues with starting Firefox WebDriver concurrently.
    **/
   private static final Lock firefoxLock;
   static {
       try {
           // Reflection replaces a private field of the executor class. If the field cannot be
           // found or set, the exception is only logged and the library's default timeouts stay.
           Field clientField = HttpCommandExecutor.class.getDeclaredField("httpClientFactory");
           clientField.setAccessible(true);
           HttpClientFactory httpClientFactory = new HttpClientFactory() {
               @Override
               public HttpParams getHttpParams() {
                   HttpParams params = super.getHttpParams();
                   // The connect and socket read timeouts are both 180000 ms, the three minutes
                   // named in the log message below.
                   HttpConnectionParams.setConnectionTimeout(params, 180000);
                   HttpConnectionParams.setSoTimeout(params, 180000);
                   return params;
               }
           };
           clientField.set(HttpCommandExecutor.class, httpClientFactory);
       } catch (Exception e) {
           LOG.severe("Unable to reduce the WebDriver request timeout to 3 minutes.  This may cause jobs that hang to hang for many hours", e);
       }

        firefoxLock = new Lock() {
            // Fair ordering hands the single permit to waiting threads in arrival order. One
            // permit allows one Firefox connection at a time.
            Semaphore semaphore = new Semaphore(1, true);

            @Override
            public void lock(long timeoutInMillis) {
                try {
                    // Waits at most the given time. An interrupt while waiting becomes a
                    // WebDriverException naming the timeout.
                    semaphore.tryAcquire(timeoutInMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    throw new WebDriverException(String.format("Unable to acquire lock within %d ms", timeoutInMillis));
                }
            }

            @Override
            public void unlock() {
                semaphore.release();
            }
        };
    }

   /**
    * Returns null when no driver matches the name, for example "IE" on a non-Windows host or an
    * unrecognized name.
    */
   public static WebmetricsWebDriver openBrowser(String browser, SeleniumServerBundle bundle, int display) throws IOException {
       RemoteWebDriver webDriver = openBrowserInternal(browser, bundle, display);
       if(webDriver == null){
           return null;
       }

       return new WebmetricsWebDriver(webDriver);
   }

    private static RemoteWebDriver openBrowserInternal(String browser, SeleniumServerBundle bundle, int display) throws IOException, IllegalArgumentException {
        RemoteWebDriver wd = null;

        if (browser == null) {
            throw new IllegalArgumentException("browser should not be set to null");
        }
        LOG.info("openBrowser() = %s [%d]", browser, display);

        // Matches on the upper-cased prefix, so "ff3.6" becomes "FF3.6" and selects Firefox, and
        // "iexplore" selects IE on Windows.
        if (browser.toUpperCase().startsWith("FF")) {
            wd =  getFirefoxDriverInstance(browser, bundle, display);
        }else if (Os.isWin && browser.toUpperCase().startsWith("IE")) {
            wd = getInternetExplorerDriverInstance(bundle);
        }else if (browser.toUpperCase().startsWith("CHROME")) {
            wd =  getChromeDriverInstance(bundle);
        }

        // Every created window is maximized, whatever the browser.
        if (wd != null) {
            wd.manage().window().maximize();
        }

        return wd;
    }

    public static ChromeDriver getChromeDriverInstance(SeleniumServerBundle bundle) {
        DesiredCapabilities caps = DesiredCapabilities.chrome();
        Proxy proxy = getProxy(bundle);


        ArrayList<String> switches = new ArrayList<String>();
        switches.add("--ignore-certificate-errors");
        switches.add("--safebrowsing-disable-auto-update");
        switches.add("--no-default-browser-check");
        switches.add("--disable-translate");

        // getProxy yields "localhost:" plus the bundle port, so port 4444 gives
        // --proxy-server=localhost:4444.
        switches.add(String.format("--proxy-server=%s", proxy.getHttpProxy()));

        switches.add("--start-maximized");

        if(bundle.isUserAgentOverridden()){
            switches.add(String.format("--user-agent=\"%s\"", bundle.getOverriddenUserAgent()));
        }

        caps.setCapability("chrome.switches", switches);

        String location = BrowserLocationFactory.getBrowserLocation("CHROME");
        if(location != null){
            LOG.info("Chrome Location = " + location);
            caps.setCapability("chrome.binary", location);
        }

        String chromeDriverLocation = BrowserLocationFactory.getChromeDriverLocation();
        if(chromeDriverLocation != null){
            LOG.info("Using Chrome Driver: " + chromeDriverLocation);
            // A JVM-wide system property, so it applies to every later Chrome driver in this
            // process.
            System.setProperty("webdriver.chrome.driver", chromeDriverLocation);
        }

        return new ChromeDriver(caps){
            // On Windows this force-kills every chromedriver.exe and chrome.exe process tree on
            // the host by image name. Elsewhere it does nothing, because the parent's stopClient
            // is not called. Errors launching taskkill are ignored.
            protected void stopClient() {
                if(Os.isWin) {
                    try {
                        Runtime.getRuntime().exec("taskkill /F /IM chromedriver.exe /T");
                        Runtime.getRuntime().exec("taskkill /F /IM chrome.exe /T");
                    } catch(IOException ioe){
                        //swallow
                    }
                }
            }
        };
    }

    public static FirefoxDriver getFirefoxDriverInstance(String browser, SeleniumServerBundle bundle, int display) throws IOException {
        String sLocation = BrowserLocationFactory.getBrowserLocation(browser);

        File location = sLocation != null ? new File(sLocation) : null;
        FirefoxDriver ff = new FirefoxDriver(new WebmetricsFirefoxBinary(location, display), bundle.getProfile(browser)) {
            // Uses a connection whose extension port search starts (display - 1) * 200 above the
            // default, so display 3 starts 400 higher. The shared lock is released in finally on
            // success and failure alike.
            @Override
            protected ExtensionConnection connectTo(FirefoxBinary binary, FirefoxProfile profile, String host) {
                try {
                    // A null binary falls back to a default FirefoxBinary.
                    FirefoxBinary bin = binary == null ? new FirefoxBinary() : binary;

                    return new WebmetricsNewProfileExtensionConnection(firefoxLock, bin, profile, host, display);
                } catch (Exception e) {
                    throw new WebDriverException(e);
                } finally {
                    firefoxLock.unlock();
                }
            }

            // On Windows every firefox.exe process tree is force-killed; elsewhere nothing
            // happens.
            protected void stopClient(){
                if(Os.isWin) {
                    try {
                        Runtime.getRuntime().exec("taskkill /F /IM firefox.exe /T");
                    } catch (IOException ioe) {
                        //swallow
                    }
                }
            }
        };

        return ff;
    }

    public static InternetExplorerDriver getInternetExplorerDriverInstance(SeleniumServerBundle bundle) throws IOException, IllegalArgumentException {
        DesiredCapabilities caps = DesiredCapabilities.internetExplorer();
        Proxy proxy = getProxy(bundle);

        caps.setCapability("proxy", proxy);
        caps.setCapability("useLegacyInternalServer", false);

        // Clears earlier overrides before applying this bundle's, so settings from a previous run
        // do not mix in.
        IEOverrider.clearAll();
        IEOverrider.override(bundle);

        // Clears overrides again on stop, before the parent shuts the client down, so they are
        // removed even after an abrupt end.
        InternetExplorerDriver driver = new InternetExplorerDriver(caps){
            @Override
            protected void stopClient() {
                //in case an abrupt shutdown occurs
                IEOverrider.clearAll();

                super.stopClient();
            }
        };

        SystemCleanup.ieCleanup();

        return driver;
    }

    /**
     * Only the HTTP proxy is set; other proxy kinds stay unset.
     */
    private static Proxy getProxy(SeleniumServerBundle bundle){
        Proxy proxy = new Proxy();
        proxy.setHttpProxy("localhost:" + bundle.getSeleniumPort());
        return proxy;
    }

    private static final String REG_HKCU = "HKEY_CURRENT_USER";
    /**
     * Registry path of the current user's Internet settings. The three values below hold the proxy
     * switch, the address and the bypass list.
     */
    private static final String REG_INTERNET_SETTINGS = REG_HKCU + "\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\";
    private static final String REG_PROXY_ENABLE = REG_INTERNET_SETTINGS + "ProxyEnable";
    private static final String REG_PROXY_ADDRESS = REG_INTERNET_SETTINGS + "ProxyServer";
    private static final String REG_PROXY_OVERRIDE = REG_INTERNET_SETTINGS + "ProxyOverride";

    /**
     * Turns the system proxy on with the given address and bypasses it for local addresses.
     */
    private static void setWindowsProxy(String proxy){
        WindowsUtils.writeIntRegistryValue(REG_PROXY_ENABLE, 1);
        WindowsUtils.writeStringRegistryValue(REG_PROXY_ADDRESS, proxy);
        WindowsUtils.writeStringRegistryValue(REG_PROXY_OVERRIDE, "<local>");
    }

    /**
     * Only switches the proxy off; the stored address and bypass list stay in the registry.
     */
    private static void clearWindowsProxy(){
        WindowsUtils.writeIntRegistryValue(REG_PROXY_ENABLE, 0);
    }
}
