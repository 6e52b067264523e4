/*
 * Holds the static handles other classes read. startApp builds the canvas and its game thread only
 * on its first call; later calls just show the existing canvas again. destroyApp clears the
 * running flag and stops the music, and quit lets the game end the MIDlet itself.
 */
package com.torvato.novusapp;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the Resources canvas once and shows it; the canvas runs the game on its
 * own thread.
 */
public final class NovusMidlet extends MIDlet {
	public static NovusMidlet instance;
	// The same object as instance.
	public static NovusMidlet midlet;
	public static Resources canvas;
	// Drawn at the bottom of the about screen, so it is never null.
	public static String aboutText = "";

	public void startApp() {
		if (canvas == null) {
			instance = midlet = this;
			// Without a MIDlet-Version attribute, aboutText stays empty.
			String version = getAppProperty("MIDlet-Version");
			if (version != null) {
				aboutText = "Version " + version;
			}
			// canvas is set before setCurrent, because the first menu update reads its size.
			canvas = new Resources();
			canvas.setFullScreenMode(true);
			javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
			// startGameThread starts one more game thread on each call, so it runs only here.
			canvas.startGameThread();
		} else {
			javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		Resources.running = false;
		Resources.stopMusic();
	}

	public void quit() {
		notifyDestroyed();
	}
}
