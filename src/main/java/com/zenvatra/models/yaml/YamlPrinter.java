package com.zenvatra.models.yaml;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Builds YAML text line by line. A line's level times the configured indent gives its leading spaces.
 */
public class YamlPrinter {
    /**
     * Shared by every nested printer, so all levels use the same indent width.
     */
    private final Configuration configuration;
    /**
     * Levels added by addWithIndent. A line's own level is counted on top of these.
     */
    private final int baseLevel;
    private final StringBuilder text = new StringBuilder();

    /**
     * @param indent the spaces of one printing level
     */
    public record Configuration(int indent) {
    }

    public YamlPrinter(Configuration configuration) {
        this(configuration, 0);
    }

    private YamlPrinter(Configuration configuration, int baseLevel) {
        this.configuration = configuration;
        this.baseLevel = baseLevel;
    }

    /**
     * Prints a key that the following, deeper lines belong to.
     */
    public YamlPrinter addField(String key, int level) {
        // The key goes through toValue, so a String key is printed quoted: props gives "props":.
        return addLine(level, toValue(key) + ":");
    }

    /**
     * Prints a key and its value, unless the value is null or the key is not tracked.
     */
    public YamlPrinter addString(String key, Object value, int level, Predicate<String> isTracked) {
        // The null check comes first, so isTracked is never asked about a key whose value is null.
        return value == null || !isTracked.test(key) ? this : addLine(level, key + ": " + toValue(value));
    }

    /**
     * Prints a key and its values as a sequence, unless there are none or the key is not tracked.
     */
    public YamlPrinter addArray(String key, List<?> values, int level, Predicate<String> isTracked) {
        // values must not be null. The list prints in flow style, e.g. ["ex:Human", "ex:Being"].
        return values.isEmpty() ? this : addString(key, values, level, isTracked);
    }

    /**
     * Prints what the consumer prints, the given levels deeper.
     */
    public YamlPrinter addWithIndent(int levels, Consumer<YamlPrinter> content) {
        // The nested printer starts empty. Its lines land after everything this printer already
        // holds.
        YamlPrinter nested = new YamlPrinter(configuration, baseLevel + levels);
        content.accept(nested);
        text.append(nested.text);
        return this;
    }

    /**
     * Prints each value of the map that passes the filter; a null map prints nothing.
     */
    public <T extends YamlRepresentable> YamlPrinter addMapValues(Map<String, T> map, Predicate<T> filter) {
        if (map != null) {
            // Each value prints at level 0 of its own and is re-added line by line, so it gains
            // this printer's base indent.
            map.values().stream().filter(filter).map(value -> value.toYaml(configuration))
                    .forEach(yaml -> yaml.lines().forEach(line -> addLine(0, line)));
        }
        return this;
    }

    public String asString() {
        return text.toString();
    }

    private YamlPrinter addLine(int level, String line) {
        // Example: base level 1, level 2, indent 2 gives 6 leading spaces.
        text.append(" ".repeat((baseLevel + level) * configuration.indent())).append(line).append('\n');
        return this;
    }

    private String toValue(Object value) {
        // Null prints as null. Booleans and numbers stay unquoted, so YAML reads them back with
        // their types.
        if (value == null || value instanceof Boolean || value instanceof Number) {
            return String.valueOf(value);
        }
        if (value instanceof YamlRepresentable) {
            return ((YamlRepresentable) value).toYaml(configuration);
        }
        if (value instanceof Collection) {
            // Elements go through toValue in turn, e.g. List.of("a", 1) prints as ["a", 1].
            return ((Collection<?>) value).stream().map(this::toValue).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream()
                    .map(entry -> toValue(entry.getKey()) + ": " + toValue(entry.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        // Backslashes are escaped first so the escapes added for quotes and newlines are not
        // doubled. A "p" prints as "A \"p\"".
        return '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }
}
