package com.lanbera.quest.agent;

import com.lanbera.quest.AppletProperties;
import com.lanbera.quest.CompositePropertySource;
import com.lanbera.quest.LayeredProperties;
import com.lanbera.quest.search.CollectionSearcher;
import com.lanbera.quest.search.SearchRegistry;
import com.lanbera.quest.search.SearchResults;
import com.lanbera.quest.store.AppletDirectoryFactory;
import com.lanbera.quest.store.AppletStreamFactory;
import com.lanbera.quest.store.DirectoryFactory;
import com.lanbera.quest.store.StreamFactory;
import com.lanbera.util.TextUtils;

import java.applet.AppletContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;

import org.apache.log4j.Logger;

public class GenericSearchApplet extends JApplet {
  protected Logger log = Logger.getLogger(GenericSearchApplet.class);

  /** Switch read by ColumnFormat (moved from the 003 copy); zero in normal operation. */
  static int debugLevel;

  protected CompositePropertySource settings;

  protected CollectionSearcher searchService;

  protected SearchResults results;

  // EXTERNAL -- configuration values

  protected int startPage = 1;

  protected int maxHits = 20;

  protected String bodyField = "body";

  private DirectoryFactory directoryFactory;

  protected boolean serviceReady = false;

  private StreamFactory streamFactory;

  /**
   * Initializes the applet.
   * <p/>
   * Initialization activities: read parameter files, read applet parameters,
   * initialize the searching service.
   */
  @Override
  public void init() {
    super.init();

    // Created first because loadParameterFile reads through openStream, which uses this factory.
    streamFactory = new AppletStreamFactory(this);

    printVersion();

    String browser = "<unknown>";
    try {
      // A sandboxed applet may be refused system properties; the value then stays "<unknown>", and
      // it becomes null when the property is unset.
      browser = System.getProperty("browser");
    } catch (SecurityException e) {
      // Do nothing.
    }
    log.debug("Detected browser: " + browser);

    settings = new CompositePropertySource();

    // Sources are added in order: applet parameters, then ParamFile contents, then DefaultsFile
    // contents.
    settings.addSource(new AppletProperties(this));

    loadParameterFile("ParamFile");
    loadParameterFile("DefaultsFile");

    directoryFactory = new AppletDirectoryFactory(this);

    // Initialize a searcher.
    try {
      // Any failure, errors included, is printed; searchService then stays null and serviceReady
      // false.
      searchService = (CollectionSearcher)SearchRegistry.create(settings, directoryFactory, false);
      log.debug("Search service created.");
      serviceReady = true;
    } catch (Throwable t) {
      t.printStackTrace();
    }

    // Initialize the collections in a background thread.
    log.debug("Starting collections init.");
    if (searchService != null) {
      // Collection loading starts only when a searcher exists.
      new Thread(new CollectionInitializer(this)).start();
    }

    // A non-numeric value is logged and maxHits keeps 20.
    String maxhits = getParameter("maxhits");
    if (maxhits != null) {
      try {
        maxHits = Integer.parseInt(maxhits);
      } catch (NumberFormatException e) {
        log.error("Error parsing 'maxhits' parameter.", e);
      }
    }

    log.debug("Completed search applet init.");
  }

