package com.ea.wolverine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet. It creates the game canvas on the first start and hands the life cycle on to it.
 */
public class WolverineApp extends MIDlet {
    /**
     * Callers fill this and use it straight away; a caller that keeps it across another fill sees
     * the new values.
     */
    private GameCanvas canvas;

    public WolverineApp() {
    }

    /**
     * The start screen is opened before the game thread starts, so no update sees a half-built
     * screen. A later call, after pauseApp, resumes it; the canvas is set current only if it is not
     * already, since the host would then queue a hideNotify that could pause it again after the resume.
     */
    protected void startApp() {
        // The canvas is null only before the first start, so this branch runs once and every later
        // call is a resume.
        if(canvas == null) {
            GameCanvas.createInstance(this);
            canvas = GameCanvas.getInstance();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.openStartScreen();
            canvas.start();
        } else {
            if(Display.getDisplay(this).getCurrent() != canvas) {
                Display.getDisplay(this).setCurrent(canvas);
            }
            if(canvas.isPaused()) {
                canvas.resume();
            }
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    /**
     * This stops and saves first; the game thread's own stopAndSave after its loop then does not
     * end the MIDlet a second time.
     */
    protected void destroyApp(boolean unconditional) {
        canvas.stopAndSave();
    }
}
