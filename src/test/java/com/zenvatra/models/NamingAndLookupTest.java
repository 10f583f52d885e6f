/*
 * Checks how a shape names itself in GraphQL, full-IRI and short-IRI form, how property lookup
 * accepts a property's name, its rdf property in short or full form, or a GraphQL-cleaned name,
 * and how a shape's name and type properties resolve. Each test starts from Fixture and expands
 * before asserting, so inherited and defaulted values are in place.
 */
package com.zenvatra.models;

import static com.zenvatra.models.Fixture.EX;
import static com.zenvatra.models.Fixture.VOC;
import static com.zenvatra.models.Fixture.agents;
import static com.zenvatra.models.Fixture.expand;
import static com.zenvatra.models.Fixture.prop;
import static com.zenvatra.models.Fixture.shape;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.search.SearchConfig;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NamingAndLookupTest {

    @Test
    void namesShapesAndFindsTheirProperties() {
        Shapes shapes = agents();
        Shape robot = shapes.get("ex:Robot");
        robot.addProperty(prop("ex:code", null, "string"));
        Shape thing = shape(shapes, "voc:Thing", null, null);
        expand(shapes);

        // toGraphQlModelName replaces the colon of "ex:Robot" with an underscore and capitalizes:
        // "ex_Robot" becomes "Ex_Robot". The vocab prefix is dropped instead, so "voc:Thing" gives
        // "Thing" (428).
        assertEquals("Ex_Robot", robot.asGraphQl());
        assertEquals(EX + "Robot", robot.asIri());
        assertEquals("ex:Robot", robot.asShortIri());
        assertEquals("Thing", thing.asGraphQl());
        assertEquals("Object", shapes.get("Object").asGraphQl());
        Shape person = shapes.get("Person");
        // The unprefixed id Person resolves against the vocab prefix: the full IRI is VOC +
        // "Person" and the short form "voc:Person".
        assertEquals(VOC + "Person", person.asIri());
        assertEquals("voc:Person", person.asShortIri());
        // Changing the id changes all three forms together.
        person.setId("ex:Human");
        assertEquals(List.of("Ex_Human", EX + "Human", "ex:Human"),
                List.of(person.asGraphQl(), person.asIri(), person.asShortIri()));

        // The same property is expected by its name, by its rdf property in short form and by its
        // full IRI.
        PropertyShape knows = robot.getProperty("knows").orElseThrow();
        assertSame(knows, robot.getProperty("ex:robotKnows").orElseThrow());
        assertSame(knows, robot.getProperty(EX + "robotKnows").orElseThrow());
        // "ex_code" is the GraphQL-cleaned form of the property name "ex:code", and the lookup
        // accepts it.
        assertSame(robot.getProps().get("ex:code"), robot.getProperty("ex_code").orElseThrow());
        // The inherited id has no rdf property of its own, yet VOC + "id" finds it, so lookup
        // covers inherited properties with their vocab-based IRI.
        assertSame(robot.getAllProperties().get("id"), robot.getProperty(VOC + "id").orElseThrow());
        assertEquals(Optional.empty(), robot.getProperty("unknown"));
        InvalidSchemaException error = assertThrows(InvalidSchemaException.class,
                () -> robot.getPropertyOrFail("unknown"));
        // The failure message quotes both the missing property name and the shape id.
        assertTrue(error.getMessage().contains("'unknown'") && error.getMessage().contains("'ex:Robot'"));

        PropertyShape added = prop("serial", "ex:serialNumber", "string");
        // A property added after expansion is found through its rdf property and also appears
        // among all properties.
        robot.addProperty(added);
        assertSame(added, robot.getProperty("ex:serialNumber").orElseThrow());
        assertSame(added, robot.getAllProperties().get("serial"));
    }

    @Test
    void findsTheNameThroughTheVocabPrefix() {
        Shapes shapes = Fixture.shapes();
        Shape label = shape(shapes, "Label", null, null, prop("fullName", "voc:name", "string"),
                prop("title", null, "string"), prop("owner", "ex:owner", "Label"));
        expand(shapes);
        // "name" finds fullName because fullName's rdf property voc:name is the vocab-prefixed
        // form of that name.
        assertSame(label.getProps().get("fullName"), label.getProperty("name").orElseThrow());

        // Setting the name to an IRI resolves it to the matching property: getName gives the
        // property name, getNameIri the IRI, and a string range makes it literal.
        label.setName("voc:title");
        assertEquals("title", label.getName());
        assertEquals("voc:title", label.getNameIri());
        assertTrue(label.isNameLiteral());
        // owner ranges over the shape Label, so the name is not literal (469).
        label.setName("ex:owner");
        assertEquals("owner", label.getName());
        // With the name IRI cleared, getNameIri is expected to fall back to the rdf property of
        // the named property.
        label.setNameIri(null);
        assertEquals("ex:owner", label.getNameIri());
        assertFalse(label.isNameLiteral());
        // A name matching no property makes isNameLiteral throw rather than answer false.
        label.setName("missing");
        assertThrows(InvalidSchemaException.class, label::isNameLiteral);
    }

    @Test
    void resolvesTheTypeProperty() {
        Shapes shapes = agents();
        shapes.get("Nameable").setName("name");
        Shape kinded = shape(shapes, "Kinded", null, "Agent", prop("kind", "ex:kind", "string"));
        // Kinded uses its kind property as type property, giving the IRI ex:kind; Child inherits
        // it, so it is not rdf:type either (492).
        kinded.setTypeProp("kind");
        Shape child = shape(shapes, "Child", null, "Kinded");
        Shape templated = shape(shapes, "Templated", null, null);
        templated.setTypeProp("{ ?value ex:isA ?type }");
        Shape ignored = shape(shapes, "Ignored", null, null);
        ignored.setTypeProp("none");
        expand(shapes);

        Shape person = shapes.get("Person");
        // Without a setting the type property is rdf:type.
        assertEquals("rdf:type", person.getTypePropIri());
        assertTrue(person.isTypePropRdfType());
        assertEquals("ex:kind", kinded.getTypePropIri());
        assertFalse(kinded.isTypePropRdfType());
        assertFalse(child.isTypePropRdfType());
        // A braces pattern is returned as the type property IRI verbatim.
        assertEquals("{ ?value ex:isA ?type }", templated.getTypePropIri());
        assertTrue(ignored.isIgnoredType());
        assertFalse(person.isIgnoredType());
        // The name set on Nameable reaches Person, and its IRI is the vocab form because name has
        // no rdf property.
        assertEquals("voc:name", person.getNameIri());
    }

    @Test
    void findsSearchableAndOverriddenProperties() {
        Shapes shapes = agents();
        SearchConfig searchable = new SearchConfig();
        searchable.setSearchable(true);
        shapes.get("Nameable").getProps().get("name").setSearch(searchable);
        PropertyShape serial = prop("serial", null, "string");
        serial.setSearch(searchable);
        PropertyShape template = prop("nick", "{ ?subject ex:nick ?value }", "string");
        template.setSearch(searchable);
        shapes.get("ex:Robot").addProperty(serial).addProperty(template);
        expand(shapes);

        Shape robot = shapes.get("ex:Robot");
        // Robot's only own searchable property is serial: name is searchable but inherited from
        // Nameable, and nick is left out because its rdf property is a braces pattern.
        assertEquals(List.of("serial"), robot.getOwnSearchableProperties().map(PropertyShape::getName)
                .collect(Collectors.toList()));
        assertTrue(robot.hasSearchableProperties());
        // Object has no searchable property, own or inherited.
        assertFalse(shapes.get("Object").hasSearchableProperties());

        Shape agent = shapes.get("Agent");
        PropertyShape knows = agent.getProperty("knows").orElseThrow();
        // Only ex:Robot redeclares knows, so it is the only subtype listed for Agent; Person keeps
        // the inherited property and is not counted as overriding it (523).
        assertEquals(Map.of("ex:Robot", robot.getProps().get("knows")),
                agent.getPropertyRepresentationInSubTypes("knows"));
        assertTrue(Shape.isPropertyOverridden(robot, knows));
        assertFalse(Shape.isPropertyOverridden(shapes.get("Person"), knows));
        // Robot has no subtypes, so the map is empty.
        assertEquals(Map.of(), robot.getPropertyRepresentationInSubTypes("knows"));
    }
}
