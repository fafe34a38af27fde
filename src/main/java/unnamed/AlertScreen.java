/*
 * A form or text screen: a title, the screen id it belongs to, a body text and field rows
 * (the login form, the registration form, a service link form, a server dialog, an info page).
 */
package unnamed;

import java.util.Vector;

import unnamed.Packet2;

public final class AlertScreen {
    /** The registration form packet of reply 102; reply 104 adds a new token and picture. */
    public static Packet2 registrationPacket;

    public String title;
    public int screenId;
    public String text;
    public Vector fields = new Vector();

    public AlertScreen(String title, int screenId, String text) {
        this.title = title;
        this.screenId = screenId;
        this.text = text;
    }

    public final int fieldCount() {
        return fields.size();
    }

    public final int fieldType(int i) {
        return ((SelectableRow) fields.elementAt(i)).type;
    }

    public final SelectableRow row(int i) {
        return (SelectableRow) fields.elementAt(i);
    }

    public final void addField(String label, String value) {
        fields.addElement(new SelectableRow(SelectableRow.TEXT, label, value));
    }

    /** Fills the user and password rows of the login form. */
    public final void setCredentials(String user, String pass) {
        fields.removeAllElements();
        addField(com.quavovia.Roshan.StringTable.text(316), user);
        fields.addElement(new SelectableRow(SelectableRow.PASSWORD, com.quavovia.Roshan.StringTable.text(223), pass));
    }
}
