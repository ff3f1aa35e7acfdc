/*
 * Plays two races in name order in one game started once: in a the rival is put on the finish and
 * the race is lost (mode 2); in b the truck is moved through every gate and the last race is won
 * (mode 3). The win is then followed through the results screen, the ending story and the high
 * score list.
 */
package z.playw.trashracer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The races: the rival first loses, the gates in order win; the last race won ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    @BeforeClass
    public static void startGame() {
        Game.startToMenu();
    }

    @Test
    public void aTheRivalFollowsTheRoadAndReachingTheFinishFirstLoses() throws Exception {
        Game.playLevel(9, 0);
        Game.waitForDriving();
        int angle = TrashRacerCanvas.rivalAngle;
        Game.play("the rival's turn at a node", () -> TrashRacerCanvas.rivalAngle != angle);
        // checkpoints holds x,y pairs, so the pair starting at length - 2 is the finish.
        int finish = TrashRacerCanvas.checkpoints.length - 2;
        TrashRacerCanvas.rivalPos[0] = TrashRacerCanvas.checkpoints[finish];
        TrashRacerCanvas.rivalPos[1] = TrashRacerCanvas.checkpoints[finish + 1];
        Game.play("the end of the race", () -> TrashRacerCanvas.mode > 1);
        assertEquals("lost", 2, TrashRacerCanvas.mode);
        assertEquals(TrashRacerCanvas.strings[80], TrashRacerCanvas.popupText);
        Game.waitFor("the game over screen", () -> TrashRacerCanvas.screenState == 3);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the menu", () -> TrashRacerCanvas.screenState == 1);
    }

    @Test
    public void bTheGatesInOrderWinTheLastRaceAndTheEndingStoryFollows() throws Exception {
        Game.playLevel(14, 1000);
        Game.waitForDriving();
        int[] gates = TrashRacerCanvas.checkpoints;
        // Gate k sits at indices 2k and 2k+1, and the checkpoint counter must reach k + 1 before
        // the next gate is tried, so the gates are passed in order. passed is a fresh local
        // because the lambda can capture only an effectively final value.
        for (int k = 0; k < gates.length / 2; k++) {
            int passed = k + 1;
            Game.moveTruck(gates[k * 2], gates[k * 2 + 1]);
            Game.play("gate " + k, () -> TrashRacerCanvas.checkpoint == passed);
        }
        assertEquals("won", 3, TrashRacerCanvas.mode);
        assertEquals(1000 + TrashRacerCanvas.raceBonus[2], Mid.canvas.score);
        Game.waitFor("the results", () -> TrashRacerCanvas.screenState == 4);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the ending story", () -> TrashRacerCanvas.screenState == 6);
        assertEquals("the ending", 1, ((Integer) Game.field("storyKind")).intValue());
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the high score list", () -> TrashRacerCanvas.menuState == 100);
        Game.settle();
        // The winning score, 1000 plus raceBonus[2], heads the high scores, and progress is reset
        // to level 0 with no score.
        assertEquals(1000 + TrashRacerCanvas.raceBonus[2], Mid.highScores[0]);
        assertArrayEquals(new int[]{0, 0}, Game.savedProgress());
    }
}
