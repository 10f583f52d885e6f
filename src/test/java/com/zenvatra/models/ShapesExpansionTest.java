/*
 * Checks what Shapes.expand does: each shape learns its container, unset values get defaults or
 * come from the global property definitions and then from ancestors, properties merge own-first,
 * and the hierarchy can be walked up and down. It also checks how inherits values become type ids,
 * and how an undefined parent and a cycle are handled during expansion.
 */
package com.zenvatra.models;

import static com.zenvatra.models.Fixture.agents;
import static com.zenvatra.models.Fixture.expand;
import static com.zenvatra.models.Fixture.ids;
import static com.zenvatra.models.Fixture.prop;
import static com.zenvatra.models.Fixture.shape;
import static com.zenvatra.models.Fixture.shapes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ShapesExpansionTest {

    @Test
    void expandsTheSchemaParentsFirst() {
        Shapes shapes = agents();
        shapes.get("Nameable").setPattern("{name}");
        shapes.get("Agent").setName("name");
        // Meta maps merge with the child's keys winning: Agent's a=1 stays and Person's b=2
        // replaces b=1 (629).
        shapes.get("Agent").setMeta(Map.of("a", 1, "b", 1));
        Shape person = shapes.get("Person");
        person.setMeta(Map.of("b", 2));
        // Person's own range "text" is kept over the string range of the global definition, and
        // because it is not a scalar the email is not literal (642).
        person.getProps().get("email").setRange("text");
        Shape contact = shape(shapes, "Contact", null, null);
        contact.setUnionOf(List.of("Person", "ex:Robot"));
        expand(shapes);

        assertSame(shapes, person.getContainedIn());
        assertEquals("name", person.getName());
        assertEquals("{name}", person.getPattern());
        assertEquals(Map.of("a", 1, "b", 2), person.getMeta());
        // A shape with union members is given the kind "union".
        assertEquals("union", contact.getKind());
        assertEquals(Boolean.FALSE, person.isExtend());
        assertEquals(Boolean.FALSE, person.isSynthetic());
        assertEquals("rdf:type", person.getTypeProp());
        assertSame(TypeAccessMode.DEFAULT, person.getAccessMode());
        // Defaults filled during expansion are not tracked, so they are not printed as if the user
        // had set them.
        assertFalse(person.isTracked(Shape.TYPE_PROP_KEY) || person.isTracked(Shape.ACCESS_KEY)
                || person.isTracked(Shape.NAME_KEY));

        // own values stay, unset ones come from the global definition, then from the ancestors
        PropertyShape email = person.getProps().get("email");
        assertEquals("voc:mailbox", email.getRdfProp());
        assertEquals("text", email.getRange());
        assertFalse(email.isLiteral());
        // Person's name has no range of its own and takes string from Nameable, which makes it
        // literal.
        assertEquals("string", person.getProps().get("name").getRange());
        assertTrue(person.getProps().get("name").isLiteral());
        // A null range counts as scalar.
        assertTrue(new ScalarTypes().isScalar(null));

        assertEquals(List.of("email", "name"), List.copyOf(person.getProps().keySet()));
        // All properties list own ones first, then knows from Agent, then id from Object; name
        // from Nameable is already present through Person's own entry.
        assertEquals(List.of("email", "name", "knows", "id"), List.copyOf(person.getAllProperties().keySet()));
        assertSame(email, person.getAllProperties().get("email"));
    }

    @Test
    void walksTheHierarchy() {
        Shapes shapes = agents();
        shape(shapes, "Cyborg", null, List.of("Person", "ex:Robot"));
        expand(shapes);
        Shape cyborg = shapes.get("Cyborg");
        Shape agent = shapes.get("Agent");

        assertEquals(List.of("Person", "ex:Robot"), ids(cyborg.getSuperTypes()));
        // Direct parents come first, then further ancestors, each listed once although Agent is
        // reached through both parents.
        assertEquals(List.of("Person", "ex:Robot", "Agent", "Nameable", "Object"),
                cyborg.forEachParent().collect(Collectors.toList()));
        assertEquals(List.of("Person", "ex:Robot", "Agent", "Nameable", "Object"), ids(cyborg.forEachParentShape()));
        assertTrue(cyborg.isSubClassOf("Nameable"));
        assertFalse(shapes.get("Person").isSubClassOf("ex:Robot"));
        // Agent's subtypes include the indirect descendant Cyborg; Person's concrete subtypes hold
        // only Cyborg.
        assertEquals(List.of("Person", "ex:Robot", "Cyborg"), ids(agent.getSubTypes().stream()));
        assertEquals(List.of("Cyborg"), ids(shapes.get("Person").getConcreteSubTypes().stream()));
        // Agent is reported as a parent of its grandchild Cyborg, but not of its ancestor Object.
        assertTrue(agent.isParentOf("Cyborg"));
        assertFalse(agent.isParentOf("Object"));
        assertFalse(shapes.get("Person").isParentOf("Cyborg"));
    }

    @Test
    void storesInheritsAsTypeIds() {
        Shapes shapes = agents();
        Shape shape = shape(shapes, "Thing", null, "voc:Person");
        // "voc:Person" is stored as the type id Person.
        assertEquals(List.of("Person"), shape.getInherits());
        // The full IRI names the same type as Person, so the duplicate is dropped.
        shape.setInherits(List.of("Person", Fixture.VOC + "Person", "ex:Robot"));
        assertEquals(List.of("Person", "ex:Robot"), shape.getInherits());
        // An empty list is stored as null, and a value that is neither a string nor a list is
        // rejected.
        shape.setInherits(List.of());
        assertNull(shape.getInherits());
        assertThrows(InvalidSchemaException.class, () -> shape.setInherits(1));
    }

    @Test
    void rejectsInvalidHierarchies() {
        Shapes shapes = agents();
        Shape orphan = shape(shapes, "Orphan", null, "Missing");
        // An undefined parent fails the whole expansion with this exact message and marks only
        // Orphan's hierarchy as invalid.
        InvalidSchemaException error = assertThrows(InvalidSchemaException.class, () -> expand(shapes));
        assertEquals("Type 'Orphan' inherits the undefined type 'Missing'", error.getMessage());
        assertTrue(orphan.isHierarchyInvalid());
        assertFalse(shapes.get("Person").isHierarchyInvalid());

        Shapes cycle = shapes();
        Shape first = shape(cycle, "First", null, "Second", prop("a", null, null));
        shape(cycle, "Second", null, "First", prop("b", null, "int"));
        // A cycle does not throw: First is marked invalid, its parent walk stops after reaching
        // First again, and the properties of Second are still collected.
        expand(cycle);
        assertTrue(first.isHierarchyInvalid());
        assertEquals(List.of("Second", "First"), first.forEachParent().collect(Collectors.toList()));
        assertTrue(first.getAllProperties().containsKey("b"));
    }
}
