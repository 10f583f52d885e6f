/*
 * Builds a six-shape schema by hand, expands it against two global property definitions and prints
 * names, properties and subtypes for three of the shapes. The helper shape registers each shape
 * through Shapes.put, so every shape points back at its Shapes and, through it, at the Schema
 * whose prefixes resolve names. Expansion has to run before the printing, since it collects each
 * shape's properties from its parents.
 */
import com.zenvatra.models.Properties;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.ScalarTypes;
import com.zenvatra.models.Schema;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.yaml.YamlPrinter;

import java.util.List;
import java.util.Map;

/**
 * Builds a small schema in code, expands it and prints what a few of its shapes tell.
 */
public class SchemaExample {

    public static void main(String[] args) {
        Schema schema = new Schema(Map.of("voc", "http://example.com/vocab#", "ex", "http://example.com/ex#"), "voc");
        Shapes shapes = new Shapes(schema);
        shape(shapes, "Object", "abstract", null).addProperty(property("id", null, "iri"));
        shape(shapes, "Nameable", "abstract", "Object").addProperty(property("name", null, "string"));
        shape(shapes, "Agent", "abstract", "Nameable").addProperty(property("knows", "ex:knows", null));
        shape(shapes, "Person", null, "Agent").addProperty(property("email", null, null));
        shape(shapes, "ex:Robot", null, "Agent").addProperty(property("serial", "ex:serialNumber", "string"));
        shape(shapes, "Contact", null, null).setUnionOf(List.of("Person", "ex:Robot"));

        Properties definitions = new Properties();
        // Agent's own knows already names ex:knows, and fillUnsetFrom fills only unset fields, so
        // this definition can supply only its range, Agent.
        definitions.put("knows", property("knows", null, "Agent"));
        definitions.put("email", property("email", "voc:mailbox", "string"));
        shapes.expand(definitions, new ScalarTypes());

        for (String id : List.of("Agent", "Person", "ex:Robot")) {
            Shape shape = shapes.get(id);
            System.out.println(shape.asGraphQl() + " = " + shape.asShortIri() + " = " + shape.asIri());
            System.out.println("  all properties: " + shape.getAllProperties().keySet());
            System.out.println("  by http://example.com/ex#knows: "
                    + shape.getProperty("http://example.com/ex#knows").map(PropertyShape::getRange).orElse("-"));
            System.out.println("  mutable: " + shape.isMutable() + ", concrete subtypes: "
                    + shape.getConcreteSubTypes().stream().map(Shape::getId).toList());
        }
        Shape contact = shapes.get("Contact");
        System.out.println("Contact is one of " + contact.getUnionOfShapes().stream().map(Shape::asGraphQl).toList());
        System.out.print(shapes.get("Person").toYaml(new YamlPrinter.Configuration(2)));
    }

    private static Shape shape(Shapes shapes, String id, String kind, String parent) {
        Shape shape = new Shape();
        shape.setId(id);
        shape.setLabel(id);
        shape.setKind(kind);
        shape.setInherits(parent);
        shapes.put(id, shape);
        return shape;
    }

    private static PropertyShape property(String name, String rdfProp, String range) {
        PropertyShape property = new PropertyShape();
        property.setName(name);
        property.setRdfProp(rdfProp);
        property.setRange(range);
        return property;
    }
}
