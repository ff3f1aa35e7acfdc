package z.playw.trashracer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen after the start, before the game's font and strings load: it asks, in the phone's own font,
 * whether to play sound. Left soft key or fire: yes; right soft key: no.
 */
public final class StartupScreen {

    public static void open(TrashRacerCanvas canvas) {
        TrashRacerCanvas.keys.reset();
        canvas.dialog = new StartupScreen();
        Mid.soundOn = ConfirmDialog.waitForAnswer(canvas) == 1;
        canvas.dialog = null;
    }

    public void draw(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("Play with sound?", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("Yes", 2, 318, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("No", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
