package de.fensavia.starface.m365kontakte.kern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void liestUndSchreibtWerte() {
        Map<String, Object> o = Json.objekt(" {\"a\":[1,-2.5e1,true,null],\"b\":\"x\\\"\\u00e4\\n\",\"c\":{}} ");
        assertEquals(Arrays.asList(1L, -25.0, true, null), o.get("a"));
        assertEquals("x\"ä\n", o.get("b"));
        assertEquals(Map.of(), o.get("c"));

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", "a\"b\\\u0001");
        m.put("l", List.of(2.0, 2.5, Double.NaN));
        assertEquals("{\"t\":\"a\\\"b\\\\\\u0001\",\"l\":[2,2.5,null]}", Json.schreiben(m));
        assertEquals(m.get("t"), Json.objekt(Json.schreiben(m)).get("t"));
    }

    @Test
    void lehntUngueltigesJsonAb() {
        for (String text : new String[]{"{\"a\":1,}", "[1,]", "{} x", "\"offen", "tru", "{\"a\" 1}", "1-2", "\"\\q\"", "+1"}) {
            assertThrows(IllegalArgumentException.class, () -> Json.lesen(text), text);
        }
        assertThrows(IllegalArgumentException.class, () -> Json.objekt("[]"));
        assertThrows(IllegalArgumentException.class, () -> Json.lesen(null));
    }
}
