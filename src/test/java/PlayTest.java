/*
 * Plays levels through Phone on one shared game, checking walking, firecrackers and their bursts,
 * hidden items, monsters and the exit by reading and setting the game's private fields. A Sounds
 * subclass replaces the screen's sound manager but shares the original's sound table, so tests can
 * see which tunes were asked for, and its record is emptied before each test. The monster and
 * walkOntoExit helpers put pieces and the player straight where a test needs them instead of
 * playing there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    /** Notes each tune the game asks for, then plays it as the game's SoundManager does. */
    static class Sounds extends SoundManager {
        Vector played = new Vector();

        public void playTone(String name, boolean flag) {
            // Only names the table holds are recorded. Every call is still passed on to be played.
            if (sounds.get(name) != null) {
                played.addElement(name);
            }
            super.playTone(name, flag);
        }
    }

    private static MainCanvas game;
    private static Sounds sounds = new Sounds();

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.startAtMenu();
        // Sharing the loaded table keeps every tune the game registered available after the swap.
        sounds.sounds = game.screen.soundManager.sounds;
        game.screen.soundManager = sounds;
    }

    @Before
    public void quiet() {
        sounds.played.removeAllElements();
    }

    private static Vector list(String name) {
        return (Vector) Phone.get(game.screen, name);
    }

    /** Puts a monster of the type on the cell, as setupLevel does, held still unless it moves. */
    private static Piece monster(int type, int col, int row, boolean moves) throws Exception {
        // spawnMonster is private, so it is found and invoked by reflection, with the same fixed
        // second and third arguments for every type.
        java.lang.reflect.Method spawn = GameScreen.class.getDeclaredMethod("spawnMonster",
                int.class, int.class, int.class, int.class, int.class, Random.class);
        spawn.setAccessible(true);
        spawn.invoke(game.screen, type, 2, 6, col, row, new Random());
        Vector monsters = list("monsters");
        // spawnMonster appends to monsters, so the new piece is the last element.
        Piece m = (Piece) monsters.lastElement();
        if (!moves) {
            m.delay = Integer.MAX_VALUE;
        }
        return m;
    }

    /** Opens the exit's rock and the cell above it, and walks from there onto the exit. */
    private static void walkOntoExit() {
        // The level's ShapeTable row holds the exit's column at index 2 and its row at index 3.
        int col = ShapeTable.table[game.screen.level][2];
        int row = ShapeTable.table[game.screen.level][3];
        int[][] tiles = Phone.map().tiles;
        // The 0x800 bit is the one the burst tests watch clear when a rock breaks, so clearing it
        // opens the exit's cell.
        tiles[col][row] &= ~0x800;
        tiles[col][row - 1] = 256;
        list("monsters").removeAllElements();
        // a power-up picked up on the way, invulnerability among them, would hold the level back
        Vector items = list("items");
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((Item) items.elementAt(i)).type != 7) {
                items.removeElementAt(i);
            }
        }
        PlayerState player = Phone.player();
        player.invulnerable = false;
        // Positions are in quarter cells, so col * 4 is the cell's left edge. The player starts
        // one cell above the exit, and one press of key 8 moves it down onto the exit.
        player.posX = col * 4;
        player.posY = (row - 1) * 4;
        Phone.step(56, 1);
    }

    @Test
    public void walkingStopsAtWallsAndRocksWithLivesAndScoreBelow() {
        Phone.playLevel(1);
        PlayerState player = Phone.player();
        // Level 1 starts the player at (4, 4) quarter cells, which is cell (1, 1).
        assertEquals(4, player.posX);
        assertEquals(4, player.posY);
        // Key 6 moves one quarter cell per press, so 8 presses take posX from 4 to 12. The next
        // two presses are blocked.
        Phone.step(54, 8);
        assertEquals(12, player.posX);
        Phone.step(54, 2);
        assertEquals(12, player.posX);
        // Key 2 up is blocked at posY 4, and key 4 then moves one quarter left, to 11.
        Phone.step(50, 2);
        assertEquals(4, player.posY);
        Phone.step(52, 1);
        assertEquals(11, player.posX);
        Image shown = Phone.paint();
        Image digits = (Image) Phone.get(game.screen, "numbersImage");
        // Digits in numbersImage are 8 pixels wide. The 3 lives must show at x 42 and the score 0
        // at the right edge, both 14 pixels above the bottom.
        assertEquals(Phone.pixel(digits, 3 * 8 + 4, 6), Phone.pixel(shown, 42, game.screen.height - 14));
        assertEquals(Phone.pixel(digits, 4, 6), Phone.pixel(shown, game.screen.width - 4, game.screen.height - 14));
    }

    @Test
    public void firecrackerBurstsAfterFiveSecondsBreakingRocksForRisingScores() {
        GameScreen screen = Phone.playLevel(1);
        PlayerState player = Phone.player();
        int[][] tiles = Phone.map().tiles;
        Phone.step(54, 8);
        // Key 5 drops a firecracker at the player's cell (3, 1), and bit 0x1000 marks that tile.
        Phone.step(53, 1);
        long lit = System.currentTimeMillis();
        assertTrue((tiles[3][1] & 0x1000) != 0);
        Effect fuse = (Effect) list("activeBombs").elementAt(0);
        // Once the fuse reaches stage 1, key 4 walks the player 8 quarters left, back to posX 4.
        assertTrue(Phone.waitFor(() -> fuse.stage == 1, 1000));
        Phone.step(52, 8);
        // The rock at (4, 1) must break no sooner than about five seconds after the firecracker
        // was lit. The 4800 ms bound leaves room for timing.
        assertTrue(Phone.waitFor(() -> (tiles[4][1] & 0x800) == 0, 7000));
        assertTrue(System.currentTimeMillis() - lit >= 4800);
        // held at its third frame, the burst shows the second at the first cell of an arm
        Sprite burst = (Sprite) list("explosions").elementAt(0);
        // A timestamp of Long.MAX_VALUE keeps the burst on the frame set next, and setting it back
        // to 0 later lets the burst run on.
        burst.timestamp = Long.MAX_VALUE;
        Phone.sleep(50);
        burst.frame = 2;
        Image fire = (Image) Phone.get(screen, "explosionImage");
        // Frame 1 of explosionImage, 24 pixels wide, must show at the centre of cell (2, 1), the
        // first cell left of the firecracker.
        assertEquals(Phone.pixel(fire, 24 + 12, 12), Phone.pixel(Phone.paint(), Phone.map().toScreenX(2, 1) + 12, Phone.map().toScreenY(1, 1) + 12));
        burst.timestamp = 0;
        assertEquals(0, tiles[3][2] & 0x800);
        // Two rocks broke, the first scoring 10 and the second 20.
        assertEquals(10 + 20, screen.score);
        assertTrue(sounds.played.contains("explode"));
        assertTrue(player.alive);
        assertTrue(Phone.waitFor(() -> list("explosions").isEmpty(), 2000));
        list("items").removeAllElements();
        // With the items cleared so that none is picked up, 28 presses take posX from 4 to 32. The
        // map then scrolls so that cell 0 is off the left edge while the player stays fully on
        // screen.
        Phone.step(54, 28);
        assertEquals(32, player.posX);
        TileMap map = Phone.map();
        assertTrue(map.toScreenX(0, 1) < 0);
        assertTrue(map.toScreenX(player.posX, 4) + 24 <= screen.width);
    }

    @Test
    public void burstSetsOffTheFirecrackerInReachAndItsFireKillsTheDyingPlayerStartsOver() {
        Phone.playLevel(1);
        PlayerState player = Phone.player();
        // Power-up 4 is applied, then invulnerability is cleared so that fire can kill the player.
        player.applyPowerUp(4);
        player.invulnerable = false;
        Phone.step(54, 8);
        Phone.step(53, 1);
        Phone.step(52, 4);
        // The second firecracker is dropped 1.5 s after the first. The first burst sets it off, so
        // it bursts under 4000 ms after being lit instead of after its own five seconds.
        Phone.sleep(1500);
        Phone.step(53, 1);
        Effect second = (Effect) list("activeBombs").elementAt(1);
        Phone.step(52, 4);
        assertTrue(Phone.waitFor(() -> !player.alive, 7000));
        assertTrue(System.currentTimeMillis() - second.startTime < 4000);
        assertTrue(list("activeBombs").isEmpty());
        assertTrue(sounds.played.contains("playerDie"));
        // After currentFrame reaches 14, the player is back alive with one life fewer, at posX 4
        // and invulnerable.
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(game.screen, "currentFrame") == 14, 2000));
        assertTrue(Phone.waitFor(() -> player.alive, 2000));
        assertEquals(2, player.lifeCount);
        assertEquals(4, player.posX);
        assertTrue(player.invulnerable);
    }

    @Test
    public void playerBlinksForFiveSecondsAfterTheStart() {
        Phone.playLevel(1);
        long start = System.currentTimeMillis();
        PlayerState player = Phone.player();
        assertTrue(player.invulnerable);
        // blinkFrame passes through 3 and 0 while the player is invulnerable. It becomes -1 when
        // invulnerability ends, at least four seconds after the start.
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(game.screen, "blinkFrame") == 3, 1000));
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(game.screen, "blinkFrame") == 0, 1000));
        assertTrue(Phone.waitFor(() -> !player.invulnerable, 6000));
        assertTrue(System.currentTimeMillis() - start >= 4000);
        assertEquals(-1, Phone.get(game.screen, "blinkFrame"));
    }

    @Test
    public void itemUnderARockShowsWhenItBreaksAndWorksWhenWalkedOn() {
        GameScreen screen = Phone.playLevel(1);
        Vector items = list("items");
        // Replaces whatever item lies at (4, 1) with one of type 5, and sets the tile's 0x2000 bit
        // alongside it.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((Item) items.elementAt(i)).col == 4 && ((Item) items.elementAt(i)).row == 1) {
                items.removeElementAt(i);
            }
        }
        items.addElement(new Item(4, 1, 5));
        Phone.map().tiles[4][1] |= 0x2000;
        Phone.step(54, 8);
        Phone.step(53, 1);
        Phone.step(52, 8);
        assertTrue(Phone.waitFor(() -> (Phone.map().tiles[4][1] & 0x800) == 0, 7000));
        Image shown = Phone.paint();
        Image item = (Image) Phone.get(screen, "itemImage");
        TileMap map = Phone.map();
        // Once the rock over it breaks, frame 5 of itemImage shows at the centre of the cell.
        assertEquals(Phone.pixel(item, 5 * 24 + 12, 12), Phone.pixel(shown, map.toScreenX(4, 1) + 12, map.toScreenY(1, 1) + 12));
        assertTrue(Phone.waitFor(() -> list("explosions").isEmpty(), 2000));
        long score = screen.score;
        // Walking right onto the item, type 5 raises powerLevel to 2, shows Power Up, adds 100 and
        // plays pickUp.
        Phone.step(54, 9);
        PlayerState player = Phone.player();
        assertEquals(2, player.powerLevel);
        assertEquals("Power Up", Phone.get(screen, "popupText"));
        assertEquals(score + 100, screen.score);
        assertTrue(sounds.played.contains("pickUp"));
    }

    @Test
    public void protectedFirecrackerWaitsUntilSetOff() {
        Phone.playLevel(1);
        PlayerState player = Phone.player();
        // With power-up 3, key 5 and then key 35 (#) leave the firecracker waiting in thrownBombs
        // instead of lit. It is still there 5.5 s later, and key 42 (*) sets it off.
        player.applyPowerUp(3);
        Phone.step(53, 1);
        Phone.step(35, 1);
        assertTrue(list("activeBombs").isEmpty());
        assertEquals(1, list("thrownBombs").size());
        Phone.step(54, 8);
        Phone.sleep(5500);
        assertEquals(1, list("thrownBombs").size());
        Phone.step(42, 1);
        assertTrue(Phone.waitFor(() -> list("thrownBombs").isEmpty() && !list("explosions").isEmpty(), 1000));
    }

    @Test
    public void monsterDiesAfterTwoHitsOfOneBurstScoring200() throws Exception {
        GameScreen screen = Phone.playLevel(1);
        list("monsters").removeAllElements();
        // The firecracker is dropped at (1, 2), just above the held monster at (1, 3), and the
        // player walks up and right. One burst hits twice: the first hit scores 200 and leaves one
        // hit, and after the second the monster is removed.
        Piece monster = monster(100, 1, 3, false);
        Phone.step(56, 4);
        Phone.step(53, 1);
        Phone.step(50, 4);
        Phone.step(54, 8);
        assertTrue(Phone.waitFor(() -> monster.hitsLeft == 1, 7000));
        assertEquals(200, screen.score);
        assertTrue(Phone.waitFor(() -> monster.hitsLeft == 0 && monster.state == 0, 1000));
        assertTrue(Phone.waitFor(() -> !list("monsters").contains(monster), 3000));
    }

    @Test
    public void monsterTouchKillsUnlessInvulnerableOrShielded() throws Exception {
        Phone.playLevel(1);
        list("monsters").removeAllElements();
        PlayerState player = Phone.player();
        monster(100, 1, 1, false);
        // The still monster shares the player's cell. Invulnerability from the start saves the
        // player. A shield then takes the touch, being cleared and giving invulnerability, and
        // only once invulnerability is cleared again does the touch kill.
        Phone.sleep(300);
        assertTrue(player.alive);
        player.shielded = true;
        player.invulnerable = false;
        assertTrue(Phone.waitFor(() -> !player.shielded, 1000));
        assertTrue(player.alive && player.invulnerable);
        player.invulnerable = false;
        assertTrue(Phone.waitFor(() -> !player.alive, 1000));
    }

    @Test
    public void monstersMoveByKind() throws Exception {
        Phone.playLevel(1);
        list("monsters").removeAllElements();
        java.lang.reflect.Method move = GameScreen.class.getDeclaredMethod("moveMonster", Piece.class, int.class);
        move.setAccessible(true);
        // right of (2, 3) is the rock at (3, 3): only the flying kind crosses it
        assertFalse((Boolean) move.invoke(game.screen, monster(100, 2, 3, false), 3));
        // moveMonster reports whether the move was made. Type 104 crosses the rock, while 108 is
        // stopped like 100.
        assertTrue((Boolean) move.invoke(game.screen, monster(104, 2, 3, false), 3));
        assertFalse((Boolean) move.invoke(game.screen, monster(108, 2, 3, false), 3));
        // The moving 112 leaves (3, 1) leftward within two seconds with dir 2, while the 120 at
        // (1, 3) stays at (4, 12) quarter cells.
        Piece chaser = monster(112, 3, 1, true);
        Piece gate = monster(120, 1, 3, true);
        assertTrue(Phone.waitFor(() -> chaser.posX < 12, 2000));
        assertEquals(2, chaser.dir);
        assertEquals(4, gate.posX);
        assertEquals(12, gate.posY);
    }

    @Test
    public void exitItemScores500AndLeadsToTheNextLevel() {
        GameScreen screen = Phone.playLevel(1);
        walkOntoExit();
        // Stepping onto the exit adds 500, plays gameWin and loads level index 1, whose map is 17
        // cells wide.
        assertTrue(Phone.waitFor(() -> screen.level == 1, 2000));
        assertEquals(500, screen.score);
        assertTrue(sounds.played.contains("gameWin"));
        assertEquals(17, Phone.map().mapWidth);
        assertTrue(Phone.waitFor(() -> screen.state == 2, 3000));
    }

    @Test
    public void firecrackersStillWaitingGoBackToTheirOwnersOnTheNextLevel() {
        GameScreen screen = Phone.playLevel(1);
        PlayerState player = Phone.player();
        player.applyPowerUp(3);
        Phone.step(53, 1);
        Phone.step(35, 1);
        Effect protectedOne = (Effect) list("thrownBombs").elementAt(0);
        // A firecracker with no owner among the player's effects is added to activeBombs. After
        // the next level loads, only the protected one is back with the player.
        Effect monsterBomb = new Effect();
        monsterBomb.reset(2, 1, 60000, 2);
        list("activeBombs").addElement(monsterBomb);
        walkOntoExit();
        assertTrue(Phone.waitFor(() -> screen.level == 1, 2000));
        assertTrue(player.effects.contains(protectedOne));
        assertFalse(player.effects.contains(monsterBomb));
    }

    @Test
    public void exitOfTheEighthLevelEndsTheGame() {
        Phone.playLevel(8);
        walkOntoExit();
        assertTrue(Phone.waitFor(() -> game.currentScreen == game.menu, 2000));
        assertEquals("END GAME", game.menu.items.name);
        assertSame(game.menu, game.currentScreen);
    }
}
