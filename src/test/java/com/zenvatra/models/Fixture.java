/*
 * Builds the schemas the model tests share: a schema with the prefixes voc and ex, with voc as the
 * vocab prefix; the five-shape agent hierarchy; and an expansion step that supplies one global
 * property definition. Tests start from agents() or shapes(), add their own shapes with shape(),
 * then usually call expand().
 */
package com.zenvatra.models;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds the schemas the tests share: prefixes {@code voc} (vocab) and {@code ex}, and
 * Object &lt;- Nameable &lt;- Agent (abstract) &lt;- Person, ex:Robot.
 */
final class Fixture {
    static final String VOC = "http://example.com/vocab#";
    static final String EX = "http://example.com/ex#";

    private Fixture() {
    }

    static Shapes shapes() {
        // The second argument names the vocab prefix; the tests expect an unprefixed id such as
        // Person to resolve to VOC + "Person".
        return new Shapes(new Schema(Map.of("voc", VOC, "ex", EX), "voc"));
    }

    static Shapes agents() {
        Shapes shapes = shapes();
        shape(shapes, "Object", null, null, prop("id", null, "iri"));
        shape(shapes, "Nameable", null, "Object", prop("name", null, "string"));
        // Agent's knows maps to ex:knows and ranges over Agent itself; ex:Robot redeclares knows
        // with its own rdf property (357), which the lookup tests treat as an override.
        shape(shapes, "Agent", "abstract", "Nameable", prop("knows", "ex:knows", "Agent"));
        // Person redeclares name with no rdf property or range, leaving both to be filled from its
        // ancestors during expansion.
        shape(shapes, "Person", null, "Agent", prop("email", null, null), prop("name", null, null));
        shape(shapes, "ex:Robot", null, "Agent", prop("knows", "ex:robotKnows", null));
        return shapes;
    }

    static void expand(Shapes shapes) {
        Properties definitions = new Properties();
        // The only global definition: an email property is expected to take voc:mailbox and a
        // string range from here when its own values are unset.
        definitions.put("email", prop("email", "voc:mailbox", "string"));
        shapes.expand(definitions, new ScalarTypes());
    }

    /**
     * The parent may be null, a single type id or a list of ids, as setInherits receives it
     * unchanged.
     */
    static Shape shape(Shapes shapes, String id, String kind, Object parent, PropertyShape... props) {
        Shape shape = new Shape();
        shape.setId(id);
        shape.setKind(kind);
        shapes.put(id, shape);
        shape.setInherits(parent);
        for (PropertyShape prop : props) {
            shape.addProperty(prop);
        }
        return shape;
    }

    static List<String> ids(Stream<Shape> shapes) {
        return shapes.map(Shape::getId).collect(Collectors.toList());
    }

    /**
     * Null arguments are stored as given, so expansion or the definitions can fill them later.
     */
    static PropertyShape prop(String name, String rdfProp, String range) {
        PropertyShape prop = new PropertyShape();
        prop.setName(name);
        prop.setRdfProp(rdfProp);
        prop.setRange(range);
        return prop;
    }
}
