/*
 * Draws a scrolling grid of tiles cut from a tileset image, using two buffers so each repaint can
 * reuse the previous frame. resize must run before paint, because it sets the viewport size and
 * creates the buffers. setCamera clamps the view to the map. paint then copies the old buffer,
 * shifted by the scroll, into the other buffer and redraws only the tiles that the shifted copy
 * leaves uncovered. toScreenX and toScreenY convert map units into screen pixels, including the
 * centering offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    private Image[] buffers = new Image[2];

    /**
     * The index of the buffer paint showed last; paint flips it to the other buffer before
     * redrawing.
     */
    private int bufIndex = 0;
    private int viewX;
    private int viewY;
    private int prevX;
    private int prevY;
    private int viewW = 0;
    private int viewH = 0;
    private int prevW = 0;
    private int prevH = 0;
    private int offsetX;
    private int offsetY;
    public int mapHeight;
    public int mapWidth;
    public int tileWidth;
    public int tileHeight;
    public int[][] tiles;
    private Graphics graphics;
    public Image tileset;
    public int tilesPerRow;
    public int tileRows;
    /**
     * modes: 0 => tiles are literally the tile indices to be used 1 => tiles
     * are a bitmask; uses all tiles in the bitmask 2 => tiles are
     * a bitmask; uses the tile chosen by the weights passed
     *
     */
    public int mode = 1;
    public int[] tileWeights;

    public TileMap(int mapWidth, int mapHeight, Image tileset, int tileWidth, int tileHeight, int mode) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.mode = mode;

        tilesPerRow = tileset.getWidth() / this.tileWidth;
        tileRows = tileset.getHeight() / this.tileHeight;
        this.tileset = tileset;

        // Holds one weight per tileset tile, all starting at zero. In mode 2 a tile needs a weight
        // above zero to be picked; if none qualifies, tile 0 is drawn.
        tileWeights = new int[tilesPerRow * tileRows];

        prevX = 0;
        prevY = 0;
        viewX = 0;
        viewY = 0;

    }

    /**
     * drawTile reads the copy as tiles[cellX][cellY], so the first index runs along x.
     */
    public void setTiles(int[][] src, int rows, int cols) {
        tiles = new int[rows][cols];

        for (int row = 0; row < rows; ++row) {
            System.arraycopy(src[row], 0, tiles[row], 0, cols);
        }
    }

    public void setCamera(int x, int y) {
        // prevX and prevY keep the view of the last paint, which scrolls from there however often
        // the camera moved since.
        int width = mapWidth * tileWidth;
        int height = mapHeight * tileHeight;
        if (x < 0) {
            viewX = 0;
        } else if ((width > viewW) && ((x + viewW) > width)) {
            viewX = width - viewW;
        } else {
            viewX = x;
        }
        if (y < 0) {
            viewY = 0;
        } else if ((height > viewH) && ((y + viewH) > height)) {
            viewY = height - viewH;
        } else {
            viewY = y;
        }

    }

    public void resize(int width, int height) {
        // An unchanged size does nothing. Otherwise both buffers are replaced and cleared to
        // black, and prevW and prevH keep the old size, so the next paint sees a change and
        // redraws.
        if (width != this.viewW || height != viewH) {
            buffers[0] = Image.createImage(width, height);
            buffers[1] = Image.createImage(width, height);
            Graphics g = buffers[0].getGraphics();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            g = buffers[1].getGraphics();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            prevW = viewW;
            prevH = viewH;
            viewW = width;
            viewH = height;

            // center the map when it is smaller than the viewport
            int num = tileWidth * mapWidth;
            // For example, 15 tiles of 16 px in a 256 px view give offsetX = (256 - 240) / 2 = 8.
            if (num < width) {
                offsetX = (width - num) / 2;
            } else {
                offsetX = 0;
            }
            num = tileHeight * mapHeight;
            if (num < height) {
                offsetY = (height - num) / 2;
            } else {
                offsetY = 0;
            }
        }
    }

    /**
     * True when the rectangle (xx, yy, ww, hh) lies wholly inside (x, y, w, h); touching edges
     * still count as inside.
     */
    private static boolean contains(int x, int y, int w, int h, int xx, int yy, int ww, int hh) {
        return x <= xx && y <= yy && x + w >= xx + ww && y + h >= yy + hh;
    }

    public void drawCell(int gridX, int gridY) {
        drawTile(gridX, gridY,
                (gridX * tileWidth) - viewX,
                (gridY * tileHeight) - viewY);
    }

    private void drawTile(int cellX, int cellY, int locX, int locY) {
        // Cells outside the map are skipped, which covers the tile steps in paint that fall past
        // the map edge.
        if (cellX > -1 && cellY > -1 && cellX < mapWidth && cellY < mapHeight) {
            int n = 0;
            if (mode == 0) {
                n = tiles[cellX][cellY];
            } else {
                int best = 0;
                // Bits above 31, or past the tileset's tile count, are ignored. In mode 1 each set
                // bit draws its own tile, layered in bit order, so a cell of 0b101 draws tile 0
                // and then tile 2.
                for (int i2 = 0; i2 < 32 && i2 < tilesPerRow * tileRows; i2++) {
                    if ((tiles[cellX][cellY] & (0b1 << i2)) != 0) {
                        if (mode == 1) {
                            TileDrawer.drawTile(graphics,
                                    tileset,
                                    offsetX + locX,
                                    offsetY + locY,
                                    i2 % tilesPerRow,
                                    i2 / tilesPerRow,
                                    tileWidth,
                                    tileHeight);
                        } else if (tileWeights[i2] > best) {
                            // Mode 2 keeps the set bit with the largest weight; on a tie the lower
                            // bit wins, because the comparison is strict.
                            n = i2;
                            best = tileWeights[i2];
                        }
                    }
                }
            }

            // Mode 1 has already drawn its tiles. Modes 0 and 2 draw the single tile n, found at
            // column n % tilesPerRow and row n / tilesPerRow.
            if (mode != 1) {
                TileDrawer.drawTile(graphics,
                        tileset,
                        offsetX + locX,
                        offsetY + locY,
                        n % tilesPerRow,
                        n / tilesPerRow,
                        tileWidth,
                        tileHeight);
            }
        }
    }

    public void paint(Graphics g, int x, int y) {
        int dx = prevX - viewX;
        int dy = prevY - viewY;
        // The buffer is rebuilt only after a scroll or a resize; otherwise the last frame is drawn
        // again as it stands.
        if (dx != 0 || dy != 0 || prevW != viewW || prevH != viewH) {
            int lastBufIndex = bufIndex;
            bufIndex = (bufIndex + 1) % 2 == 0 ? 0 : 1;
            // drawTile draws through this field, so it has to be set before the tile loop.
            graphics = buffers[bufIndex].getGraphics();
            // Shifting by the previous view minus the current one moves old pixels to their new
            // screen place; a camera moving 4 px right gives dx = -4.
            graphics.drawImage(buffers[lastBufIndex], dx, dy, Graphics.LEFT | Graphics.TOP);

            // redraw only the tiles not covered by the shifted previous frame
            for (int j = -1 * (viewX % tileWidth); j < viewW; j += tileWidth) {
                for (int k = -1 * (viewY % tileHeight); k < viewH; k += tileHeight) {
                    // A tile lying wholly inside the shifted old frame is already correct and is
                    // not redrawn.
                    if (!contains(dx, dy, prevW, prevH, j, k, tileWidth, tileHeight)) {
                        drawTile((viewX + j) / tileWidth, (viewY + k) / tileHeight, j, k);
                    }
                }
            }
            // Recording the view that was just drawn makes the next paint scroll from this point.
            prevX = viewX;
            prevY = viewY;
            prevW = viewW;
            prevH = viewH;
        }

        g.drawImage(buffers[bufIndex], x, y, Graphics.LEFT | Graphics.TOP);
    }

    public int toScreenX(int x, int div) {
        // div is the number of units per tile, and the division truncates. For example, posX 10 in
        // quarter cells with 16 px tiles and div 4 gives 40 px, before the view and centering
        // offsets are applied.
        return ((x * tileWidth) / div) - viewX + offsetX;
    }

    public int toScreenY(int y, int div) {
        return ((y * tileHeight) / div) - viewY + offsetY;
    }
}
