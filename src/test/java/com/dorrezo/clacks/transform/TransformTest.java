/*
 * Chains transformers by hand. JSONizer parses JSON text for JinjaRendererJSONRef. StringSplitter
 * splits a comma line into fields, which URLStringArrayEncoder encodes for
 * JinjaRendererStringArrayRef, and that renderer binds them to header names by position.
 */
package com.dorrezo.clacks.transform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorrezo.clacks.ClacksException;

import java.util.List;

import org.junit.jupiter.api.Test;

public class TransformTest {
    @Test
    public void jsonRendererFillsTemplateFromParsedJson() {
        JinjaRendererJSONRef renderer = new JinjaRendererJSONRef("{{ name }} is {{ age }}, {{ tall }}");
        assertEquals("ann is 5, true", renderer.transform(new JSONizer().transform("{\"name\":\"ann\",\"age\":5,\"tall\":true}")));
        // A literal % in the template passes through unchanged.
        assertEquals("ann: 100%", new JinjaRendererJSONRef("{{ name }}: 100%").transform(new JSONizer().transform("{\"name\":\"ann\"}")));

        ClacksException missing = assertThrows(ClacksException.class,
                () -> renderer.transform(new JSONizer().transform("{\"name\":\"ann\"}")));
        assertEquals("JSON Object is missing required key age", missing.getMessage());
        assertThrows(ClacksException.class, () -> new JSONizer().transform("{\"name\":"));
        // Truncated JSON and non-string input both throw.
        assertThrows(ClacksException.class, () -> new JSONizer().transform(5));
    }

    @Test
    public void arrayRendererPicksFieldsByHeaderPosition() {
        JinjaRendererStringArrayRef renderer = new JinjaRendererStringArrayRef("{{ c }}-{{ a }}", List.of("a", "b", "c"));
        Object split = new StringSplitter().transform("x y,b,z&z,,");
        // Trailing empty fields are dropped, leaving three.
        assertArrayEquals(new String[] {"x y", "b", "z&z"}, (String[]) split);
        // Under the header a, b, c, the template takes field 2 and then field 0. The encoder has
        // turned & into %26 and the space into +.
        assertEquals("z%26z-x+y", renderer.transform(new URLStringArrayEncoder().transform(split)));
        // An array shorter than the header throws when rendered, and a template naming a variable
        // missing from the header throws at construction.
        assertThrows(ClacksException.class, () -> renderer.transform(new String[] {"a", "b"}));
        assertThrows(ClacksException.class, () -> new JinjaRendererStringArrayRef("{{ d }}", List.of("a")));
    }
}
