package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen page that runs over the menu with its own update and raw key handling.
 */
interface Overlay {

    void load(byte[] data);

    void setFonts(Object[] fonts);

    /**
     * True only when the page has something to show.
     */
    boolean isAvailable();

    void open();

    /**
     * Goes false when the page closes itself.
     */
    boolean isRunning();

    void tick();

    void paint(Graphics g);

    void keyPressed(int rawKeyCode);

    /**
     * While true, key presses go to the overlay instead of the key queue.
     */
    boolean isBlocking();
}
