/*
 * Keeps the set of keys a model has given a non-null value while tracking is on. Turning tracking
 * on or off changes only whether later values are recorded, never what is already recorded; only
 * clear forgets it.
 */
package com.zenvatra.models;

import java.util.HashSet;
import java.util.Set;

/**
 * Records which keys of a model were set while tracking is on. A key set to null is not tracked.
 */
public final class ModelTracker {
    private final Set<String> trackedKeys = new HashSet<>();
    private boolean enabled;

    private ModelTracker(boolean enabled) {
        this.enabled = enabled;
    }

    public static ModelTracker tracked() {
        return new ModelTracker(true);
    }

    public static ModelTracker notTracked() {
        return new ModelTracker(false);
    }

    /**
     * Mutates the given tracker and returns that same object, so the keys recorded earlier stay in
     * place.
     */
    public static ModelTracker enableTracking(ModelTracker tracker) {
        tracker.enabled = true;
        return tracker;
    }

    public static ModelTracker disableTracking(ModelTracker tracker) {
        tracker.enabled = false;
        return tracker;
    }

    public void trackValue(String key, Object value) {
        if (!enabled) {
            return;
        }
        // Setting a key back to null removes it, so a value that was cleared no longer counts as
        // set.
        if (value == null) {
            trackedKeys.remove(key);
        } else {
            trackedKeys.add(key);
        }
    }

    public boolean isTracked(String key) {
        return trackedKeys.contains(key);
    }

    public void clear() {
        trackedKeys.clear();
    }
}
