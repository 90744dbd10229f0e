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
}
