import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas {

    public MainCanvas canvas;
    public int width;
    public int height;
    public int state;
    public boolean active;
    public boolean visible;
    public int level;
    public long score;
    public int backgroundColor = 0x000000;
    public int borderColor = 0xFFCC00;
    public int textColor = 0xFFFFFF;
    public SoundManager soundManager;

    /**
     * Shared by every screen: the game sets them and the menu shows them.
     */
    public static int levelCount;
    public static String helpText = "";
    public static Vector preloadImages = new Vector();

    public void onSizeChanged(Size size) {
        width = size.width;
        height = size.height;
    }

    /**
     * Reads a .res bank (an int count, then per entry a 20-byte space-padded name, an int length and
     * that many bytes of PNG) into a table of name to Image. A non-empty only loads that one entry.
     */
    public Hashtable loadResources(Object owner, String path, String only) {
        Hashtable images = new Hashtable();
        try {
            // A missing path gives a null stream, so the first read throws and the method returns
            // an empty table.
            DataInputStream in = new DataInputStream(owner.getClass().getResourceAsStream(path));
            int count = in.readInt();
            byte[] nameBytes = new byte[20];
            for (int i = 0; i < count; i++) {
                // Skipped entries are still read in full, so the next name starts at the right
                // byte.
                in.readFully(nameBytes);
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                // trim drops the space padding; the bytes decode in the platform's default
                // charset.
                String name = new String(nameBytes).trim();
                // only must not be null; an empty string loads every entry.
                if (only.length() == 0 || only.equals(name)) {
                    images.put(name, Image.createImage(data, 0, data.length));
                }
            }
            in.close();
        } catch (Exception e) {
            // Any failure, such as a short bank or a bad PNG, keeps the entries loaded so far and
            // records the error.
            MainApp.lastError = e.toString();
        }
        return images;
    }

    /**
     * Hides this screen and hands control to the menu, which shows the text as its heading.
     */
    public void showMessage(String text) {
        MenuScreen menu = canvas.menu;
        // Five visible rows, first entry selected, no Continue.
        menu.setup(5, 0, width, height, false);
        menu.items.name = text;
        active = false;
        visible = false;
        canvas.currentScreen = menu;
        menu.visible = true;
        menu.active = true;
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int key);

    public abstract void keyReleased(int key);
}
