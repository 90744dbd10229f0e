/*
 * Supplies rule based tokenizers that share one configured ICU break iterator as a template,
 * cloning it for each new tokenizer. init takes the locale from the context when present, loads
 * the text rules named by the "rules" param and the compiled rules named by "rules-java" as
 * localized resources, then builds the template. The template comes only from the compiled rules,
 * or from the locale's word break rules when none were loaded; the text rules are kept and
 * serialized but not used to build it. The template is not written by serialize, so deserialize
 * rebuilds it from the restored fields.
 */
package com.lanbera.quest.analysis.tokenizer;

import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.text.RuleBasedBreakIterator;
import com.lanbera.quest.analysis.TokenStreamContext;
import com.lanbera.quest.analysis.TokenStreamFactory;
import com.lanbera.quest.analysis.AnalyzerException;
import com.lanbera.quest.analysis.TextSource;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.QSerializable;
import com.lanbera.quest.TokenStream;
import com.lanbera.storage.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * 
 * Configuration parameters: rules - tokenizer rules resource, rules-java -
 * compiled rules resource. The break iterator is built from the compiled
 * rules; without them the locale's default word break rules are used.
 * 
 */
public class RuleBasedTokenizerFactory extends TokenStreamFactory implements
        QSerializable {

    private boolean initialized = false;

    private String rules;

    /**
     * Raw bytes of a compiled rule set; null means the locale's default word rules are used.
     */
    private byte[] compiledRules;

    private Locale locale = Locale.getDefault();

    transient private Logger LOG = Logger
            .getLogger(RuleBasedTokenizerFactory.class);

    /**
     * Prototype that is never tokenized with directly; each create works on a clone of it.
     */
    private RuleBasedBreakIterator template;

    /**
     * Constructor must be empty.
     */
    public RuleBasedTokenizerFactory() {
    }

    @Override
    public void deserialize(QuestDeserializer in) throws IOException {
        LOG.debug("Deserializing RBBI factory.");
        super.deserialize(in);
        initialized = in.readBoolean();
        rules = (String) in.readObject();
        // Read in the same order serialize writes: flag, text rules, compiled rules, locale.
        compiledRules = (byte[]) (byte[]) in.readObject();
        locale = (Locale) in.readObject();
        // Rebuilt here because the template is not part of the serialized state; an unreadable
        // compiled rule set fails deserialization with an IOException.
        buildTemplate();
    }

    @Override
    public void serialize(QuestSerializer out) throws IOException {
        LOG.debug("Serializing RBBI factory.");
        super.serialize(out);
        out.writeBoolean(initialized);
        out.writeObject(rules);
        out.writeObject(compiledRules);
        out.writeObject(locale);
    }

    @Override
    public void init(TokenStreamContext context) {
        super.init(context);
        // A context without a locale keeps the current locale, the JVM default unless
        // deserialization set another.
        if (context.getLocale() != null) {
            locale = context.getLocale();
        }
        String rulesFile = context.getInitParams().getParam("rules");
        String rulesFileJava = context.getInitParams().getParam("rules-java");
        try {
            // Load rules from resources
            if (rulesFile != null) {
                // Both params are optional, but one whose resource cannot be opened makes init
                // fail with AnalyzerException and leaves the factory uninitialized.
                rules = loadRules(rulesFile, locale, context);
                LOG.debug("Loaded tokenizer rules: " + rules);
            }

            // Load compiled rules from resources
            if (rulesFileJava != null) {
                compiledRules = loadCompiledRules(rulesFileJava, locale,
                        context);
                LOG.debug("Loaded compiled tokenizer. File length "
                        + compiledRules.length);
            }
            // Built even without compiled rules, so a factory configured with no params still
            // tokenizes using the locale's word break rules.
            buildTemplate();
        } catch (Exception x) {
            throw new AnalyzerException(x);
        }
        initialized = true;
    }

    private void buildTemplate() throws IOException {
        LOG.debug("Creating RBBI template.");
        if (compiledRules == null) {
            LOG.debug("Using default tokenizer rules for locale: " + locale);
            // The cast requires the locale's word instance to be rule based.
            template = (RuleBasedBreakIterator) BreakIterator
                    .getWordInstance(locale);
        } else {
            LOG.debug("Creating tokenizer using rules: " + compiledRules);
            template = RuleBasedBreakIterator
                    .getInstanceFromCompiledRules(new ByteArrayInputStream(
                            compiledRules));
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public TokenStream create(Reader reader) {
        String data;
        try {
            data = TextSource.getText(reader);
        } catch (IOException iox) {
            throw new AnalyzerException(iox);
        }
        // Empty input yields the inherited defaultStream rather than a tokenizer.
        if (data.length() == 0) {
            return defaultStream;
        }
        // Cloning gives each tokenizer its own iterator, since setting text and advancing change
        // the iterator's state.
        RuleBasedBreakIterator breakIterator = (RuleBasedBreakIterator) template
                .clone();
        return new RuleBasedTokenizer(data, breakIterator);
    }

    @Override
    public TokenStream create(TokenStream tokens) {
        throw new AnalyzerException(
                "Tokenizer can not be used as a token filter.");
    }

    private String loadRules(String resource, Locale locale,
            TokenStreamContext context) throws IOException {
        // The resource is opened for the factory's locale; a null stream means it could not be
        // opened.
        InputStream is = context.openLocalizedResource(resource, locale);
        if (is != null) {
            String r;
            try {
                // The reader decodes with the platform default charset.
                r = readRules(new InputStreamReader(is));
            } finally {
                is.close();
            }
            LOG.debug("Loaded tokenizer rules: " + r);
            return r;
        } else {
            throw new IOException("Can't open resource: " + resource);
        }
    }

    private byte[] loadCompiledRules(String resource, Locale locale,
            TokenStreamContext context) throws IOException {
        InputStream is = context.openLocalizedResource(resource, locale);
        if (is != null) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The whole resource is read into memory; the bytes are kept both for serialization
            // and for rebuilding the template.
            FileUtils.copyStream(is, bout);
            is.close();
            bout.close();
            byte[] bytes = bout.toByteArray();
            LOG.debug("Loaded tokenizer rules. Length: " + bytes.length);
            return bytes;
        }
        throw new IOException("Can't open resource: " + resource);
    }

    private static String readRules(Reader in) throws IOException {
        BufferedReader source = new BufferedReader(in);
        StringBuffer sb = new StringBuffer();
        String line = null;

        // Each line is trimmed, and blank lines and lines starting with "#" or "//" are dropped;
        // for "  $x = [a];  " then "# note" then an empty line, the result is "$x = [a];" followed
        // by one newline.
        while ((line = source.readLine()) != null) {
            // do this to get rid of tabs and spaces ...
            line = line.trim();

            // skip empty lines and comment lines
            if (line.length() == 0 || line.startsWith("#")
                    || line.startsWith("//")) {
                continue;
            }
            sb.append(line);
            sb.append('\n');
        }
        return sb.toString();

    }

}
