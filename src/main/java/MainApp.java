/*
 * Builds the canvas and starts its update thread only on the first startApp, shows the canvas on
 * every call, and destroyApp ends that thread's loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

    public static MainCanvas game;
    public static String lastError;

    public void startApp() {
        if (game == null) {
            game = new MainCanvas(this);
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        game.running = false;
    }
}
