package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.analysis.AbstractTokenFilter;
import com.lanbera.quest.analysis.AnalyzerException;
import com.lanbera.quest.TokenStream;

import java.lang.reflect.Method;

import org.tartarus.snowball.SnowballProgram;

/**
 * Adapter for the Snowball family stemmers.
 * 
 */
public class SnowballFilter extends AbstractTokenFilter {

    private SnowballProgram stemmer;

    private Method stemMethod;

    private static final Object[] emptyArgs = new Object[0];

    /**
     * Creates a new SnowballFilter object.
     * 
     * @param input
     *            other TokenStream
     * @param stemmer
     *            stemmer to use
     * @param stemMethod
     *            reflection stem() method
     */
    public SnowballFilter(TokenStream input, SnowballProgram stemmer,
            Method stemMethod) {
        super(input);
        this.stemmer = stemmer;
        this.stemMethod = stemMethod;
    }

    @Override
    protected String transform(String text) {
        // Protected terms skip the stemmer and come back unchanged.
        if (isProtected(text)) {
            return text;
        }

        // The stemmer holds the term as state, so setCurrent, stem() and getCurrent() must run in
        // this order on this instance.
        stemmer.setCurrent(text);
        try {
            // Any failure of the reflective call, including one thrown inside stem(), is rethrown
            // as AnalyzerException.
            stemMethod.invoke(stemmer, emptyArgs);
        } catch (Throwable x) {
            // IllegalAccessException
            // InvocationTargetException
            throw new AnalyzerException(x);
        }

        return stemmer.getCurrent();
    }

}
