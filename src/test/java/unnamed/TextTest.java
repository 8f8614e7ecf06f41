/*
 * Tests the game's own text routines by reflection in a running emulator: text lookup by id,
 * one-argument formatting and line layout. One emulator serves every test; it is started once and
 * must reach menu state 4 before any test runs. The helpers wrap plain strings in the game's
 * TextBuffer and turn the layout table into bracketed lines, so results compare as strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Text by id and word-wrap, on the game's MenuModel as the host loaded it. */
public class TextTest {
    private static Emu emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = Emu.start();
        assertTrue(emu.reachMenu(4));
    }

    @AfterClass
    public static void stop() throws Exception {
        emu.stop();
    }

    private static Object call(String name, Object... args) throws Exception {
        return Emu.call(emu.type("unnamed.MenuModel"), name, args);
    }

    private static Object text(String s) throws Exception {
        return emu.type("unnamed.TextBuffer").getConstructor(String.class).newInstance(s);
    }

    /** The lines of a layout of s at the given width, each in brackets. */
    private static String wrap(String s, int width) throws Exception {
        short[] lines = new short[255];
        call("layoutText", text(s), lines, width, (short) '|');
        StringBuilder out = new StringBuilder();
        for (int n = 1; n <= lines[0]; n++) {
            out.append('[').append(s, lines[2 * n - 1], lines[2 * n - 1] + lines[2 * n]).append(']');
        }
        return out.toString();
    }

    private static int width(String s) throws Exception {
        return (Integer) call("getLabelWidth", text(s));
    }

    @Test
    public void unknownIdGivesEmptyText() throws Exception {
        assertEquals("", call("loadTextById", 999, null).toString());
        assertEquals("", call("loadTextById", -1, null).toString());
        assertEquals("Loading...", call("loadTextById", 4, null).toString());
    }

    @Test
    public void formatFillsTheOneArgumentAndKeepsOtherPlaceholders() throws Exception {
        // The doubled backslash in the text comes out as a single backslash.
        assertEquals("Version 1.0 \\1 \\A \\", Emu.call(text("Version \\0 \\1 \\A \\\\"), "format", "1.0").toString());
    }

    @Test
    public void wrapsAtTheLastSpaceAtBarsAndInsideLongWords() throws Exception {
        // A width one letter past "three" fits "one two " and part of "three", so the break falls
        // at the last space.
        assertEquals("[one two][three]", wrap("one two three", width("one two th")));
        assertEquals("[ab][cd][][ef]", wrap("ab|cd||ef|", 500));
        String word = "abcdefghijklmnopqrstuvwxyz";
        String lines = wrap(word, width("abcdefgh"));
        // The joined lines must give back the whole word, so the breaks inside it neither drop nor
        // add letters.
        assertTrue(lines, lines.startsWith("[abcdefgh]") && lines.replace("][", "").equals("[" + word + "]"));
        assertEquals("", wrap("", 100));
    }
}
