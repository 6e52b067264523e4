/*
 * Boots MicroEmulator headless on a daemon thread inside the test JVM. It gives every test class
 * one shared toolkit: key presses on the canvas, polling waits, reflective reads of private
 * fields, frame capture, a log of platform requests and code run on the event thread. The MIDlet
 * is started only once per JVM. Each test class therefore finds the game wherever the previous one
 * left it, and requests keeps growing across tests.
 */
package com.torvato.novusapp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test harness: runs NovusMidlet headless in MicroEmulator, in this JVM, and presses its keys. */
final class Emu {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Cond {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet once per JVM and returns its canvas. */
	static synchronized Resources start() throws Exception {
		// NovusMidlet.canvas doubles as the started flag, so later calls skip the launch and
		// return the running canvas.
		if (NovusMidlet.canvas == null) {
			final String jad = new File("src/main/resources/novusapp.jad").getAbsolutePath();
			Thread t = new Thread() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
							"--resizableDevice", "240", "320", "--propertiesjad", jad,
							"com.torvato.novusapp.NovusMidlet" });
				}
			};
			// A daemon thread never keeps the JVM alive once the tests end.
			t.setDaemon(true);
			t.start();
			// Start-up counts as done only when the canvas exists and gameState has reached 6. The
			// 20 s limit covers the emulator's own launch.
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
		// The condition is checked before the deadline, so one that already holds returns at once
		// even with ms 0. A false one is polled every 20 ms and fails the test with an
		// AssertionError once the deadline passes.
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

	/** Waits until the menu's slide has settled and keys reach updateMenu. */
	static void settle() throws Exception {
		final Field f = GameMenuScreen.class.getDeclaredField("transitioning");
		f.setAccessible(true);
		until(() -> !f.getBoolean(Resources.menu), 5000);
	}

	/** Moves to item on the current menu screen and presses forward. */
	static void choose(int item) throws Exception {
		settle();
		// i counts key presses and is not read back, so each press must move selectedItem by one.
		// For example, from 4 to item 2 it presses '2' twice; from 1 to 3 it presses '8' twice.
		for (int i = intField(Resources.menu, "selectedItem"); i != item; i += i < item ? 1 : -1) {
			key(i < item ? '8' : '2');
		}
		key(LEFT_SOFT);
	}

	private static volatile int[] frame;
	private static volatile boolean frameWanted;

	/** The pixels (0xAARRGGBB, 240 a row) of the next frame MicroEmulator paints. */
	static synchronized int[] frame() throws Exception {
		// The listener is registered on the first call only. frameWanted then stays true, so later
		// calls just clear frame and wait for the next repaint.
		if (!frameWanted) {
			Object display = DeviceFactory.getDevice().getDeviceDisplay();
			Field f = display.getClass().getDeclaredField("context");
			f.setAccessible(true);
			((EmulatorContext) f.get(display)).getDisplayComponent().addDisplayRepaintListener(img -> {
				// Only the first repaint after a request is copied. Later repaints leave it alone
				// until the next call clears frame.
				if (frameWanted && frame == null) {
					BufferedImage b = (BufferedImage) ((J2SEMutableImage) img).getImage();
					// With scan size 240 the array is filled row by row, so pixel (x, y) sits at y
					// * 240 + x.
					frame = b.getRGB(0, 0, 240, 320, null, 0, 240);
				}
			});
		}
		frame = null;
		frameWanted = true;
		until(() -> frame != null, 5000);
		return frame;
	}

	/** The URLs the MIDlet passed to platformRequest (MicroEmulator headless reports each one). */
	static final Vector<String> requests = new Vector<>();
	static {
		// Registered once, when Emu is first loaded. The URL is the text after the first ": ", and
		// nothing ever removes entries.
		Message.addListener((level, title, text, t) -> {
			if (text != null && text.startsWith("MIDlet requests that the device handle the following URL: ")) {
				requests.add(text.substring(text.indexOf(": ") + 2));
			}
		});
	}

	/** True once MicroEmulator has destroyed the MIDlet (after notifyDestroyed). */
	static boolean destroyed() {
		return MIDletBridge.getMIDletContext(NovusMidlet.instance) == null;
	}

	/**
	 * Runs r on MicroEmulator's event thread, which also runs every paint (and so every tick of
	 * state 3), so r sees and leaves the game between two frames. Waits for r and rethrows.
	 */
	static void onUi(Runnable r) throws Exception {
		// The lambda cannot assign a local, so the one-slot array carries the throwable back. The
		// latch makes the test thread wait for r before reading it.
		final Throwable[] thrown = new Throwable[1];
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		javax.microedition.lcdui.Display.getDisplay(NovusMidlet.instance).callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		if (!done.await(30, java.util.concurrent.TimeUnit.SECONDS)) {
			throw new AssertionError("the event thread did not run it within 30 s");
		}
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		} else if (thrown[0] != null) {
			// A Runnable cannot throw checked exceptions, so anything here that is not an Error is
			// a RuntimeException.
			throw (Exception) thrown[0];
		}
	}

	static int intField(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}
}
