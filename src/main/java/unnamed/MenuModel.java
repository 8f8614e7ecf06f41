package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Languages, the text table of the current language, the font that measures and draws text, and
 * the sound tables. Every text is kept two bytes per char (encoding 0) in its own array at offset 0.
 */
public final class MenuModel {

    /** Sound i is resource 113 + i. */
    static final int[] soundResIds = {
        113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124,
        125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136
    };

    /** Index into SoundPlayer's MIME types for each sound; 3 is audio/midi. */
    static final int[] soundMimeIndex = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
    };

    /** Colour of text drawn with the device font. */
    private static final int TEXT_COLOR = 0xffffff;

    // Folder and display name of each language, from /hdr; one English language at the root if it is missing.
    private static String[] folders = {""};
    private static String[] names = {"English"};
    private static int language;
    // Text id -> text of the current language; ids not listed stay null and give empty text.
    private static TextBuffer[] texts = new TextBuffer[0];
    private static final TextBuffer EMPTY = toText("");
    private static int mode;
    private static int textFlags;
    private static Graphics graphics;
    private static Font font;

    /**
     * Reads /hdr, UTF-8 lines of folder TAB display name, one per language in menu order, and
     * returns the number of languages. Without the file there is one language, English.
     */
    static int loadLanguages(byte[] hdr) {
        String[] lines = readLines(hdr);
        if(lines.length > 0) {
            // Only a non-empty file replaces the default single English entry.
            folders = new String[lines.length];
            names = new String[lines.length];
            for(int i = 0; i < lines.length; i++) {
                int tab = lines[i].indexOf('\t');
                // A line without a tab gives folder "" and the whole line as the name, since tab +
                // 1 is 0.
                folders[i] = tab < 0 ? "" : lines[i].substring(0, tab);
                names[i] = lines[i].substring(tab + 1);
            }
        }
        return folders.length;
    }

    static int validateLanguage(int lang) {
        return lang >= 0 && lang < folders.length ? lang : -1;
    }

    /**
     * The folder of the language's files, "" or ending with '/'.
     */
    static String languageFolder(int lang) {
        // lang must already be valid; there is no range check here.
        return folders[lang];
    }

    /**
     * An index out of range (-1 before a language is chosen) selects language 0.
     */
    static void setLanguage(int lang) {
        language = validateLanguage(lang) < 0 ? 0 : lang;
    }

    /**
     * Set 1 is the text table of the current language, "/" + folder + "text.txt": UTF-8 lines of
     * id TAB text, '#' at the start of a line makes it a comment. Set 2, the language names, is
     * already read from /hdr.
     */
    static void loadResourceSet(int set) {
        if(set == 1) {
            // A missing file gives no lines, so the table is empty and every id gives empty text.
            String[] lines = readLines(readAll(new StringBuffer().append("/").append(folders[language]).append("text.txt").toString()));
            TextBuffer[] table = new TextBuffer[0];
            for(int i = 0; i < lines.length; i++) {
                int tab = lines[i].indexOf('\t');
                // Each line needs a tab after a decimal id; otherwise substring or parseInt
                // throws.
                int id = Integer.parseInt(lines[i].substring(0, tab));
                if(id >= table.length) {
                    // The table grows to exactly id + 1. Ids may come in any order, gaps stay
                    // null, and a repeated id keeps its last text.
                    TextBuffer[] grown = new TextBuffer[id + 1];
                    System.arraycopy(table, 0, grown, 0, table.length);
                    table = grown;
                }
                table[id] = toText(lines[i].substring(tab + 1));
            }
            // The new table replaces the old one only once the whole file is read.
            texts = table;
        }
    }

    /**
     * Never null: an unknown or negative id gives empty text. With into the text is put in that
     * buffer, which is returned; otherwise the stored text itself is returned.
     */
    static TextBuffer loadTextById(int id, TextBuffer into) {
        // Without into, the caller gets the stored text and must not change it. With into, the
        // buffer shares the stored data array.
        return fill(id >= 0 && id < texts.length && texts[id] != null ? texts[id] : EMPTY, into);
    }

    /**
     * The display name of language lang, filled in like loadTextById.
     */
    static TextBuffer languageName(int lang, TextBuffer into) {
        // A new text is built on every call.
        return fill(toText(names[lang]), into);
    }

    /**
     * The cursor of the language list is the current language.
     */
    static int getSelectedIndex() {
        return language;
    }

    /**
     * Moves the language cursor and loads that language's texts at once.
     */
    static void setSelectedIndex(int lang) {
        setLanguage(lang);
        loadResourceSet(2);
        loadResourceSet(1);
    }

    static void setMode(int m) {
        mode = m;
    }

    /**
     * No font image ships, so text is drawn with the device's small font.
     */
    static Font createFont(Image img, byte[] rff) {
        // img and rff are not used.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    static void selectFont(Object f) {
        font = (Font) f;
    }

    static void setTextFlags(int f) {
        textFlags = f;
    }

    /**
     * Keeps the Graphics that every draw call uses.
     */
    static void beginPaint(Graphics g) {
        graphics = g;
    }

    /**
     * Glyph height. A device font's line height holds a blank row above and below its glyphs, so
     * they are 2 pixels less high and are drawn 1 pixel up: "Loading" fits its 10-pixel strip.
     */
    static int getTextHeight() {
        return font.getHeight() - 2;
    }

    /** Pitch of laid-out lines, always above 0: a device font's glyphs with one blank row. */
    static int getRowHeight() {
        return font.getHeight() - 1;
    }

    /** Row heights already include the gap below the glyphs. */
    static int getBaselineOffset() {
        return 0;
    }

    /** Pitch of laid-out lines, the same as getRowHeight. */
    static int getLineHeight() {
        return getRowHeight();
    }

    /**
     * Width in pixels of the text drawn as one line.
     */
    static int getLabelWidth(TextBuffer t) {
        return width(t, 0, t.length);
    }

    /**
     * Word-wraps t to maxWidth pixels. lines[0] gets the line count; line n (from 1) starts at
     * char lines[2n-1] and spans lines[2n] chars. breakChar forces a break and is not drawn; a
     * line breaks at its last space, which is dropped, and a word wider than maxWidth breaks
     * inside the word.
     */
    static void layoutText(TextBuffer t, short[] lines, int maxWidth, short breakChar) {
        int count = 0;
        int length = t == null ? 0 : t.length;
        int start = 0;
        // The line capacity is (lines.length - 1) >> 1. For example, 9 shorts hold 4 lines; text
        // past that is not laid out.
        while(start < length && count < (lines.length - 1) >> 1) {
            int width = 0;
            int space = -1;
            int end = start;
            char c = 0;
            for(; end < length; end++) {
                c = charOf(t, end);
                if(c == breakChar) {
                    break;
                }
                width += charWidth(c);
                // end > start forces at least one char per line, so a char wider than maxWidth
                // cannot stall the loop.
                if(width > maxWidth && end > start) {
                    break;
                }
                if(c == ' ') {
                    space = end;
                }
            }
            int next = end;
            // The break char, or a space at the overflow point, is skipped and not drawn.
            if(end < length && (c == breakChar || c == ' ')) {
                next = end + 1;
            } else if(end < length && space > start) {
                end = space;
                next = space + 1;
            }
            // Offsets and lengths are kept as shorts and wrap beyond 32767.
            lines[2 * count + 1] = (short) start;
            lines[2 * count + 2] = (short) (end - start);
            count++;
            start = next;
        }
        lines[0] = (short) count;
    }

    /**
     * Draws count lines of a layout from line firstLine (from 1), one row height apart. HCENTER
     * and RIGHT place each line at x; VCENTER centres the block on y, otherwise y is its top.
     */
    static void drawLayout(TextBuffer t, short[] lines, int firstLine, int count, int x, int y, int flags) {
        if(t == null || count <= 0) {
            return;
        }
        int pitch = getRowHeight();
        if((flags & Graphics.VCENTER) != 0) {
            // Example: 3 lines with a pitch of 12 move y up by 18.
            y -= count * pitch >> 1;
        }
        // Drawing stops at the last laid-out line, even if count asks for more.
        for(int n = firstLine; n < firstLine + count && n <= lines[0]; n++) {
            int start = lines[2 * n - 1];
            int length = lines[2 * n];
            drawChars(t, start, length, anchorX(x, width(t, start, length), flags), y);
            y += pitch;
        }
    }

    /**
     * Draws t as one line with the MIDP anchor flags. VCENTER is ignored: the callers have
     * already moved y up by half the text height.
     */
    static void drawTextBlock(TextBuffer t, int x, int y, int flags) {
        if(t == null) {
            return;
        }
        if((flags & Graphics.BOTTOM) != 0) {
            y -= getTextHeight();
        }
        drawChars(t, 0, t.length, anchorX(x, getLabelWidth(t), flags), y);
    }

    /** Single-byte chars are Latin-1. */
    static short decodeChar(short c) {
        return c;
    }

    static short encodeChar(short c) {
        // Chars above 255 cannot be stored in one byte and become '?'.
        return (c & 0xffff) <= 255 ? c : (short) '?';
    }

    private static int anchorX(int x, int width, int flags) {
        if((flags & Graphics.HCENTER) != 0) {
            // HCENTER wins over RIGHT if both are set.
            return x - (width >> 1);
        }
        return (flags & Graphics.RIGHT) != 0 ? x - width : x;
    }

    private static char charOf(TextBuffer t, int i) {
        short c = t.charAt(i);
        return (char) (t.encoding() != 0 && c > 127 ? decodeChar(c) : c);
    }

    private static int width(TextBuffer t, int start, int count) {
        int w = 0;
        for(int i = start; i < start + count; i++) {
            w += charWidth(charOf(t, i));
        }
        return w;
    }

    private static int charWidth(char c) {
        return font.charWidth(c);
    }

    private static void drawChars(TextBuffer t, int start, int count, int x, int y) {
        StringBuffer sb = new StringBuffer(count);
        for(int i = start; i < start + count; i++) {
            sb.append(charOf(t, i));
        }
        // The caller's colour is put back, but its font is left changed.
        int color = graphics.getColor();
        graphics.setFont(font);
        graphics.setColor(TEXT_COLOR);
        // The text is drawn one pixel up to skip the font's blank top row, matching getTextHeight.
        graphics.drawString(sb.toString(), x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
    }

    /**
     * Stores s two bytes per char, big-endian, at offset 0.
     */
    private static TextBuffer toText(String s) {
        TextBuffer t = new TextBuffer();
        // The length is a short, so strings of more than 32767 chars wrap.
        t.length = (short) s.length();
        t.data = new byte[t.length << 1];
        for(int i = 0; i < t.length; i++) {
            char c = s.charAt(i);
            // Example: 'é' (0x00E9) is stored as 0x00, 0xE9.
            t.data[i << 1] = (byte) (c >> 8);
            t.data[(i << 1) + 1] = (byte) c;
        }
        return t;
    }

    private static TextBuffer fill(TextBuffer text, TextBuffer into) {
        if(into == null) {
            return text;
        }
        into.data = text.data;
        into.offset = 0;
        into.length = text.length;
        into.flags = 0;
        return into;
    }

    private static byte[] readAll(String path) {
        // The path must start with '/'; the lookup is made through String's class.
        InputStream in = "".getClass().getResourceAsStream(path);
        if(in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            // read returns -1 at the end; the loop also stops on 0.
            for(int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch(IOException e) { }
        return out.toByteArray();
    }

    /**
     * The UTF-8 lines of data without line ends, leaving out empty lines and lines that start
     * with '#'. Null data has no lines.
     */
    private static String[] readLines(byte[] data) {
        Vector lines = new Vector();
        if(data != null) {
            String s;
            try {
                s = new String(data, "UTF-8");
            } catch(IOException e) {
                s = new String(data);
            }
            int start = 0;
            while(start < s.length()) {
                int end = s.indexOf('\n', start);
                if(end < 0) {
                    end = s.length();
                }
                // A trailing '\r' is stripped, so CRLF files give the same lines as LF files.
                String line = s.substring(start, end > start && s.charAt(end - 1) == '\r' ? end - 1 : end);
                if(line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
                // For a last line with no '\n', start moves past the end and the loop ends.
                start = end + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
