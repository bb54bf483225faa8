/*
 * Checks game rules and tile-map drawing on an emulated device that is started once before all
 * tests. The rule tests cover power-up caps, unknown power-up codes and how a new monster orders
 * its directions. The drawing tests build a small three-colour tileset, paint a TileMap onto an
 * offscreen image and read one pixel back through Phone.pixel to see which tile was drawn. The
 * camera tests check clamping and centring through the values toScreenX and toScreenY return.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    private static final int[] TILE_COLOURS = {0xFF0000, 0x00FF00, 0x0000FF};

    @BeforeClass
    public static void start() throws Exception {
        // images need the emulated device
        Phone.start();
    }

    @Test
    public void powerUpsStopAtTheirCapsAndUnknownCodesChangeNothing() {
        PlayerState player = new PlayerState();
        player.reset();
        // Six rounds apply each of codes 4, 5 and 6 more times than their caps allow. Code 6 goes
        // last, so lastPowerUp ends as "Speed Up".
        for (int i = 0; i < 6; i++) {
            player.applyPowerUp(4);
            player.applyPowerUp(5);
            player.applyPowerUp(6);
        }
        assertEquals(5, player.bombCount);
        assertEquals(5, player.effects.size());
        assertEquals(3, player.powerLevel);
        assertEquals(100, player.speed);
        assertEquals("Speed Up", player.lastPowerUp);
        // Codes 0, 3 and 2 together set both shield flags and leave lifeCount at 1.
        player.applyPowerUp(0);
        player.applyPowerUp(3);
        player.applyPowerUp(2);
        assertTrue(player.shielded && player.shieldCracker);
        assertEquals(1, player.lifeCount);
        // Code 9 is unknown: the label set by the earlier codes, the life count and the bomb count
        // all stay as they were.
        player.applyPowerUp(9);
        assertEquals("Life", player.lastPowerUp);
        assertEquals(1, player.lifeCount);
        assertEquals(5, player.bombCount);
    }

    @Test
    public void monstersTryEachDirectionOnceInARandomOrder() {
        Set<String> orders = new HashSet<>();
        // Thirty seeds give thirty monsters. Each direction array is cloned before sorting so the
        // monster's own order is not changed.
        for (int seed = 0; seed < 30; seed++) {
            Piece monster = new Piece(104, 2, 6, new Random(seed));
            int[] dirs = monster.dirs.clone();
            orders.add(Arrays.toString(dirs));
            Arrays.sort(dirs);
            assertArrayEquals(new int[] {0, 1, 2, 3}, dirs);
            assertEquals(300, monster.delay);
            assertEquals(2, monster.hitsLeft);
        }
        // More than one distinct order across the seeds shows that the order comes from the Random
        // passed in.
        assertTrue(orders.size() > 1);
    }

    /** Three tiles of 2 by 2 pixels: red, green, blue. */
    private static Image tileset() {
        Image tileset = Image.createImage(6, 2);
        Graphics g = tileset.getGraphics();
        for (int i = 0; i < 3; i++) {
            g.setColor(TILE_COLOURS[i]);
            g.fillRect(i * 2, 0, 2, 2);
        }
        return tileset;
    }

    /** A one-row map of 2 by 2 tiles drawn from the tileset; returns the first cell's colour. */
    private static int drawnColour(int mode, int cell) {
        TileMap map = new TileMap(2, 1, tileset(), 2, 2, mode);
        map.setTiles(new int[][] {{cell}, {cell}}, 2, 1);
        map.tileWeights = new int[] {5, 1, 1};
        map.resize(4, 2);
        Image screen = Image.createImage(4, 2);
        map.paint(screen.getGraphics(), 0, 0);
        return Phone.pixel(screen, 0, 0);
    }

    @Test
    public void tileMapModesChooseTheTileFromTheCell() {
        assertEquals(TILE_COLOURS[2], drawnColour(0, 2));
        // bits 0 and 1: mode 1 draws both, the last on top; mode 2 the heavier tile 0
        assertEquals(TILE_COLOURS[1], drawnColour(1, 0b011));
        assertEquals(TILE_COLOURS[0], drawnColour(2, 0b011));
        // Bits 1 and 2 carry equal weights, and tile 1 is the one expected to win.
        assertEquals(TILE_COLOURS[1], drawnColour(2, 0b110));
    }

    @Test
    public void cameraMovedTwiceBeforeAPaintShowsWhereItCameToRest() {
        // The map holds tiles 0, 1, 2, 0, and the 4-pixel screen shows two of them. Two camera
        // moves between paints must leave the view at x 4, so screen x 0 shows map column 2 and
        // screen x 2 shows column 3.
        TileMap map = new TileMap(4, 1, tileset(), 2, 2, 0);
        map.setTiles(new int[][] {{0}, {1}, {2}, {0}}, 4, 1);
        map.resize(4, 2);
        Image screen = Image.createImage(4, 2);
        map.paint(screen.getGraphics(), 0, 0);
        map.setCamera(2, 0);
        map.setCamera(4, 0);
        map.paint(screen.getGraphics(), 0, 0);
        assertEquals(TILE_COLOURS[2], Phone.pixel(screen, 0, 0));
        assertEquals(TILE_COLOURS[0], Phone.pixel(screen, 2, 0));
    }

    @Test
    public void cameraStaysOnTheMapAndCentresASmallOne() {
        Image tileset = Image.createImage(2, 2);
        TileMap map = new TileMap(10, 10, tileset, 2, 2, 0);
        map.resize(8, 8);
        // The map is 20 pixels square and the view 8, so the camera ranges from 0 to 12. An x of
        // -5 clamps to 0, while a y of 5 is in range and shifts map y 0 to screen -5.
        map.setCamera(-5, 5);
        assertEquals(0, map.toScreenX(0, 1));
        assertEquals(-5, map.toScreenY(0, 1));
        // The camera clamps to 12. The far edge, given as 10 with a second argument of 1 or as 40
        // with 4, lands at 20 - 12 = 8.
        map.setCamera(100, 100);
        assertEquals(8, map.toScreenX(10, 1));
        assertEquals(8, map.toScreenY(40, 4));
        TileMap small = new TileMap(2, 3, tileset, 2, 2, 0);
        small.resize(8, 8);
        small.setCamera(0, 0);
        // The map is 4 by 6 pixels inside an 8 by 8 view, so it is centred at (8-4)/2 = 2 and
        // (8-6)/2 = 1.
        assertEquals(2, small.toScreenX(0, 1));
        assertEquals(1, small.toScreenY(0, 1));
    }
}
