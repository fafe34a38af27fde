/*
 * Feeds 402 and 404 packets straight to a fresh client's handleResponses, without a network, and
 * checks how contacts get their names, their statuses and their overall presence.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Contact;
import unnamed.ContactList;
import unnamed.Packet2;
import unnamed.PacketField;

/** Pushes 402 and 404 as ProtocolThread files them. */
public class ContactRulesTest {

    /**
     * Index i of names and statuses maps to name field nameFields[i] and status field
     * nameFields[i]+1, so the third account goes to 18/19 and the fourth to 16/17; only non-null
     * names are added.
     */
    private static Packet2 contact(int id, String[] names, int[] statuses) {
        Packet2 p = new Packet2((short) 402);
        p.add(new PacketField((short) 1, id));
        short[] nameFields = {12, 14, 18, 16, 22};
        for (int i = 0; i < 5; i++) {
            if (names[i] != null) {
                p.add(new PacketField(nameFields[i], names[i]));
                p.add(new PacketField((short) (nameFields[i] + 1), (byte) statuses[i]));
            }
        }
        return p;
    }

    private static Contact byId(int id) {
        return ContactList.contactAt(new ContactList().contactIndex(id));
    }

    @Test
    public void overallStatusAndPresenceFieldOrder() throws Exception {
        ProtocolThread protocol = MidpTestSupport.startClient().protocol;
        // Presence is expected to be the status of the first account not at 99: contact 1 gets 4
        // from a2 and contact 2 gets 5 from b3; contact 3 has only 99 and keeps 99.
        protocol.handleResponses(new Packet2[]{
            // first account with a known status
            contact(1, new String[]{"a", "a2", null, null, null}, new int[]{99, 4, 0, 0, 0}),
            // the third account (fields 18/19) comes before the fourth (16/17)
            contact(2, new String[]{null, null, "b3", "b4", null}, new int[]{0, 0, 5, 6, 0}),
            // none known: the first account present
            contact(3, new String[]{null, "c2", null, null, "c5"}, new int[]{0, 99, 0, 0, 99})});
        assertEquals(4, byId(1).presence);
        assertEquals(5, byId(2).presence);
        assertEquals("b3", byId(2).thirdName);
        assertEquals(99, byId(3).presence);

        protocol.handleResponses(new Packet2[]{contact(4, new String[]{"d", "d2", "d3", "d4", "d5"},
            new int[]{99, 99, 99, 99, 99})});
        // In the 404 push, field 2 sets the primary status, 3 the second, 4 the fourth, 5 the
        // third and 7 the fifth, as the asserts below check.
        Packet2 presence = new Packet2((short) 404);
        presence.add(new PacketField((short) 1, 4));
        presence.add(new PacketField((short) 2, (byte) 11));
        presence.add(new PacketField((short) 3, (byte) 12));
        presence.add(new PacketField((short) 4, (byte) 14));
        presence.add(new PacketField((short) 5, (byte) 13));
        presence.add(new PacketField((short) 7, (byte) 15));
        protocol.handleResponses(new Packet2[]{presence});
        Contact d = byId(4);
        assertEquals(11, d.primaryStatus);
        assertEquals(12, d.secondStatus);
        assertEquals(13, d.thirdStatus);
        assertEquals(14, d.fourthStatus);
        assertEquals(15, d.fifthStatus);
        // With the primary status now 11, presence follows it.
        assertEquals(11, d.presence);
    }
}
