package com.zenvatra.soaas.common;

public final class SparqlUtil {

    private SparqlUtil() {
    }

    /**
     * Tells a SPARQL graph pattern in braces, e.g. {@code { ?subject ex:knows/ex:name ?value }}, used in place of a
     * property or type IRI, from a plain or prefixed IRI.
     */
    public static boolean isSparqlTemplate(String value) {
        if (value == null) {
            return false;
        }
        // Outer whitespace is ignored. Only the first and last characters are checked, so {} also
        // counts.
        String trimmed = value.trim();
        return trimmed.startsWith("{") && trimmed.endsWith("}");
    }
}
