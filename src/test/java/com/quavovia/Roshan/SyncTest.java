/*
 * A login stores the contact list's version, and a later login reuses the stored list only while
 * that version still matches the gateway's. A second login of alice from a Peer ends the client's
 * session and changes the list meanwhile. The client's next login must then take the new list and
 * store version 2.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Contact;
import unnamed.ContactList;

/** The stored list is reused at login only while its version matches the gateway's. */
public class SyncTest extends GatewayFixture {

    @Test
    public void storedListReusedOnlyWhenVersionMatches() throws Exception {
        final Settings canvas = startWith(new int[]{25, 9119});
        login(canvas, "alice", "secret");
        awaitLogin(canvas);
        assertEquals(StringTable.text(232), canvas.statusBar.text);
        // The gateway starts each account at list version 1 and sends it in field 20 of the 203.
        assertEquals("1", Settings.readSyncValue(1));

        // logout with a new login: same version, so the stored list serves (419)
        Settings.returnScreen = 67;
        canvas.protocol.sendEmpty((short) 300);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.protocol.loggedIn && StringTable.text(169).equals(canvas.statusBar.text);
            }
        });
        assertEquals(2, ContactList.contacts.size());

        // a second login of alice ends this session, and changes the list meanwhile
        Peer other = new Peer("alice", "secret");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !canvas.protocol.loggedIn && canvas.message != null;
            }
        });
        assertEquals("Logged in elsewhere", canvas.message[0]);
        assertEquals(15, canvas.form.screenId);
        // Request 408 makes a group from field 2 and raises alice's list version to 2. The
        // client's session is already closed, so only its next login can learn of the change.
        other.request(408, new unnamed.PacketField((short) 2, "Extra"));
        other.close();

        canvas.fire();
        login(canvas, "alice", "secret");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.protocol.loggedIn && StringTable.text(232).equals(canvas.statusBar.text);
            }
        });
        boolean extra = false;
        for (int i = 0; i < ContactList.groups.size(); i++) {
            // The new group must appear in the loaded list.
            extra |= "Extra".equals(((Contact) ContactList.groups.elementAt(i)).name);
        }
        assertTrue(extra);
        assertEquals("2", Settings.readSyncValue(1));
    }
}
