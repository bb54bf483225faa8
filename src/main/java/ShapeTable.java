public class ShapeTable {

    /**
     * Eight rows of four bytes each, one per level: start x, start y, exit x, exit y, in cells.
     */
    public static final byte[][] table = {
        {1,1,7,8},
        {1,8,14,8},
        {1,16,8,1},
        {1,2,6,5},
        {1,2,1,5},
        {14,1,1,13},
        {8,18,12,1},
        {1,6,6,6}
    };

}
