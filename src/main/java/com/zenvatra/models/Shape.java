package com.zenvatra.models;

import com.zenvatra.models.sanitizing.Sanitizable;
import com.zenvatra.models.sanitizing.SchemaSanitizerUtils;
import com.zenvatra.models.search.SearchConfig;
import com.zenvatra.models.templates.Template;
import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;
import com.zenvatra.soaas.common.ObjectsUtil;
import com.zenvatra.soaas.common.SparqlUtil;
import com.zenvatra.soaas.common.StringManipulation;
import com.zenvatra.soaas.common.rdf.LiteralValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A type definition in the schema. Setters record values in a ModelTracker so that toYaml prints
 * only the fields that were given. Derived values (GraphQL name, IRIs, hierarchy check, union
 * members) are cached and reset only by specific setters.
 */
public class Shape implements ContainedIn<Shapes>, TrackedModel, YamlRepresentable, Sanitizable {
    public static final String LABEL_KEY = "label";
    public static final String DESCR_KEY = "descr";
    public static final String INHERITS_KEY = "inherits";
    public static final String REGEX_KEY = "regex";
    public static final String REGEX_FLAGS_KEY = "regexFlags";
    public static final String PREFIX_KEY = "prefix";
    public static final String PATTERN_KEY = "pattern";
    public static final String KIND_KEY = "kind";
    public static final String TYPE_KEY = "type";
    public static final String TYPE_PROP_KEY = "typeProp";
    public static final String NAME_KEY = "name";
    public static final String EXTEND_KEY = "extend";
    public static final String CONSTRAINTS_KEY = "constraints";
    public static final String CLOSED_KEY = "closed";
    public static final String SEARCH_KEY = "search";
    public static final String SPARQL_FEDERATION_SERVICE_KEY = "sparqlFederatedService";
    public static final String META_KEY = "meta";
    public static final String ACCESS_KEY = "access";
    public static final String UNION_OF_KEY = "unionOf";
    private String id;
    private String graphqlId;
    private String fullIriId;
    private String shortIriId;
    private String label;
    private String descr;
    private Object inherits;
    private String regex;
    private String regexFlags;
    private String prefix;
    private String kind;
    private Object type;
    private String typeProp;
    private String typePropIri;
    private Template typePropTemplate;
    private Boolean ignoredType;
    private String name;
    private String nameIri;
    private Template nameTemplate;
    private String pattern;
    private List<String> constraints;
    private Boolean closed;
    private Boolean extend;
    private Properties props;
    private Properties allProperties; // the full properties list, including all inherited once
    private Boolean synthetic = Boolean.FALSE;

    private TypeAccessMode access;
    private SearchConfig search;
    private String sparqlFederatedService;
    private List<String> unionOf;//list of class names
    private List<Shape> unionOfShapes;//to be lazy initialized
    private Map<String, Object> meta = Collections.emptyMap();

    private String serviceAddress;

    private Boolean invalidHierarchy;//so we only check hierarchy once

    private Properties propertiesLookup;

    private Shapes containedIn;

    private ModelTracker tracker = ModelTracker.notTracked();

    public Shape() {
        this.tracker = ModelTracker.tracked();
    }

    /**
     * Keeps the not-tracked tracker, so setters on this instance record nothing; the no-arg
     * constructor tracks instead.
     */
    public Shape(boolean noProps) {
    }

    public String getId() {
        return id;
    }

    /**
     * The cached GraphQL name and IRIs derive from the id, so they are cleared here.
     */
    public void setId(String id) {
        this.id = id;
        this.graphqlId = null;
        this.fullIriId = null;
        this.shortIriId = null;
    }

    public String asGraphQl() {
        if (graphqlId == null) {
            if (Shapes.isSystemShapeOrInterface(this.getId())) {
                // system shapes and interfaces are converted directly and not cached
                return StringManipulation.toGraphQlModelName(this.getId());
            }
            // Needs the container and the schema above it. The result is cached until setId.
            graphqlId = StringManipulation.toGraphQlModelName(
                    this.getContainedIn().getContainedIn().getPrefixes().toName(this.getId())
            );
        }
        return graphqlId;
    }

    public String asIri() {
        if (fullIriId == null) {
            fullIriId = this.getContainedIn().getContainedIn().getPrefixes().toIri(this.getId());
        }
        return fullIriId;
    }

    public String asShortIri() {
        if (shortIriId == null) {
            shortIriId = this.getContainedIn().getContainedIn().getPrefixes().toShortIri(this.getId());
        }
        return shortIriId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        tracker.trackValue(LABEL_KEY, label);
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
        tracker.trackValue(DESCR_KEY, descr);
    }

    public Object getInherits() {
        return inherits;
    }

    /**
     * {@link Shape#inherits} is serialized as a list of strings (YAML sequence) if its size is more than 1 or a
     * single string (YAML scalar) if its size is less than or equal to 1.
     */
    public void setInherits(Object inherits) {
        // Afterwards inherits is null or a List of strings, which getInheritsAsList casts to.
        // Elements are turned into strings and simplified through the container when there is one.
        // Duplicates are removed in first-seen order, so ["A", "A"] becomes ["A"]. An empty
        // collection becomes null.
        if (inherits instanceof String) {
            //noinspection unchecked
            inherits = Collections.singletonList(simplifyTypeName((String) inherits));
        } else if (inherits instanceof Collection) {
            if (((Collection<?>) inherits).isEmpty()) {
                inherits = null;
            } else {
                //noinspection unchecked
                inherits = ((Collection<Object>) inherits).stream().map(Object::toString)
                        .map(this::simplifyTypeName).distinct().collect(Collectors.toList());

            }
        } else {
            if (inherits != null) {
                throw new InvalidSchemaException("inherits could be only string or list of string");
            }
        }
        this.inherits = inherits;
        tracker.trackValue(INHERITS_KEY, inherits);
        // The cached hierarchy check depends on inherits.
        invalidHierarchy = null;
    }

    private String simplifyTypeName(String value) {
        // Before the shape is placed in a container, names are kept exactly as given.
        if (containedIn == null) {
            return value;
        }
        return containedIn.simplifyTypeName(value);
    }

