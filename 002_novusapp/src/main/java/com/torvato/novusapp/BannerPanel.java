/*
 * Keeps up to eight text entries in static arrays and paints them as wrapped yellow text inside
 * one scrollable panel. Callers reset the panel area, add entries, then call scrollPoints each
 * tick and draw or drawBare each frame. The finished flag written while drawing feeds back into
 * scrollPoints, so scrolling down and the bottom arrows depend on the result of the latest paint.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

public final class BannerPanel {
    static int[] shotX = new int[8];
    static int[] shotY = new int[8];
    static int shotCount = 0;
    static int baseX;
    static int baseY;
    static int width;
    static int height;
    static int scroll = 0;
    static int drawIndex;
    static boolean finished = false;

    /**
     * Entries past the eighth are ignored; the two values are later passed to drawWrappedText as
     * its second and ninth arguments.
     */
    public static final void addPoint(int lineIndex, int drawFlags) {
        if (shotCount < shotX.length) {
            shotX[shotCount] = lineIndex;
            shotY[shotCount] = drawFlags;
            shotCount++;
        }
    }

    /**
     * Also returns scroll to the top, so a reused panel never keeps an old offset.
     */
    public static final void reset(int baseX, int baseY, int width, int height) {
        shotCount = 0;
        BannerPanel.baseX = baseX;
        BannerPanel.baseY = baseY;
        BannerPanel.width = width;
        BannerPanel.height = height;
        scroll = 0;
    }

    /**
     * scroll is 0 at the top and goes negative as content moves up; each held key moves it 8
     * pixels, up is clamped at 0, and down stops once the last paint set finished.
     */
    public static final void scrollPoints() {
        if (Resources.keyUp) {
            scroll += 8;
            if (scroll > 0) {
                scroll = 0;
            }
        }
        if (Resources.keyDown && !finished) {
            scroll -= 8;
        }
    }

    /**
     * Each entry overwrites finished, so only the last entry decides whether bottom arrows appear;
     * top arrows appear whenever the view is below the top.
     */
    public static final void draw(Graphics graphics) {
        drawIndex = 0;
        while (drawIndex < shotCount) {
            finished = Resources.fonts.drawWrappedText(graphics, shotX[drawIndex], baseX, baseY, width, height, 16, Resources.gameFontYellow, shotY[drawIndex], scroll);
            drawIndex++;
        }
        if (scroll < 0) {
            drawTopArrows();
        }
        if (!finished) {
            drawBottomArrows();
        }
    }

    public static final void drawBare(Graphics graphics) {
        drawIndex = 0;
        while (drawIndex < shotCount) {
            finished = Resources.fonts.drawWrappedText(graphics, shotX[drawIndex], baseX, baseY, width, height, 16, Resources.gameFontYellow, shotY[drawIndex], scroll);
            drawIndex++;
        }
    }

    /**
     * Paints the arrow twice, at x 60 and 180, 7 pixels above the panel; drawBottomArrows does the
     * same 7 pixels below it, using transform 5 instead of 6.
     */
    public static final void drawTopArrows() {
        GameMenuScreen.arrowSprite.defineReferencePixel(6, 8);
        GameMenuScreen.arrowSprite.setTransform(6);
        GameMenuScreen.arrowSprite.setRefPixelPosition(60, baseY - 7);
        GameMenuScreen.arrowSprite.paint(SpriteRenderer.graphics);
        GameMenuScreen.arrowSprite.setRefPixelPosition(180, baseY - 7);
        GameMenuScreen.arrowSprite.paint(SpriteRenderer.graphics);
    }

    public static final void drawBottomArrows() {
        GameMenuScreen.arrowSprite.defineReferencePixel(6, 8);
        GameMenuScreen.arrowSprite.setTransform(5);
        GameMenuScreen.arrowSprite.setRefPixelPosition(60, baseY + height + 7);
        GameMenuScreen.arrowSprite.paint(SpriteRenderer.graphics);
        GameMenuScreen.arrowSprite.setRefPixelPosition(180, baseY + height + 7);
        GameMenuScreen.arrowSprite.paint(SpriteRenderer.graphics);
    }
}
