/*
 * Builds a pipeline from named filter factories. Names are queued with add before init, and init
 * turns each name, or its replacement from the init params, into a factory through the context.
 * create then stacks the resulting streams in the order they were added. When the chain starts
 * from text, the first factory reads the Reader and each later one filters the previous stream;
 * when it starts from a TokenStream, every factory acts as a filter. After init the names list is
 * dropped and only the factory array is kept.
 */
package com.lanbera.quest.analysis;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.util.InitParams;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Token stream filter and combiner.
 *
 * @see EmptyTokenStream
 */
public class TokenStreamChain extends TokenStreamFactory implements QSerializable {
    /**
     * Transient, so it is null after deserialization and is recreated on demand by getLogger.
     */
    private transient Logger logger;
    private Vector names = new Vector();
    /**
     * Null until init or deserialize; after init its length equals the number of names added.
     */
    private TokenStreamFactory[] factories;
    protected boolean initialized = false;

    @Override
    public void deserialize(QuestDeserializer deser) throws IOException {
        super.deserialize(deser);
        initialized = deser.readBoolean();
        names = (Vector) deser.readObject();
        int count = deser.readCount();
        factories = new TokenStreamFactory[count];
        for (int n = 0; n < count; ++n) {
            factories[n] = (TokenStreamFactory) deser.readObject();
        }
    }

    @Override
    public void serialize(QuestSerializer ser) throws IOException {
        super.serialize(ser);
        ser.writeBoolean(initialized);
        ser.writeObject(names);
        // A chain that has not been initialized has no factory array, so a count of zero is
        // written, and reading it back yields an empty array.
        if (factories == null) {
            ser.writeCount(0);
        } else {
            ser.writeCount(factories.length);
            for (int n = 0; n < factories.length; ++n) {
                ser.writeObject(factories[n]);
            }
        }
    }

    @Override
    public void init(TokenStreamContext context) {
        // init can run only once, because it consumes and clears the names list.
        if (isInitialized()) throw new IllegalStateException("Already initialized.");
        super.init(context);
        InitParams ip = context.getInitParams();
        factories = new TokenStreamFactory[names.size()];
        int i = 0;
        for (Enumeration e = names.elements(); e.hasMoreElements();) {
            String v = e.nextElement().toString();
            // A parameter such as element.stem.replacement=lightstem makes the entry stem resolve
            // to the factory named lightstem.
            String name = ip.getParam("element." + v + ".replacement");
            if (name != null) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Replacing filter '" + v + "' with '" + name + "'");
                }
            } else {
                name = v;
            }
            factories[i] = context.getFactory(name);
            if (factories[i] == null) throw new IllegalStateException("Term filter not found: " + name);
            ++i;
        }
        // Array preserves order.
        names = null;
        initialized = true;
    }

    private Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(TokenStreamChain.class);
        }
        return logger;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Must be called before init, which clears the list; returns this so that calls can be
     * chained.
     */
    public TokenStreamChain add(String itemName) {
        names.addElement(itemName);
        return this;
    }

    /**
     * The create methods pass exactly one of r and in. current starts as in, and while it is null
     * the next factory tokenizes r; from then on each factory wraps the previous stream.
     */
    private TokenStream buildChain(Reader r, TokenStream in) {
        if (!isInitialized()) throw new IllegalStateException("Not initialized.");
        TokenStream current = in;
        boolean isEmpty = true;
        for (int i = 0; i < factories.length; ++i) {
            TokenStreamFactory factory = factories[i];
            if (current == null) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Creating token stream as tokenizer: " + factory);
                }
                current = factory.create(r);
            } else {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Creating token stream as filter: " + factory);
                }
                current = factory.create(current);
            }
            isEmpty = false;
            // A null link would break every later factory, so the build fails at once and names
            // the factory.
            if (current == null) {
                throw new RuntimeException("Token stream can not be null: " + factory);
            }
        }
        if (isEmpty) {
            getLogger().warn("Filter chain '" + getName() + "' is empty.");
        }
        // Only an empty chain started from a Reader gets here, and ReaderTokenStream still turns
        // its text into tokens; an empty chain given a stream returns that stream unchanged.
        if (current == null) {
            // Empty chain: wrap the reader.
            if (r == null) {
                throw new IllegalStateException();
            }
            current = new ReaderTokenStream(r);
        }
        return current;
    }

    @Override
    public TokenStream create(Reader in) {
        // Null is rejected because buildChain reads a null stream as the signal to tokenize the
        // reader.
        if (in == null) {
            throw new IllegalArgumentException();
        }
        return buildChain(in, null);
    }

    @Override
    public TokenStream create(TokenStream in) {
        if (in == null) {
            throw new IllegalArgumentException();
        }
        return buildChain(null, in);
    }
}