    @SuppressWarnings("unchecked")
    public List<String> getInheritsAsList() {
        if (inherits == null) {
            return Collections.emptyList();
        }
        return (List<String>) inherits;
    }

    public Stream<Shape> getSuperTypes() {
        // Unlike getParents, undefined parent ids are skipped silently here.
        return getInheritsAsList().stream().map(getContainedIn()::get)
                .filter(Objects::nonNull);
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
        tracker.trackValue(REGEX_KEY, regex);
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        tracker.trackValue(PREFIX_KEY, prefix);
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
        tracker.trackValue(KIND_KEY, kind);
    }

    public Object getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public List<String> getTypeAsList() {
        if (type == null) {
            return Collections.emptyList();
        }
        return (List<String>) type;
    }

    /**
     * A List is stored as given, without copying or checking its elements. A String becomes a
     * one-element list and null an empty list, so getTypeAsList never sees a bare String.
     */
    public void setType(Object type) {
        if (type instanceof List) {
            this.type = type;
        } else if (type instanceof String) {
            //noinspection unchecked
            this.type = Collections.singletonList(type);
        } else if (null == type) {
            //noinspection unchecked
            this.type = Collections.emptyList();
        } else {
            throw new IllegalArgumentException(
                    String.format("The type of shape %s is an illegal value: %s", id, type));
        }
        // an explicitly given but empty type is tracked as null
        tracker.trackValue(TYPE_KEY, type != null && getTypeAsList().isEmpty() ? null : type);
    }

    public String getTypeProp() {
        return typeProp;
    }

    /**
     * sets the typeProp, also initializes the ignoredType field, if the typeProp was not loaded from yaml
     */
    public void setTypeProp(String typeProp) {
        this.typeProp = typeProp;
        // ignoredType is derived only while TYPE_PROP_KEY is not yet tracked. Once typeProp is
        // tracked, later edits leave ignoredType unchanged. "none" matches case-insensitively.
        if (!tracker.isTracked(TYPE_PROP_KEY)) {
            ignoredType = "none".equalsIgnoreCase(typeProp);
        }
        tracker.trackValue(TYPE_PROP_KEY, typeProp);
    }

    /**
     * resolves full iri based on the prefixes
     */
    public String getTypePropIri() {
        resolveTypePropIri();
        return typePropIri;
    }

    /**
     * ignoredType is null until setTypeProp has run at least once; unboxing it requires that call
     * first. toYaml, isMutable and union expansion read it.
     */
    public boolean isIgnoredType() {
        return ignoredType;
    }

    public boolean isTypePropRdfType() {
        // Compared with the short form "rdf:type". Every ancestor must match as well, and
        // getParents throws if a parent id is undefined.
        boolean isRdfType = "rdf:type".equals(getTypePropIri());
        if (!isRdfType) {
            return false;
        }
        return getParents().allMatch(Shape::isTypePropRdfType);
    }

    public Stream<Shape> getParents() {
        if (getInherits() == null) {
            return Stream.empty();
        }
        // The stream is lazy: an undefined parent id throws only when the stream reaches it.
        return getInheritsAsList().stream()
                .map(parentId -> {
                    Shape parent = getContainedIn().get(parentId);
                    if (parent == null) {
                        throw new InvalidSchemaException(
                                ErrorMessages.get("undefined.referenced.type", getId(), parentId));
                    }
                    return parent;
                });
    }

    public String getName() {
        return name;
    }

    /**
     * Sets the name, use the props object if present to  reverse lookup name and replace prefix written in name
     */
    public void setName(String name) {
        // Simplification needs props, so a name set before the props is stored as given.
        if (null != props) {
            name = props.simplifyName(name);
        }
        this.name = name;
        tracker.trackValue(NAME_KEY, name);
    }

    public boolean isNameLiteral() {
        if (name == null) {
            return false;
        }
        // Throws when name refers to a property this shape does not have.
        return getProperty(name).orElseThrow(() -> new InvalidSchemaException(
                "name points to a non-existing prop: " + name)).isLiteral();
    }

    public Boolean isExtend() {
        return extend;
    }

    public void setExtend(Boolean extend) {
        this.extend = extend;
        tracker.trackValue(EXTEND_KEY, extend);
    }

    public String getSparqlFederatedService() {
        return sparqlFederatedService;
    }

    /**
     * Sets the SPARQL federation service address.
     */
    public void setSparqlFederatedService(String sparqlFederatedService) {
        this.sparqlFederatedService = sparqlFederatedService;
        tracker.trackValue(SPARQL_FEDERATION_SERVICE_KEY, sparqlFederatedService);
    }

    /**
     * Gets the service address.
     */
    public String getServiceAddress() {
        return serviceAddress;
    }

    /**
     * Resolve a common service address, which can be used across all returned implementing types
     * Note: this method will only be relevant on abstract types
     *
     * @return empty optional if there is no serviceAddress set on this class or if resolving from subTypes the
     * subtypes have different addresses or a concrete subtype does not have an address set on class level
     */
    public Optional<String> resolveCommonServiceAddress() {
        // An address set on this shape wins, whatever its kind.
        if (serviceAddress != null) {
            return Optional.of(serviceAddress);
        }
        if (isAbstract() && containedIn != null) {
            // "NO_SERVICE" marks a concrete subtype without an address. Subtypes with a, a give a.
            // Subtypes with a and none, or with a and b, give empty. No concrete subtypes give an
            // empty set, so also empty. A subtype whose address is literally "NO_SERVICE" counts
            // as having none.
            Set<String> distinctServices = getConcreteSubTypes().stream()
                    .map(subType -> Objects.toString(subType.getServiceAddress(), "NO_SERVICE"))
                    .collect(Collectors.toSet());

            if (!distinctServices.contains("NO_SERVICE") && distinctServices.size() == 1) {
                return Optional.of(distinctServices.iterator().next());
            }
        }
        return Optional.empty();

    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    /**
     * Returns the metadata of this type.
     */
    public Map<String, Object> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, Object> meta) {
        this.meta = meta;
        tracker.trackValue(META_KEY, meta);
    }

