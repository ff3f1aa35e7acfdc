package z.playw.trashracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import z.playw.j2me.util.SoundPlayer;

/** The game's MIDlet: its start, its settings and records, and the layout of a 240x320 screen. */
public final class Mid extends MIDlet implements Runnable {
    public static Mid instance;
    public static TrashRacerCanvas canvas;

    public static boolean soundOn = true;
    public static boolean hintsOn = true;
    public static boolean cheatsEnabled = true;
    public static boolean showLogo = false;
    /** Nine hints: state (1 armed, 0 due, -1 done) and the avatar frame that gives it. */
    public static byte[] hints = {1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2};
    public static int[] highScores = new int[5];
    public static int unlockedLevel = 0;

    public static int language = 0;
    public static short[] languageItems = {0};
    public static String[] languageNames = {"English"};
    public static String[] languageMenuTitles = {"Language"};

    /** x, y pairs: HUD strip, health bars, trash icon and count, clock and time, score label and figures,
     * two unused, own load icon and count, rival icon and count. */
    public static int[] hudLayout = {0, 0, 6, 5, 6, 21, 22, 21, 82, 21, 98, 21, 200, 11, 162, 21, 0, 0, 0, 0,
            6, 21, 22, 21, 44, 21, 60, 21};
    public static int[] radarCenter = {204, 278};
    public static int[] bubbleX = {68, 68};
    public static int[] bubbleY = {256, 130};
    public static int[] bubbleW = {160, 160};
    public static int[] bubbleH = {60, 120};
    public static int[] bubbleIcon = {212, 244, 212, 118};
    public static int[] resultIconPos = {20, 122};
    public static int[] avatarFrames = {0, 1, 2, 3, 4};
    public static int[] avatarOffsets = {0, 8, 8, 8};
    /** For each car model, how far below its 16-px row's top east-west traffic drives: under 4, so that a U-turn,
     * which takes a car 12 px south, leaves it in a row where it turns again. */
    public static int[] laneOffsets = {2, 2, 2};
    /** For each of 12 headings (30 degrees apart), 8 probes (x, y) around the truck's centre: front corners,
     * front middle, rear corners, rear middle, left and right sides. */
    public static int[] probeOffsets = {
            -10, -18, 10, -18, 0, -18, -10, 18, 10, 18, 0, 18, -10, 0, 10, 0,
            0, -21, 18, -11, 9, -16, -18, 11, 0, 21, -9, 16, -9, -5, 9, 5,
            11, -18, 21, 0, 16, -9, -21, 0, -11, 18, -16, 9, -5, -9, 5, 9,
            18, -10, 18, 10, 18, 0, -18, -10, -18, 10, -18, 0, 0, -10, 0, 10,
            21, 0, 11, 18, 16, 9, -11, -18, -21, 0, -16, -9, 5, -9, -5, 9,
            18, 11, 0, 21, 9, 16, 0, -21, -18, -11, -9, -16, 9, -5, -9, 5,
            10, 18, -10, 18, 0, 18, 10, -18, -10, -18, 0, -18, 10, 0, -10, 0,
            0, 21, -18, 11, -9, 16, 18, -11, 0, -21, 9, -16, 9, 5, -9, -5,
            -11, 18, -21, 0, -16, 9, 21, 0, 11, -18, 16, -9, 5, 9, -5, -9,
            -18, 10, -18, -10, -18, 0, 18, 10, 18, -10, 18, 0, 0, 10, 0, -10,
            -21, 0, -11, -18, -16, -9, 11, 18, 21, 0, 16, 9, -5, 9, 5, -9,
            -18, -11, 0, -21, -9, -16, 0, 21, 18, 11, 9, 16, -9, 5, 9, -5};

    private static final String SETTINGS = "settings";

    public Mid() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            loadSettings();
            canvas = new TrashRacerCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void run() {
        canvas.runLoop();
    }

    protected void pauseApp() {
        SoundPlayer.getInstance().stop();
    }

    public void destroyApp(boolean unconditional) {
        TrashRacerCanvas.running = false;
        SoundPlayer.getInstance().stop();
        saveSettings();
    }

    /** The first record of the store, or null where there is none. */
    public static DataInputStream openRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes or replaces the store's first record. */
    public static void saveRecord(String name, ByteArrayOutputStream bytes) {
        try {
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeBoolean(soundOn);
            output.writeBoolean(hintsOn);
            output.writeInt(unlockedLevel);
            for (int i = 0; i < highScores.length; i++) {
                output.writeInt(highScores[i]);
            }
            saveRecord(SETTINGS, bytes);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadSettings() {
        DataInputStream input = openRecord(SETTINGS);
        if (input == null) {
            return;
        }
        try {
            soundOn = input.readBoolean();
            hintsOn = input.readBoolean();
            unlockedLevel = input.readInt();
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = input.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
