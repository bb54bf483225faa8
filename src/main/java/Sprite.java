public class Sprite {

    public int posX;
    public int posY;
    public int owner;
    public int power;
    public int frame;
    public boolean[] brokeBlock;
    public int[] armLengths;
    public long timestamp;
    public int health;

    /**
     * Four arms, in the order of GameScreen.DIRECTIONS: whether each broke a block and its length.
     */
    public Sprite() {
        frame = 0;
        brokeBlock = new boolean[4];
        armLengths = new int[4];
    }

}
