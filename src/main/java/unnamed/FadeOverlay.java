package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Darkens a band of the screen. The colour is a grey level: 0xffffff leaves the screen as it is,
 * 0x000000 covers it with black, and the levels between blend black over it.
 */
final class FadeOverlay {
    // Set by every caller, but the strength comes from the grey level alone, so that a fade can
    // reach full black.
    int alpha;
    /**
     * The default of 0xffffff gives opacity 0, so nothing is drawn until a colour is set.
     */
    private int color = 0xffffff;
    private int top;
    private int width;
    private int height;
    private Image line;
    private int lineOpacity;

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
     * Draws black with opacity 255 minus the grey level over the band, one line at a time. The
     * line image is made again only when the opacity or the width changes.
     */
    void draw(Graphics g) {
        // Only the low byte counts. For example, 0x808080 gives 255 - 128 = 127.
        int opacity = 255 - (color & 0xff);
        if(opacity <= 0) {
            return;
        }
        // Rebuilding only on change keeps the per-frame cost to the line draws.
        if(line == null || lineOpacity != opacity || line.getWidth() != width) {
            int[] pixels = new int[width];
            for(int i = 0; i < width; i++) {
                // The RGB is 0, so each pixel is black at the given alpha.
                pixels[i] = opacity << 24;
            }
            line = Image.createRGBImage(pixels, width, 1, true);
            lineOpacity = opacity;
        }
        for(int y = top; y < top + height; y++) {
            g.drawImage(line, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
