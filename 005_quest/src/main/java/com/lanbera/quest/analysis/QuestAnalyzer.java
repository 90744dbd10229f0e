package com.lanbera.quest.analysis;

import com.lanbera.quest.Analyzer;
import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.api.LocalizedResourceLoader;
import com.lanbera.quest.util.InitParams;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Quest analyzer framework. Provides flexibility in indexing and query text processing.
 * <p>
 * The <code>tokenStream()</code> (and the others defines by the Analyzer interface) will return a
 * pipeline of filters configured for the field. How the processing is done depends on how the
 * pipeline has been configured. Pipeline may be different for different languages, fields and
 * variants.
 */
public class QuestAnalyzer extends Analyzer implements QSerializable {
    /**
     * Indexing variant name.
     */
    public static final String INDEX_VARIANT = "index";
    /**
     * Field value storage variant name.
     */
    public static final String STORE_VARIANT = "store";
    /**
     * Query time variant name.
     */
    public static final String QUERY_VARIANT = "query";
    /**
     * Variant for using inside quoted phrases.
     */
    public static final String QUERY_QUOTED_VARIANT = "query_quoted";
    /**
     * Highlighting variant name.
     */
    public static final String HIGHLIGHT_VARIANT = "hl";

    transient Logger logger = Logger.getLogger(QuestAnalyzer.class);
    /**
     * Captured once at construction. Later log level changes do not affect the debug messages
     * guarded by this flag.
     */
    private transient boolean debugEnabled = logger.isDebugEnabled();
    private boolean initialized = false;

    Locale locale;
    Properties properties;
    private String defaultVariant = null;
    /**
     * Keys have the form variant/field/language, with "*" for a null part. For example, variant
     * "query", field "title" and language "en" give "query/title/en".
     */
    private Hashtable fieldVariants = new Hashtable();
    private Hashtable filters = new Hashtable();
    LocalizedResourceLoader resourceLoader;

    public QuestAnalyzer() {
        this(Locale.getDefault(), null);
    }

    public QuestAnalyzer(Locale languageCode, LocalizedResourceLoader resourceLoader) {
        locale = languageCode;
        this.resourceLoader = resourceLoader;
    }

    /**
     * The order must match deserialize. Contexts go through their own serialize, so filters is
     * written as a count followed by key and context pairs.
     */
    public void serialize(QuestSerializer ser) throws IOException {
        ser.writeBoolean(initialized);
        ser.writeObject(locale);
        ser.writeObject(properties);
        ser.writeObject(defaultVariant);
        ser.writeObject(fieldVariants);
        ser.writeCount(filters.size());
        for (Enumeration e = filters.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            ser.writeObject(k);
            AnalyzerContext v = (AnalyzerContext) filters.get(k);
            v.serialize(ser);
        }
    }

    public void deserialize(QuestDeserializer deser) throws IOException {
        initialized = deser.readBoolean();
        locale = (Locale) deser.readObject();
        properties = (Properties) deser.readObject();
        defaultVariant = (String) deser.readObject();
        fieldVariants = (Hashtable) deser.readObject();
        int count = deser.readCount();
        filters = new Hashtable();
        for (int n = 0; n < count; ++n) {
            Object k = deser.readObject();
            // Each context is created with this analyzer as its owner before its state is read.
            AnalyzerContext v = new AnalyzerContext(this);
            v.deserialize(deser);
            filters.put(k, v);
        }
    }

    public void initializeDefaults() {
        initialize(new Properties());
    }

    /**
     * Should be called after declarations (addFilterClass and setVariantFor invocations) and before
     * real analysis requests (createTokenStream).
     * <p>
     * Connects components and instantiates them with the properties given.
     *
     * @param props Master properties for the analyzer.
     */
    public void initialize(Properties props) {
        // A second call is a no-op and keeps the first properties.
        if (initialized) {
            logger.debug("Nothing to do. Already initialized.");
            return;
        }
        this.properties = props;
        for (Iterator i = filters.values().iterator(); i.hasNext();) {
            AnalyzerContext path = (AnalyzerContext) i.next();
            path.initContext();
        }
        initialized = true;
    }

