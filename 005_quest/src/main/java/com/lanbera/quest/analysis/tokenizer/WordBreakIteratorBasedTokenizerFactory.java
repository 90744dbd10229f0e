package com.lanbera.quest.analysis.tokenizer;

import com.lanbera.quest.analysis.TokenStreamContext;
import com.lanbera.quest.analysis.TokenStreamFactory;
import com.lanbera.quest.analysis.AnalyzerException;
import com.lanbera.quest.analysis.TextSource;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.QSerializable;
import com.lanbera.quest.TokenStream;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;

/**
 * Supplies WordBreakIteratorBasedTokenizer tokenizers.
 * 
 */
public class WordBreakIteratorBasedTokenizerFactory extends
        TokenStreamFactory implements QSerializable {

    private boolean initialized = false;

    /**
     * The default locale is captured per instance. init() replaces it with the context locale, and
     * deserialize() with the stored one.
     */
    private Locale locale = Locale.getDefault();

    public WordBreakIteratorBasedTokenizerFactory() {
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
        initialized = in.readBoolean();
        // Read order must match serialize(). The stored locale keeps tokenization the same
        // whatever the JVM default is on reload.
        locale = (Locale) in.readObject();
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
        out.writeObject(locale);
    }

    /**
     * If factory configuration includes locale then factory will be localized
     * with that locale.
     * 
     * @param context
     */
    @Override
    public void init(TokenStreamContext context) {
        super.init(context);
        if (context.getLocale() != null) {
            locale = context.getLocale();
        }
        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Creates a new WordBreakIteratorBasedTokenizer using the supplied reader
     * in locale aware mode.
     */
    @Override
    public TokenStream create(Reader reader) {
        String data;
        try {
            // The whole reader is read into memory before tokenizing.
            data = TextSource.getText(reader);
        } catch (IOException iox) {
            throw new AnalyzerException(iox);
        }
        // Empty input returns the shared defaultStream and builds no tokenizer.
        if (data.length() == 0) {
            return defaultStream;
        }

        return new WordBreakIteratorBasedTokenizer(data, locale);
    }

    /**
     * Creates a tokenizer from supplied token stream.
     * 
     * Tokenizers cannot be used as decoration filters.
     */
    @Override
    public TokenStream create(TokenStream tokens) {
        // This always throws, so this factory can only start a chain.
        throw new AnalyzerException(
                "Tokenizer can not be used as a token filter.");
    }

}
