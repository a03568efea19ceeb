/*
 * Starts the game on the first startApp call: it hands the canvas its MIDlet, shows the canvas and
 * runs the canvas's frame loop on a new thread. Later calls find the canvas built and do nothing,
 * and pausing or destroying does no work here.
 */
package Midlet;

import game.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: on its first start it creates the canvas, shows it and runs its frame loop on a
 * thread. The loop destroys the MIDlet when the player quits.
 */
public class GameMidlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            GameCanvas.midlet = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}
