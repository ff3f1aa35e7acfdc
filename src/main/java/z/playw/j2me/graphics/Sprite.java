package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of a sprite, each its own size, drawn in one of its palettes, and its animations. Its file, big-endian:
 * u8 palette count P, u8 colour count C, P*C ARGB ints (palette p's colour c at p*C+c; alpha 0 is clear);
 * u8 frame count, each frame: u8 width, u8 height, width*height colour indices row by row;
 * then, in files with animations (.ajo, not .aej): u8 animation count, each: u8 length, length x (u8 frame, u16 ms).
 */
public class Sprite {
    private int[] colors;
    private int colorCount;
    private int palette;
    private int[] widths;
    private int[] heights;
    private byte[][] pixels;
    private Image[][] images;
    private byte[][] animationFrames;
    private int[][] animationTimes;

    public Sprite(byte[] data, int palette) {
        this(data, palette, true);
    }

    /** palette -1 draws in the first palette; animated is false for files with no animations. */
    public Sprite(byte[] data, int palette, boolean animated) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            int paletteCount = input.readUnsignedByte();
            colorCount = input.readUnsignedByte();
            colors = new int[paletteCount * colorCount];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = input.readInt();
            }
            int frameCount = input.readUnsignedByte();
            widths = new int[frameCount];
            heights = new int[frameCount];
            pixels = new byte[frameCount][];
            images = new Image[paletteCount][frameCount];
            for (int i = 0; i < frameCount; i++) {
                widths[i] = input.readUnsignedByte();
                heights[i] = input.readUnsignedByte();
                pixels[i] = new byte[widths[i] * heights[i]];
                input.readFully(pixels[i]);
            }
            int animationCount = animated ? input.readUnsignedByte() : 0;
            animationFrames = new byte[animationCount][];
            animationTimes = new int[animationCount][];
            for (int i = 0; i < animationCount; i++) {
                int length = input.readUnsignedByte();
                animationFrames[i] = new byte[length];
                animationTimes[i] = new int[length];
                for (int j = 0; j < length; j++) {
                    animationFrames[i][j] = input.readByte();
                    animationTimes[i][j] = input.readUnsignedShort();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setPalette(palette);
    }

    public void setPalette(int palette) {
        this.palette = Math.max(0, palette);
    }

    public int getFrameWidth(int frame) {
        return widths[frame];
    }

    public int getFrameHeight(int frame) {
        return heights[frame];
    }

    private Image frameImage(int frame) {
        if (images[palette][frame] == null) {
            int[] argb = new int[pixels[frame].length];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = colors[palette * colorCount + (pixels[frame][i] & 0xff)];
            }
            images[palette][frame] = Image.createRGBImage(argb, widths[frame], heights[frame], true);
        }
        return images[palette][frame];
    }

    /** The frame with a MIDP transform (Sprite.TRANS_*), placed by a MIDP anchor. */
    public void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
        g.drawRegion(frameImage(frame), 0, 0, widths[frame], heights[frame], transform, x, y, anchor);
    }

    public void drawFrameCentered(Graphics g, int frame, int x, int y, int transform) {
        drawFrame(g, frame, x, y, transform, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** The frame with its top left corner at x, y. */
    public void drawFrameAt(Graphics g, int frame, int x, int y, int transform) {
        drawFrame(g, frame, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    /** The frame that the animation shows at the time in ms: looped, or held at its last frame. */
    int animationFrame(int animation, long time, boolean loop) {
        int[] times = animationTimes[animation];
        int total = 0;
        for (int i = 0; i < times.length; i++) {
            total += times[i];
        }
        long t = loop ? time % total : Math.min(time, total - 1);
        int i = 0;
        while (t >= times[i]) {
            t -= times[i];
            i++;
        }
        return animationFrames[animation][i];
    }

    /** The animation's frame at the time, centred on x, y. */
    public void drawAnimation(Graphics g, int animation, long time, int x, int y, int transform, boolean loop) {
        drawFrameCentered(g, animationFrame(animation, time, loop), x, y, transform);
    }

    public void drawAnimationAt(Graphics g, int animation, long time, int x, int y, boolean loop) {
        drawAnimation(g, animation, time, x, y, 0, loop);
    }
}
