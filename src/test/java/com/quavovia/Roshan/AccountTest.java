package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Gateway;
import unnamed.AlertScreen;
import unnamed.AvatarCache;
import unnamed.ChatMessage;
import unnamed.ChatRegistry;
import unnamed.ContactList;
import unnamed.Packet2;
import unnamed.PacketField;

/** Registration, account, transfers, web pages and pictures; alice in the client, bob a peer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends AliceAndBobSession {

    private static void awaitScreen(final int screen) throws Exception {
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == screen && !canvas.progressShown();
            }
        });
    }

    private static void submitForm(String[] values) {
        for (int i = 0; i < values.length; i++) {
            canvas.form.row(i).value = values[i];
        }
        canvas.selection = canvas.form.fieldCount();
        canvas.fire();
    }

    @Test
    public void a_registrationTakenThenFree() throws Exception {
        protocol.sendEmpty((short) 100);
        awaitScreen(30);
        canvas.refreshScreen();
        assertEquals(3, canvas.form.fieldCount());
        assertTrue(AlertScreen.registrationPacket.getBytes((short) 3).length > 0);

        submitForm(new String[]{"alice", "pw", "a@example.org"});
        awaitMessage();
        assertEquals("The user name alice is taken", canvas.message[0]);
        assertEquals("alice", canvas.form.row(0).value);
        assertEquals(30, canvas.form.screenId);
        canvas.fire();

        submitForm(new String[]{"erin", "pw", "e@example.org"});
        awaitMessage();
        assertTrue(canvas.message[0].startsWith("Welcome, erin."));
        assertEquals("erin", ProtocolThread.credentials[0]);
        canvas.fire();
        canvas.refreshScreen();
        assertEquals(15, Settings.currentScreen);
        assertEquals("erin", canvas.form.row(0).value);
    }

    @Test
    public void b_infoPagesAndNamePacket() throws Exception {
        protocol.sendIntPacket((short) 6, 4);
        awaitScreen(18);
        assertEquals(18, canvas.infoScreen.screenId);
        assertTrue(canvas.lines().contains("Information page 4: 5 accounts, 5 rooms"));
        protocol.sendNamePacket("alice");
        awaitScreen(15);
        Settings.currentScreen = 10;
    }

    @Test
    public void c_transferWithinAndAboveBalance() throws Exception {
        protocol.sendTransferPacket("bob", "30", (byte) 1, 0);
        awaitMessage();
        assertEquals("Sent 30 to bob, left 70", canvas.message[0]);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.creditAmount.intValue() == 70;
            }
        });
        assertEquals(80, bob.await(503).getInt((short) 1).intValue());
        assertEquals("alice sent you 30", bob.await(8).getString((short) 4));
        canvas.fire();

        protocol.sendTransferPacket("bob", "500", (byte) 1, 0);
        awaitMessage();
        assertEquals("Not enough credit: 70", canvas.message[0]);
        canvas.fire();
    }

    @Test
    public void d_userPacketsAndQuestions() throws Exception {
        protocol.sendUserPacket("bob", "gift", 1, 1);
        awaitMessage();
        assertEquals(29, canvas.messageScreen);
        assertEquals("bob", Settings.pendingRecipient);
        canvas.fire();
        awaitMessage();
        assertEquals("Sent to bob", canvas.message[0]);
        assertEquals("alice: gift", bob.await(804).getString((short) 2));
        canvas.fire();

        Packet2 ask = new Packet2((short) 800);
        ask.add(new PacketField((short) 4, (byte) 0));
        ask.add(new PacketField((short) 5, (byte) 1));
        ask.add(new PacketField((short) 1, "alice"));
        ask.add(new PacketField((short) 2, "a song"));
        bob.send(ask);
        awaitMessage();
        assertEquals("bob: a song", canvas.message[0]);
        assertEquals(28, canvas.messageScreen);
        canvas.fire();
        assertEquals(canvas.dispatcher.indexOf("bob"), canvas.dispatcher.currentTab);

        protocol.sendUserPacket("bob", "note", 0, 0);
        awaitMessage();
        assertEquals(43, canvas.messageScreen);
        canvas.fire();
    }

    private static Vector browse() throws Exception {
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 48 && Settings.reportStatus == 1;
            }
        });
        Settings.reportStatus = 0;
        return ChatRegistry.text();
    }

    @Test
    public void e_categoryPagesInTheBrowser() throws Exception {
        protocol.sendStatusPacket((byte) 3, null);
        assertEquals("Category 3", browse().elementAt(0));
        assertEquals("http://gateway.example/web/cat3.html?", Settings.urlForCategory3);
        Vector pieces = ChatRegistry.pages;
        assertEquals("<html>", pieces.elementAt(0));
        assertEquals("<title>", pieces.elementAt(2));
        assertEquals("</title>", pieces.elementAt(4));
        assertEquals("Page of category 3 for 5 accounts.", pieces.elementAt(11));
        Vector split = GatewayConnection.splitTags("a <b>c <i");
        assertEquals(4, split.size());
        assertEquals("<b>", split.elementAt(1));
        assertEquals("c ", split.elementAt(2));
        assertEquals("<i", split.elementAt(3));

        protocol.sendStatusPacketFlagged((byte) 2, "x=1", true);
        browse();
        assertEquals("http://gateway.example/web/cat2.html?x=1", ChatRegistry.entries.lastElement());

        canvas.selectedContact = ContactList.contactAt(new ContactList().contactIndex(2));
        protocol.sendStatusPacket((byte) 10, null);
        browse();
        assertEquals("http://gateway.example/web/cat10.html?cid=2&pres=1", ChatRegistry.entries.lastElement());

        canvas.openUrl("http://gateway.example/web/none.html", null, true);
        assertEquals(StringTable.text(300), browse().elementAt(0));
    }

    @Test
    public void f_pictureUploadAndDownload() throws Exception {
        byte[] png = Gateway.picture("A");
        protocol.sendBinaryPacket((short) 504, png, (short) -1, (byte) 1);
        assertEquals("Picture of alice, " + png.length + " bytes", browse().elementAt(0));
        assertEquals("alice.png", bob.await(423).getString((short) 2));
        bob.await(915);

        protocol.sendQueryPacket("bob", 7, true);
        awaitScreen(Settings.PICTURE_SCREEN);
        assertNotNull(canvas.picture);

        Packet2 query = new Packet2((short) 999);
        String[] urls = {"gif", "jpg", "png"};
        for (int i = 0; i < urls.length; i++) {
            query.add(new PacketField((short) 1, "http://gateway.example/pictures/bob." + urls[i]));
            Packet2 got = protocol.connection.fetchImage(query)[0];
            assertEquals(i + 1, got.getInt((short) 1).intValue());
            assertTrue(got.getBytes((short) 2).length > 0);
        }
        query.add(new PacketField((short) 1, "http://gateway.example/pictures/nobody.png"));
        assertEquals(0, protocol.connection.fetchImage(query)[0].fields.size());
    }

    @Test
    public void g_avatarsAndCategoryItems() throws Exception {
        // the loader asks for the pictures of contacts that name one (913 -> 914)
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return AvatarCache.get("bob") != null;
            }
        });
        protocol.sendTextPacket((short) 913, "carol");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return AvatarCache.get("carol") != null;
            }
        });
        assertEquals(12, AvatarCache.get("carol").getWidth());

        gateway.operator("push alice 911 1=i3 2=i5 3=sNews_item 4=shttp://gateway.example/web/cat3.html");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.categoryList3.size() == 1;
            }
        });
        assertEquals("News item", ((ChatMessage) Settings.categoryList3.elementAt(0)).title);
    }

    @Test
    public void h_verifyAndUserName() throws Exception {
        protocol.sendTextPacket((short) 204, "0000");
        awaitMessage();
        assertEquals("Account verified", canvas.message[0]);
        assertEquals(18, canvas.messageScreen);
        canvas.fire();
        protocol.sendTextPacket((short) 205, "alicia");
        awaitScreen(41);
        assertEquals("alicia", Settings.userName);
        protocol.sendTextPacket((short) 205, "bob");
        awaitMessage();
        assertEquals("The user name is taken", canvas.message[0]);
    }
}
