/*
 * A notification of Settings.notifications: kind 2 from push 5, kind 1 from push 8.
 */
package unnamed;

/**
 * A notification as filed in Settings.notifications; which constructor built it shows in which of
 * extra, value and id are filled.
 */
public final class EventRecord {
    public byte kind;
    public byte code;
    public String title;
    public String text;
    public String extra;
    public int value;
    public short id;

    /**
     * The byte level is widened into value, while extra stays null and id stays 0.
     */
    public EventRecord(byte kind, byte code, String title, byte level, String text) {
        this.kind = kind;
        this.code = code;
        this.title = title;
        this.value = level;
        this.text = text;
    }

    /**
     * Fills every field as given, with value taken as a full int rather than a byte.
     */
    public EventRecord(byte kind, byte code, String title, String text, String extra, int value, short id) {
        this.kind = kind;
        this.code = code;
        this.title = title;
        this.text = text;
        this.extra = extra;
        this.value = value;
        this.id = id;
    }
}
