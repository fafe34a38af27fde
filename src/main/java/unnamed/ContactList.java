/*
 * The buddy list: group entries and contacts in memory, and the same list kept in a record store
 * so that a later login whose list version matches can reuse it instead of downloading it again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

/**
 * Keeps the buddy list in two shared vectors, groups and contacts, and mirrors entries into a
 * record store as serialized records keyed by kind and id. add, setStatusMessage and
 * setDisplayPicture update memory and rewrite the matching record through write. remove changes
 * memory only, while removeStored and removeByName also drop stored records. hasGroups and
 * hasContacts refill an empty vector from the store through load, so a list read back that way has
 * names and ids but default statuses, since encode writes no statuses.
 */
public final class ContactList {
    public static Vector groups = new Vector();
    public static Vector contacts = new Vector();
    private static final String STORE = "contacts";
    private static final String OWNER = "unnamed.ContactList";

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside the contact vector.
     */
    public static Contact contactAt(int index) {
        return (Contact) contacts.elementAt(index);
    }

    public static void clear() {
        groups.removeAllElements();
        contacts.removeAllElements();
    }

    public static void reset() {
        clear();
    }

    /**
     * Any failure to delete the store, for example when it does not exist, is ignored after memory
     * is cleared.
     */
    public static void clearStorage() {
        clear();
        try {
            MultiME.deleteRecordStore(STORE, OWNER);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads every stored record without touching the in-memory list. A missing store gives false,
     * because load returns an empty vector on any exception.
     */
    public static boolean hasStoredContacts() {
        return !load(false).isEmpty();
    }

    public static void storeContact(Contact c) {
        write(c, false);
    }

    public static void storeGroup(Contact c) {
        write(c, false);
    }

    public static void removeStored(Contact c) {
        write(c, true);
    }

    /** Replaces (or with remove, deletes) the stored record of the same kind and id. */
    private static synchronized void write(Contact c, boolean remove) {
        if (c == null) {
            return;
        }
        RecordStore rs = null;
        try {
            rs = MultiME.openRecordStore(STORE, true, OWNER);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int recordId = e.nextRecordId();
                Contact stored = decode(rs.getRecord(recordId));
                if (stored.isGroup == c.isGroup && id(stored) == id(c)) {
                    rs.deleteRecord(recordId);
                }
            }
            e.destroy();
            if (!remove) {
                byte[] data = encode(c);
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {
        } finally {
            com.quavovia.Roshan.Settings.closeStore(rs);
        }
    }

    /** The stored entries: groups when wantGroups, else contacts. */
    private static synchronized Vector load(boolean wantGroups) {
        Vector result = new Vector();
        RecordStore rs = null;
        try {
            // Opening without create makes a missing store throw, and the catch then yields an
            // empty vector.
            rs = MultiME.openRecordStore(STORE, false, OWNER);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                Contact c = decode(e.nextRecord());
                if (c.isGroup == wantGroups) {
                    result.addElement(c);
                }
            }
            e.destroy();
        } catch (Exception ex) {
        } finally {
            com.quavovia.Roshan.Settings.closeStore(rs);
        }
        return result;
    }

    /**
     * Groups match by groupId and contacts by contactId. Because write also compares isGroup,
     * group 5 and contact 5 never replace each other.
     */
    private static int id(Contact c) {
        return c.isGroup ? c.groupId : c.contactId;
    }

    /**
     * A presence flag comes before the text so that null round-trips through readText. writeUTF
     * throws UTFDataFormatException for text longer than 65535 encoded bytes.
     */
    private static void writeText(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * The layout is the kind flag, groupId, contactId, then ten flagged texts in this fixed order,
     * and decode must read them in the same order. presence and the five statuses are not written.
     */
    static byte[] encode(Contact c) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeBoolean(c.isGroup);
        out.writeInt(c.groupId);
        out.writeInt(c.contactId);
        String[] texts = {c.name, c.displayName, c.nickname, c.picture, c.statusMessage,
            c.primaryName, c.secondName, c.thirdName, c.fourthName, c.fifthName};
        for (int i = 0; i < texts.length; i++) {
            writeText(out, texts[i]);
        }
        out.close();
        return buffer.toByteArray();
    }

    static Contact decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        boolean isGroup = in.readBoolean();
        int groupId = in.readInt();
        int contactId = in.readInt();
        // Contacts come back with presence 99 and, from the field defaults, every account status
        // 99, whatever they were when stored.
        Contact c = isGroup ? new Contact(null, groupId, false, 0) : new Contact(null, 99, groupId, contactId);
        c.name = readText(in);
        c.displayName = readText(in);
        c.nickname = readText(in);
        c.picture = readText(in);
        c.statusMessage = readText(in);
        c.primaryName = readText(in);
        c.secondName = readText(in);
        c.thirdName = readText(in);
        c.fourthName = readText(in);
        c.fifthName = readText(in);
        return c;
    }

    /**
     * Adds a group or a contact, replacing one with the same id. An entry added without
     * single (a list download or a push) is written to the store as well.
     */
    public final synchronized void add(Contact c, boolean single, boolean b) {
        Vector list = c.isGroup ? groups : contacts;
        int index = c.isGroup ? groupIndex(c.groupId) : contactIndex(c.contactId);
        if (index != -1) {
            list.setElementAt(c, index);
        } else {
            list.addElement(c);
        }
        if (!single) {
            write(c, false);
        }
    }

    public final synchronized void remove(Contact c) {
        if (c != null) {
            int index = c.isGroup ? groupIndex(c.groupId) : contactIndex(c.contactId);
            if (index != -1) {
                (c.isGroup ? groups : contacts).removeElementAt(index);
            }
        }
    }

    public final synchronized void removeByName(String name) {
        // The loop runs backwards so that removing an element does not skip the one after it.
        // Every group with that name goes, both from memory and from the store. Contacts are not
        // touched.
        for (int i = groups.size() - 1; i >= 0; i--) {
            Contact g = (Contact) groups.elementAt(i);
            if (g.name != null && g.name.equals(name)) {
                groups.removeElementAt(i);
                removeStored(g);
            }
        }
    }

    public final int contactIndex(int contactId) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contactAt(i).contactId == contactId) {
                return i;
            }
        }
        return -1;
    }

    public final int groupIndex(int groupId) {
        for (int i = 0; i < groups.size(); i++) {
            if (((Contact) groups.elementAt(i)).groupId == groupId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This is a stable insertion sort by name and needs every group name to be non-null. Example:
     * b, a, c gives i=1 with g=a, then b shifts to index 1 and a lands at 0.
     */
    public final synchronized void sortGroups() {
        for (int i = 1; i < groups.size(); i++) {
            Contact g = (Contact) groups.elementAt(i);
            int j = i;
            while (j > 0 && ((Contact) groups.elementAt(j - 1)).name.compareTo(g.name) > 0) {
                groups.setElementAt(groups.elementAt(j - 1), j);
                j--;
            }
            groups.setElementAt(g, j);
        }
    }

    /** Whether the list has groups; an empty list first takes the stored one. */
    public final synchronized boolean hasGroups() {
        return !fill(groups, true).isEmpty();
    }

    /** Whether the list has contacts; an empty list first takes the stored one. */
    public final synchronized boolean hasContacts() {
        return !fill(contacts, false).isEmpty();
    }

    /**
     * Loads from the store only when the list is empty, and appends into the same vector, so the
     * caller's list is filled in place. A list that already holds entries is returned as it is.
     */
    private static Vector fill(Vector list, boolean wantGroups) {
        if (list.isEmpty()) {
            Vector stored = load(wantGroups);
            for (int i = 0; i < stored.size(); i++) {
                list.addElement(stored.elementAt(i));
            }
        }
        return list;
    }

    /** Service 1-4 went offline: its accounts leave the list, and contacts left with none go. */
    public final synchronized void clearService(int service) {
        // Services 1 to 4 clear the second to fifth account names, and the primary name is never
        // cleared. Any other number clears nothing but still removes contacts with no names. The
        // loop runs backwards for safe removal. The store is not updated.
        for (int i = contacts.size() - 1; i >= 0; i--) {
            Contact c = contactAt(i);
            if (service == 1) {
                c.secondName = null;
            } else if (service == 2) {
                c.thirdName = null;
            } else if (service == 3) {
                c.fourthName = null;
            } else if (service == 4) {
                c.fifthName = null;
            }
            if (c.primaryName == null && c.secondName == null && c.thirdName == null && c.fourthName == null
                    && c.fifthName == null) {
                contacts.removeElementAt(i);
            }
        }
    }

    /** Statuses of the five accounts, -1 for one left unchanged; the overall one follows reply 402's rule. */
    public final synchronized void updatePresence(int contactId, int primary, int second, int third, int fourth,
            int fifth) {
        // An unknown contactId does nothing. The new statuses stay in memory only, because write
        // is not called.
        int index = contactIndex(contactId);
        if (index == -1) {
            return;
        }
        Contact c = contactAt(index);
        if (primary != -1) {
            c.primaryStatus = primary;
        }
        if (second != -1) {
            c.secondStatus = second;
        }
        if (third != -1) {
            c.thirdStatus = third;
        }
        if (fourth != -1) {
            c.fourthStatus = fourth;
        }
        if (fifth != -1) {
            c.fifthStatus = fifth;
        }
        String[] names = {c.primaryName, c.secondName, c.thirdName, c.fourthName, c.fifthName};
        int[] statuses = {c.primaryStatus, c.secondStatus, c.thirdStatus, c.fourthStatus, c.fifthStatus};
        int chosen = -1;
        // The first account with a name and a known status wins. Example: names a, null, c with
        // statuses 99, 99, 2 give presence 2.
        for (int i = 0; i < names.length && chosen == -1; i++) {
            if (names[i] != null && statuses[i] != 99) {
                chosen = i;
            }
        }
        // If every named account is 99, the first named one is used, so presence becomes 99. With
        // no names at all, presence is left unchanged.
        for (int i = 0; i < names.length && chosen == -1; i++) {
            if (names[i] != null) {
                chosen = i;
            }
        }
        if (chosen != -1) {
            c.presence = statuses[chosen];
        }
    }

    public final synchronized void setStatusMessage(int contactId, String text) {
        int index = contactIndex(contactId);
        if (index != -1) {
            contactAt(index).statusMessage = text;
            // The whole contact record is rewritten, not just the message.
            write(contactAt(index), false);
        }
    }

    public final synchronized void setDisplayPicture(int contactId, String picture) {
        int index = contactIndex(contactId);
        if (index != -1) {
            contactAt(index).picture = picture;
            write(contactAt(index), false);
        }
    }
}
