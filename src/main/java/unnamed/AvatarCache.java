/*
 * Contact pictures by name, and a loader thread that asks the gateway (request 913) for the
 * picture of each contact that names one and is not cached yet; reload asks again for all.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.Settings;

public final class AvatarCache extends Thread {
    public static final Object lock = new Object();
    public static Hashtable images = new Hashtable();
    private static Hashtable requested = new Hashtable();
    private Settings owner;

    public AvatarCache(Settings owner) {
        this.owner = owner;
    }

    public static void put(String key, Image img) {
        if (key != null && img != null) {
            images.put(key, img);
        }
    }

    /** Reply 914: the picture of name (field 1), its reference and format, and its bytes. */
    public static void store(String name, String picture, String format, byte[] data) {
        if (name == null || data == null) {
            return;
        }
        try {
            put(name, Image.createImage(data, 0, data.length));
        } catch (Exception ex) {
        }
    }

    public static Image get(String name) {
        return name == null ? null : (Image) images.get(name);
    }

    public static void clear() {
        synchronized (lock) {
            images.clear();
            requested.clear();
        }
    }

    public static void reload() {
        synchronized (lock) {
            requested.clear();
        }
    }

    public final void run() {
        while (owner.avatarCache == this) {
            for (int i = 0; i < ContactList.contacts.size(); i++) {
                Contact c;
                try {
                    c = ContactList.contactAt(i);
                } catch (Exception ex) {
                    break;
                }
                String name = c.primaryName;
                if (name != null && c.picture != null && c.picture.length() > 0 && owner.protocol != null) {
                    synchronized (lock) {
                        if (requested.get(name) != null) {
                            continue;
                        }
                        requested.put(name, c.picture);
                    }
                    owner.protocol.sendTextPacket((short) 913, name);
                }
            }
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ex) {
            }
        }
    }
}
