/*
 * An entry of a category list (Settings.categoryList1..11), from push 911.
 */
package unnamed;

/**
 * Holds one category-list entry as plain public fields, each assigned once by the constructor in
 * parameter order; nothing in this class reads or changes them afterwards.
 */
public final class ChatMessage {
    public int id;
    public String title;
    public byte kind;
    public Object data;
    public int value;
    public String link;
    public boolean read;

    public ChatMessage(int id, String title, byte kind, Object data, int value, String link, boolean read) {
        this.id = id;
        this.title = title;
        this.kind = kind;
        this.data = data;
        this.value = value;
        this.link = link;
        this.read = read;
    }
}
