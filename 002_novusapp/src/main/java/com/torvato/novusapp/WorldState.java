package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/**
 * The campaign: level set-up, objectives and the saved progress.
 */
public final class WorldState {
	static int planetType;
	static boolean firstVisit;
	static int[] progress;
	int highlightIndex;
	boolean levelWon;

	static {
		progress = new int[12];
	}

	public boolean loadLevel(int level, boolean stepped) {
		return true;
	}

	public void begin() {
	}

	public void drawLevel(Graphics g, int level, int unused) {
	}

	public void resetWorld() {
	}

	public void tick() {
	}

	public boolean isComplete() {
		return this.levelWon;
	}
}
