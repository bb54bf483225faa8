public class GroupEntry {

    public String text;
    /**
     * MenuScreen keeps negative values for commands and level indexes from 0.
     */
    public int value;

    /**
     * One line of a Group: the text shown and the value its owner acts on when it is chosen.
     */
    public GroupEntry(String text, int value) {
        this.text = text;
        this.value = value;
    }
}
