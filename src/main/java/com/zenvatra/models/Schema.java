package com.zenvatra.models;

import java.util.Map;

/**
 * The schema root: its prefixes; the {@link Shapes} made with it are contained in it.
 */
public class Schema {
    private final SpecialPrefixes specialPrefixes;
    private final Prefixes prefixes;

    /**
     * @param namespaces  prefix to namespace
     * @param vocabPrefix the prefix of every unprefixed name, one of the namespaces' prefixes
     */
    public Schema(Map<String, String> namespaces, String vocabPrefix) {
        // The same SpecialPrefixes object is given to Prefixes, so both see one vocab prefix. A
        // null vocab prefix leaves unprefixed names as written.
        this.specialPrefixes = new SpecialPrefixes(vocabPrefix);
        this.prefixes = new Prefixes(namespaces, specialPrefixes);
    }

    public Prefixes getPrefixes() {
        return prefixes;
    }

    public SpecialPrefixes getSpecialPrefixes() {
        return specialPrefixes;
    }
}
