package com.lanbera.quest;

import java.io.IOException;

/**
 * Persistent storage for index data.
 */
public interface StorageEngine {

    /**
     * Opens storage for the given document using the given path and file name.
     */
    ParseContext open(Document doc, String path, String filename) throws IndexException, IOException;

    /**
     * Writes the given context to storage.
     */
    void close(ParseContext fi) throws IndexException, IOException;

    /**
     * Returns the size of the collection.
     */
    long size();

    /**
     * Returns the <code>FieldIndex</code> for the field with name
     * <code>fieldName</code>.
     */
    FieldIndex getIndexByName(String fieldName) throws IndexException;

    /**
     * Returns the <code>FieldIndex</code> for the field with id
     * <code>fieldId</code>.
     */
    FieldIndex getIndexById(int fieldId) throws IndexException;

    /**
     * Returns the field number for field with the provided name.
     */
    int indexOf(String fieldName) throws IndexException;

    /**
     * The value is returned as Object, so callers cast it themselves.
     */
    Object getProperty(String propName);
    boolean addListener(String propertyName, Term term);
    boolean removeListener(String propertyName, Term term);
    /**
     * Declares the same exceptions as open and close.
     */
    void flush() throws IndexException, IOException;
    /**
     * Declares IndexException, like the other field lookups.
     */
    int lookupId(String name)throws IndexException;
    /**
     * Same as getIndexByName.
     */
    FieldIndex getIndex(String fieldName) throws IndexException;
    /**
     * True when the term is a stop word and is not indexed in the field.
     */
    boolean isIgnoredTerm(String fieldName, IndexTerm term);
} // end StorageEngine interface
