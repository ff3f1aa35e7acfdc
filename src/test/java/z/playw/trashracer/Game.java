package z.playw.trashracer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless mode and drives it by keys, as a player would. */
final class Game {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;

    private Game() {
    }

    /** Starts the MIDlet, answers the sound question and waits for the title screen. */
    static void start(boolean sound) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "z.playw.trashracer.Mid"});
        waitFor("the sound question", () -> Mid.canvas != null && Mid.canvas.dialog != null);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the title screen", () -> TrashRacerCanvas.screenState == 5 && !TrashRacerCanvas.loading);
    }

    /** Starts the game and opens the main menu with a key. */
    static void startToMenu() {
        start(false);
        press(FIRE);
        waitFor("the main menu", () -> TrashRacerCanvas.screenState == 1 && TrashRacerCanvas.menuState == 0);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A key pressed and released, then the game's next tick. */
    static void press(int keyCode) {
        hold(keyCode);
        release(keyCode);
    }

    static void hold(int keyCode) {
        Mid.canvas.keyPressed(keyCode);
        settle();
    }

    static void release(int keyCode) {
        Mid.canvas.keyReleased(keyCode);
        settle();
    }

    /** Waits until the game has taken its keys and run one more tick. */
    static void settle() {
        waitFor("the keys to be read", () -> !TrashRacerCanvas.keys.hasEvents);
        long time = TrashRacerCanvas.gameTime;
        long end = System.currentTimeMillis() + 300;
        while (TrashRacerCanvas.gameTime == time && System.currentTimeMillis() < end) {
            sleep(10);
        }
        sleep(20);
    }

    /** Types digits, as on the phone's keypad. */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /** Walks the menu down to the item and chooses it. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < Mid.canvas.currentItems.length; i++) {
            if (Mid.canvas.currentItems[i] == item) {
                for (int k = 0; ((Integer) field("selected")).intValue() != i; k++) {
                    assertTrue("no highlight moves on screen " + TrashRacerCanvas.screenState, k < 10);
                    press(DOWN);
                }
                press(FIRE);
                return;
            }
        }
        throw new AssertionError("no item " + item + " in menu " + TrashRacerCanvas.menuState);
    }

    /** Saves progress as the game does and plays that level from the menu: Play, Continue. */
    static void playLevel(int level, int score) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeInt(level);
        output.writeInt(score);
        Mid.saveRecord("sg", bytes);
        choose(11);
        waitFor("the play menu", () -> TrashRacerCanvas.menuState == 1);
        choose(19);
        waitFor("the level", () -> TrashRacerCanvas.screenState == 2 && TrashRacerCanvas.levelIndex == level);
    }

    /** Starts the game and plays the level from the menu until the truck can be driven. */
    static void driveLevel(int level, int score) throws Exception {
        startToMenu();
        playLevel(level, score);
        waitForDriving();
    }

    /** Waits out the countdown, closing the popups, until the truck can be driven. */
    static void waitForDriving() {
        play("the countdown", () -> TrashRacerCanvas.mode == 1);
    }

    /** Lets the level run, closing the popups that stop it, until the condition holds. */
    static void play(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            if (TrashRacerCanvas.popupPhase != 0 && TrashRacerCanvas.mode < 2) {
                press(FIRE);
            }
            sleep(40);
        }
    }

    /** Puts the standing truck at a place, its load kept. */
    static void moveTruck(int x, int y) {
        Truck truck = Truck.getInstance();
        truck.position[0] = x;
        truck.position[1] = y;
        truck.halt();
        truck.setState(0);
    }

    /** The phone shows the game again (it pauses), then Quit from the pause menu, confirmed. */
    static void quitToMenu() throws Exception {
        Mid.canvas.showNotify();
        waitFor("the pause menu", () -> TrashRacerCanvas.mode == 4);
        choose(49);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> TrashRacerCanvas.screenState == 1 && TrashRacerCanvas.menuState == 0);
    }

    static int[] savedProgress() throws Exception {
        DataInputStream input = Mid.openRecord("sg");
        return new int[]{input.readInt(), input.readInt()};
    }

    static Object field(String name) throws Exception {
        Field field = TrashRacerCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Mid.canvas);
    }
}
