/*
 * Keeps the settings of one index profile and converts them to and from java.util.Properties text.
 * load reads the stream into a Properties object, copies plain keys into fields with defaults,
 * then walks the numbered groups dbField[n], type[n], contentField[n] and extMap[n] upward from 1,
 * stopping at the first missing index. save writes the same keys back, leaving out values that
 * equal load's defaults and passing each string value through escape. Each setter, add and clear
 * method sets the modified flag, and load and save reset it. The static helpers relativePath and
 * resolveFile work on paths without touching any profile.
 */
package com.lanbera.quest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the settings of a single Quest index profile.
 */
public class IndexProfile implements Cloneable
{
  /**
   * Raw key/value pairs from each load call, read by getProperty. Setters and save never change
   * it, so it shows the loaded text rather than current field values. Properties.load merges into
   * existing keys, so repeated loads accumulate.
   */
  private Properties properties = new Properties();

  /**
   * Written as the first line of every saved profile; because it starts with '#', Properties.load
   * skips it as a comment.
   */
  private static final String PROFILE_HEADER = "# Index Profile for LanbeRa Quest";

  /**  Base directory of the document collection. */
  protected String documentRoot;

  /**  Text description */
  protected String description;

  /**  File path to remove. */
  protected String removePath;

  /**  File path to add. */
  protected String addPath;

  /**  Defaults to "/" */
  protected String pathSeparator; 

  /**  File to load the exclusion list from */
  protected String fileExclusionList;

  /**  List of explicitly excluded files and directories */
  protected String exclusionList;

  /**  Directory for raw index files */
  protected String workingDir;

  /**  Directory for final index files */
  protected String outputDir;

  /**
   * load defaults this to "index.que", and save leaves the key out when it still has that value.
   */
  protected String outputFileName;
  protected String questTempDir;
  
  /**  Class name of the results scoring function */
  protected String scoringClass;

  /**  File to load stop words from */
  protected String ignoreWords;

  /**  List of stop words */
  protected String ignoreWordsList;

  /**
   * Kept in insertion order; getContentField reads it 1-based and save numbers entries
   * contiguously from 1, matching load's stop at the first gap.
   */
  protected Vector<TagRule> contentFields = new Vector<TagRule>();
  /**
   * Names here are searched by addContentField so that each target field gets exactly one database
   * field entry.
   */
  protected Vector<NameValuePair> dbFields = new Vector<NameValuePair>();
  protected Vector<DocumentType> mimeTypes = new Vector<DocumentType>();

  protected boolean logMessages = false;
  protected boolean autoRunOptimization = false;
  protected boolean autoDeployIndexFiles = true;
  
  protected boolean homePageRoot;

  protected long lastIndexed;         
  protected long lastOptimized;
  protected long lastDeployed;

  /**
   * -1 holds only until load runs; load stores 0 when the key is missing. save writes the value
   * only when it is above 0, so 0 and -1 both mean "not written".
   */
  protected double ignoreLimitPercentage = -1;
  protected long ignoreLimit = -1;
  
  /**
   * Same convention as the ignore limits: -1 before load, 0 after load if absent, and written by
   * save only when positive.
   */
  protected long chunkSize = -1;
  protected boolean doCleanup = true;

  protected String rankingModel;
  protected String deploymentPath;
  protected String deployTemplate;
  protected boolean deployArchivesOnly;
  protected String homePagePrefix;

  protected Vector<NamedTriple> extMaps = new Vector<NamedTriple>();
  protected boolean removeAccents = false;

  /**
   * Set by every setter, add and clear method; cleared at the end of load and save.
   */
  protected boolean modified = false;

  /**
   * Object.clone makes a shallow copy, so the clone shares the Properties object and all four
   * Vectors with the original, and adding an entry through either one shows in both. The catch
   * cannot fire because the class implements Cloneable.
   */
  public Object clone()
  {
    Object obj = null;
    try
    {
      obj = super.clone();
    } catch (CloneNotSupportedException ignore) {}

    return obj;
  }

  public boolean isModified()
  {
    return this.modified;
  }

  public void setModified(boolean modified)
  {
    this.modified = modified;
  }

