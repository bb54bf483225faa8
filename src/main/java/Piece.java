import java.util.Random;

public class Piece {

    public int mode;
    public int[] order = new int[4];
    public long spawnTime;
    public byte state;
    public int type;
    public long lastTick;
    public int timer;
    public int rotation;
    public int phase;
    public int scale;
    public int col;
    public int row;

    /**
     * scale is stored multiplied by 50; state starts at 1.
     */
    public Piece(int row, int col, int scale, Random ran) {
        this.row = row;
        this.scale = 50 * scale;
        this.col = col;
        this.state = 1;
        this.timer = 0;
        int left = 0b1111;

        // fill order with a random permutation of 0..3
        for (int i = 0; true; ) {
            // Draws until an unused value comes up; left holds one bit per value 0..3 still free,
            // so each value lands in order exactly once.
            int n = Math.abs(ran.nextInt()) % 4;
            if ((left & (0b1 << n)) != 0) {
                left -= 0b1 << n;
                order[i] = n;
                i++;
            }

            if (i >= 4) {
                return;
            }
        }
    }
}