    /**
     * Report initialization status.
     *
     * @return True if {@link #initialize(Properties)}already performed.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Checks if a filter pipeline has been defined for the field and variant. Must be called after
     * <code>initialize</code>.
     *
     * @param field Index field name.
     * @param variant Variant name.
     * @return True if the filter is available.
     */
    public boolean hasFilter(String field, String variant) {
        if (!initialized) {
            throw new IllegalStateException("Must be initialized before use.");
        }
        return lookupFactory(field, this.locale, variant) != null;
    }

    /**
     * Returns filter pipeline for the text input.
     * <p>
     * Filter lookup is based on language, field and variant (index, query, query_quoted, store).
     * If no filter is found it throws an exception.
     *
     * @param field Name of the field to be analysed.
     * @param in Stream to tokenize.
     * @return TokenStream.
     */
    public TokenStream createTokenStream(String field, Reader in, String variant) {
        if (!initialized) {
            throw new IllegalStateException("Must be initialized before use.");
        }
        if (debugEnabled) {
            logger.debug("Requested filter for: field=" + field + ", variant=" + variant);
        }
        TokenStreamFactory factory = lookupFactory(field, this.locale, variant);
        // Only missing configuration is fatal here. Callers can test with hasFilter first.
        if (factory == null) throw new AnalyzerException("Inappropriate analyzer configuration. No analyzer found for field: " + field + " and variant " + variant);
        return factory.create(in);
    }

    @Override
    public final TokenStream tokenStream(String field, Reader in) {
        return createTokenStream(field, in, INDEX_VARIANT);
    }

    /*
     * Registers a variant for the field. Will be used during lookup for field filter.
     * <p>If field is null variant is installed as default variant.
     */
    public void setVariantFor(String field, String variant) {
        if (field == null) {
            setDefaultVariant(variant);
            return;
        }
        if (variant == null) throw new IllegalArgumentException();
        fieldVariants.put(field, variant);
    }

    public void setDefaultVariant(String variant) {
        defaultVariant = variant;
    }

    /**
     * Finds the most suitable variant for the field.
     *
     * @param field The name of the field named by TokenStream.
     */
    protected String resolveVariant(String field) {
        String variant = (String) fieldVariants.get(field);
        if (variant != null) return variant;
        return defaultVariant;
    }

    /**
     * Adds a filter for the class, using the factory found by
     * {@link TokenStreamFactoryLookup#lookup(Class)}.
     *
     * @param field The name of the field.
     * @param clazz Analyzer component class.
     * @param language Locale used for filtering; null for any language.
     * @param variant Optional (nullable) variant information. Variants are used to differentiate
     * index, query forms of the field.
     * @param initParams Parameters to be used for initialization.
     * @return True if the filter was added.
     */
    public boolean addFilterClass(String field, Class clazz, Locale language, String variant, InitParams initParams) {
        return addFilter(field, TokenStreamFactoryLookup.lookup(clazz), language, variant, initParams);
    }

