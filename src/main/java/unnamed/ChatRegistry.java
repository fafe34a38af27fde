/*
 * State of the built-in browser: the tag and text pieces of the page last fetched (packet 998)
 * and the URLs opened so far.
 */
package unnamed;

import java.util.Vector;

public final class ChatRegistry {
    public static Vector pages = new Vector();
    public static Vector entries = new Vector();

    public static void open(String url, Object data) {
        if (url != null) {
            entries.addElement(url);
        }
    }

    /** The text pieces of the page, without its tags and head. */
    public static Vector text() {
        Vector result = new Vector();
        boolean inHead = false;
        Vector page = pages;
        for (int i = 0; page != null && i < page.size(); i++) {
            String piece = (String) page.elementAt(i);
            String lower = piece.toLowerCase();
            if (lower.startsWith("<head")) {
                inHead = true;
            } else if (lower.startsWith("</head")) {
                inHead = false;
            } else if (!piece.startsWith("<") && !inHead) {
                result.addElement(piece);
            }
        }
        return result;
    }
}