  /**
   * Entries from the stream are appended to whatever lists the object already holds; call the
   * clear methods first to replace rather than extend them. A non-numeric weight, timestamp, limit
   * or chunk size makes the parse calls below throw NumberFormatException.
   */
  public synchronized void load(InputStream ins) throws IOException
  {
    properties.load(ins);

    documentRoot = properties.getProperty("DocumentRoot");
    description = properties.getProperty("Description");
    removePath = properties.getProperty("RemovePath");
    addPath = properties.getProperty("AddPath");
    pathSeparator = properties.getProperty("PathSeparator", "/");
    fileExclusionList = properties.getProperty("FileExclusionList");
    exclusionList = properties.getProperty("ExclusionList");
    workingDir = properties.getProperty("WorkingDir", "work");
    outputDir = properties.getProperty("OutputDir", "out");
    outputFileName = properties.getProperty("OutputFileName", "index.que");
    questTempDir = properties.getProperty("QuestTempDir", ".");
    // Falls back to defaultScoringClass, which the static initializer below sets when the class
    // loads, so it is ready before any load call.
    scoringClass = properties.getProperty("RDSC", defaultScoringClass);
    ignoreWords = properties.getProperty("IgnoreWords");
    ignoreWordsList = properties.getProperty("IgnoreWordsList");

    // Only "yes", in any letter case, enables this; any other value disables it.
    String ra = properties.getProperty("RemoveAccents", "no");
    if (ra.equalsIgnoreCase("yes"))
        removeAccents = true;
    else
        removeAccents = false;

    // With no dbField[1].name, the first pass adds ("body", TEXT), the next pass finds
    // dbField[2].name missing with i == 2 and stops, so the result is exactly one default field.
    // Once dbField[1] exists, the first missing index ends the loop.
    int i = 1;
    while (true)
    {
      String prefix = "dbField[" + i + "].";
      String name = properties.getProperty(prefix + "name");
      if (name == null)
      {
        if (i != 1) // if not the first iteration
          break;
        name = "body";
      }

      // A missing type defaults to TEXT; "text" becomes "TEXT" through toUpperCase.
      String type = properties.getProperty(prefix + "type", "TEXT").toUpperCase();
      addDbField(new NameValuePair(name, type));
      i++;
    }

    // Types are read before content fields, which lets the legacy block below test getMimeType(1)
    // to learn whether the profile named any type.
    i = 1;
    while (true)
    {
      String prefix = "type[" + i + "].";
      String mime = properties.getProperty(prefix + "mime");
      if (mime == null)
      {
        break;
      }

      String description = properties.getProperty(prefix + "description");
      String extensions = properties.getProperty(prefix + "extensions");
      String key = properties.getProperty(prefix + "handler");
      // Only "enabled", ignoring case, keeps the type active; any other status text, such as
      // "off", disables it.
      String status = properties.getProperty(prefix + "status", "enabled");
      boolean enabled = true;
      if (!status.equalsIgnoreCase("enabled"))
      {
        enabled = false;
      }
      addMimeType(new DocumentType(description, mime, extensions, key, enabled));
      i++;
    }

    // Runs after the dbField loop so that explicitly typed database fields exist before
    // addContentField adds missing target fields as TEXT.
    i = 1;
    while (true)
    {
      String prefix = "contentField[" + i + "].";
      String name = properties.getProperty(prefix + "name");
      if (name == null)
      {
        break;
      }

      String description = properties.getProperty(prefix + "description");
      String mimePrefix = properties.getProperty(prefix + "mime");
      String targetField = properties.getProperty(prefix + "index");
      // Weight defaults to "1"; Integer.parseInt throws NumberFormatException for values such as
      // "1.5".
      String weight = properties.getProperty(prefix + "weight", "1");
      String indexField = properties.getProperty(prefix + "store");
      String handlerClass = properties.getProperty(prefix + "parser");
      String handlerArg = properties.getProperty(prefix + "parser_params");
      String status = properties.getProperty(prefix + "status", "enabled");
      boolean enabled = true;
      if (!status.equalsIgnoreCase("enabled"))
      {
        enabled = false;
      }
      addContentField(
        new TagRule(description, name, mimePrefix, targetField, Integer.parseInt(weight), indexField, handlerClass, handlerArg, enabled));
      i++;
    }

    i = 1;
    while (true)
    {
      String prefix = "extMap[" + i + "].";
      String from = properties.getProperty(prefix + "from");
      if (from == null)
      {
        break;
      }

      String to = properties.getProperty(prefix + "to");
      String description = properties.getProperty(prefix + "description");
      // Appended straight to the Vector instead of through addExtMap; modified is reset at the end
      // anyway.
      extMaps.addElement(new NamedTriple(from, to, description));
      i++;
    }

    // Unlike RemoveAccents, any value other than "no" enables this, so "true" counts as on.
    ra = properties.getProperty("LogMessages", "no");
    if (ra.equalsIgnoreCase("no"))
        logMessages = false;
    else
        logMessages = true;

    ra = properties.getProperty("AutoRunOptimization", "no");
    if (ra.equalsIgnoreCase("no"))
        autoRunOptimization = false;
    else
        autoRunOptimization = true;

    ra = properties.getProperty("AutoDeployIndexFiles", "yes");
    if (ra.equalsIgnoreCase("no"))
        autoDeployIndexFiles = false;
    else
        autoDeployIndexFiles = true;

    // A missing or empty timestamp leaves the field unchanged, which for a fresh object is 0.
    ra = properties.getProperty("LastIndexed");
    if ((ra != null) && (ra.length() > 0))
        lastIndexed = Long.parseLong(ra);

    ra = properties.getProperty("LastOptimized");
    if ((ra != null) && (ra.length() > 0))
        lastOptimized = Long.parseLong(ra);

    ra = properties.getProperty("LastDeployed");
    if ((ra != null) && (ra.length() > 0))
        lastDeployed = Long.parseLong(ra);

    // The "0" default means a missing key gives 0, overriding the -1 initial value.
    ra = properties.getProperty("IgnoreLimitPercentage", "0");
    if ((ra != null) && (ra.length() > 0))
        ignoreLimitPercentage = Double.valueOf(ra);
        
    ra = properties.getProperty("IgnoreLimit", "0");
    if ((ra != null) && (ra.length() > 0))
        ignoreLimit = Long.parseLong(ra);
        
    ra = properties.getProperty("ChunkSize", "0");
    if ((ra != null) && (ra.length() > 0))
        chunkSize = Long.parseLong(ra);

    ra = properties.getProperty("DoCleanup", "yes");
    if (ra.equalsIgnoreCase("no"))
        doCleanup = false;
    else
        doCleanup = true;

    rankingModel = properties.getProperty("RankingModel");
    deploymentPath = properties.getProperty("DeploymentPath");

    ra = properties.getProperty("IsHomePageRoot", "no");
    if (ra.equalsIgnoreCase("no"))
        homePageRoot = false;
    else
        homePageRoot = true;

    homePagePrefix = properties.getProperty("HomePagePrefix");

    deployTemplate = properties.getProperty("DeployTemplate");

    ra = properties.getProperty("DeployArchivesOnly", "no");
    if (ra.equalsIgnoreCase("no"))
      deployArchivesOnly = false;
    else
      deployArchivesOnly = true;

    // Profiles without a ProfileVersion use the older property names
    if (properties.getProperty("ProfileVersion") == null)
    {
      //
      // Support for old HtmlHandler profile properties
      //

      ra = properties.getProperty("IndexDir");
      // Older keys override the newer ones only when they are present; saved profiles always
      // contain ProfileVersion and never reach this block.
      if (ra != null) documentRoot = ra;

      ra = properties.getProperty("HtmlHandler.RemovePrefix");
      if (ra != null) removePath = ra;

      ra = properties.getProperty("HtmlHandler.AddPrefix");
      if (ra != null) addPath = ra;

      ra = properties.getProperty("HtmlHandler.PathSeparator");
      if (ra != null) pathSeparator = ra;

      // Runs only when the profile defines no type[1] entry. Each default type is added only if
      // ProgramConfig has a parser for its key, and the XML type starts disabled.
      if (getMimeType(1) == null)
      {
        if (ProgramConfig.lookupParser("HTML") != null)
          addMimeType(new DocumentType("HTML documents", "text/html", "html, htm", "HTML", true));
        if (ProgramConfig.lookupParser("TEXT") != null)
          addMimeType(new DocumentType("Text documents", "text/plain", "txt", "TEXT", true));
        if (ProgramConfig.lookupParser("XML") != null)
          addMimeType(new DocumentType("XML documents", "application/sample-xml", "xml", "XML", false));

        // All four default rules target "body", which the dbField loop already created when no
        // dbField was given, so addContentField adds no further database field here.
        addContentField(new TagRule("Html body", "body", "text/html", "body", 1, null, null, null));
        addContentField(new TagRule("\"Keywords\" meta field", "keywords", "text/html", "body", 20, null, "default", null));
        addContentField(new TagRule("\"Description\" meta field", "description", "text/html", "body", 10, null, "default", null));
        addContentField(new TagRule("File body", "body", "text/plain", "body", 1, null, null, null));
      }
    }

    // The add calls above set modified; resetting it makes a freshly loaded profile count as
    // unchanged.
    modified = false;
  }

