/**
 * MenuScreen hands fire on a Group's selected entry to its parent.
 */
public interface GroupOwner {

    /**
     * Acts on the entry chosen in a Group that this owner shows.
     */
    void choose(GroupEntry entry);
}
