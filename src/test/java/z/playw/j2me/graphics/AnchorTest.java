/*
 * Starts the game's MIDlet in MicroEmulator's headless mode so that the MIDP Image and Graphics
 * classes can run, then draws onto 120 by 60 black images and checks where the pixels land. The
 * test paints a fresh image with canvas() and draws a string or a sprite frame with an anchor. It
 * then measures the box of non-black pixels with drawn() and compares that box to the anchor
 * point.
 */
package z.playw.j2me.graphics;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import z.playw.j2me.util.Resources;
import z.playw.trashracer.Mid;

/** Text and frames land where their MIDP anchors put them, drawn on the emulator's images. */
public class AnchorTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "z.playw.trashracer.Mid"});
        // Polls up to 500 times at 20 ms, about ten seconds, until the MIDlet has made its canvas;
        // on timeout the loop just ends and the test fails later on its own asserts.
        for (int i = 0; i < 500 && Mid.canvas == null; i++) {
            Thread.sleep(20);
        }
    }

    /** The box of the pixels drawn on black: left, top, right, bottom (inclusive). */
    private static int[] drawn(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // The box starts inverted, with left and top at the far edges and right and bottom at -1,
        // so the first lit pixel sets all four sides; an all-black image keeps the inverted box.
        int[] box = {image.getWidth(), image.getHeight(), -1, -1};
        for (int i = 0; i < argb.length; i++) {
            // Alpha is masked off, so only the RGB decides, and the black fill reads as 0.
            if ((argb[i] & 0xffffff) != 0) {
                int x = i % image.getWidth();
                int y = i / image.getWidth();
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x);
                box[3] = Math.max(box[3], y);
            }
        }
        return box;
    }

    private static Image canvas() {
        Image image = Image.createImage(120, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 60);
        return image;
    }

    @Test
    public void textAndFramesFollowTheirAnchors() {
        BitmapFont font = BitmapFont.load(Resources.getInstance().getBytes("BitMap.bin"));
        Image centred = canvas();
        font.drawString(centred.getGraphics(), "WW", 60, 30, Graphics.HCENTER | Graphics.VCENTER);
        int[] box = drawn(centred);
        // For a centred box, left plus right equals twice the centre, e.g. 50 + 70 = 120; two
        // pixels of slack across and four down allow for glyph edges.
        assertTrue("centred across", Math.abs(box[0] + box[2] - 120) <= 2);
        assertTrue("centred down", Math.abs(box[1] + box[3] - 60) <= 4);
        Image right = canvas();
        font.drawString(right.getGraphics(), "WW", 120, 0, Graphics.TOP | Graphics.RIGHT);
        box = drawn(right);
        // With RIGHT the string ends at x = 120, so its last pixel is at most column 119 and at
        // least 116, and TOP keeps its first row near 0.
        assertTrue("right edge at x", box[2] <= 119 && box[2] >= 116 && box[1] <= 2);
        Image bottom = canvas();
        Sprite hud = new Sprite(Resources.getInstance().getBytes("hud.ajo"), 0);
        hud.drawFrame(bottom.getGraphics(), 3, 120, 60, 0, Graphics.BOTTOM | Graphics.RIGHT);
        box = drawn(bottom);
        // BOTTOM and RIGHT at (120, 60) put the frame's last pixel at column 119 and row 59, and
        // its left edge no more than one frame width back.
        assertTrue("bottom right", box[2] == 119 && box[3] == 59 && box[0] >= 120 - hud.getFrameWidth(3));
    }
}
