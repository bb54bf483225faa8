/*
 * Shows a list of GroupEntry rows from a Group, scrolled so that at most rows of them are visible,
 * or a help page. setup rebuilds the main list each time the menu is brought up. Select level
 * swaps in a list with one entry per level, and back returns to the main list. Fire hands the
 * selected entry to the group's parent, which is this menu for both lists, so choose is what
 * starts, resumes or ends the game. In the help state, paintHelp lays out helpText from helpScroll
 * and records its full height, and that height bounds how far the keys can scroll.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu: new game, level choice, help, continue after a pause, and exit. Level entries carry
 * the level index, the other entries one of the negative values below.
 */
public class MenuScreen extends GameCanvas implements GroupOwner {

    /**
     * These are negative so they can never clash with level indices, which start at 0 and fall to
     * the default case of choose.
     */
    private static final int CONTINUE = -1;
    private static final int NEW_GAME = -2;
    private static final int SELECT_LEVEL = -3;
    private static final int HELP = -4;
    private static final int EXIT = -5;

    // states: the list of entries, or the help text
    private static final int LIST = 0;
    private static final int HELP_TEXT = 1;

    /**
     * The group on show, either root or the level list. GameCanvas.showMessage sets its name after
     * setup, and that name becomes the heading.
     */
    public Group items;
    private Group root;
    private int rows;
    /**
     * Index of the first entry on screen. select keeps items.index between top and top + rows - 1.
     */
    private int top;
    private int helpScroll;
    /**
     * Set by every paintHelp and 0 until help is first painted, so before that the down key leaves
     * helpScroll at 0.
     */
    private int helpHeight;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Lays the menu out for a width by height screen, showing at most rows entries at once, with
     * entry selected chosen; Continue is listed when canContinue.
     */
    public void setup(int rows, int selected, int width, int height, boolean canContinue) {
        this.rows = rows;
        this.width = width;
        this.height = height;
        // A new root on every setup, so a Continue entry from an earlier call does not linger when
        // canContinue is false.
        root = new Group(0, "Menu");
        root.parent = this;
        if (canContinue) {
            root.addItem(new GroupEntry("Continue", CONTINUE));
        }
        root.addItem(new GroupEntry("New game", NEW_GAME));
        root.addItem(new GroupEntry("Select level", SELECT_LEVEL));
        root.addItem(new GroupEntry("Help", HELP));
        root.addItem(new GroupEntry("Exit", EXIT));
        show(root, selected);
    }

    private void show(Group group, int selected) {
        items = group;
        top = 0;
        // Resetting top first lets select scroll from the start. For example, rows 5 and selected
        // 6 give top = 6 - 5 + 1 = 2.
        select(selected);
        state = LIST;
    }

    private void select(int index) {
        // An index out of range leaves the selection where it was, so up on the first entry and
        // down on the last do nothing, but the scroll check below still runs.
        if (index >= 0 && index < items.size) {
            items.index = index;
        }
        // Scrolls just far enough to keep the selection visible. With rows 5 and top 0, moving to
        // index 5 sets top to 1.
        if (items.index < top) {
            top = items.index;
        } else if (items.index >= top + rows) {
            top = items.index - rows + 1;
        }
    }

    public void choose(GroupEntry entry) {
        GameScreen game = canvas.screen;
        switch (entry.value) {
            case CONTINUE:
                game.closeMenu();
                break;
            case NEW_GAME:
                game.startLevel(0);
                break;
            case SELECT_LEVEL:
                // Rebuilt from levelCount every time. Entry i shows as Level i + 1 but carries i,
                // so Level 3 starts level index 2.
                Group levels = new Group(1, "Select level");
                levels.parent = this;
                for (int i = 0; i < levelCount; i++) {
                    levels.addItem(new GroupEntry(new StringBuffer().append("Level ").append(i + 1).toString(), i));
                }
                show(levels, 0);
                break;
            case HELP:
                helpScroll = 0;
                state = HELP_TEXT;
                break;
            case EXIT:
                // destroyApp stops the update loop, then notifyDestroyed tells the platform that
                // the MIDlet has ended.
                canvas.midlet.destroyApp(true);
                canvas.midlet.notifyDestroyed();
                break;
            default:
                game.startLevel(entry.value);
        }
    }

    public void update() {
        // The menu changes only on key presses, so each tick only asks for a repaint.
        canvas.repaint();
    }

    public void keyPressed(int key) {
        // Each action accepts its number key or one negative key code, compared as they stand.
        boolean up = key == Canvas.KEY_NUM2 || key == -1;
        boolean down = key == Canvas.KEY_NUM8 || key == -2;
        boolean fire = key == Canvas.KEY_NUM5 || key == -5;
        boolean back = key == Canvas.KEY_NUM0 || key == -6;
        if (state == HELP_TEXT) {
            if (up) {
                // Help scrolls by one font line at a time, between 0 and helpHeight - height. With
                // helpHeight 500 and height 320, the last position is 180, which puts the end of
                // the text at the bottom of the screen.
                helpScroll = Math.max(0, helpScroll - font.getHeight());
            } else if (down) {
                helpScroll = Math.min(Math.max(0, helpHeight - height), helpScroll + font.getHeight());
            } else if (fire || back) {
                // Leaves help for the list with the selection unchanged, so it is still on Help.
                state = LIST;
            }
        } else if (up) {
            select(items.index - 1);
        } else if (down) {
            select(items.index + 1);
        } else if (fire) {
            // The group's parent decides what the entry does, and both groups built here use this
            // menu as their parent.
            items.parent.choose((GroupEntry) items.items.elementAt(items.index));
        } else if (back && items != root) {
            // back on Select level, third from the end of the main list
            show(root, root.size - 3);
        }
    }

