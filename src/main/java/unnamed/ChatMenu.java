/*
 * The chat-room list (screen 55): items, the selected one, and whether it is shown.
 */
package unnamed;

import java.util.Vector;

public final class ChatMenu {
    public Vector items = new Vector();
    public int selection;
    public boolean expanded;
    public boolean visible;

    public final void addItem(int kind, String text, String suffix) {
        items.addElement(new RequestQueue(kind, text, suffix));
    }

    /** Keeps the selection on an item. */
    public final void layout() {
        if (selection >= items.size()) {
            selection = items.size() - 1;
        }
        if (selection < 0) {
            selection = 0;
        }
    }

    public final void show() {
        visible = true;
    }
}
