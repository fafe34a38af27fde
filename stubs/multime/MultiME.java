/*
 * Stand-in for the runtime of the MultiME packager, which no registry serves. It keeps the three
 * calls the client makes: classLoaded records each class name, and the record-store calls hand on
 * to javax.microedition.rms.RecordStore under a name that keeps each owner's stores apart.
 */
package multime;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MultiME {
    public static final Vector loadedClasses = new Vector();

    private MultiME() {
    }

    public static void classLoaded(String name) {
        synchronized (loadedClasses) {
            if (!loadedClasses.contains(name)) {
                loadedClasses.addElement(name);
            }
        }
    }

    /** Owner and name; RecordStore names are at most 32 characters, so a longer one keeps its end. */
    static String storeName(String name, String ownerClass) {
        String full = ownerClass + ":" + name;
        return full.length() > 32 ? full.substring(full.length() - 32) : full;
    }

    public static RecordStore openRecordStore(String name, boolean create, String ownerClass) throws RecordStoreException {
        return RecordStore.openRecordStore(storeName(name, ownerClass), create);
    }

    public static void deleteRecordStore(String name, String ownerClass) throws RecordStoreException {
        RecordStore.deleteRecordStore(storeName(name, ownerClass));
    }
}
