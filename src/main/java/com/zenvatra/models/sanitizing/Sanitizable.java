package com.zenvatra.models.sanitizing;

import java.util.HashMap;
import java.util.Map;

/**
 * A model whose ids, property names and prefixed IRIs can be replaced by their sanitized forms.
 */
public interface Sanitizable {

    /**
     * Implementations replace their names in place.
     */
    void sanitize(Context context);

    /**
     * Sanitizes the given model; null does nothing.
     */
    static void sanitize(Context context, Sanitizable sanitizable) {
        if (sanitizable != null) {
            sanitizable.sanitize(context);
        }
    }

    /**
     * What the caller renamed: object ids and property names (old to new) and the sanitized prefix namespaces.
     */
    class Context {
        private final Map<String, String> sanitizedObjectIds;
        private final Map<String, String> sanitizedPrefixNamespaces;
        /**
         * The context owns this map. It starts empty and is shared by every model sanitized with
         * the same context.
         */
        private final Map<String, String> sanitizedPropertiesNames = new HashMap<>();

        /**
         * @param sanitizedObjectIds        the renamed object ids, old to new
         * @param sanitizedPrefixNamespaces the sanitized prefixes, prefix to namespace
         */
        public Context(Map<String, String> sanitizedObjectIds, Map<String, String> sanitizedPrefixNamespaces) {
            // Both maps are kept as given, not copied.
            this.sanitizedObjectIds = sanitizedObjectIds;
            this.sanitizedPrefixNamespaces = sanitizedPrefixNamespaces;
        }

        public Map<String, String> getSanitizedObjectIds() {
            return sanitizedObjectIds;
        }

        public Map<String, String> getSanitizedPrefixNamespaces() {
            return sanitizedPrefixNamespaces;
        }

        /**
         * The renamed property names, old to new, that the caller fills.
         */
        public Map<String, String> getOrCreateSanitizedPropertiesNames() {
            // The same map comes back on every call, so names added for one model are seen by the
            // next.
            return sanitizedPropertiesNames;
        }
    }
}
