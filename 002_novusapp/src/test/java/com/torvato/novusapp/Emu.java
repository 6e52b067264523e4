package com.torvato.novusapp;

import java.io.File;
import java.lang.reflect.Field;

/** Test harness: runs NovusMidlet headless in MicroEmulator, in this JVM, and presses its keys. */
final class Emu {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Cond {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet once per JVM and returns its canvas. */
	static synchronized Resources start() throws Exception {
		if (NovusMidlet.canvas == null) {
			final String jad = new File("src/main/resources/novusapp.jad").getAbsolutePath();
			Thread t = new Thread() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
							"--resizableDevice", "240", "320", "--propertiesjad", jad,
							"com.torvato.novusapp.NovusMidlet" });
				}
			};
			t.setDaemon(true);
			t.start();
			until(() -> NovusMidlet.canvas != null && Resources.gameState == 6, 20000);
		}
		return NovusMidlet.canvas;
	}

	/** Starts the MIDlet and goes through language, sound prompt and loading to the main menu. */
	static Resources toMainMenu() throws Exception {
		Resources c = start();
		until(() -> Resources.menu != null, 5000);
		key(LEFT_SOFT); // language
		key(LEFT_SOFT); // sound on
		until(() -> Resources.gameState == 1 && screen() == 0, 60000);
		return c;
	}

	static void key(int code) throws Exception {
		Resources c = NovusMidlet.canvas;
		c.keyPressed(code);
		Thread.sleep(160);
		c.keyReleased(code);
		Thread.sleep(160);
	}

	static void until(Cond cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + ms + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** The menu screen number GameMenuScreen shows. */
	static int screen() throws Exception {
		return intField(Resources.menu, "currentScreen");
	}

	static int intField(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}
}