    public void keyReleased(int key) {
    }

    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        if (state == HELP_TEXT) {
            paintHelp(g);
            return;
        }
        // Each row is the font height plus 6 pixels, and the heading plus rows lines are centred
        // as one block. With height 320, a row of 20 and rows 5, the heading sits at y = (320 -
        // 120) / 2 = 100.
        int lineHeight = font.getHeight() + 6;
        int y = (height - lineHeight * (rows + 1)) / 2;
        g.setColor(textColor);
        g.drawString(items.name, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        // Draws only entries top to top + rows - 1, and fewer when the group runs out first.
        for (int i = top; i < top + rows && i < items.size; i++) {
            y += lineHeight;
            g.setColor(textColor);
            if (i == items.index) {
                g.setColor(borderColor);
                // The selected row gets a bar in borderColor, starting 3 pixels above the text,
                // with its text drawn in backgroundColor.
                g.fillRect(8, y - 3, width - 16, lineHeight);
                g.setColor(backgroundColor);
            }
            g.drawString(((GroupEntry) items.items.elementAt(i)).text, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Lays out and draws helpText from helpScroll down: <p> paragraphs, <br> line breaks and
     * <img>I.F.S</img> frame F of preloadImages element I at S by S pixels, wrapped at the width.
     */
    private void paintHelp(Graphics g) {
        String text = helpText;
        Vector line = new Vector();
        int lineWidth = 0;
        int space = font.charWidth(' ');
        // Starts 4 pixels down and shifts up by helpScroll, so scrolling draws the same layout
        // higher on the screen.
        int y = 4 - helpScroll;
        int pos = 0;
        while (pos < text.length()) {
            // a word, or an image as {element, frame, size}
            Object part = null;
            int partWidth = 0;
            // where a line ends, the space left below it
            int lineEnds = -1;
            // <p> only opens a paragraph. </p> ends the line and adds half a font height below it,
            // while <br> ends it with no gap.
            if (text.startsWith("<p>", pos)) {
                pos += 3;
            } else if (text.startsWith("</p>", pos)) {
                pos += 4;
                lineEnds = font.getHeight() / 2;
            } else if (text.startsWith("<br>", pos)) {
                pos += 4;
                lineEnds = 0;
            } else if (text.startsWith("<img>", pos)) {
                // Reads I.F.S up to </img>, so the first two dots after the tag must be its own.
                // For example, <img>1.5.24</img> gives element 1, frame 5 and size 24, and pos
                // moves past </img>.
                int end = text.indexOf("</img>", pos);
                int dot = text.indexOf('.', pos);
                int dot2 = text.indexOf('.', dot + 1);
                int[] image = {Integer.parseInt(text.substring(pos + 5, dot)),
                        Integer.parseInt(text.substring(dot + 1, dot2)),
                        Integer.parseInt(text.substring(dot2 + 1, end))};
                part = image;
                partWidth = image[2];
                pos = end + 6;
            } else if (text.charAt(pos) == ' ') {
                pos++;
            } else {
                int end = pos;
                // A word ends at a space, a tag or the end of the text, so a tag can follow a word
                // with no space between them.
                while (end < text.length() && text.charAt(end) != ' ' && !isTag(text, end)) {
                    end++;
                }
                part = text.substring(pos, end);
                partWidth = font.stringWidth((String) part);
                pos = end;
            }
            if (part != null) {
                // A part that would push the line past width - 8 starts a new line. This never
                // happens on an empty line, so a part wider than the screen gets a line of its
                // own.
                if (!line.isEmpty() && lineWidth + space + partWidth > width - 8) {
                    y = drawLine(g, line, y, space);
                    lineWidth = 0;
                }
                // The space is counted only between parts, never before the first part on a line.
                lineWidth += line.isEmpty() ? partWidth : space + partWidth;
                line.addElement(part);
            }
            if (lineEnds >= 0) {
                // Draws the line even when it is empty, so a lone <br> still advances y by one
                // font height.
                y = drawLine(g, line, y, space) + lineEnds;
                lineWidth = 0;
            }
        }
        // Stores the text's full height measured from its top by undoing the scroll, and
        // keyPressed uses it to limit scrolling.
        helpHeight = y + helpScroll;
    }

    private static boolean isTag(String text, int pos) {
        return text.startsWith("<p>", pos) || text.startsWith("</p>", pos) || text.startsWith("<br>", pos)
                || text.startsWith("<img>", pos);
    }

    /**
     * Draws the parts of one line from y, each centred on the line's height, empties the line and
     * returns the y of the next one.
     */
    private int drawLine(Graphics g, Vector line, int y, int space) {
        // The line is as tall as the font or its tallest image, whichever is greater, and every
        // part is centred within that height.
        int lineHeight = font.getHeight();
        for (int i = 0; i < line.size(); i++) {
            if (line.elementAt(i) instanceof int[]) {
                lineHeight = Math.max(lineHeight, ((int[]) line.elementAt(i))[2]);
            }
        }
        int x = 4;
        g.setColor(textColor);
        for (int i = 0; i < line.size(); i++) {
            Object part = line.elementAt(i);
            if (part instanceof int[]) {
                int[] image = (int[]) part;
                // Frames sit side by side in the image's first row, each S by S pixels, so frame F
                // starts at x = F * S in the image.
                TileDrawer.drawTile(g, (Image) preloadImages.elementAt(image[0]), x, y + (lineHeight - image[2]) / 2,
                        image[1], 0, image[2], image[2]);
                x += image[2] + space;
            } else {
                g.drawString((String) part, x, y + (lineHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth((String) part) + space;
            }
        }
        // Emptying the vector lets paintHelp reuse it for the next line.
        line.removeAllElements();
        return y + lineHeight;
    }
}
