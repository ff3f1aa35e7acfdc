/*
 * Parses a packed glyph table into per-glyph widths and pixel codes, then draws text by blitting
 * one cached image per glyph and style, left to right. load must run first, because it fills the
 * char-to-glyph map that glyph, charWidth and every drawing method consult. wrap splits text into
 * (start, end) ranges by measured width, and drawWrapped measures each range again to align it
 * inside a box; drawStringInBox chains the two. The current style is shared state: setStyle picks
 * both the ink colour and which row of the image cache is read or filled.
 */
package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. Its file (BitMap.bin), big-endian: u8 height of every glyph; u16 glyph count; each glyph:
 * u16 char, u8 advance width, then width*height pixels row by row, one byte each: 0 clear, 1 ink, 2 outline.
 * Each of the five styles draws the ink in its own colour and the outline black; a char with no glyph is skipped.
 */
public class BitmapFont {
    /**
     * Opaque ARGB ink colours indexed by style; their count also sizes the first dimension of the
     * image cache.
     */
    private static final int[] STYLE_COLORS = {0xFFFFFFFF, 0xFFFFB020, 0xFFFFFFFF, 0xFFE0E8F0, 0xFFFF3030};

    private int height;
    /**
     * Char code to glyph number, -1 for none; only codes below 256 can be mapped, so any other
     * char measures 0 and is skipped.
     */
    private final short[] glyphIndex = new short[256];
    private int[] widths;
    private byte[][] pixels;
    /**
     * Filled lazily by glyphImage, one row per style, so switching back to a style reuses the
     * images it already made.
     */
    private Image[][] images;
    private int style = 0;

    public static BitmapFont load(byte[] data) {
        BitmapFont font = new BitmapFont();
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            font.height = input.readUnsignedByte();
            int count = input.readUnsignedShort();
            font.widths = new int[count];
            font.pixels = new byte[count][];
            font.images = new Image[STYLE_COLORS.length][count];
            // Cleared to -1 before reading so that chars without a glyph map to none rather than
            // to glyph 0; a later glyph with the same code replaces an earlier one.
            for (int i = 0; i < font.glyphIndex.length; i++) {
                font.glyphIndex[i] = -1;
            }
            for (int i = 0; i < count; i++) {
                int code = input.readUnsignedShort();
                font.widths[i] = input.readUnsignedByte();
                font.pixels[i] = new byte[font.widths[i] * font.height];
                input.readFully(font.pixels[i]);
                if (code < font.glyphIndex.length) {
                    font.glyphIndex[code] = (short) i;
                }
            }
        } catch (Exception e) {
            // A read error is printed and the font is returned with whatever was read before it.
            e.printStackTrace();
        }
        return font;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    private int glyph(char c) {
        return c < glyphIndex.length ? glyphIndex[c] : -1;
    }

    private int charWidth(char c) {
        int glyph = glyph(c);
        return glyph < 0 ? 0 : widths[glyph];
    }

    private int charsWidth(char[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(text[i]);
        }
        return width;
    }

    private Image glyphImage(int glyph) {
        // A zero-width glyph gets no image and stays null; drawChars then draws nothing for it and
        // advances by 0.
        if (images[style][glyph] == null && widths[glyph] > 0) {
            int[] argb = new int[pixels[glyph].length];
            for (int i = 0; i < argb.length; i++) {
                // Code 1 takes the style's colour and 2 opaque black; anything else becomes 0,
                // which is fully transparent because the image is created with alpha.
                argb[i] = pixels[glyph][i] == 1 ? STYLE_COLORS[style] : pixels[glyph][i] == 2 ? 0xFF000000 : 0;
            }
            images[style][glyph] = Image.createRGBImage(argb, widths[glyph], height, true);
        }
        return images[style][glyph];
    }

    private void drawChars(Graphics g, char[] text, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            int glyph = glyph(text[i]);
            if (glyph >= 0) {
                Image image = glyphImage(glyph);
                if (image != null) {
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                }
                // Advances by the glyph's width, so each glyph sits flush against the next; chars
                // with no glyph add nothing.
                x += widths[glyph];
            }
        }
    }

    /** One line of text, placed by the MIDP anchor (LEFT, HCENTER, RIGHT with TOP, VCENTER, BOTTOM). */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int width = charsWidth(chars, 0, chars.length);
        // Example: a 50-px-wide string at x 120 with HCENTER starts at 95. BASELINE is handled
        // like BOTTOM.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        drawChars(g, chars, 0, chars.length, x, y);
    }

    /** The lines of the text within the width, as (start, end) offsets: broken at '\n', else at the last space. */
    public short[][] wrap(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n') {
                int charWidth = charWidth(text[end]);
                // The end > start test lets a single char wider than the width still take a line
                // of its own, so the outer loop always advances.
                if (lineWidth + charWidth > width && end > start) {
                    break;
                }
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                lineWidth += charWidth;
                end++;
            }
            // By default the stop char, a '\n' or a space, is dropped and the next line starts
            // after it.
            int next = end + 1;
            // Example with 6-px chars, width 20, text "ab cd": the scan stops at 'c' (24 > 20)
            // with lastSpace 2, so the line is (0,2) and the next starts at 3. Without a space
            // after start, the word is cut and the next line starts at the char that overflowed.
            if (end < text.length && text[end] != '\n' && text[end] != ' ') {
                if (lastSpace > start) {
                    end = lastSpace;
                    next = lastSpace + 1;
                } else {
                    next = end;
                }
            }
            lines.addElement(new short[]{(short) start, (short) end});
            start = next;
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /** The wrapped lines placed in the box by the anchor, each line aligned the same way. */
    public void drawWrapped(Graphics g, char[] text, int x, int y, int width, int height, int anchor, short[][] lines) {
        int top = y;
        int blockHeight = lines.length * this.height;
        if ((anchor & Graphics.VCENTER) != 0) {
            // Example: 3 lines of a 12-px font in a 232-px box start 98 px below y; a block taller
            // than the box starts above y.
            top = y + (height - blockHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + height - blockHeight;
        }
        for (int i = 0; i < lines.length; i++) {
            int lineWidth = charsWidth(text, lines[i][0], lines[i][1]);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Each line is centred or right-aligned on its own width, measured again from its
                // offsets.
                left = x + (width - lineWidth) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x + width - lineWidth;
            }
            drawChars(g, text, lines[i][0], lines[i][1], left, top + i * this.height);
        }
    }

    public void drawStringInBox(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        char[] chars = text.toCharArray();
        drawWrapped(g, chars, x, y, width, height, anchor, wrap(chars, width));
    }
}
