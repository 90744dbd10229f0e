/*
 * Opens a URL in the user's browser. The java.awt.Desktop instance is looked up once through
 * reflection when the class loads and is used first. If there is no Desktop, or browsing with it
 * fails, openUrlWithCommand picks an OS-specific way to launch a browser. Failures are logged, and
 * every path returns whether a launch was started.
 */
package com.lanbera.quest;

import java.lang.reflect.Method;
import java.net.URI;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class BrowserLauncher {
    private static final Logger LOG = Logger.getLogger(BrowserLauncher.class);

    /**
     * Resolved once at class initialisation; it stays null when the Desktop class is absent,
     * isDesktopSupported returns false, or any reflective call throws.
     */
    private static Object desktop = getDesktopInstance();

    /**
     * The command fallback also runs when the Desktop exists but browseWithDesktop returns false.
     */
    public static boolean openUrl(String url) {
        if (desktop != null) {
            if (browseWithDesktop(url)) {
                return true;
            }
        }

        return openUrlWithCommand(url);
    }

    /**
     * All calls go through reflection, so no compile-time reference to java.awt.Desktop is needed;
     * every exception is logged at debug level and reported as null.
     */
    private static Object getDesktopInstance() {
        try {

            LOG.debug("Lookup for java.awt.Desktop class");
            Class desktopClass = Class.forName("java.awt.Desktop");

            LOG.debug("Lookup for isDesktopSupported method");
            Method desktopSupportedMethod = desktopClass.getMethod("isDesktopSupported");


            LOG.debug("Invoking isDesktopSupported");
            Boolean desktopSupported = (Boolean) desktopSupportedMethod.invoke(null);
            if (desktopSupported.booleanValue()) {

                LOG.debug("Desktop is supported. Obtaining Desktop object.");
                Object ret = desktopClass.getMethod("getDesktop").invoke(null);
                LOG.debug("Obtained Desktop instance " + ret);

                return ret;
            } else {

                LOG.debug("Desktop is not supported");
                return null;
            }
        } catch (Exception e) {
            LOG.debug("Error obtaining Desktop object", e);
        }
        return null;
    }

    /**
     * The string must parse as a URI; a URISyntaxException or a failed browse is logged and
     * reported as false, which sends openUrl to the command fallback.
     */
    private static boolean browseWithDesktop(String url) {
        try {

            LOG.debug("Obtaining Desktop.browse");
            Method desktopMethod = desktop.getClass().getMethod("browse", new Class[]{URI.class});

            LOG.debug("Invoking Desktop.browse");
            desktopMethod.invoke(desktop, new URI(url));

            return true;
        } catch (Exception e) {
            LOG.error("Error attempting to launch web browser", e);
        }

        return false;
    }

    /**
     * Picks a launcher by the os.name prefix: the com.apple.eio.FileManager class on Mac OS,
     * rundll32 on Windows, and otherwise the first browser in a fixed list that `which` can find.
     */
    private static boolean openUrlWithCommand(String url) {
        String osName = System.getProperty("os.name");

        try {
            if (osName.startsWith("Mac OS")) {
                Class fileMgr = Class.forName("com.apple.eio.FileManager");
                Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[]{String.class});

                openURL.invoke(null, new Object[]{url});
                return true;
            }
            if (osName.startsWith("Windows")) {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
                return true;
            }


            String[] browsers = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape"};
            String browser = null;
            // The loop stops at the first candidate whose `which` process exits with 0, so earlier
            // names in the list take priority.
            for (int count = 0; (count < browsers.length) && (browser == null); count++) {
                if (Runtime.getRuntime().exec(new String[]{"which", browsers[count]}).waitFor() == 0) {
                    browser = browsers[count];
                }
            }
            if (browser == null) {
                LOG.error("Could not find web browser");
                return false;
            }
            // The browser process is started and not waited for, so true only means the launch
            // command was issued.
            Runtime.getRuntime().exec(new String[]{browser, url});

            return true;
        } catch (Exception e) {
            LOG.error("Error attempting to launch web browser", e);
            JOptionPane.showMessageDialog(null, "Error attempting to launch web browser" + ":\n" + e.getLocalizedMessage());
        }

        return false;
    }
}
