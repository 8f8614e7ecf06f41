package unnamed;

/**
 * Runs the game: about every 50 ms it updates the canvas with the time since the last tick and
 * asks for a repaint once the last frame has been drawn.
 */
final class GameThread extends Thread {

    private final GameCanvas canvas;

    GameThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The loop exits when the canvas stops running. Exit in the menu only clears the running flag,
     * so the data is saved and the MIDlet ended here; after the host's destroyApp has already stopped
     * and saved the game, the MIDlet is not ended a second time.
     */
    public final void run() {
        long last = System.currentTimeMillis();
        while (GameCanvas.isRunning(canvas)) {
            long now = System.currentTimeMillis();
            // The time is taken on paused ticks too, so the first tick after a resume does not
            // jump ahead.
            if (!GameCanvas.checkPaused(canvas)) {
                // dt is wall time, so a slow tick makes the next update step further.
                canvas.update((int)(now - last));
                // A repaint is asked for only once the previous one is done. serviceRepaints then
                // blocks until it is drawn.
                if (!GameCanvas.isPainting(canvas) && GameCanvas.markPainting(canvas)) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }
            last = now;
            // The sleep is the 50 ms budget minus the time spent, at least 5 ms. For example, 30
            // ms of work sleeps 20.
            long sleep = 50L - (System.currentTimeMillis() - now);
            Thread.yield();
            try {
                Thread.sleep(sleep < 5L ? 5L : sleep);
            } catch (InterruptedException e) {
            }
        }
        if(canvas.stopAndSave()) {
            GameCanvas.getApp(canvas).notifyDestroyed();
        }
    }
}
