/*
 * Tests GameScreen's key masks, one-time press reporting and language choice. All tests share one
 * MIDlet started for the whole class, with a descriptor that lists two languages and remaps both
 * soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// GameScreen's rules, on a started MIDlet whose frame loop is stopped so that only the test
// acts on it
public class FrameworkRulesTest {
    private static GameScreen2 s;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("microedition.locale", "en-US");
        s = Emu.start(240, 320, "HO-LangList: en-GB,de-DE", "HO-LSK: left", "HO-RSK: -21");
        // Clearing thread and joining waits until the frame loop has ended, so frames no longer
        // change key or language state under the tests.
        Thread loop = s.thread;
        s.thread = null;
        loop.join();
    }

    @AfterClass
    public static void stop() {
        System.clearProperty("microedition.locale");
        // A new frame thread is started so that the exit flag raised by Emu.stop is acted on.
        s.thread = new Thread(s);
        s.thread.start();
        Emu.stop();
    }

    @Test
    public void keysMapToTheirMasks() {
        int[][] keys = {{Emu.UP, 0x2000}, {Emu.DOWN, 0x8000}, {Emu.LEFT, 0x10000}, {Emu.RIGHT, 0x4000},
                {Emu.FIRE, 0x1000}, {'2', 0x4}, {'5', 0x20}, {'*', 0x400}, {'#', 0x800},
                // Left soft key keeps its default for a value that is no number, the right one moves
                {-6, 0x20000}, {-21, 0x40000}, {-7, 0}};
        for (int[] key : keys) {
            s.keyPressed(key[0]);
            // heldKeys carries exactly the key's mask while the key is down, and goes back to 0 on
            // release.
            assertEquals("key " + key[0], key[1], s.heldKeys);
            s.keyReleased(key[0]);
            assertEquals(0, s.heldKeys);
        }
        s.clearKeys();
        s.keyPressed(Emu.UP);
        // A press is reported once: a second consumePressed of the same mask returns false.
        assertTrue(s.consumePressed(0x2004));
        assertFalse(s.consumePressed(0x2004));
        s.keyReleased(Emu.UP);
    }

    @Test
    public void languageComesFromTheListThenTheLocale() {
        assertEquals(-1, s.detectLanguage());
        // en-GB and de-DE enable slots 0 and 2, and no other slot.
        assertTrue(s.languageEnabled[0] && s.languageEnabled[2]);
        assertFalse(s.languageEnabled[1] || s.languageEnabled[3] || s.languageEnabled[4]);
        // Two listed languages leave it to the locale: en-US matches English by its language
        assertEquals(0, GameScreen.languageIndex);
        System.setProperty("microedition.locale", "fr-CA");
        try {
            GameScreen.loadBabble("/GuitarHero", null, -1);
        } catch (NullPointerException e) {
            // Only the English text data ships
        }
        // The index still follows the fr-CA locale to 1, even though loading threw.
        assertEquals(1, GameScreen.languageIndex);
        assertEquals("FRAN\u00c7AIS", GameScreen.getText(9));
        // Loading index 0 explicitly brings back English for the other tests.
        GameScreen.loadBabble("/GuitarHero", null, 0);
        assertEquals("ENGLISH", GameScreen.getText(9));
    }
}
