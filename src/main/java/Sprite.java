public class Sprite {

    public int posX;
    public int posY;
    public int width;
    public int height;
    public int frame;
    public boolean[] slotActive;
    public int[] slotValues;
    public long timestamp;
    public int health;

    /**
     * Four slots, each with an active flag and a value, all starting inactive and zero.
     */
    public Sprite() {
        frame = 0;
        slotActive = new boolean[4];
        slotValues = new int[4];
    }

}
