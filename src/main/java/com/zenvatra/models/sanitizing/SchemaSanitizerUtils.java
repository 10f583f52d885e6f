package com.zenvatra.models.sanitizing;

import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.Map;

public final class SchemaSanitizerUtils {

    private SchemaSanitizerUtils() {
    }

    /**
     * Turns a value prefixed with one of the given prefixes into its full IRI; anything else, null too, comes back
     * as it is.
     *
     * @param namespaces     prefix to namespace
     * @param moreNamespaces further prefixes, looked up when the first map does not have the prefix
     */
    public static String resolveIfPrefixed(String value, Map<String, String> namespaces,
                                           Map<String, String> moreNamespaces) {
        // Null, a value without a colon, and a value starting with a colon all come back as they
        // are.
        int colon = value == null ? -1 : value.indexOf(':');
        if (colon <= 0) {
            return value;
        }
        String prefix = value.substring(0, colon);
        // The first map wins over the second when both have the prefix.
        String namespace = ObjectsUtil.getOrDefault(namespaces.get(prefix), moreNamespaces.get(prefix));
        return namespace == null ? value : namespace + value.substring(colon + 1);
    }
}
