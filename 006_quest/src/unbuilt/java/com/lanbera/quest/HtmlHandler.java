/*
 * Turns an HTML document into index words and metadata for a DocumentSource. parse hands the
 * source stream and this handler to a static ProfileParser. The handleTag, handleText, appendWord
 * and flushWords methods then maintain flags for title, ignored regions, scripts and object depth,
 * plus a running weight, and these decide where text goes and how strongly words count. Words
 * reach documentSource.addWord under "body" or "object.body", meta and img alt values go through
 * TagRules, title text becomes the DocumentInfo title, and the first text up to
 * maxDescriptionLength becomes the description. Tag weights are read once from a resource into
 * static fields.
 */
package com.lanbera.quest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * HTML handler.
 *
 */

public class HtmlHandler implements ContentHandler {

    /**
     * Shared by all instances; it is built from the stream of the first parse and reset for each
     * later parse.
     */
    protected static ProfileParser parser = null;

    protected DocumentSource documentSource;

    /**
     * Receives field values; the title is stored only when it is a DocumentInfo.
     */
    protected IndexEntry metaSink;

    protected InputStream inputStream = null;

    /**
     * Holds characters passed to appendWord until flushWords commits or discards them.
     */
    protected StringBuffer wordBuffer = new StringBuffer();

    /**
     * Rules keyed by document type and tag or meta name; they choose the field, word category,
     * weight and tokenizer.
     */
    protected TagRules tagRules;

    protected boolean inTitle = false;

    /**
     * Replaced at every opening title tag, so a later title replaces an earlier one.
     */
    protected StringBuffer titleBuffer;

    /**
     * Null means description recording has stopped or was never started.
     */
    protected StringBuffer descriptionBuffer;

    /// Maximum description length.
    protected int maxDescriptionLength = 200;

    /**
     * Set between questignore tags; it is a flag rather than a count, so nested regions end at the
     * first closing tag.
     */
    protected boolean ignoring = false;

    /// Are we inside script tag?
    protected boolean inScript = false;

    /// Weight is incremented for title/bold/italic words
    protected int weight = 1;

    /// Nesting depth of object tags.
    protected int objectDepth = 0;

    /// Weights for elements processed
    protected static int titleWeight = 15;
    /**
     * Like the other weights, this is added to the running weight while the tag is open.
     */
    protected static int boldWeight = 5;
    protected static int italicWeight = 3;

    /**
     * Once true, later instances skip reading the weights file.
     */
    protected static boolean weightsLoaded = false;

    /**
     * False if no body rule is defined.
     */
    protected boolean bodyFound = true;

    /**
     * If false, don't index words inside object tags. This is set to false
     * if no object.body rule is defined.
     */
    protected boolean objectBodyFound = true;


    /**
     * Missing keys keep their defaults, and an IOException leaves the defaults in place while
     * still marking the weights as loaded.
     */
    public HtmlHandler() {
        tagRules = QuestConfig.getListener();
        if (!weightsLoaded) {
            synchronized (this) {
                try {
                    InputStream wis = QuestConfig.getResourceStream(
                            "/html_handler.txt");
                    if (wis != null) {
                        Properties wp = new Properties();
                        try {
                            wp.load(wis);
                        } finally {
                            wis.close();
                        }
                        String titleW = wp.getProperty("weight.title");
                        if (titleW != null) {
                            titleWeight = Integer.parseInt(titleW);
                        }

                        String boldW = wp.getProperty("weight.bold");
                        if (boldW != null) {
                            boldWeight = Integer.parseInt(boldW);
                        }

                        String italicW = wp.getProperty("weight.italic");
                        if (italicW != null) {
                            italicWeight = Integer.parseInt(italicW);
                        }
                    }
                } catch (IOException ignore) {
                }
                weightsLoaded = true;
            }
        }
    }

