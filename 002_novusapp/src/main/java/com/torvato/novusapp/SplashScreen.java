/*
 * Draws a start-up screen, a logo on a white strip over black with a BannerPanel text area below
 * it, and can open a link taken from the application properties. loadAssets must run before
 * drawSplash, which reads the logo size.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
    static Image logo;
    static int stage = 1;
    public static String linkUrl;
    static boolean linkRequested = false;
    static int frame;

    public static final void loadAssets() {
        try {
            // A failed load is ignored and leaves logo null.
            logo = Image.createImage("/thq-logo_gmgw.png");
        } catch (Exception e) {
        }
        stage = 1;
        setupBanner();
        try {
            // Properties 1 to 3 are read and discarded; only property 4 is kept, as the link
            // target.
            NovusMidlet.midlet.getAppProperty("GMG_Property_1");
        } catch (Exception e2) {
        }
        try {
            NovusMidlet.midlet.getAppProperty("GMG_Property_2");
        } catch (Exception e2) {
        }
        try {
            NovusMidlet.midlet.getAppProperty("GMG_Property_3");
        } catch (Exception e2) {
        }
        try {
            linkUrl = NovusMidlet.midlet.getAppProperty("GMG_Property_4");
        } catch (Exception e2) {
            return;
        }
    }

    private static void setupBanner() {
        // Banner strip from y 232 to 276 holding text 143.
        BannerPanel.reset(2, 232, 236, 44);
        BannerPanel.addPoint(143, 0);
    }

    /**
     * Enlarges the banner to span y 56 to 320, then polls the keys once: back clears
     * GameMenuScreen.exitPending, while forward opens linkUrl through platformRequest and clears
     * Resources.running.
     */
    public static final void openLink() {
        linkRequested = true;
        BannerPanel.reset(2, 56, 236, 264);
        BannerPanel.addPoint(143, 0);
        if (linkRequested) {
            if (Resources.consumeBackKey()) {
                GameMenuScreen.exitPending = false;
            }
            if (Resources.consumeForwardKey()) {
                try {
                    NovusMidlet.midlet.platformRequest(linkUrl);
                    Resources.running = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static final void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 240, 32);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the logo is centred horizontally, 2 pixels
        // from the top.
        graphics.drawImage(logo, 120 - (logo.getWidth() >> 1), 2, 20);
        frame++;
        // frame wraps from 511 back to 0.
        frame &= 0x1ff;
        // Together, the two checks paint the banner once whenever linkRequested is set, whatever
        // the stage.
        if (linkRequested && stage == 4) {
            BannerPanel.drawBare(graphics);
        }
        try {
            if (stage != 4 && linkRequested) {
                BannerPanel.drawBare(graphics);
            }
        } catch (Exception e) {
        }
        Resources.menu.drawSoftKeys(graphics, 2, 0);
    }
}
