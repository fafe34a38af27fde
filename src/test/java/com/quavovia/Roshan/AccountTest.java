/*
 * Drives the logged-in alice client through menu choices and form submits, and checks both its
 * screens and the packets that bob, the peer, receives. Methods run in name order, so each test
 * starts from the state the earlier ones left: after c_ the balance is 70, and later tests reuse
 * the same tabs and contacts. Waits poll shared static state such as Settings.currentScreen and
 * canvas.message, because replies arrive on the network thread.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Gateway;
import unnamed.AvatarCache;
import unnamed.ChatMessage;
import unnamed.ChatRegistry;
import unnamed.ContactList;
import unnamed.Packet2;
import unnamed.PacketField;

/** Registration, account, transfers, web pages and pictures; alice in the client, bob a peer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends AliceAndBobSession {

    /**
     * Also waits for the progress indicator to go away, so the screen is not checked while a
     * request is still under way.
     */
    private static void awaitScreen(final int screen) throws Exception {
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == screen && !canvas.progressShown();
            }
        });
    }

    /**
     * One transfer within the balance and one above it; the message "left 70" after sending 30
     * implies a starting balance of 100.
     */
    @Test
    public void c_transferWithinAndAboveBalance() throws Exception {
        choose("Transfer");
        assertEquals(16, Settings.currentScreen);
        submit(new String[]{"bob", "30"});
        awaitMessage();
        assertEquals("Sent 30 to bob, left 70", canvas.message[0]);
        // The message and the new credit value can arrive at different times, so the balance is
        // polled instead of read once.
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.creditAmount.intValue() == 70;
            }
        });
        assertEquals(80, bob.await(503).getInt((short) 1).intValue());
        assertEquals("alice sent you 30", bob.await(8).getString((short) 4));
        // Firing dismisses the message screen before the next menu choice.
        canvas.fire();

        choose("Transfer");
        submit(new String[]{"bob", "500"});
        awaitMessage();
        // The second transfer asks for 500 against 70 and is refused with the balance in the
        // message.
        assertEquals("Not enough credit: 70", canvas.message[0]);
        canvas.fire();
    }

    @Test
    public void d_userPacketsAndQuestions() throws Exception {
        choose("Send");
        submit(new String[]{"bob", "gift"});
        awaitMessage();
        // Screen 29 is a confirmation step, and the packet reaches bob only after the fire below.
        assertEquals(29, canvas.messageScreen);
        assertEquals("bob", Settings.pendingRecipient);
        canvas.fire();
        awaitMessage();
        assertEquals("Sent to bob", canvas.message[0]);
        assertEquals("alice: gift", bob.await(804).getString((short) 2));
        canvas.fire();

        // Bob sends alice a 800 packet with two byte fields (4 and 5), the recipient in field 1
        // and the text in field 2; alice shows it as "bob: a song".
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
        // Firing the question opens bob's conversation tab and makes it current.
        assertEquals(canvas.dispatcher.indexOf("bob"), canvas.dispatcher.currentTab);

        choose("Note");
        submit(new String[]{"bob", "note"});
        awaitMessage();
        assertEquals(43, canvas.messageScreen);
        canvas.fire();
    }

    /**
     * Resets reportStatus to 0 after reading it, so the next call waits for a fresh page and not
     * the one just seen.
     */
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
        // a category that is no number sends nothing and leaves the form shown
        choose("Web");
        // "three" is not a number, so the form stays on screen and no request starts.
        submit(new String[]{"three"});
        assertEquals(Settings.MENU_FORM, Settings.currentScreen);
        assertTrue(!canvas.progressShown());
        submit(new String[]{"3"});
        assertEquals("Category 3", browse().elementAt(0));
        assertEquals("http://gateway.example/web/cat3.html?", Settings.urlForCategory3);
        Vector pieces = ChatRegistry.pages;
        assertEquals("<html>", pieces.elementAt(0));
        assertEquals("<title>", pieces.elementAt(2));
        assertEquals("</title>", pieces.elementAt(4));
        assertEquals("Page of category 3 for 4 accounts.", pieces.elementAt(11));
        // "a <b>c <i" splits into 4 pieces: the text before the tag, "<b>", "c ", and the unclosed
        // "<i" kept as its own piece.
        Vector split = GatewayConnection.splitTags("a <b>c <i");
        assertEquals(4, split.size());
        assertEquals("<b>", split.elementAt(1));
        assertEquals("c ", split.elementAt(2));
        assertEquals("<i", split.elementAt(3));

        // A category-2 status packet carries "x=1", which ends up after the "?" of the URL.
        protocol.sendStatusPacketFlagged((byte) 2, "x=1", true);
        browse();
        assertEquals("http://gateway.example/web/cat2.html?x=1", ChatRegistry.entries.lastElement());
        // from the Menu, category 2 has no suffix to append
        choose("Web");
        submit(new String[]{"2"});
        browse();
        assertEquals("http://gateway.example/web/cat2.html?", ChatRegistry.entries.lastElement());

        // With contact 2 selected, the category-10 URL carries that contact's id and presence as
        // query parameters.
        selectRow(ContactList.contactAt(new ContactList().contactIndex(2)).primaryName);
        choose("Web");
        submit(new String[]{"10"});
        browse();
        assertEquals("http://gateway.example/web/cat10.html?cid=2&pres=1", ChatRegistry.entries.lastElement());

        // A page that is not found shows the text of string-table entry 300.
        canvas.openUrl("http://gateway.example/web/none.html", null, true);
        assertEquals(StringTable.text(300), browse().elementAt(0));
    }

    @Test
    public void f_pictureUploadAndDownload() throws Exception {
        byte[] png = Gateway.picture("A");
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/alice-test.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(png);
        out.close();
        choose("Upload picture");
        submit(new String[]{"file:///c/alice-test.png"});
        // The file can go once submit has returned.
        file.delete();
        assertEquals("Picture of alice, " + png.length + " bytes", browse().elementAt(0));
        assertEquals("alice.png", bob.await(423).getString((short) 2));
        bob.await(915);

        selectRow("bob");
        choose("Picture");
        awaitScreen(Settings.PICTURE_SCREEN);
        assertNotNull(canvas.picture);
        canvas.fire();
        assertEquals(10, Settings.currentScreen);

        Packet2 query = new Packet2((short) 999);
        String[] urls = {"gif", "jpg", "png"};
        // The same query gets another field 1 on each pass, and the i-th reply holds i+1 in its
        // field 1 along with non-empty image bytes.
        for (int i = 0; i < urls.length; i++) {
            query.add(new PacketField((short) 1, "http://gateway.example/pictures/bob." + urls[i]));
            Packet2 got = protocol.connection.fetchImage(query)[0];
            assertEquals(i + 1, got.getInt((short) 1).intValue());
            assertTrue(got.getBytes((short) 2).length > 0);
        }
        // A picture that does not exist yields a reply with no fields.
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
        // A 913 request for carol is sent directly, and the test waits until her picture is
        // cached.
        protocol.sendTextPacket((short) 913, "carol");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return AvatarCache.get("carol") != null;
            }
        });
        assertEquals(12, AvatarCache.get("carol").getWidth());

        // The operator pushes a 911 packet with fields 1 to 4; the test then waits until
        // categoryList3 holds one entry, titled "News item".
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
        choose("Verify");
        submit(new String[]{"0000"});
        awaitMessage();
        assertEquals("Account verified", canvas.message[0]);
        assertEquals(18, canvas.messageScreen);
        canvas.fire();
        choose("User name");
        submit(new String[]{"alicia"});
        // Screen 41 shows the account lines, and the new name must be among them.
        awaitScreen(41);
        assertTrue(canvas.lines().contains("User name: alicia"));
        choose("User name");
        // Asking for the name bob is refused because that user name is already in use.
        submit(new String[]{"bob"});
        awaitMessage();
        assertEquals("The user name is taken", canvas.message[0]);
    }
}