  /**
   * Used by load as the RDSC fallback and by save to decide whether RDSC needs writing.
   */
  private static String defaultScoringClass;

  static
  {
    // The program-wide RDSC setting wins; if it is absent, the class name of DefaultScoringClass
    // is used.
    defaultScoringClass = ProgramConfig.getProperty("RDSC");

    if (defaultScoringClass == null)
    {
      defaultScoringClass = (new DefaultScoringClass()).getClass().getName();
    }
  }

  /**
   * Sections are written in a fixed order with comment lines in between. Values equal to load's
   * defaults are mostly omitted so the file stays short, and every string value passes through
   * escape.
   */
  public synchronized void save(OutputStream outs) throws IOException
  {
    PrintStream ps = new PrintStream(outs);

    ps.println(PROFILE_HEADER);
    ps.println("# QuestManager is highly recommended for profile creation and editing.");
    // Marks the file as the current format so the next load skips the legacy-key block.
    ps.println("ProfileVersion=1.0");

    ps.println();
    ps.println("# Collection description.");
    ps.println("Description=" + escape(description));

    ps.println();
    ps.println("# Document root (directory you want to index)");
    ps.println("# Use the FileExclusionList parameter to prevent indexing of \r\n# specific files or directories.");
    ps.println("DocumentRoot=" + escape(documentRoot));

    ps.println();

    // Omitted when it equals documentRoot; getRemovePath falls back to documentRoot when this is
    // null, so the value reads the same after reload.
    if (hasText(removePath) && !removePath.equals(documentRoot))
    {
      ps.println("# File path to remove.");
      ps.println("RemovePath=" + escape(removePath));
    }

    if (hasText(addPath))
    {
      ps.println("# File path to add.");
      ps.println("AddPath=" + escape(addPath));
    }

    // "/" is load's default, so only other separators are written.
    if (hasText(pathSeparator) && !pathSeparator.equals("/"))
    {
      ps.println("# Path separator.");
      ps.println("PathSeparator=" + escape(pathSeparator));
    }

    ps.println();

    if (hasText(outputDir))
    {
      ps.println("# Output directory for final index files.");
      ps.println("OutputDir=" + escape(outputDir));
    }

    if (hasText(workingDir))
    {
      ps.println("# Output directory for raw index files.");
      ps.println("WorkingDir=" + escape(workingDir));
    }

    if (hasText(outputFileName) && !outputFileName.equals("index.que"))
    {
      ps.println("# Main index database file. Must have '.que' extension!");
      ps.println("OutputFileName=" + escape(outputFileName));
    }

    ps.println();

    if (hasText(fileExclusionList))
    {
      ps.println("# Load file exclustion list from a specified file.");
      ps.println("FileExclusionList=" + escape(fileExclusionList));
    }

    if (hasText(exclusionList))
    {
      ps.println("# Exclude enumerated files.");
      ps.println("ExclusionList=" + escape(exclusionList));
    }

    ps.println();
    if (hasText(ignoreWords))
    {
      ps.println("# Load stop words from a specified file.");
      ps.println("IgnoreWords=" + escape(ignoreWords));
    }
    if (hasText(ignoreWordsList))
    {
      ps.println("# List of stop words.");
      ps.println("IgnoreWordsList=" + escape(ignoreWordsList));
    }

    ps.println();
    // Only positive limits are written; 0 and -1 both reload as 0.
    if (ignoreLimitPercentage > 0)
    {
      ps.println("# Ignore words that appear in more than the specified percentage of files.");
      ps.println("IgnoreLimitPercentage=" + ignoreLimitPercentage);
    }

    if (ignoreLimit > 0)
    {
      ps.println("# Ignore words that appear in more than the specified number of files.");
      ps.println("IgnoreLimit=" + ignoreLimit);
    }

    // Written only when true, since load treats a missing key as "no".
    if (removeAccents)
    {
      ps.println("# Remove accents (umlauts) before indexing");
      ps.println("RemoveAccents=" + (removeAccents ? "yes" : "no"));
    }

    ps.println();
    ps.println("# Database fields");
    ps.println();

    // Numbering restarts at 1 in each section and has no gaps, which load's loops need, because
    // they stop at the first missing index.
    int i = 1;
    for (Enumeration e = dbFields.elements(); e.hasMoreElements(); i++)
    {
      NameValuePair pair = (NameValuePair)e.nextElement();

      String prefix = "dbField[" + i + "].";
      ps.println(prefix + "name=" + escape(pair.getName()));
      ps.println(prefix + "type=" + escape(pair.getValue()));
      ps.println();
    }

    ps.println("# Content fields");
    ps.println();

    i = 1;
    for (Enumeration e = contentFields.elements(); e.hasMoreElements(); i++)
    {
      TagRule field = (TagRule)e.nextElement();

      String prefix = "contentField[" + i + "].";

      // getTagName is written under "description", getAttribute under "name" and getPrefix under
      // "mime", the same order load passes these keys to the TagRule constructor.
      if (hasText(field.getTagName()))
      {
        ps.println(prefix + "description=" + escape(field.getTagName()));
      }
      ps.println(prefix + "name=" + escape(field.getAttribute()));
      ps.println(prefix + "mime=" + escape(field.getPrefix()));
      ps.println(prefix + "status=" + (field.isEnabled() ? "enabled" : "disabled"));
      // Weight is written only together with the index key; without it, load reads the weight back
      // as 1.
      if (hasText(field.getTargetField()))
      {
        ps.println(prefix + "index=" + escape(field.getTargetField()));
        ps.println(prefix + "weight=" + field.getWeight());
      }
      if (hasText(field.getIndexField()))
      {
        ps.println(prefix + "store=" + escape(field.getIndexField()));
      }

      if (hasText(field.getHandlerClass()))
      {
        ps.println(prefix + "parser=" + escape(field.getHandlerClass()));
      }

      if (hasText(field.getHandlerArg()))
      {
        ps.println(prefix + "parser_params=" + escape(field.getHandlerArg()));
      }
      ps.println();
    }

    ps.println("# Mime types");
    ps.println();

    i = 1;
    for (Enumeration e = mimeTypes.elements(); e.hasMoreElements(); i++)
    {
      DocumentType type = (DocumentType)e.nextElement();

      String prefix = "type[" + i + "].";

      if (hasText(type.getMimeType()))
      {
        ps.println(prefix + "mime=" + escape(type.getMimeType()));
      }

      if (hasText(type.getDescription()))
      {
        ps.println(prefix + "description=" + escape(type.getDescription()));
      }

      // Always written; escape turns a null extension list into an empty value.
      ps.println(prefix + "extensions=" + escape(type.getExtensions()));

      if (hasText(type.getKey()))
      {
        ps.println(prefix + "handler=" + escape(type.getKey()));
      }

      ps.println(prefix + "status=" + (type.isEnabled() ? "enabled" : "disabled"));

      ps.println();
    }

    // The header and entries appear only when at least one mapping exists.
    if (extMaps.size() > 0)
    {
      ps.println("# File extension mappings");
      ps.println();

      i = 1;
      for (Enumeration e = extMaps.elements(); e.hasMoreElements(); i++)
      {
        NamedTriple current = (NamedTriple)e.nextElement();

        String prefix = "extMap[" + i + "].";

        if (hasText(current.getFirst()))
        {
          ps.println(prefix + "from=" + escape(current.getFirst()));
        }

        if (hasText(current.getSecond()))
        {
          ps.println(prefix + "to=" + escape(current.getSecond()));
        }
        if (hasText(current.getThird()))
        {
          ps.println(prefix + "description=" + escape(current.getThird()));
        }

        ps.println();
      }
    }

    ps.println("# Other options...");
    ps.println();

    // Written only when it differs from defaultScoringClass, so a profile that uses the default
    // follows any later change of the program-wide RDSC setting.
    if (hasText(scoringClass) && !defaultScoringClass.equals(scoringClass))
    {
      ps.println("RDSC=" + escape(scoringClass));
    }

    if (hasText(questTempDir))
    {
      ps.println("QuestTempDir=" + escape(questTempDir));
    }

    if (chunkSize > 0)
    {
      ps.println("ChunkSize=" + chunkSize);
    }

    // Omitted when missing or equal to "default"; load then leaves rankingModel null.
    if (hasText(rankingModel) && !rankingModel.equals("default"))
    {
      ps.println("RankingModel=" + escape(rankingModel));
    }

    ps.println("DoCleanup=" + (doCleanup ? "yes" : "no"));

    ps.println();
    ps.println("# Various GUI settings...");
    ps.println();

    if (hasText(deploymentPath))
    {
      ps.println("DeploymentPath=" + escape(deploymentPath));
    }

    ps.println("IsHomePageRoot=" + (homePageRoot ? "yes" : "no"));

    if (hasText(homePagePrefix))
    {
      ps.println("HomePagePrefix=" + escape(homePagePrefix));
    }

    ps.println("DeployArchivesOnly=" + (deployArchivesOnly ? "yes" : "no"));

    if (hasText(deployTemplate))
    {
      ps.println("DeployTemplate=" + escape(deployTemplate));
    }

    ps.println("LogMessages=" + (logMessages ? "yes" : "no"));
    ps.println("AutoRunOptimization=" + (autoRunOptimization ? "yes" : "no"));
    ps.println("AutoDeployIndexFiles=" + (autoDeployIndexFiles ? "yes" : "no"));
    // The three timestamps are always written, including 0 for a profile that never ran.
    ps.println("LastIndexed=" + lastIndexed);
    ps.println("LastOptimized=" + lastOptimized);
    ps.println("LastDeployed=" + lastDeployed);

    modified = false;
  }

