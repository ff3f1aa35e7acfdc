/*
 * Starts the game answering yes to the sound question, then checks that the title text exists,
 * that the main menu follows within eight seconds and that the menu song starts within three more.
 */
package z.playw.trashracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.j2me.util.SoundPlayer;

public class StartTest {

    @Test
    public void startAsksForSoundThenTitleThenMenuWithMusic() {
        Game.start(true);
        assertTrue(Mid.soundOn);
        assertTrue("the title screen shows the cover", TrashRacerCanvas.strings[61].length() > 0);
        Game.waitFor("the menu after 4 s", () -> TrashRacerCanvas.screenState == 1, 8000);
        assertEquals(0, TrashRacerCanvas.menuState);
        Game.waitFor("the menu's music", () -> SoundPlayer.getCurrent() == TrashRacerCanvas.menuSong, 3000);
    }
}
