/*
 * Holds one property of a shape and derives its rdf property, absolute IRI and API name through
 * the prefixes of the Schema it is reached from. Those derived getters follow the chain property
 * to Properties to Shape to Shapes to Schema, so they throw until setContainedIn has linked the
 * property into a registered shape. The setters for rdfProp, range and search record each key in
 * the tracker; fillUnsetFrom goes through those same setters, and toYaml prints those three keys
 * with the tracker as the check.
 */
package com.zenvatra.models;

import com.zenvatra.models.search.SearchConfig;
import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;
import com.zenvatra.soaas.common.SparqlUtil;

import java.util.Objects;
import java.util.Optional;

/**
 * One property of a {@link Shape}: its name, the rdf property it stands for, its range and its search.
 */
public class PropertyShape implements ContainedIn<Properties>, TrackedModel, YamlRepresentable {
    public static final String RDF_PROP_KEY = "rdfProp";
    public static final String RANGE_KEY = "range";
    public static final String SEARCH_KEY = "search";
    private String name;
    private String rdfProp;
    private String range;
    private SearchConfig search;
    private boolean literal;
    private Properties containedIn;
    /**
     * Starts out tracking, so the setters called on a new property are recorded until stopTracking
     * is called.
     */
    private ModelTracker tracker = ModelTracker.tracked();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRdfProp() {
        return rdfProp;
    }

    public void setRdfProp(String rdfProp) {
        this.rdfProp = rdfProp;
        tracker.trackValue(RDF_PROP_KEY, rdfProp);
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
        tracker.trackValue(RANGE_KEY, range);
    }

    public SearchConfig getSearch() {
        return search;
    }

    public void setSearch(SearchConfig search) {
        this.search = search;
        tracker.trackValue(SEARCH_KEY, search);
    }

    /**
     * The rdf property as written, or the vocab short IRI of the name.
     */
    public String getRdfProperty() {
        // For example, name email with no rdfProp gives voc:email under the vocab prefix voc.
        return rdfProp != null ? rdfProp : prefixes().toShortIri(name);
    }

    public String getAsAbsoluteRdfProp() {
        return prefixes().toIri(getRdfProperty());
    }

    /**
     * The API field name.
     */
    public String asGraphQl() {
        // A name ex:title gives ex_title; a vocab name such as voc:title, or title alone, gives
        // title.
        return prefixes().toName(name);
    }

    /**
     * True when the range is a scalar or unset, as set by the expansion.
     */
    public boolean isLiteral() {
        return literal;
    }

    void setLiteral(boolean literal) {
        this.literal = literal;
    }

    public boolean isSearchable() {
        return search != null && search.isSearchable();
    }

    /**
     * True when the rdf property is a plain triple predicate, not a SPARQL template.
     */
    public boolean isTripleSelection() {
        // A property with no rdfProp falls back to the vocab short IRI of its name, which is then
        // the string checked.
        return !SparqlUtil.isSparqlTemplate(getRdfProperty());
    }

    /**
     * Fills what this property leaves unset from a definition of the same name.
     */
    void fillUnsetFrom(PropertyShape definition) {
        // Only null fields are filled; if the definition's own field is also null, the setter is
        // still called and just removes that key from the tracker.
        if (definition == null) {
            return;
        }
        if (rdfProp == null) {
            setRdfProp(definition.rdfProp);
        }
        if (range == null) {
            setRange(definition.range);
        }
        if (search == null) {
            setSearch(definition.search);
        }
    }

    private Prefixes prefixes() {
        // Works only after the Properties holding this property has a containing shape whose
        // container leads to a Schema; otherwise it throws, naming the property.
        return Optional.ofNullable(containedIn).flatMap(Properties::getSchema).map(Schema::getPrefixes)
                .orElseThrow(() -> new InvalidSchemaException("Property '" + name + "' is not in a schema"));
    }

    @Override
    public Properties getContainedIn() {
        return containedIn;
    }

    public void setContainedIn(Properties containedIn) {
        this.containedIn = containedIn;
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

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        // The name is printed two levels deeper than the configuration's base and each
        // characteristic two levels below the name; every characteristic is passed with
        // tracker::isTracked.
        final int namePrintLevel = 2;
        final int characteristicsPrintLevel = 2 + 2;
        return new YamlPrinter(configuration)
                .addField(name, namePrintLevel)
                .addString(RDF_PROP_KEY, rdfProp, characteristicsPrintLevel, tracker::isTracked)
                .addString(RANGE_KEY, range, characteristicsPrintLevel, tracker::isTracked)
                .addString(SEARCH_KEY, search, characteristicsPrintLevel, tracker::isTracked)
                .asString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PropertyShape)) {
            return false;
        }
        PropertyShape that = (PropertyShape) o;
        // The literal flag, the container and the tracker are left out, so two properties with
        // equal fields are equal wherever they sit.
        return Objects.equals(name, that.name) && Objects.equals(rdfProp, that.rdfProp)
                && Objects.equals(range, that.range) && Objects.equals(search, that.search);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, rdfProp, range, search);
    }

    @Override
    public String toString() {
        // The search configuration and the literal flag are not included.
        return "PropertyShape [name=" + name + ", rdfProp=" + rdfProp + ", range=" + range + "]";
    }
}
