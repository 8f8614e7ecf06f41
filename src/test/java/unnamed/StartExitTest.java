package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Common;

/** The built JAD starts to its first screen, and Exit in the main menu ends it after saving. */
public class StartExitTest {
    private Emu emu;

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private void reach(int state) throws Exception {
        // The message names the menu state that was never reached.
        assertTrue("menu state " + state, emu.reachMenu(state));
    }

    @Test
    public void firstRunShowsLanguagesThenSoundPrompt() throws Exception {
        emu = Emu.start();
        reach(4);
        emu.key(-5);
        reach(5);
        // The sound prompt opens with choice 1 selected.
        assertEquals(1, Emu.get(emu.canvas(), "screen.choice"));
    }

    @Test
    public void exitSavesBothStoresAndNextStartKeepsLanguage() throws Exception {
        emu = Emu.start();
        reach(4);
        emu.key(-5); // the language
        reach(5);
        emu.key(-7); // no sound; splash screens, then the title
        reach(9);
        emu.key(-5);
        reach(10);
        emu.key(-7); // exit
        reach(5);
        emu.key(-5); // yes
        assertTrue(Emu.waitFor(5000, emu::ended));
        // Exit must have written record 1 to both stores before the game ended.
        assertNotNull(Emu.record("Wol_sett", 1));
        assertNotNull(Emu.record("Wol_data", 1));
        emu = Emu.restart();
        // The restart goes straight to the sound prompt, skipping the language list, because the
        // saved settings keep the language.
        reach(5);
        assertEquals(1, Emu.get(emu.canvas(), "screen.choice"));
    }

    /**
     * After the host's destroyApp the game does not end itself as well, which would put the host's
     * launcher over a run started right after it.
     */
    @Test
    public void hostEndsTheGameAndARunStartedAtOnceStaysCurrent() throws Exception {
        emu = Emu.start();
        Object launcher = Emu.get(Common.class, "launcher");
        emu.destroyApp();
        Thread.sleep(500); // past the game thread's last tick
        // A different launcher object here means the game ended itself after the host did.
        assertSame("the game ended itself after destroyApp", launcher, Emu.get(Common.class, "launcher"));
        // Each quick restart must still be running half a second after it starts.
        for (int i = 0; i < 6; i++) {
            emu.stop();
            emu = Emu.restart();
            Thread.sleep(500);
            assertFalse("start " + i, emu.ended());
        }
    }
}
