/*
 * These tests drive a client that AliceSession has already logged in as alice. The gateway's
 * operator pushes packets, and each test then waits on the client's Settings and canvas until the
 * expected state appears. Each push line has the form "push alice <type> <field>=<tag><value>".
 * The stub gateway reads the tag as s text, b byte or i int, and turns underscores in the value
 * into spaces. The tests run in name order over the shared static canvas and gateway, so each one
 * starts from the screen and session the one before it left.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Gateway;
import unnamed.ChatRegistry;

/** Server texts and commands pushed by the gateway's operator; in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushesTest extends AliceSession {

    /** Logs out and in again through a server command, and waits for the new session. */
    private static void command(int n) throws Exception {
        // Clearing the flag first makes the wait below see the new session's login, not the one
        // still marked from before the push.
        canvas.protocol.loggedIn = false;
        // For example, n = 4 gives "1=i4", which is a 920 push whose field 1 is the int 4.
        gateway.operator("push alice 920 1=i" + n);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.protocol.loggedIn;
            }
        });
    }

    @Test
    public void a_newerConfigurationAtLoginIsStored() throws Exception {
        // The gateway adds a 1000 carrying CONFIG_VERSION when the client's login reports an older
        // one. The value must be in memory and also in what loadConfiguration(true) returns.
        assertEquals(Gateway.CONFIG_VERSION, Settings.configuration.getInt((short) 1).intValue());
        assertEquals(Gateway.CONFIG_VERSION, Settings.loadConfiguration(true).getInt((short) 1).intValue());
    }

    @Test
    public void b_dialogAndTexts() throws Exception {
        // "sPlease_confirm" becomes the string "Please confirm" in field 1, and "sd42" becomes the
        // string "d42" in field 2.
        gateway.operator("push alice 806 1=sPlease_confirm 2=sd42");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 53;
            }
        });
        assertEquals("d42", Settings.dialogData);
        assertTrue(canvas.lines().contains("Please confirm"));
        // Choosing item 0 of the dialog must lead to screen 10.
        canvas.selection = 0;
        canvas.fire();
        assertEquals(10, Settings.currentScreen);

        // Both pushes go out back to back, so the wait requires the message and the header text
        // together before anything is asserted.
        gateway.operator("push alice 603 1=sHeader 2=sFooter");
        gateway.operator("push alice 502 1=sServer_text");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.message != null && "Header".equals(Settings.headerText);
            }
        });
        assertEquals("Server text", canvas.message[0]);
        assertEquals("Footer", Settings.footerText);
        canvas.fire();
    }

    @Test
    public void c_openUrlPush() throws Exception {
        // Field 2 is the byte 1. The stub serves /web/cat5.html as a page titled "Category 5",
        // which is the text the wait looks for.
        gateway.operator("push alice 918 1=shttp://gateway.example/web/cat5.html 2=b1");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 48 && ChatRegistry.text().contains("Category 5");
            }
        });
    }

    @Test
    public void d_serverCommands() throws Exception {
        // Starting on tab 2 lets the wait see command 1 switch the client back to tab 0.
        canvas.dispatcher.showTab(2);
        gateway.operator("push alice 920 1=i1");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.dispatcher.currentTab == 0 && Settings.currentScreen == 10;
            }
        });
        // A value other than en-US is needed so that command 4 changing it back can be observed.
        Settings.language = "de-DE";
        command(4);
        assertEquals("en-US", Settings.language);
        command(5);
        assertEquals(10, Settings.currentScreen);
    }

    @Test
    public void e_noticeAndBannerOfTheLogin() throws Exception {
        // Type 1 makes the text the popup notice. The gateway sends it in the 203 of the next
        // login, which command(5) brings about.
        gateway.operator("notice alice 1 Maintenance tonight");
        command(5);
        assertEquals("Maintenance tonight", Settings.popupText);
        assertTrue(Settings.resetPending);
        // the reset timer takes the popup down after 5 s
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.popupText == null && !Settings.resetPending;
            }
        });
        // This replaces the account's notice and type. A type-2 notice must fill the banner and
        // leave the popup empty.
        gateway.operator("notice alice 2 Spring sale");
        command(5);
        assertEquals("Spring sale", Settings.bannerText);
        assertNull(Settings.popupText);
    }
}
