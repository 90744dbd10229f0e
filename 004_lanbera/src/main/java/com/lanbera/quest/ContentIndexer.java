/*
 * Indexes the files under semicolon-separated document roots that are read from a properties
 * profile. A constructor loads the profile, and initialize() then reads roots, path rewriting
 * rules, enabled types, exclusions and extension mappings, and totals the size of what will be
 * indexed. run() requires initialize() to have run first; it creates an IndexEngine next to the
 * profile and walks each root through indexPaths, indexPath, indexDirectory and indexFile. It then
 * flushes the index and stores the last-indexed time in the profile. Progress, warnings and errors
 * go out as typed messages on MessageBus, and stop() ends the walk through a volatile flag.
 */
package com.lanbera.quest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>描述：内容索引器。</p>
 * <p>以下命令行参数
 * <li> <code>-c configuration-file</code>
 * 指定配置文件
 */

public class ContentIndexer implements Runnable, MessageListener {

    /**
     * Created in run() and used by indexFile, so it is null until run() starts.
     */
    StorageEngine indexer;
    String documentRoots;
    String stripPrefix;
    String addPrefix;
    /**
     * initialize() replaces this default with the profile's separator, which may be null;
     * indexFile then keeps the platform separator.
     */
    String separatorReplacement = "/";
    /**
     * Holds File entries whose absolute paths are compared to candidates case-insensitively.
     */
    Vector excludedFiles = new Vector();
    /**
     * Holds bare names that match a file or directory of that name anywhere, ignoring case.
     */
    Vector excludedNames = new Vector();
    /**
     * Both sizes are in bytes and drive the rate and time-remaining figures in updateProgress.
     */
    long totalSize = 0;
    long processedSize = 0;
    long startTime;
    /**
     * Holds the newest modification time that computeSize sees, and is logged once initialize()
     * finishes.
     */
    long latestModified = 0;
    long fileCount = 0;
    /**
     * Comes from the license; initialize() turns any negative value into Long.MAX_VALUE - 1 so
     * that the limit checks effectively never trigger.
     */
    long fileLimit = ProgramConfig.getLicense().getFileLimit();
    boolean initialized = false;
    /**
     * Declared volatile so a stop() call from another thread is seen by the indexing loop.
     */
    volatile boolean stopRequested = false;
    IndexProfile profile;
    File profileFile;
    HandlerRegistry handlers;
    /**
     * Holds the mime type strings of enabled profile entries; isIndexable accepts a file only when
     * its handler id for the extension is in this list.
     */
    Vector supportedTypes = new Vector();
    /**
     * Maps an old extension to a new one, or to "" to drop it, for the name stored in the index.
     */
    Hashtable extensionMap = new Hashtable();

    /**
     * The constructor does all the work, including a synchronous run(), for command-line use.
     */
    public static void launch(String[] args) {
        new ContentIndexer(args);
    }

    /**
     * 创建文档索引器并使用指定的配置文件进行初始化
     *
     * @param args 命令行参数
     */
    public ContentIndexer(String[] args) {
        try {
            // Requires exactly two arguments with a case-insensitive "-c". The instance then
            // registers itself so that onMessage prints progress to the console.
            if (args.length == 2
                    && args[0].toLowerCase().equals("-c")) {
                MessageBus.addListener(this);

                MessageBus.dispatch(new TypedValue("QuestEngine Indexer (Build:" + ProgramConfig.getBuildNumber() + ")"));

                MessageBus.dispatch(new TypedValue(
                        "Copyright 1997-1999, Example Vendor. All rights reserved."));

                if (!ProgramConfig.getLicense().isRegistered()) {
                    MessageBus.dispatch(new TypedValue("UNREGISTERED"));
                }

                profile = new IndexProfile();

                profileFile = new File(args[1]);
                // The stream is closed in finally even when load throws; the IOException is then
                // logged as type 2048 and indexing does not start.
                FileInputStream fis = new FileInputStream(profileFile);
                try {
                    profile.load(fis);
                } finally {
                    fis.close();
                }
                initialize();
                run();
            } else {
                System.out.println("Usage: CreateIndex -c"
                                + " index.properties\n");
            }
        } catch (IOException eIO) {
            log(new TypedValue(2048, eIO));
        }
    }

    /**
     * Loads and initializes but does not index; the caller must invoke run(), for example on its
     * own thread, since this class is Runnable.
     */
    public ContentIndexer(File indexProfileFile) {
        profileFile = indexProfileFile;
        profile = new IndexProfile();

        try {
            FileInputStream fis = new FileInputStream(profileFile);
            try {
                profile.load(fis);
            } finally {
                fis.close();
            }
        } catch (IOException eIO) {
            // A load failure is only logged, and initialize() still runs on whatever the profile
            // holds.
            log(new TypedValue(2048, eIO));
        }

        initialize();
    }

