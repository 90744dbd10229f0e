/*
 * Unchecked exception for analyzer configuration problems; its constructors take nothing, a
 * message, or a wrapped cause.
 */
package com.lanbera.quest.analysis;

/**
 * <p>Raised on analyzer configuration problems.
 *
 */
public class AnalyzerException extends RuntimeException {

    public AnalyzerException() {
        super();}

    public AnalyzerException(String s) {
        super(s);
    }

    public AnalyzerException(Throwable ex) {
        super(ex);
    }
}