  public synchronized void clearContentFields()
  {
    contentFields.removeAllElements();
    modified = true;
  }

  /**
   * Appends the rule, then makes sure its target field exists among the database fields. Example:
   * a rule with target "title" when dbFields holds only "body" adds ("title", TEXT); a second rule
   * targeting "title" adds nothing. Name matching is case-sensitive, and a rule without a target
   * adds no field.
   */
  public synchronized void addContentField(TagRule field)
  {
    contentFields.addElement(field);
    modified = true;

    String targetField = field.getTargetField();
    if ((targetField == null) || (targetField.length() == 0))
      return;

    for (Enumeration e = dbFields.elements(); e.hasMoreElements();)
    {
      NameValuePair current = (NameValuePair)e.nextElement();
      if (current.getName().equals(targetField))
        return;
    }

    addDbField(new NameValuePair(targetField, "TEXT"));
  }

  public synchronized void clearDbFields()
  {
    dbFields.removeAllElements();
    modified = true;
  }

  public synchronized void addDbField(NameValuePair field)
  {
    dbFields.addElement(field);
    modified = true;
  }

  public synchronized void clearMimeTypes()
  {
    mimeTypes.removeAllElements();
    modified = true;
  }

  public synchronized void addMimeType(DocumentType type)
  {
    mimeTypes.addElement(type);
    modified = true;
  }

