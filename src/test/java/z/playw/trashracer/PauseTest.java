/*
 * Runs one scenario in the pause menu of level 5, started with 2500 points: the right soft key and
 * hideNotify both pause (mode 4, menuState 8), and the menu's entries resume (mode 1), switch
 * sound, restart to the countdown (mode 0) and, after a confirming dialog, quit to the main menu.
 */
package z.playw.trashracer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PauseTest {

    @Test
    public void rightSoftKeyAndHidingPauseAndTheMenuResumesRestartsSwitchesSoundAndQuits() throws Exception {
        Game.driveLevel(5, 2500);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(4, TrashRacerCanvas.mode);
        assertEquals(8, TrashRacerCanvas.menuState);
        Game.choose(46);
        assertEquals("resumed", 1, TrashRacerCanvas.mode);
        Mid.canvas.hideNotify();
        assertEquals("paused while hidden", 4, TrashRacerCanvas.mode);
        Mid.canvas.showNotify();
        boolean sound = Mid.soundOn;
        Game.choose(47);
        assertEquals("sound switched", !sound, Mid.soundOn);
        Game.choose(48);
        assertNotNull("asks", Mid.canvas.overlay);
        Game.press(Game.LEFT_SOFT);
        assertEquals("the countdown again", 0, TrashRacerCanvas.mode);
        Game.waitForDriving();
        Game.press(Game.RIGHT_SOFT);
        Game.choose(49);
        assertNotNull("asks", Mid.canvas.overlay);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the main menu", () -> TrashRacerCanvas.screenState == 1 && TrashRacerCanvas.menuState == 0);
        // Quitting stores the level and score that driveLevel started with.
        assertArrayEquals("progress saved", new int[]{5, 2500}, Game.savedProgress());
    }
}
