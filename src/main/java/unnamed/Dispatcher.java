/*
 * The tabs of the main screen: 0 contacts, 1 feed, 2 chat rooms, then one tab per conversation.
 * The tabs are shared by every Dispatcher, since the network thread keeps the one it was given while
 * the canvas takes a new one at each session; a new one starts with the three fixed tabs.
 * The program starts it as a thread; lines are filed into their tabs as they arrive, so its run has
 * no work of its own.
 */
package unnamed;

import java.util.Vector;

import com.quavovia.Roshan.Settings;

public final class Dispatcher extends Thread {
    public static int currentTab;
    public static Vector tabs = new Vector();
    private Settings owner;

    public Dispatcher(Settings owner, Object screen) {
        this.owner = owner;
        reset();
    }

    public static synchronized void reset() {
        tabs = new Vector();
        tabs.addElement(new PendingTask(0, null));
        tabs.addElement(new PendingTask(1, null));
        tabs.addElement(new PendingTask(2, null));
        currentTab = 0;
    }

    public final void run() {
    }

    public final PendingTask getTab(int i) {
        return (PendingTask) tabs.elementAt(i);
    }

    public final int tabType(int i) {
        return i >= 0 && i < tabs.size() ? getTab(i).type : -1;
    }

    public final synchronized int indexOf(String name) {
        for (int i = 3; i < tabs.size(); i++) {
            if (name.equals(getTab(i).name)) {
                return i;
            }
        }
        return -1;
    }

    /** The conversation tab of name, opened if there is none. */
    private synchronized int tabFor(String name) {
        int index = indexOf(name);
        if (index == -1) {
            tabs.addElement(new PendingTask(3, name));
            index = tabs.size() - 1;
        }
        return index;
    }

    public final synchronized void showTab(int i) {
        if (i < 0 || i >= tabs.size()) {
            return;
        }
        currentTab = i;
        getTab(i).setUnread(false);
        Settings.currentScreen = i > 2 ? 6 : (i == 2 ? 55 : 10);
        Settings.chatListShown = i == 2;
        owner.invalidate(Integer.MAX_VALUE);
    }

    public final synchronized void closeTab(int i) {
        if (i > 2 && i < tabs.size()) {
            tabs.removeElementAt(i);
            if (currentTab >= i) {
                currentTab = currentTab == i ? 0 : currentTab - 1;
            }
        }
    }

    public final synchronized void openChat(String name, String text) {
        if (name == null) {
            return;
        }
        int index = tabFor(name);
        if (text != null) {
            getTab(index).lines.addElement(name + ": " + text);
        }
        showTab(index);
    }

    /**
     * Files a line in the conversation of the group, else of the peer, else the current one.
     * kind 2 is a local error or status line.
     */
    public final synchronized void addMessage(int kind, int contactId, String text, byte msgType, String peer,
            String title, int destType, String group, String extra, short contentType) {
        String name = group != null ? group : peer;
        int index = name != null ? tabFor(name) : (currentTab > 2 ? currentTab : -1);
        if (index == -1) {
            return;
        }
        PendingTask tab = getTab(index);
        tab.room |= group != null;
        tab.lines.addElement((title != null ? title + ": " : "") + (text != null ? text : ""));
        if (index != currentTab) {
            tab.setUnread(true);
        }
        owner.invalidate(2);
    }
}
