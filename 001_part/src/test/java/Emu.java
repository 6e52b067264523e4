/*
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM and lets tests drive it.
 * start launches it with an edited descriptor if asked and waits for the first frame. press feeds
 * one key through the display and waits until a frame has taken and released it. shown and field
 * read the screen's drawn text and its private state. The screen and MIDlet are kept in static
 * fields, so one MIDlet runs at a time.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// Test helper: starts part 001 as its MIDlet in a headless MicroEmulator in this JVM, presses
// keys on the device and reads what the screen draws.
final class Emu {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    // The host's info messages, such as the URLs the MIDlet asks it to open
    static final Vector<String> messages = new Vector<String>();
    static GameScreen2 screen;
    static MIDlet midlet;

    static {
        // Collects the text of every host message from class load on, and nothing clears the list.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
    }

    // Starts the MIDlet on a device of this size, with part001.jad changed by the given lines
    static GameScreen2 start(int width, int height, String... jadLines) throws Exception {
        File jad = new File("part001.jad");
        if (jadLines.length > 0) {
            File changed = File.createTempFile("part001", ".jad");
            changed.deleteOnExit();
            StringBuilder text = new StringBuilder();
            for (String line : Files.readAllLines(jad.toPath())) {
                text.append(line).append('\n');
            }
            for (String line : jadLines) {
                // Each given line replaces the line with the same key, colon included: "HO-LSK:
                // left" removes an existing "HO-LSK:" line and is appended at the end.
                String key = line.substring(0, line.indexOf(':') + 1);
                int at = text.indexOf("\n" + key);
                if (at >= 0) {
                    text.delete(at + 1, text.indexOf("\n", at + 1) + 1);
                }
                text.append(line).append('\n');
            }
            try (FileWriter out = new FileWriter(changed)) {
                out.write(text.toString());
            }
            jad = changed;
        }
        screen = null;
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "" + width, "" + height,
                "GuitarHero", "--propertiesjad", jad.getAbsolutePath()});
        // The wait ends once a GameScreen2 is current and its state is no longer negative, which
        // update sets on the first frame that finds the screen shown.
        waitFor(() -> display().getCurrent() instanceof GameScreen2 && ((GameScreen2) display().getCurrent()).state >= 0);
        screen = (GameScreen2) display().getCurrent();
        midlet = MIDletBridge.getCurrentMIDlet();
        return screen;
    }

    // Ends the MIDlet if it still runs, and waits until the host has destroyed it
    static void stop() {
        if (screen != null) {
            // Raises the flag the frame thread acts on, then waits until the host no longer
            // reports this MIDlet as current.
            GameScreen.exitRequested = true;
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Holds the key until a frame takes it, then lets it go and waits for that frame's update
    static void press(int key) {
        display().keyPressed(key);
        waitFor(() -> screen.keyState != 0);
        display().keyReleased(key);
        // A test that stopped the frame loop clears thread, so the release wait also ends then.
        waitFor(() -> screen.keyState == 0 || screen.thread == null);
        // The empty synchronized block waits for any update or render in progress, both
        // synchronized on the screen, to return before the test reads state.
        synchronized (screen) {
        }
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 5 ms and fails after 5 seconds, so a condition that never comes true fails
        // the test instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // The texts that a paint of the screen draws, one a line
    static String shown() {
        final StringBuilder texts = new StringBuilder();
        // The stub records only drawString, and the other overridden drawing calls do nothing, so
        // only the order of drawn text is kept.
        screen.paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.append(text).append('\n');
            }

            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRegion(Image image, int x, int y, int width, int height, int transform, int x2, int y2, int anchor) {
            }
        });
        return texts.toString();
    }

    // Waits until the scene opened from screen 527 has loaded and started
    static void loaded() {
        // loadStep returns to 0 when update starts the scene. It is also 0 before any scene opens,
        // so this helps only after opening one.
        waitFor(() -> (Integer) field(screen, "loadStep") == 0);
    }

    // A private field of the scene on the screen
    static Object scene(String name) {
        return field(field(screen, "scene"), name);
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only in the object's own class, so a field inherited from a
            // superclass is not found and fails the test.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
