/*
 * Checks that Shape.toYaml prints only values the user set while tracking was on, by parsing the
 * output with SnakeYAML and comparing maps, and that tracking can be paused, resumed, cleared or
 * turned off when a shape is created. It also checks value equality, hashing and toString of
 * shapes.
 */
package com.zenvatra.models;

import static com.zenvatra.models.Fixture.agents;
import static com.zenvatra.models.Fixture.expand;
import static com.zenvatra.models.Fixture.prop;
import static com.zenvatra.models.Fixture.shape;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.search.SearchConfig;
import com.zenvatra.models.yaml.YamlPrinter;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class YamlTrackingTest {

    private static Map<String, Object> printed(Shape shape) {
        // The output is a one-entry map keyed by the shape id, printed with an indent of two
        // spaces.
        Map<String, Map<String, Object>> yaml = new Yaml().load(shape.toYaml(new YamlPrinter.Configuration(2)));
        return yaml.get(shape.getId());
    }

    @Test
    void printsWhatTheUserSet() {
        Shapes shapes = agents();
        Shape person = shapes.get("Person");
        // The quotes in the label round-trip because YamlPrinter escapes backslashes, quotes and
        // newlines in strings.
        person.setLabel("A \"person\"");
        person.setMeta(Map.of("order", 1));
        person.setConstraints(List.of("{ ?s ex:age ?a }"));
        person.setType(List.of("ex:Human", "ex:Being"));
        person.setAccess("read, nested");
        SearchConfig search = new SearchConfig();
        search.setSearchable(true);
        person.setSearch(search);
        person.getProps().get("email").setSearch(search);
        shape(shapes, "Cyborg", null, List.of("Person", "ex:Robot")).setTypeProp("none");
        expand(shapes);

        Map<String, Object> printed = printed(person);
        // Props are taken out and checked on their own; email prints only its search config, since
        // its rdf property and range came from expansion and were not tracked.
        Map<?, ?> props = (Map<?, ?>) printed.remove("props");
        // One parent prints as a plain string, while Cyborg's two parents print as a list (755).
        assertEquals(Map.of(Shape.LABEL_KEY, "A \"person\"", Shape.INHERITS_KEY, "Agent",
                Shape.META_KEY, Map.of("order", 1), Shape.CONSTRAINTS_KEY, List.of("{ ?s ex:age ?a }"),
                Shape.TYPE_KEY, List.of("ex:Human", "ex:Being"), Shape.ACCESS_KEY, "read, nested",
                Shape.SEARCH_KEY, Map.of("searchable", true)), printed);
        assertEquals(List.of("email", "name"), List.copyOf(props.keySet()));
        assertEquals(Map.of("search", Map.of("searchable", true)), props.get("email"));
        assertEquals(List.of("Person", "ex:Robot"), printed(shapes.get("Cyborg")).get(Shape.INHERITS_KEY));
        // A type property of "none" set by the user is printed.
        assertEquals("none", printed(shapes.get("Cyborg")).get(Shape.TYPE_PROP_KEY));
        // Agent prints its parent, its kind and the rdf property and range of knows, as Fixture
        // set them.
        assertEquals(Map.of(Shape.INHERITS_KEY, "Nameable", Shape.KIND_KEY, "abstract",
                "props", Map.of("knows", Map.of("rdfProp", "ex:knows", "range", "Agent"))),
                printed(shapes.get("Agent")));
        // Setting the DEFAULT access mode removes the key from the output.
        person.setAccess(TypeAccessMode.DEFAULT);
        assertFalse(printed(person).containsKey(Shape.ACCESS_KEY));
    }

    @Test
    void tracksWhileTrackingIsOn() {
        Shape shape = new Shape();
        shape.setLabel("Label");
        PropertyShape prop = prop("p", "ex:p", null);
        shape.addProperty(prop);
        // While tracking is stopped, changes go unrecorded even on a property added earlier, and a
        // property added in that time is not tracked in the props map (779).
        shape.stopTracking();
        shape.setDescr("text");
        prop.setRange("string");
        shape.addProperty(prop("q", null, null));
        shape.startTracking();
        shape.setRegex(".*");
        assertEquals(List.of(true, false, true), List.of(shape.isTracked(Shape.LABEL_KEY),
                shape.isTracked(Shape.DESCR_KEY), shape.isTracked(Shape.REGEX_KEY)));
        assertTrue(prop.isTracked("rdfProp") && !prop.isTracked("range"));
        assertTrue(shape.getProps().isTracked("p") && !shape.getProps().isTracked("q"));
        // Clearing drops the records of the shape, its properties and its props map.
        shape.clearTrackedInformation();
        assertFalse(shape.isTracked(Shape.LABEL_KEY) || prop.isTracked("rdfProp") || shape.getProps().isTracked("p"));

        // A shape created with true does not track, even for the first value set.
        Shape untracked = new Shape(true);
        untracked.setLabel("Label");
        assertFalse(untracked.isTracked(Shape.LABEL_KEY));
    }

    @Test
    void comparesByValue() {
        Shape first = shape(Fixture.shapes(), "Person", null, "Agent", prop("knows", "ex:knows", "Person"));
        Shape second = shape(Fixture.shapes(), "Person", null, "Agent", prop("knows", "ex:knows", "Person"));
        // Two shapes built alike are equal and hash alike; changing a range inside a property
        // breaks equality.
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        second.getProps().get("knows").setRange("Agent");
        assertNotEquals(first, second);
        // toString shows the id and the property names.
        assertTrue(first.toString().contains("id=Person") && first.toString().contains("knows"));
    }
}
