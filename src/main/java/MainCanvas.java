/*
 * Puts the game on the phone's canvas. The constructor builds the game and menu screens, links
 * both back to this canvas, sizes them and makes the game current. A separate thread calls the
 * current screen's update every 40 ms until running is cleared, while paint and key events go
 * straight to whichever screen is current at that moment.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The phone's canvas: it holds the game and the menu, sends paint and keys to the current screen
 * and runs the loop that updates it.
 */
public class MainCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {

    public MainApp midlet;
    public GameScreen screen;
    public MenuScreen menu;
    public GameCanvas currentScreen;
    public boolean running;
    private boolean cleared;

    public MainCanvas(MainApp midlet) {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        this.midlet = midlet;
        screen = new GameScreen();
        menu = new MenuScreen();
        screen.canvas = this;
        menu.canvas = this;
        screen.soundManager = new SoundManager();
        screen.registerSounds();
        setFullScreenMode(true);
        // Both screens are sized by hand here, after full-screen mode is set, so they start with
        // the full-screen size.
        sizeChanged(getWidth(), getHeight());
        screen.active = true;
        screen.visible = true;
        currentScreen = screen;
    }

    public void run() {
        running = true;
        while (running) {
            currentScreen.update();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The next paint starts from a blank screen.
     */
    public void resetScreen() {
        cleared = true;
        repaint();
    }

    public void paint(Graphics g) {
        // Clears only once after resetScreen, so nothing the previous screen drew survives where
        // the new one does not paint.
        if (cleared) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            cleared = false;
        }
        currentScreen.paint(g);
    }

    protected void sizeChanged(int w, int h) {
        Size size = new Size(w, h);
        screen.onSizeChanged(size);
        menu.onSizeChanged(size);
    }

    protected void keyPressed(int key) {
        currentScreen.keyPressed(key);
    }

    protected void keyReleased(int key) {
        currentScreen.keyReleased(key);
    }
}
