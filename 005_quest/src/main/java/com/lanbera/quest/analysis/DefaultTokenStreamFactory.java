package com.lanbera.quest.analysis;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.util.InitParams;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A default implementation of the token stream factory. "Default" means that there is no
 * special processing except that the stream is a subclass of a specific class or interface (see
 * below).
 * <p>
 * There are two ways of using this default factory:
 * <ul>
 * <li> If a single argument of the matching derived class name is available you can use
 * <code>DefaultTokenStreamFactory t = new DefaultTokenStreamFactory("package.subpackage.ClassName")
 * </code>
 * <li> If a single argument of the matching compile-time class name is available, use this:
 * <code>DefaultTokenStreamFactory t = new DefaultTokenStreamFactory(MyClassName.class)
 * </code>
 * </ul>
 * The class must have one of the following public constructors (first match wins):
 * <ol>
 * <li> Taking a {@link Reader} - resulting token stream is a tokenizer.
 * <li> Taking a {@link TokenStream} - resulting token stream is a token filter.
 * </ol>
 * If different behavior is required a custom factory must be implemented.
 * <p>
 * Factory instances are used to create multiple instantiations of the designated class but they are
 * also useful for keeping general configuration information presented by the environment.
 *
 * @see EmptyTokenStream
 */
public class DefaultTokenStreamFactory extends TokenStreamFactory implements QSerializable {

    private String className;
    private int kind = 0;
    protected boolean initialized = false;
    protected HashMap params = null;
    /**
     * These are transient, so after deserialization they are null and are reloaded from className
     * on first use. Because kind is serialized, getKind does not re-resolve, but getConstructor
     * does.
     */
    private transient Class clazz;
    private transient Constructor constructor;

    private static final int KIND_UNKNOWN = 0;
    private static final int KIND_TOKENIZER = 1;
    private static final int KIND_FILTER = 2;

    /**
     * The row index is the kind code. A class with both a Reader and a TokenStream constructor
     * becomes a tokenizer, because that row is tried first.
     */
    private static final Class[][] constructorSignatures = {
        // Order is important. First wins. Must be aligned with kind codes.
        null,// unused
        {Reader.class},
        {TokenStream.class},};

    public DefaultTokenStreamFactory(String className) {
        this.className = className;
    }

    public DefaultTokenStreamFactory(Class clazz) {
        this.className = clazz.getName();
    }

    public DefaultTokenStreamFactory() {
    }

    /**
     * The read order must mirror serialize: superclass state, then initialized, className, params
     * and kind.
     */
    @Override
    public void deserialize(QuestDeserializer deser) throws IOException {
        super.deserialize(deser);
        initialized = deser.readBoolean();
        className = (String) deser.readObject();
        params = (HashMap) deser.readObject();
        kind = deser.readInt();
    }

    @Override
    public void serialize(QuestSerializer ser) throws IOException {
        super.serialize(ser);
        ser.writeBoolean(initialized);
        ser.writeObject(className);
        ser.writeObject(params);
        ser.writeInt(kind);
    }

