public class Effect {

    public boolean done;
    public int priority;
    public int stage;
    public int delay;
    public boolean triggered;
    public int offsetX;
    public int offsetY;
    public int speed ;
    public long startTime;
    public boolean active;

    public Effect() {
        done = false;
        triggered = false;
    }

    /**
     * Rearms the effect from now: stage back to 0, flags cleared and a fixed 500 delay, whatever
     * delay was used before.
     */
    public void reset(int startX, int startY, int speed, int priority) {
        this.offsetX = startX;
        this.offsetY = startY;
        this.speed = speed;
        this.startTime = System.currentTimeMillis();
        this.active = true;
        this.done = false;
        this.triggered = false;
        this.stage = 0;
        this.delay = 500;
        this.priority = priority;
    }
}
