package com.zenvatra.models;

import java.util.Set;

/**
 * The scalar range names; a property whose range is one of them (or unset) is a literal.
 */
public class ScalarTypes {
    private final Set<String> names = Set.of("string", "boolean", "int", "integer", "long", "float", "double",
            "decimal", "date", "dateTime", "time", "iri", "langString");

    public boolean isScalar(String range) {
        // A null range counts as scalar, so a property with no range is literal. Matching is
        // exact, so "String" is not a scalar.
        return range == null || names.contains(range);
    }
}
