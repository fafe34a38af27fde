/*
 * An item of the chat-room list: kind 1 a room (text and its "(members/capacity)" suffix),
 * 2 a header or label, 3 an action.
 */
package unnamed;

public final class RequestQueue {
    public int kind;
    public String text;
    public String suffix;

    public RequestQueue(int kind, String text, String suffix) {
        this.kind = kind;
        this.text = text;
        this.suffix = suffix;
    }
}