  public synchronized void clearExtMaps()
  {
    extMaps.removeAllElements();
    modified = true;
  }

  public synchronized void addExtMap(NamedTriple pair)
  {
    extMaps.addElement(pair);
    modified = true;
  }

  public String getProperty(String key)
  {
    return properties.getProperty(key);
  }

  /**
   * True only for a non-null string of length at least 1; save uses it to skip absent values.
   */
  protected boolean hasText(String s)
  {
    if ((s != null) && (s.length() > 0))
      return true;
    else
      return false;
  }

  private static char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  /**
   * Masks to the low four bits, so any int maps to one of the 16 digits.
   */
  private static char hexDigit(int i)
  {
    return HEX_DIGITS[i & 0xf];
  }

  protected String escape(String s)
  {
    if (s == null)
      return "";

    StringBuffer sb = new StringBuffer();
    int i = 0;

    for (int len = s.length(); i < len; i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '\\':
          sb.append('\\');
          sb.append('\\');
          break;

        case '\t':
          sb.append('\\');
          sb.append('t');
          break;

        case '\n':
          sb.append('\\');
          sb.append('n');
          break;

        case '\r':
          sb.append('\\');
          sb.append('r');
          break;

        default:
          if ((c < ' ') || (c >= '\177') || ((sb.length() == 0) && (c == ' ')))
          {
            sb.append('\\');
            sb.append('u');
            sb.append(hexDigit(c >> 12 & 0xf));
            sb.append(hexDigit(c >> 8 & 0xf));
            sb.append(hexDigit(c >> 4 & 0xf));
            sb.append(hexDigit(c >> 0 & 0xf));
          } else
          {
            sb.append((char) c);
          }
          break;
      }
    }

