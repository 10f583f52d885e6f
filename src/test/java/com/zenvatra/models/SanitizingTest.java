/*
 * Checks that Shape.sanitize rewrites a shape through a Sanitizable.Context: the id and every type
 * reference follow the context's type-name map, property names follow its property-name map, and
 * prefixes known to the context are expanded to full IRIs. A type list with an entry that is not a
 * string is rejected.
 */
package com.zenvatra.models;

import static com.zenvatra.models.Fixture.prop;
import static com.zenvatra.models.Fixture.shape;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenvatra.models.sanitizing.Sanitizable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SanitizingTest {
    private static final String OLD = "http://example.com/old#";

    private static Sanitizable.Context context() {
        // Two type renames and one prefix, old, that the Fixture schema does not declare.
        Sanitizable.Context context = new Sanitizable.Context(Map.of("Bad-Type", "BadType", "Old-Parent", "OldParent"),
                Map.of("old", OLD));
        // Property renames are registered through the map the context creates on first use.
        context.getOrCreateSanitizedPropertiesNames().put("bad-name", "badName");
        return context;
    }

    @Test
    void sanitizesTheShape() {
        Shape shape = shape(Fixture.shapes(), "Bad-Type", null, List.of("Old-Parent", "Person"),
                prop("bad-name", null, "string"), prop("friend", "ex:friend", "Bad-Type"));
        // A label equal to the old id is renamed along with it, while a label that differs is kept
        // as written (576).
        shape.setLabel("Bad-Type");
        shape.setName("bad-name");
        shape.setType(List.of("old:Thing", "ex:Other"));
        shape.setTypeProp("old:kind");
        shape.setUnionOf(List.of("Bad-Type", "Person"));
        shape.sanitize(context());

        assertEquals("BadType", shape.getId());
        assertEquals("BadType", shape.getLabel());
        // The renamed property keeps its place: badName stays ahead of friend.
        assertEquals(List.of("badName", "friend"), List.copyOf(shape.getProps().keySet()));
        assertEquals("badName", shape.getProps().get("badName").getName());
        assertEquals("badName", shape.getName());
        // A range naming a renamed type follows the rename; the scalar range string is untouched.
        assertEquals("BadType", shape.getProps().get("friend").getRange());
        assertEquals("string", shape.getProps().get("badName").getRange());
        // Only the context's prefix is expanded: old:Thing becomes a full IRI, ex:Other is left as
        // written; the type property is expanded the same way (571).
        assertEquals(List.of(OLD + "Thing", "ex:Other"), shape.getType());
        assertEquals(OLD + "kind", shape.getTypeProp());
        assertEquals(List.of("BadType", "Person"), shape.getUnionOf());
        // Each inherits entry is renamed through the type map, and unknown ids such as Person pass
        // through unchanged.
        assertEquals(List.of("OldParent", "Person"), shape.getInherits());

        Shape labelled = shape(Fixture.shapes(), "Bad-Type", null, null);
        labelled.setLabel("Bad type");
        labelled.sanitize(context());
        assertEquals("Bad type", labelled.getLabel());
    }

    @Test
    void rejectsATypeThatIsNotAString() {
        Shape shape = new Shape();
        shape.setId("Thing");
        shape.setType(List.of(1));
        assertThrows(InvalidSchemaException.class, () -> shape.sanitize(context()));
    }
}
