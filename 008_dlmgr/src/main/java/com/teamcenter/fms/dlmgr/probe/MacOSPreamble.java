/*
 * Picks a prism.order value under which the JavaFX UI can start, by running a separate probe
 * process once per candidate value and reading its exit code. checkPrismOption limits the work to
 * MacOS with a 1.7 JRE, then internalCheck calls doesItWork for no setting, for j2d and for the
 * setting already in the system properties. It folds the outcomes into a use-case number and
 * writes the chosen value back into the system properties, or removes the key. doesItWork runs the
 * probe script from the directory in DM_PATH, drains its output through sinkStream threads, and
 * polls until the probe exits or times out.
 */
package com.teamcenter.fms.dlmgr.probe;

import com.teamcenter.fms.dlmgr.Constants;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.fms.util.RuntimeChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Determines which -Dprism.order setting lets the JavaFX UI start on MacOS with a 1.7 JRE.
 *
 * Each candidate setting (no setting, j2d, and the original setting) is tried by launching the
 * prismprobe script, which starts the JavaFX class MacOSUI. The exit value of the probe tells
 * whether the setting worked, and the chosen setting is put into the system properties.
 */
public class MacOSPreamble
{
    private static final boolean IS_MAC = RuntimeChecker.isMacOS();
    private static final boolean IS_WINDOWS = RuntimeChecker.isWindows();

    public final static String PROPERTY_KEY = "prism.order";
    /**
     * Install directory that holds the probe scripts; it is also the working directory of each
     * probe process.
     */
    String  DM_PATH = initDMPath();

    /**
     * Upper bound in milliseconds on one probe run; once it has passed, doesItWork kills the
     * process and counts the run as a failure.
     */
    static final long MAX_TIME = 30000;

    /**
     * Uses FMS_HOME when it is set; for example, FMS_HOME=/opt/fms gives /opt/fms/DMLauncher.app
     * on MacOS and /opt/fms/dm elsewhere. Without FMS_HOME the fixed install directory from
     * Constants is used.
     */
    private static String initDMPath()
    {
        final String ROOT = System.getenv("FMS_HOME");
        if (ROOT != null)
        {
            return ROOT + (IS_MAC ? "/DMLauncher.app" : File.separator + "dm");
        }
        return Constants.DM_INSTALL_DIR;
    }

    /**
     *
     * @return true if the prism option check was run.
     */
    public static boolean checkPrismOption()
    {
        // Probing is only done on MacOS; on other platforms the prism property is left as it is.
        if (!IS_MAC)
            return false;

        // A null java.version does not stop the check; only a value that does not start with 1.7
        // does.
        String jreVersion = System.getProperty("java.version");
        if (jreVersion != null && !jreVersion.startsWith("1.7"))
            return false;

        System.out.println("Please stand by while Data Share Manager checks the JRE1.7 MacOS Prism option.");

        MacOSPreamble me = new MacOSPreamble();
        me.internalCheck();
        return true;
    }

    /**
     * Builds useCase as a bit sum: +1 when no setting works, +2 when j2d works, +4 when the
     * original setting works. When the original setting equals one of the first two candidates, a
     * success there also counts as the +4, and doOrig skips the third probe.
     */
    private void internalCheck()
    {
        int useCase = 0;
        boolean doOrig = true;

        String J2D_SETTING = "j2d";

        String originalSetting = System.getProperty(PROPERTY_KEY);
        // Indexed by use case: 1 = no setting works, 2 = j2d works, 4 = original setting works.
        String[] decisionTable = new String[] {originalSetting, null, J2D_SETTING, null, originalSetting, originalSetting, originalSetting, originalSetting};

        if (doesItWork(null))
        {
            useCase++;
            if (originalSetting == null) {
                doOrig = false;
                // With no original setting, the no-setting probe is also the original-setting
                // probe, so its success counts toward the +4 and the original is not probed again.
                useCase += 4;
            }
        }

        if (doesItWork(J2D_SETTING))
        {
            useCase += 2;
            if (J2D_SETTING.equals(originalSetting)) {
                doOrig = false;
                useCase += 4;
            }
        }

        // Try the original setting if it was not one of the above.
        if (doOrig && doesItWork(originalSetting)) {
            useCase += 4;
        }

        // useCase is at most 7, because the +4 can be added only once.
        String decisionValue = decisionTable [useCase];

        if (decisionValue == null) {
            // Remove the property from the existing properties, and then put them back.
            Properties props = System.getProperties();
            props.remove(PROPERTY_KEY);
            System.setProperties(props);
            System.out.println("Identified as use case " + useCase + ": Using no prism setting.");
        } else {
            System.setProperty(PROPERTY_KEY, decisionValue);
            System.out.println("Identified as use case " + useCase + ": Using prism setting -D" + PROPERTY_KEY + "=" + decisionValue);
        }
    }