  private void loadParameterFile(String paramFileParam) {
    String paramFile = getParameter(paramFileParam);
    // An unset parameter adds no source; a read failure is printed and adds none either.
    if (paramFile != null) {
      Properties paramFileProperties = new Properties();
      try {
        InputStream paramStream = openStream(paramFile);
        try {
          paramFileProperties.load(paramStream);
        } finally {
          paramStream.close();
        }
        settings.addSource(new LayeredProperties(paramFileProperties));
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
    }
  }

  /**
   * Releases previously allocated resources.
   */
  @Override
  public void destroy() {
    super.destroy();
    try {
      if (searchService != null) {
        searchService.close();
      }
    } catch (Exception e) {
      // Do nothing.
    }
  }

  private void printVersion() {
    System.out.println();

    Properties props = new Properties();
    InputStream versionStream = this.getClass().getResourceAsStream("/" + "version.properties");
    // Without the resource, the three lines below print "null".
    if (versionStream != null) {
      try {
        props.load(versionStream);
        versionStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    System.out.println();
    System.out.println(props.getProperty("versionLong"));
    System.out.println(props.getProperty("copyright"));
    System.out.println(props.getProperty("url"));
  }

  /**
   * Gets the specified applet parameter, or the specified default if the
   * parameter was not set.
   *
   * @param name name of the applet parameter
   * @param def  default value if parameter is not set
   * @return parameter value or default value
   */
  public String getParameter(String name, String def) {
    return ((getParameter(name) != null) ?
      getParameter(name) : def);
  }

  /**
   * Shows a document in the given target window, or in the applet's own window if no
   * target is given.
   *
   * @param urlstr url to retrieve, possibly relative to the applet codebase
   * @param target target window
   */
  public void showDocument(String urlstr, String target) {
    try {
      // Resolved against the getCodeBase override below; if that yields null, urlstr must be
      // absolute.
      URL url = new URL(getCodeBase(), urlstr);
      AppletContext context = getAppletContext();
      if (context != null) {
        if (target != null)
          target = target.trim();
        // A blank or whitespace-only target opens in the applet's own window; without a context
        // nothing is shown.
        if ((target != null) && (target.length() > 0))
          context.showDocument(url, target);
        else
          context.showDocument(url);
      }
    } catch (MalformedURLException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Replaces occurrences of a substring in a string.
   *
   * @param input text to search in
   * @param item  text to be replaced
   * @param repl  replacement text
   * @return text with the replacements applied
   */
  public String replace(String input, String item, String repl) {
    return TextUtils.replace(input, item, repl);
  }

  protected InputStream openStream(String resourceName) throws IOException {
    return streamFactory.getStream(resourceName);
  }

  private URL determinedCodebase;

  /**
   * Builds the codebase that can be used to lookup resources under this applet. If this
   * applet was not able to determine its own codebase, this may try some heuristics.
   */
  @Override
  public URL getCodeBase() {
    // Only a heuristic result is cached; a codebase the applet reports itself is returned fresh on
    // every call.
    if (determinedCodebase != null) {
      return determinedCodebase;
    }

    URL cb = super.getCodeBase();
    if (cb == null) {
      System.out.println("Applet codebase is not available.");

      try {
        cb = super.getDocumentBase();
        if (cb != null) {
          System.out.println("Determine codebase from document base: " + cb);
        }

        if (cb == null) {
          String windowUrl = getParameter("windowUrl");
          if ((windowUrl != null) && (windowUrl.trim().length() > 0)) {
            System.out.println("Create base from windowUrl param: " + windowUrl);
            cb = new URL(windowUrl.trim());
          }
        }

        // With no base at all, null is returned uncached, so the next call tries again.
        if (cb == null) {
          return cb;
        }

        // Base URL is the directory of the document.
        String source = cb.toString();
        // Keeps everything up to the last slash, so a base ending in /docs/search.html gives one
        // ending in /docs/.
        URL newbase = new URL(source.substring(0, source.lastIndexOf('/') + 1));

        String cbLoc = getParameter("appletCodebase");
        if ((cbLoc != null) && (cbLoc.trim().length() > 0)) {
          // appletCodebase is resolved relative to that directory.
          newbase = new URL(newbase, cbLoc);
        } else {
          String pfile = getParameter("ParamFile");
          System.out.println("Lookup for codebase probing for a known file: " + pfile);

          URL candidate = newbase;
          String[] subdirs = new String[]{ // L10n...
            "cs_CZ", "de_DE", "es_ES", "fr_FR", "hu_HU", "it_IT", "ja_JP", "ko_KR",
            "nl_NL", "no_NO", "pl_PL", "pt_BR", "pt_PT", "ru_RU", "tr_TR", "zh_CN",
            "zh_TW", "en_US"};

          boolean found = false;
          // Probes each locale subdirectory for the ParamFile, starting at the document directory
          // and climbing one level per pass, at most 5 passes of 18 probes; the first readable
          // file fixes the base, otherwise the document directory is kept.
          for (int i = 0; (i < 5) && !found; i++) {
            for (int sdNo = 0; sdNo < subdirs.length; sdNo++) {
              URL localeDir = new URL(candidate, subdirs[sdNo] + "/");

              URL test = new URL(localeDir, pfile);
              System.out.println("Try " + test);

              try {
                InputStream in = test.openStream();
                in.close();
              } catch (Exception ex) {
                continue;
              }

              newbase = localeDir;
              found = true;
              System.out.println("Found! Using: " + newbase);
              break;
            }
            if (!found) {
              // Stops climbing at the root path, so remaining passes repeat the same probes.
              if (candidate.getPath().length() > 1) {
                candidate = new URL(candidate, "../");
              }
            }
          }
        }

        // Cached whether or not a probe succeeded, so probing happens once.
        determinedCodebase = newbase;
        System.out.println("Determined codebase: " + determinedCodebase);
        return determinedCodebase;
      } catch (MalformedURLException ex) {
        // On a malformed URL the unstripped document base or windowUrl is returned and nothing is
        // cached.
        ex.printStackTrace();
      }
    }

    return cb;
  }
}
