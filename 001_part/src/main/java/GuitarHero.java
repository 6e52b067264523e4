/*
 * Starts the game once. It creates the property reader that GameScreen uses, builds the screen,
 * loads its settings, language and text, and opens the start menu. Only then does it show the
 * screen and start its frame thread. Later calls to startApp return at once, and destroyApp only
 * raises the exit flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: builds the game screen in the order GameScreen needs and runs its frame thread.
public class GuitarHero extends MIDlet {
    // The app properties, as GameScreen reads them
    public static AppProperties properties;
    private GameScreen2 screen;

    protected void startApp() {
        // startApp runs again after each pause, and the screen built the first time is kept.
        if (screen != null) {
            return;
        }
        // Created before the screen, since GameScreen reads these properties.
        properties = new AppProperties(this);
        screen = new GameScreen2(this);
        screen.loadProperties();
        int language = screen.detectLanguage();
        // Word 3 is the base name of the text data
        GameScreen.loadBabble(GameScreen.getText(3), null, language);
        screen.initAppInfo();
        screen.switchScreen(GameScreen2.MENU_SCREEN);
        Display.getDisplay(this).setCurrent(screen);
        screen.thread = new Thread(screen);
        screen.thread.start();
    }

    protected void pauseApp() {
    }

    // The frame thread stops the sound and ends the MIDlet
    protected void destroyApp(boolean unconditional) {
        GameScreen.exitRequested = true;
    }

    // Reads the app properties: a missing one reads as an empty string, never null
    public static class AppProperties {
        private final MIDlet midlet;

        AppProperties(MIDlet midlet) {
            this.midlet = midlet;
        }

        public String get(String name) {
            String value = midlet.getAppProperty(name);
            return value == null ? "" : value;
        }
    }
}
