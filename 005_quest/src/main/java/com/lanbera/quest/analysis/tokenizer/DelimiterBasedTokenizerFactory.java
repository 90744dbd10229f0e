package com.lanbera.quest.analysis.tokenizer;

import com.lanbera.quest.analysis.TokenStreamContext;
import com.lanbera.quest.analysis.TokenStreamFactory;
import com.lanbera.quest.analysis.AnalyzerException;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.QSerializable;
import com.lanbera.quest.TokenStream;

import java.io.IOException;
import java.io.Reader;

/**
 * Supplies tokenizers built from java.util.StringTokenizer Tokenizers return
 * tokens based on delimited text.
 * 
 * 
 */
public class DelimiterBasedTokenizerFactory extends TokenStreamFactory
        implements QSerializable {

    private boolean initialized = false;

    /**
     * Each character is a separate delimiter, and their order does not matter.
     */
    private String delimiters;

    public DelimiterBasedTokenizerFactory() {
    }

    /**
     * @see com.lanbera.quest.analysis.TokenStreamFactory#init(com.lanbera.quest.analysis.TokenStreamContext)
     */
    @Override
    public void init(TokenStreamContext context) {
        super.init(context);
        delimiters = context.getInitParams().getParam("delimiters");
        // Without the parameter there are no delimiters, so non-empty input comes back as one
        // single token.
        if (delimiters == null) {
            delimiters = "";
        }
        initialized = true;
    }

    /**
     * @see com.lanbera.quest.analysis.TokenStreamFactory#isInitialized()
     */
    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * @see com.lanbera.quest.analysis.TokenStreamFactory#create(java.io.Reader)
     */
    @Override
    public TokenStream create(Reader reader) {
        try {
            // The IOException from reading the input is wrapped in the unchecked
            // AnalyzerException.
            return new DelimiterBasedTokenizer(reader, delimiters);
        } catch (IOException iox) {
            throw new AnalyzerException(iox);
        }
    }

    /**
     * Creates a tokenizer from supplied token stream.
     * 
     * Tokenizers cannot be used as decoration filters. This method will throw
     * an <code>AnalyzerException</code>.
     */
    @Override
    public TokenStream create(TokenStream tokens) {
        // This always throws, so this factory can only start a chain and never decorate one.
        throw new AnalyzerException(
                "Tokenizer can not be used as a token filter.");
    }

    /**
     * Deserializes the tokenizer factory.
     * 
     * @param in
     *            the deserializer
     * @throws IOException
     */
    @Override
    public void deserialize(QuestDeserializer in) throws IOException {
        super.deserialize(in);
        // Read order must match serialize(): initialized, then delimiters.
        initialized = in.readBoolean();
        delimiters = (String) in.readObject();
    }

    /**
     * Serializes the tokenizer factory.
     * 
     * @param out
     *            the serializer
     * @throws IOException
     */
    @Override
    public void serialize(QuestSerializer out) throws IOException {
        super.serialize(out);
        out.writeBoolean(initialized);
        out.writeObject(delimiters);
    }

}
