/*
 * Small static helpers sharing one Random: a garbage-collection request, an inclusive random range
 * and an integer HSV-to-RGB conversion.
 */
package z.playw.j2me.util;

import java.util.Random;

public class Utils {
    private static final Random random = new Random();

    public static void collectGarbage() {
        System.gc();
    }

    /** A random number from min to max, both included. */
    public static int random(int min, int max) {
        // nextInt(max - min + 1) gives 0 to max - min, so random(1, 6) yields 1 to 6.
        return min + random.nextInt(max - min + 1);
    }

    /** Hue 0-360, saturation and value 0-100, to 0xRRGGBB. */
    public static int hsvToRgb(int hue, int saturation, int value) {
        int v = value * 255 / 100;
        int sector = hue % 360 / 60;
        int fraction = hue % 60;
        int p = v * (100 - saturation) / 100;
        // q and t scale v by saturation times the hue's place in its 60-degree sector, hence 6000.
        // Example: hue 90, saturation 100, value 100 gives v 255, sector 1, fraction 30, p 0, q
        // 127, so 0x7FFF00.
        int q = v * (6000 - saturation * fraction) / 6000;
        int t = v * (6000 - saturation * (60 - fraction)) / 6000;
        switch (sector) {
            case 0:
                return v << 16 | t << 8 | p;
            case 1:
                return q << 16 | v << 8 | p;
            case 2:
                return p << 16 | v << 8 | t;
            case 3:
                return p << 16 | q << 8 | v;
            case 4:
                return t << 16 | p << 8 | v;
            default:
                return v << 16 | p << 8 | q;
        }
    }
}
