/*
 * Holds a type's or a property's search flags as nullable Booleans, where null means unset, and
 * records which of them were set through the tracker. Only the tracked flags appear in the YAML
 * output, so a flag filled in while tracking was stopped is not printed.
 */
package com.zenvatra.models.search;

import com.zenvatra.models.ModelTracker;
import com.zenvatra.models.TrackedModel;
import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * How a type or a property takes part in search.
 */
public class SearchConfig implements TrackedModel, YamlRepresentable {
    public static final String SEARCHABLE_KEY = "searchable";
    public static final String NESTED_KEY = "nested";
    /**
     * Used where nothing is configured: not searchable, nesting allowed.
     */
    public static final SearchConfig DEFAULT = new SearchConfig();

    /**
     * Null stands for unset; both isSearchable and equals rely on this distinction.
     */
    private Boolean searchable;
    private Boolean nested;
    /**
     * Starts out tracking, so values set on a new configuration are recorded and later printed.
     */
    private ModelTracker tracker = ModelTracker.tracked();

    public boolean isSearchable() {
        // Only TRUE counts; null and FALSE both give false.
        return Boolean.TRUE.equals(searchable);
    }

    public void setSearchable(Boolean searchable) {
        this.searchable = searchable;
        tracker.trackValue(SEARCHABLE_KEY, searchable);
    }

    /**
     * Whether the type is searched nested in its parent; only FALSE stops nesting.
     */
    public Boolean isNested() {
        // Returns the raw value, which is null when unset, so callers must treat null as different
        // from FALSE.
        return nested;
    }

    public void setNested(Boolean nested) {
        this.nested = nested;
        tracker.trackValue(NESTED_KEY, nested);
    }

    @Override
    public void startTracking() {
        tracker = ModelTracker.enableTracking(tracker);
    }

    @Override
    public void stopTracking() {
        tracker = ModelTracker.disableTracking(tracker);
    }

    @Override
    public void clearTrackedInformation() {
        tracker.clear();
    }

    @Override
    public boolean isTracked(String modelId) {
        return tracker.isTracked(modelId);
    }

    /**
     * The tracked values as a YAML flow mapping.
     */
    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        // For example, with only searchable set to true it gives {searchable: true}; with nothing
        // tracked it gives {}. The configuration is not used.
        return Stream.of(SEARCHABLE_KEY, NESTED_KEY).filter(tracker::isTracked)
                .map(key -> key + ": " + (SEARCHABLE_KEY.equals(key) ? searchable : nested))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SearchConfig)) {
            return false;
        }
        SearchConfig that = (SearchConfig) o;
        // The tracker is not compared, so configurations with the same flags but different tracked
        // keys are equal.
        return Objects.equals(searchable, that.searchable) && Objects.equals(nested, that.nested);
    }

    @Override
    public int hashCode() {
        return Objects.hash(searchable, nested);
    }
}