    /**
     * Returns true only when the probe process exits with code 0 within MAX_TIME; a timeout or an
     * IOException from launching gives false.
     */
    private boolean doesItWork(final String setting)
    {
        String command;

        if (IS_WINDOWS)
        {
            command = DM_PATH + File.separator + "prismprobe.cmd";
        }
        else
        {
            command = DM_PATH + File.separator + "prismprobe.sh";
        }

        final ArrayList<String> commandLine = new ArrayList<String>();
        // Both kinds of slash are mapped to the platform separator, so a DM_PATH that mixes them
        // still forms a usable path.
        command = command.replace('\\', File.separatorChar);
        command = command.replace('/', File.separatorChar);
        commandLine.add(command);
        System.out.println("Launching: " + command);

        // A null setting launches the probe with no -D argument, which is the no-setting case.
        if (setting != null) {
            commandLine.add("-D" + PROPERTY_KEY + "=" + setting);
        }

        try {
            final long startTime = System.currentTimeMillis();
            // The null environment makes the child inherit this process's environment, and DM_PATH
            // becomes its working directory.
            final Process probeProcess = Runtime.getRuntime().exec((String[]) commandLine.toArray(new String[commandLine.size()]), null, new File(DM_PATH));

            // Both output pipes are drained on their own threads, so a probe that writes a lot
            // cannot block on a full pipe buffer before it exits.
            sinkStream("stdout", probeProcess.getInputStream());
            sinkStream("stderr", probeProcess.getErrorStream());

            for (;;)
            {
                try {
                    // Polls once a second; exitValue throws IllegalThreadStateException while the
                    // process is still running, and control then falls through to the time check.
                    Thread.sleep(1000);
                    final int result = probeProcess.exitValue();
                    System.out.println("Probe process for " + setting + " returned " + result);
                    return result == 0;
                } catch (IllegalThreadStateException t) {
                    // Process still running...
                } catch (InterruptedException t) {
                    // Keep waiting until the time limit.
                }

                final long now = System.currentTimeMillis();
                // The time check runs only after a poll that found no exit, so a hung probe is
                // killed after about MAX_TIME plus one polling interval.
                if (now - startTime > MAX_TIME) {
                    System.out.println("Probe process for " + setting + " timed out after " + (now - startTime) + " ms.");
                    probeProcess.destroy();
                    break;
                }
            }
        } catch (IOException ioe) {
            System.out.println("Probe process for " + setting + " threw " + ExceptionCauseFinder.describeThrowable(ioe));
        }
        return false;
    }

    /**
     * Echoes the lines of a probe process stream to stdout on a separate thread.
     *
     * @param name
     */
    private void sinkStream(final String name, final InputStream is)
    {
        // A null stream gets no reader thread.
        if (is == null) return;

        // The thread echoes every line with the stream name as prefix and ends when readLine
        // returns null, which happens when the probe closes the stream.
        final Thread sink = new Thread(new Runnable(){
            public void run()
            {
                LineNumberReader reader = null;
                try {
                    reader = new LineNumberReader(new InputStreamReader(is, "UTF-8"));
                } catch (UnsupportedEncodingException e1) {
                    System.out.println("Could not create sinkStream for '" + name + "'!");
                    e1.printStackTrace();
                }
                try {
                    for (;;)
                    {
                        String line = reader.readLine();
                        if (line == null)
                            break;

                        System.out.println(name + " *** " + line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.out.println(name + " *** sink stream closed.");
            }
        });
        sink.setName(name + " sink");
        sink.start();
    }

    /**
     * Command-line entry point: runs the check and prints the resulting prism.order. Where the
     * check is skipped, the printed value is simply the one passed in.
     */
    public static void main(String[] args)
    {
        checkPrismOption();
        String decision = System.getProperty(PROPERTY_KEY);
        if (decision == null) {
            System.out.println("The best recommendation on this platform is to omit the prism option.");
        } else {
            System.out.println("The best recommendation on this platform is to set '-D" + PROPERTY_KEY + "=" + decision + "'.");
        }
    }
}
