/*
 * Tests the Play entry against saved progress, in name order so each test finds what the one
 * before left: a starts with none and gets the story, b plays a saved level, and c then sees the
 * play menu and resets progress through New game. After each test, a level still on screen
 * (screenState 2) is quit so the next one starts at the menu.
 */
package z.playw.trashracer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play: the story without saved progress, Continue and New game with it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void startGame() {
        Game.startToMenu();
    }

    @After
    public void backToMenu() throws Exception {
        if (TrashRacerCanvas.screenState == 2) {
            Game.quitToMenu();
        }
    }

    @Test
    public void aPlayWithoutProgressTellsTheStoryThenStartsLevelOne() throws Exception {
        Game.choose(11);
        Game.waitFor("the story", () -> TrashRacerCanvas.screenState == 6);
        Game.press(Game.FIRE);
        // FIRE turns one story page; the right soft key then skips to level 1, which saves
        // progress as level 0 with no score.
        assertEquals("a key turns the page", 1, ((Integer) Game.field("storyPage")).intValue());
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("level 1", () -> TrashRacerCanvas.screenState == 2);
        assertEquals(0, TrashRacerCanvas.levelIndex);
        assertArrayEquals(new int[]{0, 0}, Game.savedProgress());
    }

    @Test
    public void bContinuePlaysTheSavedLevel() throws Exception {
        Game.playLevel(6, 4200);
        assertEquals(4200, Mid.canvas.score);
        assertEquals(1, TrashRacerCanvas.levelType[TrashRacerCanvas.levelIndex]);
    }

    @Test
    public void cNewGameAsksThenResetsProgressAndTellsTheStory() throws Exception {
        Game.choose(11);
        Game.waitFor("the play menu", () -> TrashRacerCanvas.menuState == 1);
        Game.choose(18);
        assertNotNull("the question", Mid.canvas.overlay);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the story", () -> TrashRacerCanvas.screenState == 6);
        // No key is pressed, so the three story pages must advance on their own within the
        // 40-second limit.
        Game.waitFor("level 1 after the three pages", () -> TrashRacerCanvas.screenState == 2, 40000);
        assertArrayEquals(new int[]{0, 0}, Game.savedProgress());
        assertEquals(0, TrashRacerCanvas.levelIndex);
    }
}
