import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileDrawer {

    // calls of runTransition that open a level
    private static final int STEPS = 20;

    /**
     * Only one transition runs at a time, since its state is static.
     */
    private static int step;
    private static String title = "";
    private static int titleY;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Draws frame (col, row) of w by h pixels of the image with its top left corner at x, y.
     */
    public static void drawTile(Graphics g, Image image, int x, int y, int col, int row, int w, int h) {
        // The source rectangle is the frame index times the frame size: col 5 with w 24 starts at
        // x 120. Transform 0 draws the frame unturned.
        g.drawRegion(image, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the text in white at the centre of a width by height screen, offsetY pixels lower, and
     * starts the transition over with it as its title.
     */
    public static void drawCenteredText(Graphics g, int offsetY, String text, int width, int height) {
        title = text;
        // Kept so that runTransition draws the title at the same place.
        titleY = (height - g.getFont().getHeight()) / 2 + offsetY;
        screenWidth = width;
        screenHeight = height;
        step = 0;
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, titleY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws one step of the black cover that opens from the middle of the screen, with the title on
     * it; returns true once the cover is gone.
     */
    public static boolean runTransition(Graphics g) {
        int half = screenHeight / 2;
        // Grows from 0 to half over STEPS; with half 160, step 10 gives 80.
        int open = half * step / STEPS;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, half - open);
        // The height comes from screenHeight - half, so an odd height leaves no uncovered row.
        g.fillRect(0, half + open, screenWidth, screenHeight - half - open);
        g.setColor(0xFFFFFF);
        g.drawString(title, screenWidth / 2, titleY, Graphics.TOP | Graphics.HCENTER);
        step++;
        // True on the call after the one that draws the fully open frame, where open equals half.
        return step > STEPS;
    }
}
