package com.zenvatra.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The object types of a schema, id to {@link Shape}, in the schema root.
 */
public class Shapes extends LinkedHashMap<String, Shape> implements ContainedIn<Schema> {
    public static final Set<String> SYSTEM_SHAPES = Set.of("Object", "Nameable", "Literal");
    public static final Set<String> TYPES_THAT_NOT_INHERIT_OBJECT = Set.of("Literal");
    private static final String RDF_TYPE = "rdf:type";

    private final Schema containedIn;

    public Shapes(Schema schema) {
        this.containedIn = schema;
    }

    public static boolean isSystemShapeOrInterface(String id) {
        // Only the listed system ids count, "Literal" among them.
        return SYSTEM_SHAPES.contains(id);
    }

    /**
     * Registers the shape, which is then contained in these shapes.
     */
    @Override
    public Shape put(String id, Shape shape) {
        // The container is set here, so every registered shape can reach the schema.
        shape.setContainedIn(this);
        return super.put(id, shape);
    }

    @Override
    public Schema getContainedIn() {
        return containedIn;
    }

    /**
     * The id of the registered shape that a prefixed or full IRI name stands for, else the name.
     */
    public String simplifyTypeName(String name) {
        if (containsKey(name)) {
            return name;
        }
        Prefixes prefixes = containedIn.getPrefixes();
        String iri = prefixes.toIri(name);
        return keySet().stream().filter(id -> prefixes.toIri(id).equals(iri)).findFirst().orElse(name);
    }

    public Optional<Shape> resolveShape(String name) {
        return Optional.ofNullable(get(simplifyTypeName(name)));
    }

    /**
     * The type and all its ancestors.
     */
    public List<Shape> getHierarchy(String id) {
        Shape shape = get(id);
        if (shape == null) {
            // An unknown id gives an empty list, not an error.
            return List.of();
        }
        // distinct drops an ancestor reached along several paths. Parent ids that are not
        // registered are dropped.
        return Stream.concat(Stream.of(id), shape.forEachParent()).distinct().map(this::get)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * All descendants of the type.
     */
    public List<Shape> getSubTypes(String id) {
        // The type itself is left out even if it lists itself as a parent.
        return values().stream()
                .filter(shape -> !id.equals(shape.getId()) && shape.forEachParent().anyMatch(id::equals))
                .collect(Collectors.toList());
    }

    /**
     * The descendants of the type that are not abstract.
     */
    public List<Shape> getConcreteSubTypes(String id) {
        return getSubTypes(id).stream().filter(shape -> !shape.isAbstract()).collect(Collectors.toList());
    }

    /**
     * Parent id to its direct children.
     */
    public Map<String, List<Shape>> getParentToChildMapping() {
        Map<String, List<Shape>> mapping = new LinkedHashMap<>();
        // A shape with several parents appears under each of them, in registration order.
        values().forEach(shape -> shape.getInheritsAsList()
                .forEach(parent -> mapping.computeIfAbsent(parent, key -> new ArrayList<>()).add(shape)));
        return mapping;
    }

    /**
     * Expands the whole schema, parents before children: fills the defaults, merges each shape with its parents,
     * the global definitions and the system types, and collects all its properties. What it fills is not tracked.
     *
     * @param definitions the schema's global property definitions
     * @throws InvalidSchemaException when a shape inherits an undefined type
     */
    public void expand(Properties definitions, ScalarTypes scalars) {
        // The shared set makes each shape expand once, however many children reach it.
        Set<String> expanded = new HashSet<>();
        values().forEach(shape -> expand(shape, definitions, scalars, expanded));
    }

    private void expand(Shape shape, Properties definitions, ScalarTypes scalars, Set<String> expanded) {
        // The shape is marked before its parents expand, so an inheritance cycle stops here
        // instead of recursing.
        if (!expanded.add(shape.getId())) {
            return;
        }
        List<Shape> parents = shape.getParents().collect(Collectors.toList());
        // Parents are expanded first, so their collected properties exist when they are merged
        // below.
        parents.forEach(parent -> expand(parent, definitions, scalars, expanded));
        // Defaults filled from here on are not recorded, so printing shows only the values the
        // user set.
        shape.stopTracking();
        if (shape.getTypeProp() == null) {
            shape.setTypeProp(RDF_TYPE);
        }
        if (shape.getAccessMode() == null) {
            shape.setAccess(null);
        }
        // Only the first parent is handed to the shape's own expansion. The properties of all
        // parents are merged below.
        shape.expand(parents.isEmpty() ? null : parents.get(0), definitions, scalars, this);
        Properties allProperties = new Properties();
        allProperties.putAll(shape.getProps());
        // The shape's own properties go in first, then each parent's in order, through
        // putIfAbsent. So an own property wins, and an earlier parent wins over a later one. Null
        // collections are skipped.
        parents.stream().map(Shape::getAllProperties).filter(Objects::nonNull)
                .forEach(inherited -> inherited.forEach(allProperties::putIfAbsent));
        shape.setAllProperties(allProperties);
        // Tracking resumes, so later changes by the user are recorded.
        shape.startTracking();
    }
}
