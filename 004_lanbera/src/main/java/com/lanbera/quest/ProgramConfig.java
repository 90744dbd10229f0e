/*
 * Static holder of global settings, filled once by the static initializer. It loads the
 * configuration properties first, then the license, whose class name and key come from those
 * properties, then the table from MIME key to parser class name. The accessors read these tables.
 * getLicense falls back to a DefaultCollectionSettings when no license was installed, and the
 * shared DatabaseIndex is set and read through synchronized accessors.
 */
package com.lanbera.quest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Utility class provides access to global configuration settings.
 *
 */
public class ProgramConfig {

	public static final String questDirPath = "/questrs";
	public static final String resourceDirPath = "/resource";
	private static CollectionSettings license = null;
	private static Properties properties;
	private static DatabaseIndex database;
	private static Hashtable parsers;

	static {
		// initLicense reads the properties, so it has to run after loadConfigFiles.
		loadConfigFiles();
		initLicense();
		loadParsers();
	}

	private static void loadConfigFiles() {
		properties = new Properties();

		try {
			// Load default configuration settings
			InputStream config =
				ProgramConfig.class.getResourceAsStream(questDirPath + "/config.txt");
			if (config != null) {
				// Properties.load overwrites existing keys, so the second file loaded below wins
				// on any key both files define.
				properties.load(config);
				config.close();
			}

			// Settings from the resource directory override the defaults.
			config =
				ProgramConfig.class.getResourceAsStream(resourceDirPath + "/config.txt");
			if (config != null) {
				properties.load(config);
				config.close();
			}
		} catch (IOException ex) {
		}
	}

	private static void initLicense() {
		String keyClass = properties.getProperty("LicenseKey");
		// Without a LicenseKey the license stays null, and getLicense supplies the default.
		if (keyClass == null) {
			return;
		}

		try {
			// The class is built by name through its no-argument constructor. The static field is
			// assigned only after verify returns, so a failed check leaves it null.
			CollectionSettings license = (CollectionSettings) Class.forName(keyClass).newInstance();
			LicenseVerifier.verify(license, properties.getProperty("License"));
			ProgramConfig.license = license;
		} catch (IllegalArgumentException ex) {
			// Invalid license is ignored.
		} catch (NullPointerException ex) {
			// Invalid license is ignored.
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void loadParsers() {
		parsers = new Hashtable();
		InputStream config =
			ProgramConfig.class.getResourceAsStream(questDirPath + "/parsers");
		// Without the base parsers resource no parsers are loaded at all, even if parsers.cfg
		// exists.
		if (config == null) {
			return;
		}

		InputStream config2 = ProgramConfig.openResource("/parsers.cfg");
		if (config2 != null) {
			// The base list is read before parsers.cfg, so a parsers.cfg line for the same MIME
			// key replaces the base entry.
			config = new SequenceInputStream(config, config2);
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(config));
		String line;

		try {
			while ((line = r.readLine()) != null) {
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				else {
					// Each line is "class mime", split at the first space, so "HtmlParser
					// text/html" maps "text/html" to "HtmlParser". Everything after that space is
					// the key.
					int pos = line.indexOf(" ");
					if (pos == -1) {
						continue;
					}
					else {
						String cls = line.substring(0, pos);
						String mime = line.substring(pos + 1);
						// A line that starts with a space, or ends at its first space, is skipped.
						if (cls.length() == 0 || mime.length() == 0) {
							continue;
						}
						parsers.put(mime, cls);
					}
				}

			}
		} catch (IOException ex) {
		} finally {
			try {
				// Closing the reader also closes the chained input streams.
				r.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Returns configuration resource.
	 *
	 * @param name the resource name.
	 * @return input stream for given resource.
	 */
	public static InputStream openResource(String name) {
		Properties props  = properties;
		Class cls = ProgramConfig.class;
		InputStream is = null;

		is = ClassLoader.getSystemResourceAsStream(resourceDirPath+name);
		if (is != null) {
			return is;
		}
		is = cls.getResourceAsStream(resourceDirPath+name);
		if (is != null) {
			return is;
		}
		is = ClassLoader.getSystemResourceAsStream(name);
		if (is != null) {
			return is;
		}
		is = cls.getResourceAsStream(name);
		return is;
	}

	/**
	 * Returns enumeration of all supported parsers.
	 *
	 * @return string keys.
	 */
	public static Enumeration getParserKeys() {
			// Keys are the MIME strings read from the parser lists.
			return parsers.keys();
	}

	/**
	 * Finds a mime parser by the key or returns <tt>null</tt> if parser not found.
	 *
	 * @param mime the parser key.
	 * @return parser class name.
	 */
	public static String lookupParser(String mime) {
		if (mime == null) {
			return null;
		}
		else {
			return (String) parsers.get(mime);
		}
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static String getPropertyWithDefault(String key, String defval) {
		return properties.getProperty(key, defval);
	}

	/**
	 * Returns current license.
	 *
	 * @return CollectionSettings the license.
	 */
	public synchronized static com.lanbera.quest.CollectionSettings getLicense() {
		// The default is created on the first call and then kept.
		if (license == null) {
			license = new DefaultCollectionSettings();
		}
		return license;
	}

	public synchronized static DatabaseIndex getDatabase() {
		return database;
	}

	public synchronized static void setDatabase(DatabaseIndex db) {
		database = db;
	}

	public static String getProgramName() {
		return properties.getProperty("ProgramName");
	}

	public static String getProgramVersion() {
		return properties.getProperty("ProgramVersion");
	}

	public static int getBuildNumber() {
		return 2697;
	}
}
