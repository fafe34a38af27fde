package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AlertScreen;
import unnamed.Contact;
import unnamed.ContactList;
import unnamed.Dispatcher;
import unnamed.Packet2;
import unnamed.PacketField;
import unnamed.SelectableRow;

/** The contact-list jobs, with alice in the client and the others as peers; in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest extends AliceSession {

    private static Contact contact(String name) {
        for (int i = 0; i < ContactList.contacts.size(); i++) {
            if (name.equals(ContactList.contactAt(i).primaryName)) {
                return ContactList.contactAt(i);
            }
        }
        return null;
    }

    private static Contact group(String name) {
        for (int i = 0; i < ContactList.groups.size(); i++) {
            if (name.equals(((Contact) ContactList.groups.elementAt(i)).name)) {
                return (Contact) ContactList.groups.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void a_presenceBothWays() throws Exception {
        Peer bob = new Peer("bob", "hunter2");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return contact("bob").presence == 1;
            }
        });
        protocol.sendStatusCode(2);
        Packet2 seen = bob.await(404);
        assertEquals(1, seen.getInt((short) 1).intValue());
        assertEquals(2, seen.getByte((short) 2).byteValue());
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.accountStatus == 2;
            }
        });

        bob.request(600, new PacketField((short) 1, (byte) 3));
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return contact("bob").presence == 3;
            }
        });
        bob.close();
    }

    @Test
    public void b_profileReachesListAndFeed() throws Exception {
        Peer bob = new Peer("bob", "hunter2");
        Packet2 profile = new Packet2((short) 405);
        profile.add(new PacketField((short) 26, "At lunch"));
        profile.add(new PacketField((short) 3, "bob2.png"));
        bob.send(profile);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return "At lunch".equals(contact("bob").statusMessage) && "bob2.png".equals(contact("bob").picture)
                    && Dispatcher.tabs.size() > 1 && canvas.dispatcher.getTab(1).hasUnread();
            }
        });
        assertEquals("bob: At lunch", canvas.screenController.entries.elementAt(0));
        bob.close();

        protocol.sendProfileUpdate("alice.png", null, null, null, null, null, null, -1, false, "Reading");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 10 && !canvas.progressShown();
            }
        });
    }

    @Test
    public void c_addContactAndUnknownName() throws Exception {
        Peer dave = new Peer("dave", "pass");
        protocol.sendFriendPacket(null, "dave", null, null, null, null, null, 1, -1);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return contact("dave") != null;
            }
        });
        assertEquals("alice", dave.await(412).getString((short) 1));
        assertTrue(ContactList.hasStoredContacts());

        protocol.sendFriendPacket(null, "nobody", null, null, null, null, null, 1, -1);
        awaitMessage();
        assertEquals("No such user: nobody", canvas.message[0]);
        canvas.fire();
        dave.close();
    }

    @Test
    public void d_groupsCreateMoveRemove() throws Exception {
        // a form with a group choice row (screen 23) lists the new group, selected
        canvas.form = new AlertScreen("contact", 23, null);
        final SelectableRow row = new SelectableRow(SelectableRow.CHOICE, "group", null);
        canvas.form.fields.addElement(row);
        Settings.currentScreen = 23;
        protocol.sendDeletePacket("Family");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return group("Family") != null && row.options != null;
            }
        });
        assertEquals("Family", row.options[row.selectedIndex].label);
        assertEquals(String.valueOf(group("Family").groupId), row.text());
        assertEquals(ContactList.groups.size() + 2, row.options.length);
        canvas.selectedContact = contact("carol");
        protocol.sendCounterPacket(contact("carol").contactId, group("Family").groupId);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return contact("carol").groupId == group("Family").groupId;
            }
        });
        canvas.selectedContact = group("Family");
        protocol.sendSetPacket("Family", group("Family").groupId);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return group("Family") == null;
            }
        });
    }

    @Test
    public void e_removeContactBothSides() throws Exception {
        canvas.selectedContact = contact("carol");
        protocol.sendIntPacket((short) 406, contact("carol").contactId);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return contact("carol") == null;
            }
        });

        canvas.dispatcher.openChat("bob", "hi");
        canvas.dispatcher.showTab(0);
        Peer bob = new Peer("bob", "hunter2");
        bob.request(406, new PacketField((short) 1, 1));
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return contact("bob") == null;
            }
        });
        assertEquals(-1, canvas.dispatcher.indexOf("bob"));
        bob.close();
    }

    @Test
    public void f_invitationsAcceptAndDecline() throws Exception {
        Peer carol = new Peer("carol", "pass");
        Packet2 add = new Packet2((short) 407);
        add.add(new PacketField((short) 12, "alice"));
        carol.send(add);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.invitations.size() == 1;
            }
        });
        assertEquals("carol", ((String[]) canvas.invitations.elementAt(0))[0]);
        protocol.sendGroupPacket("carol", true, false, -1);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return contact("carol") != null && canvas.invitations.isEmpty();
            }
        });

        Peer bob = new Peer("bob", "hunter2");
        bob.send(add);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.invitations.size() == 1;
            }
        });
        protocol.sendIntPacket((short) 414, 0);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.invitations.isEmpty();
            }
        });
        assertNull(contact("bob"));
        assertFalse(canvas.lines().toString().indexOf("? bob") != -1);
        carol.close();
        bob.close();
    }
}
