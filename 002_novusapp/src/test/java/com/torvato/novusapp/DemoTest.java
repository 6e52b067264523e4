/*
 * Runs the shipped demo mode end to end. It checks that the demo screen ignores menu keys and that
 * a session's option change writes no record store. It then moves Resources.demoStartTime back
 * instead of waiting, so the four-minute limit passes at once. After that, menu keys no longer
 * move the selection or the worm, and the link panel's forward key sends one platform request and
 * destroys the MIDlet.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Demo mode as shipped: the demo screen, one four-minute session, then only the link screen. */
public class DemoTest {
	@Test
	public void oneFourMinuteSessionWithoutSavingThenOnlyTheLinkScreen() throws Exception {
		Emu.toMainMenu();
		assertTrue(Resources.demoEnabled);
		assertFalse(Resources.demoActive);
		Emu.key('8'); // the demo screen hides the menu
		assertEquals(0, Emu.intField(Resources.menu, "selectedItem"));
		Emu.key(Emu.RIGHT_SOFT); // the link panel, and back
		assertTrue(Resources.paused);
		assertEquals(143, BannerPanel.shotX[0]);
		Emu.key(Emu.RIGHT_SOFT);
		assertFalse(Resources.paused);

		long before = System.currentTimeMillis();
		Emu.key(Emu.LEFT_SOFT);
		assertTrue(Resources.demoActive);
		// demoStartTime is taken from the clock when the session starts, so it cannot be earlier
		// than the time read just before the key press.
		assertTrue(Resources.demoStartTime >= before);
		Emu.choose(2); // options, change, leave: nothing is saved
		Emu.until(() -> Emu.screen() == 1, 2000);
		Emu.choose(1);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.until(() -> Emu.screen() == 0, 2000);
		assertNull(RecordStore.listRecordStores());

		// The test's own call: the session started four minutes ago, less one second.
		Resources.demoStartTime = System.currentTimeMillis() - 239000;
		Emu.key('8');
		assertEquals(1, Emu.intField(Resources.menu, "selectedItem"));
		Resources.demoStartTime -= 2000;
		int wormX = Emu.intField(Resources.menu, "wormX");
		Emu.key('8'); // the menu no longer runs
		assertEquals(1, Emu.intField(Resources.menu, "selectedItem"));
		assertEquals(wormX, Emu.intField(Resources.menu, "wormX"));

		Emu.key(Emu.RIGHT_SOFT);
		assertTrue(Resources.paused);
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> !Emu.requests.isEmpty(), 2000);
		assertEquals("[http://localhost/demo-link]", Emu.requests.toString());
		Emu.until(Emu::destroyed, 5000);
		assertFalse(Resources.running);
		assertNull(RecordStore.listRecordStores());
	}
}