    return sb.toString();
  }

  public String getDocumentRoot()
  {
    return documentRoot;
  }

  public void setDocumentRoot(String documentRoot)
  {
    this.documentRoot = documentRoot;
    modified = true;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String s)
  {
    description = s;
    modified = true;
  }

  /**
   * Falls back to documentRoot when no remove path was set, matching save, which leaves the key
   * out in that case.
   */
  public String getRemovePath()
  {
    if (removePath == null)
    {
      return documentRoot;
    }
    return removePath;
  }

  public void setRemovePath(String path)
  {
    removePath = path;
    modified = true;
  }

  public String getAddPath()
  {
    return addPath;
  }

  public void setAddPath(String s)
  {
    addPath = s;
    modified = true;
  }

  public String getPathSeparator()
  {
    return pathSeparator;
  }

  public void setPathSeparator(String ps)
  {
    pathSeparator = ps;
    modified = true;
  }

  public String getFileExclusionList()
  {
    return fileExclusionList;
  }

  public void setFileExclusionList(String s)
  {
    fileExclusionList = s;
    modified = true;
  }

  public String getExclusionList()
  {
    return exclusionList;
  }

  public void setExclusionList(String s)
  {
    exclusionList = s;
    modified = true;
  }

  public String getWorkingDir()
  {
    return workingDir;
  }

  public void setWorkingDir(String s)
  {
    workingDir = s;
    modified = true;
  }

  public String getOutputDir()
  {
    return outputDir;
  }

  public void setOutputDir(String s)
  {
    outputDir = s;
    modified = true;
  }

  public String getOutputFileName()
  {
    return outputFileName;
  }

  public void setOutputFileName(String s)
  {
    outputFileName = s;
    modified = true;
  }

  public String getQuestTempDir()
  {
    return questTempDir;
  }

  public void setQuestTempDir(String s)
  {
    questTempDir = s;
    modified = true;
  }

  /**
   * Null only before load or after setScoringClass(null); then the class name of
   * DefaultScoringClass is returned instead of defaultScoringClass.
   */
  public String getScoringClass()
  {
    if (scoringClass == null)
      return (new DefaultScoringClass()).getClass().getName();

    return scoringClass;
  }

  public void setScoringClass(String scoringClass)
  {
    this.scoringClass = scoringClass;
    modified = true;
  }

  public String getIgnoreWords()
  {
    return ignoreWords;
  }

  public void setIgnoreWords(String s)
  {
    ignoreWords = s;
    modified = true;
  }

  public String getIgnoreWordsList()
  {
    return ignoreWordsList;
  }

  public void setIgnoreWordsList(String s)
  {
    ignoreWordsList = s;
    modified = true;
  }

  /**
   * Positions start at 1. A position beyond the size gives null; 0 or a negative position reaches
   * elementAt with a negative index, which Vector rejects with an exception. The three getters
   * below follow the same rule.
   */
  public TagRule getContentField(int position)
  {
    if (contentFields.size() < position)
      return null;
    return (TagRule)contentFields.elementAt(position - 1);
  }

  public NameValuePair getDbField(int position)
  {
    if (dbFields.size() < position)
      return null;
    return (NameValuePair)dbFields.elementAt(position - 1);
  }

  public DocumentType getMimeType(int position)
  {
    if (mimeTypes.size() < position)
      return null;
    return (DocumentType)mimeTypes.elementAt(position - 1);
  }

  public NamedTriple getExtMap(int position)
  {
    if (extMaps.size() < position)
      return null;
    return (NamedTriple)extMaps.elementAt(position - 1);
  }

  public boolean isLogMessages()
  {
    return logMessages;
  }

  public void setLogMessages(boolean b)
  {
    logMessages = b;
    modified = true;
  }

  public long getLastIndexed()
  {
    return lastIndexed;
  }

  public void setLastIndexed(long l)
  {
    lastIndexed = l;
    modified = true;
  }

  public long getLastOptimized()
  {
    return lastOptimized;
  }

  public void setLastOptimized(long l)
  {
    lastOptimized = l;
    modified = true;
  }

  public long getLastDeployed()
  {
    return lastDeployed;
  }

  public void setLastDeployed(long l)
  {
    lastDeployed = l;
    modified = true;
  }

  public boolean isAutoRunOptimization()
  {
    return autoRunOptimization;
  }

  public void setAutoRunOptimization(boolean b)
  {
    autoRunOptimization = b;
    modified = true;
  }

  public double getIgnoreLimitPercentage()
  {
    return ignoreLimitPercentage;
  }

  public void setIgnoreLimitPercentage(double v)
  {
    ignoreLimitPercentage = v;
    modified = true;
  }

  public long getIgnoreLimit()
  {
    return ignoreLimit;
  }

  public void setIgnoreLimit(long v)
  {
    ignoreLimit = v;
    modified = true;
  }
  
  public long getChunkSize()
  {
    return chunkSize;
  }

  public void setChunkSize(long v)
  {
    chunkSize = v;
    modified = true;
  }

  public boolean isDoCleanup()
  {
    return doCleanup;
  }

  public void setDoCleanup(boolean b)
  {
    doCleanup = b;
    modified = true;
  }

  public String getRankingModel()
  {
    return rankingModel;
  }

  public void setRankingModel(String v)
  {
    rankingModel = v;
    modified = true;
  }

  public boolean isAutoDeployIndexFiles()
  {
    return autoDeployIndexFiles;
  }

  public void setAutoDeployIndexFiles(boolean b)
  {
    autoDeployIndexFiles = b;
    modified = true;
  }

  public String getDeploymentPath()
  {
    return deploymentPath;
  }

  public void setDeploymentPath(String s)
  {
    deploymentPath = s;
    modified = true;
  }

  public boolean isHomePageRoot()
  {
    return homePageRoot;
  }

  public void setHomePageRoot(boolean v)
  {
    homePageRoot = v;
    modified = true;
  }

  public String getHomePagePrefix()
  {
    return homePagePrefix;
  }

  public void setHomePagePrefix(String s)
  {
    homePagePrefix = s;
    modified = true;
  }

  public String getDeployTemplate()
  {
    return deployTemplate;
  }

  public void setDeployTemplate(String s)
  {
    deployTemplate = s;
    modified = true;
  }

  public boolean isDeployArchivesOnly()
  {
    return deployArchivesOnly;
  }

  public void setDeployArchivesOnly(boolean b)
  {
    deployArchivesOnly = b;
    modified = true;
  }

  /**
   * Returns filePath relative to baseDir after dropping their shared leading components, always
   * ending in a separator. Example with "/" as separator: base "/a/b/c", file "/a/d/e" share "a",
   * leaving [b, c] and [d, e], which gives "../../d/e/". Equal paths give "".
   */
  public static String relativePath(String baseDir, String filePath)
  {
    Vector<String> basePart = new Vector<String>();
    Vector<String> fileMapPart = new Vector<String>();

    // StringTokenizer drops empty tokens, so a leading separator is ignored and "/a/b" and "a/b"
    // give the same components.
    for (StringTokenizer st = new StringTokenizer(baseDir, File.separator); st.hasMoreTokens();)
    {
      basePart.addElement(st.nextToken());
    }

    for (StringTokenizer st = new StringTokenizer(filePath, File.separator); st.hasMoreTokens();)
    {
      fileMapPart.addElement(st.nextToken());
    }

    int common = 0;
    while ((fileMapPart.size() != 0) && (basePart.size() != 0) && fileMapPart.firstElement().equals(basePart.firstElement()))
    {
      common++;
      basePart.removeElementAt(0);
      fileMapPart.removeElementAt(0);
    }

    // With no shared first component the path is returned whole, with backslashes turned into
    // File.separatorChar and a trailing separator added. Example on Windows: "D:/x" becomes
    // "D:\x\".
    if (common == 0)
    {
      String newPath = filePath.replace('\\', File.separatorChar);
      if (!newPath.endsWith(File.separator))
      {
        newPath += File.separator;
      }
      return newPath;
    }

    // The relative branch always joins with "/", whatever File.separator is.
    StringBuffer sb = new StringBuffer();

    for (Enumeration<String> e = basePart.elements(); e.hasMoreElements();)
    {
      e.nextElement();
      sb.append("../");
    }

    for (Enumeration<String> en = fileMapPart.elements(); en.hasMoreElements();)
    {
      String suffix = en.nextElement();
      sb.append(suffix);
      sb.append("/");
    }

    return sb.toString();
  }

  /**
   * A null base directory becomes ".", the current working directory, before delegating to the
   * File overload.
   */
  public static File resolveFile(String baseDirpath, String filePath)
  {
    if (baseDirpath == null)
    {
      baseDirpath = ".";
    }

    return resolveFile(new File(baseDirpath), filePath);
  }

  /**
   * An absolute filePath is returned unchanged; otherwise it is resolved against baseDir. A null
   * filePath or a null baseDir each becomes ".".
   */
  public static File resolveFile(File baseDir, String filePath)
  {
    if (filePath == null)
      filePath = ".";
    if (baseDir == null)
      baseDir = new File(".");

    File file = new File(filePath);
    if (file.isAbsolute())
    {
      return file;
    }

    // isFile checks the file system, so a base that names an existing file is replaced by its
    // parent directory. Example: base "conf/profile.prop" existing as a file, with filePath
    // "work", gives "conf/work". A parent of null becomes ".".
    if (baseDir.isFile())
    {
      String temp = baseDir.getParent();
      if (temp == null)
        temp = ".";
      baseDir = new File(temp);
    }

    return new File(baseDir, filePath);
  }

  public boolean getRemoveAccents()
  {
    return removeAccents;
  }

  public void setRemoveAccents(boolean val)
  {
    removeAccents = val;
    modified = true;
  } 
}
