/*
 * The status line of the canvas: one text shown under the header during login and contact sync.
 */
package unnamed;

public final class StatusBar {
    public String text;

    public final void setText(String text) {
        this.text = text;
    }
}
