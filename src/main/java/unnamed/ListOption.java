/*
 * One option of a choice row: the label shown and the value sent.
 */
package unnamed;

public final class ListOption {
    public String label;
    public String value;
    public boolean selected;

    public ListOption(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
