package com.lanbera.quest;

/**
 * The licence in force when no verified licence key is configured: the unregistered version.
 * It indexes at most FILE_LIMIT files per run and its indexes expire USAGE_DAYS days after they
 * are optimized.
 */
public class DefaultCollectionSettings implements CollectionSettings {
    public static final long FILE_LIMIT = 50;
    public static final long USAGE_DAYS = 30;

    public boolean isCompact() {
        return false;
    }

    public long getPadding() {
        return 0;
    }

    public long getRevision() {
        return 0;
    }

    public long getOffsetX() {
        return 0;
    }

    public long getOffsetY() {
        return 0;
    }

    public String getKeyword() {
        return null;
    }

    public Object getOption(final String propertyName) {
        return null;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isRegistered() {
        return false;
    }

    public String getLicensee() {
        return null;
    }

    public long getFileLimit() {
        return FILE_LIMIT;
    }

    public long getUsageLimit() {
        return System.currentTimeMillis() + USAGE_DAYS * 86400L * 1000L;
    }

    public long getMaxTags() {
        return -1;
    }

    public long getMaxContentFields() {
        return -1;
    }
}
