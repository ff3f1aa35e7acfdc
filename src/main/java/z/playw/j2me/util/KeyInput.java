package z.playw.j2me.util;

import java.util.Vector;

/**
 * Queues the phone's key events, oldest first, as the chars a game switches on: the soft keys, fire and the
 * arrows become '\0'..'\u0006'; the digits, '*' and '#' take the last char of their group in the key map
 * ("0^1^ABC2^...^*^#", one group a key, separated by '^'). press and release come from the phone's event thread,
 * nextKey is read on the game's.
 */
public class KeyInput {
    private static final int[] SPECIAL_CODES = {-6, -7, -5, -3, -4, -1, -2};

    public boolean hasEvents = false;
    public int eventType = -1;
    private final char[] groupKeys = new char[12];
    private final Vector events = new Vector();

    public KeyInput(String keymap) {
        int group = 0;
        for (int i = 0; i < keymap.length() && group < groupKeys.length; i++) {
            if (keymap.charAt(i) == '^') {
                group++;
            } else {
                groupKeys[group] = keymap.charAt(i);
            }
        }
    }

    public synchronized void reset() {
        events.removeAllElements();
        hasEvents = false;
    }

    public void press(int keyCode) {
        queue(keyCode, 0);
    }

    public void release(int keyCode) {
        queue(keyCode, 1);
    }

    private synchronized void queue(int keyCode, int type) {
        int key = toChar(keyCode);
        if (key >= 0) {
            events.addElement(new int[]{key, type});
            hasEvents = true;
        }
    }

    private int toChar(int keyCode) {
        for (int i = 0; i < SPECIAL_CODES.length; i++) {
            if (SPECIAL_CODES[i] == keyCode) {
                return i;
            }
        }
        if (keyCode >= '0' && keyCode <= '9') {
            return groupKeys[keyCode - '0'];
        }
        if (keyCode == '*') {
            return groupKeys[10];
        }
        if (keyCode == '#') {
            return groupKeys[11];
        }
        return -1;
    }

    public synchronized char nextKey() {
        if (events.isEmpty()) {
            eventType = -1;
            hasEvents = false;
            return '\0';
        }
        int[] event = (int[]) events.elementAt(0);
        events.removeElementAt(0);
        eventType = event[1];
        hasEvents = !events.isEmpty();
        return (char) event[0];
    }
}
