/*
 * Opens the main-menu game link screen once a demo session has started. It checks a captured
 * frame, then that back returns with no request, then that forward sends exactly one platform
 * request and destroys the MIDlet.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import org.junit.Test;

/** The main-menu game link, as shipped (demo on, so a demo session is started first). */
public class GameLinkTest {
	@Test
	public void theLinkScreenOpensTheConfiguredUrlAndQuits() throws Exception {
		Emu.toMainMenu();
		Emu.key(Emu.LEFT_SOFT); // start the demo session: the menu answers keys
		Emu.until(() -> Resources.demoActive, 2000);

		Emu.choose(5);
		assertTrue(GameMenuScreen.exitPending);
		int[] f = Emu.frame();
		// Offsets are y * 240 + x, so (4, 4) must be white and the centre (120, 160) black; the
		// mask drops alpha.
		assertEquals(0xffffff, f[4 * 240 + 4] & 0xffffff); // the white logo strip on top
		assertEquals(0, f[160 * 240 + 120] & 0xffffff);
		assertEquals(143, BannerPanel.shotX[0]);
		Emu.key(Emu.RIGHT_SOFT); // back to the menu
		assertFalse(GameMenuScreen.exitPending);
		assertTrue(Emu.requests.isEmpty());

		Emu.choose(5);
		Emu.key(Emu.LEFT_SOFT);
		Emu.until(() -> !Emu.requests.isEmpty(), 2000);
		assertEquals("[http://localhost/gamelink]", Emu.requests.toString());
		Emu.until(Emu::destroyed, 5000);
		assertFalse(Resources.running);
	}
}
