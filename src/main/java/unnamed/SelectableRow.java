/*
 * A row of an AlertScreen: a text row (type 0), a password row (type 1) or a choice row (type 12)
 * whose options are picked by selectedIndex.
 */
package unnamed;

public final class SelectableRow {
    public static final int TEXT = 0;
    public static final int PASSWORD = 1;
    public static final int CHOICE = 12;

    public int type;
    public String label;
    public String value;
    public int selectedIndex;
    public ListOption[] options;

    public SelectableRow(int type, String label, String value) {
        this.type = type;
        this.label = label;
        this.value = value;
    }

    /** The text a row submits: a choice row its selected option's value. */
    public final String text() {
        if (type == CHOICE) {
            return options != null && selectedIndex < options.length ? options[selectedIndex].value : null;
        }
        return value;
    }
}
