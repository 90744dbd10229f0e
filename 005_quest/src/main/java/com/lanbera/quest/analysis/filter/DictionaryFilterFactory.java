/*
 * Builds DictionaryFilter instances that all share one term table. init chooses an inline terms
 * list, or else a terms file opened through the context. It tokenizes that text with a named
 * preFilter factory or the default tokenizer, and stores each token text as a key. serialize and
 * deserialize keep the table, allowMatches and initialized in the same order.
 */
package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.DefaultTokenizer;
import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.Token;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.analysis.AnalyzerException;
import com.lanbera.quest.analysis.DefaultTokenStreamFactory;
import com.lanbera.quest.analysis.ReaderTokenStream;
import com.lanbera.quest.analysis.TokenStreamContext;
import com.lanbera.quest.analysis.TokenStreamFactory;
import com.lanbera.quest.util.InitParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.log4j.Logger;

public class DictionaryFilterFactory extends TokenStreamFactory
	implements QSerializable {

    private Hashtable dictionary;
    private boolean allowMatches = false;
    private boolean initialized = false;

    public DictionaryFilterFactory() {
        super();
        dictionary = new Hashtable();
    }

    /**
     * initialized stays false here. A later init call may replace this table, but it only ever
     * sets allowMatches to true and never clears it.
     */
    public DictionaryFilterFactory(String[] terms, boolean allowMatches) {
        super();
        dictionary = makeDictionaryTable(terms);
        this.allowMatches = allowMatches;
    }

    public void deserialize(QuestDeserializer deserializer) throws IOException {
        super.deserialize(deserializer);
        dictionary = (Hashtable)deserializer.readObject();
        allowMatches = deserializer.readBoolean();
        initialized = deserializer.readBoolean();
    }

    public void serialize(QuestSerializer serializer) throws IOException {
        super.serialize(serializer);
        serializer.writeObject(dictionary);
        serializer.writeBoolean(allowMatches);
        serializer.writeBoolean(initialized);
    }

    public void init(TokenStreamContext context) {
    		super.init(context);

        Logger logger = Logger.getLogger(getClass());

        InitParams cfg = context.getInitParams();
        String listParam, fileParam;
        Locale locale = context.getLocale();
        final String language = locale.getLanguage();
        // The most specific key wins. For locale fr_CA the lookups are "termsList#fr_CA", then
        // "termsList#fr", then "termsList". "termsFile" is read only when none of these is set.
        listParam = cfg.getParam("termsList#" + language + '_' + locale.getCountry());
        if (listParam == null)
            listParam = cfg.getParam("termsList#" + language);
        if (listParam == null)
            listParam = cfg.getParam("termsList");
        if (listParam == null)
            fileParam = cfg.getParam("termsFile");
        else
            fileParam = null;

        logger.debug("Terms list: " + listParam);
        logger.debug("Terms file: " + fileParam);

        // fileParam is read only when listParam is null, so this throws only when neither
        // parameter is set.
        if ((listParam == null) == (fileParam == null))
            throw new AnalyzerException("Dictionary filter must have either 'termsFile' or 'termsList' parameter set.");

        TokenStream fs = null;
        String prefilter = cfg.getParam("preFilter");
        TokenStreamFactory dictFactory;
        if (prefilter != null) {
            logger.debug("Using preFilter: " + prefilter);
            dictFactory = context.getFactory(prefilter);
            if (dictFactory == null)
                throw new AnalyzerException("Filter not found: " + prefilter);
        } else {
        		// By default, dictionary terms are tokenized
        		// with the default tokenizer
            dictFactory = new DefaultTokenStreamFactory(DefaultTokenizer.class);
            // The default factory is initialized with this same context before its first create
            // call.
            dictFactory.init(context);
        }

        try {

            TokenStream dictTS;
            if (listParam == null) {
                // The file's lines arrive joined by single spaces, so the tokenizer sees one
                // string, just as with an inline list.
                listParam = readTermsFile(fileParam, locale, context);
            }

            dictTS = dictFactory.create(new StringReader(listParam));
            fs = null;
            Token token;
            // Tokens go into a fresh table, and the field is assigned only after every token has
            // been read. On any exception the previous dictionary is kept, which is empty for the
            // no-argument constructor.
            Hashtable dict = new Hashtable();
            while ((token = dictTS.next()) != null) {
                String t = token.getText();
                logger.debug("Adding to dictionary: " + t);
                dict.put(t, t);
            }
            dictionary = dict;
        } catch (DictionaryNotFoundException exc) {
          // A missing dictionary file is only logged. init goes on, and the factory is still
          // marked initialized with the old table.
          logger.error("Not found dictionary file: " + fileParam);
        } catch (AnalyzerException exc) {
            // AnalyzerException passes through as is. Any other failure is logged and wrapped.
            throw exc;
        } catch (Exception exc) {
            logger.error(exc);
            throw new AnalyzerException(exc);
        }

        String includeParam = cfg.getParam("allowMatches");
        // Only "true" or "yes", ignoring case, switch matching on. Any other value, or no value,
        // leaves allowMatches as it was.
        if ("true".equalsIgnoreCase(includeParam) || "yes".equalsIgnoreCase(includeParam))
            allowMatches = true;

        this.initialized = true;
    }

    private String readTermsFile(String file, Locale locale, TokenStreamContext context)
    	throws IOException {
        StringBuffer buf = new StringBuffer();
        BufferedReader reader;
        String s;

        // If no resource loader or resource is found, the result is an empty string, which yields
        // an empty dictionary without an error.
        InputStream is = context.openLocalizedResource(file, locale);
        if (is == null)
            return "";
        try {
            // The stream is decoded as UTF-8, and it is closed in finally even when reading fails.
            reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
            while ((s = reader.readLine()) != null)
                buf.append(s).append(' ');
        } finally {
            is.close();
        }
        return buf.toString();
    }

    public TokenStream create(Reader input) {
        return create(new ReaderTokenStream(input));
    }

    public TokenStream create(TokenStream input) {
        // Every filter created here shares the same table object and the current allowMatches
        // value.
        return new DictionaryFilter(input, dictionary, allowMatches);
    }

    /**
     * Converts array to dictionary hashtable.
     */
    public static final Hashtable makeDictionaryTable(String[] terms) {
        // Each term maps to itself, and duplicates collapse to one entry. A null element makes
        // Hashtable.put throw NullPointerException.
        Hashtable res = new Hashtable(terms.length);
        for (int i = 0; i < terms.length; i++)
            res.put(terms[i], terms[i]);
        return res;
    }

    public boolean isInitialized() {
        return initialized;
    }

}
