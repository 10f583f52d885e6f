package com.zenvatra.soaas.common.rdf;

import java.util.List;

/**
 * The system type {@code Literal}: a value with its datatype and language.
 */
public final class LiteralValue {
    /**
     * The property names of the system type {@code Literal}.
     */
    public static final List<String> PROPERTIES = List.of("value", "type", "lang");

    /**
     * Constants only, so no instance is ever made.
     */
    private LiteralValue() {
    }
}
