/*
 * Checks, on the shared agent hierarchy from Fixture, how a shape decides whether it is read-only,
 * mutable or open to subscriptions, how union members flatten into concrete shapes, how a common
 * service address is found across subtypes, and which shapes nest under a searchable root. The
 * first two tests add shapes and call Fixture.expand before asserting; the other two work on the
 * hierarchy as Fixture.agents builds it.
 */
package com.zenvatra.models;

import static com.zenvatra.models.Fixture.agents;
import static com.zenvatra.models.Fixture.expand;
import static com.zenvatra.models.Fixture.ids;
import static com.zenvatra.models.Fixture.shape;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.search.SearchConfig;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class AccessUnionSearchTest {

    @Test
    void decidesAccessAndMutability() {
        Shapes shapes = agents();
        // Archive is made read-only; Archived inherits from it and is expected to be immutable too
        // (252), so a read-only parent makes its children immutable.
        Shape readOnly = shape(shapes, "Archive", null, null);
        readOnly.setAccess("read");
        Shape nested = shape(shapes, "Note", null, null);
        // Access takes a comma-separated list of modes; "read, nested" is expected to be read-only
        // while still mutable through other types (249).
        nested.setAccess("read, nested");
        Shape synthetic = shape(shapes, "View", null, null);
        synthetic.setSynthetic(true);
        Shape templated = shape(shapes, "Derived", null, null);
        // A type property in braces is a SPARQL graph pattern, the form
        // SparqlUtil.isSparqlTemplate detects; a shape typed this way is expected to be immutable,
        // like the synthetic and the federated ones (250).
        templated.setTypeProp("{ ?value ex:isA ?type }");
        Shape federated = shape(shapes, "Remote", null, null);
        federated.setSparqlFederatedService("http://localhost:3030/sparql");
        Shape archived = shape(shapes, "Archived", null, "Archive");
        Shape ignoredRoot = shape(shapes, "Tag", null, null);
        // A type property of "none" marks an ignored type; Label under this ignored root is still
        // expected to be mutable (253).
        ignoredRoot.setTypeProp("none");
        Shape ignoredChild = shape(shapes, "Marked", null, "Archive");
        // Marked is ignored but sits under the read-only Archive, so Stamp beneath it is expected
        // to be immutable (254): an ignored parent does not shield a child from a read-only
        // ancestor.
        ignoredChild.setTypeProp("none");
        Shape viaIgnoredRoot = shape(shapes, "Label", null, "Tag");
        Shape viaIgnoredChild = shape(shapes, "Stamp", null, "Marked");
        expand(shapes);

        Shape person = shapes.get("Person");
        assertTrue(person.isMutable() && !person.isReadOnly() && person.isMutableThroughOtherTypes());
        assertTrue(readOnly.isReadOnly() && !readOnly.isMutable() && !readOnly.isMutableThroughOtherTypes());
        assertTrue(nested.isReadOnly() && nested.isMutableThroughOtherTypes());
        assertEquals(List.of(false, false, false), List.of(synthetic.isMutable(), templated.isMutable(),
                federated.isMutable()));
        assertFalse(archived.isMutable());
        assertTrue(viaIgnoredRoot.isMutable());
        assertFalse(viaIgnoredChild.isMutable());
        // Clearing the access brings back the DEFAULT mode, and Stamp then becomes mutable (257),
        // so mutability is worked out on each call, not fixed when the shapes were expanded.
        readOnly.setAccess(null);
        assertSame(TypeAccessMode.DEFAULT, readOnly.getAccessMode());
        assertTrue(viaIgnoredChild.isMutable());
        // An unknown mode in the list ("erase") is rejected rather than skipped.
        assertThrows(InvalidSchemaException.class, () -> readOnly.setAccess("read, erase"));

        assertTrue(person.isApplicableForSubscription());
        assertFalse(ignoredRoot.isApplicableForSubscription());
        assertFalse(synthetic.isApplicableForSubscription());
        // A write-only shape is not applicable for subscription, just as ignored and synthetic
        // shapes are not.
        readOnly.setAccess("write");
        assertFalse(readOnly.isApplicableForSubscription());
        assertTrue(shapes.get("Object").isSystem() && synthetic.isSystem());
        assertFalse(person.isSystem());
    }

    @Test
    void expandsUnionMembers() {
        Shapes shapes = agents();
        Shape tag = shape(shapes, "Tag", null, null);
        tag.setTypeProp("none");
        shape(shapes, "Keyword", null, "Tag");
        // Broken and Loop inherit each other, forming a cycle; Broken is then listed as a union
        // member of Outer and is expected to add nothing.
        shape(shapes, "Broken", null, "Loop");
        shape(shapes, "Loop", null, "Broken");
        Shape inner = shape(shapes, "Inner", null, null);
        inner.setUnionOf(List.of("Keyword", "Outer"));
        Shape outer = shape(shapes, "Outer", null, null);
        // Outer lists itself, Inner (which lists Outer back), the abstract Agent, the ignored Tag,
        // the cyclic Broken and the undefined Missing. The expected members are Person and
        // ex:Robot (Agent replaced by its concrete subtypes) and Keyword (taken from under Tag);
        // the self-reference and the Inner/Outer loop do not recurse forever, and Broken and
        // Missing are dropped.
        outer.setUnionOf(List.of("Agent", "Outer", "Inner", "Tag", "Broken", "Missing"));
        // A single string is accepted for unionOf and stored as a one-element list (287).
        shape(shapes, "Note", null, null).setUnionOf("Person");
        expand(shapes);

        assertEquals(List.of("Person", "ex:Robot", "Keyword"), ids(outer.getUnionOfShapes().stream()));
        assertEquals(List.of("Person", "ex:Robot", "Keyword"), ids(outer.getConcreteSubTypes().stream()));
        assertEquals(List.of("Keyword", "Person", "ex:Robot"), ids(inner.getUnionOfShapes().stream()));
        assertEquals(List.of("Person"), shapes.get("Note").getUnionOf());
        assertTrue(outer.isUnion());
        // An empty list is stored as null, and a value that is neither a string nor a list is
        // rejected.
        outer.setUnionOf(List.of());
        assertNull(outer.getUnionOf());
        assertThrows(InvalidSchemaException.class, () -> outer.setUnionOf(1));
    }

    @Test
    void resolvesTheCommonServiceAddress() {
        Shapes shapes = agents();
        Shape agent = shapes.get("Agent");
        Shape person = shapes.get("Person");
        Shape robot = shapes.get("ex:Robot");
        // With no address set on any subtype, no common address exists.
        assertEquals(Optional.empty(), agent.resolveCommonServiceAddress());
        person.setServiceAddress("http://localhost:8081");
        robot.setServiceAddress("http://localhost:8081");
        // Both concrete subtypes share one address, so the abstract Agent reports it; once Robot's
        // address differs (305) the result is empty again.
        assertEquals(Optional.of("http://localhost:8081"), agent.resolveCommonServiceAddress());
        assertEquals(Optional.of("http://localhost:8081"), person.resolveCommonServiceAddress());
        robot.setServiceAddress("http://localhost:8082");
        assertEquals(Optional.empty(), agent.resolveCommonServiceAddress());
    }

    @Test
    void nestsSearchShapes() {
        Shapes shapes = agents();
        Shape object = shapes.get("Object");
        // Nameable is made abstract; it is still expected among the nested search shapes (321),
        // while ex:Robot is left out because its search config turns nesting off.
        shapes.get("Nameable").setKind("abstract");
        SearchConfig notNested = new SearchConfig();
        notNested.setNested(false);
        shapes.get("ex:Robot").setSearch(notNested);
        SearchConfig searchable = new SearchConfig();
        searchable.setSearchable(true);
        object.setSearch(searchable);

        assertEquals(List.of("Nameable", "Agent", "Person"), ids(object.getNestedSearchShapes()));
        assertTrue(object.isSearchable());
        // Object's searchable flag is not reported by its descendant Person.
        assertFalse(shapes.get("Person").isSearchable());
        // getSearchSafe falls back to the shared SearchConfig.DEFAULT instance when no config was
        // set, and otherwise returns the very instance that was set.
        assertSame(SearchConfig.DEFAULT, shapes.get("Person").getSearchSafe());
        assertSame(notNested, shapes.get("ex:Robot").getSearchSafe());
    }
}
