/*
 * Drives one game, taken from the main menu through New game into play, and checks enemy hits, the
 * rider's hang box, a gate's solid column and how enemy slots are reused, by reading and calling
 * GameScreen members through reflection. The class setup runs once, so all the tests share one
 * screen and one actors array, and each test sees what the earlier ones left. Changes made while
 * the game runs go through paused, which sets the canvas's paused flag, waits 150 ms, runs the
 * change and then clears the flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Enemies of level 0 (kind -2 in actor slot 0, kind -3 in slot 1) against the rider (slot 33), as
 * GameScreen runs them after New game.
 */
public class ActorTest {
    /**
     * Shared by all the tests; stopped once in stop.
     */
    private static Emu emu;
    private static Object screen;
    /**
     * Read once in start; slot checks index this same array, so they see entries the game replaces
     * in it.
     */
    private static Object[] actors;

    @BeforeClass
    public static void start() throws Exception {
        emu = Emu.toMainMenu();
        emu.key(-5); // Play
        assertTrue(emu.reachMenu(19));
        emu.key(-5); // New game: the loading page, then the opening sequence
        // The lambda also stores the screen it reads, so screen is set once the page reaches
        // GameScreen with progress at 100 or more.
        assertTrue(Emu.waitFor(20000, () -> (screen = Emu.get(emu.canvas(), "screen")).getClass().getSimpleName()
                .equals("GameScreen") && (Integer) Emu.get(screen, "progress") >= 100));
        // The condition is checked before each press, so no extra select goes in once play (state
        // 6) shows with no menu open; at most 30 presses are made.
        for (int i = 0; i < 30 && !(num(screen, "state") == 6 && !(Boolean) Emu.get(screen, "inMenu")); i++) {
            emu.key(-5);
        }
        assertEquals(6, num(screen, "state"));
        actors = (Object[]) Emu.get(screen, "actors");
    }

    @AfterClass
    public static void stop() throws Exception {
        emu.stop();
    }

    /**
     * Reads any Number field as an int, so byte, short and int fields compare the same way.
     */
    private static int num(Object o, String field) throws Exception {
        return ((Number) Emu.get(o, field)).intValue();
    }

    /**
     * A Runnable that may throw checked exceptions, so reflective calls fit in a lambda.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the change with the game thread paused. */
    private static void paused(Step change) throws Exception {
        Emu.set(emu.canvas(), "paused", true);
        Thread.sleep(150);
        change.run();
        Emu.set(emu.canvas(), "paused", false);
    }

    @Test
    public void hitPassesTheMasksAndDealsDamageWithKnockBack() throws Exception {
        Object enemy = actors[1];
        Object rider = actors[33];
        int x = num(enemy, "posX");
        // Box of left, top, width and height in pixels: 8 left of the enemy's x and 24 above its
        // feet, so with posX 100 << 16 its left edge is 92.
        int[] box = {(x >> 16) - 8, (num(enemy, "posY") >> 16) - 24, 16, 24};
        // The enemies' own mask 2 passes by an enemy; the rider's mask 1 deals its damage.
        paused(() -> Emu.call(screen, "registerHitBox", box, 2, 300, enemy));
        // Gives the first box time to act before the check that health is still 900.
        Thread.sleep(300);
        assertEquals(900, num(enemy, "health"));
        paused(() -> Emu.call(screen, "registerHitBox", box, 1, 300, rider));
        assertTrue(Emu.waitFor(2000, () -> num(enemy, "health") == 600));
        assertEquals(8192, num(enemy, "state"));
        // 6 pixels, as 6 << 16 in the 16.16 position.
        assertEquals(x + (6 << 16), num(enemy, "posX")); // pushed away from the rider on its left
        // The enemy leaves the hit state and goes back to state 1 within 3 s.
        assertTrue(Emu.waitFor(3000, () -> num(enemy, "state") == 1));
    }

