/*
 * Base class for analyzers that produce a TokenStream for a field name and a Reader. Subclasses
 * must supply tokenStream; reusableTokenStream falls back to it unless overridden. A per-analyzer
 * storage slot lets subclasses keep a previous stream through getPreviousTokenStream and
 * setPreviousTokenStream. close empties that slot and sets it to null, and after that both
 * accessors throw AlreadyClosedException. checkOverridden uses reflection to record in
 * tokenStreamOverridden whether a subclass redeclares tokenStream.
 */
package com.lanbera.quest;

import java.io.Reader;
import java.lang.reflect.Method;

public abstract class Analyzer {
    /**
     * Holds the previously built stream for reuse; close sets it to null, which the accessors
     * below treat as the closed state.
     */
    private ReusableStorage tokenStreams = new ReusableStorage();
    protected boolean tokenStreamOverridden;
    static Class stringClass;
    static Class readerClass;

    public abstract TokenStream tokenStream(String fieldName, Reader reader);

    /**
     * By default nothing is reused: each call builds a fresh stream through tokenStream.
     */
    public TokenStream reusableTokenStream(String filednName, Reader reader) {
        return tokenStream(filednName, reader);
    }

    /**
     * A NullPointerException is mapped to AlreadyClosedException only when the storage has been
     * nulled by close; any other NullPointerException is rethrown unchanged.
     */
    protected Object getPreviousTokenStream() {
        try {
            return ((Object) this.tokenStreams.get());
        } catch (NullPointerException e) {
            if (this.tokenStreams == null) {
                throw new AlreadyClosedException("this Analyzer is closed");
            }
            throw e;
        }
    }

    protected void setPreviousTokenStream(Object obj) {
        try {
            this.tokenStreams.set(obj);
        } catch (NullPointerException e) {
            if (this.tokenStreams == null) {
                throw new AlreadyClosedException("this Analyzer is closed");
            }
            throw e;
        }
    }

    /**
     * Looks up the public tokenStream(String, Reader) on the runtime class and sets the flag when
     * the class that declares it differs from baseClass; the two Class objects are loaded lazily
     * and cached in the static fields.
     */
    protected void checkOverridden(Class baseClass) {
        try {
            java.lang.reflect.Method method = getClass().getMethod("tokenStream", new Class[]{(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass), (readerClass == null ? (readerClass = loadClass("java.io.Reader")) : readerClass)});

            if (method != null)
                this.tokenStreamOverridden = (method.getDeclaringClass() != baseClass);
            else
                this.tokenStreamOverridden = false;
        } catch (NoSuchMethodException e) {
            this.tokenStreamOverridden = false;
        }
    }

    public int getPositionIncrementGap(String fieldName) {
        return 0;
    }

    /**
     * Tokenized fields get a gap of 1 between their values' offsets; other fields get 0.
     */
    public int getOffsetGap(Fieldable field) {
        if (field.isTokenized()) {
            return 1;
        }
        return 0;
    }

    public void close() {
        this.tokenStreams.close();
        this.tokenStreams = null;
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, keeping the ClassNotFoundException as
     * its cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
