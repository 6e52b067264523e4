/*
 * Holds the navigation and frame-driving steps that every minigame test shares. toMainMenu must
 * run first: it redirects System.err into a buffer and creates a 240x320 offscreen Graphics. open
 * resets that buffer just before a game starts, and traces later filters it. open walks down from
 * whichever menu it finds to the minigame list and starts a game. frames bypasses the emulator's
 * own loop and runs tick and paint directly on the event thread.
 */
package com.torvato.novusapp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Shared steps of the minigame tests: the way in from the menu, the pause menu and frames. */
final class Minigames {
	/**
	 * Holds everything written to System.err after toMainMenu. It is shared by every test in the
	 * JVM, so it is only meaningful after a reset.
	 */
	static final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * Null until toMainMenu runs; frames draws into it and fails to give a real target without it.
	 */
	static Graphics offscreen;

	/** Main menu, then the demo screen's one session (the shipped JAD has Demo-Enabled). */
	static void toMainMenu() throws Exception {
		Emu.toMainMenu();
		Emu.key(Emu.LEFT_SOFT);
		assertTrue(Resources.demoActive);
		// Autoflush makes each printed trace land in the buffer at once, before the tests read it.
		System.setErr(new PrintStream(err, true));
		Emu.onUi(() -> offscreen = Image.createImage(240, 320).getGraphics());
	}

	/** From the main menu, the play menu, the list or the map: list item i, its banner, forward. */
	static void open(int i) throws Exception {
		// The three checks fall through in order, so from the map (11) the path runs 11 to 3 to 7,
		// and from the main menu it runs 0 to 3 to 7.
		if (Emu.screen() == 11) {
			Emu.settle();
			Emu.key(Emu.RIGHT_SOFT);
			Emu.until(() -> Emu.screen() == 3, 3000);
		}
		if (Emu.screen() == 0) {
			Emu.choose(0);
			Emu.until(() -> Emu.screen() == 3, 3000);
		}
		if (Emu.screen() == 3) {
			Emu.choose(2);
			Emu.until(() -> Emu.screen() == 7, 3000);
		}
		// The list row of the menu table must hold exactly four minigames.
		assertEquals(4, menuItems()[7].length);
		Emu.choose(i);
		Emu.until(() -> Emu.screen() == 22, 3000);
		assertEquals(i, Resources.currentMinigame);
		Emu.settle();
		// Cleared right before forward, so traces() sees only output from this game's start
		// onward.
		err.reset();
		Emu.key(Emu.LEFT_SOFT);
		// Only minigame 2 passes through loading screen 25 before play.
		if (i == 2) {
			Emu.until(() -> Emu.screen() == 25, 3000); // the lander's loading screen
		}
		Emu.until(() -> Resources.gameState == 3, 20000);
	}

	/** Holds a key down until the game has taken it. */
	static void hold(int key, Emu.Cond taken) throws Exception {
		// Pressed on the canvas directly, so the key stays down across ticks. The release in
		// finally runs even on a timeout, so a stuck key never leaks into later steps.
		NovusMidlet.canvas.keyPressed(key);
		try {
			Emu.until(taken, 3000);
		} finally {
			NovusMidlet.canvas.keyReleased(key);
		}
	}

	/**
	 * The pause menu from the game: help and back, options (music and effects, no display mode)
	 * and back, then resume.
	 */
	static void pauseMenu() throws Exception {
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(1, Resources.gameState);
		assertEquals(8, Emu.screen());
		Emu.choose(1);
		assertEquals(20, Emu.screen());
		assertEquals(123, BannerPanel.shotX[0]);
		Emu.key(Emu.RIGHT_SOFT);
		assertEquals(8, Emu.screen());
		Emu.choose(2);
		Emu.until(() -> Emu.screen() == 2, 3000);
		// Options opened from the pause menu list only items 26 and 27, with no display mode item.
		assertArrayEquals(new int[] { 26, 27 }, menuItems()[2]);
		Emu.settle();
		Emu.key(Emu.RIGHT_SOFT);
		Emu.until(() -> Emu.screen() == 8, 3000);
		Emu.choose(0);
		assertEquals(3, Resources.gameState);
	}

	/** The pause menu's last item and its confirmation lead to the main menu. */
	static void quit() throws Exception {
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(8, Emu.screen());
		Emu.choose(3);
		Emu.until(() -> Emu.screen() == 23, 3000);
		Emu.choose(0);
		Emu.until(() -> Emu.screen() == 0, 3000);
		assertEquals(1, Resources.gameState);
	}

	/**
	 * n frames of state 3 (tick, then paint) on the event thread, between two frames of the menu,
	 * so the menu sees neither the game nor the soft key pressed for the first tick.
	 */
	static void frames(BaseScreen game, int n, int softKey) throws Exception {
		// Everything runs in one event-thread task, so no menu frame runs among these ticks. The
		// soft key flags are set before the loop and cleared after it, so the menu's next frame
		// never sees them.
		Emu.onUi(() -> {
			Resources.softKeyLeft = softKey == Emu.LEFT_SOFT;
			Resources.softKeyRight = softKey == Emu.RIGHT_SOFT;
			for (int f = 0; f < n; f++) {
				Resources.spriteLoader.setGraphics(offscreen);
				game.tick();
				game.paint(offscreen);
			}
			Resources.softKeyLeft = Resources.softKeyRight = false;
		});
	}

	static void frames(BaseScreen game, int n) throws Exception {
		// 0 matches neither soft key, so both flags stay false.
		frames(game, n, 0);
	}

	/**
	 * Stack traces printed since the game started, less those of MicroEmulator's drawRGB, which
	 * neither clips nor blends as MIDP says: a terrain tile that crosses the screen edge throws
	 * there, and Display.drawScene catches and prints it for each such tile.
	 */
	/**
	 * On the score screen (black at the centre), the key leaves it for the minigame list with no
	 * stack trace printed on the way.
	 */
	static void leaveScoreScreen(int key) throws Exception {
		// Requires an opaque black pixel at (120, 100), i.e. frame index 24120, before pressing
		// the key.
		assertEquals(0xff000000, Emu.frame()[100 * 240 + 120]);
		Emu.key(key);
		assertEquals(7, Emu.screen());
		assertEquals(1, Resources.gameState);
		assertEquals("", traces());
	}

	/**
	 * Splits before each line that starts with non-whitespace, so an exception line and its
	 * indented "\tat" lines form one block. Blocks with no frame lines and drawRGB traces are
	 * dropped, so the result is empty when nothing else was printed.
	 */
	static String traces() {
		StringBuilder out = new StringBuilder();
		for (String block : err.toString().split("\n(?=\\S)")) {
			if (block.contains("\tat ") && !block.contains("J2SEDisplayGraphics.drawRGB")) {
				out.append(block).append('\n');
			}
		}
		return out.toString();
	}

	static int[][] menuItems() throws Exception {
		// Read by reflection from the live menu instance, since the tests have no other access to
		// menuItems.
		Field f = GameMenuScreen.class.getDeclaredField("menuItems");
		f.setAccessible(true);
		return (int[][]) f.get(Resources.menu);
	}
}
