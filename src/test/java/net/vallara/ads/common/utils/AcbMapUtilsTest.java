/*
 * Pins the contract of AcbMapUtils, whose getters follow a path of keys through nested maps. The
 * strict getters return null for a missing object, string, list or date. They throw when a
 * primitive is missing or when a value has the wrong type. The opt getters return the given
 * default for a missing key, a wrong type or a null map.
 */
package net.vallara.ads.common.utils;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AcbMapUtilsTest {

    /**
     * Accepts any RuntimeException. fail throws an AssertionError, which is not caught here, so a
     * lookup that does not throw still fails the test.
     */
    private static void assertThrows(Runnable lookup) {
        try {
            lookup.run();
            fail("no exception");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void strictGettersThrowOnMissingPrimitivesAndWrongTypes() {
        Map<String, Object> inner = new HashMap<>();
        inner.put("int", 3);
        inner.put("double", 2.5);
        inner.put("text", "x");
        Map<String, Object> map = new HashMap<>();
        map.put("a", inner);

        // Numbers convert across types: the int 3 reads as 3f, and the double 2.5 reads as the
        // integer 2.
        assertEquals(3f, AcbMapUtils.getFloat(map, "a", "int"), 0f);
        assertEquals(2, AcbMapUtils.getInteger(map, "a", "double"));
        assertEquals("x", AcbMapUtils.getString(map, "a", "text"));
        assertEquals(3, AcbMapUtils.getMap(map, "a").size());
        assertNull(AcbMapUtils.getMap(map, "none"));
        assertNull(AcbMapUtils.getString(map, "a", "none"));
        // A missing intermediate key gives null rather than an exception.
        assertNull(AcbMapUtils.getList(map, "none", "list"));
        assertNull(AcbMapUtils.getDate(map, "a", "none"));
        assertThrows(() -> AcbMapUtils.getInteger(map, "a", "none"));
        assertThrows(() -> AcbMapUtils.getBoolean(map, "none"));
        assertThrows(() -> AcbMapUtils.getFloat(map, "a", "none"));
        // A string is never parsed as a number, and a number is never turned into a string.
        assertThrows(() -> AcbMapUtils.getInteger(map, "a", "text"));
        assertThrows(() -> AcbMapUtils.getString(map, "a", "int"));
        assertThrows(() -> AcbMapUtils.getMap(map, "a", "text"));
    }

    @Test
    public void optGettersFallBackToDefaults() {
        Map<String, Object> map = new HashMap<>();
        map.put("n", 7.0);
        map.put("s", "v");
        Date now = new Date();
        assertEquals(7, AcbMapUtils.optInteger(map, 1, "n"));
        // "s" holds a string, so the default 1 is returned instead of an exception.
        assertEquals(1, AcbMapUtils.optInteger(map, 1, "s"));
        assertEquals("d", AcbMapUtils.optString(map, "d", "n"));
        assertTrue(AcbMapUtils.optBoolean(map, true, "missing"));
        assertEquals(1.5f, AcbMapUtils.optFloat(null, 1.5f, "n"), 0f);
        assertEquals("d", AcbMapUtils.optString(null, "d", "s"));
        assertEquals(now, AcbMapUtils.optDate(null, now, "t"));
    }
}
