/*
 * Builds SnowballFilter instances around an incoming token stream, each with its own newly created
 * stemmer for the configured language. init resolves the stemmer name from the init params,
 * preferring a language-specific key over the plain one. It then loads the stemmer class and its
 * no-argument stem() method once and caches both. The class and method are transient, so only the
 * name and the initialized flag are serialized, and deserialize reloads the class and method from
 * the name. With no stemmer name, create wraps the tokens in a NullFilter instead of a
 * SnowballFilter.
 */
package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.analysis.AnalyzerException;
import com.lanbera.quest.analysis.TokenStreamContext;
import com.lanbera.quest.analysis.TokenStreamFactory;
import com.lanbera.quest.analysis.ReaderTokenStream;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.QSerializable;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.util.InitParams;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.tartarus.snowball.SnowballProgram;

/**
 * Creates Snowball filters. The resulting token filter is always the same class
 * but it's been configured with an appropriate stemmer.
 * <p>
 * Parameters: stemmerName - name of the language to load stemmer for, e.g.
 * ``English''. <br>
 * 
 */
public class SnowballFilterFactory extends TokenStreamFactory implements
        QSerializable {
    private static final Logger LOG = Logger
            .getLogger(SnowballFilterFactory.class);

    private boolean initialized = false;

    private String stemmerName;

    /**
     * Stays null when no stemmer name was found; create checks it to choose between the
     * SnowballFilter and the NullFilter path.
     */
    private transient Class stemmerClass;

    private transient Method stemMethod;

    /**
     * Creates a new SnowballFilterFactory object. 
     */
    public SnowballFilterFactory() {
    }

    /**
     * Creates a new token stream using the supplied reader.
     */
    @Override
    public TokenStream create(Reader reader) {
        // Reader input is first turned into a token stream so both create variants share one
        // construction path.
        return create(new ReaderTokenStream(reader));
    }

    @Override
    public TokenStream create(TokenStream tokens) {
        if (stemmerClass == null) {
            return new NullFilter(tokens);
        }
        try {
            // A new stemmer per filter, because the filter puts each term into it with setCurrent
            // and reads the result back, so two filters sharing one instance at the same time
            // would overwrite each other's text.
            SnowballProgram stemmer = (SnowballProgram) stemmerClass
                    .newInstance();
            SnowballFilter snowballFilter = new SnowballFilter(tokens, stemmer,
                    getStemMethod());
            // The inherited saveOriginal setting is copied to the filter only when it is true.
            if (saveOriginal) {
                snowballFilter.setSaveOriginal(saveOriginal);
                LOG.debug("Saving original terms with " + snowballFilter);
            }
            return snowballFilter;
        } catch (Exception x) {
            throw new AnalyzerException(x);
        }
    }

    @Override
    public void init(TokenStreamContext context) {
        super.init(context);
        try {
            InitParams initParams = context.getInitParams();
            String paramName = "stemmerName";
            Locale locale = context.getLocale();
            // For a locale with language "de" the key tried first is "stemmerName#de"; the plain
            // "stemmerName" applies only when that param is absent.
            String localizedParamName = paramName + "#" + locale.getLanguage();
            stemmerName = initParams.getParam(localizedParamName);
            if (stemmerName == null) {
                stemmerName = initParams.getParam(paramName);
            }
            if (stemmerName == null) {
                LOG.warn("There's no default stemmer for language: "
                        + locale.getLanguage() + ". Tried params: "
                        + localizedParamName + " and " + paramName);
            } else {
                LOG.debug("Using stemmer: " + stemmerName);
                // Resolving the class and method here makes a bad stemmer name fail during init,
                // wrapped in AnalyzerException, instead of on the first create.
                loadStemmerClass();
                getStemMethod();
            }

        } catch (Exception x) {
            throw new AnalyzerException(x);
        }

        // Also reached when no stemmer name was found, so such a factory counts as initialized and
        // hands out NullFilter-wrapped streams.
        initialized = true;
    }

    /**
     * Loads the stemmer class.
     * 
     * @return stemmer class
     * @throws ClassNotFoundException
     */
    private Class loadStemmerClass() throws ClassNotFoundException {
        if (stemmerClass == null) {
            // The class name is built from the stemmer name, e.g. "English" gives
            // org.tartarus.snowball.ext.EnglishStemmer; once loaded, the cached class is returned
            // without looking at stemmerName again.
            stemmerClass = Class.forName("org.tartarus.snowball.ext."
                    + stemmerName + "Stemmer");
        }
        return stemmerClass;
    }

    /**
     * Returns reference to the stem() method.
     * 
     * @return stem() method
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     */
    private Method getStemMethod() throws ClassNotFoundException,
            NoSuchMethodException {
        if (stemMethod == null) {
            // Looks up the public no-argument stem method on the loaded stemmer class and caches
            // it for every filter this factory creates.
            stemMethod = loadStemmerClass().getMethod("stem");
        }
        return stemMethod;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void deserialize(QuestDeserializer in) throws IOException {
        super.deserialize(in);
        // Fields are read in the order serialize writes them: superclass state, the initialized
        // flag, then the stemmer name.
        initialized = in.readBoolean();
        stemmerName = (String) in.readObject();
        // A null name means no stemmer was configured, so nothing is loaded and create will use
        // the NullFilter; class or method lookup failures surface as IOException.
        if (stemmerName != null) {
            try {
                loadStemmerClass();
                getStemMethod();
            } catch (Exception x) {
                throw new IOException(x.toString());
            }
        }
    }

    @Override
    public void serialize(QuestSerializer out) throws IOException {
        super.serialize(out);
        out.writeBoolean(initialized);
        out.writeObject(stemmerName);
    }

}
