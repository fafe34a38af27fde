/*
 * Runs the contact-list jobs against one shared session, with each test relying on the list the
 * earlier ones left. c adds dave, d moves carol into a new group and deletes that group, e removes
 * carol and then has bob remove alice, and f brings carol back through an accepted invitation and
 * declines bob's. Peers log in to the gateway as needed and are closed before each test ends. The
 * two lookup helpers scan the client's static lists, so conditions can poll them while the
 * client's threads change those lists.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Contact;
import unnamed.ContactList;
import unnamed.Dispatcher;
import unnamed.Packet2;
import unnamed.PacketField;

/** The contact-list jobs, with alice in the client and the others as peers; in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest extends AliceSession {

    /**
     * Scans ContactList.contacts by primaryName and returns the first match, or null when no
     * contact has that name, so await conditions can poll for a contact to appear or vanish;
     * EmptyListTest uses it too.
     */
    static Contact contact(String name) {
        for (int i = 0; i < ContactList.contacts.size(); i++) {
            if (name.equals(ContactList.contactAt(i).primaryName)) {
                return ContactList.contactAt(i);
            }
        }
        return null;
    }

    /**
     * Like contact, but scans ContactList.groups and matches the name field, casting each element
     * to Contact; null when no group has that name.
     */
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
                // bob's peer logs in with field 16 set to 1, and the test waits until the client's
                // list shows bob at presence 1.
                return contact("bob").presence == 1;
            }
        });
        // a presence that is no number sends nothing and leaves the form shown
        choose("Presence");
        submit(new String[]{"two"});
        assertEquals(Settings.MENU_FORM, Settings.currentScreen);
        // The same form is still shown, so the second submit, with a number, is the one that goes
        // out.
        submit(new String[]{"2"});
        // bob gets the client's type 404 packet carrying 1 in int field 1 and the chosen presence
        // 2 as a byte in field 2.
        Packet2 seen = bob.await(404);
        assertEquals(1, seen.getInt((short) 1).intValue());
        assertEquals(2, seen.getByte((short) 2).byteValue());
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.accountStatus == 2;
            }
        });
        // The new presence also has to appear in the canvas text as "Presence 2".
        assertTrue(canvas.lines().contains("Presence 2"));

        // A type 600 request from bob with byte 3 in field 1 must show up as presence 3 on bob's
        // entry in alice's list.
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
        // Type 405 carries bob's status text in field 26 and picture name in field 3; the wait
        // needs both on bob's contact, plus an unread second tab.
        bob.send(profile);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return "At lunch".equals(contact("bob").statusMessage) && "bob2.png".equals(contact("bob").picture)
                    && Dispatcher.tabs.size() > 1 && canvas.dispatcher.getTab(1).hasUnread();
            }
        });
        // The pushed status text is also logged as the first feed entry, prefixed with the sender.
        assertEquals("bob: At lunch", canvas.screenController.entries.elementAt(0));
        bob.close();

        choose("Status text");
        submit(new String[]{"Reading"});
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                // Screen 10 is the one assertAliceList expects after login; waiting for it without
                // progress shown means the status-text request has finished.
                return Settings.currentScreen == 10 && !canvas.progressShown();
            }
        });

        // a contact's profile brings its presence and status text
        contact("bob").statusMessage = null;
        // The status text was cleared just above, so the wait can only pass once the profile reply
        // fills it again; bob's socket was closed earlier, and the reply is expected to report
        // presence 0.
        choose("Profile");
        submit(new String[]{"bob"});
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return "At lunch".equals(contact("bob").statusMessage) && contact("bob").presence == 0;
            }
        });
        choose("Find");
        submit(new String[]{"ar"});
        awaitMessage();
        // "ar" is found in carol but not in bob, so the message holds one name, and the expected
        // text includes the trailing ';'.
        assertEquals("carol;", canvas.message[0]);
        // Dismisses the message so the next test starts with none shown.
        canvas.fire();
    }

    @Test
    public void c_addContactAndUnknownName() throws Exception {
        Peer dave = new Peer("dave", "pass");
        selectRow("carol");
        choose("Add contact");
        submit(new String[]{"dave"});
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return contact("dave") != null;
            }
        });
        // dave's peer receives type 412 naming alice in field 1, the user who added him.
        assertEquals("alice", dave.await(412).getString((short) 1));
        // Adding dave must leave carol in the list, and the list counts as stored afterwards.
        assertNotNull(contact("carol"));
        assertTrue(ContactList.hasStoredContacts());

        choose("Add contact");
        submit(new String[]{"nobody"});
        awaitMessage();
        assertEquals("No such user: nobody", canvas.message[0]);
        // Dismisses the error message so the next menu choice can be made.
        canvas.fire();
        dave.close();
    }

    @Test
    public void d_groupsCreateMoveRemove() throws Exception {
        choose("New group");
        submit(new String[]{"Family"});
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return group("Family") != null;
            }
        });
        // a group that does not exist sends nothing and leaves the form shown
        selectRow("carol");
        choose("Move to group");
        submit(new String[]{"Nowhere"});
        // Only the group name that exists, given next on the same form, sends the move.
        assertEquals(Settings.MENU_FORM, Settings.currentScreen);
        submit(new String[]{"Family"});
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                // The move is done when carol's groupId equals the new group's.
                return contact("carol").groupId == group("Family").groupId;
            }
        });
        selectRow("Family");
        // Deleting the group must still leave carol with a row, since the next test selects her.
        choose("Delete group");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return group("Family") == null;
            }
        });
    }

    @Test
    public void e_removeContactBothSides() throws Exception {
        selectRow("carol");
        choose("Remove");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return contact("carol") == null;
            }
        });

        canvas.dispatcher.openChat("bob", "hi");
        // A chat tab with bob is opened and tab 0 shown again, so the check below can see that
        // bob's removal also closes his tab.
        canvas.dispatcher.showTab(0);
        Peer bob = new Peer("bob", "hunter2");
        // bob sends type 406 with int 1 in field 1, and alice's client must then drop bob from its
        // list.
        bob.request(406, new PacketField((short) 1, 1));
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return contact("bob") == null;
            }
        });
        // indexOf gives -1 once no tab has bob's name.
        assertEquals(-1, canvas.dispatcher.indexOf("bob"));
        bob.close();
    }

    @Test
    public void f_invitationsAcceptAndDecline() throws Exception {
        Peer carol = new Peer("carol", "pass");
        Packet2 add = new Packet2((short) 407);
        add.add(new PacketField((short) 12, "alice"));
        // The invitation is type 407 naming the invited user, alice, in field 12; LoginTest sends
        // the same packet.
        carol.send(add);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.invitations.size() == 1;
            }
        });
        // Each invitation is a String[] whose first element is the inviter's name.
        assertEquals("carol", ((String[]) canvas.invitations.elementAt(0))[0]);
        // the first fire dismisses the notice that came with it, the second accepts
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.notificationShown;
            }
        });
        canvas.fire();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.notifications.isEmpty();
            }
        });
        selectRow("carol");
        // Firing on carol's invitation row accepts it, which both adds carol and empties the
        // invitation list.
        canvas.fire();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return contact("carol") != null && canvas.invitations.isEmpty();
            }
        });

        Peer bob = new Peer("bob", "hunter2");
        // The same packet object is sent again; Peer.send gives it a new id from bob's own
        // counter.
        bob.send(add);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.invitations.size() == 1;
            }
        });
        selectRow("bob");
        choose("Decline");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.invitations.isEmpty();
            }
        });
        assertNull(contact("bob"));
        // After declining, bob is neither a contact nor left on any "? bob" line of the canvas.
        assertFalse(canvas.lines().toString().indexOf("? bob") != -1);
        carol.close();
        bob.close();
    }
}
