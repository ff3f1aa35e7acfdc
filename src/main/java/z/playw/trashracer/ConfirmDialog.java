package z.playw.trashracer;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.BitmapFont;

/**
 * A modal dialog over the game (TrashRacerCanvas.overlay): type 0 informs, type 1 asks. textStyle 1 sets the text in
 * the small style of dialogs, 0 in the menus' style. Left soft key or fire answers 1, the right soft key 0.
 */
public final class ConfirmDialog {
    private final int type;
    private final int textStyle;
    private final char[] text;
    private final char[] title;
    private final BitmapFont font;
    private final int softkeys;
    private final short[][] lines;

    private ConfirmDialog(int type, int textStyle, char[] text, char[] title, BitmapFont font, int softkeys) {
        this.type = type;
        this.textStyle = textStyle;
        this.text = text;
        this.title = title;
        this.font = font;
        this.softkeys = softkeys;
        lines = font.wrap(text, 224);
    }

    /** Shows the dialog on the game loop's thread until it is answered: 1 yes, 0 no. */
    public static int show(int type, int textStyle, char[] text, char[] title, BitmapFont font, TrashRacerCanvas canvas,
            int softkeys) {
        TrashRacerCanvas.keys.reset();
        canvas.overlay = new ConfirmDialog(type, textStyle, text, title, font, softkeys);
        int answer = waitForAnswer(canvas);
        canvas.overlay = null;
        canvas.repaint();
        return answer;
    }

    /**
     * Repaints the canvas and reads the keys pressed since the dialog showed, until the left soft key, fire or 5
     * (answer 1) or the right soft key (answer 0).
     */
    static int waitForAnswer(TrashRacerCanvas canvas) {
        int answer = -1;
        while (answer == -1 && TrashRacerCanvas.running) {
            canvas.repaint();
            canvas.serviceRepaints();
            while (TrashRacerCanvas.keys.hasEvents) {
                char key = TrashRacerCanvas.keys.nextKey();
                if (TrashRacerCanvas.keys.eventType == 0 && answer == -1) {
                    if (key == '\0' || key == '\u0002' || key == '5') {
                        answer = 1;
                    } else if (key == '\u0001') {
                        answer = 0;
                    }
                }
            }
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                answer = 0;
            }
        }
        TrashRacerCanvas.keys.reset();
        return answer == 1 ? 1 : 0;
    }

    public void draw(Graphics g) {
        TrashRacerCanvas.drawBackground(g);
        if (title != null) {
            TrashRacerCanvas.fontBig.setStyle(1);
            TrashRacerCanvas.fontBig.drawStringInBox(g, new String(title), 0, 0, 240, 40, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (TrashRacerCanvas.lastImage != null) {
            g.drawImage(TrashRacerCanvas.lastImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        font.setStyle(textStyle == 1 ? 3 : 0);
        int anchor = type == 0 ? Graphics.TOP | Graphics.LEFT : Graphics.HCENTER | Graphics.VCENTER;
        font.drawWrapped(g, text, 8, 44, 224, 232, anchor, lines);
        TrashRacerCanvas.drawHint(g, softkeys);
    }
}
