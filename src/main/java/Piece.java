import java.util.Random;

public class Piece {

    public int mode;
    public int[] dirs = new int[4];
    public long spawnTime;
    public byte state;
    public int type;
    public long lastTick;
    public int frame;
    public int rotation;
    public int phase;
    public int delay;
    public int hitsLeft;
    public int dir;
    public int prevDir;
    public int posX;
    public int posY;

    /**
     * delay is given in steps of 50 ms and stored in ms; state starts at 1.
     */
    public Piece(int type, int hitsLeft, int delay, Random ran) {
        this.type = type;
        this.delay = 50 * delay;
        this.hitsLeft = hitsLeft;
        this.state = 1;
        this.frame = 0;
        int left = 0b1111;

        // fill dirs with a random permutation of 0..3
        for (int i = 0; true; ) {
            // Draws until an unused value comes up; left holds one bit per value 0..3 still free,
            // so each value lands in dirs exactly once.
            int n = Math.abs(ran.nextInt()) % 4;
            if ((left & (0b1 << n)) != 0) {
                left -= 0b1 << n;
                dirs[i] = n;
                i++;
            }

            if (i >= 4) {
                return;
            }
        }
    }
}
