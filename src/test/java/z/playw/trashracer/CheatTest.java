/*
 * Starts level 1 and types digit codes on the keypad, checking that one code stops the timer,
 * another stops wall damage and a third wins the level.
 */
package z.playw.trashracer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    @Test
    public void typedCodesStopTheClockStopDamageAndWin() throws Exception {
        Game.driveLevel(1, 0);
        Game.type("13131");
        int time = Mid.canvas.timer;
        Game.sleep(1500);
        assertEquals("the clock stands", time, Mid.canvas.timer);
        Game.type("22222");
        Truck truck = Truck.getInstance();
        // This is the same spot as DrivingTest's wall test, where driving forward costs health
        // without the code.
        truck.place(11 * 64 + 32, 6 * 64 + 40, 0, 0);
        Game.hold(Game.FIRE);
        // Position is 16.16 fixed point, so the shift gives pixels; the truck has stopped before
        // the wall row.
        Game.waitFor("the wall", () -> truck.getSpeed() == 0 && truck.position[1] >> 16 < 6 * 64 + 30, 5000);
        Game.release(Game.FIRE);
        assertEquals("no damage", 1000, Truck.getHealth());
        Game.type("7799");
        Game.play("the level won", () -> TrashRacerCanvas.mode == 3);
    }
}
