package com.zenvatra.models;

/**
 * A model that records which of its values were set by the user, so that only those are printed.
 */
public interface TrackedModel {
    /**
     * Resumes recording, keeping what was recorded before.
     */
    void startTracking();

    /**
     * Stops recording, keeping what was recorded so far.
     */
    void stopTracking();

    /**
     * Forgets everything recorded.
     */
    void clearTrackedInformation();

    /**
     * True when the key was set to a non-null value while recording was on, and has not been
     * forgotten since.
     */
    boolean isTracked(String modelId);
}
