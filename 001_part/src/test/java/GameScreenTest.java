/*
 * Drives the part's MIDlet inside MicroEmulator with JUnit. Each test calls Emu.start with a
 * screen size, which returns the GameScreen2 canvas. The test then presses keys or swaps the
 * current Displayable and reads static and instance fields along with the text that Emu.shown
 * reports. Hiding the canvas behind another Form moves state to 1, and any key on the shown canvas
 * brings it back to 0. The @After method stops the emulator, so every test begins on screen 527
 * with fresh state. The sound tests reach into the sound player's fields by name through
 * Emu.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.sound.midi.Sequencer;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The jobs of part 001's MIDlet in MicroEmulator, from the start screen 527
public class GameScreenTest {
    /**
     * Runs after every test, whether it passed or failed, so the next test gets its own started
     * MIDlet.
     */
    @After
    public void stop() {
        Emu.stop();
    }

    @Test
    public void startsOnScreen527WithLabelsAndVersion() throws Exception {
        GameScreen2 s = Emu.start(240, 320);
        assertEquals(527, GameScreen2.currentScreen);
        assertEquals(0, s.detectLanguage());
        assertTrue(GameScreen.demoMode);
        // The expected text is the title, the five menu entries, the version line, then the left
        // and right soft-key labels, each ending in a newline.
        assertEquals("Part 001\nSHOP\nINVENTORY\nBUY FULL GAME\nCREDITS\nEXIT\nv: 1.0.0 (Demo)\nSELECT\nEXIT\n", Emu.shown());
    }

    @Test
    public void suspendsWhenHiddenAndAnyKeyResumes() throws Exception {
        GameScreen2 s = Emu.start(240, 320);
        Display display = Emu.display().getDisplay();
        display.setCurrent(new Form("other"));
        // The test waits instead of asserting at once, because the state change comes after
        // setCurrent returns, not inside it.
        Emu.waitFor(() -> s.state == 1);
        display.setCurrent(s);
        Emu.waitFor(s::isShown);
        assertEquals("Game Suspended\nPress Any Key\n", Emu.shown());
        // Any key resumes the game. The key stays down until the wait below has seen the resume,
        // so the release cannot be taken for a new press.
        Emu.display().keyPressed('7');
        // The labels come back with the running state, the bottom one last
        Emu.waitFor(() -> s.state == 0 && "EXIT".equals(s.bottomLabel));
        Emu.display().keyReleased('7');
        assertEquals("SELECT", s.topLabel);
        // Menu input works again: one DOWN moves the cursor from entry 0 to entry 1.
        Emu.press(Emu.DOWN);
        assertEquals(1, s.cursor);
    }

    @Test
    public void menuMusicPausesWhenHiddenAndResumesAlsoAfterTheBuyLink() throws Exception {
        // The player is captured before any start, so the test can prove that a start with
        // HO-SOUND false leaves it as it was.
        Object player = Emu.field(GameScreen.soundPlayer, "player");
        Emu.start(240, 320, "HO-SOUND: false");
        assertSame(player, Emu.field(GameScreen.soundPlayer, "player"));
        // Stops the silent run so that the next start plays music.
        Emu.stop();
        GameScreen2 s = Emu.start(240, 320);
        Sequencer music = music();
        Emu.waitFor(music::isRunning);
        hideAndShow(s);
        // The buy link stops the music; the way back from the browser starts it again
        Emu.press(Emu.DOWN, 2);
        Emu.press(Emu.FIRE);
        assertFalse(music.isRunning());
        hideAndShow(s);
        // The same sequencer object still plays after the round trip through the buy link.
        assertSame(music, music());
    }

    // The host's player plays the MIDI file on a Java sequencer
    private static Sequencer music() throws Exception {
        return (Sequencer) Emu.field(Emu.field(GameScreen.soundPlayer, "player"), "sequencer");
    }

    // Hides the app, checks the music stopped, shows it and holds a key until the music runs
    private static void hideAndShow(GameScreen2 s) throws Exception {
        Display display = Emu.display().getDisplay();
        display.setCurrent(new Form("other"));
        Emu.waitFor(() -> s.state == 1);
        assertFalse(music().isRunning());
        display.setCurrent(s);
        Emu.waitFor(s::isShown);
        Emu.display().keyPressed('7');
        // A second after the game runs again
        Emu.waitFor(music()::isRunning);
        Emu.display().keyReleased('7');
    }

    @Test
    public void creditsScrollAndGoBackTo527() throws Exception {
        GameScreen2 s = Emu.start(240, 320);
        // Three DOWN presses reach CREDITS, entry 3.
        Emu.press(Emu.DOWN, 3);
        Emu.press(Emu.FIRE);
        String shown = Emu.shown();
        assertTrue(shown, shown.startsWith("(c) 2008\nExample Games\nwww.examplegames.example\n(c) 2007 Acme"));
        assertTrue(shown, shown.endsWith("\nv: 1.0.0 (Demo)\n \nBACK\n"));
        // Two presses of 8 and one of 2 must leave scrollOffset at 1, with the first credit line
        // scrolled out of view.
        Emu.press('8', 2);
        Emu.press('2');
        assertEquals(1, s.scrollOffset);
        assertTrue(Emu.shown().startsWith("Example Games\n"));
        // The right soft key, labelled BACK here, returns to the start screen.
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(527, GameScreen2.currentScreen);
    }

    @Test
    public void warnsInLandscapeAndIgnoresKeys() throws Exception {
        // A width greater than the height is landscape, which suspends the game straight away.
        GameScreen2 s = Emu.start(320, 240);
        Emu.waitFor(() -> s.state == 1);
        assertEquals("Please return to Portrait mode\n", Emu.shown());
        Emu.display().keyPressed(Emu.DOWN);
        // DOWN is held for a quarter second. The cursor staying at 0 afterwards shows that the key
        // never reached the menu.
        Emu.sleep(250);
        Emu.display().keyReleased(Emu.DOWN);
        Emu.waitFor(() -> s.state == 1);
        assertEquals(0, s.cursor);
        // Turned back to portrait, a key resumes the game
        s.sizeChanged(240, 320);
        Emu.display().keyPressed('7');
        Emu.waitFor(() -> s.state == 0);
        Emu.display().keyReleased('7');
        Emu.press(Emu.DOWN);
        assertEquals(1, s.cursor);
    }

    @Test
    public void buyEntryOpensTheConfiguredUrl() throws Exception {
        GameScreen2 s = Emu.start(240, 320);
        // Earlier messages are cleared, so index 0 is the one the buy entry sends.
        Emu.messages.clear();
        Emu.press(Emu.DOWN, 2);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Emu.messages.size() > 0);
        // The message must end with a space and then the configured buy address.
        assertTrue(Emu.messages.get(0), Emu.messages.get(0).endsWith(" http://localhost/buy"));
        // After opening the link the app stays on the start screen.
        assertEquals(527, GameScreen2.currentScreen);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        GameScreen2 s = Emu.start(240, 320);
        // The MIDlet may be gone before the key is let go
        Emu.display().keyPressed(Emu.SOFT_RIGHT);
        // A null thread shows that the game loop ended, and a current MIDlet other than Emu.midlet
        // shows that the MIDlet was destroyed.
        Emu.waitFor(() -> s.thread == null && MIDletBridge.getCurrentMIDlet() != Emu.midlet);
        assertTrue(GameScreen.exitRequested);
        // Exiting also leaves the music stopped.
        assertFalse(music().isRunning());
    }
}
