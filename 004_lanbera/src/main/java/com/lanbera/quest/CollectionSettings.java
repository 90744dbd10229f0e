package com.lanbera.quest;

/**
 * Values hashed by LicenseVerifier.verify; changing what they return changes the expected key.
 */
public interface CollectionSettings {
    boolean isCompact();
    
    long getPadding();
    
    long getRevision();
    
    long getOffsetX();
    
    long getOffsetY();
    
    String getKeyword();
    
    Object getOption(final String propertyName);
    
    boolean isActive();
    
    boolean isLocked();
    
    boolean isReadOnly();

    boolean isRegistered();

    String getLicensee();

    /** Number of files one indexing run may take; -1 means no limit. */
    long getFileLimit();

    /** Time (ms since 1970) at which an index made now expires; 0 means never. */
    long getUsageLimit();

    /** Number of database fields allowed; -1 means no limit. */
    long getMaxTags();

    /** Number of content fields allowed; -1 means no limit. */
    long getMaxContentFields();
}
