/*
 * Checks Utils.hsvToRgb at the main hues and that Utils.random returns both ends of its range.
 */
package z.playw.j2me.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void hsvToRgbAtTheHues() {
        // Hue is in degrees, and saturation and value in percent; 360 wraps back to red, and a
        // value of 50 gives 0x7F per channel, as 255 * 50 / 100 = 127 truncated.
        assertEquals(0xFF0000, Utils.hsvToRgb(0, 100, 100));
        assertEquals(0xFFFF00, Utils.hsvToRgb(60, 100, 100));
        assertEquals(0x00FF00, Utils.hsvToRgb(120, 100, 100));
        assertEquals(0x0000FF, Utils.hsvToRgb(240, 100, 100));
        assertEquals(0xFF0000, Utils.hsvToRgb(360, 100, 100));
        assertEquals(0x7F7F7F, Utils.hsvToRgb(90, 0, 50));
        assertEquals(0xFF7F00, Utils.hsvToRgb(30, 100, 100));
    }

    @Test
    public void randomIncludesBothEnds() {
        boolean[] seen = new boolean[8];
        // Across 1000 draws of eight values, a missing 0 or 7 is very unlikely, so both ends are
        // expected to show up.
        for (int i = 0; i < 1000; i++) {
            int value = Utils.random(0, 7);
            assertTrue(value >= 0 && value <= 7);
            seen[value] = true;
        }
        assertTrue(seen[0] && seen[7]);
    }
}