    /**
     * Appends a filter to the pipeline for the field.
     *
     * @param field The name of the field.
     * @param factory Factory for the filter.
     * @param language Locale used for filtering; null for any language.
     * @param variant Optional (nullable) variant information. Variants are used to differentiate
     * index, query forms of the field.
     * @param initParams Parameters to be used for initialization.
     * @return True if the filter was added.
     */
    public boolean addFilter(String field, TokenStreamFactory factory, Locale language, String variant, InitParams initParams) {
        // Registration closes after initialize and returns false instead of throwing. Only
        // language codes are compared, so en_US and en_GB both match an "en" analyzer. A null
        // language means any language.
        if (initialized) {
            return false;
        }
        if (language != null) {
            if (!locale.getLanguage().equals(language.getLanguage())) {
                logger.debug("Rejected filter: " + filterKey(field, language, variant));
                return false;
            }
        }
        if (field == null || factory == null) throw new IllegalArgumentException();
        if (variant == null) {
            String key = filterKey(field, language, null);
            filters.put(key, new AnalyzerContext(this, field, variant, factory, initParams));
            logger.debug("Added filter: " + key);
        } else {
            // A variant string may list several variants separated by spaces or commas. For
            // example, "index, query" adds two keys, each with its own context but the same
            // factory. A repeated key replaces the earlier entry.
            StringTokenizer st = new StringTokenizer(variant, " ,", false);
            while (st.hasMoreTokens()) {
                String var = st.nextToken();
                String key = filterKey(field, language, var);
                filters.put(key, new AnalyzerContext(this, field, var, factory, initParams));
                logger.debug("Added filter: " + key);
            }
        }
        return true;
    }

    private String filterKey(String field, Locale locale, String variant) {
        StringBuffer key = new StringBuffer();
        if (variant != null) {
            key.append(variant);
        } else {
            key.append("*");
        }
        key.append('/');
        key.append(field);
        key.append('/');
        if (locale != null) {
            key.append(locale.getLanguage());
        } else {
            key.append("*");
        }
        return key.toString();
    }

    /*
     * Looks up for AnalyzerContext with field name in given language ordered by variant.
     */
    private AnalyzerContext findFilter(String field, Locale language, String variant) {
        // Filter selection order: Specific, Language[, Global]
        String k = null;
        boolean lost = false;
        k = filterKey(field, language, variant);
        AnalyzerContext ac = (AnalyzerContext) filters.get(k);
        if (ac == null) {
            lost = true;
            if (debugEnabled) {
                logger.debug("Not found filter: " + k);
            }
            // Try the variant for any language.
            k = filterKey(field, null, variant);
            ac = (AnalyzerContext) filters.get(k);
        }
        if (ac == null) {
            if (debugEnabled) {
                logger.debug("Not found filter: " + k);
            }
            // Try any variant for the language.
            k = filterKey(field, language, null);
            ac = (AnalyzerContext) filters.get(k);
        }
        if (ac == null) {
            if (debugEnabled) {
                logger.debug("Not found filter: " + k);
            }
            // Try any variant for any language.
            k = filterKey(field, null, null);
            ac = (AnalyzerContext) filters.get(k);
        }
        if (debugEnabled) {
            if (ac != null) {
                logger.debug("Found filter: " + k + " -> " + ac);
            } else {
                logger.debug("Not found filter: " + k);
            }
        }
        // After initialization, a match found through a fallback is cached under the exact key.
        // Misses are not cached.
        if (initialized && ac != null && lost) {
            String loskey = filterKey(field, language, variant);
            logger.debug("Updating filter reference: " + loskey);
            filters.put(loskey, ac);
        }
        // Filter can be null here.
        return ac;
    }

    /**
     * Synchronized because findFilter may write into filters and resolveFactory may initialize a
     * context.
     */
    private synchronized TokenStreamFactory lookupFactory(String field, Locale language, String variant) {
        // The value registered by setVariantFor for this field, or else the default, is used as
        // the field name for the filter lookup. When neither exists there is no filter.
        String fieldVariant = resolveVariant(field);
        if (fieldVariant == null) return null;
        return resolveFactory(fieldVariant, language, variant);
    }

    /*
     * Resolves token stream factory for the field, initializing its context if needed.
     * Called from lookupFactory upon completing primary filter selection process.
     */
    final synchronized TokenStreamFactory resolveFactory(String field, Locale language, String variant) {
        AnalyzerContext context = findFilter(field, language, variant);
        if (context != null && context.factory != null) {
            // A context that initialize did not reach is initialized on its first lookup.
            if (!context.isContextInitialized()) {
                context.initContext();
            }
            return context.factory;
        }
        return null;
    }
}
