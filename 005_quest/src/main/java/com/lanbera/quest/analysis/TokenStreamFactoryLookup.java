/*
 * Picks a TokenStreamFactory for a component class. It uses the class itself if that class is a
 * factory, otherwise a class with the same name plus a Factory suffix, and otherwise a
 * DefaultTokenStreamFactory that calls the class's constructors by reflection. The string overload
 * only loads the class first and reports a missing class as AnalyzerException.
 */
package com.lanbera.quest.analysis;

import com.lanbera.quest.TokenStream;

import org.apache.log4j.Logger;

/**
 * Helper class for finding token stream factories.
 */
public class TokenStreamFactoryLookup {
    private static Logger logger = Logger.getLogger(TokenStreamFactoryLookup.class);

    public static TokenStreamFactory lookup(String className) {
        try {
            return lookup(Class.forName(className));
        } catch (ClassNotFoundException x) {
            throw new AnalyzerException(x);
        }
    }

    public static TokenStreamFactory lookup(Class clazz) {
        TokenStreamFactory factory = null;
        logger.debug("Looking up factory for " + clazz);
        // Any failure here, such as no Factory class or no no-argument constructor, is only
        // logged, and the lookup falls back to the default factory.
        try {
            Class helperClass = null;
            // The class may itself be a factory.
            if (TokenStreamFactory.class.isAssignableFrom(clazz)) {
                helperClass = clazz;
            }
            // Else look for a class named like it with a "Factory" suffix.
            if (helperClass == null) {
                helperClass = Class.forName(clazz.getName() + "Factory");
                if (!TokenStreamFactory.class.isAssignableFrom(helperClass)) {
                    logger.debug("Found class " + helperClass + " is not a factory.");
                    helperClass = null;
                }
            }
            if (helperClass != null) {
                logger.debug("Found factory class " + helperClass);
                factory = (TokenStreamFactory) helperClass.newInstance();
            }
        } catch (Exception x) {
            logger.debug("Failed to instantiate factory for " + clazz + ": " + x.getMessage());
        }
        if (factory == null) {
            // Only TokenStream classes can be wrapped by the default factory; any other class ends
            // the lookup with an error.
            if (!TokenStream.class.isAssignableFrom(clazz)) {
                throw new AnalyzerException(clazz + " is not a token stream class.");
            }
            factory = new DefaultTokenStreamFactory(clazz);
            logger.debug("Created default factory for " + clazz);
        }
        return factory;
    }
}