    /**
     * resolves the iri of the name property
     */
    public String getNameIri() {
        // The plain name "name" is resolved through the prefixes directly instead of through a
        // property. Either way the result is cached in nameIri, and setName does not clear it.
        if ("name".equals(name) && nameIri == null) {
            //if the name field is 'name' that is short IRI in rdf
            nameIri = getContainedIn().getContainedIn().getPrefixes().toShortIri(name);
        } else {
            resolveNameIri();
        }
        return nameIri;
    }

    public void setNameIri(String nameIri) {
        this.nameIri = nameIri;
    }

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        this.props = props;
    }

    /**
     * Add single property at the end of the properties collection and do not fail
     * if there already is property with same name.
     *
     * @param propertyShape the property to be added
     * @return self so this method calls can be chained
     */
    public Shape addProperty(PropertyShape propertyShape) {
        // props.put replaces any property with the same name. allProperties is updated only once
        // it has been computed; before that, only props and the lookup receive the property.
        if (props == null) {
            props = new Properties(true);
            props.setContainedIn(this);
        }
        props.put(propertyShape.getName(), propertyShape);
        propertyShape.setContainedIn(props);

        // register the property in all properties and the lookup so getProperty(propName) finds it
        if (allProperties != null) {
            getAllProperties().put(propertyShape.getName(), propertyShape);
        }
        if (propertiesLookup == null) {
            propertiesLookup = new Properties();
        }
        fillInPropertyLookup(propertyShape);

        return this;
    }

    /**
     * Return all properties including properties from inherited shapes.
     */
    public Properties getAllProperties() {
        return allProperties;
    }

    public Stream<PropertyShape> getOwnSearchableProperties() {
        // Own properties are those that no direct parent finds through getProperty, which also
        // searches the parent's inherited properties. Requires allProperties to be set.
        List<Shape> parents = getParents().collect(Collectors.toList());

        return getAllProperties().entrySet().stream()
                .filter(entry -> parents.isEmpty() ||
                        parents.stream().noneMatch(parent -> parent.getProperty(entry.getKey()).isPresent()))
                .map(Map.Entry::getValue)
                .filter(PropertyShape::isSearchable)
                .filter(PropertyShape::isTripleSelection);
    }

    public void setAllProperties(Properties allProperties) {
        // The lookup is rebuilt from scratch, so keys that addProperty added for properties
        // missing from allProperties are dropped. putAll registers the plain names, then
        // fillInPropertyLookup adds the alternate keys.
        this.allProperties = allProperties;
        propertiesLookup = new Properties();
        propertiesLookup.putAll(allProperties);
        for (PropertyShape ps : allProperties.values()) {
            fillInPropertyLookup(ps);
        }
        // replace own property shapes with the matching entries from all properties
        for (String key : props.keySet()) {
            if (allProperties.containsKey(key)) {
                // Afterwards props and allProperties hold the same PropertyShape instances for
                // shared names, so a change made through either map is seen in both. props must
                // already be set.
                props.put(key, allProperties.get(key));
            }
        }
    }

    private void fillInPropertyLookup(PropertyShape ps) {
        // finding by name is needed during properties expansion
        propertiesLookup.put(ps.getName(), ps);
        // An InvalidSchemaException from any step below keeps only the keys already added; the
        // plain name key is always in place by then.
        try {
            // this will lookup the rdf prop if specified
            String rdfProperty = ps.getRdfProperty();
            propertiesLookup.put(rdfProperty, ps);
            // searching by rdf prop and other IRIs is used in search query construction,
            // exposed api values are treated always as local names or short predicate IRIs (prefixed)
            // however, sparql templates can be used as rdf property,
            // if this is the case they should be added as is
            if (this.getContainedIn() != null && this.getContainedIn().getContainedIn() != null) {
                Prefixes prefixes = this.getContainedIn().getContainedIn().getPrefixes();
                if (!SparqlUtil.isSparqlTemplate(rdfProperty)) {
                    propertiesLookup.put(prefixes.toIri(rdfProperty), ps);
                }
                // additionally add GraphQL and GraphQL model variants of the API field name
                String gqlName = ps.asGraphQl();
                propertiesLookup.put(gqlName, ps);
                propertiesLookup.put(prefixes.nameToShortIri(gqlName), ps);
                // at last add the short IRI for the model definition name
                String modelKey = prefixes.toModelShortIri(gqlName);
                if (!Properties.PROPS_THAT_USE_VOCAB_PREFIX.contains(modelKey)) {
                    propertiesLookup.put(modelKey, ps);
                }
            }
        } catch (InvalidSchemaException e) {
            // this is only an extra, silently drop the names lookup on errors
        }
    }

    public void setContainedIn(Shapes shapes) {
        this.containedIn = shapes;
        this.invalidHierarchy = null;//on parent shapes set this won't be valid anymore
    }

    /**
     * Returns property by name.
     * If parameter is full iri looks up property with this rdf or full iri. If not looks up by property id
     * The lookup supports two forms, rdf properties in the full rdf iri form as well as short names with configured
     * prefixes
     * If property had rdf resource in it, the prefix needs to be registered and you can use it the same way,
     * for example:
     *
     * <pre>{@code
     * getProperty("rdfs:label").get() === getProperty("label");
     * }</pre>
     *
     * @param propertyName name or iri
     * @return the property
     */
    @SuppressWarnings("NullAway")
    public Optional<PropertyShape> getProperty(String propertyName) {
        // propertiesLookup is created only by addProperty or setAllProperties, so one of them must
        // have run before any lookup.
        PropertyShape value = propertiesLookup.get(propertyName);
        // Fallback for literal property names and "name". When the plain key is absent, the lookup
        // is retried with the vocab prefix, so "name" with vocab prefix "voc" becomes "voc:name".
        // Without a vocab prefix the retry uses the same key. The Literal shape itself never takes
        // this path.
        if (value == null && !"Literal".equals(getId()) &&
                (LiteralValue.PROPERTIES.contains(propertyName) || NAME_KEY.equals(propertyName))) {
            SpecialPrefixes specialPrefixes = getContainedIn().getContainedIn().getSpecialPrefixes();
            value = propertiesLookup.get(
                    specialPrefixes.getVocabPrefix().map(vocab -> vocab + ":" + propertyName).orElse(propertyName));
        }
        //noinspection DataFlowIssue
        return Optional.ofNullable(value);
    }

    /**
     * Return a config for a property or fail with an exception if not found.
     */
    public PropertyShape getPropertyOrFail(String propertyName) throws InvalidSchemaException {
        // Unlike getProperty, there is no vocab-prefix retry, so "name" fails here when it is
        // stored only under its prefixed key.
        PropertyShape propertyShape = propertiesLookup.get(propertyName);
        if (propertyShape == null) {
            throw InvalidSchemaException.propertyNotFound(propertyName, getId());
        }
        return propertyShape;
    }

    public Map<String, PropertyShape> getPropertyRepresentationInSubTypes(String name) {
        // Only abstract shapes report overrides. The result maps each subtype id to that subtype's
        // own property; Collectors.toMap throws if two subtypes share an id.
        if (!isAbstract()) {
            return Collections.emptyMap();
        }
        Optional<PropertyShape> localProperty = getProperty(name);
        if (!localProperty.isPresent()) {
            return Collections.emptyMap();
        }
        Collection<Shape> subTypes = getSubTypes();
        PropertyShape property = localProperty.get();
        return subTypes.stream()
                .filter(subType -> Shape.isPropertyOverridden(subType, property))
                .collect(Collectors.toMap(
                        Shape::getId,
                        subType -> subType.getProps().get(property.getName())));
    }

    /**
     * This will check if a shape overrides the parent property only if it is defined.
     * If a shape does not override anything there will be no property or the same rdfProperty in the parent and
     * sub type.
     */
    public static boolean isPropertyOverridden(Shape shape, PropertyShape property) {
        // Only the shape's own props are checked, not inherited ones. Only an explicitly tracked
        // rdfProp that differs in absolute form counts as an override.
        PropertyShape localProperty = shape.getProps().get(property.getName());
        if (localProperty == null) {
            return false;
        }
        return localProperty.isTracked("rdfProp") &&
                !Objects.equals(localProperty.getAsAbsoluteRdfProp(), property.getAsAbsoluteRdfProp());
    }

    public boolean isAbstract() {
        return "abstract".equals(kind);
    }


    /**
     * Return all non abstract subtypes(deeply)
     */
    public Collection<Shape> getConcreteSubTypes() {
        // A union answers with its expanded members instead of its hierarchy subtypes.
        return this.isUnion() ? getUnionOfShapes() : containedIn.getConcreteSubTypes(getId());
    }

    public Collection<Shape> getSubTypes() {
        return containedIn.getSubTypes(getId());
    }

    public boolean isParentOf(String type) {
        // Only abstract shapes count as parents here.
        return isAbstract() && getSubTypes().stream()
                .anyMatch(subType -> subType.getId().equals(type));
    }


    /**
     * Compares the configured fields only. Derived IRIs, allProperties, the lookup, the container,
     * synthetic, serviceAddress and tracking state are ignored, and hashCode uses the same fields.
     * The fields are mutable, so a Shape used as a map key must not change.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Shape)) {
            return false;
        }
        final Shape shape = (Shape) o;
        return Objects.equals(getId(), shape.getId())
                && Objects.equals(getLabel(), shape.getLabel())
                && Objects.equals(getDescr(), shape.getDescr())
                && Objects.equals(getInherits(), shape.getInherits())
                && Objects.equals(getRegex(), shape.getRegex())
                && Objects.equals(getRegexFlags(), shape.getRegexFlags())
                && Objects.equals(getPrefix(), shape.getPrefix())
                && Objects.equals(getKind(), shape.getKind())
                && Objects.equals(getType(), shape.getType())
                && Objects.equals(getTypeProp(), shape.getTypeProp())
                && Objects.equals(getName(), shape.getName())
                && Objects.equals(getPattern(), shape.getPattern())
                && Objects.equals(isExtend(), shape.isExtend())
                && Objects.equals(getProps(), shape.getProps())
                && Objects.equals(getConstraints(), shape.getConstraints())
                && Objects.equals(isClosed(), shape.isClosed())
                && Objects.equals(getSearch(), shape.getSearch())
                && Objects.equals(getSparqlFederatedService(), shape.getSparqlFederatedService()) &&
                Objects.equals(getMeta(), shape.getMeta())
                && Objects.equals(getAccess(), shape.getAccess()) &&
                Objects.equals(getUnionOfAsList(), shape.getUnionOfAsList());

    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getLabel(), getDescr(), getInherits(), getRegex(), getRegexFlags(), getPrefix(),
                getKind(), getType(), getTypeProp(), getName(), getPattern(), isExtend(), getProps(), getConstraints(),
                isClosed(),
                getSearch(), getSparqlFederatedService(), getMeta(), getAccess(), getUnionOfAsList());

    }

    @Override
    public String toString() {
        return "Shape [id=" + id + ", label=" + label + ", descr=" + descr + ", inherits=" + inherits + ", regex="
                + regex + ", regexFlags=" + regexFlags + ", prefix=" + prefix + ", kind=" + kind + ", unionOf=" +
                unionOf + ", pattern=" + pattern
                + ", constraints=" + constraints + ", type=" + type + ", typeProp=" + typeProp + ", typePropIri="
                + typePropIri + ", name=" + name + ", nameIri=" + nameIri
                + ", extend=" + extend + ", closed=" + closed + ", search=" + search + ", sparqlFederatedService=" +
                sparqlFederatedService + ", meta=" + meta
                + ", access=" + access
                + ", props=" + props + ", allProperties=" + allProperties + "]";
    }

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        final int shapeIdPrintLevel = 1;
        final int characteristicsPrintLevel = shapeIdPrintLevel + 2;
        // The id sits at level 1 and characteristics two levels deeper, at 3. Props are nested a
        // further 2 below the props field. A field is written only when tracked. An ignored type
        // prints typeProp as "none". access is left out when it is DEFAULT, even if tracked.
        return new YamlPrinter(configuration)
                .addField(id, shapeIdPrintLevel)
                .addString(LABEL_KEY, label, characteristicsPrintLevel, tracker::isTracked)
                .addString(NAME_KEY, name, characteristicsPrintLevel, tracker::isTracked)
                .addString(INHERITS_KEY, getInheritsInYaml(), characteristicsPrintLevel, tracker::isTracked)
                .addString(UNION_OF_KEY, getUnionOfAsList(), characteristicsPrintLevel, tracker::isTracked)
                .addString(REGEX_KEY, regex, characteristicsPrintLevel, tracker::isTracked)
                .addString(REGEX_FLAGS_KEY, regexFlags, characteristicsPrintLevel, tracker::isTracked)
                .addString(PREFIX_KEY, prefix, characteristicsPrintLevel, tracker::isTracked)
                .addString(PATTERN_KEY, pattern, characteristicsPrintLevel, tracker::isTracked)
                .addString(KIND_KEY, kind, characteristicsPrintLevel, tracker::isTracked)
                .addArray(TYPE_KEY, getTypeAsList(), characteristicsPrintLevel, tracker::isTracked)
                .addString(TYPE_PROP_KEY, isIgnoredType() ? "none" : typeProp, characteristicsPrintLevel,
                        tracker::isTracked)
                .addString(DESCR_KEY, descr, characteristicsPrintLevel, tracker::isTracked)
                .addString(EXTEND_KEY, extend, characteristicsPrintLevel, tracker::isTracked)
                .addString(CONSTRAINTS_KEY, constraints, characteristicsPrintLevel, tracker::isTracked)
                .addString(CLOSED_KEY, closed, characteristicsPrintLevel, tracker::isTracked)
                .addString(SEARCH_KEY, search, characteristicsPrintLevel, tracker::isTracked)
                .addString(META_KEY, meta, characteristicsPrintLevel, tracker::isTracked)
                .addString(ACCESS_KEY, access, characteristicsPrintLevel,
                        key -> access != TypeAccessMode.DEFAULT && tracker.isTracked(key))
                .addString(SPARQL_FEDERATION_SERVICE_KEY, sparqlFederatedService, characteristicsPrintLevel,
                        tracker::isTracked)
                .addField("props", characteristicsPrintLevel)
                .addWithIndent(2, printProps())
                .asString();
    }

    /**
     * A one-element list prints as a scalar and a longer list as a sequence, so ["A"] prints as A
     * and ["A", "B"] as a list. Null prints nothing.
     */
    private Object getInheritsInYaml() {
        if (inherits == null) {
            return null;
        }
        if (inherits instanceof String) {
            return inherits;
        }
        if (inherits instanceof Collection) {
            if (((Collection<?>) inherits).isEmpty()) {
                return null;
            }
            if (((Collection<?>) inherits).size() == 1) {
                return ((Collection<?>) inherits).iterator().next();
            }
        }
        return inherits;
    }

    private Consumer<YamlPrinter> printProps() {
        // Only props tracked by the Properties collection are printed.
        return printer -> printer.addMapValues(props, prop -> props.isTracked(prop.getName()));
    }

    /**
     * Expand the type by referencing parent type. The expansion merges {@link PropertyShape}.
     * Any missing defaults are filled.
     */
    void expand(Shape parentShape, Properties properties, ScalarTypes scalars, Shapes shapes) {
        // The container is set first, because name simplification, the vocab prefix and the Object
        // and Nameable lookups below all go through it.
        setContainedIn(shapes);
        if (parentShape != null) {
            // Name and pattern come from the parent only when this shape has none of its own.
            setName(ObjectsUtil.getOrDefault(getName(), parentShape.getName()));
            setPattern(ObjectsUtil.getOrDefault(getPattern(), parentShape.getPattern()));
            mergeMeta(parentShape);
        }
        if (unionOf != null && !unionOf.isEmpty()) {
            // A blank kind counts as absent, so unionOf with kind "  " becomes "union". Any other
            // explicit kind is kept.
            setKind(ObjectsUtil.getOrDefault(StringUtils.trimToNull(getKind()), "union"));
        }
        if (props == null) {
            props = new Properties(true);
        }
        props.fillInContainedIn();
        props.expand(properties, scalars, this, containedIn.getContainedIn()
                .getSpecialPrefixes().getVocabPrefix().orElse(null));
        if (parentShape != null) {
            expandParentProperties(parentShape, scalars);
            // Object and Nameable props are added only to shapes with a parent, and only when that
            // parent's id is not in TYPES_THAT_NOT_INHERIT_OBJECT.
            if (!Shapes.TYPES_THAT_NOT_INHERIT_OBJECT.contains(parentShape.getId())) {
                // we want Object and Nameable props even it is not set in the parent
                Shape object = containedIn.get("Object");
                if (object != null) {
                    props.expand(object.getProps(), scalars, this, containedIn.getContainedIn()
                            .getSpecialPrefixes().getVocabPrefix().orElse(null));
                }
                Shape nameable = containedIn.get("Nameable");
                if (nameable != null) {
                    props.expand(nameable.getProps(), scalars, this, containedIn.getContainedIn()
                            .getSpecialPrefixes().getVocabPrefix().orElse(null));
                }
            }
        }
        // After expansion neither flag is null.
        extend = ObjectsUtil.getOrDefault(extend, Boolean.FALSE);
        synthetic = ObjectsUtil.getOrDefault(synthetic, Boolean.FALSE);
    }

    /**
     * The walk starts at the parent's own parents, so the props merged here are those of the
     * parent's ancestors, in walk order.
     */
    private void expandParentProperties(Shape parent, ScalarTypes scalars) {
        parent.forEachParentShape()
                .forEach(distParentShape ->
                        props.expand(distParentShape.getProps(), scalars, this,
                                containedIn.getContainedIn().getSpecialPrefixes().getVocabPrefix().orElse(null)));
    }

    /**
     * This walks the hierarchy of this type preserving the order of parents and skipping invalid ones
     */
    public Stream<String> forEachParent() {
        return forEachParent(new HashSet<>());
    }

    /**
     * This walks the hierarchy of this type preserving the order of parents and skipping invalid ones
     */
    private Stream<String> forEachParent(Set<String> visited) {
        // Emits the direct parent ids first, then each not-yet-visited parent's ancestors, with
        // duplicates removed. Unknown ids are still emitted; they are only not descended into. The
        // visited set never holds this shape's own id, so in a cycle where A inherits B and B
        // inherits A, walking from A yields B, A. The stream is lazy and the shared set fills
        // while it is consumed.
        return Stream.concat(getInheritsAsList().stream(), getInheritsAsList().stream()
                .filter(visited::add)
                .map(getContainedIn()::get)
                .filter(Objects::nonNull)
                .flatMap(parent -> parent.forEachParent(visited))).distinct();
    }

    /**
     * This walks the hierarchy of this type preserving the order of parents and skipping invalid ones
     */
    public void forEachParent(Consumer<Shape> parentConsumer) {
        forEachParentShape().forEach(parentConsumer);
    }

    /**
     * This walks the hierarchy of this type preserving the order of parents and skipping invalid ones
     */
    public Stream<Shape> forEachParentShape() {
        return forEachParentShape(new HashSet<>());
    }

    /**
     * Same walk as forEachParent(Set), but over shapes. Because it goes through getParents, an
     * undefined parent id throws InvalidSchemaException when the stream is consumed instead of
     * being skipped. Example: C inherits B and B inherits A gives B, A.
     */
    private Stream<Shape> forEachParentShape(Set<String> visited) {
        return Stream.concat(getParents(), getParents()
                .filter(parent -> visited.add(parent.getId()))
                .flatMap(parent -> parent.forEachParentShape(visited))).distinct();
    }

    /**
     * Merge meta with parent meta. if meta is not changed, we put parent meta in it, if it is changed, we add
     * parent meta to it.
     */
    private void mergeMeta(Shape parentShape) {
        // Parent entries come first and keys defined by the child override them. Example: parent
        // {a: 1, b: 2} and child {b: 3} give {a: 1, b: 3}. With an empty parent meta the child's
        // map is kept and nothing is re-tracked.
        if (!parentShape.getMeta().isEmpty()) {
            Map<String, Object> combined = new LinkedHashMap<>();
            combined.putAll(parentShape.getMeta());
            combined.putAll(getMeta());

            setMeta(combined);
        }
    }

    @Override
    public Shapes getContainedIn() {
        return containedIn;
    }

    public boolean isSubClassOf(String parent) {
        return getContainedIn()
                .getHierarchy(getId())
                .stream()
                .map(Shape::getId)
                .anyMatch(parent::equals);
    }

    /**
     * checks if the hierarchy of this type is valid directed hierarchy
     */
    public boolean isHierarchyInvalid() {
        // Cached until setInherits or setContainedIn runs on this shape. Changing a parent's
        // inherits does not reset it.
        if (invalidHierarchy == null) {
            invalidHierarchy = isHierarchyInvalid(getContainedIn());
        }
        return invalidHierarchy;
    }

    private boolean isHierarchyInvalid(Shapes containedIn) {
        // this is an implementation of DFS to check for cycle in directed graph
        Set<String> visited = new HashSet<>();
        Set<String> visiting = new HashSet<>();
        return hasLoopDfs(getId(), containedIn, visited, visiting);
    }

    private boolean hasLoopDfs(String type, Shapes containedIn, Set<String> visited,
                               Set<String> visiting) {
        // visited marks every id ever entered. visiting holds the ids on the current path, and
        // meeting one of them again is a cycle. Example: A inherits B and B inherits A finds A in
        // visiting while at B. In a diamond where B and C both inherit D, D is reached a second
        // time only as visited, which is not a cycle.
        visited.add(type);
        visiting.add(type);
        Shape currentType = containedIn.get(type);
        if (currentType == null) {
            // an unknown type makes the hierarchy invalid
            return true;
        }
        for (String parent : currentType.getInheritsAsList()) {
            if (!visited.contains(parent)) {
                if (hasLoopDfs(parent, containedIn, visited, visiting)) {
                    return true;
                }
            } else if (visiting.contains(parent)) {
                return true;
            }
        }
        // The path entry is removed only on a clean exit; after an early true both sets are
        // discarded anyway.
        visiting.remove(type);
        return false;
    }

    @Override
    public void startTracking() {
        this.tracker = ModelTracker.enableTracking(this.tracker);
        if (props != null) {
            props.startTracking();
        }
        if (null != search) {
            search.startTracking();
        }
    }

    @Override
    public void stopTracking() {
        this.tracker = ModelTracker.disableTracking(this.tracker);
        if (props != null) {
            props.stopTracking();
        }
        if (null != search) {
            search.stopTracking();
        }
    }

    @Override
    public void clearTrackedInformation() {
        this.tracker.clear();
        if (props != null) {
            props.clearTrackedInformation();
        }
        if (null != search) {
            search.clearTrackedInformation();
        }
    }

    @Override
    public boolean isTracked(String modelId) {
        return this.tracker.isTracked(modelId);
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
        tracker.trackValue(PATTERN_KEY, pattern);
    }

    private void resolveNameIri() {
        initRdfPropertyForProperty(nameIri, this::setNameIri, name);
    }

    private void resolveTypePropIri() {
        initRdfPropertyForProperty(typePropIri, this::setTypePropIri, typeProp);
    }

    private void initRdfPropertyForProperty(String currentValue, Consumer<String> setter, String propName) {
        // Resolves once; a cached value is not recomputed, even after the source name changes.
        // Order of sources: the matching property's rdf property, then a short IRI from the
        // prefixes, then a SPARQL template kept as is.
        if (currentValue != null || propName == null) {
            return;
        }
        Optional<PropertyShape> propShape = getProperty(propName);
        String value;
        if (propShape.isPresent()) {
            value = propShape.get().getRdfProperty();
        } else if (!SparqlUtil.isSparqlTemplate(propName)) {
            value = this.getContainedIn().getContainedIn().getPrefixes().toShortIri(propName);
        } else {
            value = propName;
        }
        setter.accept(value);
    }

    /**
     * Checks if we can edit instances, this is if they are not readonly them self, or their parents are if hasType
     * property is ignored we are mutable if parent is mutable, otherwise we are. This is because we are ignoring the
     * type so we have no type to edit through.
     */
    public boolean isMutable() {
        // Synthetic shapes, SPARQL-template type properties and federated shapes are never
        // mutable. The recursion through parents below assumes an acyclic hierarchy.
        if (Boolean.TRUE.equals(isSynthetic()) || SparqlUtil.isSparqlTemplate(getTypePropIri()) ||
                getSparqlFederatedService() != null) {
            return false;
        }

        // With a union or parents, this shape's own access mode is not consulted: it is mutable if
        // any member or parent is. A parent of ignored type offers no type to edit through. Its
        // own read-only state counts only when it has no parents; otherwise its parents decide.
        if (isUnion() || getInherits() != null) {
            return (isUnion() ? getUnionOfShapes().stream() : getParents()).anyMatch(parent -> {
                if (parent.isIgnoredType()) {
                    return parent.getInherits() == null ? !parent.isReadOnly() : parent.getParents().anyMatch(Shape::isMutable);
                }
                return parent.isMutable();
            });
        }
        return !isReadOnly();
    }

    public boolean isMutableThroughOtherTypes() {
        return getAccessMode().canBeNested();
    }

    /**
     * Read-only means neither write nor delete is allowed; either one alone makes the shape
     * writable. access starts as null, so setAccess must have run before this.
     */
    public boolean isReadOnly() {
        return !getAccessMode().canWrite() && !getAccessMode().canDelete();
    }

    public boolean isApplicableForSubscription() {
        return !isIgnoredType() && Boolean.FALSE.equals(isSynthetic()) && !SparqlUtil.isSparqlTemplate(getTypePropIri()) &&
                getSparqlFederatedService() == null && getAccessMode().canRead() && !isUnion();
    }

    public Boolean isSynthetic() {
        return synthetic;
    }

    public void setSynthetic(Boolean synthetic) {
        // null maps to FALSE, so isSynthetic never returns null and isSystem can unbox it.
        this.synthetic = ObjectsUtil.getOrDefault(synthetic, Boolean.FALSE);
    }

    public boolean isSystem() {
        return isSynthetic() || Shapes.SYSTEM_SHAPES.contains(getId());
    }

    @Override
    public void sanitize(Sanitizable.Context context) {
        Map<String, String> objectIds = context.getSanitizedObjectIds();
        String sanitizedId = objectIds.get(getId());
        // The label is compared with the old id, so this must run before setId below.
        if (getId().equals(getLabel())) {
            ObjectsUtil.setIfNotNull(() -> sanitizedId, this::setLabel); // We keep the label the same as the id.
        }
        ObjectsUtil.setIfNotNull(() -> sanitizedId, this::setId);
        Sanitizable.sanitize(context, this.props);
        sanitizeTypeIfNotNull(context);
        sanitizeUnionOfIfNotNull(context);

        // We also sanitize the typeProp.
        Map<String, String> namespaces = context.getSanitizedPrefixNamespaces();
        // Because typeProp is normally tracked by now, rewriting it through setTypeProp keeps
        // ignoredType as it was.
        ObjectsUtil.setIfNotNull(() -> SchemaSanitizerUtils.resolveIfPrefixed(this.getTypeProp(), namespaces,
                Collections.emptyMap()),
                this::setTypeProp);

        // We also sanitize the name.
        Map<String, String> propertiesNames = context.getOrCreateSanitizedPropertiesNames();
        ObjectsUtil.setIfNotNull(() -> propertiesNames.get(getName()), this::setName);

        // We also sanitize the inherited types.
        // Only inherited types that have renamed ids should be updated, the rest should be unaffected.
        List<String> inheritsList = getInheritsAsList().stream()
                .map(parent -> objectIds.getOrDefault(parent, parent)).collect(Collectors.toList());
        // setInherits is called only on a real change, because it re-tracks the value and clears
        // the cached hierarchy check. It also simplifies the new names through the container.
        if (!inheritsList.equals(getInheritsAsList())) {
            setInherits(inheritsList);
        }
    }

    private void sanitizeUnionOfIfNotNull(Sanitizable.Context context) {
        // isUnion is also true for kind "union" without members. In that case setUnionOf receives
        // an empty list, stores null and clears the cached members.
        if (isUnion()) {
            Map<String, String> objectIds = context.getSanitizedObjectIds();
            setUnionOf(getUnionOfAsList().stream()
                    .map(unionType -> objectIds.getOrDefault(unionType, unionType))
                    .collect(Collectors.toList()));
        }
    }

    private void sanitizeTypeIfNotNull(Sanitizable.Context context) {
        if (getType() != null) {
            // setType stores any List unchecked, so the elements are verified here before the
            // casts in getTypeAsList are relied on.
            if (type instanceof Collection<?> &&
                    ((Collection<?>) type).stream().anyMatch(item -> !(item instanceof String))) {
                throw new InvalidSchemaException(
                        String.format("Type '%s' has invalid type value: '%s'", getId(), type));
            }
            Map<String, String> namespaces = context.getSanitizedPrefixNamespaces();
            //noinspection unchecked
            List<String> sanitizedTypes = getTypeAsList().stream()
                    .map(typeValue -> SchemaSanitizerUtils.resolveIfPrefixed(typeValue, namespaces,
                            Collections.emptyMap()))
                    .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
            // Stores an unmodifiable list. An empty result is tracked as null by setType.
            this.setType(sanitizedTypes);
        }
    }

    public List<String> getConstraints() {
        return constraints;
    }

    public void setConstraints(List<String> constraints) {
        this.constraints = constraints;
        tracker.trackValue(CONSTRAINTS_KEY, constraints);
    }

    public String getRegexFlags() {
        return regexFlags;
    }

    public void setRegexFlags(String regexFlags) {
        this.regexFlags = regexFlags;
        tracker.trackValue(REGEX_FLAGS_KEY, regexFlags);
    }

    private Boolean isClosed() {
        return closed;
    }

    public void setClosed(Boolean closed) {
        this.closed = closed;
        tracker.trackValue(CLOSED_KEY, closed);
    }

    public SearchConfig getSearch() {
        return search;
    }

    public SearchConfig getSearchSafe() {
        return search != null ? search : SearchConfig.DEFAULT;
    }

    public void setSearch(SearchConfig search) {
        this.search = search;
        tracker.trackValue(SEARCH_KEY, search);
    }

    public boolean isSearchable() {
        return search != null && search.isSearchable();
    }

    public Stream<Shape> getNestedSearchShapes() {
        return getContainedIn().getParentToChildMapping().getOrDefault(getId(), Collections.emptyList()).stream()
                .flatMap(getNestedShapes());
    }

    private Function<Shape, Stream<Shape>> getNestedShapes() {
        return shape -> {
            // Only an explicit FALSE stops nesting; a null flag counts as nested. Abstract
            // children are returned together with their own nested children.
            if (Boolean.FALSE.equals(shape.getSearchSafe().isNested())) {
                return Stream.empty();
            }
            if (!shape.isAbstract()) {
                return Stream.of(shape);
            }
            return Stream.concat(Stream.of(shape), shape.getNestedSearchShapes());
        };
    }

    public boolean hasSearchableProperties() {
        // Requires allProperties to be set.
        return getAllProperties().values().stream().anyMatch(PropertyShape::isSearchable);
    }

    public void setTypePropIri(String typePropIri) {
        this.typePropIri = typePropIri;
    }

    public Template getTypePropTemplate() {
        return typePropTemplate;
    }

    public void setTypePropTemplate(Template typePropTemplate) {
        this.typePropTemplate = typePropTemplate;
    }

    public Template getNameTemplate() {
        return nameTemplate;
    }

    public void setNameTemplate(Template nameTemplate) {
        this.nameTemplate = nameTemplate;
    }

    public Object getAccess() {
        return access;
    }

    public void setAccess(Object access) {
        // null maps to DEFAULT. A value that is neither a String nor a TypeAccessMode leaves the
        // previous mode in place. The raw argument is tracked, not the parsed mode.
        if (access == null) {
            this.access = TypeAccessMode.DEFAULT;
        } else if (access instanceof String) {
            this.access = TypeAccessMode.parse(access.toString());
        } else if (access instanceof TypeAccessMode) {
            this.access = (TypeAccessMode) access;
        }

        tracker.trackValue(ACCESS_KEY, access);
    }

    public TypeAccessMode getAccessMode() {
        return this.access;
    }

    /**
     * Indicates a union type.
     */
    public boolean isUnion() {
        // Either non-empty unionOf or kind "union" marks a union, so a kind-only union has no
        // members.
        return (unionOf != null && !unionOf.isEmpty()) || "union".equals(getKind());
    }

    /**
     * Get the unionOf field.
     */
    @NotNull
    public List<String> getUnionOfAsList() {
        if (unionOf == null) {
            return List.of();
        }
        return unionOf;
    }

    /**
     * Get the raw unionOf value.
     */
    public Object getUnionOf() {
        return unionOf;
    }

    /**
     * Accepts a single string or a collection of values that are stored as strings.
     */
    public void setUnionOf(Object unionOf) {
        // Unlike setInherits, names are neither simplified nor deduplicated. An empty collection
        // becomes null, and the cached expansion is dropped.
        if (unionOf instanceof String) {
            //noinspection unchecked
            unionOf = List.of(unionOf);
        } else if (unionOf instanceof Collection) {
            if (((Collection<?>) unionOf).isEmpty()) {
                unionOf = null;
            } else {
                unionOf = ((Collection<Object>) unionOf).stream().map(Object::toString).collect(Collectors.toList());
            }
        } else if (unionOf != null) {
            throw new InvalidSchemaException("unionOf could be only string or list of string");
        }
        this.unionOf = (List<String>) unionOf;
        tracker.trackValue(UNION_OF_KEY, unionOf);
        unionOfShapes = null;
    }

    /**
     * Gets the union members, expanding the target of any member that is itself a union and any member that is
     * abstract or has an ignored type into its concrete, non-system subtypes.
     */
    public List<Shape> getUnionOfShapes() {
        if (unionOfShapes == null) {
            if (isUnion()) {
                Set<String> visited = new HashSet<>();
                // a self reference in the union should not enter the recursion at all
                visited.add(getId());
                // The result is cached until setUnionOf runs. Later changes to member shapes or
                // their subtypes are not reflected.
                unionOfShapes = getUnionOfAsList().stream()
                        .flatMap(subType -> expandUnionMember(subType, visited))
                        .collect(Collectors.toList());
            } else {
                unionOfShapes = List.of();
            }
        }
        return unionOfShapes;
    }

    /**
     * Recursively expands a union member name into the concrete leaf shapes it stands for. Nested unions are
     * flattened and abstract or ignored-type members are replaced by their concrete, non-system subtypes. The
     * {@code visited} set guards against cycles in the union graph.
     */
    private Stream<Shape> expandUnionMember(String subType, Set<String> visited) {
        // The visited set is shared across the whole expansion, so a shape reachable through two
        // members appears only once. Example: unionOf [A, B], where B is abstract with concrete
        // subtype A, yields only A.
        if (!visited.add(subType)) {
            return Stream.empty();
        }
        Shape shape = containedIn.resolveShape(subType).orElse(null);
        // Members that cannot be resolved, or whose hierarchy is invalid, are dropped without
        // error.
        if (shape == null || shape.isHierarchyInvalid()) {
            return Stream.empty();
        }
        if (shape.isUnion()) {
            return shape.getUnionOfAsList().stream().flatMap(member -> expandUnionMember(member, visited));
        }
        if (!shape.isAbstract() && !shape.isIgnoredType()) {
            // a concrete, directly usable object
            return Stream.of(shape);
        }
        // Each subtype is expanded again, so a subtype that is itself a union, abstract or of
        // ignored type is unwrapped further. System subtypes are excluded.
        return shape.getConcreteSubTypes().stream()
                .filter(Predicate.not(Shape::isSystem))
                .flatMap(sub -> expandUnionMember(sub.getId(), visited));
    }
}
