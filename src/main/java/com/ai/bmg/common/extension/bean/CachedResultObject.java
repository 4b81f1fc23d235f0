package com.ai.bmg.common.extension.bean;

/**
 * Base of every bean that ExtensionMetadataHelper caches: it remembers when it was made.
 */
public class CachedResultObject {

    private final long createdTime = System.currentTimeMillis();

    // The metadata service's mark for an empty result
    private boolean isNullResult;

    // Milliseconds since this object was made
    public long calcCachedDuration() {
        return System.currentTimeMillis() - createdTime;
    }

    public Object returnActualObject() {
        return this;
    }

    public boolean getIsNullResult() {
        return isNullResult;
    }
}
