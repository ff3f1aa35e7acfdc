/*
 * Loads the map through the canvas's private loadMapData, called by reflection, and checks all 15
 * levels and the shared places against the map's tiles. surface() asks tileAt for layer 2, where 0
 * is road. events() gathers the seven-byte event records of the 66 map blocks and turns their
 * block-relative coordinates into world pixels. The tests then check starts, race gates, bin
 * totals, dumps and road nodes.
 */
package z.playw.trashracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each level of the map, read by the canvas's own loadMapData, holds what its type needs. */
public class MapTest {
    private static Method tileAt;

    @BeforeClass
    public static void loadMap() throws Exception {
        Method load = TrashRacerCanvas.class.getDeclaredMethod("loadMapData");
        load.setAccessible(true);
        load.invoke(null);
        // tileAt takes x, y and a layer and returns a Short; both methods are static, so they are
        // invoked on null.
        tileAt = TrashRacerCanvas.class.getDeclaredMethod("tileAt", int.class, int.class, int.class);
        tileAt.setAccessible(true);
    }

    private static int surface(int x, int y) throws Exception {
        return ((Short) tileAt.invoke(null, x, y, 2)).intValue();
    }

    /** The events of a type (and level, or -1 for any) over the world: x, y, a, b each. */
    private static int[][] events(int type, int level) {
        java.util.Vector found = new java.util.Vector();
        // The 66 blocks lie six to a row, each 512 pixels square, so block 13 starts at x 1 * 512
        // = 512 and y 2 * 512 = 1024.
        for (int position = 0; position < 66; position++) {
            byte[] events = TrashRacerCanvas.mapEvents[TrashRacerCanvas.mapTiles[position]];
            for (int k = 0; k < events.length; k += 7) {
                // Byte 4 packs the type in its low four bits and the level in its high four; & 0xf
                // drops the sign that >> keeps on a byte.
                if ((events[k + 4] & 0xf) == type && (level < 0 || (events[k + 4] >> 4 & 0xf) == level)) {
                    // Coordinates are big-endian 16-bit: the high byte shifted by 8 keeps its
                    // sign, and the low byte is masked to 0 to 255.
                    found.addElement(new int[]{position % 6 * 512 + (events[k] << 8 | events[k + 1] & 0xff),
                            position / 6 * 512 + (events[k + 2] << 8 | events[k + 3] & 0xff), events[k + 5], events[k + 6]});
                }
            }
        }
        int[][] result = new int[found.size()][];
        found.copyInto(result);
        return result;
    }

    @Test
    public void everyLevelStartsOnARoadAndHasWhatItsTypeNeeds() throws Exception {
        for (int level = 0; level < 15; level++) {
            int x = TrashRacerCanvas.levelStarts[level * 3];
            int y = TrashRacerCanvas.levelStarts[level * 3 + 1];
            assertEquals("level " + level + " starts on a road", 0, surface(x, y));
            int type = TrashRacerCanvas.levelType[level];
            if (type == 2) {
                int[][] gates = events(7, level);
                // The index reads one count per race from level 4 in steps of five, so level 9
                // reads (9 - 4) / 5 = 1.
                int count = TrashRacerCanvas.checkpointCounts[(level - 4) / 5];
                assertEquals("gates of race " + level, count, gates.length);
                int orders = 0;
                for (int k = 0; k < gates.length; k++) {
                    // Each gate sets the bit of its order; three gates 0, 1 and 2 give 7, which is
                    // (1 << 3) - 1, so a missing or repeated order fails.
                    orders |= 1 << gates[k][2];
                    // The low bit of the gate's second value marks the finish, and only the gate
                    // with the highest order may have it.
                    assertEquals("only the last gate is the finish", gates[k][2] == count - 1, (gates[k][3] & 1) == 1);
                    assertEquals("gate on a road", 0, surface(gates[k][0], gates[k][1]));
                }
                assertEquals("gates 0 to " + (count - 1), (1 << count) - 1, orders);
            } else {
                int units = 0;
                int[][] bins = events(0, level);
                for (int k = 0; k < bins.length; k++) {
                    // The top two bits of a bin's first value hold its size minus one, so a bin
                    // counts 1 to 4 units; a byte of 0xC0 reads as -64, >> 6 gives -1, & 3 gives
                    // 3, and plus 1 gives 4.
                    units += (bins[k][2] >> 6 & 3) + 1;
                }
                // Type 1 levels need at least 20 units of bins, and other types at least the
                // level's goal.
                assertTrue("bins of level " + level, type == 1 ? units >= 20 : units >= TrashRacerCanvas.levelGoal[level]);
            }
        }
    }

    @Test
    public void dumpsAndRoadNodesLieOnRoadsAndNodesHaveExits() throws Exception {
        // Dumps take three ints each; 32 is added to reach the point 32 pixels in from the dump's
        // corner, which must be road.
        assertTrue(TrashRacerCanvas.dumpCount > 0 && TrashRacerCanvas.dumpCount <= 5);
        for (int k = 0; k < TrashRacerCanvas.dumpCount; k++) {
            assertEquals(0, surface(TrashRacerCanvas.dumps[k * 3] + 32, TrashRacerCanvas.dumps[k * 3 + 1] + 32));
        }
        int[][] nodes = events(6, -1);
        assertTrue(nodes.length > 0);
        for (int k = 0; k < nodes.length; k++) {
            // A road node's first value marks its exits and must not be 0.
            assertNotEquals("exits", 0, nodes[k][2]);
            assertEquals(0, surface(nodes[k][0], nodes[k][1]));
        }
    }
}
