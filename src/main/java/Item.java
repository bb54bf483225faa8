public class Item {

    public int col;
    public int row;
    /**
     * Used as a frame index, so it must name a frame in Item.png.
     */
    public int type;

    /**
     * An item hidden in the cell at (col, row); type is its frame in Item.png and its power-up
     * code, 7 being the exit.
     */
    public Item(int col, int row, int type) {
        this.col = col;
        this.row = row;
        this.type = type;
    }
}
