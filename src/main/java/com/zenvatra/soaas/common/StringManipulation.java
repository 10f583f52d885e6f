package com.zenvatra.soaas.common;

import org.apache.commons.lang3.StringUtils;

public final class StringManipulation {

    private StringManipulation() {
    }

    /**
     * Makes a valid GraphQL type name: letters, digits and {@code _} only, not starting with a digit, the first
     * letter upper case.
     */
    public static String toGraphQlModelName(String name) {
        // ex:Robot becomes ex_Robot, then Ex_Robot. 3d becomes _3d. A null name throws
        // NullPointerException.
        String cleaned = name.replaceAll("[^A-Za-z0-9_]", "_");
        return StringUtils.capitalize(cleaned.matches("\\d.*") ? "_" + cleaned : cleaned);
    }
}
