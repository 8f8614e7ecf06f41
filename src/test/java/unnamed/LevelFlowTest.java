package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A level's flow: cut-scenes, section changes, a boss ending its level, the closing pages. */
public class LevelFlowTest {
    /**
     * A fresh game for each test, stopped in stop().
     */
    private Emu emu;

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private Object screen() throws Exception {
        return Emu.get(emu.canvas(), "screen");
    }

    private Object game(String path) throws Exception {
        return Emu.get(screen(), path);
    }

    private boolean inGame() throws Exception {
        return screen() != null && screen().getClass().getName().equals("unnamed.GameScreen");
    }

    /** Waits for the game's state with no fade running, so that the next key is taken. */
    private boolean reach(int state) throws Exception {
        return Emu.waitFor(8000, () -> inGame() && (Integer) game("state") == state
                && !(Boolean) Emu.get(emu.canvas(), "fadeActive"));
    }

    /** Continues a campaign at the level through the play menu, and confirms its loading page. */
    private void play(int level) throws Exception {
        emu = Emu.toMainMenu();
        // The byte cast is needed because Field.set will not narrow an Integer into the byte
        // field.
        Emu.set(emu.canvas(), "difficulty", (byte) level);
        emu.key(-5); // Play
        assertTrue(emu.reachMenu(19));
        emu.key(-5); // Continue
        assertTrue(Emu.waitFor(20000, () -> inGame() && (Integer) game("progress") == 100));
        emu.key(-5);
        assertTrue("opening sequence", reach(7));
    }

    /** Puts the rider's feet at map pixel (x, 199). */
    private void moveRider(int x) throws Exception {
        // 16.16 fixed point: 384 pixels become 384 << 16 = 25165824.
        Emu.set(game("player"), "posX", x << 16);
        Emu.set(game("player"), "posY", 199 << 16);
    }

    @Test
    public void cutScenesRunAndSkipSectionsChangeByTriggerAndByWalkingOn() throws Exception {
        play(5);
        assertEquals(0, game("timeline.frameIndex"));
        // The wait outlasts the set, yet frame 0 and state 7 must remain until a key is pressed.
        Thread.sleep(2500); // past the set's length: its subtitle waits for a key
        assertEquals(7, game("state"));
        assertEquals(0, game("timeline.frameIndex"));
        emu.key(-5); // the last set has no subtitle and ends by itself
        assertTrue("play after the opening", reach(6));
        assertEquals(0, game("stage"));

        moveRider(384); // section 0's end trigger plays its end sequence 1
        assertTrue(reach(7));
        assertEquals(1, game("timeline.id"));
        emu.key(-7); // skip: the sequence's end moves on to section 1
        assertTrue(reach(6));
        assertEquals(1, game("stage"));

        moveRider(790); // walking into section 2's rectangle ends section 1
        assertTrue(Emu.waitFor(3000, () -> (Integer) game("stage") == 2));
        assertEquals(6, game("state"));

        // The swing, swinging long before it hits the rider, still waits its cooldown after the hit.
        Object swing = null;
        for (Object unit : (Object[]) game("enemies")) {
            // The last live unit of kind 28 wins; with none, hazard stays null and the wait below
            // throws.
            if (((Number) Emu.get(unit, "typeCode")).intValue() == 28 && (Boolean) Emu.get(unit, "alive")) swing = unit;
        }
        Object hazard = swing;
        assertTrue(Emu.waitFor(5000, () -> (Integer) Emu.get(hazard, "state") == 3));
        // Paused, the only ticks are the two update(50) calls below.
        Emu.set(emu.canvas(), "paused", true);
        Thread.sleep(150);
        // A large stateTime stands for a swing that began long ago; after the hit it must still
        // hold state 2 over two ticks.
        Emu.set(swing, "stateTime", 5000);
        moveRider((Integer) Emu.get(swing, "posX") >> 16);
        Emu.call(swing, "update", 50);
        assertEquals(2, Emu.get(swing, "state"));
        Emu.call(swing, "update", 50);
        assertEquals(2, Emu.get(swing, "state"));
        Emu.set(emu.canvas(), "paused", false);
    }

    /** Knocks the boss down through its own action; it then lies defeated (32768). */
    private void defeatBoss() throws Exception {
        Object boss = game("vehicle");
        Thread.sleep(500); // the arena trigger waits for the boss
        assertEquals(6, game("state"));
        // triggers[4] must read 0 after the half second.
        assertEquals((short) 0, ((short[]) game("tileMap.triggers"))[4]);
        // The byte cast matches setAction's parameter, since Method.invoke will not narrow an
        // Integer.
        Emu.call(boss, "setAction", 16384, (byte) 15);
        assertTrue(Emu.waitFor(3000, () -> (Integer) Emu.get(boss, "state") == 32768));
    }

    @Test
    public void bossDefeatedThenItsMessageEndsTheLevel() throws Exception {
        play(3);
        emu.key(-7); // skip the opening
        assertTrue(reach(6));
        defeatBoss();
        assertTrue("message", reach(8));
        emu.key(-5);
        assertTrue("results", emu.reachMenu(16));
        // Beating level 3 raises the unlocked count to 4.
        assertEquals((byte) 4, Emu.get(emu.canvas(), "difficulty"));
    }

    @Test
    public void lastBossDefeatedEndsLevelShowsClosingPagesAndUnlocksAll() throws Exception {
        play(8);
        emu.key(-7); // skip the opening
        assertTrue(reach(6));
        defeatBoss();
        assertTrue("end sequence", reach(7));
        assertEquals(0, game("timeline.id"));
        assertTrue("closing pages", Emu.waitFor(30000, () -> {
            // Fire is pressed whenever the sequence (state 7) shows, until the closing pages
            // (state 13) are up.
            if (inGame() && (Integer) game("state") == 7) emu.key(-5);
            return inGame() && (Integer) game("state") == 13;
        }));
        assertTrue(Emu.waitFor(90000, () -> {
            if (inGame()) emu.key(-5);
            return !inGame();
        }));
        assertTrue(emu.reachMenu(10));
        // The last boss unlocks all 10 levels.
        assertEquals((byte) 10, Emu.get(emu.canvas(), "difficulty"));
    }
}
