/*
 * Loads application settings once, when the class initialises: properties from two config.txt
 * resources, an optional license object named by those properties, and a parser map from a base
 * list plus an optional user list. The loads run in that order because the license step reads the
 * properties. Callers then use the static getters; the license falls back lazily to a default
 * instance, and the listener is a shared slot set and read under the class lock.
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

public class QuestConfig
{
  public static final String questPath = "/questrs";
  public static final String resourcePath = "/resource";

  private static Properties           properties;
  private static com.lanbera.quest.CollectionSettings              license = null;
  private static DatabaseIndex     listener;
  private static Hashtable            parserMap;

  static
  {
    loadConfigFiles();
    loadLicense();
    loadParsers();
  } 

  private static void loadConfigFiles()
  {
    properties = new Properties();
    
    InputStream stream;
    
    try
    {
      // Absolute paths resolve from the classpath root.
      stream = QuestConfig.class.getResourceAsStream(questPath+"/config.txt");
      if (stream != null)
      {
        properties.load(stream);
        stream.close();
      }

      // Loaded into the same Properties, so a key in this file overrides the same key from the
      // first.
      stream = QuestConfig.class.getResourceAsStream(resourcePath+"/config.txt");
      if (stream != null)
      {
        properties.load(stream);
        stream.close();
      }
    }
    catch (IOException e)
    {
      // An IOException ends loading, keeping whatever keys were read so far.
      return;
    }
  }

  /**
   * Instantiates the class named by LicenseKey and keeps it only when verify returns normally for
   * the License value; IllegalArgumentException and NullPointerException are dropped silently,
   * other failures printed, and in each failure the license stays null.
   */
  private static void loadLicense()
  {
    String keyClass = getProperty("LicenseKey");
    if (keyClass == null)
      return;

    try
    {
      CollectionSettings license = (CollectionSettings) Class.forName(keyClass).newInstance();

      String key = getProperty("License");

      LicenseVerifier.verify(license, key);

      QuestConfig.license = license;
    }
    catch (IllegalArgumentException e)
    {
    }
    catch (NullPointerException e)
    {
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static void loadParsers()
  {
    parserMap = new Hashtable();

    // Without the base list the map stays empty and the user parsers.cfg is not read either.
    InputStream stream = QuestConfig.class.getResourceAsStream(questPath+"/parsers");
    if (stream == null)
      return;
    
    InputStream userStream = getResourceStream("/parsers.cfg");
    if (userStream != null)
      stream = new java.io.SequenceInputStream(stream,userStream);

    BufferedReader br = new BufferedReader(new InputStreamReader(stream));

    try
    {
      while (true)
      {
        String name,mime;

        String line = br.readLine();
        if (line == null)
          break;
        if (line.length() == 0 || line.startsWith("#"))
          continue;

        // Each line is a mime type, one space, then the name; only the first space splits, so the
        // name may contain spaces, while a leading space gives an empty mime type and the line is
        // skipped.
        int pos = line.indexOf(" ");
        if (pos == -1)
          continue;

        mime = line.substring(0, pos);
        name = line.substring(pos + 1);

        if (mime.length() == 0 || name.length() == 0)
          continue;

        parserMap.put(name, mime);
      }
    }
    catch (IOException e)
    {
    }
    finally
    {
      try
      {
        br.close();
      }
      catch (IOException e)
      {
      }
    }
  } 

  public static InputStream getResourceStream(String path)
  {
    Class me = QuestConfig.class;

    // Lookup order: /resource+path from the system loader, then from this class, then
    // the bare path the same two ways.
    InputStream stream = ClassLoader.getSystemResourceAsStream(resourcePath + path);
    if (stream != null) return stream;
    
    stream = me.getResourceAsStream(resourcePath+path);
    if (stream != null) return stream;
    
    stream = ClassLoader.getSystemResourceAsStream(path);
    if (stream != null)
    {
      return stream;
    }
    else
    {
      stream = me.getResourceAsStream(path);

      // Null when the resource is found none of the four ways.
      return stream;
    }
  }

  public static Enumeration getParserKeys()
  {
    return parserMap.keys();
  }

  public static String lookupParser(String name)
  {
    // Hashtable rejects null keys with NullPointerException, so a null name is answered here.
    if (name == null)
      return null;

    return (String) parserMap.get(name);
  }

  public static String getProperty(String property)
  {
    return properties.getProperty(property);
  }

  public static String getPropertyOrDefault(String property,String deflt)
  {
    return properties.getProperty(property,deflt);
  }

  public static synchronized CollectionSettings getLicense()
  {
    // Created on first call when no verified license was loaded; synchronized so concurrent
    // callers share one instance.
    if (license == null)
      license = new DefaultCollectionSettings();

    return license;
  }

  public static synchronized DatabaseIndex getListener()
  {
    return listener;
  }

  public static synchronized void setListener(DatabaseIndex newListener)
  {
    listener = newListener;
  }

  public static String getProgramName()
  {
    return getProperty("ProgramName");
  }

  public static String getProgramVersion()
  {
    return getProperty("ProgramVersion");
  }

  public static int getBuildNumber()
  {
    return 2701;
  }
}
