/**
 * Holds one timed item's cell, fuse, owner and start time; reset rearms an existing instance in
 * place, clearing both flags and setting stage to zero and delay to 500.
 */
public class Effect {

    public boolean isProtected;
    public int owner;
    public int stage;
    public int delay;
    public boolean triggered;
    public int col;
    public int row;
    public int fuse;
    public long startTime;
    public boolean active;

    public Effect() {
        isProtected = false;
        triggered = false;
    }

    public void reset(int col, int row, int fuse, int owner) {
        this.col = col;
        this.row = row;
        this.fuse = fuse;
        this.startTime = System.currentTimeMillis();
        this.active = true;
        this.isProtected = false;
        this.triggered = false;
        this.stage = 0;
        this.delay = 500;
        this.owner = owner;
    }
}
