package com.lanbera.quest.analysis;

import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.util.InitParams;
import com.lanbera.quest.util.InitParamsSequence;
import com.lanbera.quest.util.InitProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * Context for one field of one analyzer; the locale, global properties, factory lookup and
 * resource loader all come from the owning analyzer.
 */
class AnalyzerContext extends TokenStreamContext {

    /** Parameters for this stream. May be null if none are set. */
    InitParams initParams;

    /** Analyzer which owns this context. */
    final QuestAnalyzer analyzer;

   /**
   * Creates an analyzer context for the given field, with the specified factory.
   * @param analyzer Analyzer which creates the context.
   * @param field Field that provides data for token stream.
   * @param factory Factory to use, or null if default.
   * @param initParams Additional parameters for this context.
   */
   AnalyzerContext(QuestAnalyzer analyzer, String field, String variant,
                   TokenStreamFactory factory, InitParams initParams) {
       super(field, variant, factory);
       this.analyzer = analyzer;
       this.initParams = initParams;
   }

   /**
   * Creates an empty analyzer context.
   */
   AnalyzerContext(QuestAnalyzer analyzer) {
       // initParams is left null here; deserialize fills it.
       super();
       this.analyzer = analyzer;
   }

   /** Gets locale for the analyzer. The same locale is used for all fields. */
   public Locale getLocale() {
     return analyzer.locale;
   }

   /**
   * Gets parameters for current context.
   * Returned parameters are a combination of the context properties
   * taken from the analyzer's properties, and the parameters of this context.
   */
  public InitParams getInitParams() {
      // A new property set is built on every call, so changes to the analyzer's properties are
      // seen. initParams may be null.
      return new InitParamsSequence(new InitProperties(buildProperties()), initParams);
  }

  /**
   * Prepares context properties based on analyzers global properties.
   * Each global property which name starts with prefix 'fieldName.' will be copied
   * to the results, with fieldName prefix stripped.
   * @return Map of properties, empty if no external properties exist.
   */
  private Properties buildProperties() {

      Properties fieldProps = new Properties();
      // The trailing dot limits matches to this field: for field "title", key "title.delimiters"
      // becomes "delimiters", but "titles.x" is skipped.
      String prefix = field + '.';

      final Enumeration enumeration = analyzer.properties.keys();
      while (enumeration.hasMoreElements()) {
          // Keys are turned into strings with toString, so non-string keys do not cause a
          // ClassCastException.
          final String key = enumeration.nextElement().toString();
          if (key.startsWith(prefix)) {
              fieldProps.put(key.substring(prefix.length()), analyzer.properties.get(key));
          }
      }
      if (fieldProps.size() > 0)
          ((QuestAnalyzer)analyzer).logger.debug("External props for " + field + ": " + fieldProps);
      return fieldProps;
  }

  /**
   * Returns a factory with given name.
   * @param factoryName Registered name of the token stream factory.
   * @return Initialized factory to be used by this context.
   * @throws RuntimeException if a factory with given name doesn't exist.
   */
  public TokenStreamFactory getFactory(String factoryName) {
	  // Factories are resolved with the analyzer's locale and this context's variant.
	  TokenStreamFactory factory = analyzer.resolveFactory(factoryName, analyzer.locale, variant);
      if (factory == null)
          throw new RuntimeException("Unknown filter: " + factoryName);
      return factory;
  }

  /** True if the main factory has been initialized. */
	boolean isContextInitialized() {
	  return factory.isInitialized();
  }

  /** Calls init() method for the main factory, if needed. */
  void initContext() {
      // Guards against initializing the main factory twice.
      if (isContextInitialized()) return;
      factory.init(this);
  }

/**
   * Deserializes state of this object.
   */
  public void deserialize(QuestDeserializer deserializer) throws IOException {
      super.deserialize(deserializer);
      // Must read in the same order serialize writes: superclass state first, then initParams.
      this.initParams = (InitParams)deserializer.readObject();
  }

  /**
   * Serializes state of this object.
   */
  public void serialize(QuestSerializer serializer) throws IOException {
      super.serialize(serializer);
      serializer.writeObject(initParams);
  }

	public InputStream openResource(String s) {
		// Unlocalized form: passes a null locale to the loader.
		return openLocalizedResource(s, null);
	}

   public InputStream openLocalizedResource(String s, Locale l) {
       // Without a resource loader, a warning is logged and null is returned, so callers must
       // handle a null stream.
       if (analyzer.resourceLoader != null) {
           return analyzer.resourceLoader.getLocalizedResource(s, l);
       } else {
           ((QuestAnalyzer)analyzer).logger.warn("Localized resource loader is not available to load: " + s);
           return null;
       }
   }
}
