/*
 * Drives one running game, started once for the whole class, through the main menu and its
 * branches, checking the static menu state, the overlay dialog and the settings flags after each
 * key. Every test shares that game, so the @Before step first walks back to the main menu, and the
 * tests do not depend on one another's order.
 */
package z.playw.trashracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus, settings, help, high scores, about and more games, from the main menu of one running game. */
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        Game.startToMenu();
    }

    @Before
    public void backToMainMenu() {
        // Backs out one step per press: with a dialog showing, the left soft key answers it,
        // otherwise the right soft key goes back. On the main menu the right soft key raises the
        // exit question and the left one dismisses it, so the loop ends at menuState 0 with no
        // overlay.
        while (TrashRacerCanvas.menuState != 0 || Mid.canvas.overlay != null) {
            Game.press(Mid.canvas.overlay != null ? Game.LEFT_SOFT : Game.RIGHT_SOFT);
        }
    }

    @Test
    public void arrowsMoveTheHighlightAndBackReturnsToIt() {
        // The assertions require '8' to step down like DOWN, and '2' and '5' to step up and
        // select, so Settings is three steps below the top entry and High scores is one.
        Game.press(Game.DOWN);
        Game.press('8');
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("Settings", 2, TrashRacerCanvas.menuState);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, TrashRacerCanvas.menuState);
        Game.press(Game.UP);
        Game.press('2');
        Game.press('5');
        assertEquals("High scores, two up from Settings", 100, TrashRacerCanvas.menuState);
        Game.press(Game.RIGHT_SOFT);
        // Back leaves the highlight on High scores, so one UP reaches the top entry and a second
        // wraps to the last, which the left soft key opens as the About dialog.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.LEFT_SOFT);
        assertNotNull("up from Play wraps round to About", Mid.canvas.overlay);
    }

    @Test
    public void rightSoftKeyOnTheMainMenuAsksToExitAndLeftStays() {
        Game.press(Game.RIGHT_SOFT);
        assertNotNull("the exit question", Mid.canvas.overlay);
        assertEquals(0, TrashRacerCanvas.exitStep);
        Game.press(Game.LEFT_SOFT);
        assertNull(Mid.canvas.overlay);
        assertEquals(-1, TrashRacerCanvas.exitStep);
        assertTrue(TrashRacerCanvas.running);
    }

    @Test
    public void settingsSwitchSoundAndHints() throws Exception {
        Game.choose(12);
        Game.choose(21);
        assertEquals(4, TrashRacerCanvas.menuState);
        // choose(25) turns a setting off in either submenu and returns to the settings screen
        // (menuState 2); hints off marks hints[0] as -1, and hints on sets it back to 1.
        Game.choose(25);
        assertFalse(Mid.soundOn);
        assertEquals("back in the settings", 2, TrashRacerCanvas.menuState);
        Game.choose(23);
        Game.choose(25);
        assertFalse(Mid.hintsOn);
        assertEquals("hints done", -1, Mid.hints[0]);
        Game.choose(23);
        Game.choose(24);
        assertTrue(Mid.hintsOn);
        assertEquals("hints armed", 1, Mid.hints[0]);
    }

    @Test
    public void helpShowsDialogsAndListsThatScroll() throws Exception {
        Game.choose(15);
        Game.choose(30);
        assertNotNull("the controls", Mid.canvas.overlay);
        Game.press(Game.RIGHT_SOFT);
        assertNull(Mid.canvas.overlay);
        Game.choose(31);
        assertNotNull("the rules", Mid.canvas.overlay);
        Game.press(Game.FIRE);
        Game.choose(32);
        assertEquals(9, TrashRacerCanvas.menuState);
        // scrollY is read by reflection; a DOWN press makes it smaller, so scrolling down moves
        // the list's offset negative.
        int top = ((Integer) Game.field("scrollY")).intValue();
        Game.press(Game.DOWN);
        assertTrue("scrolled down", ((Integer) Game.field("scrollY")).intValue() < top);
        Game.press(Game.RIGHT_SOFT);
        Game.choose(33);
        assertEquals(10, TrashRacerCanvas.menuState);
    }

    @Test
    public void aboutIsADialog() throws Exception {
        Game.choose(16);
        assertNotNull(Mid.canvas.overlay);
        Game.press(Game.RIGHT_SOFT);
        assertNull(Mid.canvas.overlay);
        assertEquals(0, TrashRacerCanvas.menuState);
    }

    @Test
    public void highScoresListsTheTopFive() throws Exception {
        Game.choose(26);
        assertEquals(100, TrashRacerCanvas.menuState);
        assertEquals(5, Mid.canvas.currentItems.length);
    }

    @Test
    public void moreGamesAsksThePhoneToOpenThePortal() throws Exception {
        // System.out is swapped for a buffer to catch the emulator's printed report, and restored
        // in finally so a timed-out wait leaves no later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Game.choose(14);
            Game.waitFor("the emulator's report", () -> printed.toString().contains("http://"), 5000);
        } finally {
            System.setOut(out);
        }
        assertEquals(0, TrashRacerCanvas.menuState);
        assertNotEquals(-1, printed.toString().indexOf("portal"));
    }
}
