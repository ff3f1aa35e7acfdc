/*
 * Starts level 4 once for the class, the first race and one without traffic, and drives the truck
 * with keys held and released through Game. The tests check speed, state, angle, health and
 * power-ups. They share one truck and place it where each needs it, but the health the tests leave
 * behind carries over between them.
 */
package z.playw.trashracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Driving, in the first race (no traffic): keys, walls and power-ups. */
public class DrivingTest {
    private final Truck truck = Truck.getInstance();

    @BeforeClass
    public static void startLevel() throws Exception {
        Game.driveLevel(4, 0);
    }

    @Test
    public void keysAccelerateRollReverseAndTurn() {
        // levelStarts holds three ints per level, so index 13 is the y of level 4 (4 * 3 + 1); x
        // is 10 * 64 + 32 = 672 pixels.
        truck.place(10 * 64 + 32, TrashRacerCanvas.levelStarts[13], 180, 0);
        int y = truck.position[1];
        Game.hold(Game.FIRE);
        Game.sleep(800);
        Game.release(Game.FIRE);
        // After fire is let go, state 1 is the rolling state and the speed falls on the next
        // ticks.
        assertEquals("rolls", 1, truck.getState());
        int rolling = truck.getSpeed();
        assertTrue("moved down the road", truck.position[1] > y);
        Game.sleep(300);
        assertTrue("slows down", truck.getSpeed() < rolling);
        int angle = truck.getAngle();
        Game.press(Game.RIGHT);
        assertNotEquals("turned", angle, truck.getAngle());
        // One press of RIGHT changes the angle, and the angle always stays a multiple of 15.
        assertEquals("in steps of 15 degrees", 0, truck.getAngle() % 15);
        Game.hold('0');
        // Holding the 0 key must take the speed below zero within five seconds.
        Game.waitFor("reversing", () -> truck.getSpeed() < 0, 5000);
        Game.release('0');
    }

    @Test
    public void aWallHurtsAndStopsTheTruck() {
        truck.place(11 * 64 + 32, 6 * 64 + 40, 0, 0);
        Game.hold(Game.FIRE);
        Game.waitFor("the wall", () -> Truck.getHealth() < 1000, 5000);
        // settle lets the crash tick finish, so health and state are read after it.
        Game.settle();
        Game.release(Game.FIRE);
        // One hit on the wall costs 100 of the 1000 health.
        assertEquals(900, Truck.getHealth());
        assertEquals("crashing", 5, truck.getState());
        // Shifting right by 16 gives pixels; 5 * 64 + 18 = 338 is the line the truck must not
        // pass.
        assertTrue("stopped short of the building", truck.position[1] >> 16 > 5 * 64 + 18);
    }

    @Test
    public void aPowerUpIsTakenByDrivingOverIt() {
        int k = 0;
        // Skips power-ups already taken, which are marked -1 in their third int, and stops at the
        // first one still on the map.
        while (TrashRacerCanvas.powerUps[k * 3 + 2] == -1) {
            k++;
        }
        int type = TrashRacerCanvas.powerUps[k * 3 + 2];
        truck.place(TrashRacerCanvas.powerUps[k * 3] >> 16, TrashRacerCanvas.powerUps[k * 3 + 1] >> 16, 0, 0);
        // Losing 500 health first means a type 4 power-up shows as a return to the full 1000; any
        // other type is checked as held.
        Truck.addHealth(-500);
        int taken = k;
        Game.waitFor("the power-up taken", () -> TrashRacerCanvas.powerUps[taken * 3 + 2] == -1, 5000);
        assertTrue(type == 4 ? Truck.getHealth() == 1000 : Truck.hasPowerUp(type));
    }
}
