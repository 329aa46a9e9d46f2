import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the game canvas, shows it and runs its frame loop on a
 * thread of its own. The canvas handles interruptions itself (hideNotify/showNotify).
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet midlet;
    public static GameScreen instance;
    public static GameScreen game;

    protected void startApp() {
        if (instance != null) {
            return;
        }
        midlet = this;
        instance = game = new GameScreen();
        Display.getDisplay(this).setCurrent(instance);
        new Thread(instance).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        instance = null;
        notifyDestroyed();
    }
}
