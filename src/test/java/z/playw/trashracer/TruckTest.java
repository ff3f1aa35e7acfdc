/*
 * Exercises the Truck singleton's physics without the game loop: each test sets the surface and
 * calls update() a counted number of ticks. The @Before step resets only the surface and
 * placement, while health, load, crash and power-up state are static on Truck and carry over
 * between tests.
 */
package z.playw.trashracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The truck's rules, tick by tick, on a surface set as the canvas sets it. */
public class TruckTest {
    private final Truck truck = Truck.getInstance();

    @Before
    public void placeOnRoad() {
        // The parameters go in setParam order (top speed 16, rolling, braking and acceleration 1,
        // grip 24); position is 16.16 fixed point, so place(1000, 1000) stores 1000 << 16.
        surface(16, 1, 1, 1, 24);
        truck.place(1000, 1000, 0, 0);
    }

    private static void surface(int top, int rolling, int braking, int acceleration, int grip) {
        Truck.setParam(0, top);
        Truck.setParam(1, rolling);
        Truck.setParam(2, braking);
        Truck.setParam(3, acceleration);
        Truck.setParam(4, grip);
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            truck.update();
        }
    }

    @Test
    public void acceleratesToTheSurfacesTopSpeedAndRollsToAStop() {
        // State 4 drives forward: top 16 gives speed 384 and top 8 gives 192, which is 24 units
        // per step of the parameter, and facing 0 moves toward smaller y. State 1 then rolls down
        // to 0.
        truck.setState(4);
        ticks(30);
        assertEquals(384, truck.getSpeed());
        assertTrue("moved up", truck.position[1] < 1000 << 16);
        surface(8, 2, 3, 1, 18);
        ticks(30);
        assertEquals("slowed on rough ground", 192, truck.getSpeed());
        truck.setState(1);
        ticks(5);
        assertTrue(truck.getSpeed() < 192 && truck.getSpeed() > 0);
        ticks(30);
        assertEquals(0, truck.getSpeed());
    }

    @Test
    public void brakesToAStopAndReversesBackwards() {
        truck.setState(4);
        ticks(30);
        truck.setState(2);
        ticks(12);
        assertEquals(0, truck.getSpeed());
        int y = truck.position[1];
        truck.setState(3);
        ticks(10);
        // State 3 reverses to -128, a third of the forward 384, and at angle 0 moves toward larger
        // y.
        assertEquals(-128, truck.getSpeed());
        assertTrue("moved down, backwards", truck.position[1] > y);
    }

    @Test
    public void turnsInAngleStepsAtTheGripsPace() {
        truck.setTurn(10, 1);
        ticks(3);
        assertEquals("no turn standing", 0, truck.getAngle());
        truck.setState(4);
        ticks(2);
        // At grip 24 a moving truck turns one angleStep per tick. At grip 12 a step takes two
        // ticks, so four ticks only undo the two steps and two more wrap the angle to 360 -
        // angleStep.
        assertEquals(2 * Truck.angleStep, truck.getAngle());
        Truck.setParam(4, 12);
        truck.setTurn(10, -1);
        ticks(4);
        assertEquals("half the grip, half the pace", 0, truck.getAngle());
        ticks(2);
        assertEquals(360 - Truck.angleStep, truck.getAngle());
        truck.setTurn(0, 0);
        ticks(3);
        assertEquals(360 - Truck.angleStep, truck.getAngle());
        assertEquals("drawn at the nearest 30 degrees", 0, truck.getDisplayAngle());
    }

    @Test
    public void aBumpPushesAwayFromItsProbeAndAGateOnlyShows() {
        // Kind 1 pushes the truck away from the given probe: probe 2 is the front at angle 0 and
        // probe 6 the left side at angle 90; kind 2 leaves the position unchanged.
        truck.bump(1, 2);
        assertEquals(1000 << 16, truck.position[0]);
        assertTrue("pushed back from the front", truck.position[1] > 1000 << 16);
        truck.place(1000, 1000, 90, 0);
        truck.bump(1, 6);
        assertEquals(1000 << 16, truck.position[0]);
        assertTrue("facing right, pushed down from its left side", truck.position[1] > 1000 << 16);
        int y = truck.position[1];
        truck.bump(2, 0);
        assertEquals(y, truck.position[1]);
    }

    @Test
    public void aCrashRunsItsCourseThenTheTruckIsImmuneForAWhile() {
        truck.setState(4);
        ticks(10);
        Truck.startCrash();
        // While crashing (state 5), setState is ignored; after 12 ticks the truck rolls again and
        // takes damage but stays immune to cars for up to 25 more.
        truck.setState(4);
        assertEquals(5, truck.getState());
        assertFalse(truck.canTakeDamage());
        assertTrue(Truck.isImmune());
        ticks(12);
        assertEquals("rolls again", 1, truck.getState());
        assertTrue(truck.canTakeDamage());
        assertTrue("still immune to cars", Truck.isImmune());
        ticks(25);
        assertFalse(Truck.isImmune());
    }

    @Test
    public void powerUpsLastAWhileAndRepairIsAtOnce() {
        for (int type = 0; type < 4; type++) {
            truck.activatePowerUp(type, 0, 0);
        }
        // The four timed power-ups last exactly 250 ticks (still on after 249, all off after one
        // more); type 4 restores full health, 1000, at once.
        ticks(249);
        assertTrue(Truck.hasPowerUp(0) && Truck.hasPowerUp(1) && Truck.hasPowerUp(3));
        assertTrue("the shield", Truck.isImmune());
        ticks(1);
        assertFalse(Truck.hasPowerUp(0) || Truck.hasPowerUp(1) || Truck.hasPowerUp(2) || Truck.hasPowerUp(3));
        Truck.addHealth(-700);
        truck.activatePowerUp(4, 0, 0);
        assertEquals(1000, Truck.getHealth());
    }

    @Test
    public void healthStaysWithinBoundsAndTheLoadEmpties() {
        // Health is clamped to 0..1000.
        Truck.addHealth(-2500);
        assertEquals(0, Truck.getHealth());
        Truck.addHealth(5000);
        assertEquals(1000, Truck.getHealth());
        Truck.addLoad(3);
        Truck.addLoad(4);
        assertEquals(7, Truck.getLoad());
        Truck.clearLoad();
        assertEquals(0, Truck.getLoad());
    }
}
