package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the menu and game screens. GameCanvas drives the current screen: start once when it is
 * opened, then updateInput, update and paint every tick, onPause when the app is hidden, and
 * destroy when the screen is left.
 */
abstract class Screen {
    protected GameCanvas canvas;
    // Loading progress from 0 to 100, set by the subclass.
    protected int progress;
    // Becomes true when the screen leaves its loading phase.
    protected boolean ready;
    // State entered when loading ends, or -1 for none.
    protected int exitTarget;

    /**
     * exitTarget is kept as given; -1 means no state follows the loading phase.
     */
    Screen(GameCanvas canvas, int exitTarget) {
        this.canvas = canvas;
        this.exitTarget = exitTarget;
    }

    /**
     * While false, paint and update run the loading phase.
     */
    public boolean isActive() {
        // Subclasses set ready when loading ends. Until then this stays false and the loading
        // phase runs.
        return ready;
    }

    /**
     * Polled by stopAndSave after the updates have stopped, so it cannot wait for loading or for
     * the player's confirm: a screen can always be destroyed.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Tears the screen down through onHide.
     */
    public void destroy() {
        // An override of destroy has to reach onHide, or the screen's sounds and resources stay
        // held.
        onHide();
    }

    public abstract void start();

    /**
     * Called when the app is hidden or paused.
     */
    public abstract void onPause();

    /**
     * Called when the screen is left: stops its sounds and releases its resources.
     */
    public abstract void onHide();

    public abstract void updateInput(int keyFlags, int action);

    public abstract void update(int delta);

    public abstract void paint(Graphics g);
}