    /**
     * A missing class raises AnalyzerException here. Only non-null init parameters are copied.
     * params stays null when there are none, and newInstance then skips applyParams.
     */
    @Override
    public void init(TokenStreamContext context) {
        super.init(context);
        // Load the class early to report a missing class at once.
        try {
            loadClass();
        } catch (ClassNotFoundException x) {
            throw new AnalyzerException(x);
        }
        InitParams ip = context.getInitParams();
        Enumeration keys = ip.keys();
        while (keys.hasMoreElements()) {
            String k = keys.nextElement().toString();
            String v = ip.getParam(k);
            if (v == null) continue;
            if (params == null) {
                params = new HashMap();
            }
            params.put(k, v);
        }
        Logger logger = Logger.getLogger(getClass());
        if (params != null && logger.isDebugEnabled()) {
            logger.debug("Filter '" + getName() + "' has parameters: " + params);
        }
        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String toString() {
        return super.toString() + "/" + className;
    }

    /**
     * This is synchronized because the first call resolves and caches the constructor and kind. A
     * filter class gets the reader wrapped and passes through create(TokenStream). Other failures
     * are logged and rethrown keeping only the exception class name and message.
     */
    @Override
    public synchronized TokenStream create(Reader in) {
        try {
            switch (getKind()) {
                case KIND_TOKENIZER:
                    return newInstance(getConstructor(), new Object[]{in});
                case KIND_FILTER:
                    // A filter gets the reader wrapped into a token stream.
                    return create(new ReaderTokenStream(in));
            }
        } catch (Exception x) {
            Logger.getLogger(getClass()).error("Failed to instantiate tokenizer " + className, x);
            throw new RuntimeException(x.getClass().getName() + ": " + x.getMessage());
        }
        // Reached only when kind is neither tokenizer nor filter.
        throw new IllegalStateException();
    }

    @Override
    public synchronized TokenStream create(TokenStream in) {
        try {
            switch (getKind()) {
                case KIND_TOKENIZER:
                    // A tokenizer needs a reader, not a token stream.
                    throw new AnalyzerException("Tokenizer can not be used as a token filter.");
                case KIND_FILTER:
                    return newInstance(getConstructor(), new Object[]{in});
            }
        } catch (AnalyzerException x) {
            throw x;
        } catch (Exception x) {
            Logger.getLogger(getClass()).error("Failed to instantiate filter " + className, x);
            throw new RuntimeException(x.getClass().getName() + ": " + x.getMessage());
        }
        throw new IllegalStateException();
    }

    /**
     * Kind 0 means not resolved yet. Resolving also caches the constructor.
     */
    private int getKind() throws ClassNotFoundException {
        if (kind == KIND_UNKNOWN) resolveConstructor();
        return kind;
    }

    private Class loadClass() throws ClassNotFoundException {
        if (clazz == null) {
            // Lazy loading.
            clazz = Class.forName(className);
        }
        return clazz;
    }

    private Constructor getConstructor() throws ClassNotFoundException {
        if (constructor == null) {
            resolveConstructor();
        }
        return constructor;
    }

    /**
     * Records the index of the first matching public constructor signature as kind. A class with
     * neither a Reader nor a TokenStream constructor, such as one with only a no-arg constructor,
     * is rejected.
     */
    private void resolveConstructor() throws ClassNotFoundException {
        Class clazz = loadClass();
        boolean ok = false;
        for (int i = 0; i < constructorSignatures.length; i++) {
            if (null == constructorSignatures[i]) continue;
            try {
                constructor = clazz.getConstructor(constructorSignatures[i]);
                kind = i;
                ok = true;
                break;// from for()
            } catch (NoSuchMethodException x) {
                // continue for()
            }
        }
        if (!ok) {
            throw new RuntimeException("Class " + clazz.getName() + " is neither tokenizer nor filter.");
        }
    }

    /**
     * Streams cannot be built before init, because params is filled there.
     */
    private TokenStream newInstance(Constructor c, Object[] args) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (!isInitialized()) throw new IllegalStateException("Not initialized.");
        TokenStream stream = (TokenStream) c.newInstance(args);
        if (params != null) {
            applyParams(stream, params);
        }
        return stream;
    }

    /**
     * Looks up filter options in <code>params</code> and applies them to the newly created
     * instance of <code> stream </code>.
     */
    protected void applyParams(TokenStream stream, HashMap params) {
        Class clazz = stream.getClass();
        for (Iterator i = params.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            String s_value = (String) params.get(key);
            String setter = "set" + key.substring(0, 1).toUpperCase() + key.substring(1);
            try {
                Class type = new PropertyDescriptor(key, clazz, null, setter).getPropertyType();
                if (type == String.class) {
                    Method m = clazz.getMethod(setter, new Class[]{String.class});
                    m.invoke(stream, new Object[]{s_value});
                } else if (type == Integer.TYPE) {
                    Method m = clazz.getMethod(setter, new Class[]{Integer.TYPE});
                    Integer i_value = new Integer(s_value);
                    m.invoke(stream, new Object[]{i_value});
                }
            } catch (Exception x) {
                throw new AnalyzerException(x);
            }
        }
    }
}
