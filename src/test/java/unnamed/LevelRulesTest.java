/*
 * Plays the timed level 1, the gauge level 4 and the race level 7 from a fresh first run, and
 * checks how each fails, is retried and, for the race, finishes, mostly by writing GameScreen
 * fields the game then reacts to. Each test builds its own game through play, which sets
 * difficulty to 9, opens Select level and moves down to the entry, then presses select until state
 * 6. failsWith waits for state 4 and compares menuAction and menuParam. retry presses select and
 * expects the static loadCount to go up by one, so the level was loaded again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The level rules: the timed level (1), the gauge level (4) and the race level (7), each from its own map. */
public class LevelRulesTest {
    private Emu emu;
    private Object screen;

    @After
    public void stop() throws Exception {
        // emu stays null when play failed before it was set.
        if (emu != null) emu.stop();
    }

    private int get(String path) throws Exception {
        return ((Number) Emu.get(screen, path)).intValue();
    }

    private boolean inState(int state) throws Exception {
        return get("state") == state;
    }

    /** Opens the level through Play, Select level, its loading page and opening sequence, up to play. */
    private void play(int level) throws Exception {
        emu = Emu.toMainMenu();
        Emu.set(emu.canvas(), "difficulty", (byte) 9);
        emu.key(-5);
        assertTrue(emu.reachMenu(19));
        // Down moves to Select level, the second entry of the play menu.
        emu.key(-2);
        emu.key(-5);
        assertTrue(emu.reachMenu(15));
        // Level n is n entries down the list.
        for (int n = 0; n < level; n++) emu.key(-2);
        emu.key(-5);
        assertTrue(Emu.waitFor(20000, () -> {
            screen = Emu.get(emu.canvas(), "screen");
            return screen.getClass().getName().equals("unnamed.GameScreen") && get("progress") == 100;
        }));
        // Checks for state 6 before each press, so no select goes in once play has started.
        assertTrue(Emu.waitFor(20000, () -> {
            if (inState(6)) return true;
            emu.key(-5);
            return false;
        }));
    }

    /** Answers a fail dialog with fire (retry) and waits for play to start again. */
    private void retry() throws Exception {
        int loads = ((Number) Emu.get(emu.type("unnamed.GameScreen"), "loadCount")).intValue();
        emu.key(-5);
        assertTrue(Emu.waitFor(5000, () -> inState(6)));
        // loadCount is static, so it is read from the class the host loaded.
        assertEquals(loads + 1, ((Number) Emu.get(emu.type("unnamed.GameScreen"), "loadCount")).intValue());
    }

    private void failsWith(int title, int text) throws Exception {
        assertTrue(Emu.waitFor(10000, () -> inState(4)));
        assertEquals(title, get("menuAction"));
        assertEquals(text, get("menuParam"));
    }

    /** Waits for a message box to open fully, then closes it with fire. */
    private void closeMessage() throws Exception {
        // Fire is taken only once fadeValue has reached fadeMax.
        assertTrue(Emu.waitFor(5000, () -> inState(8) && get("fadeValue") >= get("fadeMax")));
        emu.key(-5);
    }

    private void moveRider(int x) throws Exception {
        // Sets only x, in 16.16; y is kept.
        Emu.set(screen, "player.posX", x << 16);
    }

    @Test
    public void timeUpPlaysTheTimeOutAndOffersRetry() throws Exception {
        play(1);
        assertEquals(180000, get("timeLimit"));
        // sideState 1 and elapsed time above 0 show the clock is running.
        assertTrue(Emu.waitFor(5000, () -> get("sideState") == 1 && get("timeElapsed") > 0));
        // 100 ms before the 180000 limit.
        Emu.set(screen, "timeElapsed", 179900);
        assertTrue(Emu.waitFor(5000, () -> inState(7) && get("timeline.id") == 4));
        failsWith(90, 87);
        retry();
        // Retry restarts the clock and clears timeUp.
        assertTrue(get("timeElapsed") < 179900 && !(Boolean) Emu.get(screen, "timeUp"));
        // The rider starts again at pixel 24.
        assertEquals(24, get("player.posX") >> 16);
    }

    @Test
    public void gaugeFillsWhileSeenAndFailsOnExhaustionOrAFourthEnemyBeaten() throws Exception {
        play(4);
        assertEquals(0, get("boostRate"));
        moveRider(60);
        // At pixel 60 the rider is seen: boostRate becomes 1 and the gauge starts to fill.
        assertTrue(Emu.waitFor(5000, () -> get("boostRate") == 1 && get("gauge") > 0));
        // Within 10 of the fill that fails with 91 and 135.
        Emu.set(screen, "gauge", 9990);
        failsWith(91, 135);
        retry();
        assertEquals(0, get("gauge"));
        // With comboCount at 2, one more beaten enemy makes 3.
        Emu.set(screen, "comboCount", 2);
        moveRider(60);
        assertTrue(Emu.waitFor(5000, () -> get("boostRate") == 1));
        // A stomp on the enemy that saw the rider counts it once and relieves the gauge.
        Object[] actors = (Object[]) Emu.get(screen, "actors");
        Object seen = null;
        for (Object enemy : actors) {
            if (((Number) Emu.get(enemy, "typeCode")).intValue() == -2 && (Boolean) Emu.get(enemy, "alarmed")) seen = enemy;
        }
        Emu.set(seen, "posX", 80 << 16);
        moveRider(80);
        // The rider is put 30 pixels above the alarmed enemy, so it falls onto it.
        Emu.set(screen, "player.posY", (Integer) Emu.get(seen, "posY") - (30 << 16));
        Object stomped = seen;
        assertTrue(Emu.waitFor(5000, () -> ((Number) Emu.get(stomped, "state")).intValue() == 32768));
        assertEquals(3, get("comboCount"));
        // The stomp brings the count to 3 and sets boostRate back to 0.
        assertEquals(0, get("boostRate"));
        for (Object enemy : actors) {
            if (((Number) Emu.get(enemy, "typeCode")).intValue() == -2 && (Boolean) Emu.get(enemy, "alive")) {
                // Each live enemy of kind -2 is hit for 5000, pushing the count past 3.
                Emu.call(enemy, "collide", 5000, Emu.get(screen, "player"), 0);
            }
        }
        failsWith(91, 134);
        assertEquals(0, get("boostRate"));
    }

    @Test
    public void raceLapNeedsSixTurns() throws Exception {
        play(7);
        moveRider(735);
        // Reaching pixel 735 with no turns made fails with 91 and 162.
        failsWith(91, 162);
        retry();
        assertEquals(0, get("turnCounter"));
        // A race switch broken through its unit advances the turn and shows its message.
        for (Object unit : (Object[]) Emu.get(screen, "enemies")) {
            if (((Number) Emu.get(unit, "typeCode")).intValue() == 38 && (Boolean) Emu.get(unit, "alive")) {
                // State 4 breaks the first live race switch (kind 38).
                Emu.call(unit, "changeState", 4);
                break;
            }
        }
        closeMessage();
        assertEquals(1, get("turnCounter"));
        assertTrue(Emu.waitFor(5000, () -> inState(6)));
        // Five more turns make six, which lets the lap finish at pixel 735.
        for (int n = 0; n < 5; n++) Emu.call(screen, "advanceTurn");
        moveRider(735);
        closeMessage();
        assertTrue((Boolean) Emu.get(screen, "finishedLap"));
        // The finished lap leads to menu 16.
        assertTrue(emu.reachMenu(16));
    }
}
