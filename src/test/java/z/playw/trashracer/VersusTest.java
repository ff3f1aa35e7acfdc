/*
 * Checks the versus level: the rival's load equals the units in the bins it emptied, and having
 * more trash than the rival when time runs out wins (mode 3).
 */
package z.playw.trashracer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersusTest {

    @Test
    public void theRivalEmptiesBinsAndMoreTrashAtTimeUpWins() throws Exception {
        Game.driveLevel(2, 0);
        int[] before = (int[]) TrashRacerCanvas.bins.clone();
        Game.play("the rival's load", () -> {
            // Cutting rivalDelay to 1 whenever the rival has a target hastens its pickup.
            if (TrashRacerCanvas.rivalTarget != -1) {
                TrashRacerCanvas.rivalDelay = 1;
            }
            return TrashRacerCanvas.rivalLoad > 0;
        });
        Game.settle();
        int units = 0;
        for (int k = 0; k < 50; k++) {
            // bins holds three ints per bin, and the third is its units, or -1 once the bin is
            // emptied.
            if (before[k * 3 + 2] != -1 && TrashRacerCanvas.bins[k * 3 + 2] == -1) {
                units += before[k * 3 + 2];
            }
        }
        assertEquals("the rival's load is the bin it emptied", units, TrashRacerCanvas.rivalLoad);
        Truck.addLoad(units + 1);
        // A timer of 1 ends the level on the next tick, with the truck one unit ahead.
        Mid.canvas.timer = 1;
        Game.play("the end of the level", () -> TrashRacerCanvas.mode > 1);
        assertEquals("won", 3, TrashRacerCanvas.mode);
        assertEquals(TrashRacerCanvas.strings[79], TrashRacerCanvas.popupText);
    }
}