    @Test
    public void hangBoxKeepsItsTopAfterClimbingUpAndDown() throws Exception {
        Object rider = actors[33];
        paused(() -> {
            // Sets the climbing states in order, ending in the first one again; offsetY must then
            // be 0 before state 1 is set.
            for (int state : new int[] {8388608, 16777216, 33554432, 8388608}) Emu.call(rider, "setState", state);
            assertEquals(0, num(rider, "offsetY"));
            Emu.call(rider, "setState", 1);
        });
        // Read after the game thread resumes.
        assertEquals(-26, num(rider, "offsetY"));
    }

    @Test
    public void gateClearsItsSolidColumnWhenItsSlotIsFreed() throws Exception {
        Object map = Emu.get(screen, "tileMap");
        paused(() -> {
            // Places a unit of kind 35 at pixel (400, 120); the returned index is its slot in
            // enemies.
            int slot = (Integer) Emu.call(screen, "spawnUnit", 35, 400 << 16, 120 << 16);
            Object gate = ((Object[]) Emu.get(screen, "enemies"))[slot];
            // Both bits of mask 5 are set in that tile.
            assertEquals(5, (Integer) Emu.call(map, "tileAt", 50, 17) & 5);
            Emu.call(screen, "replaceEntity", gate);
            // Freeing the slot clears all five rows 15 to 19 of column 50.
            for (int row = 15; row < 20; row++) assertEquals(0, Emu.call(map, "tileAt", 50, row));
        });
    }

    @Test
    public void enemyApproachesAttacksDiesAndFreesItsSlot() throws Exception {
        Object enemy = actors[0];
        Object rider = actors[33];
        // 60 pixels right of the rider.
        int start = num(rider, "posX") + (60 << 16);
        paused(() -> Emu.set(enemy, "posX", start));
        // State 131072 with a smaller x means the enemy has moved left, toward the rider.
        assertTrue(Emu.waitFor(3000, () -> num(enemy, "state") == 131072 && num(enemy, "posX") < start));
        assertTrue(Emu.waitFor(5000, () -> num(rider, "health") < 6000));
        // 6000 down to 5700, 300 less.
        assertEquals(5700, num(rider, "health")); // one blow of kind -2
        assertTrue(num(enemy, "posX") - num(rider, "posX") <= 24 << 16);
        Emu.set(enemy, "health", 100);
        // Keeps pressing '5' until slot 0 holds a different object.
        assertTrue(Emu.waitFor(8000, () -> {
            emu.key('5');
            return actors[0] != enemy;
        }));
        assertFalse((Boolean) Emu.get(enemy, "alive"));
        // The object that now holds the slot is also not alive.
        assertFalse((Boolean) Emu.get(actors[0], "alive"));
        // The next enemy takes the freed slot; the one alive keeps its own, as do the coins.
        Object other = actors[1];
        // Slot 0, the freed one, is the first free slot.
        paused(() -> assertEquals(0, Emu.call(screen, "spawnActor", -2, start, num(enemy, "posY"), 1)));
        assertNotSame(enemy, actors[0]);
        assertEquals(-2, num(actors[0], "typeCode"));
        assertSame(other, actors[1]);
        // A unit takes the first free slot; the live ones (the coins) keep theirs.
        paused(() -> {
            // A snapshot, so the entries can be compared after spawnUnit.
            Object[] units = ((Object[]) Emu.get(screen, "enemies")).clone();
            int free = 0;
            while ((Boolean) Emu.get(units[free], "alive")) free++;
            // The unit goes to the lowest index whose unit is not alive.
            assertEquals(free, Emu.call(screen, "spawnUnit", -9, start, num(enemy, "posY")));
            Object[] now = (Object[]) Emu.get(screen, "enemies");
            for (int i = 0; i < units.length; i++) {
                if ((Boolean) Emu.get(units[i], "alive")) assertSame(units[i], now[i]);
            }
        });
    }
}
