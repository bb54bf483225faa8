import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/**
 * Test helper: starts MainApp once per test JVM in MicroEmulator's Headless runner, presses the
 * phone's keys on its canvas and reads the game's private state.
 */
public class Phone {

    public static MainCanvas start() throws Exception {
        if (MainApp.game == null) {
            // With the system class loader, the MIDlet and the tests share classes, so
            // MainApp.game is readable here.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "MainApp"});
        }
        return MainApp.game;
    }

    /** Starts the game and waits for the splash to hand over to the menu. */
    public static MainCanvas startAtMenu() throws Exception {
        MainCanvas game = start();
        waitFor(() -> game.currentScreen == game.menu, 10000);
        return game;
    }

    public static void press(int key) {
        // Calls the handlers on the test thread, press then release, alongside the game loop.
        MainApp.game.keyPressed(key);
        MainApp.game.keyReleased(key);
    }

    /**
     * Presses a key in play as often as asked, each time waiting until the game has acted on it and
     * ended that tick, which clears the queued key once more.
     */
    public static void step(int key, int times) {
        GameScreen screen = MainApp.game.screen;
        for (int i = 0; i < times; i++) {
            press(key);
            // First the game takes the key, then a new lastTickTime shows that tick has ended.
            waitFor(() -> ((Integer) get(screen, "queuedKey")) == 0, 2000);
            long tick = (Long) get(screen, "lastTickTime");
            waitFor(() -> ((Long) get(screen, "lastTickTime")) != tick, 2000);
        }
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Times out with false rather than throwing; callers assert when it matters.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Climbs to superclasses for inherited fields; past Object the lookup fails with
     * NoSuchFieldException.
     */
    private static Field field(Class type, String name) throws NoSuchFieldException {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            if (type.getSuperclass() == null) {
                throw e;
            }
            return field(type.getSuperclass(), name);
        }
    }

    public static PlayerState player() {
        return (PlayerState) get(MainApp.game.screen, "player");
    }

    public static TileMap map() {
        return (TileMap) get(MainApp.game.screen, "map");
    }

    /** Brings the menu's main list up: pauses a game in play, or goes back from help or a list. */
    public static MenuScreen toMenu() {
        MainCanvas game = MainApp.game;
        if (game.currentScreen == game.screen) {
            // Waits for live play so that the 48 press pauses instead of being lost.
            waitFor(() -> game.screen.state == 2 && player().alive, 5000);
            press(48);
            waitFor(() -> game.currentScreen == game.menu, 2000);
        }
        // Two backs leave help and then a level list; extra backs on the main list do nothing.
        for (int i = 0; i < 2; i++) {
            press(48);
        }
        return game.menu;
    }

    /** Moves the menu's selection up to the top, then down to the entry with this text and chooses it. */
    public static void choose(String text) {
        Group items = MainApp.game.menu.items;
        // 50 is KEY_NUM2, up; since the selection never wraps, size presses reach entry 0.
        for (int i = 0; i < items.size; i++) {
            press(50);
        }
        // If no entry matches, the last one is chosen.
        for (int i = 0; i < items.size && !text.equals(((GroupEntry) items.items.elementAt(items.index)).text); i++) {
            press(56);
        }
        press(53);
    }

    /** Chooses Level n under Select level and waits until it plays. */
    public static GameScreen playLevel(int n) {
        toMenu();
        choose("Select level");
        // Labels start at Level 1.
        choose(new StringBuffer("Level ").append(n).toString());
        waitFor(() -> MainApp.game.screen.state == 2, 5000);
        return MainApp.game.screen;
    }

    /** Colour of the pixel at x, y, without its alpha. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /** Paints the current screen as the canvas does into an image of the canvas's size. */
    public static Image paint() {
        Image image = Image.createImage(MainApp.game.getWidth(), MainApp.game.getHeight());
        // Paints off-screen through MainCanvas.paint, on the test thread.
        MainApp.game.paint(image.getGraphics());
        return image;
    }
}
