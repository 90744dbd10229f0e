/*
 * Abstract carrier handed to a factory's init. It holds the field, the variant and the factory,
 * while subclasses supply the locale, the init parameters, resource streams and the lookup of
 * other factories by name, which TokenStreamChain uses to resolve its elements. Only field,
 * variant and factory are serialized, so deserialize must read them back in that same order.
 */
package com.lanbera.quest.analysis;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.util.InitParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Passed to TokenStreamFactory on initialization. Exposes params such as current field name, locale
 * and access to resources and filter factories.
 */
public abstract class TokenStreamContext implements QSerializable {
    protected String field;
    protected String variant;
    protected TokenStreamFactory factory;

    protected TokenStreamContext(String field, String variant, TokenStreamFactory factory) {
        this.field = field;
        this.variant = variant;
        this.factory = factory;
    }

    public TokenStreamContext() {
    }

    public String getField() {
        return field;
    }

    public abstract Locale getLocale();

    public String getVariant() {
        return variant;
    }

    public abstract InitParams getInitParams();

    /**
     * TokenStreamChain treats a null result as a missing filter and fails its init.
     */
    public abstract TokenStreamFactory getFactory(String name);

    public void deserialize(QuestDeserializer deser) throws IOException {
        field = (String) deser.readObject();
        variant = (String) deser.readObject();
        factory = (TokenStreamFactory) deser.readObject();
    }

    public void serialize(QuestSerializer ser) throws IOException {
        ser.writeObject(field);
        ser.writeObject(variant);
        ser.writeObject(factory);
    }

    public abstract InputStream openResource(String name);

    public abstract InputStream openLocalizedResource(String resname, Locale locale);

}
