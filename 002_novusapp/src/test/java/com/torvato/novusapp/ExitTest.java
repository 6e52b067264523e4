/*
 * Takes the main-menu exit once per JVM: back keeps the MIDlet running, and forward stops the game
 * thread. The second test then calls keyPressed and keyReleased straight on the canvas and reads
 * the consume methods. With the loop stopped, nothing else takes those keys first.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit from the main menu, then the soft-key rules on the canvas, with no frame left to read them. */
public class ExitTest {
	private static boolean exited;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Minigames.toMainMenu();
	}

	/** Last main-menu item, back once (no), again and forward (yes). */
	private static synchronized void exit() throws Exception {
		// Both tests call exit, in either order. The flag stops the second call from choosing on a
		// menu that no longer runs.
		if (exited) {
			return;
		}
		Emu.choose(6); // the last of seven items, with the game link
		Emu.settle();
		assertEquals(19, Emu.screen());
		Emu.key(Emu.RIGHT_SOFT);
		Emu.until(() -> Emu.screen() == 0, 2000);
		assertTrue(Resources.running);
		assertFalse(Emu.destroyed());

		Emu.choose(6);
		Emu.settle();
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> !Resources.gameThread.isAlive(), 5000);
		exited = true;
	}

	@Test
	public void exitAsksFirstThenStopsTheLoopAndDestroysTheMidlet() throws Exception {
		exit();
		assertFalse(Resources.running);
		Emu.until(Emu::destroyed, 5000);
		assertNull(RecordStore.listRecordStores()); // the demo's exit saves nothing
	}

	@Test
	public void aSoftKeyPressIsReadOnceAndTheOtherSoftKeyOrAReleaseClearsIt() throws Exception {
		exit();
		Resources c = NovusMidlet.canvas;
		// One left soft press is both forward and left soft. Reading it as forward clears it, so
		// the left-soft read that follows finds nothing.
		c.keyPressed(Emu.LEFT_SOFT);
		assertFalse(Resources.consumeBackKey());
		assertTrue(Resources.consumeForwardKey());
		assertFalse(Resources.consumeForwardKey());
		assertFalse(Resources.consumeLeftSoftKey());

		c.keyPressed(Emu.LEFT_SOFT);
		c.keyPressed(Emu.RIGHT_SOFT);
		assertFalse(Resources.consumeForwardKey());
		assertTrue(Resources.consumeBackKey());

		c.keyPressed(Emu.RIGHT_SOFT);
		c.keyReleased(Emu.LEFT_SOFT);
		assertFalse(Resources.consumeRightSoftKey());
	}
}
