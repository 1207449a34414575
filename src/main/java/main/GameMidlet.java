/*
 * Serves as the MIDlet entry point: the constructor creates the game canvas, starts its thread and
 * makes it the current display. Pausing hides the canvas through its shared instance, and
 * destroying ends the MIDlet.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public GameMidlet() {
        Display display = Display.getDisplay(this);
        GameCanvas canvas;
        (canvas = new GameCanvas(this)).startThread();

        try {
            display.setCurrent(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void startApp() {
    }

    protected void pauseApp() {
        GameCanvas.instance.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        this.exitMIDlet();
    }

    public void exitMIDlet() {
        this.notifyDestroyed();
    }
}
