/*
 * Checks BitmapFont.wrap, which returns each line of a char array as a start and end index pair;
 * lines() turns the pairs back into strings so the expected lines can be compared as text.
 */
package z.playw.j2me.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.j2me.util.Resources;

public class BitmapFontTest {
    private final BitmapFont font = BitmapFont.load(Resources.getInstance().getBytes("BitMap.bin"));

    private String[] lines(String text, int width) {
        char[] chars = text.toCharArray();
        short[][] lines = font.wrap(chars, width);
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Start is inclusive and end exclusive, so end minus start is the line's length.
            result[i] = new String(chars, lines[i][0], lines[i][1] - lines[i][0]);
        }
        return result;
    }

    @Test
    public void wrapsAtSpacesAtLineBreaksAndInsideTooLongWords() {
        String[] words = lines("one two three four", 70);
        assertEquals(2, words.length);
        assertEquals("one two", words[0]);
        assertEquals("three four", words[1]);
        // The two newlines give an empty middle line, and the trailing newline adds no fourth
        // line.
        String[] breaks = lines("one\n\ntwo\n", 200);
        assertEquals(3, breaks.length);
        assertEquals("", breaks[1]);
        assertEquals("two", breaks[2]);
        // Twenty letters with no space are expected to be split at 40 pixels; joined again, the
        // pieces must give the whole word, with no char lost or repeated.
        String[] longWord = lines("aaaaaaaaaaaaaaaaaaaa", 40);
        assertTrue(longWord.length > 1);
        String joined = "";
        for (int i = 0; i < longWord.length; i++) {
            assertTrue(longWord[i].length() > 0);
            joined += longWord[i];
        }
        assertEquals("broken, not lost", "aaaaaaaaaaaaaaaaaaaa", joined);
    }
}