    protected void initialize() {
        handlers = HandlerRegistry.fromProfile(profile);
        
        // For example a limit of -1 becomes Long.MAX_VALUE - 1.
        if (fileLimit < 0) {
            fileLimit = Long.MAX_VALUE - 1L;
        }

        try {
            log(new TypedValue(0, "Initializing..."));

            documentRoots = profile.getDocumentRoot();

            // Every exception in this block is caught at its end and logged as type 2048;
            // initialized is still set to true afterwards.
            if (documentRoots == null) {
                throw new IndexException("Document root is not defined.");
            }

            stripPrefix = profile.getRemovePath();

            // A prefix containing a backslash is resolved against the profile file and rewritten
            // with forward slashes, so that it matches names after separator replacement in
            // indexFile; other prefixes are used as given.
            if (stripPrefix != null && stripPrefix.indexOf('\\') != -1) {
                stripPrefix = IndexProfile.resolveFile(profileFile, stripPrefix).getAbsolutePath();
                stripPrefix = stripPrefix.replace('\\', '/');
            }

            addPrefix = profile.getAddPath();
            separatorReplacement = profile.getPathSeparator();

            // Mime entries are numbered from 1, and the first null ends the scan, so any numbers
            // after a gap are never read. Disabled entries and empty type strings are skipped.
            int i = 1;
            DocumentType docType;

            do {
                docType = profile.getMimeType(i);

                if (docType == null) {
                    break;
                } else if (docType.isEnabled()) {
                    String mimeType = docType.getMimeType();

                    if (mimeType != null && mimeType.length() > 0) {
                        supportedTypes.addElement(mimeType);
                    }
                }

                i++;
            } while (true);

            // Both exclusion sources run after documentRoots is set, because relative entries are
            // expanded under each root.
            String exList = profile.getFileExclusionList();

            if (exList != null) {
                loadExclusionList(exList);
            }

            exList = profile.getExclusionList();

            if (exList != null) {
                parseExclusions(exList);
            }

            // Extension mappings are also numbered from 1 up to the first null; an empty old
            // extension is ignored.
            int extCount = 1;
            NamedTriple nameTriple;

            do {
                nameTriple = profile.getExtMap(extCount);

                if (nameTriple == null) {
                    break;
                } else {
                    String oldExt = nameTriple.getFirst();
                    String newExt = nameTriple.getSecond();

                    if (newExt == null) {
                        newExt = "";
                    }

                    if (oldExt.length() != 0) {
                        extensionMap.put(oldExt, newExt);
                    }
                }

                extCount++;
            } while (true);

            // Each root's computeSize also updates latestModified, which is logged as type 8 after
            // the total is logged as type 9.
            StringTokenizer st = new StringTokenizer(documentRoots, ";");
            totalSize = 0;

            while (st.hasMoreTokens()) {
                totalSize += computeSize(IndexProfile.resolveFile(profileFile, st.nextToken()));
            }

            log(new TypedValue(9, new Long(totalSize)));
            log(new TypedValue(8, new Long(latestModified)));
        } catch (Exception eIO) {
            log(new TypedValue(2048, eIO));
        }

        initialized = true;
        stopRequested = false;
    }

    public void run() {
        // Throws if initialize() has never run.
        if (!initialized) {
            throw new RuntimeException();
        }

        try {
            startTime = System.currentTimeMillis();

            log(new TypedValue(1, "Indexing..."));

            // A profile named without a directory has a null parent, so "." places the index in
            // the working directory.
            String profileParent = profileFile.getParent();

            if (profileParent == null) {
                profileParent = ".";
            }

            indexer = new IndexEngine(profile, new File(profileParent));

            indexPaths(documentRoots);

            log(new TypedValue(10,
                    "Indexing finished..."));

            // Converts elapsed milliseconds to seconds; for example 2500 ms gives 2.5.
            double timeUsed = (System.currentTimeMillis() - startTime) / 1000.0;

            log(new TypedValue("Indexed " + indexer.size()
                            + " documents (" + (totalSize / 1024) + "KB) in " + timeUsed
                            + " seconds."));

            // A stopped run skips this, so the profile keeps its previous last-indexed time.
            if (profileFile != null && !stopRequested) {
                profile.setLastIndexed(System.currentTimeMillis());
                saveProfile(profileFile);
            }
        } catch (Exception eIO) {
            log(new TypedValue(2048, eIO));
        }
    }

