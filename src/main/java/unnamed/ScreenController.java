/*
 * The updates feed (tab 1): the entries of push 422, newest first.
 */
package unnamed;

import java.util.Vector;

import com.quavovia.Roshan.Settings;

public final class ScreenController {
    public Vector entries = new Vector();

    public ScreenController(Settings owner) {
    }

    public final void addEntry(int contactId, byte kind, String name, String text) {
        entries.insertElementAt(name + ": " + text, 0);
    }
}
