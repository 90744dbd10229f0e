package com.lanbera.quest.i18n;

import org.tartarus.snowball.ext.EnglishStemmer;

/**
 * English stemmer over the Snowball stemmer of lucene-snowball.
 */
public class Stemmer {

    public static synchronized String stem(String term) {
        EnglishStemmer stemmer = new EnglishStemmer();
        stemmer.setCurrent(term);
        stemmer.stem();
        return stemmer.getCurrent();
    }
}
