package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import javax.microedition.midlet.MIDlet;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/**
 * The menus, settings and saved progress (jobs 2-8 of issue 3) on one running game shared by the
 * tests; a test that ends elsewhere than the main menu leaves the next a new start. The order puts
 * the two tests that restart last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static Emu emu;

    @AfterClass
    public static void stop() throws Exception {
        if (emu != null) emu.stop();
    }

    private static Object screen() throws Exception {
        return Emu.get(emu.canvas(), "screen");
    }

    private static boolean at(int state) throws Exception {
        Object s = screen();
        return s != null && s.getClass().getSimpleName().equals("MenuScreen") && (Boolean) Emu.get(s, "ready")
                && (Integer) Emu.get(s, "state") == state;
    }

    private static void reach(int state) throws Exception {
        assertTrue("menu state " + state, emu.reachMenu(state));
    }

    /** The ids of the menu shown, title first. */
    private static int[] items() throws Exception {
        short[] a = (short[]) Emu.get(screen(), "items");
        int[] ids = new int[a[0] + 1];
        ids[0] = a[1];
        for (int i = 0; i < a[0]; i++) ids[i + 1] = a[4 + i];
        return ids;
    }

    /** A key press held over one game tick (Emu.key holds it longer). */
    private static void key(int code) throws Exception {
        emu.press(code);
        Thread.sleep(80);
        emu.release(code);
        Thread.sleep(70);
    }

    private static Object canvas(String field) throws Exception {
        return Emu.get(emu.canvas(), field);
    }

    private static Object global(String field) throws Exception {
        return Emu.get(emu.type("unnamed.GameCanvas"), field);
    }

    /** The main menu: a new first run unless the game shows it or a restart's sound prompt; splashes cut short. */
    private static void menu() throws Exception {
        if (emu != null && !emu.ended() && at(10)) return;
        if (emu == null || emu.ended() || !at(5) || (Integer) Emu.get(screen(), "choice") != 1) {
            if (emu != null) emu.stop();
            emu = Emu.start();
            reach(4);
            key(-5);
            reach(5);
        }
        key(-7);
        assertTrue(Emu.waitFor(15000, () -> {
            int state = (Integer) Emu.get(screen(), "state");
            if (state >= 6 && state <= 8) Emu.set(screen(), "timer", 3000);
            return state == 9;
        }));
        reach(9);
        key(-5);
        reach(10);
    }

    private static void waitForLevel(int level) throws Exception {
        assertTrue(Emu.waitFor(10000, () -> screen() != null && screen().getClass().getSimpleName().equals("GameScreen")
                && (Integer) canvas("menuIndex") == level));
    }

    @Test
    public void exitConfirmNoReturnsToMenu() throws Exception {
        menu();
        key(-7); // back
        reach(5);
        assertEquals(2, Emu.get(screen(), "choice"));
        key(-7); // no
        reach(10);
        key(-1); // up wraps to Exit
        key(-5);
        reach(5);
        key(-7);
        reach(10);
        assertTrue(!emu.ended());
    }

    @Test
    public void helpTopicsAndAboutPages() throws Exception {
        menu();
        key(-2);
        key(-2);
        key(-5);
        reach(21);
        assertArrayEquals(new int[] {26, 28, 29}, items());
        key(-2);
        key(-5);
        reach(14);
        assertEquals(29, canvas("panelStyle"));
        assertTrue((Integer) canvas("listTotal") > 0);
        key(-7);
        reach(21);
        key(-7);
        reach(10);
        key(-1);
        key(-1);
        key(-5);
        reach(13);
        String about = global("currentText").toString();
        String version = ((MIDlet) canvas("app")).getAppProperty("MIDlet-Version");
        assertTrue(about, about.contains(version) && !version.isEmpty());
        key(-7);
        reach(10);
    }

    @Test
    public void mainMenuMovesAndOpensEntries() throws Exception {
        menu();
        assertArrayEquals(new int[] {20, 23, 25, 26, 27, 24, 14}, items());
        key(-2);
        key(-2);
        key(-1);
        key(-5); // select: Options
        reach(11);
        key(-7);
        reach(10);
        // hidden and shown again, the menu still works
        Emu.call(emu.canvas(), "hideNotify");
        Emu.call(emu.canvas(), "showNotify");
        key(-6); // left soft key: Play
        reach(19);
        key(-7);
        reach(10);
    }

    @Test
    public void moreGamesListsOpensTheChosenUrlAndGoesBack() throws Exception {
        List<String> messages = new Vector<>();
        LoggerAppender log = event -> messages.add(event.getMessage());
        Logger.addAppender(log);
        menu();
        key(-2);
        key(-2);
        key(-2);
        key(-5);
        reach(18);
        Object page = canvas("moreGamesScreen");
        assertEquals(4, Emu.get(page, "count"));
        key(-2);
        key(-2);
        key(-1);
        assertEquals(1, Emu.get(page, "selected"));
        key(-5);
        assertTrue(Emu.waitFor(2000, () -> messages.toString().contains("http://localhost/games/racing")));
        Logger.removeAppender(log);
        key(-7);
        reach(10);
    }

    @Test
    public void optionsAreSavedAndComeBackAfterRestart() throws Exception {
        menu();
        Emu.set(emu.canvas(), "difficulty", (byte) 2);
        key(-2);
        key(-5);
        reach(11);
        assertArrayEquals(new int[] {25, 30, 31, 32, 37, 35}, items());
        boolean soundOn = (Boolean) canvas("soundOn");
        boolean vibrateOn = (Boolean) canvas("vibrateOn");
        key(-5);
        assertEquals(true, canvas("navigator.enabled"));
        key(-2);
        key(-5);
        key(-2);
        key(-5);
        assertEquals(!soundOn, canvas("soundOn"));
        assertEquals(!vibrateOn, canvas("vibrateOn"));
        key(-2);
        key(-5); // language
        reach(12);
        key(-5);
        reach(11);
        key(-1); // up wraps to reset progress
        key(-5);
        reach(5);
        key(-5); // yes
        reach(11);
        assertEquals((byte) 0, canvas("difficulty"));
        assertArrayEquals(new int[] {25, 30, 31, 32, 37}, items());
        key(-7);
        reach(10);
        key(-7); // exit, yes
        reach(5);
        key(-5);
        assertTrue(Emu.waitFor(5000, emu::ended));
        assertArrayEquals(new byte[] {0, 0, 0, 12, (byte) (vibrateOn ? 0 : 1), (byte) (soundOn ? 0 : 1), 0},
                Emu.record("Wol_sett", 1));
        emu = Emu.restart();
        reach(5);
        assertEquals(!soundOn, canvas("soundOn"));
        assertEquals(!vibrateOn, canvas("vibrateOn"));
        assertEquals((byte) 0, canvas("languageIndex"));
    }

    @Test
    public void resultsEnergyAndUpgradesAfterACampaignLevelAreSaved() throws Exception {
        menu();
        Emu.set(emu.canvas(), "difficulty", (byte) 1);
        Class<?> game = emu.type("unnamed.GameCanvas");
        Emu.set(game, "playerGold", 0);
        Emu.set(game, "playerEnergy", 4);
        Emu.set(game, "totalKills", 0);
        key(-5);
        reach(19);
        key(-5); // continue
        waitForLevel(1);
        assertTrue(Emu.waitFor(15000, () -> (Integer) Emu.get(screen(), "progress") == 100));
        key(-5);
        // play until the opening sequence is over
        assertTrue(Emu.waitFor(15000, () -> {
            if ((Integer) Emu.get(screen(), "state") == 6) return true;
            key(-5);
            return false;
        }));
        // hidden in a level and shown again, the pause menu is up
        Emu.call(emu.canvas(), "hideNotify");
        Emu.call(emu.canvas(), "showNotify");
        assertEquals(true, Emu.get(screen(), "inMenu"));
        // the level is won with 3 coins and 2 points
        Class<?> level = emu.type("unnamed.GameScreen");
        Emu.set(level, "totalCoins", 3);
        Emu.set(level, "totalScore", 2);
        Emu.set(screen(), "nextState", 9);
        reach(16);
        key(-5);
        reach(22);
        key(-5);
        reach(20);
        key(-4); // one point to attack
        key(-5);
        reach(5);
        assertEquals(5, Emu.get(screen(), "choice"));
        key(-5);
        waitForLevel(2);
        byte[] saved = {0, 0, 0, 12, 2, 1, 7, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        assertArrayEquals(saved, Emu.record("Wol_data", 1));
        emu.stop();
        emu = Emu.restart();
        reach(5);
        game = emu.type("unnamed.GameCanvas");
        assertEquals((byte) 2, canvas("difficulty"));
        assertEquals(Arrays.asList(1, 7, 1), Arrays.asList(global("playerGold"), global("playerEnergy"), global("totalKills")));
    }

    @Test
    public void startGameFromPlayMenu() throws Exception {
        menu();
        Emu.set(emu.canvas(), "difficulty", (byte) 0);
        key(-5);
        reach(19);
        assertArrayEquals(new int[] {78, 22, 79}, items());
        key(-7);
        reach(10);
        Emu.set(emu.canvas(), "difficulty", (byte) 2);
        key(-5);
        reach(19);
        assertArrayEquals(new int[] {78, 21, 22, 79}, items());
        key(-2);
        key(-5); // new game over progress
        reach(5);
        assertEquals(4, Emu.get(screen(), "choice"));
        key(-7); // no
        reach(19);
        key(-1); // up wraps to select level
        key(-5);
        reach(15);
        assertArrayEquals(new int[] {79, 93, 68}, items());
        key(-2);
        key(-5);
        waitForLevel(1);
        assertEquals(0, canvas("tickCount"));
        assertEquals(false, Emu.get(screen(), "ready"));
    }
}
