/*
 * Walks from the main menu through the exit question and the last screen until the game quits. It
 * then checks that a changed high score and the sound choice survive in the settings record. Sound
 * is off, as Game.start was told no, and the private loadSettings, called by reflection, must read
 * both values back.
 */
package z.playw.trashracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksThenTheLastScreenQuitsAndTheSettingsAreKept() throws Exception {
        Game.startToMenu();
        Mid.highScores[0] = 777;
        Game.press(Game.RIGHT_SOFT);
        // The first right soft asks to exit, and the second confirms it and shows the last screen.
        Game.press(Game.RIGHT_SOFT);
        assertEquals("the last screen", 1, TrashRacerCanvas.exitStep);
        assertNotNull(TrashRacerCanvas.lastImage);
        // keyPressed is called directly because Game.press would wait for a tick that a quitting
        // game may not run.
        Mid.canvas.keyPressed(Game.RIGHT_SOFT);
        Game.waitFor("the game to quit", () -> !TrashRacerCanvas.running);
        Game.waitFor("the settings saved", () -> savedHighScore() == 777);
        // The in-memory values are overwritten first, so only a real read from the record can
        // bring back 777 and sound off.
        Mid.highScores[0] = 0;
        Mid.soundOn = true;
        Method load = Mid.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals("the high score read back", 777, Mid.highScores[0]);
        assertFalse("the sound setting read back", Mid.soundOn);
    }

    /** The first high score in the settings record, read while the game saves it on quitting. */
    private static int savedHighScore() {
        try {
            DataInputStream input = Mid.openRecord("settings");
            // Six bytes are skipped: two booleans and the saved level int, as CollectTest reads
            // them, which leaves the first high score.
            input.skipBytes(6);
            return input.readInt();
        } catch (Exception e) {
            // Until the record is written in full, reading fails; -1 then keeps waitFor polling.
            return -1;
        }
    }
}
