package com.zenvatra.soaas.common;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ObjectsUtil {

    private ObjectsUtil() {
    }

    /**
     * Only null falls back. An empty string or zero is returned as given.
     */
    public static <T> T getOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Hands the supplied value to the consumer only when it is not null.
     */
    public static <T> void setIfNotNull(Supplier<T> supplier, Consumer<T> consumer) {
        // The supplier is called exactly once, even when the consumer is skipped.
        T value = supplier.get();
        if (value != null) {
            consumer.accept(value);
        }
    }
}
