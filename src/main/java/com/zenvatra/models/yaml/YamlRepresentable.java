package com.zenvatra.models.yaml;

/**
 * A model that prints itself as YAML.
 */
public interface YamlRepresentable {
    /**
     * Each returned line is indented again by the printer that embeds it.
     */
    String toYaml(YamlPrinter.Configuration configuration);
}
