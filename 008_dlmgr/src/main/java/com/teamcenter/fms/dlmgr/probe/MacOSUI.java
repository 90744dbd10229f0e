/*
 * Minimal JavaFX application run as the probe target: it starts, shuts itself down at once, and
 * reports through its exit code whether JavaFX came up under the current prism.order.
 */
package com.teamcenter.fms.dlmgr.probe;

import com.teamcenter.fms.util.ExceptionCauseFinder;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

public class MacOSUI extends Application
{
	public MacOSUI()
	{
		System.out.println("Constructed MacOSUI");
	}

	public void start(Stage arg0) throws Exception {
		try {
			System.out.println("Started MacOSUI");
			stop();
			System.out.println("Stopped MacOSUI");
			Platform.exit();
		} catch (Exception t) {
			// Ignored.
		}
	}

	public static void main(String[] args)
	{
		final String setting = System.getProperty(MacOSPreamble.PROPERTY_KEY, "<null>");
		try {
			// launch blocks until the application exits, so reaching the next line means JavaFX
			// initialized; the probe runner reads exit code 0 as success.
			launch(args);
			System.out.println("-D" + MacOSPreamble.PROPERTY_KEY + "=" + setting + " initialized without throwing.");
			System.exit(0);
		} catch (Throwable t) {
			System.out.println("-D" + MacOSPreamble.PROPERTY_KEY + "=" + setting + " threw:");
			System.err.println(ExceptionCauseFinder.getStackTraceAsString(t));
			System.exit(-1);
		}
	}
}
