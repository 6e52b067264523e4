/*
 * Loads sprite strips and draws one frame at a time with Graphics.drawRegion. create returns the
 * banked sprite for an id, and activate loads its image. draw picks the frame, centres it by the
 * flags, skips it when it is fully off screen, and tints it by rebuilding an RGB image when a tint
 * is set. setScreenSize must be called before drawing, since the off-screen test uses it.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A strip of equal frames side by side, from the image resource "/s<id>.png", kept in a bank
// by id. Draw flags: 512 centres on x, 1024 centres on y, 4096 turns the frame upside down.
public class Sprite {
    private static final int CENTRE_X = 512;
    private static final int CENTRE_Y = 1024;
    private static final int UPSIDE_DOWN = 4096;
    private static Hashtable bank = new Hashtable();
    private static int screenWidth;
    private static int screenHeight;
    private final int id;
    // Frame width in pixels, 0 for square frames
    private final int frameWidth;
    private Image image;
    // Frame that a draw's frame number counts from
    private int baseFrame;
    // Red, green, blue and alpha multipliers (0-255), null for none
    private int[] tint;

    private Sprite(int id, int frameWidth) {
        this.id = id;
        this.frameWidth = frameWidth;
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    // Empties the bank
    public static void init() {
        bank = new Hashtable();
    }

    public static Sprite create(int id, int frameWidth) {
        // An id already in the bank returns that sprite, and the frameWidth given here is then
        // ignored.
        Integer key = new Integer(id);
        Sprite sprite = (Sprite) bank.get(key);
        if (sprite == null) {
            sprite = new Sprite(id, frameWidth);
            bank.put(key, sprite);
        }
        return sprite;
    }

    public static Sprite create(int id) {
        return create(id, 0);
    }

    public static void destroy(int id) {
        bank.remove(new Integer(id));
    }

    // Loads the image; a sprite without one draws nothing
    public void activate() {
        // A failed load leaves image null, and both sizes then read 0.
        if (image == null) {
            try {
                image = Image.createImage("/s" + id + ".png");
            } catch (Exception e) {
                image = null;
            }
        }
    }

    public void setFrame(int frame) {
        baseFrame = frame;
    }

    public void setTint(int red, int green, int blue, int alpha) {
        tint = new int[]{red, green, blue, alpha};
    }

    public int getWidth(int frame) {
        if (image == null) {
            return 0;
        }
        // Example: a 160 by 32 strip with frameWidth 0 has square frames 32 wide, which makes
        // frames 0 to 4.
        return frameWidth > 0 ? frameWidth : image.getHeight();
    }

    public int getHeight(int frame) {
        return image == null ? 0 : image.getHeight();
    }

    public void draw(Graphics g, int x, int y, int flags) {
        draw(g, x, y, 0, flags);
    }

    public void draw(Graphics g, int x, int y, int frame, int flags) {
        if (image == null) {
            return;
        }
        int w = getWidth(frame);
        int h = image.getHeight();
        if ((flags & CENTRE_X) != 0) {
            x -= w >> 1;
        }
        if ((flags & CENTRE_Y) != 0) {
            y -= h >> 1;
        }
        // With the screen size still 0, every frame at an x or y of 0 or more is skipped.
        if (x >= screenWidth || y >= screenHeight || x + w <= 0 || y + h <= 0) {
            return;
        }
        frame += baseFrame;
        Image source = image;
        // Frames sit left to right, so frame 2 with baseFrame 1 and width 32 starts at pixel 96.
        int sourceX = frame * w;
        if (tint != null) {
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, sourceX, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                int p = rgb[i];
                // Each channel is scaled by its multiplier over 255: red 200 with a red tint of 64
                // gives 200 * 64 / 255 = 50.
                rgb[i] = ((p >>> 24) * tint[3] / 255) << 24 | (((p >> 16) & 255) * tint[0] / 255) << 16
                        | (((p >> 8) & 255) * tint[1] / 255) << 8 | (p & 255) * tint[2] / 255;
            }
            // A new image is built on every tinted draw from this frame's pixels only, so the
            // region then starts at x 0.
            source = Image.createRGBImage(rgb, w, h, true);
            sourceX = 0;
        }
        int transform = (flags & UPSIDE_DOWN) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : 0;
        g.drawRegion(source, sourceX, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
