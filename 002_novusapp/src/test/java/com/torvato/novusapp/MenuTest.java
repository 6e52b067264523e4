/*
 * Each test class runs in a fresh emulator, and setup brings the app once through startup to the
 * main menu: a language flag, the sound prompt, loading, then the demo screen. The tests then
 * share that one running app and its static state. JUnit does not fix their order, so each test
 * must end back on the main menu (screen 0) for the next one to start from there.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options, help and about, after one start: flag 4 (up from the first flag wraps) and no sound. */
public class MenuTest {
	/**
	 * Kept from setup, because the options test later toggles musicOn and sfxOn.
	 */
	static boolean musicAfterPrompt, sfxAfterPrompt;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Emu.start();
		Emu.until(() -> Resources.menu != null, 5000);
		// '2' moves up from the first flag; the first test checks that this lands on flag 4.
		Emu.key('2');
		Emu.key(Emu.LEFT_SOFT);
		Emu.key(Emu.RIGHT_SOFT); // sound off
		// Loading can take long in the emulator, so this allows 60 s for gameState 1 on the main
		// menu.
		Emu.until(() -> Resources.gameState == 1 && Emu.screen() == 0, 60000);
		musicAfterPrompt = GameMenuScreen.musicOn;
		sfxAfterPrompt = GameMenuScreen.sfxOn;
		Emu.key(Emu.LEFT_SOFT); // the demo screen's one session
		assertTrue(Resources.demoActive);
	}

	@Test
	public void theChosenFlagPicksTheTextPairAndBackAtTheSoundPromptTurnsSoundOff() throws Exception {
		assertEquals(4, GameMenuScreen.menuIndex);
		assertEquals(4, Resources.fonts.languageIndex);
		byte[] file;
		// The resource starts with a short holding the payload length, and exactly that many bytes
		// are read and compared with the loaded glyph data.
		try (DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/spanish.mbg"))) {
			file = new byte[in.readShort()];
			in.readFully(file);
		}
		assertTrue(Arrays.equals(file, Resources.fonts.glyphData));
		assertFalse(musicAfterPrompt);
		assertFalse(sfxAfterPrompt);
	}

	@Test
	public void optionsSwitchMusicEffectsAndDisplayMode() throws Exception {
		Emu.choose(2);
		Emu.until(() -> Emu.screen() == 1, 2000);
		boolean music = GameMenuScreen.musicOn, sfx = GameMenuScreen.sfxOn;
		// Two choices in a row give a net change of one toggle, since the second lands inside the
		// cooldown.
		Emu.choose(0);
		Emu.choose(0); // inside the 25-tick cooldown: no change
		assertEquals(!music, GameMenuScreen.musicOn);
		// The theme player must be playing exactly when music is on, in either direction of the
		// toggle.
		assertEquals(GameMenuScreen.musicOn, Resources.themePlayer.getState() == Player.STARTED);
		Emu.choose(1);
		assertEquals(!sfx, GameMenuScreen.sfxOn);
		Emu.choose(2);
		assertEquals(27, Emu.screen()); // the notice for the rotated mode
		assertEquals(138, BannerPanel.shotX[0]);
		assertEquals(1, Emu.intField(Resources.menu, "savedMode"));
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(1, Emu.screen());
		assertEquals(0, Display.orientation); // menus stay upright; battles take savedMode

		Emu.key(Emu.RIGHT_SOFT);
		// Waits for the main menu so the next test starts from screen 0.
		Emu.until(() -> Emu.screen() == 0, 2000);
	}

	/** Options are entered with a slide; once it settles, hiding the app parks the menu on S24. */
	@Test
	public void hidingTheAppOnASettledScreenParksTheMenuUntilForward() throws Exception {
		Emu.choose(2);
		Emu.until(() -> Emu.screen() == 1, 2000);
		Emu.settle();
		NovusMidlet.canvas.hideNotify();
		Emu.until(() -> Emu.screen() == 24, 2000);
		Emu.settle();
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(1, Emu.screen());
		Emu.key(Emu.RIGHT_SOFT);
		Emu.until(() -> Emu.screen() == 0, 2000);
	}

	@Test
	public void helpAndAboutShowTheirBannersAndAboutTextAtTheBottom() throws Exception {
		Emu.choose(4);
		assertEquals(20, Emu.screen());
		assertEquals(1, BannerPanel.shotCount);
		assertEquals(123, BannerPanel.shotX[0]);
		Emu.key('8'); // the short text is all shown, so it does not scroll down
		assertEquals(0, BannerPanel.scroll);
		Emu.key(Emu.RIGHT_SOFT);
		assertEquals(0, Emu.screen());
		// Zero here is the baseline: the main menu shows no yellow text on the bottom line, unlike
		// the about screen below.
		assertEquals(0, yellowAtBottom(Emu.frame()));

		Emu.choose(3);
		assertEquals(5, Emu.screen());
		assertEquals(131, BannerPanel.shotX[0]);
		assertEquals("Version 1.0.0", NovusMidlet.aboutText);
		assertTrue(yellowAtBottom(Emu.frame()) > 20);
		Emu.key(Emu.RIGHT_SOFT);
		assertEquals(0, Emu.screen());
	}

	/** Yellow pixels in the bottom text line, centre half. */
	private static int yellowAtBottom(int[] frame) {
		int n = 0;
		for (int y = 300; y < 320; y++) {
			for (int x = 60; x < 180; x++) {
				// Frames are 240 wide and row-major, so (x, y) sits at y*240+x, e.g. (60, 300) is
				// 72060; rows 300 to 319 are the last 20 of 320. The mask drops alpha so only the
				// colour is compared.
				if ((frame[y * 240 + x] & 0xffffff) == 0xffff00) {
					n++;
				}
			}
		}
		return n;
	}
}