    /**
     * Parse some document
     *
     * @param documentSource DocumentSource object
     */
    public void parse(DocumentSource documentSource)
            throws IOException, IndexException {
        this.documentSource = documentSource;
        inputStream = this.documentSource.getInputStream();
        metaSink = this.documentSource.getIndexEntry();

        // Are there body and object.body tags defined?
        TagRule rule = tagRules.getRule(this.documentSource.getType(), "body");
        if (rule == null) {
            bodyFound = false;
        }

        // Without this rule, flushWords drops words inside object tags; the flag is never set back
        // to true.
        rule = tagRules.getRule(this.documentSource.getType(), "object.body");
        if (rule == null) {
            objectBodyFound = false;
        }

        if (parser == null) {
            parser = new ProfileParser(inputStream);
        }

        // A limit of 0 or less leaves descriptionBuffer null, so no description is taken from the
        // text.
        if (maxDescriptionLength > 0) {
            descriptionBuffer = new StringBuffer();
        }
        // A LexerException is logged and printed, then parsing restarts on the same stream; the
        // loop ends only when parseProfile returns normally.
        while (true) {
            String problem = null;
            try {
                ProfileParser.reset(inputStream);
                ProfileParser.setActions(this);
                ProfileParser.parseProfile();
            } catch (LexerException le) {
                problem = "Warning: " + le.getMessage();
                Logger.log(new LogMessage(1024, problem));
                Logger.log(new LogMessage(1024, le));
                System.out.println(problem);
                continue;
            }
            break;
        }

        // The buffer is null if the length limit already flushed it or a description meta rule
        // replaced it.
        if (descriptionBuffer != null) {
            flushDescription(descriptionBuffer.toString());
        }

        documentSource.finish();
    }

    protected void handleTag(HtmlTag tag) {
        String tagName = tag.getName();

        // Names keep the leading "<" or "</" and have no ">", so closing tags are told apart by
        // prefix.
        if (tagName.startsWith("</")) {
                // closing tag; decrease weights
            if (tagName.equals("</title")) {
                IndexEntry entry = metaSink;
                if (titleBuffer != null && entry instanceof DocumentInfo) {
                    ((DocumentInfo)entry).setTitle(titleBuffer.toString().trim());
                }
                // Undoes the weight added at the opening title tag; decreaseWeight keeps the
                // result at 1 or more.
                decreaseWeight(titleWeight);
                inTitle = false;
            } else if (tagName.equals("</b")) {
                decreaseWeight(boldWeight);
            } else if (tagName.equals("</i")) {
                decreaseWeight(italicWeight);
            } else if (tagName.equals("</object")) {
                // Depth is clamped at 0, so stray closing object tags do not carry over to later
                // objects.
                objectDepth--;
                if (objectDepth < 0) {
                    objectDepth = 0;
                }
            } else if (tagName.equals("</questignore")) {
                ignoring = false;
            } else if (tagName.equals("</script")) {
                inScript = false;
            }

        } else {
            if (tagName.equals("<title")) {
                titleBuffer = new StringBuffer();
                inTitle = true;
                increaseWeight(titleWeight);
            } else if (tagName.equals("<b")) {
                increaseWeight(boldWeight);
            } else if (tagName.equals("<i")) {
                increaseWeight(italicWeight);
            } else if (tagName.equals("<meta")) {
                String metaName = tag.getAttribute("name");
                String metaContent = tag.getAttribute("content");

                addMetaValue(metaName, metaContent);
            } else if (tagName.equals("<img")) {
                    // save ALT
                String metaName = "img.alt";
                // The alt text is looked up under the rule name img.alt and skipped when it is
                // missing or empty.
                String metaValue = tag.getAttribute("alt");
                if (metaValue != null && metaValue.length() > 0) {
                    addMetaValue(metaName, metaValue);
                }
            } else if (tagName.equals("<object")) {
                objectDepth++;
            } else if (tagName.equals("<questignore")) {
                ignoring = true;
            } else if (tagName.equals("<script")) {
                inScript = true;
            }
        }
    }


    /**
     * Weights add up, e.g. bold inside a title gives 1+15+5 = 21 with the default values.
     */
    protected void increaseWeight(int cu) {
        weight += cu;
    }

    protected void decreaseWeight(int cu) {
        // Clamped at 1, e.g. an unmatched closing bold at weight 1 gives -4, which becomes 1.
        weight -= cu;
        if (weight < 1) {
            weight = 1;
        }
    }

    /**
     * Append word delimiter.
     */
    protected void appendSpace() {
        // Only the title buffer gets separators; description chunks are spaced in handleText.
        if (inTitle) {
            titleBuffer.append(' ');
        }
    }

    /**
     * Set description if not empty.
     */
    protected void flushDescription(String descr) {
        if (descr.length() == 0) {
            return;
        }

        metaSink.setValue("description", descr);
    }

