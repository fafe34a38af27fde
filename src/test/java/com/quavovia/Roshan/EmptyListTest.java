/*
 * Logs the client in as dave, whose contact list is empty at login, and checks that no sync value
 * 1 was stored. It then adds alice and has alice's peer push a type 405 profile. The test passes
 * once dave's client shows her status text and picture, proving that those pushes are applied even
 * though no sync state exists, and that the session stays logged in.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Contact;
import unnamed.Packet2;
import unnamed.PacketField;

/** A list that was empty at login leaves no sync state: a contact's later pushes still show. */
public class EmptyListTest extends GatewayFixture {

    @Test
    public void statusTextAndPictureBeforeAnySyncState() throws Exception {
        // Socket ports 25 and 9119, the ones the login tests use.
        final Settings canvas = startWith(new int[]{25, 9119});
        login(canvas, "dave", "pass");
        awaitLogin(canvas);
        assertNull(Settings.readSyncValue(1));
        choose(canvas, "Add contact");
        submit(canvas, new String[]{"alice"});
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return ContactsTest.contact("alice") != null;
            }
        });

        // alice joins only as a peer here; the client itself is logged in as dave.
        Peer alice = new Peer("alice", "secret");
        Packet2 profile = new Packet2((short) 405);
        profile.add(new PacketField((short) 26, "At lunch"));
        profile.add(new PacketField((short) 3, "alice2.png"));
        alice.send(profile);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                Contact c = ContactsTest.contact("alice");
                return c != null && "At lunch".equals(c.statusMessage) && "alice2.png".equals(c.picture);
            }
        });
        assertTrue(canvas.protocol.loggedIn);
        alice.close();
    }
}
