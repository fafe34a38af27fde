/*
 * A buddy-list entry: a group (reply 401) or a contact (reply 402) with up to five accounts, each a
 * name and a status (99 = unknown). set(key, value) fills the fields from decimal or text values.
 */
package unnamed;

/**
 * Holds one buddy-list entry, either a group or a contact, as public fields that ContactList
 * stores, finds by id and updates. A group keeps a name and groupId. A contact keeps ids, texts
 * and up to five account name and status pairs, whose statuses start at 99. set copies one keyed
 * reply value into its field, and label picks the text to show.
 */
public final class Contact {
    public String name;
    public int groupId;
    public boolean isGroup;
    public int contactId;
    public int presence;
    public String displayName;
    public String nickname;
    public String statusMessage;
    public String picture;
    public String primaryName;
    public int primaryStatus = 99;
    public String secondName;
    public int secondStatus = 99;
    public String thirdName;
    public int thirdStatus = 99;
    public String fourthName;
    public int fourthStatus = 99;
    public String fifthName;
    public int fifthStatus = 99;

    /** A group entry. */
    public Contact(String name, int groupId, boolean expanded, int count) {
        // The boolean third parameter is what selects this overload instead of the contact
        // constructor, and isGroup is what later makes ContactList treat the entry by groupId.
        this.name = name;
        this.groupId = groupId;
        this.isGroup = true;
    }

    /** An empty contact: (null, 99, -1, 0) gives unknown presence and no group. */
    public Contact(String name, int presence, int groupId, int contactId) {
        this.name = name;
        this.presence = presence;
        this.groupId = groupId;
        this.contactId = contactId;
    }

    /**
     * Id, group and status keys are parsed with Integer.parseInt, so a non-decimal value such as
     * "abc" for key 58 throws NumberFormatException to the caller and leaves the field unchanged.
     * Text keys store the value as given, null included. Keys not listed, such as 3, are ignored.
     */
    public final void set(int key, String value) {
        switch (key) {
            case 1:
                displayName = value;
                break;
            case 2:
                statusMessage = value;
                break;
            case 4:
                nickname = value;
                break;
            case 53:
                contactId = Integer.parseInt(value);
                break;
            case 54:
                groupId = Integer.parseInt(value);
                break;
            case 57:
                primaryName = value;
                break;
            case 58:
                primaryStatus = Integer.parseInt(value);
                break;
            case 59:
                secondName = value;
                break;
            case 60:
                secondStatus = Integer.parseInt(value);
                break;
            case 69:
                presence = Integer.parseInt(value);
                break;
            case 75:
                thirdName = value;
                break;
            case 76:
                thirdStatus = Integer.parseInt(value);
                break;
            case 77:
                fourthName = value;
                break;
            case 78:
                fourthStatus = Integer.parseInt(value);
                break;
            case 79:
                fifthName = value;
                break;
            case 80:
                fifthStatus = Integer.parseInt(value);
                break;
            case 90:
                picture = value;
                break;
            default:
                break;
        }
    }

    /** The name shown in the list. */
    public final String label() {
        // A group always shows its name, even when null.
        if (isGroup) {
            return name;
        }
        // An empty displayName is skipped. A nickname is then used even when empty: displayName
        // "", nickname "" and primaryName "bob" show "", while nickname null shows "bob".
        if (displayName != null && displayName.length() > 0) {
            return displayName;
        }
        return nickname != null ? nickname : primaryName;
    }
}
