package z.playw.j2me.util;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's tunes and sounds through javax.microedition.media, one at a time. A phone that can't play a
 * file stays silent: the game goes on.
 */
public class SoundPlayer {
    private static SoundPlayer instance;
    private static byte current = -1;
    private final Vector names = new Vector();
    private final Vector sounds = new Vector();
    private Player player;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /** The handle playing now, or -1. */
    public static byte getCurrent() {
        return current;
    }

    /** A handle for the file: the same name gives the same handle. */
    public byte load(String name) {
        int handle = names.indexOf(name);
        if (handle < 0) {
            names.addElement(name);
            sounds.addElement(Resources.getInstance().getBytes(name));
            handle = names.size() - 1;
        }
        return (byte) handle;
    }

    public synchronized void play(byte handle) {
        stop();
        current = handle;
        String type = ((String) names.elementAt(handle)).endsWith(".amr") ? "audio/amr" : "audio/midi";
        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds.elementAt(handle)), type);
            if (player != null) {
                player.realize();
                player.prefetch();
                player.start();
            }
        } catch (Throwable e) {
            player = null;
        }
    }

    public synchronized void stop() {
        current = -1;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
                // a player that can't stop is dropped all the same
            }
            player = null;
        }
    }
}
