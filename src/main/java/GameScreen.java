/*
 * Runs one screen of a tile-based bomb game on a MIDP canvas: a timed splash sequence, then levels
 * loaded from map resources in which the player drops bombs to clear blocks and monsters. The host
 * calls update on each tick and paint on each repaint. update reads the keys stored by keyPressed,
 * moves the player and monsters, ages bombs and explosions, and settles deaths and level changes;
 * paint draws the map, sprites and status bar from the same fields. All of these share the
 * TileMap's tile array, whose bit flags record blocks, bombs, items and fire, along with the
 * vectors of bombs, explosions, items and monsters. The state field picks the phase: 10 and 11 are
 * splash screens, 6 is the level intro, 2 is play, 3 is setup or pause, and 4 ends the run, with
 * player and monster positions kept in quarter cells, four units to a 24-pixel tile.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.ToneControl;

public class GameScreen
  extends GameCanvas
{
  /**
   * ToneControl sequences built by buildSoundData and stored by registerSounds under the names
   * later passed to soundManager.playTone; they stay null until buildSoundData runs.
   */
  public byte[] gameWinData;
  public byte[] pickUpData;
  public byte[] playerDieData;
  public byte[] explodeData;
  private Font font;
  /**
   * While set, update moves the splash states forward on a 3-second timer and steps the rainbow
   * animation every frameInterval ms.
   */
  private boolean timerRunning;
  private boolean needsRedraw;
  /**
   * Makes the next paint in play or intro state draw the level title once, after which paint
   * clears the flag.
   */
  private boolean showLevelTitle;
  /**
   * ScorePopup entries; each paint draws and ages them, and removes one whose life has reached
   * zero.
   */
  private Vector scorePopups;
  /**
   * heldKey repeats a move on every player tick until keyReleased clears it, while queuedKey makes
   * sure a press is handled at least once, even if the key is let go before the next tick.
   */
  private int heldKey;
  private int queuedKey;
  /**
   * Built from mapGrid by setupLevel; its tiles array, indexed [column][row], is the live copy
   * that bombs, items and movement read and edit.
   */
  private TileMap map;
  /**
   * Raw level data from loadMap; monster markers in it are replaced by the floor value 256 before
   * the TileMap is built from it.
   */
  private int[][] mapGrid;
  /**
   * Set by collectItem when the player reaches the exit item; update then moves on to the next
   * level.
   */
  private boolean levelWon;
  /**
   * Number of blocks broken in the current tick, used so each further block pays more: 10, 20, 30
   * and so on before the level factor.
   */
  private byte chainCount;
  /**
   * Counts monsters caught by the current explodeBomb call, so the second one in a single blast
   * scores 400 against 200 for the first, before the level factor; update also counts hits with
   * it.
   */
  private byte killCount;
  private PlayerState player = new PlayerState();
  private Vector explosions = new Vector();
  /**
   * Hidden Item objects, each placed under a block; the exit item stays in the list after it has
   * been reached.
   */
  private Vector items = new Vector();
  /**
   * activeBombs hold fused bombs that go off when their time is up, and thrownBombs hold remote
   * bombs moved there by triggerRemoteBoom, which wait for detonateBombs.
   */
  private Vector activeBombs = new Vector();
  private Vector thrownBombs = new Vector();
  private Vector monsters = new Vector();
  /**
   * Pool of bombs for monsters of type 108; spawnMonster refills it with a single Effect whenever
   * such a monster is created.
   */
  private Stack bombStack = new Stack();
  /**
   * View size in pixels and in whole tiles; onSizeChanged replaces the default of 8 by 7 tiles.
   */
  private int viewWidth;
  private int viewHeight;
  private byte viewCols = 8;
  private byte viewRows = 7;
  /**
   * Number of 24-pixel frames per row in the monster sheet, used to wrap sprite indices onto rows.
   */
  private int spriteColumns;
  /**
   * Start of the current splash state, compared against 3000 ms in update.
   */
  private long stateStartTime;
  /**
   * Time of the last player tick; a new tick runs once player.speed ms have passed, so speed acts
   * as the step delay.
   */
  private long lastTickTime;
  private long levelStartTime;
  /**
   * Time of the last power-up pickup; the power-up text stays on screen for 10 seconds after it.
   */
  private long lastPickupTime;
  /**
   * Elapsed-time threshold for the next splash animation frame, raised by 200 ms after each frame,
   * so frames come about every 200 ms.
   */
  private long frameInterval;
  private String popupText;
  /**
   * pauseStart is stamped by openMenu, and pausedDuration is worked out by closeMenu to shift the
   * running timers.
   */
  private long pauseStart;
  private long pausedDuration;
  /**
   * Shared by every type 108 monster, so together they drop at most one bomb per 10 seconds.
   */
  private long lastBombDrop;
  private int deathStep;
  
  /**
   * Loads the shared images from images.res and builds the animation tables, leaving the screen in
   * splash state 10.
   */
  public GameScreen()
  {
    this.gameWinData = null;
    this.pickUpData = null;
    this.playerDieData = null;
    this.explodeData = null;
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    

    this.timerRunning = true;
    this.needsRedraw = true;
    this.showLevelTitle = false;
    this.scorePopups = new Vector();
    

    this.levelWon = false;
    this.chainCount = 0;
    this.killCount = 0;
    



    this.frameInterval = 200L;
    


    // blinkFrame -1 means the player is not blinking; walkStep indexes the four walk frames of the
    // current direction.
    this.walkStep = 0;blinkFrame = -1;
    this.deathFrames = new int[3];
    this.frameTable = new int[4][4];
    
    this.state = 10;
    Hashtable tempImages = loadResources(this, "images.res", "");
    this.playerImage = ((Image)tempImages.get("Player.png"));
    this.tileImage = ((Image)tempImages.get("maptile.png"));
    this.numbersImage = ((Image)tempImages.get("Numbers.png"));
    this.xImage = ((Image)tempImages.get("x.png"));
    
    // frameTable rows follow the DIRECTIONS order (down, up, left, right), with four walk frames
    // each; the left and right rows alternate between only two frames.
    this.frameTable[0][0] = 0;this.frameTable[0][1] = 1;this.frameTable[0][2] = 2;this.frameTable[0][3] = 3;
    this.frameTable[1][0] = 4;this.frameTable[1][1] = 5;this.frameTable[1][2] = 6;this.frameTable[1][3] = 7;
    this.frameTable[2][0] = 8;this.frameTable[2][1] = 9;this.frameTable[2][2] = 8;this.frameTable[2][3] = 9;
    this.frameTable[3][0] = 10;this.frameTable[3][1] = 11;this.frameTable[3][2] = 10;this.frameTable[3][3] = 11;
    


    this.deathFrames[0] = 12;
    this.deathFrames[1] = 13;
    this.deathFrames[2] = 14;
    
    this.itemImage = ((Image)tempImages.get("Item.png"));
    
    this.explosionImage = ((Image)tempImages.get("explosions.png"));
    
    this.monsterImage = ((Image)tempImages.get("Monster.png"));
    
    this.bombImage = ((Image)tempImages.get("bombs.png"));
    

    preloadImages.addElement(this.monsterImage);
    preloadImages.addElement(this.itemImage);
    
    helpText = "<p>Game play<br>Please help Fireboy destroy all the 'Nian' Moster before Chinese New Year.Certain rocks holds special item, seek out the special item to assist Fireboy on his quests!</p><p>Navigation  controls<br>4/<- moves player to the left<br>6/-> moves player to the right<br>2/^ moves player up<br>8/v moves player down<br>5/fire button places firecracker<br># change placed normal firecracker to protected firecracker<br>* detonates protected firecracker<br>0 pause game/go back to menu</p><p>Items & monsters<br><img>0.0.24</img> Baby 'Nian'<br><img>0.4.24</img> Flying 'Nian'<br><img>0.8.24</img> Transformation 'Nian'<br><img>0.12.24</img> Crazy 'Nian'<br><img>0.16.24</img> Giant 'Nian'<br><img>1.0.24</img> Golden Genie - Protect Fireboy invulnerable from explosions or monster attack<br><img>1.1.24</img> Woody Genie - Grants Fireboy temporary invulnerable<br><img>1.2.24</img> Life - Increase number of life<br><img>1.3.24</img> Water Genie - Protect firecrackers with water, will release the firecrackers when player detonates it.<br><img>1.4.24</img> Firecrackers - Increase number of firecracker<br><img>1.5.24</img> Fire Genie - Increase explosion range<br><img>1.6.24</img> Earth Genie - Help Fireboy move faster<br><img>1.7.24</img> 'YinYang' plat - Transit Fireboy to next level</p><p>About<br>Tales Of Nian (c)2006<br>Sample Games Co.<br>www.studio.example<br>info@studio.example<br>Common Version:R_1.23.0<br>Game Version:R_2.4.1</p>";
    




    // Number of levels; reaching this index after a win ends the game.
    levelCount = 8;
  }
  
  public void onSizeChanged(Size size)
  {
    super.onSizeChanged(size);
    
    // The view takes as many 24-pixel tiles as fit, with one row kept for the status bar.
    
    this.viewCols = ((byte)(this.width / 24));
    this.viewRows = ((byte)(this.height / 24 - 1));
    // For a 176 by 208 screen this gives 7 columns, 8 - 1 = 7 rows and a 184-pixel high view.
    this.viewWidth = this.width;
    this.viewHeight = (this.height - 24);
    // Restarts the splash timer from the moment of the resize.
    this.stateStartTime = System.currentTimeMillis();
  }
  
  public void openMenu()
  {
    // Only a running game can be paused. State 3 makes update return before any gameplay, because
    // it goes on only in state 2.
    if (this.state == 2)
    {
      this.state = 3;
      this.pauseStart = System.currentTimeMillis();
      MainApp.game.menu.setup(5, 0, this.width, this.height, false);
      closeMenuHelper();
      this.active = false;
      this.visible = false;
      MainApp.game.currentScreen = MainApp.game.menu;
      MainApp.game.menu.visible = true;
      MainApp.game.menu.active = true;
    }
  }
  
  public void closeMenu()
  {
    if (this.state == 3)
    {
      // Clearing both keys stops the key that closed the menu from moving the player on the first
      // tick back.
      this.queuedKey = 0;
      this.heldKey = 0;
      
      this.needsRedraw = true;
      

      // Every stored timestamp is shifted forward by the pause length, so fuses, monster steps and
      // invulnerability do not count the time spent in the menu. Timestamps not listed here, such
      // as thrownBombs or lastBombDrop, are not shifted.
      this.pausedDuration = (System.currentTimeMillis() - this.pauseStart);
      
      this.lastTickTime += this.pausedDuration;
      for (int a = this.activeBombs.size() - 1; a >= 0; a--)
      {
        Effect effect = (Effect)this.activeBombs.elementAt(a);
        effect.startTime += this.pausedDuration;
      }
      for (int a = this.monsters.size() - 1; a >= 0; a--)
      {
        Piece piece = (Piece)this.monsters.elementAt(a);
        piece.spawnTime += this.pausedDuration;
      }
      this.player.invulnerableStart += this.pausedDuration;
      
      this.active = true;
      this.visible = true;
      MainApp.game.currentScreen = this;
      MainApp.game.menu.active = false;
      MainApp.game.menu.visible = false;
      

      this.state = 2;
    }
  }
  
  public void startLevel(int selectedLevel)
  {
    // Starts a new game at the chosen level index with zero score and three lives; setupLevel runs
    // first and the player is reset after it.
    this.level = selectedLevel;
    this.score = 0L;
    
    setupLevel();
    this.player.reset();
    this.player.lifeCount = 3;
    this.active = true;
    this.visible = true;
    MainApp.game.currentScreen = this;
    MainApp.game.menu.active = false;
    MainApp.game.menu.visible = false;
  }
  
  private void setupLevel()
  {
    // State 3 keeps update from running gameplay while the lists and map are being rebuilt; the
    // state becomes 6 at the end so the intro transition plays.
    this.state = 3;
    canvas.resetScreen();
    
    this.levelWon = false;
    
    Random rng = new Random();
    
    this.needsRedraw = true;
    
    resetPickupState();
    
    this.levelStartTime = System.currentTimeMillis();
    
    this.monsters.removeAllElements();
    this.items.removeAllElements();
    this.explosions.removeAllElements();
    
    // The player's bombs still waiting, protected ones included, are returned to the player's pool
    // before the lists are cleared, so the player keeps the same bomb count on the next level.
    // A monster's bomb is not the player's to keep.
    for (int a = 0; a < this.thrownBombs.size(); a++) {
      this.activeBombs.addElement(this.thrownBombs.elementAt(a));
    }
    int num = this.activeBombs.size();
    for (int a = 0; a < num; a++)
    {
      Effect bomb = (Effect)this.activeBombs.elementAt(a);
      if (bomb.owner == 0) {
        this.player.effects.push(bomb);
      }
    }
    this.activeBombs.removeAllElements();
    this.thrownBombs.removeAllElements();
    
    loadMap(this, this.level);
    
    // Scans the raw grid for monster markers; each one becomes a Piece and its cell becomes plain
    // floor 256, so the TileMap never sees the marker.
    for (int b = 0; b < this.mapGrid.length; b++) {
      for (int xx = 0; xx < this.mapGrid[0].length; xx++) {
        switch (this.mapGrid[b][xx])
        {
        case 100: 
        case 104: 
        case 108: 
        case 112: 
        case 116: 
        case 120: 
        case 121: 
        case 122: 
          // Arguments are hp 2, delay 6 (steps of 50 ms), then b and xx, which become the monster's
          // column and row.
          spawnMonster(this.mapGrid[b][xx], 2, 6, b, xx, rng);
          this.mapGrid[b][xx] = 256;
        }
      }
    }
    // The outer index of mapGrid is passed as the map width, so map.tiles is indexed [column][row]
    // from here on.
    this.map = new TileMap(this.mapGrid.length, this.mapGrid[0].length, this.tileImage, 24, 24, 2);
    this.map.setTiles(this.mapGrid, this.mapGrid.length, this.mapGrid[0].length);
    this.map.tileWeights[0] = 3;
    this.map.tileWeights[1] = 3;
    this.map.tileWeights[2] = 3;
    this.map.tileWeights[3] = 3;
    this.map.tileWeights[4] = 3;
    this.map.tileWeights[5] = 3;
    this.map.tileWeights[6] = 3;
    this.map.tileWeights[7] = 3;
    this.map.tileWeights[8] = 1;this.map.tileWeights[9] = 2;
    this.map.tileWeights[10] = 2;this.map.tileWeights[11] = 2;
    
    int mapWidth = this.mapGrid.length * 24;
    int mapHeight = this.mapGrid[0].length * 24;
    // The visible area is the smaller of the whole map and the view in each axis.
    this.map.resize(Math.min(mapWidth, this.viewWidth), Math.min(mapHeight, this.viewHeight));
    // ShapeTable rows are per level: entries 2 and 3 give the exit cell, where an item of type 7
    // is placed and flagged on the map, and entries 0 and 1 give the start cell used below.
    byte c = ShapeTable.table[this.level][2];byte d = ShapeTable.table[this.level][3];
    items.addElement(new Item(c, d, 7));
    this.map.tiles[c][d] |= 0x2000;
    
    // From level index 4 onward, one extra random item of type 0 to 3 is hidden, never under the
    // exit.
    if (this.level > 3) {
      placeItem((byte)(Math.abs(rng.nextInt()) % 4), rng);
    }
    placeItem((byte)4, rng);
    placeItem((byte)5, rng);
    placeItem((byte)6, rng);
    
    // Start cell converted to quarter-cell units, four per tile.
    this.player.posX = (ShapeTable.table[this.level][0] * 4);
    this.player.posY = (ShapeTable.table[this.level][1] * 4);
    this.player.direction = DIRECTIONS[0];
    

    this.queuedKey = 0;heldKey = 0;
    resetPlayerFrame();
    
    System.gc();
    
    // Starting the tick clock here makes the first player step wait a full speed interval.
    this.lastTickTime = System.currentTimeMillis();
    
    this.showLevelTitle = true;
    
    this.spriteColumns = (this.monsterImage.getWidth() / 24);
    
    this.state = 6;
  }
  
  /**
   * Reads resource /map followed by the number: a byte, a second byte, then one int per cell. The
   * outer array index runs over the second byte, and everything later treats that index as the
   * column. On a read error the exception is only printed, so setupLevel goes on with whatever
   * mapGrid holds at that point.
   */
  private final void loadMap(Object owner, int number)
  {
    DataInputStream fp = null;
    byte c = 0;byte d = 0;
    try
    {
      fp = new DataInputStream(owner.getClass().getResourceAsStream(new StringBuffer().append("/map").append(number).toString()));
      c = fp.readByte();
      d = fp.readByte();
      this.mapGrid = new int[d][c];
      for (int y = 0; y < d; y++) {
        for (int x = 0; x < c; x++) {
          this.mapGrid[y][x] = fp.readInt();
        }
      }
    }
    catch (Exception e)
    {
      System.err.println(e);
    }
    try
    {
      fp.close();
    }
    catch (Exception e) {}
  }
  private int blinkFrame = -1;
  private Image playerImage;
  private int[] deathFrames;
  private int[][] frameTable;
  private int currentFrame;
  private Image itemImage;
  private Image bombImage;
  private Image explosionImage;
  private Image monsterImage;
  
  /**
   * Clears the power-up banner and all pending score popups, so nothing from the last level shows
   * during the next one.
   */
  private void resetPickupState()
  {
    this.lastPickupTime = 0L;
    this.popupText = "";
    this.scorePopups.removeAllElements();
  }
  
  private void closeMenuHelper()
  {
    // The menu opened on pause lists Continue, which comes back here through closeMenu.
    MainApp.game.menu.setup(5, 0, this.width, this.height, true);
  }
  
  /**
   * Shows the first down-facing frame and restarts the walk cycle.
   */
  private void resetPlayerFrame() {
    this.walkStep = 0;
    this.currentFrame = this.frameTable[0][0];
  }
  
  private int walkStep;
  private Image tileImage;
  private Image numbersImage;
  private Image xImage;
  
  /**
   * Picks random cells until one holds the block bit 0x800 and no item yet, then adds the item and
   * sets the item bit 0x2000 there. Items are therefore always hidden under blocks and never share
   * a cell, and the exit cell counts as taken.
   */
  private void placeItem(byte type, Random rng)
  {
    boolean done = false;
    while (!done)
    {
      int randomX = Math.abs(rng.nextInt()) % this.map.mapWidth;
      int randomY = Math.abs(rng.nextInt()) % this.map.mapHeight;
      if ((this.map.tiles[randomX][randomY] & 0x800) != 0)
      {
        boolean cancel = false;
        for (int a = 0; (a < this.items.size()) && (!cancel); a++)
        {
          Item item = (Item)this.items.elementAt(a);
          if ((item.col == randomX) && (item.row == randomY)) {
            cancel = true;
          }
        }
        if (!cancel)
        {
          this.items.addElement(new Item(randomX, randomY, type));
          this.map.tiles[randomX][randomY] |= 0x2000;
          done = true;
        }
      }
    }
  }
  
  /**
   * Creates a monster at the given cell, converted to quarter-cell units, and starts its step
   * clock. It begins moving along dirs[0], with dirs[1] recorded as prevDir, so the fallback
   * search in update treats that direction as the last resort.
   */
  private void spawnMonster(int type, int hp, int delay, int col, int row, Random rng)
  {
    Piece m = new Piece(type, hp, delay, rng);
    m.prevDir = m.dirs[1];
    m.dir = m.dirs[0];
    
    this.monsters.addElement(m);
    m.posX = (col * 4);
    m.posY = (row * 4);
    
    m.spawnTime = System.currentTimeMillis();
    





    // Any type 108 monster resets the shared monster bomb pool to one bomb and restarts the
    // 10-second drop timer.
    if (type == 108)
    {


      this.lastBombDrop = System.currentTimeMillis();
      this.bombStack.removeAllElements();
      this.bombStack.push(new Effect());
    }
  }
  
  // Movement steps indexed as down, up, left, right
  public static final int[][] DIRECTIONS = {
    { 0, 1 }, 
    { 0, -1 }, 
    { -1, 0 }, 
    { 1, 0 } };
  
  /**
   * One game tick. Splash timing comes first; then, only in play state 2, it handles player input,
   * explosions, bombs, monsters, player hazards and level progress, and ends with a full repaint.
   * The order matters, because fire cells set by bombs in this tick are seen by the monster and
   * player checks further down in the same tick.
   */
  public void update() {
    if (this.timerRunning)
    {
      // After 3 s, splash state 10 moves to 11, and state 11 hands control to the menu with state
      // 4.
      if (System.currentTimeMillis() - this.stateStartTime >= 3000L)
      {
        if (this.state == 11)
        {
          this.state = 4;
          this.timerRunning = false;
          this.active = false;
          this.visible = false;
          MainApp.game.menu.setup(5, 0, this.width, this.height, false);
          MainApp.game.currentScreen = MainApp.game.menu;
          MainApp.game.menu.visible = true;
          MainApp.game.menu.active = true;
        }
        else
        {
          this.state += 1;
          this.stateStartTime = System.currentTimeMillis();
          this.canvas.repaint();
          this.canvas.serviceRepaints();
        }
      }
      else if (System.currentTimeMillis() - this.stateStartTime >= this.frameInterval)
      {
        this.frameInterval += 200L;
        this.splashFrame = (((this.splashFrame + 1) % RAINBOW_COLORS.length == 0) ? 0 : this.splashFrame + 1);
        this.canvas.repaint();
        this.canvas.serviceRepaints();
      }
    }
    // The intro state only repaints here; paint runs the transition and switches to play.
    if (this.state == 6) {
      this.canvas.repaint(0, 0, this.width, this.height);
      this.canvas.serviceRepaints();
    }
    if (this.state != 2) { return;
    }
    
    // The player acts at most once per speed interval. A queued press wins over a held key and is
    // used up, while a held key repeats each interval.
    if ((System.currentTimeMillis() - this.lastTickTime >= this.player.speed) && (this.player.alive))
    {
      if (this.queuedKey != 0)
      {
        handleKey(this.queuedKey);
        this.queuedKey = 0;
      }
      else if (this.heldKey != 0)
      {
        handleKey(this.heldKey);
      }
      this.lastTickTime = System.currentTimeMillis();
    }
    for (int a = this.explosions.size() - 1; a >= 0; a--)
    {
      Sprite spr = (Sprite)this.explosions.elementAt(a);
      // power holds the powerLevel at the time of the blast. The effect ends after about
      // powerLevel+1 frames, and never before frame 3. At the end, fire and bomb bits are cleared
      // from the center, and fire bits are cleared along each arm.
      if ((spr.frame >= spr.power + 1) && (spr.frame > 2))
      {
        this.map.tiles[spr.posX][spr.posY] &= ~0x5000;
        for (int b = 0; b < 4; b++) {
          for (int c = 1; c <= spr.armLengths[b]; c++) {
            // This clears exactly the cells that explodeBomb marked, using the arm lengths stored
            // in armLengths.
            this.map.tiles[(spr.posX + DIRECTIONS[b][0] * c)][(spr.posY + DIRECTIONS[b][1] * c)] &= ~0x4000;
          }
        }
        this.explosions.removeElementAt(a);




      }
      else if (System.currentTimeMillis() - spr.timestamp >= 150L)
      {
        spr.frame += 1;
        spr.timestamp = System.currentTimeMillis();
      }
    }
    // chainCount restarts each tick, so the block bonus grows only across blasts in the same tick,
    // chained ones included.
    this.chainCount = 0;
    // remaining collects every bomb that did not go off on its own this tick; removeHitBombs then
    // sets off any of those that sit in fire.
    Vector remaining = new Vector();
    for (int a = this.activeBombs.size() - 1; a >= 0; a--)
    {
      Effect newBomb = (Effect)this.activeBombs.elementAt(a);
      // Blink timer: delay is a moving threshold, raised by 500 ms each time it is passed, so
      // stage flips between 0 and 1 every 500 ms after the first flip.
      if (System.currentTimeMillis() - newBomb.startTime >= newBomb.delay)
      {
        newBomb.stage = ((newBomb.stage + 1) % 2 == 0 ? 0 : 1);
        newBomb.delay += 500;
      }
      // An active bomb explodes once its fuse runs out, fuse being its length in ms.
      // Thrown bombs ignore the fuse and wait for the triggered flag instead.
      if (System.currentTimeMillis() - newBomb.startTime >= newBomb.fuse)
      {
        explodeBomb(newBomb);
        this.activeBombs.removeElementAt(a);
      }
      else {
        remaining.addElement(newBomb);
      }
    }
    for (int a = this.thrownBombs.size() - 1; a >= 0; a--)
    {
      Effect newBomb = (Effect)this.thrownBombs.elementAt(a);
      if (System.currentTimeMillis() - newBomb.startTime >= newBomb.delay)
      {
        newBomb.stage = ((newBomb.stage + 1) % 2 == 0 ? 0 : 1);
        newBomb.delay += 500;
      }
      if (newBomb.triggered)
      {
        explodeBomb(newBomb);
        this.thrownBombs.removeElementAt(a);
      }
      else {
        remaining.addElement(newBomb);
      }
    }
    removeHitBombs(remaining);
    this.killCount = 0;
    
    // Monsters are walked backwards so that removing a dead one does not skip the next.
    for (int cnt = this.monsters.size() - 1; cnt >= 0; cnt--)
    {
      Piece m = (Piece)this.monsters.elementAt(cnt);
      // sc, sr is the cell holding the monster's top-left corner, and ec, er is the cell it
      // overlaps on the far side; when the position is a multiple of 4 they are the same cell.
      // Example: posX 9 gives sc 2 and ec (9 + 4) / 4 = 3.
      int sc = m.posX / 4;int sr = m.posY / 4;
      int ec = m.posX % 4 == 0 ? sc : (m.posX + 4) / 4;
      int er = m.posY % 4 == 0 ? sr : (m.posY + 4) / 4;
      // Only a monster in normal state 1 takes a hit, so one that is stunned, dying or a triggered
      // 122 ignores fire.
      if ((anyCellHasFlag(this.map.tiles, sc, sr, ec, er, 16384)) && (m.state == 1))
      {
        // Types 120 and 121 are never harmed, and 122 reacts by going to state 3 with frame 1
        // instead of losing hits.
        if ((m.type != 120) && (m.type != 121) && (m.type != 122))
        {
          this.killCount = ((byte)(this.killCount + 1));
          m.hitsLeft -= 1;
          // At zero hits the monster enters dying state 0; otherwise it is stunned in state 2 for
          // 250 ms.
          if (m.hitsLeft == 0)
          {
            m.state = 0;
            m.frame = 1;
          }
          else
          {
            m.state = 2;
          }
        }
        else if (m.type == 122)
        {
          m.frame = 1;
          m.state = 3;
        }
        m.lastTick = System.currentTimeMillis();
      }
      else if ((System.currentTimeMillis() - m.spawnTime >= m.delay) && ((m.state == 1) || (m.state == 3)))
      {


        switch (m.type)
        {
        // Type 112 heads for the player. Its first choice is the axis with the larger cell
        // distance and its second the other axis, and an axis with zero distance yields -1, which
        // moveMonster refuses. Example: diffX -3 and diffY 1 give dirs left (2) then down (0).
        case 112:  int diffX = this.player.posX / 4 - m.posX / 4;
          int diffY = this.player.posY / 4 - m.posY / 4;
          byte yD = -1;byte xD = -1;
          if (diffY < 0) {
            yD = 1;
          } else if (diffY > 0) {
            yD = 0;
          }
          if (diffX < 0) {
            xD = 2;
          } else if (diffX > 0) {
            xD = 3;
          }
          if (diffX < 0) {
            diffX = -diffX;
          }
          if (diffY < 0) {
            diffY = -diffY;
          }
          if (diffX > diffY)
          {
            m.dirs[0] = xD;
            m.dirs[1] = yD;
            m.dirs[2] = -1;
            m.dirs[3] = -1;
          }
          else
          {
            m.dirs[0] = yD;
            m.dirs[1] = xD;
            m.dirs[2] = -1;
            m.dirs[3] = -1;
          }
          m.dir = m.dirs[0];
          break;
        // The blocker types do not walk; setting every direction to -1 makes every move attempt
        // fail.
        case 120: case 121: case 122: 
          m.dirs[0] = -1;
          m.dirs[1] = -1;
          m.dirs[2] = -1;
          m.dirs[3] = -1;
          m.dir = -1;
        }
        
        int lastResort = -1;byte found = 0;
        switch (m.type)
        {
        case 120: 
        case 121: 
          m.frame = 0;
          break;
        case 122: 
          // A triggered 122 shows frame 2 once 500 ms have passed since it was hit, and frame 0
          // again after it returns to state 1.
          if ((m.state == 3) && (System.currentTimeMillis() - m.lastTick >= 500L)) {
            m.frame = 2;
          } else if (m.state == 1)
            m.frame = 0;
          break;
        default: 
          // Other types alternate between frames 0 and 1 on every step.
          m.frame = ((m.frame + 1) % 2 == 0 ? 0 : 1);
        }
        // If the current heading is blocked, the other dirs are tried in order, skipping prevDir;
        // prevDir is used only when nothing else moves.
        if (!moveMonster(m, m.dir))
        {
          for (int a = 0; (a < m.dirs.length) && (found == 0); a++)
          {
            if (m.prevDir == m.dirs[a]) {
              lastResort = m.dirs[a];

            }
            else if (moveMonster(m, m.dirs[a]))
            {
              found = 1; break;
            }
          }
          if (found == 0) {
            moveMonster(m, lastResort);
          }
        }
        m.spawnTime = System.currentTimeMillis();
      }
      // Stun ends after 250 ms and a triggered 122 resets after 5 s; both return to state 1.
      if (((m.state == 2) && (System.currentTimeMillis() - m.lastTick >= 250L)) || ((m.state == 3) && (System.currentTimeMillis() - m.lastTick >= 5000L))) {
        m.state = 1;
      }
      // Contact kills only if the monster still has hits left and is not one of the blocker types
      // 120 to 122.
      if ((!this.player.invulnerable) && (m.hitsLeft > 0) && 

        (this.player.alive) && (rectsOverlap(m.posX, m.posY, this.player.posX, this.player.posY)) && (m.type < 120)) {
        killPlayer();
      }
      // Dying monsters advance one frame every 500 ms starting from 1 and are removed at frame 4,
      // so the death takes about 1.5 s.
      if (m.state == 0) {
        if (m.frame >= 4)
          this.monsters.removeElementAt(cnt); else {
          if (System.currentTimeMillis() - m.lastTick >= 500L)
          {
            m.frame += 1;
            m.lastTick = System.currentTimeMillis();
          }
        }
      }
      // A type 108 drops a bomb on its top-left cell only when that cell is exactly bare floor
      // 256, so it never lands on a bomb, item or fire cell.
      if ((System.currentTimeMillis() - this.lastBombDrop >= 10000L) && (m.type == 108))
      {
        this.lastBombDrop = System.currentTimeMillis();
        if ((this.map.tiles[sc][sr] == 256) && (!this.bombStack.isEmpty()))
        {
          Effect bomb = (Effect)this.bombStack.pop();
          bomb.reset(sc, sr, 5000, 2);
          this.activeBombs.addElement(bomb);
          this.map.tiles[sc][sr] |= 0x1000;
          this.map.drawCell(sc, sr);
        }
      }
    }
    // Same two-cell footprint as for monsters; standing in any fire cell kills the player unless
    // invulnerable.
    int fb1X = this.player.posX / 4;int fb1Y = this.player.posY / 4;
    int fb2X = this.player.posX % 4 == 0 ? fb1X : (this.player.posX + 4) / 4;
    int fb2Y = this.player.posY % 4 == 0 ? fb1Y : (this.player.posY + 4) / 4;
    if ((!this.player.invulnerable) && (this.player.alive) && (anyCellHasFlag(this.map.tiles, fb1X, fb1Y, fb2X, fb2Y, 16384)))
    {
      killPlayer();
    }
    // After death, deathStep runs from 0 to 9, one per tick, and plays the death frames
    // deathFrames[deathStep/3]. At 9 the player respawns at the level start. On the last life the
    // game ends instead.
    if (!this.player.alive)
    {
      // Checked before deathStep, so with one life left the death frames are skipped.
      if (this.player.lifeCount == 1)
      {
        this.state = 4;
        this.canvas.resetScreen();
        showMessage("GAME OVER");
      }
      else if (this.deathStep == 9)
      {
        this.player.posX = (ShapeTable.table[this.level][0] * 4);
        this.player.posY = (ShapeTable.table[this.level][1] * 4);
        this.player.direction = DIRECTIONS[0];
        this.player.lifeCount -= 1;
        this.player.reset();
        resetPlayerFrame();
      }
      else
      {
        this.currentFrame = this.deathFrames[(this.deathStep / 3)];
        this.deathStep += 1;
      }
    }
    else if (this.player.invulnerable)
    {
      // Invulnerability lasts 5 s. Meanwhile blinkFrame cycles 0 to 4 and paint draws the player
      // only on 0, so it shows in one update out of five.
      if (System.currentTimeMillis() - this.player.invulnerableStart >= 5000L)
      {
        this.player.invulnerable = false;
        this.blinkFrame = -1;
      }
      else {
        this.blinkFrame = (this.blinkFrame > 3 ? 0 : this.blinkFrame + 1);
      }
    } else { if (this.levelWon)
      {
        this.level += 1;
        soundManager.playTone("gameWin", false);
        
        if (this.level == levelCount)
        {
          this.level = -1;
          this.state = 4;
          this.canvas.resetScreen();
          showMessage("END GAME");
        }
        else
        {
          setupLevel();
        }
      }
      
    }
    
    this.canvas.repaint(0, 0, this.width, this.height);
    this.canvas.serviceRepaints();
  }
  
  /**
   * Tries one quarter-cell step. It fails if any covered cell has a bit from mask 3839, which
   * includes the block bit 0x800 but not floor 256, bombs, items or fire, if a blocker monster
   * stands across that axis, or if a bomb blocks. On success the player moves, and items in the up
   * to four covered cells are collected.
   */
  private boolean tryMovePlayer(int[] dir, int dirIndex)
  {
    int posX = this.player.posX + dir[0];
    int posY = this.player.posY + dir[1];
    int fb1X = posX / 4;int fb1Y = posY / 4;
    int fb2X = posX % 4 == 0 ? fb1X : (posX + 4) / 4;
    int fb2Y = posY % 4 == 0 ? fb1Y : (posY + 4) / 4;
    if (anyCellHasFlag(this.map.tiles, fb1X, fb1Y, fb2X, fb2Y, 3839)) {
      return false;
    }
    for (int a = 0; a < this.monsters.size(); a++)
    {
      Piece m = (Piece)this.monsters.elementAt(a);
      if (rectsOverlap(posX, posY, m.posX, m.posY)) {
        // Type 122 blocks only while in state 1, 120 blocks left and right steps, and 121 blocks
        // up and down steps; other monsters do not block here, and contact with them is handled in
        // update.
        switch (m.type)
        {
        case 122: 
          if (m.state == 1) {
            return false;
          }
          break;
        case 120: 
          if ((dirIndex == 2) || (dirIndex == 3)) return false;
          break;
        case 121: 
          if ((dirIndex == 0) || (dirIndex == 1)) { return false;
          }
          break;
        }
      }
    }
    // A bomb whose active flag is set does not block. The flag is cleared on the first test where
    // the new position no longer overlaps it, and from then on the bomb blocks, which lets the
    // player leave a bomb it is standing on.
    for (int a = 0; a < this.activeBombs.size(); a++)
    {
      Effect newBomb = (Effect)this.activeBombs.elementAt(a);
      if ((!newBomb.active) && (rectsOverlap(posX, posY, newBomb.col * 4, newBomb.row * 4))) {
        return false;
      }
      if ((newBomb.active) && (!rectsOverlap(posX, posY, newBomb.col * 4, newBomb.row * 4))) {
        newBomb.active = false;
      }
    }
    for (int a = 0; a < this.thrownBombs.size(); a++)
    {
      Effect newBomb = (Effect)this.thrownBombs.elementAt(a);
      if ((!newBomb.active) && (rectsOverlap(posX, posY, newBomb.col * 4, newBomb.row * 4))) {
        return false;
      }
      if ((newBomb.active) && (!rectsOverlap(posX, posY, newBomb.col * 4, newBomb.row * 4))) {
        newBomb.active = false;
      }
    }
    this.player.posX = posX;
    this.player.posY = posY;
    
    // Off a cell boundary the player covers two cells per axis; on a boundary the four calls test
    // the same cell again, but repeats change nothing because a collected power-up is removed and
    // the exit is guarded by levelWon.
    collectItem(fb1X, fb1Y);
    collectItem(fb2X, fb1Y);
    collectItem(fb1X, fb2Y);
    collectItem(fb2X, fb2Y);
    

    return true;
  }
  
  private void collectItem(int targetX, int targetY)
  {
    for (int a = this.items.size() - 1; a >= 0; a--)
    {
      Item item = (Item)this.items.elementAt(a);
      if ((item.col == targetX) && (item.row == targetY))
      {
        // The exit item is not removed, so levelWon stays set until update advances the level. Its
        // 500 is scored once, on the first of the corners that reaches it.
        if (item.type == 7) {
          this.score += this.levelWon ? 0L : 500L;
          this.levelWon = true;

        }
        else
        {
          // A power-up is removed from the list, the item bit is cleared from its cell, the cell
          // is redrawn, and 100 times the level factor is scored.
          this.player.applyPowerUp(item.type);
          this.lastPickupTime = System.currentTimeMillis();
          

          this.popupText = this.player.lastPowerUp;
          
          spawnScorePopup(100, item.col * 4, item.row * 4);
          

          this.items.removeElementAt(a);
          this.map.tiles[targetX][targetY] &= ~0x2000;
          this.map.drawCell(targetX, targetY);
          
          soundManager.playTone("pickUp", false);
        }
      }
    }
  }
  
  /**
   * Drops one bomb from the player's pool at the cell the player mostly covers, only if the pool
   * is not empty and that cell is exactly bare floor 256.
   */
  private void dropBombAtPlayer()
  {
    if (this.player.effects.size() > 0)
    {
      int bc = this.player.posX / 4;
      int br = this.player.posY / 4;
      
      // Snap to whichever cell the player mostly covers
      bc = ((bc + 1) * 4 - this.player.posX < 4 - ((bc + 1) * 4 - this.player.posX) ? bc + 1 : bc);
      
      // Example: posY 11 gives br 2, then 12 - 11 = 1 is less than 3, so br becomes 3; posY 10 is
      // a tie and stays in cell 2.
      br = ((br + 1) * 4 - this.player.posY < 4 - ((br + 1) * 4 - this.player.posY) ? br + 1 : br);
      if (this.map.tiles[bc][br] == 256)
      {
        Effect bomb = (Effect)this.player.effects.pop();
        bomb.reset(bc, br, 5000, 0);
        this.activeBombs.addElement(bomb);
        this.map.tiles[bc][br] |= 0x1000;
        this.map.drawCell(bc, br);
      }
    }
  }
  
  /**
   * A shield absorbs one hit: it is used up and power-up 1 is applied instead of dying. Otherwise
   * the death sound plays, every remote bomb goes off at once, and the death animation starts from
   * step 0.
   */
  private void killPlayer()
  {
    if (this.player.shielded)
    {
      this.player.shielded = false;
      this.player.applyPowerUp(1);
    }
    else
    {
      soundManager.playTone("playerDie", false);
      

      for (int a = this.thrownBombs.size() - 1; a >= 0; a--)
      {
        Effect bomb = (Effect)this.thrownBombs.elementAt(a);
        
        explodeBomb(bomb);
        this.thrownBombs.removeElementAt(a);
      }
      this.player.alive = false;
      this.deathStep = 0;
    }
  }
  
  public void triggerRemoteBoom()
  {
    if (this.player.shieldCracker)
    {
      if (this.activeBombs.size() > 0)
      {
        // Only the most recently placed bomb is turned into a remote bomb, and isProtected is set
        // so it is recognised later as being in thrownBombs.
        Effect newBomb = (Effect)this.activeBombs.elementAt(this.activeBombs.size() - 1);
        newBomb.isProtected = true;
        this.thrownBombs.addElement(newBomb);
        this.activeBombs.removeElementAt(this.activeBombs.size() - 1);
      }
    }
  }
  
  /**
   * Only the oldest remote bomb, at index 0, is flagged; update explodes it on the next tick, and
   * its fire can then set off others through removeHitBombs.
   */
  public void detonateBombs()
  {
    if (this.player.shieldCracker)
    {
      if (this.thrownBombs.size() > 0)
      {
        Effect newBomb = (Effect)this.thrownBombs.elementAt(0);
        newBomb.triggered = true;
      }
    }
  }
  
  /**
   * Handles one player tick of input. Game-key states from the canvas and numeric key codes both
   * count, and a bomb can be dropped in the same tick as a move. Direction checks run in the order
   * down, up, left, right, and the two remote-bomb keys are read only when no direction was
   * chosen.
   */
  private void handleKey(int key) {
    this.queuedKey = 0;
    boolean gameKeyHeld = (this.canvas.getKeyStates() & 0x166) != 0;
    byte dirIndex = -1;
    int keyStates = this.canvas.getKeyStates();
    if ((key == Canvas.KEY_NUM0) || (key == -6)) {
      openMenu();
    }
    if ((((gameKeyHeld) && ((keyStates & MainCanvas.FIRE_PRESSED) != 0)) || (key == Canvas.KEY_NUM5))) {
      dropBombAtPlayer();
    }
    if ((((gameKeyHeld) && ((keyStates & MainCanvas.DOWN_PRESSED) != 0)) || (key == Canvas.KEY_NUM8))) {
      dirIndex = 0;
    }
    else if ((((gameKeyHeld) && ((keyStates & MainCanvas.UP_PRESSED) != 0)) || (key == Canvas.KEY_NUM2))) {
      dirIndex = 1;
    }
    else if ((((gameKeyHeld) && ((keyStates & MainCanvas.LEFT_PRESSED) != 0)) || (key == Canvas.KEY_NUM4))) {
      dirIndex = 2;
    }
    else if ((((gameKeyHeld) && ((keyStates & MainCanvas.RIGHT_PRESSED) != 0)) || (key == Canvas.KEY_NUM6))) {
      dirIndex = 3;
    }
    else if ((((gameKeyHeld) && ((keyStates & 0xC) != 0)) || (key == Canvas.KEY_POUND)))
    {
      System.out.println("Remote Boom");
      triggerRemoteBoom();
    }
    else if ((((gameKeyHeld) && ((keyStates & 0xB) != 0)) || (key == Canvas.KEY_STAR)))
    {
      System.out.println("Detonate");
      detonateBombs();
    }
    if (dirIndex != -1)
    {
      // If the new direction is blocked, the move falls back to the current facing, and the blocker
      // monsters then check that facing's axis: 0 for a vertical step, 2 for a horizontal one. The
      // animation only advances when the fallback also fails.
      if (tryMovePlayer(DIRECTIONS[dirIndex], dirIndex))
      {
        this.walkStep = ((this.walkStep + 1) % 4 == 0 ? 0 : this.walkStep + 1);
        this.player.direction = DIRECTIONS[dirIndex];
        this.currentFrame = this.frameTable[dirIndex][this.walkStep];

      }
      else if (!tryMovePlayer(this.player.direction, this.player.direction[0] == 0 ? 0 : 2))
      {
        this.walkStep = ((this.walkStep + 1) % 4 == 0 ? 0 : this.walkStep + 1);
        this.currentFrame = this.frameTable[dirIndex][this.walkStep];
      }
    }
  }
  
  /**
   * Only releasing the key that is held stops the repeat, so letting go of an older key after a
   * newer press changes nothing.
   */
  public void keyReleased(int key)
  {
    if (key == this.heldKey) {
      this.heldKey = 0;
    }
  }
  
  /**
   * A press replaces any held key and is also queued, so update handles it on the next player
   * tick.
   */
  public void keyPressed(int key)
  {
    this.heldKey = key;
    this.queuedKey = this.heldKey;
  }
  
  /**
   * Moves the monster one quarter cell in the given direction if the terrain allows its type and
   * no blocker monster is in the way, saving the old heading in prevDir when it turns. Direction
   * -1 always fails.
   */
  private boolean moveMonster(Piece m, int dir)
  {
    if (dir == -1) return false;
    int sx = m.posX + DIRECTIONS[dir][0];
    int sy = m.posY + DIRECTIONS[dir][1];
    if (!canMonsterEnter(this.map.tiles, m, sx, sy)) return false;
    for (int a = 0; a < this.monsters.size(); a++)
    {
      Piece spr = (Piece)this.monsters.elementAt(a);
      if (rectsOverlap(sx, sy, spr.posX, spr.posY))
      {
        switch (spr.type)
        {
        case 122: 
          if (spr.state == 1) {
            return false;
          }
          break;
        case 120: 
          if ((dir == 2) || (dir == 3))
            return false;
          break;
        case 121: 
          if ((dir == 0) || (dir == 1)) {
            return false;
          }
          break;
        }
      }
    }
    if (m.dir != dir) {
      m.prevDir = m.dir;
    }
    m.dir = dir;
    m.posX = sx;
    m.posY = sy;
    return true;
  }
  
  /**
   * Terrain rules per type. Types 100, 112 and 116 need every covered cell to be exactly floor
   * 256. Type 104 uses mask 5887, which leaves out the block bit 0x800 so it passes through blocks
   * but holds the bomb bit 0x1000. Type 108 uses the player's mask 3839. Any other type cannot
   * move.
   */
  private static final boolean canMonsterEnter(int[][] map, Piece m, int x, int y)
  {
    int fb1X = x / 4;int fb1Y = y / 4;
    int fb2X = x % 4 == 0 ? fb1X : (x + 4) / 4;
    int fb2Y = y % 4 == 0 ? fb1Y : (y + 4) / 4;
    switch (m.type)
    {
    case 100: case 112: case 116: 
      return cellsEqual(map, fb1X, fb1Y, fb2X, fb2Y, 256);
    case 104: 
      return !anyCellHasFlag(map, fb1X, fb1Y, fb2X, fb2Y, 5887);
    case 108: 
      return !anyCellHasFlag(map, fb1X, fb1Y, fb2X, fb2Y, 3839);
    }
    return false;
  }
  
  /**
   * True only if all four corner cells equal num; on a boundary position the corners repeat, so
   * fewer distinct cells are tested.
   */
  private static final boolean cellsEqual(int[][] map, int fb1X, int fb1Y, int fb2X, int fb2Y, int num)
  {
    return (map[fb1X][fb1Y] == num) && (map[fb2X][fb1Y] == num) && (map[fb1X][fb2Y] == num) && (map[fb2X][fb2Y] == num);
  }
  
  /**
   * True if any of the four corner cells has any of the given bits set.
   */
  private static final boolean anyCellHasFlag(int[][] map, int fb1X, int fb1Y, int fb2X, int fb2Y, int bits)
  {
    return ((map[fb1X][fb1Y] & bits) != 0) || ((map[fb2X][fb1Y] & bits) != 0) || ((map[fb1X][fb2Y] & bits) != 0) || ((map[fb2X][fb2Y] & bits) != 0);
  }
  
  // Sets off every waiting bomb that lies in a burning cell, repeating until the chain stops
  private void removeHitBombs(Vector bombs)
  {
    boolean tmp = false;
    for (int a = bombs.size() - 1; a >= 0; a--)
    {
      Effect bomb = (Effect)bombs.elementAt(a);
      if ((this.map.tiles[bomb.col][bomb.row] & 0x4000) != 0)
      {
        bombs.removeElementAt(a);
        // isProtected marks a bomb that was moved to thrownBombs, so it tells which list the
        // bomb has to be removed from.
        if (bomb.isProtected) {
          this.thrownBombs.removeElement(bomb);
        }
        else {
          this.activeBombs.removeElement(bomb);
        }
        tmp = true;
        explodeBomb(bomb);
      }
    }
    // Another pass is needed because a bomb exploding later in the backward loop may set fire
    // under bombs already passed over.
    if (tmp) {
      removeHitBombs(bombs);
    }
  }
  
  private void explodeBomb(Effect bomb) {
    boolean tmp = false;
    // The new Sprite records the centre cell, the owner, and the player's current powerLevel as
    // power, and that powerLevel also sets the arm length for monster bombs.
    Sprite explo = new Sprite();
    this.killCount = 0;
    
    this.map.tiles[bomb.col][bomb.row] |= 0x4000;
    
    // The bomb goes back to its owner's pool here. owner 0 means the player's stack, anything
    // else means the monster's bombStack. The same object is reused, and reset() reinitialises it
    // when it is placed again.
    bomb.isProtected = false;
    if (bomb.owner == 0) {
      this.player.effects.push(bomb);
    } else {
      this.bombStack.push(bomb);
    }
    explo.timestamp = System.currentTimeMillis();
    explo.posX = bomb.col;
    explo.posY = bomb.row;
    explo.owner = bomb.owner;
    explo.power = this.player.powerLevel;
    explo.frame = 0;
    explo.health = 0;
    

    // Example: with powerLevel 2 and a block two cells to the right, the right arm is 2 long with
    // brokeBlock set; with a cell holding a 0x26FF bit right next to the bomb, the arm is 0.
    int chain = 0;int a;
    // Each arm walks outward up to powerLevel cells. A block is destroyed and ends the arm
    // including that cell. Another bomb has its bomb bit swapped for fire and ends the arm there,
    // and removeHitBombs later sets it off. A cell with a bit from 0x26FF, which includes the item
    // bit 0x2000, ends the arm before that cell.
    for (a = 0; a < 4; a++) {
      tmp = false;
      for (int b = 1; (b <= this.player.powerLevel) && (!tmp); b++) {
        int x = bomb.col + DIRECTIONS[a][0] * b;
        int y = bomb.row + DIRECTIONS[a][1] * b;
        explo.brokeBlock[a] = false;
        
        if ((this.map.tiles[x][y] & 0x800) != 0)
        {
          this.chainCount = ((byte)(this.chainCount + 1));
          if (bomb.owner == 0) {
            // Block bonus: 10 times the running chainCount, so the third block broken this tick
            // scores 30 before the level factor.
            spawnScorePopup(10 * this.chainCount, x * 4, y * 4);
          }
          this.map.tiles[x][y] &= ~0x800;
          this.map.tiles[x][y] |= 0x4000;
          
          tmp = true;
          chain = b;
          explo.brokeBlock[a] = true;
          this.map.drawCell(x, y);

        }
        else if ((this.map.tiles[x][y] & 0x1000) != 0)
        {
          this.map.tiles[x][y] &= ~0x1000;
          this.map.tiles[x][y] |= 0x4000;
          
          tmp = true;
          chain = b;
          this.map.drawCell(x, y);
        }
        else if ((this.map.tiles[x][y] & 0x26FF) != 0)
        {
          tmp = true;
          chain = b - 1;
        }
        else {
          // An open cell catches fire. A monster there only triggers a score popup here, and the
          // hit itself is applied by update through the fire bit. Blocker 122 in state 1 ends the
          // arm, 120 ends horizontal arms and 121 ends vertical ones.
          for (int c = 0; c < this.monsters.size(); c++) {
            Piece m = (Piece)this.monsters.elementAt(c);

            if (rectsOverlap(x * 4, y * 4, m.posX, m.posY)) {
              switch (m.type) {
              case 122: 
                if (m.state == 1) tmp = true;
                chain = b;
                break;
              case 120: 
                if ((a == 2) || (a == 3)) {
                  tmp = true;
                }
                chain = b;
                break;
              case 121: 
                if ((a == 0) || (a == 1)) {
                  tmp = true;
                }
                chain = b;
                break;
              default: 
                this.killCount = ((byte)(this.killCount + 1));
                if (bomb.owner == 0) {
                  spawnScorePopup(200 * this.killCount, m.posX, m.posY);
                }
                break;
              }
            }
          }
          this.map.tiles[x][y] |= 0x4000;
          
          this.map.drawCell(x, y);
        }
      }
      // If an arm was never stopped, it reaches its full powerLevel. armLengths drive both drawing
      // and the later clearing of the fire bits in update.
      explo.armLengths[a] = (tmp ? chain : this.player.powerLevel);
    }
    this.explosions.addElement(explo);
    soundManager.playTone("explode", true);
  }
  
  /**
   * Adds amount scaled by (100 + 10 per level index) percent to the score and shows the scaled
   * number, with integer division rounding down. Example: 10 on level index 3 gives 10 * 130 / 100
   * = 13.
   */
  private void spawnScorePopup(int amount, int x, int y)
  {
    int total = amount * (100 + this.level * 10) / 100;
    this.score += total;
    this.scorePopups.addElement(new ScorePopup(String.valueOf(total), x, y, 10));
  }
  
  private int splashFrame = 0;
  /**
   * Seven RGB colors cycled through the splash stripes.
   */
  private static final int[] RAINBOW_COLORS = { 16773874, 16769505, 16764108, 16758711, 16752543, 16731983, 16711680 };
  
  /**
   * Draws according to state: play and intro draw the world and status bar, 10 draws the
   * rainbow-striped logo, and 11 draws the splash image with the version text.
   */
  public void paint(Graphics g)
  {
    if ((this.state == 2) || (this.state == 6))
    {
      g.setFont(this.font);
      g.setColor(this.backgroundColor);
      g.fillRect(0, 0, this.width, this.height);
      
      if (this.showLevelTitle)
      {
        // The level text uses the 1-based number, and the last level index shows Final Level
        // instead.
        TileDrawer.drawCenteredText(g, 0, levelCount > this.level + 1 ? new StringBuffer().append("Level ").append(this.level + 1).toString() : "Final Level", this.width, this.height);
        


        this.showLevelTitle = false;
      }
      // The camera centres the player in pixels (six per quarter cell), is pulled back so it does
      // not pass the far map edge, and is then clamped at 0. Example: posX 40 and a 192-pixel view
      // give 240 - 96 = 144.
      int camX = 24 * this.player.posX / 4 - this.viewWidth / 2;
      int camY = 24 * this.player.posY / 4 - this.viewHeight / 2;
      if (this.map.mapHeight * 24 - camY < this.viewRows * 24) {
        camY = this.map.mapHeight * 24 - this.viewRows * 24;
      }
      if (this.map.mapWidth * 24 - camX < this.viewCols * 24) {
        camX = this.map.mapWidth * 24 - this.viewCols * 24;
      }
      
      camX = camX < 0 ? 0 : camX;
      camY = camY < 0 ? 0 : camY;
      



      this.map.setCamera(camX, camY);
      this.map.paint(g, 0, 0);
      


      // Centre frames 0 to 2 play first, and arm cell b lags b steps behind, so the fire spreads
      // outward one cell per 150 ms step. Arms that broke a block use frames 3 to 5 of the sheet.
      for (int i = this.explosions.size() - 1; i >= 0; i--)
      {
        Sprite spr = (Sprite)this.explosions.elementAt(i);
        
        int x = this.map.toScreenX(spr.posX, 1);
        int y = this.map.toScreenY(spr.posY, 1);
        
        if ((spr.frame < 3) && (spr.frame >= 0))
        {
          TileDrawer.drawTile(g, this.explosionImage, x, y, spr.frame, 0, 24, 24);
        }
        for (int a = 0; a < 4; a++) {
          for (int b = 1; b <= spr.armLengths[a]; b++)
          {
            x = this.map.toScreenX(spr.posX + DIRECTIONS[a][0] * b, 1);
            y = this.map.toScreenY(spr.posY + DIRECTIONS[a][1] * b, 1);
            int peek = spr.frame - b;
            if ((peek < 3) && (peek >= 0))
            {
              int frame = spr.brokeBlock[a] ? 3 : 0;
              TileDrawer.drawTile(g, this.explosionImage, x, y, peek + frame, 0, 24, 24);
            }
          }
        }
      }
      for (int cnt = 0; cnt < this.items.size(); cnt++)
      {
        Item e = (Item)this.items.elementAt(cnt);
        int x = this.map.toScreenX(e.col, 1);
        int y = this.map.toScreenY(e.row, 1);
        
        // An item is drawn only once the block over it is gone.
        if ((this.map.tiles[e.col][e.row] & 0x800) == 0) {
          TileDrawer.drawTile(g, this.itemImage, x, y, e.type, 0, 24, 24);
        }
      } if ((!this.player.invulnerable) || (this.blinkFrame == 0))
      {
        int x = this.map.toScreenX(this.player.posX, 4);
        int y = this.map.toScreenY(this.player.posY, 4);
        TileDrawer.drawTile(g, this.playerImage, x, y, this.currentFrame, 0, 24, 24);
      }
      
      for (int cnt = 0; cnt < this.monsters.size(); cnt++)
      {
        Piece m = (Piece)this.monsters.elementAt(cnt);
        int x = this.map.toScreenX(m.posX, 4);
        int y = this.map.toScreenY(m.posY, 4);
        g.setColor(255, 0, 0);
        
        // The sprite index is type - 100 plus the frame, capped at 3, wrapped onto rows of
        // spriteColumns. Example: type 104 with frame 1 gives 5, which with 4 columns is column 1,
        // row 1.
        int set = m.type - 100 + (m.frame > 3 ? 3 : m.frame);
        int col = set % this.spriteColumns;
        int row = set / this.spriteColumns;
        TileDrawer.drawTile(g, this.monsterImage, x, y, col, row, 24, 24);
      }
      
      // Each popup shows for 10 paints, yellow while life is above 5 and white after that, aligned
      // to the right and bottom of the cell at its position.
      for (int a = this.scorePopups.size() - 1; a >= 0; a--)
      {
        ScorePopup text = (ScorePopup)this.scorePopups.elementAt(a);
        if (text.life > 0)
        {
          if (text.life > 5) {
            g.setColor(255, 255, 0);
          }
          else {
            g.setColor(255, 255, 255);
          }
          String str = text.text;
          g.drawString(str, this.map.toScreenX(text.x, 4) + 24 - this.font.stringWidth(str), this.map.toScreenY(text.y, 4) + 24 - this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
          


          text.life -= 1;
        }
        else {
          this.scorePopups.removeElementAt(a);
        }
      }
      g.setColor(255, 255, 0);
      int y;
      // Fused bombs use sheet frames 2 and 3 and remote bombs frames 0 and 1, chosen by the
      // blinking stage.
      int x; for (int a = 0; a < this.activeBombs.size(); a++)
      {
        Effect effect = (Effect)this.activeBombs.elementAt(a);
        x = this.map.toScreenX(effect.col, 1);
        y = this.map.toScreenY(effect.row, 1);
        TileDrawer.drawTile(g, this.bombImage, x, y, 2 + effect.stage, 0, 24, 24);
      }
      for (int a = 0; a < this.thrownBombs.size(); a++)
      {
        Effect effect = (Effect)this.thrownBombs.elementAt(a);
        x = this.map.toScreenX(effect.col, 1);
        y = this.map.toScreenY(effect.row, 1);
        
        TileDrawer.drawTile(g, this.bombImage, x, y, effect.stage, 0, 24, 24);
      }
      Piece m;
      // Blocker monsters are drawn again after the bombs, on row 0 of the sheet at type - 100 plus
      // frame, so they show above bombs.
      for (int a = 0; a < this.monsters.size(); a++)
      {
        m = (Piece)this.monsters.elementAt(a);
        if ((m.type == 120) || (m.type == 121) || (m.type == 122)) {
          x = this.map.toScreenX(m.posX, 4);
          y = this.map.toScreenY(m.posY, 4);
          int frame = m.type - 100 + m.frame;
          TileDrawer.drawTile(g, this.monsterImage, x, y, frame, 0, 24, 24);
        }
      }
      y = this.height - 24;
      int barY = y;
      
      // For 10 s after a pickup, the power-up text is drawn one row above the status bar, twice
      // and one pixel apart to give a shadow.
      if (System.currentTimeMillis() - this.lastPickupTime <= 10000L)
      {
        this.needsRedraw = true;
        g.setColor(255, 0, 0);
        g.drawString(this.popupText, this.width / 2 + 1, y - 24 + 1, Graphics.TOP | Graphics.HCENTER);
        

        g.setColor(255, 255, 0);
        g.drawString(this.popupText, this.width / 2, y - 24, Graphics.TOP | Graphics.HCENTER);
      }
      


      // The intro switches to play only when the transition reports it has finished.
      if (this.state == 6) {
        if (TileDrawer.runTransition(g))
        {
          this.state = 2;
          this.needsRedraw = true;
        }
      }
      // The status bar shows a player icon, the x image and the life count at the left, and the
      // score right-aligned; numbersImage holds ten digit frames side by side, and lifeCount is
      // used directly as the frame index.
      int xOffset = this.playerImage.getWidth() / 15;
      
      x = 2;
      g.setColor(this.backgroundColor);
      g.fillRect(0, y - 1, this.viewWidth - 1, this.viewHeight - 1);
      TileDrawer.drawTile(g, this.playerImage, x, y, this.frameTable[0][0], 0, 24, 24);
      

      x += xOffset + x;y = (y + 12 - this.numbersImage.getHeight() / 2);
      g.drawImage(this.xImage, x, y, Graphics.TOP | Graphics.LEFT);
      TileDrawer.drawTile(g, this.numbersImage, x + this.xImage.getWidth() + 2, y, this.player.lifeCount, 0, this.numbersImage.getWidth() / 10, this.numbersImage.getHeight());
      


      String num = String.valueOf(this.score);
      // Example: a score of 120 with 8-pixel digits starts 24 pixels from the right edge of the
      // view.
      x = this.viewWidth - this.numbersImage.getWidth() / 10 * num.length();
      for (int cnt = 0; cnt < num.length(); cnt++)
      {
        int digit = num.charAt(cnt) - '0';
        TileDrawer.drawTile(g, this.numbersImage, x, y, digit, 0, this.numbersImage.getWidth() / 10, this.numbersImage.getHeight());
        

        x += this.numbersImage.getWidth() / 10;
      }
      // Two borders: one around the play area and one around the status bar.
      g.setColor(this.borderColor);
      g.drawRect(0, 0, this.width - 1, barY);
      g.drawRect(0, barY, this.width - 1, this.height - barY - 1);



    }
    else if (this.state == 10)
    {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.width, this.height);
      
      g.setFont(this.font);
      g.setColor(255, 255, 255);
      
      Image logoImage = null;
      try
      {
        logoImage = Image.createImage("/macera.png");
      }
      catch (Exception e) {}
      int imgH = logoImage.getHeight();
      int imgW = logoImage.getWidth();
      int rainbowOffset = this.splashFrame;
      int arc = imgH / 2;
      int baseX = (this.width - imgW) / 2;
      int baseY = (this.height - imgH) / 2;
      // Each 2-pixel stripe behind the logo takes the next color, starting at splashFrame, so
      // advancing splashFrame makes the colors move; imgH / 2 stripes cover the logo's height.
      for (int k = 0; k < arc; k++)
      {
        g.setColor(RAINBOW_COLORS[rainbowOffset]);
        g.fillRect(baseX, baseY + k * 2, imgW, 2);
        rainbowOffset = ((rainbowOffset + 1) % RAINBOW_COLORS.length == 0) ? 0 : rainbowOffset + 1;
      }
      
      g.drawImage(logoImage, (this.width - imgW) / 2, (this.height - imgH) / 2, Graphics.TOP | Graphics.LEFT);
    }
    else if (this.state == 11)
    {
      g.setColor(this.backgroundColor);
      g.fillRect(0, 0, this.width, this.height);
      Image buffer = null;
      // The splash image is loaded from splash.res on every paint in this state.
      Hashtable temp = loadResources(this, "splash.res", "Splash.png");
      buffer = (Image)temp.get("Splash.png");
      g.drawImage(buffer, (this.width - buffer.getWidth()) / 2, (this.height - buffer.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      
      g.setFont(this.font);
      g.setColor(this.textColor);
      g.drawString("R_2.4.1", this.width, this.height, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }
  
  /**
   * True when two 4 by 4 quarter-cell boxes with the given top-left corners overlap, touching
   * edges excluded. The tests a2x < ax, a2y < ay and their b counterparts hold only if adding 4
   * overflows.
   */
  private static final boolean rectsOverlap(int ax, int ay, int bx, int by)
  {
    int a2x = ax + 4;int a2y = ay + 4;
    int b2x = bx + 4;int b2y = by + 4;
    return ((a2x < ax) || (a2x > bx)) && ((a2y < ay) || (a2y > by)) && ((b2x < bx) || (b2x > ax)) && ((b2y < by) || (b2y > ay));
  }
  
  /**
   * Builds four ToneControl sequences. Each starts with VERSION 1 and TEMPO 30, which the format
   * multiplies by 4 to give 120 beats per minute, followed by note and duration pairs. Notes are
   * semitone offsets from ToneControl.C4, with an octave of 12. The durations 16, 8 and 4 are
   * quarter, eighth and sixteenth notes at the default resolution of 64 units per whole note.
   */
  public void buildSoundData()
  {
    byte c = 64;byte d = ToneControl.C4;
    byte buzzIn8 = (byte)(c / 4);
    byte buzzIn16 = (byte)(c / 8);
    byte buzzIn32 = (byte)(c / 16);
    byte octave = 12;
    byte buzzC = d;
    byte buzzD = (byte)(buzzC + 1);
    byte buzzE = (byte)(buzzC + 2);
    byte buzzG = (byte)(buzzC + 4);
    byte buzzA = (byte)(buzzC + 5);
    byte buzzB = (byte)(buzzA + 1);
    byte buzzC2 = (byte)(buzzC + 7);
    byte buzzD2 = (byte)(buzzC2 + 1);
    byte buzzE2 = (byte)(buzzC + 9 + 1);
    byte buzzG2 = (byte)(buzzC + 11);
    // Example: buzzEHigh is C4 + 2 + 12, fourteen semitones above C4.
    byte buzzEHigh = (byte)(buzzE + octave);
    byte buzzGLow = (byte)(buzzG - octave);
    byte buzzDLow = (byte)(buzzD - octave);
    byte buzzG2Low = (byte)(buzzG2 - octave * 2);
    byte buzzD2A2E2 = (byte)(buzzE2 - octave * 2);
    byte buzzD2A2 = (byte)(buzzD2 - octave * 2);
    byte buzzE2B2 = (byte)(buzzC2 - octave * 2);
    byte buzzD2B2 = (byte)(buzzB - octave * 2);
    // SILENCE in the note position marks a rest for the duration that follows it.
    byte rest = ToneControl.SILENCE;
    
    this.gameWinData = new byte[] { ToneControl.VERSION, 1, ToneControl.TEMPO, 30, d, buzzIn32, buzzE, buzzIn16, buzzE, buzzIn16, buzzE, buzzIn32, buzzD, buzzIn32, d, buzzIn32, buzzE, buzzIn32, buzzA, buzzIn16, buzzE, buzzIn16, rest, buzzIn8 };
    
    this.pickUpData = new byte[] { ToneControl.VERSION, 1, ToneControl.TEMPO, 30, buzzE, buzzIn16, buzzEHigh, buzzIn16, rest, buzzIn16 };
    
    this.playerDieData = new byte[] { ToneControl.VERSION, 1, ToneControl.TEMPO, 30, buzzGLow, buzzIn32, buzzDLow, buzzIn16, buzzD2A2E2, buzzIn16, rest, buzzIn32, buzzD2A2, buzzIn16, buzzE2B2, 
    


      buzzIn32, buzzD2A2, buzzIn32, buzzE2B2, buzzIn16, buzzD2B2, buzzIn32, rest, buzzIn8 };
    




    this.explodeData = new byte[] { ToneControl.VERSION, 1, ToneControl.TEMPO, 30, buzzG2Low, buzzIn32, buzzG2Low, buzzIn32, buzzG2Low, buzzIn32, buzzG2Low, buzzIn32, buzzDLow, buzzIn32, buzzDLow, buzzIn32, buzzDLow, buzzIn32, buzzDLow, buzzIn32, buzzGLow, buzzIn8, rest, buzzIn8 };
  }
  

  /**
   * Stores the sequences under the names that update, collectItem, killPlayer and explodeBomb pass
   * to soundManager.playTone.
   */
  public void registerSounds()
  {
    buildSoundData();
    if (this.gameWinData != null)
    {
      soundManager.sounds.put("gameWin", this.gameWinData);
      soundManager.sounds.put("pickUp", this.pickUpData);
      soundManager.sounds.put("playerDie", this.playerDieData);
      soundManager.sounds.put("explode", this.explodeData);
    }
  }
}