    public void stop() {
        // indexDirectory sees this before its next entry and throws IndexException; indexPaths
        // catches it, which also skips flush().
        stopRequested = true;
    }

    /**
     * Returns true after writing the profile, or logs the failure and returns false; the stream is
     * closed in either case.
     */
    protected boolean saveProfile(File profileFile) {
        try {
            FileOutputStream fos = new FileOutputStream(profileFile);

            try {
                profile.save(fos);
            } finally {
                fos.close();
            }

            return true;
        } catch (IOException eIO) {
            log(new TypedValue("Failed to save profile. " + eIO.getMessage()));

            return false;
        }
    }

    /**
     * Sends the message to every listener currently registered on MessageBus.
     */
    public static void log(TypedValue msg) {
        MessageBus.dispatch(msg);
    }

    /**
     * Prints types 2 and 3, and type 4 whose value must be a File; it prints the stack trace of
     * type 2048 when the value is an Exception and ignores all other types.
     */
    public void onMessage(TypedValue msg) {
        switch (msg.getType()) {
            case 2:
                System.out.println(msg.getValue());

                break;

            case 3:
                System.out.println("In directory " + msg.getValue());

                break;

            case 4:
                System.out.println("  "
                        + ((File) msg.getValue()).getName());

                break;

            case 2048:

                if (msg.getValue() instanceof Exception) {
                    ((Exception) msg.getValue()).printStackTrace();
                }

                break;
        }
    }

    /**
     * A missing or non-regular list file logs type 1024 and returns without throwing; the reader
     * is closed in finally.
     */
    protected void loadExclusionList(String excludeFileName) throws IOException {
        log(new TypedValue("Loading file exclusion list..."));

        File excludeFile = new File(excludeFileName);

        if (!excludeFile.exists() || !excludeFile.isFile()) {
            log(new TypedValue(1024, "Can't open file " + excludeFile));

            return;
        }

        BufferedReader reader = new BufferedReader(new FileReader(
                excludeFileName));
        String line;

        // Blank lines and '#' lines are skipped. An entry without a separator excludes that name
        // in any directory. An entry starting with a separator or a drive such as "C:\" is
        // absolute; any other entry is relative to each document root.
        try {
        while ((line = reader.readLine()) != null) {
            line = line.trim();

            if ((line.length() > 0) && !line.startsWith("#")) {
                // A trailing separator is dropped so "old\" and "old" mean the same thing; a line
                // that is only a separator becomes empty and is skipped.
                if (line.endsWith(File.separator)) {
                    line = line.substring(0, line.length() - 1);
                }

                if (line.length() < 1) {
                    continue;
                }

                if (line.indexOf(File.separator) == -1) {
                    excludedNames.addElement(line);
                } else if (line.startsWith(File.separator)
                        || (line.indexOf(":\\") == 1)) {
                    excludedFiles.addElement(new File(line));
                } else {
                    // For example, "tmp\old" with roots "a;b" adds two entries, one under each
                    // resolved root.
                    StringTokenizer roots = new StringTokenizer(documentRoots, ";");

                    while (roots.hasMoreTokens()) {
                        excludedFiles.addElement(new File(IndexProfile.resolveFile(profileFile, roots.nextToken()), line));
                    }
                }
            }
        }
        } finally {
            reader.close();
        }
    }

