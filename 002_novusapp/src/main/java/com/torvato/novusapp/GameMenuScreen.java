package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMenuScreen {
	public static boolean gameLinkEnabled;
	public static boolean exitPending = false;
	private int screenWidth;
	private int screenHeight;
	private int currentScreen;
	private int selectedItem;
	private int savedMode;
	private boolean campaignLevel;
	private int[][] menuItems;
	private int topOffset = 0;
	private int menuTop;
	private int menuXOffset;
	private int[] itemOffsets;
	private int[] itemVelocities;
	private int slideSpeed;
	private boolean transitioning;
	private int nextScreen;
	private int animPhase;
	private int itemIndex;
	private int loopIndex;
	private Sprite softKeyIcons;
	private Sprite wormSprite;
	private Sprite wormEyeSprite;
	private Sprite planetsSprite;
	private Sprite moonSprite;
	private Sprite boomSprite;
	private Sprite nukeSprite;
	private Sprite ringSprite;
	private Sprite ufoSprite;
	private Sprite flagsSprite;
	private Sprite speakerSprite;
	public static Sprite arrowSprite;
	/**
	 * -12800 is -50 px in 8.8, which is already past the -48 px left bound. The first
	 * updateBackground therefore respawns the worm moving right.
	 */
	private int wormX = -12800;
	private int wormY;
	private int wormDx;
	private int wormDy;
	private int eyeFrame = 0;
	private long lastEyeTime;
	private long blinkInterval = 750L;
	private final int[][] eyeOffsets;
	public static int menuIndex = 0;
	private int phase = 0;
	boolean needsInit = true;
	public boolean repaintNeeded = false;
	private int savedState;
	boolean loadingActive;
	int loadTicks;
	int returnScreen;
	int mediaIdleTicks;
	int linkRectX;
	int linkRectY;
	int linkRectWidth;
	int linkRectHeight;
	int buttonGap;
	private int lastScreen;
	int[] rippleBuffer;
	int rippleWidth;
	int rippleHeight;
	int repaintRow;
	int rippleColumn;
	int rippleRow;
	int ripplePixel;
	private static int optionIndex;
	public static int[] slotPositions = {1, 1, 1, 1};
	private int[][][] planetData;
	int mapOffsetX;
	int mapOffsetY;
	int mapVelocity;
	int mapMaxSpeed;
	int planetIndex;
	int mapLoopIndex;
	int linkLoopIndex;
	int attackState;
	long lastFrameTime;
	int targetX;
	int targetY;
	int activePlanet;
	boolean battleActive;
	boolean battleStarted;
	boolean popupActive;
	boolean movingToPlanet;
	boolean arrivedHalfway;
	int startX;
	int startY;
	int posX;
	int posY;
	int targetPosX;
	int targetPosY;
	int stepCount;
	int stepX;
	int stepY;
	int velX;
	int velY;
	int accel;
	int maxVel;
	boolean facingRight;
	int mapScroll;
	int mapScrollVel;
	int[] lineOffsets;
	int lineIndex;
	public static int currentPlanet = 0;
	private static int levelIndex;
	private static int unlockedLevel;
	private static boolean inLevelSelect;
	private static int linkIndex;
	private int cooldown;
	public static boolean musicOn;
	public static boolean sfxOn;
	private static byte[] saveBuffer = new byte[512];
	private static int saveOffset;
	private static RecordStore recordStore;
	private static byte scratchByte;
	private static int byte0;
	private static int byte1;
	private static int byte2;
	private static int byte3;

	public GameMenuScreen() {
		menuItems = new int[][]{
				null, {26, 27, 111}, {26, 27}, {28, 29, 33, 30}, {38, 39, 40, 41},
				{-1}, {107}, {125, 126, 127, 128}, {35, 24, 22, 36},
				{35, 37, 24, 22, 36}, {104, 105}, {-1}, {-1}, {-1},
				{6}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1},
				{-1}, {-1}, {104}, {-1}, {-1}, {-1}
		};
		topOffset = 0;
		menuTop = 40;
		itemOffsets = new int[10];
		itemVelocities = new int[10];
		eyeOffsets = new int[][]{
				{27, 16, 32, 18}, {27, 11, 35, 14}, {25, 15, 33, 18},
				{25, 18, 32, 21}, {29, 11, 38, 15}
		};
		phase = 0;
		// Each planet is {{sprite frame, ring/moon flags, level index, x, y}, {link targets}}. x
		// and y are in 1/16-pixel map units: 1920 >> 4 is 120 px. {-1} marks a planet with no
		// outgoing links, which ends the campaign.
		planetData = new int[][][]{
				{{0, 2, 1, 0, 0}, {1, 2}},
				{{3, 0, 2, 1920, -512}, {3, 4}},
				{{1, 0, 3, 1920, 512}, {4, 5}},
				{{1, 2, 4, 3840, -1024}, {6}},
				{{0, 0, 5, 3840, 0}, {6, 7}},
				{{2, 0, 6, 3840, 1024}, {7}},
				{{3, 2, 7, 5760, -512}, {8, 9}},
				{{2, 0, 8, 5760, 512}, {9, 10}},
				{{0, 2, 9, 7680, -1024}, {11}},
				{{3, 0, 10, 7680, 0}, {11}},
				{{1, 0, 11, 7680, 1024}, {11}},
				{{4, 0, 12, 9600, 0}, {-1}}
		};
		attackState = 0;
		battleActive = false;
		battleStarted = false;
		popupActive = false;
		movingToPlanet = false;
		arrivedHalfway = false;
		facingRight = true;
		lineOffsets = new int[]{0, -1, 1, -2, 2, -3, 3};
		cooldown = 0;

		try {
			softKeyIcons = new Sprite(Image.createImage("/menu_softkeyicons.png"), 18, 18);
			wormSprite = new Sprite(Image.createImage("/menu_spaceworm.png"));
			wormEyeSprite = new Sprite(Image.createImage("/menu_wormeye.png"));
			speakerSprite = new Sprite(Image.createImage("/speaker.png"));
			planetsSprite = new Sprite(Image.createImage("/menu_planets.png"), 38, 38);
			planetsSprite.defineReferencePixel(planetsSprite.getWidth() >> 1, planetsSprite.getHeight() >> 1);
			moonSprite = new Sprite(Image.createImage("/menu_moon.png"), 12, 12);
			boomSprite = new Sprite(Image.createImage("/menu_boom.png"), 8, 8);
			nukeSprite = new Sprite(Image.createImage("/menu_nuke.png"), 21, 21);
			ringSprite = new Sprite(Image.createImage("/menu_ring.png"), 31, 15);
			ufoSprite = new Sprite(Image.createImage("/menu_ufo.png"), 20, 16);
			arrowSprite = new Sprite(Image.createImage("/menu_arrow.png"), 12, 16);
			flagsSprite = new Sprite(Image.createImage("/worms_flags.png"), 48, 32);
		} catch (Exception e) {
			return;
		}
	}

	private void init() {
		if (menuItems[0] == null) {
			try {
				// getAppProperty returns null for an absent attribute, so equals throws and the
				// catch leaves the link disabled. menuItems[0] is filled only on the first init.
				gameLinkEnabled = ((MIDlet) NovusMidlet.instance).getAppProperty("GameLinkEnabled").equals("true");
			} catch (Exception e) {
				gameLinkEnabled = false;
			}

			if (gameLinkEnabled) {
				menuItems[0] = new int[]{20, 21, 22, 23, 24, 142, 25};
			} else {
				menuItems[0] = new int[]{20, 21, 22, 23, 24, 25};
			}
		}

		// This is read here rather than in the constructor. init runs from updateStartup, once the
		// canvas exists.
		screenWidth = NovusMidlet.canvas.getWidth();
		screenHeight = NovusMidlet.canvas.getHeight();
		currentScreen = 0;
		selectedItem = 0;
		savedMode = Display.orientation;
		slideSpeed = 80;
		// >> binds looser than + and -, so the whole sum is halved and the menu block is centred.
		// For example, a 320-high screen with 6 items at 24 px gives (0 + 320 - 144) >> 1 = 88.
		menuTop = topOffset + screenHeight - menuItems[0].length * 24 >> 1;
		if (load()) {
			return;
		}

		resetProgress();
	}

	public final boolean updateStartup() {
		if (needsInit) {
			init();
			needsInit = false;
		}

		switch (phase) {
			case 0:
				if (Resources.keyUp) {
					Resources.keyUp = false;
					--menuIndex;
					if (menuIndex < 0) {
						menuIndex = 4;
					}
				} else if (Resources.keyDown) {
					Resources.keyDown = false;
					++menuIndex;
					if (menuIndex > 4) {
						menuIndex = 0;
					}
				}

				if (Resources.keyFire || Resources.consumeForwardKey()) {
					phase = 1;
				}
				break;
			case 1:
				if (Resources.consumeForwardKey()) {
					musicOn = true;
					sfxOn = true;
					return true;
				}

				if (Resources.consumeBackKey()) {
					musicOn = false;
					sfxOn = false;
					return true;
				}
		}

		return false;
	}

	public final void drawStartup(Graphics graphics) {
		try {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			switch (phase) {
				case 0:
					for (int i = 0; i < 5; ++i) {
						if (i == menuIndex) {
							graphics.setColor(12303359);
						} else {
							graphics.setColor(4473958);
						}

						flagsSprite.setFrame(i);
						graphics.fillRect((screenWidth >> 1) - 28, 48 + i * 48 - 4, 56, 40);
						flagsSprite.setPosition((screenWidth >> 1) - (flagsSprite.getWidth() >> 1), 48 + i * 48);
						flagsSprite.paint(graphics);
					}

					drawSoftKeys(graphics, -1, 0);
					break;
				case 1:
					speakerSprite.setPosition((screenWidth >> 1) - (speakerSprite.getWidth() >> 1), (screenHeight >> 1) - (speakerSprite.getHeight() >> 1));
					speakerSprite.paint(graphics);
					drawSoftKeys(graphics, 1, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void openPauseMenu(boolean inCampaign) {
		Resources.teamManager.loadSprites();
		savedState = Resources.gameState;
		Resources.gameState = 1;
		Resources.landscape.setOrientation(0);
		// Only a campaign level in progress gets pause screen 9, which has the extra screen-16
		// entry. Any other match gets screen 8.
		if (inCampaign && campaignLevel) {
			currentScreen = 9;
		} else {
			currentScreen = 8;
		}

		selectedItem = 0;

		for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
			itemVelocities[loopIndex] = 0;
			itemOffsets[loopIndex] = 0;
		}

		menuTop = topOffset + screenHeight - menuItems[currentScreen].length * 24 >> 1;
		transitioning = false;
		if (Resources.hidden) {
			returnScreen = currentScreen;
			switchTo(24);
			Resources.hidden = false;
		} else {
			Resources.resumeMusic();
		}

	}

	public final void openMainMenu(boolean inCampaign) {
		Resources.teamManager.loadSprites();
		Resources.gameState = 1;
		Resources.landscape.setOrientation(0);
		// A finished campaign level returns to the map. The result is applied first and then
		// saved.
		if (inCampaign && campaignLevel) {
			currentScreen = 11;
			checkLevelResult();
			save();
		} else {
			currentScreen = 0;
		}

		selectedItem = 0;

		for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
			itemVelocities[loopIndex] = 0;
			itemOffsets[loopIndex] = 0;
		}

		menuTop = topOffset + screenHeight - menuItems[currentScreen].length * 24 >> 1;
		transitioning = false;
		Resources.resumeMusic();
	}

	public final void openSelectMenu(boolean showMap) {
		Resources.teamManager.loadSprites();
		savedState = Resources.gameState;
		Resources.gameState = 1;
		Resources.landscape.setOrientation(0);
		if (showMap) {
			currentScreen = 11;
			save();
		} else {
			currentScreen = 7;
		}

		selectedItem = 0;

		for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
			itemVelocities[loopIndex] = 0;
			itemOffsets[loopIndex] = 0;
		}

		menuTop = topOffset + screenHeight - menuItems[currentScreen].length * 24 >> 1;
		transitioning = false;
		Resources.resumeMusic();
	}

	public final void initGameLink() {
		linkRectX = 2;
		linkRectY = 56;
		linkRectWidth = 236;
		// The panel rect uses fixed numbers rather than the canvas size.
		linkRectHeight = 320 - linkRectY;
		buttonGap = 40;

		try {
			Resources.pendingMessage = ((MIDlet) NovusMidlet.instance).getAppProperty("Game-Link");
		} catch (Exception e) {
			Resources.pendingMessage = null;
		}

	}

	public final void updateDemo(boolean demoMode) {
		if (Resources.paused) {
			if (Resources.consumeForwardKey()) {
				// Forward opens the Game-Link URL through the platform and stops the app. With no
				// URL set, forward does nothing.
				if (Resources.pendingMessage != null) {
					try {
						((MIDlet) NovusMidlet.instance).platformRequest(Resources.pendingMessage);
					} catch (Exception e) {
					}

					Resources.running = false;
					return;
				}
			} else if (Resources.consumeBackKey()) {
				Resources.paused = false;
				return;
			}
		} else if (demoMode) {
			if (Resources.consumeLeftSoftKey()) {
				Resources.demoStartTime = System.currentTimeMillis();
				Resources.demoActive = true;
				return;
			}

			if (Resources.consumeRightSoftKey() && Resources.pendingMessage != null) {
				BannerPanel.reset(linkRectX, linkRectY, linkRectWidth, linkRectHeight);
				BannerPanel.addPoint(143, 0);
				Resources.paused = true;
				return;
			}
		} else {
			if (Resources.consumeLeftSoftKey()) {
				Resources.running = false;
				return;
			}

			if (Resources.consumeRightSoftKey() && Resources.pendingMessage != null) {
				BannerPanel.reset(linkRectX, linkRectY, linkRectWidth, linkRectHeight);
				BannerPanel.addPoint(143, 0);
				Resources.paused = true;
				return;
			}
		}

	}

	public final void drawDemo(Graphics graphics, boolean demoMode) {
		if (!demoMode) {
			Resources.landscape.setOrientation(0);
			drawBackground(graphics);
			drawOverlay(graphics);
		}

		if (Resources.paused) {
			BannerPanel.draw(graphics);
			drawSoftKeys(graphics, 2, 0);
		} else {
			Resources.fonts.drawShadowedText(graphics, 152, 120, 160, 17, Resources.gameFontGreen);
			if (Resources.pendingMessage != null) {
				Resources.fonts.drawShadowedText(graphics, 153, 2, 318, 36, Resources.gameFontYellow);
			}

			if (demoMode) {
				Resources.fonts.drawShadowedText(graphics, 154, 120, 160 + buttonGap, 17, Resources.gameFontGreen);
				Resources.fonts.drawShadowedText(graphics, 156, 238, 318, 40, Resources.gameFontYellow);
			} else {
				Resources.fonts.drawShadowedText(graphics, 155, 120, 160 + buttonGap, 17, Resources.gameFontGreen);
				Resources.fonts.drawShadowedText(graphics, 157, 238, 318, 40, Resources.gameFontYellow);
			}

		}
	}

	public final void update() {
		if (repaintNeeded) {
			repaintNeeded = false;
		}

		// Becoming hidden parks the menu on screen 24 and remembers where it was. Firing on screen
		// 24 restores returnScreen.
		if (Resources.hidden && currentScreen != 24 && !transitioning) {
			returnScreen = currentScreen;
			switchTo(24);
			Resources.hidden = false;
		}

		if (musicOn && currentScreen != 24) {
			// If music is on but the player's media time stays at 0 for more than 50 ticks,
			// playback is restarted. mediaIdleTicks is not cleared here, so the restart is retried
			// every tick until the time moves.
			if (Resources.themePlayer.getMediaTime() == 0L) {
				++mediaIdleTicks;
				if (mediaIdleTicks > 50) {
					Resources.resumeMusic();
				}
			} else {
				mediaIdleTicks = 0;
			}
		}

		if (exitPending && currentScreen != 24) {
			SplashScreen.openLink();
		} else if (Resources.demoEnabled && !Resources.demoActive && currentScreen != 24) {
			updateDemo(true);
		} else {
			updateBackground();
			if (transitioning) {
				switch (animPhase) {
					case 0:
						boolean offScreen = false;

						for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
							// Item offsets and velocities are 24.8 fixed point (>> 8 gives
							// pixels). Lower items accelerate more: item 0 gains 800 per tick and
							// item 9 gains 80, so the list peels away top-first. These arrays hold
							// 10 entries, so no menuItems row may be longer than 10.
							itemVelocities[loopIndex] += slideSpeed * (10 - loopIndex);
							itemOffsets[loopIndex] += itemVelocities[loopIndex];
							// Only item 0 is tested because it falls fastest. Once item 0 is below
							// the screen, every item is treated as gone.
							if (loopIndex == 0 && itemOffsets[loopIndex] >> 8 > screenHeight) {
								offScreen = true;
							}
						}

						if (offScreen) {
							for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
								// + binds tighter than <<, so each item is restarted (i*5 + random
								// 0..39) pixels above its resting place plus the distance it had
								// fallen. This staggers the drop-in of the next screen.
								itemOffsets[loopIndex] = -(itemOffsets[loopIndex] + (loopIndex * 5 + Resources.nextRandom(40) << 8));
							}

							currentScreen = nextScreen;
							selectedItem = 0;
							menuTop = topOffset + screenHeight - menuItems[currentScreen].length * 24 >> 1;
							animPhase = 1;
						}
						return;
					case 1:
						for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
							itemVelocities[loopIndex] += slideSpeed * (10 - loopIndex);
							itemOffsets[loopIndex] += itemVelocities[loopIndex];
							if (itemOffsets[loopIndex] > 0) {
								itemOffsets[loopIndex] = 0;
								// Landing on the rest position reverses the item and keeps a
								// quarter of its speed. A resting item still gains its speed each
								// tick and lands again, so the bounce decays to a fifth of that gain
								// (160 for item 0), which the settle test accepts.
								itemVelocities[loopIndex] = -(itemVelocities[loopIndex] >> 2);
							}
						}

						boolean settled = true;

						for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
							// Settled means at most item 0's bounce, 160 (0.625 px per tick in
							// 24.8). The loading screens 14 and 15 accept one pixel (256) so their
							// load can start sooner.
							if (currentScreen != 14 && currentScreen != 15) {
								if (Math.abs(itemVelocities[loopIndex]) > 160) {
									settled = false;
								}
							} else if (Math.abs(itemVelocities[loopIndex]) > 256) {
								settled = false;
							}
						}

						if (settled) {
							for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
								itemVelocities[loopIndex] = 0;
								itemOffsets[loopIndex] = 0;
							}

							transitioning = false;
						}
				}
			} else {
				switch (currentScreen) {
					case 14:
						repaintNeeded = false;
						if (loadingActive) {
							// stepMatchSetup is called once per tick until it reports completion.
							// loadTicks drives the width of the progress bar in paint.
							if (Resources.landscape.stepMatchSetup()) {
								loadingActive = false;
							}

							++loadTicks;
						} else {
							// The menu is reset to screen 0 before gameplay takes over, so the
							// next openPauseMenu or openMainMenu finds a known screen.
							Resources.gameState = 2;
							Resources.landscape.setOrientation(savedMode);
							currentScreen = 0;
							selectedItem = 0;

							for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
								itemVelocities[loopIndex] = 0;
								itemOffsets[loopIndex] = 0;
							}

							Resources.stopMusic();
						}
						break;
					case 15:
						repaintNeeded = false;
						if (loadingActive) {
							if (Resources.worldState.loadLevel(levelIndex, true)) {
								loadingActive = false;
							}

							++loadTicks;
						} else {
							// The final call with false comes after the stepped load with true has
							// finished.
							Resources.worldState.loadLevel(levelIndex, false);
							transitionTo(17);
						}
						break;
					case 25:
						if (Resources.minigames[Resources.currentMinigame].prepareStep()) {
							Resources.gameState = 3;
							Resources.landscape.setOrientation(0);
						} else {
							++loadTicks;
						}
				}
			}

			if (currentScreen == 11) {
				updateMap();
			} else {
				updateMenu();
			}

		}
	}

	public final void updateMenu() {
		if (cooldown > 0) {
			--cooldown;
		}

		switch (currentScreen) {
			case 5:
				BannerPanel.scrollPoints();
				break;
			case 12:
				if (Resources.keyUp) {
					Resources.keyUp = false;
					--selectedItem;
					if (selectedItem < 0) {
						selectedItem = slotPositions.length - 1;
					}
				} else if (Resources.keyDown) {
					Resources.keyDown = false;
					++selectedItem;
					if (selectedItem >= slotPositions.length) {
						selectedItem = 0;
					}
				}

				if (Resources.keyLeft) {
					Resources.keyLeft = false;
					if (slotPositions[selectedItem] != 0) {
						--slotPositions[selectedItem];
					}
				} else if (Resources.keyRight) {
					Resources.keyRight = false;
					if (slotPositions[selectedItem] != 2) {
						++slotPositions[selectedItem];
					}
				}
				break;
			case 13:
				if (Resources.keyLeft) {
					Resources.keyLeft = false;
					--WorldState.planetType;
					if (WorldState.planetType < 0) {
						WorldState.planetType = 4;
					}
				} else if (Resources.keyRight) {
					Resources.keyRight = false;
					++WorldState.planetType;
					if (WorldState.planetType > 4) {
						WorldState.planetType = 0;
					}
				}
				break;
			case 18:
				BannerPanel.scrollPoints();
				break;
			case 19:
			case 23:
				BannerPanel.scrollPoints();
				break;
			case 20:
				if (transitioning) {
					resetBanner();
					BannerPanel.addPoint(123, 0);
					Resources.worldState.highlightIndex = -1;
				}

				BannerPanel.scrollPoints();
				break;
			case 21:
				break;
			case 22:
				BannerPanel.scrollPoints();
				break;
			case 26:
				BannerPanel.scrollPoints();
				break;
			case 27:
				BannerPanel.scrollPoints();
				break;
			default:
				if (menuItems[currentScreen][0] != -1) {
					if (Resources.keyUp) {
						Resources.keyUp = false;
						--selectedItem;
						if (selectedItem < 0) {
							selectedItem = menuItems[currentScreen].length - 1;
						}
					} else if (Resources.keyDown) {
						Resources.keyDown = false;
						++selectedItem;
						if (selectedItem >= menuItems[currentScreen].length) {
							selectedItem = 0;
						}
					}
				}
				break;
		}

		if (!Resources.consumeForwardKey() && !Resources.keyFire) {
			if (!Resources.consumeBackKey()) {
				return;
			}

			switch (currentScreen) {
				case 0:
					return;
				case 1:
				case 2:
					save();
					transitionTo(lastScreen);
					break;
				case 3:
				case 4:
				case 6:
				case 10:
					transitionTo(0);
					break;
				case 5:
					switchTo(0);
					break;
				case 7:
				case 12:
					transitionTo(3);
					break;
				case 8:
				case 9:
					Resources.hidden = false;
					Resources.gameState = savedState;
					Resources.landscape.setOrientation(savedMode);
					Resources.stopMusic();
					break;
				case 11:
				case 14:
				case 15:
					return;
				case 13:
					transitionTo(12);
					break;
				case 16:
					switchTo(9);
					break;
				case 17:
					if (campaignLevel) {
						transitionTo(11);
					} else {
						transitionTo(13);
					}
					break;
				case 18:
					switchTo(10);
					Resources.worldState.highlightIndex = -1;
					break;
				case 19:
					switchTo(0);
					break;
				case 20:
					switchTo(lastScreen);
					break;
				case 21:
					switchTo(6);
					break;
				case 22:
					Resources.resumeMusic();
					switchTo(7);
					break;
				case 23:
					switchTo(lastScreen);
					break;
				default:
					break;
			}
		} else {
			Resources.keyFire = false;
			switch (currentScreen) {
				case 0:
					switch (selectedItem) {
						case 0:
							transitionTo(3);
							break;
						case 1:
							transitionTo(4);
							break;
						case 2:
							transitionTo(1);
							break;
						case 3:
							resetBanner();
							BannerPanel.addPoint(131, 0);
							Resources.worldState.highlightIndex = -1;
							switchTo(5);
							break;
						case 4:
							resetBanner();
							BannerPanel.addPoint(123, 0);
							switchTo(20);
							Resources.worldState.highlightIndex = -1;
							break;
						case 5:
							// With the game link enabled, the main menu has seven entries and item
							// 5 is the link. Without it, item 5 is the last entry and leads to
							// screen 19, the same as item 6 does with the link.
							if (gameLinkEnabled) {
								exitPending = true;
							} else {
								transitionTo(19);
							}
							break;
						case 6:
							transitionTo(19);
					}
					break;
				case 1:
				case 2:
					switch (selectedItem) {
						case 0:
							// cooldown, at 25 ticks, limits how fast music can be toggled and
							// restarted.
							if (cooldown == 0) {
								musicOn = !musicOn;
								if (musicOn) {
									Resources.resumeMusic();
								} else {
									Resources.stopMusic();
								}

								cooldown = 25;
							}
							break;
						case 1:
							sfxOn = !sfxOn;
							break;
						case 2:
							// Switching from mode 0 to 1 shows the screen-27 notice first.
							// Switching back to 0 needs no notice.
							if (savedMode == 0) {
								savedMode = 1;
								resetBanner();
								BannerPanel.addPoint(138, 0);
								switchTo(27);
							} else {
								savedMode = 0;
							}
					}
					break;
				case 3:
					switch (selectedItem) {
						case 0:
							transitionTo(14);
							Display.layoutIndex = 2;
							break;
						case 1:
							// The map scroll starts centred on the current planet, and the UFO
							// starts 256 units (16 px) right of it with a random vertical jitter
							// of up to 32 units either way.
							mapScroll = planetData[currentPlanet][0][3] >> 4;
							mapScrollVel = 0;
							posX = planetData[currentPlanet][0][3] + 256;
							posY = planetData[currentPlanet][0][4] + 32 - Resources.nextRandom(64);
							// A player with campaign progress is asked first on screen 10. A fresh
							// player goes straight to the map.
							if (currentPlanet > 0) {
								transitionTo(10);
							} else {
								transitionTo(11);
								Resources.worldState.highlightIndex = -1;
							}
							break;
						case 2:
							transitionTo(7);
							break;
						case 3:
							transitionTo(12);
					}
					break;
				case 4:
					switch (selectedItem) {
						case 0:
							Display.layoutIndex = 1;
							break;
						case 1:
							Display.layoutIndex = 7;
							break;
						case 2:
							Display.layoutIndex = 6;
							break;
						case 3:
							Display.layoutIndex = 5;
					}

					transitionTo(14);
					break;
				case 6:
					switch (selectedItem) {
						case 0:
							resetBanner();
							BannerPanel.addPoint(123, 0);
							transitionTo(20);
							break;
						case 1:
							transitionTo(21);
					}
					break;
				case 7:
					resetBanner();
					switch (selectedItem) {
						case 0:
							Resources.currentMinigame = 0;
							BannerPanel.addPoint(119, 0);
							break;
						case 1:
							Resources.currentMinigame = 1;
							BannerPanel.addPoint(121, 0);
							break;
						case 2:
							Resources.currentMinigame = 2;
							BannerPanel.addPoint(120, 0);
							break;
						case 3:
							Resources.currentMinigame = 3;
							BannerPanel.addPoint(122, 0);
					}

					repaintNeeded = false;
					transitionTo(22);
					break;
				case 8:
					switch (selectedItem) {
						case 0:
							Resources.hidden = false;
							Resources.gameState = savedState;
							Resources.landscape.setOrientation(savedMode);
							Resources.stopMusic();
							break;
						case 1:
							resetBanner();
							BannerPanel.addPoint(123, 0);
							switchTo(20);
							break;
						case 2:
							if (savedState == 3) {
								transitionTo(2);
							} else {
								transitionTo(1);
							}
							break;
						case 3:
							transitionTo(23);
					}
					break;
				case 9:
					switch (selectedItem) {
						case 0:
							Resources.hidden = false;
							Resources.gameState = savedState;
							Resources.landscape.setOrientation(savedMode);
							Resources.stopMusic();
							break;
						case 1:
							transitionTo(16);
							break;
						case 2:
							resetBanner();
							BannerPanel.addPoint(123, 0);
							Resources.worldState.highlightIndex = -1;
							switchTo(20);
							break;
						case 3:
							transitionTo(1);
							break;
						case 4:
							transitionTo(23);
					}
					break;
				case 10:
					switch (selectedItem) {
						case 0:
							transitionTo(11);
							Resources.worldState.highlightIndex = -1;
							break;
						case 1:
							resetBanner();
							BannerPanel.addPoint(115, 0);
							transitionTo(18);
					}
					break;
				case 12:
					// At least two slots must be moved off the middle value 1 before the next
					// screen is offered. paint shows the confirm icon by the same test.
					if (countChangedSlots() >= 2) {
						transitionTo(13);
					}
					break;
				case 13:
					// This level index lies past the 1–12 used by the campaign planets.
					levelIndex = 13;
					campaignLevel = false;
					transitionTo(15);
					break;
				case 17:
					Resources.gameState = 2;
					Resources.landscape.setOrientation(savedMode);
					Resources.worldState.begin();
					save();
					currentScreen = 0;
					selectedItem = 0;

					for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
						itemVelocities[loopIndex] = 0;
						itemOffsets[loopIndex] = 0;
					}

					Resources.stopMusic();
					break;
				case 18:
					resetProgress();
					transitionTo(11);
					Resources.worldState.highlightIndex = -1;
					break;
				case 19:
					save();
					Resources.running = false;
					break;
				case 22:
					Resources.minigames[Resources.currentMinigame].start(false);
					// Worm 2 needs extra preparation, which screen 25 steps through before
					// gameplay starts.
					if (Resources.currentMinigame == 2) {
						switchTo(25);
					} else {
						Resources.gameState = 3;
						Resources.landscape.setOrientation(0);
					}

					Resources.stopMusic();
					break;
				case 23:
					repaintNeeded = true;
					Resources.gameState = 1;
					Resources.worldState.resetWorld();
					openMainMenu(false);
					break;
				case 24:
					currentScreen = returnScreen;
					selectedItem = 0;
					menuTop = topOffset + screenHeight - menuItems[currentScreen].length * 24 >> 1;

					for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
						itemVelocities[loopIndex] = 0;
						itemOffsets[loopIndex] = 0;
					}

					Resources.resumeMusic();
					break;
				case 26:
					switchTo(0);
					break;
				case 27:
					switchTo(1);
					break;
				default:
					break;
			}

		}
	}

	private void transitionTo(int screen) {
		switch (screen) {
			case 1:
			case 2:
			case 20:
			case 23:
				// Leaving settings screen 27 must not overwrite lastScreen. Screen 27 returns into
				// screen 1, and back from screen 1 must still reach the screen that opened
				// settings. These cases then fall through into the default path.
				if (currentScreen != 27) {
					lastScreen = currentScreen;
				}
			// Screens 14 and 15 start their load as soon as the slide-out begins. update() steps
			// the load only after the transition has settled.
			default:
				animPhase = 0;
				this.nextScreen = screen;
				transitioning = true;
				if (screen == 15 || screen == 14) {
					if (screen != 25) {
						Resources.landscape.resumeGame();
					}

					loadingActive = true;
					loadTicks = 0;
				}

		}
	}

	private void switchTo(int screen) {
		switch (screen) {
			case 1:
			case 2:
			case 20:
			case 23:
				// Same rule as in transitionTo. This path changes screen at once, with no slide
				// animation.
				if (currentScreen != 27) {
					lastScreen = currentScreen;
				}
			default:
				transitioning = false;
				currentScreen = screen;
				selectedItem = 0;
				menuTop = topOffset + screenHeight - menuItems[currentScreen].length * 24 >> 1;

				for (loopIndex = 0; loopIndex < menuItems[currentScreen].length; ++loopIndex) {
					itemVelocities[loopIndex] = 0;
					itemOffsets[loopIndex] = 0;
				}

				if (screen == 15 || screen == 14) {
					Resources.landscape.resumeGame();
					loadingActive = true;
					loadTicks = 0;
				} else if (screen == 25) {
					loadTicks = 0;
				}

		}
	}

	private void drawOverlay(Graphics g) {
		if (rippleBuffer == null) {
			rippleWidth = screenWidth - 16;
			// >> binds after -, so each band is (height - 16) / 8 rows. One band drawn eight times
			// covers the area. For example, 240x320 gives a band of 224 x 38 and 304 rows in
			// total, from y 8 to y 312.
			rippleHeight = screenHeight - 16 >> 3;
			rippleBuffer = new int[rippleWidth * rippleHeight];

			for (rippleRow = 0; rippleRow < rippleHeight; ++rippleRow) {
				for (rippleColumn = 0; rippleColumn < rippleWidth; ++rippleColumn) {
					// The pixel value grows by 2 for every column away from the centre. At width
					// 224, column 0 adds 224 and column 112 adds 0.
					ripplePixel = -2147471360 + Math.abs((rippleWidth >> 1) - rippleColumn) * 2;
					rippleBuffer[rippleColumn + rippleRow * rippleWidth] = ripplePixel;
				}
			}
		}

		for (repaintRow = 0; repaintRow < 8; ++repaintRow) {
			// drawRGB is called with processAlpha true, so the alpha byte of each pixel applies.
			g.drawRGB(rippleBuffer, 0, rippleWidth, 8, 8 + rippleHeight * repaintRow, rippleWidth, rippleHeight, true);
		}

	}

	public final void paint(Graphics g) {
		if (exitPending && currentScreen != 24) {
			SplashScreen.drawSplash(g);
		} else if (Resources.gameState == 2) {
			// During gameplay (state 2) the menu draws nothing.
			return;
		} else {
			drawBackground(g);
			if (currentScreen != 13 && !battleActive) {
				drawOverlay(g);
			}

			if (Resources.demoEnabled && !Resources.demoActive && currentScreen != 24) {
				drawDemo(g, true);
			} else {
				drawMenuItems(g);
				switch (currentScreen) {
					case 0:
						drawSoftKeys(g, -1, 0);
						return;
					case 1:
					case 2:
						if (selectedItem == 2) {
							if (savedMode == 0) {
								Resources.fonts.drawWavyText(g, 113, screenWidth >> 1, menuTop + 72 + (itemOffsets[2] >> 8), 17, Resources.gameFontGreen);
							} else {
								Resources.fonts.drawWavyText(g, 112, screenWidth >> 1, menuTop + 72 + (itemOffsets[2] >> 8), 17, Resources.gameFontGreen);
							}
						} else if (savedMode == 0) {
							Resources.fonts.drawShadowedText(g, 113, screenWidth >> 1, menuTop + 72 + (itemOffsets[2] >> 8), 17, Resources.gameFontGreen);
						} else {
							Resources.fonts.drawShadowedText(g, 112, screenWidth >> 1, menuTop + 72 + (itemOffsets[2] >> 8), 17, Resources.gameFontGreen);
						}

						drawSoftKeys(g, 2, 3);
						return;
					case 3:
						drawSoftKeys(g, 2, 0);
						return;
					case 4:
						drawSoftKeys(g, 2, 0);
						return;
					case 5:
						g.setColor(16776960);
						g.drawString(NovusMidlet.aboutText, screenWidth >> 1, screenHeight - 2, 33);
						break;
					case 6:
						drawSoftKeys(g, 2, 0);
						return;
					case 7:
						drawSoftKeys(g, 2, 0);
						return;
					case 8:
						drawSoftKeys(g, 2, 0);
						return;
					case 9:
						drawSoftKeys(g, 2, 0);
						return;
					case 10:
						drawSoftKeys(g, 2, 0);
						return;
					case 11:
						drawMap(g);
						if (battleActive) {
							if (battleStarted) {
								drawSoftKeys(g, 2, 0);
								return;
							} else {
								if (Resources.invertSoftKeys) {
									Resources.fonts.drawShadowedText(g, 135, screenWidth - 2, screenHeight, 40, Resources.gameFontGreen);
									Resources.fonts.drawShadowedText(g, 134, 2, screenHeight, 36, Resources.gameFontGreen);
								} else {
									Resources.fonts.drawShadowedText(g, 134, screenWidth - 2, screenHeight, 40, Resources.gameFontGreen);
									Resources.fonts.drawShadowedText(g, 135, 2, screenHeight, 36, Resources.gameFontGreen);
								}

								return;
							}
						} else if (popupActive) {
							drawSoftKeys(g, -1, 0);
							return;
						} else {
							if (!inLevelSelect) {
								Resources.fonts.drawShadowedText(g, 137, screenWidth >> 1, 24, 17, Resources.gameFontGreen);
							}

							drawSoftKeys(g, 2, 0);
							return;
						}
					case 12:
						Resources.fonts.drawShadowedText(g, 109, screenWidth >> 1, 24 + (itemOffsets[0] >> 8), 17, Resources.gameFontYellow);
						Resources.fonts.drawShadowedText(g, 68, screenWidth >> 2, 40 + (itemOffsets[0] >> 8), 17, Resources.gameFontYellow);
						Resources.fonts.drawShadowedText(g, 69, screenWidth - (screenWidth >> 2), 40 + (itemOffsets[0] >> 8), 17, Resources.gameFontYellow);
						int slotY = 0;
						int slotX = 0;

						for (optionIndex = 0; optionIndex < slotPositions.length; ++optionIndex) {
							switch (slotPositions[optionIndex]) {
								case 0:
									slotX = screenWidth >> 2;
									break;
								case 1:
									slotX = screenWidth >> 1;
									break;
								case 2:
									slotX = screenWidth - (screenWidth >> 2);
							}

							// Rows are 64 px apart. The columns for values 0, 1 and 2 are at 1/4,
							// 1/2 and 3/4 of the width.
							slotY = 20 + (screenHeight >> 2) + optionIndex * 64 + (itemOffsets[0] >> 8);
							if (optionIndex == selectedItem) {
								if (slotPositions[optionIndex] == 1 || slotPositions[optionIndex] == 2) {
									arrowSprite.defineReferencePixel(6, 8);
									// Transform 2 mirrors the arrow so it points left. An arrow is
									// shown only in a direction the slot can still move, within
									// 0..2.
									arrowSprite.setTransform(Sprite.TRANS_MIRROR);
									arrowSprite.setRefPixelPosition(slotX - 16, slotY - 5);
									arrowSprite.paint(g);
								}

								if (slotPositions[optionIndex] == 1 || slotPositions[optionIndex] == 0) {
									arrowSprite.defineReferencePixel(6, 8);
									arrowSprite.setTransform(Sprite.TRANS_NONE);
									arrowSprite.setRefPixelPosition(slotX + 16, slotY - 5);
									arrowSprite.paint(g);
								}
							}

							Resources.spriteLoader.drawSpriteTo(g, Resources.moveSprites[optionIndex], slotX, slotY, 0, 0);
						}

						if (countChangedSlots() >= 2) {
							drawSoftKeys(g, 2, 0);
							return;
						}

						drawSoftKeys(g, 2, -1);
						return;
					case 13:
						int offsetX = 0;

						// draw the neighbouring planet types around the selected one
						for (int type = WorldState.planetType - 2; type < WorldState.planetType + 3; ++type) {
							int frame = type;
							// The selected type is skipped here and drawn last, over its highlight
							// disc. Neighbours wrap modulo 5 and sit 40 px apart.
							if (type != WorldState.planetType) {
								if (frame < 0) {
									frame += 5;
								}

								if (frame > 4) {
									frame -= 5;
								}

								if (type < WorldState.planetType) {
									offsetX = -40 * Math.abs(type - WorldState.planetType);
								} else if (type > WorldState.planetType) {
									offsetX = 40 * Math.abs(type - WorldState.planetType);
								}

								planetsSprite.setRefPixelPosition((screenWidth >> 1) + offsetX, (screenHeight >> 1) + (itemOffsets[0] >> 8));
								planetsSprite.setFrame(frame);
								planetsSprite.paint(g);
							}
						}

						drawOverlay(g);
						Resources.fonts.drawShadowedText(g, 110, screenWidth >> 1, 24 + (itemOffsets[0] >> 8), 17, Resources.gameFontYellow);
						g.setColor(0);
						g.fillArc((screenWidth >> 1) - 24, (screenHeight >> 1) + (itemOffsets[0] >> 8) - 24, 47, 47, 0, 360);
						g.setColor(15658496);
						g.fillArc((screenWidth >> 1) - 22, (screenHeight >> 1) + (itemOffsets[0] >> 8) - 22, 43, 43, 0, 360);
						planetsSprite.setFrame(WorldState.planetType);
						planetsSprite.setRefPixelPosition(screenWidth >> 1, (screenHeight >> 1) + (itemOffsets[0] >> 8));
						planetsSprite.paint(g);
						arrowSprite.defineReferencePixel(6, 8);
						arrowSprite.setTransform(Sprite.TRANS_MIRROR);
						arrowSprite.setRefPixelPosition((screenWidth >> 1) - 32, (screenHeight >> 1) + (itemOffsets[0] >> 8));
						arrowSprite.paint(g);
						arrowSprite.setTransform(Sprite.TRANS_NONE);
						arrowSprite.setRefPixelPosition((screenWidth >> 1) + 32, (screenHeight >> 1) + (itemOffsets[0] >> 8));
						arrowSprite.paint(g);
						drawSoftKeys(g, 2, 0);
						return;
					// This case falls through, so screen 25 also gets the loading bar of screen
					// 14.
					case 25:
						Resources.fonts.drawShadowedText(g, 6, screenWidth >> 1, screenHeight >> 1, 33, Resources.gameFontYellow);
					case 14:
						g.setColor(0);
						g.fillRect((screenWidth >> 1) - 51, screenHeight - 16, 102, 8);
						g.setColor(16776960);
						// The bar grows by 4 px per load tick from a 12 px start. The bar is not
						// clamped, so it can grow past the 100 px frame.
						g.fillRect((screenWidth >> 1) - 50, screenHeight - 15, 12 + (loadTicks << 2), 6);
						drawSoftKeys(g, -1, -1);
						return;
					case 15:
						g.setColor(0);
						g.fillRect((screenWidth >> 1) - 51, screenHeight - 16, 102, 8);
						g.setColor(16776960);
						g.fillRect((screenWidth >> 1) - 50, screenHeight - 15, 16 + (loadTicks << 2), 6);
						if (campaignLevel) {
							Resources.worldState.drawLevel(g, levelIndex, 0);
						} else {
							Resources.fonts.drawShadowedText(g, 6, screenWidth >> 1, screenHeight >> 1, 33, Resources.gameFontYellow);
						}

						drawSoftKeys(g, -1, -1);
						return;
					case 16:
						Resources.worldState.drawLevel(g, levelIndex, 0);
						drawSoftKeys(g, 2, -1);
						return;
					case 17:
						if (campaignLevel) {
							Resources.worldState.drawLevel(g, levelIndex, 0);
						} else if (!inLevelSelect) {
							if (menuIndex == 1) {
								resetBanner();
								BannerPanel.addPoint(137, 0);
								BannerPanel.draw(g);
							} else {
								Resources.fonts.drawShadowedText(g, 137, screenWidth >> 1, screenHeight >> 1, 17, Resources.gameFontGreen);
							}
						}

						drawSoftKeys(g, 2, 0);
						return;
					case 18:
						BannerPanel.draw(g);
						drawSoftKeys(g, 1, 0);
						return;
					case 19:
					case 23:
						Resources.fonts.drawShadowedText(g, 116, screenWidth >> 1, screenHeight >> 1, 17, Resources.gameFontGreen);
						drawSoftKeys(g, 1, 0);
						return;
					case 20:
						break;
					case 21:
						drawSoftKeys(g, 2, -1);
						return;
					case 22:
						BannerPanel.draw(g);
						drawSoftKeys(g, 2, 0);
						return;
					case 24:
						drawSoftKeys(g, -1, 0);
						return;
					case 26:
						BannerPanel.draw(g);
						drawSoftKeys(g, -1, 0);
						// Screens 5 and 20 break out of the switch and share the banner and
						// soft-key drawing after it.
						return;
					case 27:
						BannerPanel.draw(g);
						drawSoftKeys(g, -1, 0);
					default:
						return;
				}

				BannerPanel.draw(g);
				drawSoftKeys(g, 2, -1);
			}
		}
	}

	public static final int countChangedSlots() {
		int count = 0;

		for (optionIndex = 0; optionIndex < slotPositions.length; ++optionIndex) {
			// A slot counts as changed when it is not at the middle value 1.
			if (slotPositions[optionIndex] != 1) {
				++count;
			}
		}

		return count;
	}

	private void drawMenuItems(Graphics g) {
		if (menuItems[currentScreen][0] != -1) {
			for (itemIndex = 0; itemIndex < menuItems[currentScreen].length; ++itemIndex) {
				// The first two rows of the settings screens show an on or off icon at both ends,
				// using frame 0 for on and frame 1 for off.
				if ((currentScreen == 1 || currentScreen == 2) && itemIndex < 2) {
					switch (itemIndex) {
						case 0:
							if (musicOn) {
								softKeyIcons.setFrame(0);
							} else {
								softKeyIcons.setFrame(1);
							}
							break;
						case 1:
							if (sfxOn) {
								softKeyIcons.setFrame(0);
							} else {
								softKeyIcons.setFrame(1);
							}
					}

					softKeyIcons.setPosition(screenWidth - 20, menuTop + itemIndex * 24 + (itemOffsets[itemIndex] >> 8) - 14);
					softKeyIcons.paint(g);
					softKeyIcons.setPosition(2, menuTop + itemIndex * 24 + (itemOffsets[itemIndex] >> 8) - 14);
					softKeyIcons.paint(g);
				}

				if (itemIndex == selectedItem) {
					Resources.fonts.drawWavyText(g, menuItems[currentScreen][selectedItem], 120 + menuXOffset, menuTop + itemIndex * 24 + (itemOffsets[itemIndex] >> 8), 17, Resources.gameFontRed);
				} else if (menuItems[currentScreen][itemIndex] == 142) {
					Resources.fonts.drawShadowedText(g, menuItems[currentScreen][itemIndex], 120 + menuXOffset, menuTop + itemIndex * 24 + (itemOffsets[itemIndex] >> 8), 17, Resources.gameFontGreen);
				} else {
					Resources.fonts.drawShadowedText(g, menuItems[currentScreen][itemIndex], 120 + menuXOffset, menuTop + itemIndex * 24 + (itemOffsets[itemIndex] >> 8), 17, Resources.gameFontYellow);
				}
			}
		}

	}

	public final void drawSoftKeys(Graphics g, int leftIcon, int rightIcon) {
		// The full clip is restored because earlier drawing may have narrowed it. invertSoftKeys
		// swaps the left and right icon positions, and -1 means no icon on that side.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (leftIcon != -1) {
			softKeyIcons.setFrame(leftIcon);
			if (Resources.invertSoftKeys) {
				softKeyIcons.setPosition(screenWidth - 2 - softKeyIcons.getWidth(), screenHeight - 2 - softKeyIcons.getHeight());
				softKeyIcons.paint(g);
			} else {
				softKeyIcons.setPosition(2, screenHeight - 2 - softKeyIcons.getHeight());
				softKeyIcons.paint(g);
			}
		}

		if (rightIcon != -1) {
			softKeyIcons.setFrame(rightIcon);
			if (Resources.invertSoftKeys) {
				softKeyIcons.setPosition(2, screenHeight - 2 - softKeyIcons.getHeight());
				softKeyIcons.paint(g);
			} else {
				softKeyIcons.setPosition(screenWidth - 2 - softKeyIcons.getWidth(), screenHeight - 2 - softKeyIcons.getHeight());
				softKeyIcons.paint(g);
			}
		}

	}

	private void updateBackground() {
		// The eye pose changes at random intervals of 150–649 ms.
		if (System.currentTimeMillis() - lastEyeTime > blinkInterval) {
			lastEyeTime = System.currentTimeMillis();
			eyeFrame = Resources.nextRandom(eyeOffsets.length);
			blinkInterval = 150 + Resources.nextRandom(500);
		}

		wormX += wormDx;
		wormY += wormDy;
		// + binds before <<, so the bound is 48 px past the right edge. Crossing either bound
		// reverses the direction without moving the worm, so it drifts back across. Speed is 1–3
		// px per tick in x and about ±1 px in y.
		if (wormX > screenWidth + 48 << 8) {
			wormY = (screenHeight >> 2) + Resources.nextRandom(screenHeight >> 1) << 8;
			wormDx = -(256 + Resources.nextRandom(512));
			wormDy = 256 - Resources.nextRandom(512);
		} else if (wormX < -12288) {
			wormY = (screenHeight >> 2) + Resources.nextRandom(screenHeight >> 1) << 8;
			wormDx = 256 + Resources.nextRandom(512);
			wormDy = 256 - Resources.nextRandom(512);
		}

		Resources.teamManager.updateParticles();
	}

	public final void drawBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(Resources.splashImage, 0, 0, 20);
		if (Resources.splashLogo.getWidth() > 176) {
			g.drawImage(Resources.splashLogoTop, 0, 13, 20);
			g.drawImage(Resources.splashLogo, 0, 55, 20);
		} else {
			g.drawImage(Resources.splashLogoTop, 0, 8, 20);
			g.drawImage(Resources.splashLogo, 0, 40, 20);
		}

		Resources.teamManager.drawParticles(g);
		wormSprite.setPosition(wormX >> 8, wormY >> 8);
		wormSprite.paint(g);
		wormEyeSprite.setPosition((wormX >> 8) + eyeOffsets[eyeFrame][0], (wormY >> 8) + eyeOffsets[eyeFrame][1]);
		wormEyeSprite.paint(g);
		wormEyeSprite.setPosition((wormX >> 8) + eyeOffsets[eyeFrame][2], (wormY >> 8) + eyeOffsets[eyeFrame][3]);
		wormEyeSprite.paint(g);
	}

	public final void checkLevelResult() {
		if (Resources.worldState.levelWon) {
			// Winning on planet 11, the node with no links, completes the campaign. Progress
			// resets and screen 26 is shown.
			if (currentPlanet == 11) {
				resetBanner();
				BannerPanel.addPoint(136, 0);
				resetProgress();
				currentScreen = 26;
				return;
			}

			inLevelSelect = true;
			linkIndex = 0;
			popupActive = WorldState.firstVisit;
			popupActive = false;
			if (popupActive) {
				resetBanner();
				BannerPanel.addPoint(117, 0);
			}
		} else {
			inLevelSelect = false;
		}

	}

	public final void updateMap() {
		if (battleActive) {
			BannerPanel.scrollPoints();
			if (Resources.consumeBackKey()) {
				battleActive = false;
			} else if (Resources.consumeForwardKey()) {
				if (battleStarted) {
					Resources.stopMusic();
					Resources.minigames[Resources.currentMinigame].start(true);
					if (Resources.currentMinigame == 2) {
						switchTo(25);
					} else {
						Resources.gameState = 3;
						Resources.landscape.setOrientation(0);
					}

					battleActive = false;
				} else {
					battleStarted = true;
					// Each of the four minigames has an equal chance: 250 out of every 1000.
					int roll = Resources.nextRandom(1000);
					resetBanner();
					if (roll < 250) {
						Resources.currentMinigame = 0;
						BannerPanel.addPoint(119, 0);
					} else if (roll < 500) {
						Resources.currentMinigame = 1;
						BannerPanel.addPoint(121, 0);
					} else if (roll < 750) {
						Resources.currentMinigame = 2;
						BannerPanel.addPoint(120, 0);
					} else {
						Resources.currentMinigame = 3;
						BannerPanel.addPoint(122, 0);
					}
				}

				Resources.stopMusic();
			}
		} else if (popupActive) {
			if (Resources.consumeForwardKey()) {
				popupActive = false;
			}
		} else if (movingToPlanet) {
			// Travel pauses here while a battle banner is up, because this branch runs only when
			// battleActive and popupActive are both false. Arrival is tested on posX alone, so
			// every link in planetData must lead to a planet with a larger x. Otherwise posX never
			// reaches targetPosX and the flight never ends.
			posX += stepX;
			posY += stepY;
			facingRight = true;
			// This fires once per flight, at the midpoint in x. It opens the battle prompt, and
			// travel resumes only after the prompt is dismissed or the battle is started.
			if (!arrivedHalfway && posX >= startX + (targetPosX - startX >> 1)) {
				arrivedHalfway = true;
				battleActive = true;
				battleStarted = false;
				resetBanner();
				BannerPanel.addPoint(103, 0);
			} else if (posX >= targetPosX) {
				velX = maxVel;
				movingToPlanet = false;
				inLevelSelect = false;
				mapScrollVel = 0;
				// linkIndex is not cleared on arrival; checkLevelResult sets it back to 0 after
				// the next won level. inLevelSelect is cleared here, so the player must play the
				// new planet before choosing another link.
				currentPlanet = planetData[currentPlanet][1][linkIndex];
			}
		} else {
			// The hover target is re-rolled every tick within 32 units of the planet. Velocity is
			// capped at 192 units, which is 12 px per tick.
			targetPosX = planetData[currentPlanet][0][3] + Resources.nextRandom(32);
			targetPosY = planetData[currentPlanet][0][4] + Resources.nextRandom(32);
			accel = 48;
			maxVel = 192;
			// The 128-unit (8 px) dead zone on each side stops the UFO flipping every frame while
			// it hovers over its target.
			if (posX > targetPosX + 128) {
				facingRight = false;
			}

			if (posX < targetPosX - 128) {
				facingRight = true;
			}

			if (posX > targetPosX) {
				velX -= accel;
				if (velX < -maxVel) {
					velX = -maxVel;
				}
			} else {
				velX += accel;
				if (velX > maxVel) {
					velX = maxVel;
				}
			}

			if (posY > targetPosY) {
				velY -= accel;
				if (velY < -maxVel) {
					velY = -maxVel;
				}
			} else {
				velY += accel;
				if (velY > maxVel) {
					velY = maxVel;
				}
			}

			posX += velX;
			posY += velY;
			mapMaxSpeed = 8;
			if (Resources.keyLeft) {
				if (mapVelocity < mapMaxSpeed) {
					++mapVelocity;
				}
			} else if (Resources.keyRight) {
				if (mapVelocity > -mapMaxSpeed) {
					--mapVelocity;
				}
			} else {
				if (mapVelocity > 0) {
					--mapVelocity;
				} else if (mapVelocity < 0) {
					++mapVelocity;
				}

				// ease the map scroll back towards the current planet
				if (mapScroll < planetData[currentPlanet][0][3] >> 4) {
					++mapScrollVel;
					if (mapScrollVel > mapMaxSpeed) {
						mapScrollVel = mapMaxSpeed;
					}

					mapScroll += mapScrollVel;
					if (mapScroll > planetData[currentPlanet][0][3] >> 4) {
						mapScroll = planetData[currentPlanet][0][3] >> 4;
					}
				} else if (mapScroll > planetData[currentPlanet][0][3] >> 4) {
					--mapScrollVel;
					if (mapScrollVel < -mapMaxSpeed) {
						mapScrollVel = -mapMaxSpeed;
					}

					mapScroll += mapScrollVel;
					if (mapScroll < planetData[currentPlanet][0][3] >> 4) {
						mapScroll = planetData[currentPlanet][0][3] >> 4;
					}
				}
			}

			// Up selects the next link and down the previous one, both wrapping. The check on
			// [1][0] keeps the final planet, which has no links, from entering this branch.
			if (inLevelSelect && planetData[currentPlanet][1][0] != -1) {
				if (Resources.keyUp) {
					Resources.keyUp = false;
					++linkIndex;
					if (linkIndex >= planetData[currentPlanet][1].length) {
						linkIndex = 0;
					}
				} else if (Resources.keyDown) {
					Resources.keyDown = false;
					--linkIndex;
					if (linkIndex < 0) {
						linkIndex = planetData[currentPlanet][1].length - 1;
					}
				} else if (Resources.keyFire || Resources.consumeForwardKey()) {
					// Clearing keyFire keeps the level-start check below from acting on the same
					// press.
					Resources.keyFire = false;
					movingToPlanet = true;
					arrivedHalfway = false;
					startX = planetData[currentPlanet][0][3];
					startY = planetData[currentPlanet][0][4];
					posX = startX;
					posY = startY;
					targetPosX = planetData[planetData[currentPlanet][1][linkIndex]][0][3];
					targetPosY = planetData[planetData[currentPlanet][1][linkIndex]][0][4];
					stepCount = 50;
					// Integer division leaves a remainder, so the flight can overshoot the exact
					// target. For example, planet 0 to planet 1 gives (1920 - 0) / 50 = 38 per
					// tick, so the 51st tick reaches 1938.
					stepX = (targetPosX - startX) / stepCount;
					stepY = (targetPosY - startY) / stepCount;
				}
			}

			mapScroll -= mapVelocity;
			if (Resources.consumeForwardKey() || Resources.keyFire) {
				WorldState.planetType = planetData[currentPlanet][0][0];
				levelIndex = planetData[currentPlanet][0][2];
				Resources.keyFire = false;
				campaignLevel = true;
				transitionTo(15);
			} else if (Resources.consumeBackKey()) {
				transitionTo(3);
			}
		}

		switch (attackState) {
			case 0:
				if (System.currentTimeMillis() - lastFrameTime > 100L) {
					lastFrameTime = System.currentTimeMillis();
					targetX = -12 + Resources.nextRandom(24);
					targetY = -12 + Resources.nextRandom(24);
					// About 30% of shots are small booms and the rest are nukes. Nuke offsets are
					// pushed at least 8 px from the centre and rotated by quadrant: transform 6 is
					// TRANS_ROT270, 3 is TRANS_ROT180 and 5 is TRANS_ROT90.
					if (Resources.nextRandom(1000) > 700) {
						attackState = 1;
					} else {
						attackState = 2;
						if (Math.abs(targetX) < 8) {
							if (targetX < 0) {
								targetX -= 8;
							} else {
								targetX += 8;
							}
						}

						if (Math.abs(targetY) < 8) {
							if (targetY < 0) {
								targetY -= 8;
							} else {
								targetY += 8;
							}
						}

						if (targetX < 0 && targetY < 0) {
							nukeSprite.setTransform(Sprite.TRANS_ROT270);
						} else if (targetX < 0 && targetY > 0) {
							nukeSprite.setTransform(Sprite.TRANS_ROT180);
						} else if (targetX > 0 && targetY > 0) {
							nukeSprite.setTransform(Sprite.TRANS_ROT90);
						} else {
							nukeSprite.setTransform(Sprite.TRANS_NONE);
						}
					}
				}
				break;
			case 1:
				if (System.currentTimeMillis() - lastFrameTime > 50L) {
					lastFrameTime = System.currentTimeMillis();
					boomSprite.nextFrame();
					// The animation ends when nextFrame wraps the sprite back to frame 0.
					if (boomSprite.getFrame() == 0) {
						attackState = 0;
					}
				}
				break;
			case 2:
				if (System.currentTimeMillis() - lastFrameTime > 50L) {
					lastFrameTime = System.currentTimeMillis();
					nukeSprite.nextFrame();
					if (nukeSprite.getFrame() == 0) {
						attackState = 0;
					}
				}
		}

	}

	private void drawMap(Graphics g) {
		boomSprite.defineReferencePixel(boomSprite.getWidth() >> 1, boomSprite.getHeight() >> 1);
		nukeSprite.defineReferencePixel(nukeSprite.getWidth() >> 1, nukeSprite.getHeight() >> 1);
		mapOffsetX = (screenWidth >> 2) - mapScroll;
		// The map may pan only between these limits, and reaching one stops manual scrolling. For
		// example, with width 240 the last planet (x 9600 >> 4 = 600) gives 60 - 600 = -540, which
		// is clamped to -380.
		if (mapOffsetX > 80) {
			mapVelocity = 0;
			mapOffsetX = 80;
		} else if (mapOffsetX < -380) {
			mapVelocity = 0;
			mapOffsetX = -380;
		}

		mapOffsetY = screenHeight >> 1;

		for (mapLoopIndex = 0; mapLoopIndex < planetData.length; ++mapLoopIndex) {
			for (linkLoopIndex = 0; linkLoopIndex < planetData[mapLoopIndex][1].length; ++linkLoopIndex) {
				if (!inLevelSelect || mapLoopIndex != currentPlanet || planetData[mapLoopIndex][1][linkLoopIndex] != planetData[currentPlanet][1][linkIndex]) {
					g.setColor(15658496);
				} else {
					g.setColor(65280);
				}

				// Planets whose link list is {-1} draw no lines; the -1 would otherwise be used as
				// a planet index.
				if (planetData[mapLoopIndex][1][0] != -1) {
					// The order of lineOffsets matters. Offsets 0, -1 and 1 draw in the link
					// colour. Once an offset of magnitude 2 or more is reached, the colour is set
					// to black and stays black for the rest of the list, giving a dark edge on
					// each side of the coloured core.
					for (lineIndex = 0; lineIndex < lineOffsets.length; ++lineIndex) {
						if (Math.abs(lineOffsets[lineIndex]) >= 2) {
							g.setColor(0);
						}

						g.drawLine(mapOffsetX + (planetData[mapLoopIndex][0][3] >> 4), mapOffsetY + (planetData[mapLoopIndex][0][4] >> 4) + (itemOffsets[0] >> 8) + lineOffsets[lineIndex], mapOffsetX + (planetData[planetData[mapLoopIndex][1][linkLoopIndex]][0][3] >> 4), mapOffsetY + (planetData[planetData[mapLoopIndex][1][linkLoopIndex]][0][4] >> 4) + (itemOffsets[0] >> 8) + lineOffsets[lineIndex]);
					}
				}
			}
		}

		for (planetIndex = 0; planetIndex < planetData.length; ++planetIndex) {
			if (inLevelSelect && planetData[currentPlanet][1][linkIndex] == planetIndex) {
				g.setColor(0);
				g.fillArc(mapOffsetX + (planetData[planetIndex][0][3] >> 4) - 24, mapOffsetY + (planetData[planetIndex][0][4] >> 4) + (itemOffsets[0] >> 8) - 24, 47, 47, 0, 360);
				g.setColor(65280);
				g.fillArc(mapOffsetX + (planetData[planetIndex][0][3] >> 4) - 22, mapOffsetY + (planetData[planetIndex][0][4] >> 4) + (itemOffsets[0] >> 8) - 22, 43, 43, 0, 360);
			} else if (planetIndex == currentPlanet) {
				g.setColor(0);
				g.fillArc(mapOffsetX + (planetData[planetIndex][0][3] >> 4) - 24, mapOffsetY + (planetData[planetIndex][0][4] >> 4) + (itemOffsets[0] >> 8) - 24, 47, 47, 0, 360);
				g.setColor(16711680);
				g.fillArc(mapOffsetX + (planetData[planetIndex][0][3] >> 4) - 22, mapOffsetY + (planetData[planetIndex][0][4] >> 4) + (itemOffsets[0] >> 8) - 22, 43, 43, 0, 360);
			}

			// the UFO is drawn behind the planet while it faces left
			if (planetIndex == currentPlanet && !facingRight) {
				ufoSprite.defineReferencePixel(10, 8);
				ufoSprite.setRefPixelPosition(mapOffsetX + (posX >> 4), mapOffsetY + (posY >> 4) + (itemOffsets[0] >> 8));
				ufoSprite.paint(g);
			}

			planetsSprite.setFrame(planetData[planetIndex][0][0]);
			planetsSprite.setRefPixelPosition(mapOffsetX + (planetData[planetIndex][0][3] >> 4), mapOffsetY + (planetData[planetIndex][0][4] >> 4) + (itemOffsets[0] >> 8));
			planetsSprite.paint(g);
			// Flag bit 2 draws the ring halves and bit 1 draws the moon. The ring's right half
			// uses transform 2 (TRANS_MIRROR) so it mirrors the left half.
			if ((planetData[planetIndex][0][1] & 2) > 0) {
				ringSprite.setTransform(Sprite.TRANS_NONE);
				ringSprite.setRefPixelPosition(mapOffsetX + (planetData[planetIndex][0][3] >> 4) - ringSprite.getWidth(), mapOffsetY + (planetData[planetIndex][0][4] >> 4) - 6 + (itemOffsets[0] >> 8));
				ringSprite.paint(g);
				ringSprite.setTransform(Sprite.TRANS_MIRROR);
				ringSprite.setRefPixelPosition(mapOffsetX + (planetData[planetIndex][0][3] >> 4) + ringSprite.getWidth() - 1, mapOffsetY + (planetData[planetIndex][0][4] >> 4) - 6 + (itemOffsets[0] >> 8));
				ringSprite.paint(g);
			}

			if ((planetData[planetIndex][0][1] & 1) > 0) {
				moonSprite.setTransform(Sprite.TRANS_NONE);
				moonSprite.setRefPixelPosition(mapOffsetX + (planetData[planetIndex][0][3] >> 4) + 8, mapOffsetY + (planetData[planetIndex][0][4] >> 4) + 8 + (itemOffsets[0] >> 8));
				moonSprite.paint(g);
			}
		}

		if (inLevelSelect && planetData[currentPlanet][1][0] != -1) {
			activePlanet = planetData[currentPlanet][1][linkIndex];
		} else {
			activePlanet = currentPlanet;
		}

		switch (attackState) {
			case 1:
				boomSprite.setRefPixelPosition(mapOffsetX + (planetData[activePlanet][0][3] >> 4) + targetX, mapOffsetY + (planetData[activePlanet][0][4] >> 4) + (itemOffsets[0] >> 8) + targetY);
				boomSprite.paint(g);
				break;
			case 2:
				nukeSprite.setRefPixelPosition(mapOffsetX + (planetData[activePlanet][0][3] >> 4) + targetX, mapOffsetY + (planetData[activePlanet][0][4] >> 4) + (itemOffsets[0] >> 8) + targetY);
				nukeSprite.paint(g);
		}

		// Facing right, the UFO is drawn after every planet and attack sprite, so it sits on top.
		if (facingRight) {
			ufoSprite.defineReferencePixel(10, 8);
			ufoSprite.setRefPixelPosition(mapOffsetX + (posX >> 4), mapOffsetY + (posY >> 4) + (itemOffsets[0] >> 8));
			ufoSprite.paint(g);
		}

		if (inLevelSelect && !battleActive && !movingToPlanet && !popupActive) {
			Resources.fonts.drawShadowedText(g, 110, screenWidth >> 1, 24 + (itemOffsets[0] >> 8), 17, Resources.gameFontYellow);
		}

		if (battleActive | popupActive) {
			drawOverlay(g);
			BannerPanel.draw(g);
		}

	}

	private static void resetProgress() {
		currentPlanet = 0;
		levelIndex = 1;
		unlockedLevel = 0;
		inLevelSelect = false;
		linkIndex = 0;
	}

	// save layout: version byte, then little-endian ints and flag bytes
	private static void writeSaveBuffer() {
		try {
			saveOffset = 0;
			saveBuffer[saveOffset++] = 1;
			writeInt(currentPlanet, saveOffset);
			saveOffset += 4;
			writeInt(levelIndex, saveOffset);
			saveOffset += 4;
			writeInt(unlockedLevel, saveOffset);
			saveOffset += 4;
			if (inLevelSelect) {
				saveBuffer[saveOffset++] = 1;
			} else {
				saveBuffer[saveOffset++] = 0;
			}

			writeInt(linkIndex, saveOffset);
			saveOffset += 4;
			if (musicOn) {
				saveBuffer[saveOffset++] = 1;
			} else {
				saveBuffer[saveOffset++] = 0;
			}

			if (sfxOn) {
				saveBuffer[saveOffset++] = 1;
			} else {
				saveBuffer[saveOffset++] = 0;
			}

			for (int i = 0; i < WorldState.progress.length; ++i) {
				writeInt(WorldState.progress[i], saveOffset);
				saveOffset += 4;
			}
		} catch (Exception e) {
		}

	}

	public static final void save() {
		// Demo builds never write progress.
		if (Resources.demoEnabled) {
			return;
		}

		writeSaveBuffer();

		try {
			recordStore = RecordStore.openRecordStore("WORMS2008RMS", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
			} else {
				// Record id 1 is the first record that addRecord creates in a new store.
				recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}

	}

	public static final boolean load() {
		try {
			recordStore = RecordStore.openRecordStore("WORMS2008RMS", false);
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				return false;
			}

			recordStore.getRecord(1, saveBuffer, 0);
			recordStore.closeRecordStore();
			saveOffset = 0;
			// A version byte other than 1 makes load fail, and init then falls back to
			// resetProgress.
			if (saveBuffer[saveOffset++] != 1) {
				return false;
			}

			currentPlanet = readInt(saveOffset);
			saveOffset += 4;
			levelIndex = readInt(saveOffset);
			saveOffset += 4;
			unlockedLevel = readInt(saveOffset);
			saveOffset += 4;
			inLevelSelect = saveBuffer[saveOffset++] == 1;
			linkIndex = readInt(saveOffset);
			saveOffset += 4;
			musicOn = saveBuffer[saveOffset++] == 1;
			sfxOn = saveBuffer[saveOffset++] == 1;

			for (int i = 0; i < WorldState.progress.length; ++i) {
				WorldState.progress[i] = readInt(saveOffset);
				saveOffset += 4;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void writeInt(int value, int offset) {
		// Low byte first; for example, 300 is stored as 44, 1, 0, 0.
		scratchByte = (byte) (value & 255);
		saveBuffer[offset] = scratchByte;
		scratchByte = (byte) (value >> 8 & 255);
		saveBuffer[offset + 1] = scratchByte;
		scratchByte = (byte) (value >> 16 & 255);
		saveBuffer[offset + 2] = scratchByte;
		scratchByte = (byte) (value >> 24 & 255);
		saveBuffer[offset + 3] = scratchByte;
	}

	private static int readInt(int offset) {
		try {
			byte0 = saveBuffer[offset];
			byte1 = saveBuffer[offset + 1];
			byte2 = saveBuffer[offset + 2];
			byte3 = saveBuffer[offset + 3];
			// Java bytes are signed, so each one is lifted to 0..255 before being combined. byte3
			// << 24 restores the sign: FE FF FF FF reads back as -2.
			if (byte0 < 0) {
				byte0 += 256;
			}

			if (byte1 < 0) {
				byte1 += 256;
			}

			if (byte2 < 0) {
				byte2 += 256;
			}

			if (byte3 < 0) {
				byte3 += 256;
			}

			return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
		} catch (Exception e) {
			return 0;
		}
	}

	public final void resetBanner() {
		// The banner moves with item 0's slide offset, so it animates together with the menu.
		BannerPanel.reset(4, 16 + (itemOffsets[0] >> 8), screenWidth - 8, screenHeight - 48);
	}
}
