/*
 * GameScreen2 runs load one step per frame, then start, then update and paint every frame until
 * release.
 */
import javax.microedition.lcdui.Graphics;

// A part of a screen that GameScreen2 loads, starts, updates and paints every frame, then
// releases.
public interface Scene {
    // Runs one load step, 1 to 5 in turn
    void load(int step);

    void start();

    void release();

    void update(int deltaTime);

    void paint(Graphics g);
}
