/*
 * Covers private messages and chat rooms over one shared session with alice in the client and bob
 * as a peer, run in name order because later tests depend on earlier state. Each test drives the
 * client either through its UI helpers or by calling its methods directly. bobSays builds raw
 * packets for bob to send, and the tests check both the lines that appear in the client's tabs and
 * the packets bob receives. The tab lookup takes the dispatcher's lock, so it can poll safely
 * while the client changes tabs.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MenuForm;
import unnamed.Packet2;
import unnamed.PacketField;
import unnamed.PendingTask;
import unnamed.RequestQueue;

/** Messages and chat rooms, with alice in the client and bob as a peer; in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest extends AliceAndBobSession {

    private static PendingTask tab(String name) {
        // one lookup under the dispatcher's lock, so that the client cannot close the tab in between
        synchronized (canvas.dispatcher) {
            int i = canvas.dispatcher.indexOf(name);
            return i == -1 ? null : canvas.dispatcher.getTab(i);
        }
    }

    /**
     * Polls until the named tab exists and holds exactly that line.
     */
    private static void awaitLine(final String tabName, final String line) throws Exception {
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return tab(tabName) != null && tab(tabName).lines.contains(line);
            }
        });
    }

    /**
     * ids and values are parallel arrays: a String value becomes a string field, a Byte becomes a
     * byte field, and anything else is cast to Short. The method returns bob's first reply of any
     * type.
     */
    private static Packet2 bobSays(int type, short[] ids, Object[] values) throws Exception {
        Packet2 p = new Packet2((short) type);
        for (int i = 0; i < ids.length; i++) {
            p.add(values[i] instanceof String ? new PacketField(ids[i], (String) values[i])
                : values[i] instanceof Byte ? new PacketField(ids[i], ((Byte) values[i]).byteValue())
                : new PacketField(ids[i], ((Short) values[i]).shortValue()));
        }
        bob.send(p);
        return bob.await(-1);
    }

    @Test
    public void a_privateMessagesBothWays() throws Exception {
        canvas.dispatcher.openChat("bob", null);
        canvas.say("hello bob");
        // bob receives the message as type 500, with the text in field 8, the sender in field 2
        // and int 1 in field 5.
        Packet2 got = bob.await(500);
        assertEquals("hello bob", got.getString((short) 8));
        assertEquals("alice", got.getString((short) 2));
        assertEquals(1, got.getInt((short) 5).intValue());
        assertTrue(tab("bob").lines.contains("alice: hello bob"));

        // Tab 0 is shown first, so bob's reply lands in a tab that is not current and counts as
        // unread.
        canvas.dispatcher.showTab(0);
        Packet2 reply = bobSays(500, new short[]{1, 3, 4, 6, 8},
            new Object[]{new Byte((byte) 1), new Byte((byte) 1), "alice", new Short((short) 1), "hi alice"});
        // bob's own type 500 message gets a reply of type 1 from the gateway.
        assertEquals(1, reply.type);
        awaitLine("bob", "bob: hi alice");
        assertTrue(tab("bob").hasUnread());
    }

    @Test
    public void b_messageToUnknownNameGivesErrorLine() throws Exception {
        protocol.sendDataPacket((short) 1, "nobody", -1, "anyone?", null, (short) 1);
        // The error line is string 113, then ": ", then the gateway's message.
        awaitLine("nobody", StringTable.text(113) + ": No such user: nobody");
    }

    @Test
    public void c_privateChatOpensOnBothSides() throws Exception {
        selectRow("bob");
        choose("Private chat");
        // The private-chat form opens with the selected contact's name already in its first row.
        assertEquals("bob", canvas.form.row(0).value);
        submit(new String[]{"bob", "shall we talk?"});
        // The invitation reaches bob as type 750, with the inviter in field 1 and the text in
        // field 2.
        Packet2 invite = bob.await(750);
        assertEquals("alice", invite.getString((short) 1));
        assertEquals("shall we talk?", invite.getString((short) 2));
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.dispatcher.currentTab == canvas.dispatcher.indexOf("bob");
            }
        });
        // Screen 6 is also the one a joined room shows in e.
        assertEquals(6, Settings.currentScreen);
    }

    @Test
    public void d_roomListWithPaging() throws Exception {
        canvas.dispatcher.showTab(2);
        canvas.requestRooms();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !canvas.progressShown();
            }
        });
        assertEquals(55, Settings.currentScreen);
        // header, four rooms of the first page, then "next" only
        assertEquals(6, canvas.chatMenu.items.size());
        // The header joins strings 60 and 222 with the page "0/2", meaning page 0 of 2.
        assertEquals(StringTable.text(60) + " " + StringTable.text(222) + "0/2",
            ((RequestQueue) canvas.chatMenu.items.elementAt(0)).text);
        // The first room's suffix is "(0/10)".
        assertEquals("(0/10)", ((RequestQueue) canvas.chatMenu.items.elementAt(1)).suffix);
        assertEquals(StringTable.text(205), ((RequestQueue) canvas.chatMenu.items.elementAt(5)).text);

        canvas.chatMenu.selection = 5;
        // Firing on the "next" item loads the second page.
        canvas.fire();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !canvas.progressShown() && canvas.chatMenu.items.size() == 4;
            }
        });
        // the second page: one room, "next" (1 < 2) and "previous"
        assertEquals("Tiny", ((RequestQueue) canvas.chatMenu.items.elementAt(1)).text);
        assertEquals(StringTable.text(229), ((RequestQueue) canvas.chatMenu.items.elementAt(3)).text);
    }

    @Test
    public void e_roomConversationAndMembers() throws Exception {
        // d left the list on page 1, so the page is reset to 0 to get the first page again, with
        // its six items.
        Settings.currentPage = 0;
        canvas.requestRooms();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !canvas.progressShown() && canvas.chatMenu.items.size() == 6;
            }
        });
        // Item 1 is the first room of page 0, which the wait expects to be Lobby.
        canvas.chatMenu.selection = 1;
        canvas.fire();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 6 && tab("Lobby") != null && tab("Lobby").room
                    && !canvas.progressShown();
            }
        });
        // bob first sends an empty type 752 for Lobby, and the gateway replies with type 1; the
        // second 752 carries his line.
        assertEquals(1, bobSays(752, new short[]{1, 2}, new Object[]{"Lobby", ""}).type);
        bobSays(752, new short[]{1, 2}, new Object[]{"Lobby", "hello room"});
        awaitLine("Lobby", "bob: hello room");
        // The Lobby tab must be current for say to post into the room.
        canvas.dispatcher.showTab(canvas.dispatcher.indexOf("Lobby"));
        canvas.say("hi all");
        Packet2 line = bob.await(500);
        // A room line goes out as type 500 with the room in field 4 and the text in field 8.
        assertEquals("Lobby", line.getString((short) 4));
        assertEquals("hi all", line.getString((short) 8));

        choose("Members");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !canvas.popups.isEmpty();
            }
        });
        MenuForm members = (MenuForm) canvas.popups.lastElement();
        assertEquals(2, members.size());
        assertEquals("alice", members.text(0));
        // Each member carries a role: 1 for alice and 2 for bob.
        assertEquals(1, members.role(0));
        assertEquals("bob", members.text(1));
        assertEquals(2, members.role(1));
        // fire on a member opens a private chat with it
        members.selection = 1;
        canvas.fire();
        // The private-chat form again takes the name and the opening text.
        submit(new String[]{"bob", "about the room"});
        assertEquals("about the room", bob.await(750).getString((short) 2));
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.dispatcher.currentTab == canvas.dispatcher.indexOf("bob") && !canvas.progressShown();
            }
        });
        // Lobby is made current again, so Leave acts on the room and not on bob's chat.
        canvas.dispatcher.showTab(canvas.dispatcher.indexOf("Lobby"));

        choose("Leave");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                // Leaving closes the Lobby tab and goes back to the room list, screen 55.
                return tab("Lobby") == null && Settings.currentScreen == 55;
            }
        });
    }
}
