package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The more-games page: a list of links read from the resource /moregames, one "label|url" line
 * per entry. Up and down move the selection, fire or the left soft key opens the chosen link
 * through the platform, and the right soft key or back closes the page.
 */
final class MoreGamesScreen implements Overlay {

    private final GameCanvas canvas;
    private final int width;
    private final int height;
    private TextBuffer[] labels;
    private String[] urls;
    private int count = 0;
    private int selected = 0;
    private boolean running = false;
    private Object[] fonts;

    MoreGamesScreen(GameCanvas canvas, int width, int height) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
    }

    /**
     * Lines without a '|' are skipped. Missing data leaves the page without entries.
     */
    public final void load(byte[] data) {
        // Cleared first so that null or undecodable data leaves the page with no entries, and
        // isAvailable reports false instead of showing an older list.
        count = 0;
        if(data == null) {
            return;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        }
        catch(UnsupportedEncodingException exception) {
            return;
        }
        Vector entries = new Vector();
        int start = 0;
        while(start < text.length()) {
            int end = text.indexOf('\n', start);
            if(end < 0) {
                end = text.length();
            }
            // trim also strips the '\r' of CRLF line ends, so files saved either way read the
            // same.
            String line = text.substring(start, end).trim();
            int bar = line.indexOf('|');
            // bar > 0 also skips a line that starts with '|', so no entry has an empty label.
            if(bar > 0) {
                entries.addElement(line.substring(0, bar).trim());
                entries.addElement(line.substring(bar + 1).trim());
            }
            start = end + 1;
        }
        // Labels and urls alternate in entries, so the entry count is half the size: 6 elements
        // give 3 entries.
        count = entries.size() >> 1;
        labels = new TextBuffer[count];
        urls = new String[count];
        for(int i = 0; i < count; i++) {
            labels[i] = new TextBuffer((String)entries.elementAt(i << 1));
            urls[i] = (String)entries.elementAt((i << 1) + 1);
        }
    }

    /**
     * The title is drawn with the first font, the entries with the second.
     */
    public final void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    public final boolean isAvailable() {
        return count > 0;
    }

    public final void open() {
        selected = 0;
        running = true;
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * Nothing on the page moves; keys act at once in keyPressed.
     */
    public final void tick() {
    }

    public final void paint(Graphics g) {
        canvas.getUiAtlas().setColor(g, 0);
        g.fillRect(0, 0, width, height);
        // setFonts must have been called with at least two fonts before the first paint.
        MenuModel.selectFont(fonts[0]);
        MenuModel.drawTextBlock(MenuModel.loadTextById(27, null), width >> 1, 4, 17);
        MenuModel.selectFont(fonts[1]);
        // Rows are 14 pixels below a 20-pixel title, and the list scrolls so the selection stays
        // above the 15-pixel soft-key bar.
        int visibleRows = (height - 20 - 15) / 14;
        // With a height of 160, (160 - 35) / 14 = 8 rows fit, so selecting entry 10 shows entries
        // 3 to 10.
        int first = selected < visibleRows ? 0 : selected - visibleRows + 1;
        int y = 20;
        for(int i = first; i < count && i < first + visibleRows; i++) {
            if(i == selected) {
                canvas.getUiAtlas().setColor(g, 10);
                g.fillRect(0, y, width, 14);
            }
            MenuModel.drawTextBlock(labels[i], width >> 1, y + 2, 17);
            y += 14;
        }
        canvas.setSoftKeys(4, 16);
        canvas.drawSoftKeys(g, true);
    }

    /**
     * The left soft key (-6) selects and the right soft key (-7) or back (-11) closes, as the icons
     * drawn by drawSoftKeys show. A request the platform can only serve after the MIDlet exits
     * ends the game, which saves first.
     */
    public final void keyPressed(int rawKeyCode) {
        if(rawKeyCode == -7 || rawKeyCode == -11) {
            running = false;
        } else
        if(rawKeyCode == -6 || canvas.getGameAction(rawKeyCode) == Canvas.FIRE) {
            try {
                if(GameCanvas.getApp(canvas).platformRequest(urls[selected])) {
                    canvas.stopRunning();
                }
            }
            catch(ConnectionNotFoundException exception) { }
        } else
        if(canvas.getGameAction(rawKeyCode) == Canvas.UP) {
            // Adding count keeps the value non-negative, so moving up from 0 wraps to count - 1.
            // Both moves need count > 0, which isAvailable reports.
            selected = (selected + count - 1) % count;
        } else
        if(canvas.getGameAction(rawKeyCode) == Canvas.DOWN) {
            selected = (selected + 1) % count;
        }
    }

    public final boolean isBlocking() {
        return running;
    }
}
