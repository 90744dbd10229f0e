package com.lanbera.quest.analysis;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.TokenStream;

import java.io.IOException;
import java.io.Reader;

/**
 * <p>
 * Factory pattern for <code>TokenStream</code> instanciation.
 * <p>
 * An associated initialization context is received during initialization:
 * <code>
 * init(context)</code>.
 *
 * @see TokenStream
 */
public abstract class TokenStreamFactory implements QSerializable {
    protected final TokenStream defaultStream = new EmptyTokenStream(this);
    /**
     * Filter name.
     */
    private String name;

    protected boolean saveOriginal = false;

    public TokenStreamFactory() {
    }

    /**
     * Do some initialization.
     * <p>
     * The default implementation sets filter name and "saveOriginal" flag.
     */
    public void init(TokenStreamContext context) {
        name = context.getField();
        if (name == null) {
            name = toString();
        }
        String param = context.getInitParams().getParam("saveOriginal");
        saveOriginal = "yes".equalsIgnoreCase(param) || "true".equalsIgnoreCase(param);
    }

    /**
     * Checks if <code>init(TokenStreamContext)</code> was already called.
     */
    public abstract boolean isInitialized();

    /**
     * Create new token stream.
     *
     * @param in Stream to be processed.
     * @return Non-null token stream.
     */
    public abstract TokenStream create(Reader in);

    /**
     * Given a token stream, create new one as a filtered continuation of the former one.
     *
     * @param in Previous filter in the pipeline.
     * @return Filtered token stream.
     */
    public abstract TokenStream create(TokenStream in);

    /**
     * Returns name of the filter factory.
     * <p>
     * The default implementation returns field name or string representation of the factory
     * if field name is not known.
     * <p>
     * The name is initialized on the <code>init(context)</code> call.
     *
     * @return Filter name.
     */
    public String getName() {
        return name;
    }

    /**
     * Subclasses call this first and then read their own fields in the order serialize wrote them.
     */
    public void deserialize(QuestDeserializer deser) throws IOException {
        name = (String) deser.readObject();
        saveOriginal = deser.readBoolean();
    }

    public void serialize(QuestSerializer ser) throws IOException {
        ser.writeObject(name);
        ser.writeBoolean(saveOriginal);
    }
}
