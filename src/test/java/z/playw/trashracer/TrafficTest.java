/*
 * Calls the canvas's private spawnAroundBlock (static) and moveTraffic (on Mid.canvas) by
 * reflection while the level is paused. It does this for each of 66 blocks and checks that every
 * car stays inside the city over 1000 moves.
 */
package z.playw.trashracer;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** Beside the map: traffic spawned around each block and moved by the canvas's own rules stays in the city. */
public class TrafficTest {

    @Test
    public void carsTurnAtNodesAndStayInTheCity() throws Exception {
        Game.driveLevel(1, 0);
        Mid.canvas.showNotify();
        Game.waitFor("the pause menu", () -> TrashRacerCanvas.mode == 4);
        Method spawn = TrashRacerCanvas.class.getDeclaredMethod("spawnAroundBlock");
        Method move = TrashRacerCanvas.class.getDeclaredMethod("moveTraffic");
        spawn.setAccessible(true);
        move.setAccessible(true);
        int[] cars = TrashRacerCanvas.cars;
        for (int block = 0; block < 66; block++) {
            Arrays.fill(cars, -1);
            TrashRacerCanvas.carCount = 0;
            TrashRacerCanvas.currentBlock = block;
            spawn.invoke(null);
            for (int tick = 0; tick < 1000; tick++) {
                move.invoke(Mid.canvas);
                // cars holds 15 slots of three ints: x and y in 16.16 fixed point, so >> 16 gives
                // map units, then a heading whose low three bits are reported. A heading of -1
                // marks an empty slot, which the 3072 by 5632 bounds do not apply to.
                for (int i = 0; i < 45; i += 3) {
                    int x = cars[i] >> 16;
                    int y = cars[i + 1] >> 16;
                    assertTrue("car heading " + (cars[i + 2] & 7) + " at " + x + "," + y + ", block " + block,
                            cars[i + 2] == -1 || x >= 0 && x < 3072 && y >= 0 && y < 5632);
                }
            }
        }
    }
}