    /**
     * Add value of meta tag to document source.
     * @param metaName Value of name attribute
     * @param metaValue Value of content attribute
     */
    protected void addMetaValue(String metaName, String metaValue) {
        // Nothing is stored for missing attributes, inside ignored regions or scripts, or when no
        // rule matches the document type and meta name.
        if (metaName == null || metaValue == null) {
            return;
        }

        if (ignoring || inScript) {
            return;
        }

        TagRule rule = tagRules.getRule(documentSource.getType(), metaName);
        if (rule == null) {
            return;
        }

        String field = rule.getField();
        if (field != null) {
            metaSink.setValue(field, metaValue);
            if (field.equalsIgnoreCase("description")) {
                // Set to null so this description won't be used.
                descriptionBuffer = null;
            }
        }

        // With a category, the value is also indexed using the rule weight: split by the default
        // tokenizer, split by a tokenizer class loaded by name on each call, or indexed whole and
        // trimmed when no tokenizer is named.
        String wordCat = rule.getCategory();
        if (wordCat != null) {
            int wordWeight = rule.getWeight();
            String tokenizerName = rule.getTokenizer();
            String tokenizerData = rule.getTokenizerData();
            try {
                if (tokenizerName != null) {
                    ValueTokenizer vt;
                    if (tokenizerName.equals("default")) {
                        vt = new DefaultTokenizer();
                    } else {
                        vt = (ValueTokenizer) Class.forName(tokenizerName).newInstance();
                    }
                    vt.init(metaValue, tokenizerData);
                    while (vt.hasMoreTokens()) {
                        documentSource.addWord(wordCat,
                                vt.nextToken(),
                                wordWeight);
                    }
                } else {
                         documentSource.addWord(wordCat,
                                            metaValue.trim(),
                                            wordWeight);
                }
            } catch (Exception e) {
                // An exception stops the remaining tokens of this value but not the parse.
                Logger.log(new LogMessage(1024, e));
            }
        }
    }

    protected void handleText(String chunk) {
        // Title text is kept even inside ignored or script regions, while the description skips
        // those regions.
        if (inTitle) {
            titleBuffer.append(chunk);
        } else if (!ignoring && !inScript && descriptionBuffer != null) {
            int length = descriptionBuffer.length();
            // The +1 counts the separating space, e.g. at limit 200 a 190-character buffer and a
            // 10-character chunk give 201, so the buffer is stored without the chunk and recording
            // stops.
            if (length + 1 + chunk.length() > maxDescriptionLength) {
                flushDescription(descriptionBuffer.toString());
                descriptionBuffer = null; // stop recording
            } else {
                // Add space only after first word.
                if (length > 0) {
                    descriptionBuffer.append(' ');
                }
                descriptionBuffer.append(chunk);
            }
        }
    }

    protected void handleCharacters(String characters) {
        handleText(characters);
    }

    void appendWord(String word) {
        wordBuffer.append(word);
    }

    /**
     * Commit all collected words.
     */
    void flushWords() {
        // Words inside ignored regions or scripts are discarded, but the buffer is still cleared
        // for the next word.
        if (ignoring || inScript) {
            wordBuffer.setLength(0);
            return;
        }

        if (wordBuffer.length() == 0) {
            return;
        }

        String category = "body";

        // Words inside objects go to the object.body category, or are dropped when that rule is
        // absent.
        if (objectDepth > 0) {
            if (objectBodyFound) {
                category = "object.body";
            } else {
                wordBuffer.setLength(0);
                return;
            }
        }

        String value = wordBuffer.toString();

        // If this word contains any dots or dashes, also save components.
        if (value.indexOf(".") != -1 ||
                value.indexOf("_") != -1 ||
                value.indexOf("-") != -1) {

            // Adds the parts as well as the whole word, e.g. "foo.bar-baz" adds "foo", then "bar",
            // "baz" and "bar-baz", and finally the whole "foo.bar-baz" below.
            StringTokenizer stok = new StringTokenizer(value, ".");
            while (stok.hasMoreTokens()) {
                String granularWord = stok.nextToken();
                if (granularWord.indexOf("_") != -1 ||
                    granularWord.indexOf("-") != -1) {

                    // each part separated by underscores or dashes
                    StringTokenizer stok2 = new StringTokenizer(granularWord, "_-");
                    while (stok2.hasMoreTokens()) {
                        try {
                            documentSource.addWord(category, stok2.nextToken(), weight);
                        } catch (Exception e) {
                            Logger.log(new LogMessage(1024, e));
                        }
                    }
                }

                // each part separated by dots
                try {
                    documentSource.addWord(category, granularWord, weight);
                } catch (Exception e) {
                    Logger.log(new LogMessage(1024, e));
                }
            }
        }

        // the whole word
        try {
            documentSource.addWord(category, value, weight);
        } catch (Exception e) {
            Logger.log(new LogMessage(1024, e));
        }

        wordBuffer.setLength(0);
    }
}
