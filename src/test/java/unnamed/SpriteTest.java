package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprite sheet in level 0 after New game, entered with the files of the level's tileset (2) and of
 * the rider's image (82) missing: the rider's attack boxes against an enemy (kind -3 in slot 1),
 * and an image released and loaded again.
 */
public class SpriteTest {
    private static Emu emu;
    private static Object screen;
    private static Object sheet;
    private static String[] paths;
    private static String[] saved;

    @BeforeClass
    public static void start() throws Exception {
        emu = Emu.toMainMenu();
        paths = (String[]) Emu.get(emu.type("unnamed.ResourceIndex"), "resourcePaths");
        // Kept so stop can put both paths back; the paths array is the game's own table, so the
        // change persists until then.
        saved = new String[] {paths[2], paths[82]};
        // Set before New game so the level load reads the missing paths for the tileset and the
        // rider's image.
        paths[2] = paths[82] = "/missing";
        emu.key(-5); // Play
        Thread.sleep(1000);
        emu.key(-5); // New game: the loading page, then the opening sequence
        // The loading page comes first; the level is only ready once the game screen reports
        // progress 100.
        assertTrue(Emu.waitFor(20000, () -> (screen = Emu.get(emu.canvas(), "screen")).getClass().getSimpleName()
                .equals("GameScreen") && (Integer) Emu.get(screen, "progress") >= 100));
        // Presses through the opening sequence until the level plays, state 6 with no menu, giving
        // up after 30 presses.
        for (int i = 0; i < 30 && !(num(screen, "state") == 6 && !(Boolean) Emu.get(screen, "inMenu")); i++) {
            emu.key(-5);
        }
        sheet = Emu.get(emu.canvas(), "uiAtlas");
    }

    @AfterClass
    public static void stop() throws Exception {
        paths[2] = saved[0];
        paths[82] = saved[1];
        emu.stop();
    }

    private static int num(Object o, String field) throws Exception {
        return ((Number) Emu.get(o, field)).intValue();
    }

    @Test
    public void missingImageFilesDoNotStopTheLevel() throws Exception {
        assertEquals(6, num(screen, "state"));
        // The missing rider image leaves its slot empty instead of stopping the load.
        assertNull(((Object[]) Emu.get(sheet, "images"))[82]);
        Image tiles = (Image) Emu.get(screen, "tileMap.tileset");
        // With its file missing, the tileset is still a 64x256 image.
        assertEquals(64, tiles.getWidth());
        assertEquals(256, tiles.getHeight());
    }

    /**
     * Puts the enemy dx pixels from the rider, which faces left (dir 1) or right (2), and lets the
     * rider attack once; tells whether the enemy was hit. The enemy idles meanwhile.
     */
    private static boolean hits(int dx, int dir) throws Exception {
        Object rider = ((Object[]) Emu.get(screen, "actors"))[33];
        Object enemy = ((Object[]) Emu.get(screen, "actors"))[1];
        // Pausing, then sleeping, lets the game stop ticking before the actors' fields are
        // written.
        Emu.set(emu.canvas(), "paused", true);
        Thread.sleep(150);
        Emu.call(enemy, "setState", 1, -1);
        Emu.set(enemy, "stateTime", -100000);
        // Reset each time so that a hit shows as health below 900.
        Emu.set(enemy, "health", 900);
        // Positions are 16.16 fixed point, so 20 px is 20 << 16 = 1310720.
        Emu.set(enemy, "posX", num(rider, "posX") + (dx << 16));
        Emu.set(enemy, "posY", num(rider, "posY"));
        Emu.set(rider, "dir", (byte) dir);
        Emu.set(emu.type("unnamed.Rider"), "lockedTarget", -129);
        Emu.set(emu.canvas(), "paused", false);
        emu.key('5');
        boolean hit = Emu.waitFor(1000, () -> num(enemy, "health") < 900);
        // Waits for the attack to end and the enemy to idle again, so the next call starts from
        // rest.
        Emu.waitFor(2000, () -> num(rider, "state") != 4096 && num(enemy, "state") == 1);
        return hit;
    }

    @Test
    public void attackHitsOnlyWhereItsBoxReachesMirroredWhenFacingLeft() throws Exception {
        // The attack frame's box is 8..24 px in front of the rider; the enemy's body is 16 px wide.
        assertFalse(hits(-20, 2));
        assertFalse(hits(40, 2));
        assertTrue(hits(20, 2));
        assertFalse(hits(20, 1));
        assertFalse(hits(-40, 1));
        assertTrue(hits(-20, 1));
    }

    @Test
    public void releasedImageDrawsAgainOnceLoaded() throws Exception {
        // Animation 223, the left soft key, is image 49 drawn 20x13 above and beside its anchor.
        Image img = Image.createImage(40, 40);
        int[] pixel = new int[1];
        Emu.call(sheet, "releaseImage", 49);
        Emu.call(sheet, "draw", img.getGraphics(), 223, 0, 20, 30, 0);
        // Pixel (20,25) lies in the 20x13 area above and beside the anchor (20,30).
        img.getRGB(pixel, 0, 1, 20, 25, 1, 1);
        int blank = pixel[0];
        // Loading needs the canvas's root layer.
        Emu.call(sheet, "loadImage", Emu.call(emu.canvas(), "getRootLayer"), 49);
        Emu.call(sheet, "draw", img.getGraphics(), 223, 0, 20, 30, 0);
        img.getRGB(pixel, 0, 1, 20, 25, 1, 1);
        assertNotEquals(blank, pixel[0]);
    }
}
