package z.playw.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Loads the files that lie at the root of the game's class path. */
public class Resources {
    private static Resources instance;

    public static Resources getInstance() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            System.out.println("No image " + name);
            return null;
        }
    }

    /** All bytes of the file, or null where there is none. */
    public byte[] getBytes(String name) {
        InputStream input = getClass().getResourceAsStream("/" + name);
        if (input == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            input.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