    /**
     * Applies the same three rules as loadExclusionList to a semicolon-separated list, without
     * trimming or '#' comments.
     */
    protected void parseExclusions(String exList) {
        if (exList == null || exList.length() == 0) {
            return;
        }

        StringTokenizer st = new StringTokenizer(exList, ";");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            if (token.endsWith(File.separator)) {
                token = token.substring(0, token.length() - 1);
            }

            if (token.length() < 1) {
                continue;
            }

            if (token.indexOf(File.separator) == -1) {
                excludedNames.addElement(token);
            } else if (token.startsWith(File.separator)
                    || (token.indexOf(":\\") == 1)) {
                excludedFiles.addElement(new File(token));
            } else {
                StringTokenizer roots = new StringTokenizer(documentRoots, ";");

                while (roots.hasMoreTokens()) {
                    excludedFiles.addElement(new File(IndexProfile.resolveFile(profileFile, roots.nextToken()), token));
                }
            }
        }
    }

    /**
     * Builds the stored name from the absolute path in order: separator replacement, prefix strip,
     * prefix add, then extension mapping. For example, with "/" as separator, strip "C:/docs", add
     * "/site" and htm mapped to html, C:\docs\a.htm becomes "/site/a.html".
     */
    protected void indexFile(File newFile) throws IOException, IndexException {
        if (!isIndexable(newFile)) {
            return;
        } else if (fileCount >= fileLimit) {
            return;
        }

        String name = newFile.getAbsolutePath();

        if (separatorReplacement != null
                && !separatorReplacement.equals(File.separator)) {
            name = replaceAll(name, File.separator, separatorReplacement);
        }

        if (stripPrefix != null && name.startsWith(stripPrefix)) {
            name = name.substring(stripPrefix.length());
        }

        if (addPrefix != null) {
            name = addPrefix + name;
        }

        String ext = getExtension(name);

        // This lookup uses the rewritten name's extension with its case unchanged, while the
        // handler lookup below lowercases the real file name.
        String repl = (String) extensionMap.get(ext);

        if (repl != null) {
            name = replaceExtension(name, repl);
        }

        DefaultScoringClass documentRules = new DefaultScoringClass(name, null, newFile.length());

        log(new TypedValue(4, newFile));

        String typeId = handlers.getIdForExtension(getExtension(newFile.getName().
                toLowerCase()));

        ResourceProcessor processor = handlers.newHandler(typeId);

        // Without a handler the method returns before updateProgress, so the file counts toward
        // neither progress nor the file limit.
        if (processor != null) {
            processor.process(indexer.open(documentRules, typeId,
                    newFile.getAbsolutePath()));
        } else {
            log(new TypedValue(1024, "No content handler for " + typeId));
            
            return;
        }

        log(new TypedValue(5, newFile));
        updateProgress(newFile);
    }

    /**
     * Indexes the files of one directory in listing order first and then recurses into its
     * subdirectories; a null or empty listing does nothing.
     */
    protected void indexDirectory(File newFile) throws IOException, IndexException {
        if (newFile == null) {
            return;
        } else if (!isIndexable(newFile)) {
            return;
        } else if (fileCount >= fileLimit) {
            return;
        }

        String[] files = newFile.list();

        if (files == null) {
            return;
        } else if (files.length <= 0) {
            return;
        }

        log(new TypedValue(3, newFile));

        Vector dirCache = new Vector();

        for (int i = 0; i < files.length; i++) {
            // The flag is checked before each entry, so a stop takes effect within one file.
            if (stopRequested) {
                throw new IndexException("Indexing stopped.");
            }

            File newEntry = new File(newFile, files[i]);

            if (newEntry.isDirectory()) {
                dirCache.addElement(newEntry);
            } else {
                indexFile(newEntry);
            }
        }

        Enumeration subIter = dirCache.elements();

        while (subIter.hasMoreElements()) {
            indexDirectory((File) subIter.nextElement());
        }
    }

    /**
     * A path that is neither a directory nor a file, such as one removed meanwhile, is ignored.
     */
    protected void indexPath(File indexedPath) throws IOException, IndexException {
        if (indexedPath == null) {
            return;
        }

        if (indexedPath.isDirectory()) {
            indexDirectory(indexedPath);
        } else if (indexedPath.isFile()) {
            indexFile(indexedPath);
        }
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz", and a name with no dot gives "".
     */
    protected String getExtension(String fileName) {
        int dotPos = fileName.lastIndexOf('.');

        if (dotPos == -1) {
            return "";
        } else {
            return fileName.substring(dotPos + 1);
        }
    }

    /**
     * "a.htm" with "html" gives "a.html", and with "" gives "a"; a name without a dot gets the new
     * extension appended.
     */
    protected String replaceExtension(String fileName, String newExt) {
        if (newExt == null) {
            newExt = "";
        }

        int dotPos = fileName.lastIndexOf('.');

        if (dotPos == -1) {
            dotPos = fileName.length();
        }

        String newName = fileName.substring(0, dotPos);

        if (newExt.length() > 0) {
            newName += "." + newExt;
        }

        return newName;
    }

    /**
     * Only regular files need a supported handler type, so directories pass that check and are
     * then tested against both exclusion lists.
     */
    protected boolean isIndexable(File candidateFile) {
        String name = candidateFile.getName().toLowerCase();

        if (candidateFile.isFile()) {
            String ext = getExtension(name);
            String typeId = handlers.getIdForExtension(ext);
            
            if (typeId == null || !supportedTypes.contains(typeId)) {
                return false;
            }
        }

        String fileName = candidateFile.getAbsolutePath();
        Enumeration elements = excludedFiles.elements();

        while (elements.hasMoreElements()) {
            File current = (File) elements.nextElement();

            if (current.getAbsolutePath().equalsIgnoreCase(fileName)) {
                return false;
            }
        }

        name = candidateFile.getName();
        elements = excludedNames.elements();

        while (elements.hasMoreElements()) {
            String mask = (String) elements.nextElement();

            if (name.equalsIgnoreCase(mask)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns 0 for null or excluded entries and a file's length for files, and otherwise sums the
     * recursive sizes of the directory's children, raising latestModified for each child seen.
     */
    protected long computeSize(File computedFile) {
        if (computedFile == null) {
            return 0;
        } else if (!isIndexable(computedFile)) {
            return 0;
        }

        if (computedFile.isFile()) {
            return computedFile.length();
        }

        String[] contents = computedFile.list();

        if (contents == null) {
            return 0;
        }

        long realSize = 0;

        for (int i = 0; i < contents.length; i++) {
            File newEntry = new File(computedFile, contents[i]);

            if (computedFile.isDirectory()) {
                realSize += computeSize(newEntry);
            } else if (computedFile.isFile()) {
                realSize += newEntry.length();
            }

            if (newEntry.lastModified() > latestModified) {
                latestModified = newEntry.lastModified();
            }
        }

        return realSize;
    }

    /**
     * For example, 500000 bytes processed after 2000 ms logs a rate of 250000 bytes/s as type 6,
     * and 1000000 bytes remaining then logs 4 seconds as type 7.
     */
    protected void updateProgress(File indexedFile) {
        processedSize += indexedFile.length();

        long elapsedMillis = System.currentTimeMillis();
        double itemsPerS = processedSize * 1000.0
                / (elapsedMillis - startTime);

        log(new TypedValue(6, new Long(Math.round(itemsPerS))));

        long itemsToGo = totalSize - processedSize;
        double etaS = itemsToGo * 1000 / itemsPerS;

        etaS /= 1000;
        log(new TypedValue(7, new Long(Math.round(etaS))));

        fileCount++;

        // The warning fires when the count reaches the limit; indexFile and indexDirectory then
        // return early, so it is logged once.
        if (fileCount >= fileLimit) {
            log(new TypedValue(1024,
                    "Can't index more than " + fileLimit
                            + " files with unregistered version. "
                            + "Please, contact sales@vendor.example."));
        }
    }

    /**
     * Any exception, including a stop, abandons the remaining roots and the flush, and is logged
     * as type 2048.
     */
    protected void indexPaths(String pathDescription) {
        StringTokenizer st = new StringTokenizer(pathDescription, ";");

        try {
            while (st.hasMoreTokens()) {
                String nextToken = st.nextToken();
                File current = new File(
                        IndexProfile.resolveFile(profileFile, nextToken).getAbsolutePath());

                // A missing root is reported and skipped; the remaining roots are still indexed
                // and flush() is reached.
                if (!current.exists()) {
                    log(new TypedValue(2048, "Not found " + current));

                    continue;
                } else {
                    indexPath(current);
                }
            }

            indexer.flush();
        } catch (Exception eIO) {
            log(new TypedValue(2048, eIO));
        }
    }

    /**
     * Replaces the first remaining match and searches again from the start; for example "a\b\c"
     * with "\" to "/" gives "a/b/c".
     */
    public static String replaceAll(String src, String oldSubstring,
            String newSubstring) {
        int matcherPos;

        do {
            matcherPos = src.indexOf(oldSubstring);

            if (matcherPos == -1) {
                return src;
            } else {
                src = src.substring(0, matcherPos) + newSubstring
                        + src.substring(matcherPos + oldSubstring.length());
            }
        } while (true);
    }

    /**
     * Deletes only the files with the listed index suffixes directly in this directory, without
     * recursing; each failed delete is logged as type 1024 and the loop continues.
     */
    protected static void deleteIndexFiles(File indexDir) throws IOException {
        if (indexDir == null) {
            return;
        }

        String[] files = indexDir.list();

        if (files == null) {
            return;
        } else if (files.length <= 0) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            String fileName = files[i];

            if (fileName.endsWith(".quest") || fileName.endsWith(".que")
                    || fileName.endsWith(".rds") || fileName.endsWith(".fit")
                    || fileName.endsWith(".stp")) {
                File currentFile = new File(indexDir, fileName);

                if (!currentFile.delete()) {
                    MessageBus.dispatch(new TypedValue(1024,
                            "Failed to delete file " + currentFile));
                }
            }
        }
    }
}
