package z.playw.trashracer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first collect level played to its end, the next level, then losing it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CollectTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startToMenu();
        // Item 11 of the main menu leads to the story screen, and the right soft key leaves that
        // screen for level 1.
        Game.choose(11);
        Game.waitFor("the story", () -> TrashRacerCanvas.screenState == 6);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("level 1", () -> TrashRacerCanvas.screenState == 2);
    }

    @Test
    public void aFirstHintPopsUpAndFireClosesIt() {
        Game.waitFor("the first hint", () -> TrashRacerCanvas.popupPhase == 2);
        assertEquals(TrashRacerCanvas.strings[91], TrashRacerCanvas.popupText);
        Game.press(Game.FIRE);
        // Either no popup is shown or another text has replaced the hint; both count as closed.
        assertTrue("closed", TrashRacerCanvas.popupPhase == 0 || TrashRacerCanvas.popupText != TrashRacerCanvas.strings[91]);
    }

    @Test
    public void bLoadingBinsAndUnloadingAtADumpMeetsTheGoal() {
        Game.waitForDriving();
        int[] bins = TrashRacerCanvas.bins;
        // Bins take three ints each: x, y and a kind, which is -1 once a bin is taken. The truck
        // is put 16 pixels below each remaining bin, in 16.16 fixed point, until the load reaches
        // the level's goal.
        for (int k = 0; Truck.getLoad() < TrashRacerCanvas.levelGoal[0]; k++) {
            if (bins[k * 3 + 2] != -1) {
                int load = Truck.getLoad();
                Game.moveTruck(bins[k * 3], bins[k * 3 + 1] + (16 << 16));
                Game.play("the bin loaded", () -> Truck.getLoad() > load);
            }
        }
        int load = Truck.getLoad();
        // Shift binds looser than plus, so dumps[0] + 32 << 16 is (dumps[0] + 32) << 16, the point
        // 32 pixels into the dump, in fixed point.
        Game.moveTruck(TrashRacerCanvas.dumps[0] + 32 << 16, TrashRacerCanvas.dumps[1] + 32 << 16);
        Game.play("the load unloaded", () -> Truck.getLoad() == 0);
        // The whole load unloaded at the dump is counted as delivered trash.
        assertEquals(load, Mid.canvas.trashCount);
        assertEquals("won", 3, TrashRacerCanvas.mode);
        Game.waitFor("the results", () -> TrashRacerCanvas.screenState == 4);
    }

    @Test
    public void cLeftOnTheResultsPlaysTheNextLevelAndUnlocksIt() throws Exception {
        int score = Mid.canvas.score;
        assertTrue(score > 0);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("level 2", () -> TrashRacerCanvas.screenState == 2);
        assertEquals(1, TrashRacerCanvas.levelIndex);
        // The settings record holds two booleans before the unlocked level, so the third field
        // read is that int.
        assertEquals(1, Mid.unlockedLevel);
        DataInputStream settings = Mid.openRecord("settings");
        settings.readBoolean();
        settings.readBoolean();
        assertEquals("saved", 1, settings.readInt());
    }

    @Test
    public void dTimeUpOrTheTruckDestroyedLosesThenLeftRetriesAndRightShowsTheHighScore() throws Exception {
        int score = Mid.canvas.score;
        for (int retry = 0; retry < 2; retry++) {
            Game.waitForDriving();
            if (retry == 0) {
                // A timer of 1 runs out on the next ticks; the second round instead takes all 1000
                // health. Each loss shows its own string, 62 for the time and 63 for the wreck.
                Mid.canvas.timer = 1;
            } else {
                Truck.addHealth(-1000);
            }
            Game.waitFor("the game over screen", () -> TrashRacerCanvas.screenState == 3);
            assertEquals(TrashRacerCanvas.strings[retry == 0 ? 62 : 63], TrashRacerCanvas.popupText);
            assertEquals(1, TrashRacerCanvas.levelIndex);
            // Left soft retries the same level, so levelIndex stays 1; right soft leaves for the
            // high-score list.
            Game.press(retry == 0 ? Game.LEFT_SOFT : Game.RIGHT_SOFT);
        }
        assertEquals("the high score list", 100, TrashRacerCanvas.menuState);
        assertEquals(score, Mid.highScores[0]);
        assertEquals("the new entry blinks", 0, Mid.canvas.highScoreRank);
        // The saved progress record is back at level 0 with score 0.
        assertArrayEquals("progress starts over", new int[]{0, 0}, Game.savedProgress());
    }
}
