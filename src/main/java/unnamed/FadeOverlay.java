package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Darkens a band of the screen. The colour is a grey level: 0xffffff leaves the screen as it is,
 * 0x000000 covers it with black, and the levels between blend black over it.
 */
final class FadeOverlay {
    // Set by every caller, but the strength comes from the grey level alone, so that a fade can
    // reach full black.
    int alpha;
    private int color = 0xffffff;
    private int top;
    private int width;
    private int height;
    private int[] row;

    void setColor(int rgb) {
        color = rgb;
    }

    /**
     * The band runs across the full given width, from y = top down for height pixels.
     */
    void setRegion(int top, int width, int height) {
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Draws black with opacity 255 minus the grey level over the band. One row of pixels is
     * repeated for every line of the band.
     */
    void draw(Graphics g) {
        int opacity = 255 - (color & 0xff);
        if(opacity <= 0) {
            return;
        }
        if(row == null || row.length < width) {
            row = new int[width];
        }
        for(int i = 0; i < width; i++) {
            row[i] = opacity << 24;
        }
        g.drawRGB(row, 0, 0, 0, top, width, height, true);
    }
}
