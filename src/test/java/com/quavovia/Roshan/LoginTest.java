/*
 * Checks a failed login and then a good one over the socket ports, and shares the shape of alice's
 * seeded list with HttpFallbackTest. Before the retry, dave invites alice while she is offline,
 * and the test expects that invitation to be waiting once she logs in. It also checks which
 * connection mode and gateway port are saved.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ContactList;
import unnamed.Packet2;
import unnamed.PacketField;

public class LoginTest extends GatewayFixture {

    /**
     * The list alice is seeded with: screen 10, two groups and two contacts, bob under Friends and
     * carol under Work at presence 0, with alice as the stored user name.
     */
    static void assertAliceList(Settings canvas) {
        assertEquals(10, Settings.currentScreen);
        assertEquals(2, ContactList.groups.size());
        assertEquals(2, ContactList.contacts.size());
        String lines = canvas.lines().toString();
        assertTrue(lines, lines.indexOf("Friends,    bob (0)") != -1);
        assertTrue(lines, lines.indexOf("Work,    carol (0)") != -1);
        assertEquals("alice", ProtocolThread.credentials[0]);
    }

    @Test
    public void wrongPasswordThenRightOverSocket() throws Exception {
        final Settings canvas = startWith(new int[]{25, 9119});
        login(canvas, "alice", "wrong");
        awaitMessage(canvas);
        assertEquals("Wrong user name or password", canvas.message[0]);
        canvas.fire();
        // Dismissing the error message returns to screen 15, where the login form is filled again.
        assertEquals(15, Settings.currentScreen);
        // an invitation made while alice is offline shows at her login
        Peer dave = new Peer("dave", "pass");
        Packet2 add = new Packet2((short) 407);
        add.add(new PacketField((short) 12, "alice"));
        dave.send(add);
        // dave waits for the gateway's type 402 reply, so the invitation is in place before alice
        // logs in.
        dave.await(402);
        // "Secret" differs from the seeded "secret" only in case and is still accepted.
        login(canvas, "alice", "Secret");
        awaitLogin(canvas);
        assertAliceList(canvas);
        // After a socket login, setting 10 holds socketMode and gateway setting 2 holds "25", the
        // first port tried.
        assertEquals(ClientState.socketMode, Settings.readIntSetting(10));
        assertEquals("25", Settings.getGatewaySetting(2));
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.invitations.size() == 1;
            }
        });
        assertEquals("dave", ((String[]) canvas.invitations.elementAt(0))[0]);
        dave.close();
    }
}
