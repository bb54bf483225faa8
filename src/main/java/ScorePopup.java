public class ScorePopup {

    public String text;
    public int x;
    public int y;
    /**
     * Counts the frames the text is still shown for.
     */
    public int life;

    /**
     * Text shown at (x, y) in quarter cells for life frames.
     */
    public ScorePopup(String text, int x, int y, int life) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.life = life;
    }
}
