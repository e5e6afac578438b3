/*
 * Builds a PhantomJS WebDriver whose HTTP traffic goes through a proxy on localhost at the
 * bundle's Selenium port, and whose local storage sits in a folder for each user number. The
 * capabilities are assembled first, because the driver is constructed from them. If an emulation
 * profile is given, a Velocity template from the classpath is then filled with the profile's
 * values and run inside PhantomJS. cleanup empties the same per-user folder that the driver was
 * given.
 */
package biz.teldeno.webmetrics.agent.browser;

import biz.teldeno.webmetrics.agent.FileDeleteUtils;
import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.agent.config.Directories;
import biz.teldeno.webmetrics.agent.selenium.SeleniumServerBundle;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.webmetrics.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

public class PhantomJS {
	private static final Log LOG = new Log(PhantomJS.class);

	public static PhantomJSDriver getPhantomJSDriverInstance(
			SeleniumServerBundle bundle, TestContext testContext,
			EmulatedBrowser profile) {

		// The profile is passed in here too, so its user agent can reach the capabilities even
		// though the emulation script only runs later.
		DesiredCapabilities sCaps = getPhantomJSWebDriverCaps(bundle,
				testContext, profile);
		PhantomJSDriver driver = new PhantomJSDriver(sCaps);

		// With a null profile no script runs, and PhantomJS keeps its own navigator and screen
		// values.
		if (profile != null) {
			setupPhantomWithProfile(driver, profile);
		}

		return driver;
	}

	private static void setupPhantomWithProfile(PhantomJSDriver driver,
			EmulatedBrowser profile) {
		try {
			LOG.info("Loading emulation profile %s...", profile.getShortName());
			InputStream is = EmulatedBrowsers.class
					.getResourceAsStream("/phantom_browser_emulation.js");

			String script = IOUtils.readFully(is);
			VelocityContext velocityContext = new VelocityContext();
			velocityContext.put("userAgent", profile.getUserAgent());
			velocityContext.put("platform", profile.getPlatform());
			velocityContext.put("vendor", profile.getVendor());
			velocityContext.put("deviceWidth",
					String.valueOf(profile.getDeviceWidth()));
			velocityContext.put("deviceHeight",
					String.valueOf(profile.getDeviceHeight()));

			// Screen dimensions are the device dimensions divided by the
			// scale factor.
			int screenWidth = (int) (profile.getDeviceWidth() / profile
					.getScaleFactor());
			int screenHeight = (int) (profile.getDeviceHeight() / profile
					.getScaleFactor());
			// The cast drops any fraction, so a device width of 1000 with a scale factor of 3.0
			// gives a screen width of 333.
			velocityContext.put("screenWidth", String.valueOf(screenWidth));
			velocityContext.put("screenHeight", String.valueOf(screenHeight));
			velocityContext.put("scaleFactor",
					String.valueOf(profile.getScaleFactor()));

			VelocityEngine velocityEngine = new VelocityEngine();
			// The class resource loader is configured, but evaluate below renders the script
			// string directly, and "js" is only its log tag.
			velocityEngine.setProperty("resource.loader", "class");
			velocityEngine
					.setProperty("class.resource.loader.class",
							"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			velocityEngine.init();
			StringWriter writer = new StringWriter();

			velocityEngine.evaluate(velocityContext, writer, "js", script);
			String js = writer.toString();
			writer.close();

			// The rendered script runs in PhantomJS's own context rather than in a page, after the
			// driver has been created.
			driver.executePhantomJS(js);
		} catch (IOException e) {
			LOG.warn("Unable to setup emulation profile in PhantomJS.");
		}
	}

	private static DesiredCapabilities getPhantomJSWebDriverCaps(
			SeleniumServerBundle bundle, TestContext context,
			EmulatedBrowser profile) {

		DesiredCapabilities sCaps = new DesiredCapabilities();
		sCaps.setJavascriptEnabled(true);
		sCaps.setCapability("proxy", getProxy(bundle));

		sCaps.setCapability("phantomjs.binary.path",
				BrowserLocator.getBrowserLocation("PHANTOMJS"));
		// The storage path is per user, so concurrent users never share a folder.
		sCaps.setCapability(
				"phantomjs.cli.args",
				new String[] {
						"--ignore-ssl-errors=true",
						"--ssl-protocol=any",
						String.format("--local-storage-path=%s",
								getPhantomJSTmpDir(context.userNum)) });

		// A user agent overridden in the bundle takes precedence over the profile's. If neither
		// supplies one, the capability is left unset.
		String userAgent = null;
		if (bundle.isUserAgentOverridden()) {
			userAgent = bundle.getOverriddenUserAgent();
		} else if (profile != null) {
			userAgent = profile.getUserAgent();
		}

		if (userAgent != null) {
			sCaps.setCapability("phantomjs.page.settings.userAgent", userAgent);
		}

		return sCaps;

	}

	private static Proxy getProxy(SeleniumServerBundle bundle) {
		Proxy proxy = new Proxy();
		proxy.setHttpProxy("localhost:" + bundle.getSeleniumPort());
		return proxy;
	}

	public static void cleanup(int userNum) {
		String phantomJSTmpDir = getPhantomJSTmpDir(userNum);
		FileDeleteUtils.DeleteDirContentRecursively(phantomJSTmpDir);
	}

	private static String getPhantomJSTmpDir(int userNum) {
		// For example, user 2 maps to "<tmp>/phantomjs/2".
		return String.format("%s/phantomjs/%d", Directories.getTmpDir(),
				userNum);
	}

}
