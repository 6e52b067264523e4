package com.torvato.novusapp;

/**
 * Teams and their units: set-up, input, physics, turns and drawing.
 */
public final class Renderer {
	static boolean lockCamera;
	static int renderState;
	static int screenMode = 2;
	int currentTeam;
	int currentUnit;
	int[][][] unitData = new int[4][4][12];
	int turnEndDelay;
	int idleTimer;
	boolean aimActive;
	int mode;
	int offsetX;
	int offsetY;
	int delayFrames;
	int teamCount;

	public void loadTeam(int team) {
	}

	public void setupTeam(int teams, int units, int a, int b, int c, int d) {
		this.teamCount = teams;
	}

	public void setTeamActive(int team, boolean cpu) {
	}

	public void reset() {
	}

	public int getTeamCount() {
		return this.teamCount;
	}

	public int getTeamIcon(int team) {
		return 0;
	}

	public int getSpawnX() {
		return this.unitData[this.currentTeam][this.currentUnit][0];
	}

	public int getSpawnY() {
		return this.unitData[this.currentTeam][this.currentUnit][1];
	}

	public void update() {
	}

	public void tickCamera() {
	}

	public void stepWorld() {
	}

	public int getTurnTime() {
		return 0;
	}

	public int getSpriteIndex() {
		return 0;
	}

	public int getTargetX(int tx, int ty) {
		return tx;
	}

	public int getTargetY(int tx, int ty) {
		return ty;
	}

	public void setDelay(int frames) {
	}

	public boolean isBlocked(int x, int y) {
		return Resources.teamManager.isBlocked(x, y);
	}

	public boolean isFree(int x, int y, int r2) {
		return true;
	}

	public void useInstantItem() {
	}

	public void setAimDirection(int cos, int sin) {
	}

	public void moveUnitTo(int x, int y) {
	}

	public void pushUnit(int x, int y, int vx, int vy) {
	}

	public int countUnitsAt(int team, int unit, int x, int y) {
		return 0;
	}

	public void damageUnits(int x, int y, int r) {
	}
}
