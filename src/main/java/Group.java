/*
 * Collects GroupEntry items in a Vector under an id and name; addItem keeps size equal to the item
 * count after each add.
 */
import java.util.Vector;

public class Group {

    public int id;
    public String name = "";
    public Vector items;
    public int index;
    public int size;
    public GroupOwner parent;
    public int depth;
    public int level;

    public Group(int id, String name) {
        index = 0;
        size = 0;
        items = new Vector();
        this.id = id;
        this.name = name;
    }

    public void addItem(GroupEntry item) {
        items.addElement(item);
        size = items.size();
    }
}
