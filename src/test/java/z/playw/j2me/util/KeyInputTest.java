package z.playw.j2me.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyInputTest {
    private final KeyInput keys = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^*^#");

    @Test
    public void eventsComeOldestFirstAsTheGamesChars() {
        int[] codes = {-6, -7, -5, -3, -4, -1, -2, '0', '7', '*', '#'};
        String chars = "\0\u0001\u0002\u0003\u0004\u0005\u00060" + "7*#";
        for (int i = 0; i < codes.length; i++) {
            keys.press(codes[i]);
        }
        keys.release(-5);
        for (int i = 0; i < codes.length; i++) {
            assertTrue(keys.hasEvents);
            assertEquals(chars.charAt(i), keys.nextKey());
            assertEquals("pressed", 0, keys.eventType);
        }
        assertEquals('\u0002', keys.nextKey());
        assertEquals("released", 1, keys.eventType);
        assertFalse(keys.hasEvents);
    }

    @Test
    public void aDigitTakesTheLastCharOfItsGroupAndUnknownKeysAreDropped() {
        KeyInput letters = new KeyInput("0^1^2A^3");
        letters.press('2');
        letters.press(-100);
        assertEquals('A', letters.nextKey());
        assertFalse(letters.hasEvents);
        keys.press('5');
        keys.reset();
        assertFalse(keys.hasEvents);
    }
}
