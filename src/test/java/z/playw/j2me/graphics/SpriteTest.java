/*
 * Checks that Sprite frames keep their own widths and heights, and which frame an animation shows
 * for a given time.
 */
package z.playw.j2me.graphics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.j2me.util.Resources;

public class SpriteTest {

    @Test
    public void framesHaveTheirOwnSizes() {
        Sprite truck = new Sprite(Resources.getInstance().getBytes("truck.ajo"), 0);
        // Frames 0 and 3 of the truck swap width and height, while frame 6 has the width of frame
        // 0.
        assertEquals(truck.getFrameWidth(6), truck.getFrameWidth(0));
        assertEquals(truck.getFrameWidth(3), truck.getFrameHeight(0));
        assertEquals(truck.getFrameHeight(3), truck.getFrameWidth(0));
        Sprite avatars = new Sprite(Resources.getInstance().getBytes("avatars.aej"), -1, false);
        assertEquals(8, avatars.getFrameWidth(9));
    }

    @Test
    public void anAnimationShowsTheFrameOfItsTimeLoopedOrHeld() {
        Sprite explosion = new Sprite(Resources.getInstance().getBytes("explosion.ajo"), 0);
        // The asserts fix 100 ms per frame: 99 is still frame 0 and 100 is frame 1. With four
        // frames a loop lasts 600 ms, so 599 is frame 3 and 600 wraps to 0, while without looping
        // frame 3 is held.
        assertEquals(0, explosion.animationFrame(0, 99, false));
        assertEquals(1, explosion.animationFrame(0, 100, false));
        assertEquals(3, explosion.animationFrame(0, 599, true));
        assertEquals("looped", 0, explosion.animationFrame(0, 600, true));
        assertEquals("held", 3, explosion.animationFrame(0, 5000, false));
    }
}
