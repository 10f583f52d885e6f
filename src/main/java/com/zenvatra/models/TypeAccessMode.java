package com.zenvatra.models;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * What may be done with the instances of a type: read, write, delete, and change them nested in other types.
 * Its text lists the allowed words, e.g. {@code read, nested}.
 */
public record TypeAccessMode(boolean canRead, boolean canWrite, boolean canDelete, boolean canBeNested) {
    /**
     * The order matches the record components. toString relies on it.
     */
    private static final List<String> WORDS = List.of("read", "write", "delete", "nested");

    /**
     * Every action is allowed.
     */
    public static final TypeAccessMode DEFAULT = new TypeAccessMode(true, true, true, true);

    /**
     * Parses the allowed words, separated by commas or spaces.
     */
    public static TypeAccessMode parse(String text) {
        // Example: "read, nested" allows read and nesting only. Empty words are dropped, since a
        // leading separator yields one. An empty text allows nothing.
        List<String> words = Arrays.stream(text.split("[\\s,]+")).filter(word -> !word.isEmpty())
                .collect(Collectors.toList());
        // Matching is exact and case-sensitive, so "Read" is rejected.
        words.stream().filter(word -> !WORDS.contains(word)).findFirst().ifPresent(word -> {
            throw new InvalidSchemaException("Unknown access mode: " + word);
        });
        return new TypeAccessMode(words.contains("read"), words.contains("write"), words.contains("delete"),
                words.contains("nested"));
    }

    @Override
    public String toString() {
        boolean[] allowed = {canRead, canWrite, canDelete, canBeNested};
        // This is the reverse of parse. When nothing is allowed, the text is empty.
        return IntStream.range(0, WORDS.size()).filter(i -> allowed[i]).mapToObj(WORDS::get)
                .collect(Collectors.joining(", "));
    }
}
