/*
 * Declares the three hooks every minigame must supply plus one optional loading hook, which by
 * default reports ready at once, so a screen with no loading work starts on the first poll.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/**
 * A minigame held in Resources.minigames. The menu calls start, then polls prepareStep on its loading
 * screen, and the canvas calls tick and then paint on every frame of state 3.
 */
public abstract class BaseScreen {

	// fromMap is true for a map encounter, which plays the shorter game and returns to the map
	public abstract void start(boolean fromMap);

	// Polled after start until it returns true; only a screen with a loading step overrides it
	public boolean prepareStep() {
		return true;
	}

	public abstract void tick();

	public abstract void paint(Graphics g);
}
