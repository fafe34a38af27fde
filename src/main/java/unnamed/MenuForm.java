/*
 * A popup list menu (the group member list of screen 44, the service menu): rows with an icon,
 * a text, a role and badges (73 member, 72 admin).
 */
package unnamed;

import java.util.Vector;

public final class MenuForm {
    public int screenId;
    public String title;
    public Vector rows = new Vector();
    public int selection;

    public MenuForm(int screenId, String title) {
        this.screenId = screenId;
        this.title = title;
    }

    /** A row: {icon, text, role, badges}. */
    public final void addItem(int icon, String text, byte style, Object data, int role, boolean isPrivate,
            Object extra) {
        rows.addElement(new Object[]{new Integer(icon), text, new Integer(role), new Vector()});
    }

    public final void addBadge(int row, int icon, String text, byte style, Object data, int role, Object extra,
            boolean isPrivate) {
        Object[] r = (Object[]) rows.elementAt(row);
        ((Vector) r[3]).addElement(new Integer(icon));
        if (role < ((Integer) r[2]).intValue()) {
            r[2] = new Integer(role);
        }
    }

    public final int size() {
        return rows.size();
    }

    public final String text(int row) {
        return (String) ((Object[]) rows.elementAt(row))[1];
    }

    public final int role(int row) {
        return ((Integer) ((Object[]) rows.elementAt(row))[2]).intValue();
    }

    public final void layout() {
        if (selection >= rows.size()) {
            selection = 0;
        }
    }
}
