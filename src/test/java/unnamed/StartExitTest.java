package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The built JAD starts to its first screen, and Exit in the main menu ends it after saving. */
public class StartExitTest {
    private Emu emu;

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private void reach(int state) throws Exception {
        assertTrue("menu state " + state, emu.reachMenu(state));
    }

    @Test
    public void firstRunShowsLanguagesThenSoundPrompt() throws Exception {
        emu = Emu.start();
        reach(4);
        emu.key(-5);
        reach(5);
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
        assertNotNull(Emu.record("Wol_sett", 1));
        assertNotNull(Emu.record("Wol_data", 1));
        emu = Emu.restart();
        reach(5);
        assertEquals(1, Emu.get(emu.canvas(), "screen.choice"));
    }
}
