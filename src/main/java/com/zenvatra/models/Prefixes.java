package com.zenvatra.models;

import java.util.Comparator;
import java.util.Map;

/**
 * The schema's prefixes, prefix to namespace. An unprefixed name stands for the vocab prefix; an unknown prefix
 * is left as written.
 */
public class Prefixes {
    private final Map<String, String> namespaces;
    private final SpecialPrefixes specialPrefixes;

    public Prefixes(Map<String, String> namespaces, SpecialPrefixes specialPrefixes) {
        this.namespaces = namespaces;
        this.specialPrefixes = specialPrefixes;
    }

    /**
     * The full IRI: {@code Person} and {@code voc:Person} give the vocab namespace + {@code Person}.
     */
    public String toIri(String name) {
        String shortIri = toShortIri(name);
        String prefix = knownPrefix(shortIri);
        return prefix == null ? shortIri : namespaces.get(prefix) + shortIri.substring(prefix.length() + 1);
    }

    /**
     * The prefixed form: {@code Person} gives {@code voc:Person}; a full IRI under a known namespace is shortened.
     */
    public String toShortIri(String name) {
        // A name without a colon is a vocab local name. Without a vocab prefix, it stays as
        // written.
        if (!name.contains(":")) {
            return specialPrefixes.getVocabPrefix().map(vocab -> vocab + ":" + name).orElse(name);
        }
        // This check comes before the namespace match, so "ex:Robot" is never tested as a full
        // IRI.
        if (knownPrefix(name) != null) {
            return name;
        }
        return namespaces.entrySet().stream()
                .filter(namespace -> name.startsWith(namespace.getValue()))
                .max(Comparator.comparingInt(namespace -> namespace.getValue().length()))
                .map(namespace -> namespace.getKey() + ":" + name.substring(namespace.getValue().length()))
                .orElse(name);
    }

    /**
     * The API name: {@code Person} for a vocab name, {@code ex_Person} for {@code ex:Person}.
     */
    public String toName(String name) {
        String shortIri = toShortIri(name);
        String prefix = knownPrefix(shortIri);
        if (prefix == null) {
            return shortIri;
        }
        String local = shortIri.substring(prefix.length() + 1);
        // Vocab names drop their prefix. Other prefixes are joined with an underscore, so
        // "ex:Robot" gives ex_Robot.
        return isVocab(prefix) ? local : prefix + "_" + local;
    }

    /**
     * Reverses {@link #toName(String)}: {@code ex_title} gives {@code ex:title}, {@code title} gives
     * {@code voc:title}.
     */
    public String nameToShortIri(String apiName) {
        int separator = apiName.indexOf('_');
        // Requiring separator > 0 means a leading underscore is not a prefix. Only a declared,
        // non-vocab prefix splits the name, so "first_name" stays a vocab name unless "first" is
        // declared.
        String prefix = separator > 0 ? apiName.substring(0, separator) : null;
        if (prefix != null && namespaces.containsKey(prefix) && !isVocab(prefix)) {
            return prefix + ":" + apiName.substring(separator + 1);
        }
        return toShortIri(apiName);
    }

    /**
     * The API name as the model writes it: {@code title} for a vocab name, {@code ex:title} for {@code ex_title}.
     */
    public String toModelShortIri(String apiName) {
        String shortIri = nameToShortIri(apiName);
        String prefix = knownPrefix(shortIri);
        // Example: "title" gives "voc:title" and then "title" again, while "ex_title" gives
        // "ex:title".
        return prefix != null && isVocab(prefix) ? shortIri.substring(prefix.length() + 1) : shortIri;
    }

    private boolean isVocab(String prefix) {
        return specialPrefixes.getVocabPrefix().filter(prefix::equals).isPresent();
    }

    private String knownPrefix(String name) {
        int colon = name.indexOf(':');
        return colon > 0 && namespaces.containsKey(name.substring(0, colon)) ? name.substring(0, colon) : null;
    }
}
