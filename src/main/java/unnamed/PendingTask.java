/*
 * A tab of the Dispatcher: the contact list (0), the feed (1), the chat rooms (2) or a
 * conversation (3) with one peer or room and its lines.
 */
package unnamed;

import java.util.Vector;

public final class PendingTask {
    public int type;
    public String name;
    public Contact contact;
    /** A chat room's conversation, where lines go out with request 752. */
    public boolean room;
    public Vector lines = new Vector();
    private boolean unread;

    public PendingTask(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public final boolean hasUnread() {
        return unread;
    }

    public final void setUnread(boolean unread) {
        this.unread = unread;
    }

    public final String contactName() {
        return type == 3 ? name : null;
    }
}
