import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It makes the one GameEngine and shows it; the engine runs the
 * game from there.
 */
public final class GameManager extends MIDlet {
    public static GameManager instance;
    // History game and unlock slot of the stage being played: 0 recall, 1 match.
    public int currentGame = 0;
    public int currentChallenge = 0;
    GameEngine engine;

    public GameManager() {
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again after a pause; the engine is made only once.
        if (engine == null) {
            engine = new GameEngine();
        }
        Display.getDisplay(this).setCurrent(engine);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.stop();
        }
    }
}
