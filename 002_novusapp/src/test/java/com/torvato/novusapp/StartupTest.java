/*
 * Runs the whole startup once and checks that loading reached 100, music is on and the demo flag
 * is set.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
	@Test
	public void languageSoundPromptAndLoadingLeadToTheMainMenuWithMusic() throws Exception {
		Emu.toMainMenu();
		assertEquals(100, NovusMidlet.canvas.loadStep);
		assertTrue(GameMenuScreen.musicOn);
		assertTrue(Resources.demoEnabled);
	}
}
