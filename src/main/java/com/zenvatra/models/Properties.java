package com.zenvatra.models;

import com.zenvatra.models.sanitizing.Sanitizable;
import com.zenvatra.soaas.common.ObjectsUtil;
import com.zenvatra.soaas.common.rdf.LiteralValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The properties of a {@link Shape}, name to property, in their declared order.
 */
public class Properties extends LinkedHashMap<String, PropertyShape>
        implements ContainedIn<Shape>, TrackedModel, Sanitizable {
    /**
     * Model names that a shape's lookup reaches through the vocab prefixed name instead.
     */
    public static final Set<String> PROPS_THAT_USE_VOCAB_PREFIX =
            Stream.concat(Stream.of(Shape.NAME_KEY), LiteralValue.PROPERTIES.stream()).collect(Collectors.toSet());

    private Shape containedIn;
    /**
     * This map starts untracked, so puts made while building a lookup record nothing.
     */
    private ModelTracker tracker = ModelTracker.notTracked();

    /**
     * Properties that record nothing, as used for lookups.
     */
    public Properties() {
    }

    /**
     * @param tracked whether a put records the name, so that the property is printed
     */
    public Properties(boolean tracked) {
        if (tracked) {
            tracker = ModelTracker.tracked();
        }
    }

    @Override
    public PropertyShape put(String name, PropertyShape property) {
        // The name is recorded before the put. Putting null forgets it.
        tracker.trackValue(name, property);
        return super.put(name, property);
    }

    /**
     * The key of the property that a name stands for: by key, by rdf property, or with the vocab prefix dropped;
     * else the name.
     */
    public String simplifyName(String name) {
        // A null name or an existing key comes back unchanged, and needs no schema.
        if (name == null || containsKey(name)) {
            return name;
        }
        // Without a containing shape and schema, only matches by rdf property apply.
        Optional<String> vocab = getSchema().flatMap(schema -> schema.getSpecialPrefixes().getVocabPrefix());
        // The first matching entry in declared order wins. Example: "voc:email" gives "email",
        // both as the prefixed key and when an entry's rdf property is "voc:email".
        return entrySet().stream()
                .filter(entry -> name.equals(entry.getValue().getRdfProp())
                        || vocab.map(prefix -> prefix + ":" + entry.getKey()).filter(name::equals).isPresent())
                .map(Map.Entry::getKey).findFirst().orElse(name);
    }

    /**
     * Points each property at this map, giving it its key as name when it has none.
     */
    public void fillInContainedIn() {
        forEach((name, property) -> {
            property.setContainedIn(this);
            // A name that is already set is kept. Only a missing name takes the key.
            property.setName(ObjectsUtil.getOrDefault(property.getName(), name));
        });
    }

    /**
     * Fills what each property leaves unset from the same-named definition (also under the vocab prefixed name),
     * and marks the literal ones. Adds no properties.
     *
     * @param definitions the definitions to take from, null for none
     * @param shape       the shape these properties belong to
     */
    public void expand(Properties definitions, ScalarTypes scalars, Shape shape, String vocabPrefix) {
        // This gives the map its shape, so getSchema can reach the schema through it.
        containedIn = shape;
        forEach((name, property) -> {
            if (definitions != null) {
                // The definition under the plain name is used first. The one under the vocab
                // prefixed name is only the fallback.
                property.fillUnsetFrom(ObjectsUtil.getOrDefault(definitions.get(name),
                        vocabPrefix == null ? null : definitions.get(vocabPrefix + ":" + name)));
            }
            // The literal flag is set after filling, so a range taken from a definition counts. An
            // unset range is literal.
            property.setLiteral(scalars.isScalar(property.getRange()));
        });
    }

    Optional<Schema> getSchema() {
        // This is empty when any link in the chain from map to shape to shapes to schema is
        // missing.
        return Optional.ofNullable(containedIn).map(Shape::getContainedIn).map(Shapes::getContainedIn);
    }

    @Override
    public Shape getContainedIn() {
        return containedIn;
    }

    public void setContainedIn(Shape containedIn) {
        this.containedIn = containedIn;
    }

    @Override
    public void startTracking() {
        // The same tracker object is kept. Every property currently in the map follows it.
        tracker = ModelTracker.enableTracking(tracker);
        values().forEach(PropertyShape::startTracking);
    }

    @Override
    public void stopTracking() {
        tracker = ModelTracker.disableTracking(tracker);
        values().forEach(PropertyShape::stopTracking);
    }

    @Override
    public void clearTrackedInformation() {
        tracker.clear();
        values().forEach(PropertyShape::clearTrackedInformation);
    }

    @Override
    public boolean isTracked(String modelId) {
        return tracker.isTracked(modelId);
    }

    /**
     * Renames the keys and names by the sanitized property names, and each range by the sanitized object ids.
     */
    @Override
    public void sanitize(Context context) {
        Map<String, String> names = context.getOrCreateSanitizedPropertiesNames();
        // The entries are copied before clearing, so the loop can read the old entries while
        // putting the renamed ones. Declared order is kept.
        Map<String, PropertyShape> properties = new LinkedHashMap<>(this);
        clear();
        properties.forEach((name, property) -> {
            property.setName(names.getOrDefault(property.getName(), property.getName()));
            // The range stays as it is when it is unset or is not a renamed object id.
            ObjectsUtil.setIfNotNull(() -> property.getRange() == null ? null
                    : context.getSanitizedObjectIds().get(property.getRange()), property::setRange);
            // When tracking is on, the renamed key is recorded.
            put(names.getOrDefault(name, name), property);
        });
    }
}
