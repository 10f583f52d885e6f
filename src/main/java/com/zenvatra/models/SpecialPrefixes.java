package com.zenvatra.models;

import java.util.Optional;

/**
 * The prefixes of the schema that have a special role.
 */
public class SpecialPrefixes {
    private final String vocabPrefix;

    public SpecialPrefixes(String vocabPrefix) {
        this.vocabPrefix = vocabPrefix;
    }

    /**
     * The vocab prefix: the prefix of every unprefixed name.
     */
    public Optional<String> getVocabPrefix() {
        // This is empty when the prefix was created as null. Unprefixed names then stay as
        // written.
        return Optional.ofNullable(vocabPrefix);
    }
}
