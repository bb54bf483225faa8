/*
 * Drives the menu through Phone on one game started for the whole class. The tests cover a new
 * game, a chosen level, scrolling help to its end, pausing with a lit firecracker and losing the
 * last life. Each test inherits the state the previous one left, so each first reaches the menu
 * through Phone's helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    private static MainCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.startAtMenu();
    }

    private static String entry(int index) {
        return ((GroupEntry) game.menu.items.items.elementAt(index)).text;
    }

    @Test
    public void newGamePlaysTheFirstLevel() {
        Phone.toMenu();
        Phone.choose("New game");
        assertSame(game.screen, game.currentScreen);
        // Waits up to five seconds for state 2, the same state Phone.playLevel waits for before
        // play begins.
        assertTrue(Phone.waitFor(() -> game.screen.state == 2, 5000));
        assertEquals(0, game.screen.level);
        assertEquals(3, Phone.player().lifeCount);
        assertEquals(11, Phone.map().mapWidth);
    }

    @Test
    public void levelThreeLoadsTheThirdMap() {
        GameScreen screen = Phone.playLevel(3);
        // Level 3 in the list is index 2, because entries show their index + 1.
        assertEquals(2, screen.level);
        assertEquals(11, Phone.map().mapWidth);
        assertEquals(19, Phone.map().mapHeight);
        // Positions are in quarter cells, so 16 * 4 means row 16.
        assertEquals(16 * 4, Phone.player().posY);
    }

    @Test
    public void helpScrollsToItsEndShowingEveryPicture() {
        Phone.toMenu();
        Phone.choose("Help");
        Set<Integer> seen = new HashSet<>();
        int scroll = -1;
        // Presses 8 until helpScroll stops changing, collecting every colour painted along the
        // way.
        while (scroll != (Integer) Phone.get(game.menu, "helpScroll")) {
            scroll = (Integer) Phone.get(game.menu, "helpScroll");
            Image shown = Phone.paint();
            for (int y = 0; y < shown.getHeight(); y++) {
                for (int x = 0; x < shown.getWidth(); x++) {
                    seen.add(Phone.pixel(shown, x, y));
                }
            }
            // Key code 56 is the character 8, which scrolls help down by one line.
            Phone.press(56);
        }
        assertTrue(scroll > 0);
        assertEquals((Integer) Phone.get(game.menu, "helpHeight") - game.menu.height, scroll);
        Vector pictures = GameCanvas.preloadImages;
        for (int frame = 0; frame <= 16; frame += 4) {
            // The centre pixels of frames 0, 4, 8, 12 and 16 of the first preloaded image, each
            // frame 24 pixels wide, must all have appeared somewhere in help.
            assertTrue("monster " + frame, seen.contains(Phone.pixel((Image) pictures.elementAt(0), frame * 24 + 12, 12)));
        }
        for (int frame = 0; frame < 8; frame++) {
            assertTrue("item " + frame, seen.contains(Phone.pixel((Image) pictures.elementAt(1), frame * 24 + 12, 12)));
        }
        // Key 48 is 0, back, which returns to the list still on Help.
        Phone.press(48);
        assertEquals("Help", entry(game.menu.items.index));
    }

    @Test
    public void pauseThenContinueFindsTheGameAsItWasWithTheFuseHeld() {
        Phone.playLevel(1);
        Phone.step(54, 3);
        Phone.step(53, 1);
        Effect fuse = (Effect) ((Vector) Phone.get(game.screen, "activeBombs")).elementAt(0);
        long lit = fuse.startTime;
        // Key 0 in play pauses to the menu, whose list then starts with Continue.
        Phone.press(48);
        assertTrue(Phone.waitFor(() -> game.currentScreen == game.menu, 2000));
        assertEquals("Continue", entry(0));
        Phone.sleep(1000);
        Phone.choose("Continue");
        assertSame(game.screen, game.currentScreen);
        assertEquals(2, game.screen.state);
        assertEquals(7, Phone.player().posX);
        // The fuse's start moved on by at least the second spent paused, so paused time does not
        // count toward the burst.
        assertTrue(fuse.startTime - lit >= 1000);
        assertEquals(1, ((Vector) Phone.get(game.screen, "activeBombs")).size());
    }

    @Test
    public void losingTheLastLifeShowsGameOverThenANewGame() {
        Phone.playLevel(1);
        PlayerState player = Phone.player();
        // With one life left and no invulnerability, key 5 is pressed, and the test waits up to
        // seven seconds for the game to hand over to the menu.
        player.lifeCount = 1;
        player.invulnerable = false;
        Phone.step(53, 1);
        assertTrue(Phone.waitFor(() -> game.currentScreen == game.menu, 7000));
        assertEquals("GAME OVER", game.menu.items.name);
        assertEquals("New game", entry(0));
        Phone.choose("New game");
        assertTrue(Phone.waitFor(() -> game.screen.state == 2, 5000));
        assertEquals(3, Phone.player().lifeCount);
        // A new game after game over starts again with three lives and a score of 0.
        assertEquals(0, game.screen.score);
    }
}
