package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/** Menus, settings and saved progress on one game shared by the tests, which restart it last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Shared by all tests. NAME_ASCENDING fixes their order, so the two tests that restart the
     * game come after the others.
     */
    private static Emu emu;

    @AfterClass
    public static void stop() throws Exception {
        if (emu != null) emu.stop();
    }

    private static Object screen() throws Exception {
        return Emu.get(emu.canvas(), "screen");
    }

    /** The state of the menu shown, or -1. */
    private static int state() throws Exception {
        // String.valueOf turns a null screen into "null", which gives -1.
        return String.valueOf(screen()).contains("MenuScreen") ? (Integer) Emu.get(screen(), "state") : -1;
    }

    private static void reach(int state) throws Exception {
        assertTrue("menu state " + state, emu.reachMenu(state));
    }

    /** Keys held over a game tick each (Emu.key holds them longer). */
    private static void key(int... codes) throws Exception {
        for (int code : codes) {
            emu.press(code);
            // 80 ms down and 70 ms up: 150 ms per key, half of Emu.key.
            Thread.sleep(80);
            emu.release(code);
            Thread.sleep(70);
        }
    }

    /** Presses the keys, then waits for the menu state. */
    private static void go(int state, int... keys) throws Exception {
        key(keys);
        reach(state);
    }

    /** The ids of the menu shown, title first. */
    private static int[] items() throws Exception {
        short[] a = (short[]) Emu.get(screen(), "items");
        // Layout: a[0] entry count, a[1] title, entries from a[4]; e.g. {2, 26, ?, ?, 28, 29}
        // gives {26, 28, 29}.
        int[] ids = new int[a[0] + 1];
        ids[0] = a[1];
        for (int i = 0; i < a[0]; i++) ids[i + 1] = a[4 + i];
        return ids;
    }

    private static Object canvas(String field) throws Exception {
        return Emu.get(emu.canvas(), field);
    }

    private static void unlock(int levels) throws Exception {
        Emu.set(emu.canvas(), "difficulty", (byte) levels);
    }

    private static Object global(String field) throws Exception {
        return Emu.get(emu.type("unnamed.GameCanvas"), field);
    }

    /** The main menu, reached from a restart's sound prompt or a new first run; splashes cut short. */
    private static void menu() throws Exception {
        // Already on the main menu, so nothing to do.
        if (emu != null && !emu.ended() && state() == 10) return;
        // A restart lands on the sound prompt with choice 1; anything else gets a fresh first run.
        if (emu == null || emu.ended() || state() != 5 || (Integer) Emu.get(screen(), "choice") != 1) {
            if (emu != null) emu.stop();
            emu = Emu.start();
            reach(4);
            go(5, -5);
        }
        // The right soft key picks no sound, as in Emu.toMainMenu.
        key(-7);
        assertTrue(Emu.waitFor(15000, () -> {
            // States 6 to 8 are the splashes; a timer of 3000 ends each at once.
            if (state() >= 6 && state() <= 8) Emu.set(screen(), "timer", 3000);
            return state() == 9;
        }));
        reach(9);
        go(10, -5);
    }

    private static void waitForLevel(int level) throws Exception {
        assertTrue(Emu.waitFor(10000, () -> String.valueOf(screen()).contains("GameScreen") && (Integer) canvas("menuIndex") == level));
    }

    @Test
    public void exitConfirmNoReturnsToMenu() throws Exception {
        menu();
        go(5, -7); // back
        // Back on the main menu opens the exit confirmation with choice 2.
        assertEquals(2, Emu.get(screen(), "choice"));
        go(10, -7); // no
        go(5, -1, -5); // up wraps to Exit
        go(10, -7);
    }

    @Test
    public void helpTopicsAndAboutPages() throws Exception {
        menu();
        go(21, -2, -2, -5);
        assertArrayEquals(new int[] {26, 28, 29}, items());
        go(14, -2, -5);
        assertEquals(29, canvas("panelStyle"));
        assertTrue((Integer) canvas("listTotal") > (Integer) canvas("visibleRows"));
        // Down two, up one: offset 2 - 1 = 1.
        key(-2, -2, -1); // the long page scrolls down two lines and back one
        assertEquals(1, canvas("scrollOffset"));
        go(21, -7);
        go(10, -7);
        go(13, -1, -1, -5);
        String version = ((MIDlet) canvas("app")).getAppProperty("MIDlet-Version");
        // The About text must carry the MIDlet-Version from the jad.
        assertTrue(global("currentText").toString().contains("Version " + version));
        go(10, -7);
    }

    @Test
    public void mainMenuMovesAndOpensEntries() throws Exception {
        menu();
        assertArrayEquals(new int[] {20, 23, 25, 26, 27, 24, 14}, items());
        go(11, -2, -2, -1, -5); // down, down, up: Options
        go(10, -7);
        // paused and started again by the phone, as around a call, the menu still takes keys
        for (int i = 0; i < 8; i++) emu.pauseAndStart();
        go(19, -6); // left soft key: Play
        go(10, -7);
    }

    @Test
    public void moreGamesListsOpensTheChosenUrlAndGoesBack() throws Exception {
        // StringBuffer is synchronized, since the appender may be called on another thread while
        // the test polls.
        StringBuffer messages = new StringBuffer(); // the host logs each platformRequest
        LoggerAppender log = event -> messages.append(event.getMessage());
        Logger.addAppender(log);
        menu();
        go(18, -2, -2, -2, -5);
        Object page = canvas("moreGamesScreen");
        assertEquals(4, Emu.get(page, "count"));
        key(-2, -2, -1);
        assertEquals(1, Emu.get(page, "selected"));
        key(-5);
        assertTrue(Emu.waitFor(2000, () -> messages.toString().contains("http://localhost/games/racing")));
        Logger.removeAppender(log);
        go(10, -7);
    }

    @Test
    public void optionsAreSavedAndComeBackAfterRestart() throws Exception {
        menu();
        // Two unlocked levels add entry 35 to Options; after the reset it is gone.
        unlock(2);
        go(11, -2, -5);
        assertArrayEquals(new int[] {25, 30, 31, 32, 37, 35}, items());
        boolean soundOn = (Boolean) canvas("soundOn");
        boolean vibrateOn = (Boolean) canvas("vibrateOn");
        key(-5);
        assertEquals(true, canvas("soundPlayer.enabled"));
        // Down, select, down, select: toggles entries 31 and 32.
        key(-2, -5, -2, -5); // items 31 and 32
        assertEquals(Arrays.asList(!soundOn, !vibrateOn), Arrays.asList(canvas("soundOn"), canvas("vibrateOn")));
        go(12, -2, -5); // language
        go(11, -5);
        go(5, -1, -5); // up wraps to reset progress
        go(11, -5); // yes
        assertEquals((byte) 0, canvas("difficulty"));
        assertArrayEquals(new int[] {25, 30, 31, 32, 37}, items());
        go(10, -7);
        go(5, -7); // exit
        key(-5); // yes
        assertTrue(Emu.waitFor(5000, emu::ended));
        // Bytes 4 and 5 follow the toggled vibrate and sound; e.g. vibrateOn false before means
        // vibrate is now on and byte 4 is 1.
        assertArrayEquals(new byte[] {0, 0, 0, 12, (byte) (vibrateOn ? 0 : 1), (byte) (soundOn ? 0 : 1), 0},
                Emu.record("Wol_sett", 1));
        // The game already ended above, so restart() runs it again over the same in-memory stores.
        emu = Emu.restart();
        reach(5);
        assertEquals(Arrays.asList(!soundOn, !vibrateOn), Arrays.asList(canvas("soundOn"), canvas("vibrateOn")));
    }

    @Test
    public void resultsEnergyAndUpgradesAfterACampaignLevelAreSaved() throws Exception {
        menu();
        unlock(1);
        go(19, -5);
        key(-5); // continue: level 1 in campaign play
        waitForLevel(1);
        // past the loading page and the opening sequence into play (state 6)
        assertTrue(Emu.waitFor(30000, () -> {
            if ((Integer) Emu.get(screen(), "state") == 6) return true;
            key(-5);
            return false;
        }));
        // paused and started again in a level, the pause menu is up and Resume continues play
        emu.pauseAndStart();
        assertEquals(true, Emu.get(screen(), "inMenu"));
        key(-5);
        assertTrue(Emu.waitFor(2000, () -> !(Boolean) Emu.get(screen(), "inMenu")));
        // the level is won with 3 coins and 2 points
        Emu.set(emu.type("unnamed.GameScreen"), "totalCoins", 3);
        Emu.set(emu.type("unnamed.GameScreen"), "totalScore", 2);
        Emu.set(screen(), "nextState", 9);
        reach(16);
        go(22, -5);
        go(20, -5);
        // Right moves one point to attack.
        go(5, -4, -5); // one point to attack, confirm
        key(-5);
        waitForLevel(2);
        // unlocked 2, points 1, energy 4 + 3, pending 0, regeneration 0, attack 1
        assertArrayEquals(new byte[] {0, 0, 0, 12, 2, 1, 7, 0, 0, 0, 0, 0, 0, 0, 0, 1}, Emu.record("Wol_data", 1));
        emu.stop();
        emu = Emu.restart();
        reach(5);
        assertEquals((byte) 2, canvas("difficulty"));
        // These come back from the saved record: points 1, energy 7, attack 1.
        assertEquals(Arrays.asList(1, 7, 1), Arrays.asList(global("playerGold"), global("playerEnergy"), global("totalKills")));
    }

    @Test
    public void startGameFromPlayMenu() throws Exception {
        menu();
        unlock(0);
        go(19, -5);
        // With nothing unlocked, entry 21 is not offered.
        assertArrayEquals(new int[] {78, 22, 79}, items());
        go(10, -7);
        unlock(2);
        go(19, -5);
        assertArrayEquals(new int[] {78, 21, 22, 79}, items());
        go(5, -2, -5); // new game over progress
        assertEquals(4, Emu.get(screen(), "choice"));
        go(19, -7); // no
        go(15, -1, -5); // up wraps to select level
        assertArrayEquals(new int[] {79, 93, 68}, items());
        key(-2, -5);
        waitForLevel(1);
        // Right after level 1 is chosen, no tick has run and the screen is not ready.
        assertEquals(0, canvas("tickCount"));
        assertEquals(false, Emu.get(screen(), "ready"));
    }
}
