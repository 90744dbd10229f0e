/*
 * Adapts a plain Analyzer to the QuestAnalyzer interface, so every field is analysed by the
 * wrapped analyzer's tokenStream and the variant argument is ignored. Serialization writes only
 * the wrapped analyzer's class name after the parent state. Deserialization recreates it through
 * its no-argument constructor, so any settings held by the original instance are not carried over.
 */
package com.lanbera.quest.analysis;

import com.lanbera.quest.Analyzer;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.api.LocalizedResourceLoader;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;

public class LuceneAnalyzerWrapper extends QuestAnalyzer {
    private transient Analyzer analyzer;

    public LuceneAnalyzerWrapper(Analyzer analyzer, LocalizedResourceLoader
            resourceLoader) {
        super(Locale.getDefault(), resourceLoader);
        this.analyzer = analyzer;
    }

    public LuceneAnalyzerWrapper() {
        super(Locale.getDefault(), null);
    }

    @Override
    public void deserialize(QuestDeserializer deser) throws IOException {
        super.deserialize(deser);
        // The flag that serialize writes is true when no analyzer was stored, and the field then
        // stays null.
        boolean isNull = deser.readBoolean();
        if (isNull) return;
        try {
            Class analyzerClass = Class.forName(deser.readString());
            this.analyzer = (Analyzer) analyzerClass.newInstance();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Reflection failures, such as an unknown class or no usable constructor, are reported
            // as IOException carrying the original's text.
            throw new IOException(e.toString());
        }
    }

    @Override
    public void serialize(QuestSerializer ser) throws IOException {
        super.serialize(ser);
        // True when there is no wrapped analyzer; otherwise the class name follows.
        ser.writeBoolean(analyzer == null);
        if (analyzer != null) ser.writeString(analyzer.getClass().getName());
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    @Override
    public boolean hasFilter(String name, String variant) {
        // No filter pipelines are registered here, so this check always answers false.
        return false;
    }

    @Override
    public TokenStream createTokenStream(String tsn, Reader r, String variant) {
        return analyzer.tokenStream(tsn, r);
    }
}
