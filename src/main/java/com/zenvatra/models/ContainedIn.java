package com.zenvatra.models;

/**
 * A part of the schema model that knows the object it is contained in.
 *
 * @param <T> the type of the container
 */
public interface ContainedIn<T> {
    /**
     * The container may be null before the part is placed in one. Callers here wrap it in an
     * Optional.
     */
    T getContainedIn();
}
