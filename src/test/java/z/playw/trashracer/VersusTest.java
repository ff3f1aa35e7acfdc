package z.playw.trashracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersusTest {

    @Test
    public void theRivalEmptiesBinsAndMoreTrashAtTimeUpWins() throws Exception {
        Game.driveLevel(2, 0);
        Game.play("the rival's choice", () -> TrashRacerCanvas.rivalTarget != -1);
        int target = TrashRacerCanvas.rivalTarget;
        int units = TrashRacerCanvas.bins[target * 3 + 2];
        TrashRacerCanvas.rivalDelay = 1;
        Game.play("the rival's load", () -> TrashRacerCanvas.rivalLoad > 0);
        assertEquals(units, TrashRacerCanvas.rivalLoad);
        assertEquals("the bin is gone", -1, TrashRacerCanvas.bins[target * 3 + 2]);
        Truck.addLoad(units + 1);
        Mid.canvas.timer = 1;
        Game.play("the end of the level", () -> TrashRacerCanvas.mode > 1);
        assertEquals("won", 3, TrashRacerCanvas.mode);
        assertTrue(TrashRacerCanvas.popupText == TrashRacerCanvas.strings[79]);
    }
}
