/*
 * Checks that AcbParser reads a JSON asset into nested maps and returns null for an asset that
 * does not exist. It also checks that AcbJsonParser keeps whole numbers as Integer and decimals as
 * Double, and that it drops null values from both objects and arrays.
 */
package net.vallara.ads.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcbParserTest {

    @Test
    public void readsTheBundledConfigAsset() {
        Map<String, Object> root = AcbParser.parse(RuntimeEnvironment.getApplication().getAssets(), "acb_config.json");
        assertTrue(root.get("Data") instanceof Map);
        assertNull(AcbParser.parse(RuntimeEnvironment.getApplication().getAssets(), "missing.json"));
    }

    @Test
    public void keepsNumberTypes() {
        String json = "{\"i\": 3, \"d\": 2.5, \"b\": true, \"l\": [1, \"x\"]}";
        Map<String, Object> map = AcbJsonParser.parseMap(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        // assertEquals boxes 3 to an Integer, so a Long or a Double holding 3 would fail; this
        // pins the Integer type.
        assertEquals(3, map.get("i"));
        assertEquals(2.5, map.get("d"));
        assertEquals(true, map.get("b"));
        assertEquals(2, ((List<?>) map.get("l")).size());

        // a null value is left out and the rest is kept
        json = "{\"n\": null, \"l\": [null, 1]}";
        map = AcbJsonParser.parseMap(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        // One toString comparison covers both cases: the key "n" is gone, and the list keeps only
        // 1.
        assertEquals("{l=[1]}", map.toString());
    }
}
