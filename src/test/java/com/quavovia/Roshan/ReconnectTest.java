/*
 * These tests run the client without a prepared session and start and stop the stub gateway
 * themselves, so they can break the link, close the session from the gateway side or leave nothing
 * listening. The tests share the static canvas and gateway and run in name order. b logs in to the
 * gateway that a started. f uses the gateway that e leaves running with no socket ports, which is
 * only stopped in stop(). Messages are checked against StringTable entries or gateway texts, and
 * canvas.fire() clears each message so the next step starts from the form.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Gateway;
import unnamed.AlertScreen;

/** Errors, disconnects, reconnects, the connection tests and the start without a session; in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReconnectTest {
    /**
     * This is null while no gateway runs. startGateway and stopGateway keep it in step with
     * whether one is running.
     */
    private static Gateway gateway;
    private static Settings canvas;

    @BeforeClass
    public static void startClient() throws Exception {
        canvas = MidpTestSupport.startClient().canvas;
    }

    @AfterClass
    public static void stop() {
        stopGateway();
    }

    private static void startGateway(int[] socketPorts) throws Exception {
        gateway = GatewayFixture.startGateway(socketPorts);
    }

    private static void stopGateway() {
        // The null check lets stop() run after a test has already stopped the gateway.
        if (gateway != null) {
            // Stopping closes every listener and every session socket, which the logged-in client
            // sees as a broken link.
            gateway.stop();
            gateway = null;
        }
    }

    private static void await(MidpTestSupport.Condition c) throws Exception {
        GatewayFixture.await(c);
    }

    private static void awaitMessage() throws Exception {
        GatewayFixture.awaitMessage(canvas);
    }

    private static void logIn() throws Exception {
        canvas.refreshScreen();
        GatewayFixture.login(canvas, "alice", "secret");
        GatewayFixture.awaitLogin(canvas);
    }

    @Test
    public void a_handlerFailureResetsTheSession() throws Exception {
        startGateway(new int[]{25, 9119});
        logIn();
        // a 920 without its command field fails in the handler
        gateway.operator("push alice 920");
        // The client must show an error message, drop its login and return to the form of screen
        // 15, all three together.
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.message != null && !canvas.protocol.loggedIn && canvas.form.screenId == 15;
            }
        });
        assertTrue(canvas.message[0].startsWith(StringTable.text(309) + StringTable.text(262)));
        canvas.fire();
    }

    @Test
    public void b_brokenLinkBecomesDisconnect() throws Exception {
        logIn();
        // alice's socket closes under a logged-in client, which must turn into the disconnect
        // message of text 263 on screen 15.
        stopGateway();
        awaitMessage();
        assertEquals(StringTable.text(263), canvas.message[0]);
        assertEquals(15, canvas.form.screenId);
        canvas.fire();
    }

    @Test
    public void c_disconnectRetriesThenFallsBack() throws Exception {
        startGateway(new int[]{25, 9119});
        logIn();
        // The gateway sends a 301 with field 2 set to 1 and field 4 set to 2, which the client
        // must store as retryDelay 1 and retryCount 2.
        gateway.operator("close alice 1 2");
        awaitMessage();
        assertEquals("Closed by the gateway", canvas.message[0]);
        assertEquals(1, Settings.retryDelay);
        assertEquals(2, Settings.retryCount);
        canvas.fire();
        // nothing answers now: one retry after 1 s reaches the HTTP fallback, which fails too
        stopGateway();
        logInFails();
        assertTrue(canvas.message[0].startsWith(StringTable.text(261)));
        assertEquals(3, Settings.retryCount);
        // the failed HTTP try returns to the mode of the last login that succeeded
        assertEquals(ClientState.socketMode, ClientState.connectionMode);
        canvas.fire();
    }

    /**
     * This works like logIn, but waits for a message instead of a login, for use when nothing
     * answers.
     */
    private static void logInFails() throws Exception {
        canvas.refreshScreen();
        GatewayFixture.login(canvas, "alice", "secret");
        awaitMessage();
    }

    @Test
    public void d_noRetriesLeft() throws Exception {
        startGateway(new int[]{25, 9119});
        logIn();
        // A retry count of 0 leaves no retries, so the next failed login ends on the text-265
        // message.
        gateway.operator("close alice 1 0");
        awaitMessage();
        canvas.fire();
        stopGateway();
        logInFails();
        assertEquals(StringTable.text(265), canvas.message[0]);
        canvas.fire();
        // retryCount is static, so it is put back to 3 for the tests that follow in name order.
        Settings.retryCount = 3;
    }

    @Test
    public void e_connectionTests() throws Exception {
        startGateway(new int[]{25, 9119});
        // screen 13 connects to the host and port entered on it
        GatewayFixture.choose(canvas, "Gateway");
        assertEquals(13, Settings.currentScreen);
        // Screen 13 opens with the first socket port, 25, in its row 1.
        assertEquals("25", canvas.form.row(1).value);
        GatewayFixture.submit(canvas, new String[]{"127.0.0.1", "25"});
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 43;
            }
        });
        // Reaching screen 43 means the entered host and port were saved as gateway settings 1 and
        // 2.
        assertEquals("127.0.0.1", Settings.getGatewaySetting(1));
        assertEquals("25", Settings.getGatewaySetting(2));
        stopGateway();

        // the wizard tries 25, then 9119, then HTTP; screen 43 shows the Menu's items
        startGateway(new int[0]);
        // Item 2 starts the wizard, shown first as screen 49.
        canvas.selection = 2;
        canvas.fire();
        assertEquals(49, Settings.currentScreen);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 43;
            }
        });
        // The wizard must store the fallback mode as int setting 10.
        assertEquals(ClientState.fallbackMode, Settings.readIntSetting(10));
    }

    @Test
    public void f_pagesNameThenRegisterAndLogIn() throws Exception {
        // The gateway answers request 6 with the page number and its current counts of accounts
        // and rooms, taken before erin registers.
        GatewayFixture.choose(canvas, "Page 4");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 18 && !canvas.progressShown();
            }
        });
        assertTrue(canvas.lines().contains("Information page 4: 4 accounts, 5 rooms"));
        GatewayFixture.choose(canvas, "Name");
        GatewayFixture.submit(canvas, new String[]{"erin"});
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 15;
            }
        });

        // Request 100 is answered by a 102 that carries a new five-character token and a PNG of it
        // in field 3, which the assertion below reads.
        GatewayFixture.choose(canvas, "Register");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 30 && !canvas.progressShown();
            }
        });
        canvas.refreshScreen();
        assertTrue(AlertScreen.registrationPacket.getBytes((short) 3).length > 0);
        // alice exists, so the gateway answers 104 with this text and a new token, and the form
        // keeps the name that was entered.
        GatewayFixture.submit(canvas, new String[]{"alice", "pw", "a@example.org"});
        awaitMessage();
        assertEquals("The user name alice is taken", canvas.message[0]);
        assertEquals("alice", canvas.form.row(0).value);
        canvas.fire();
        // The welcome text ends in a random four-digit code, so only its start is compared.
        GatewayFixture.submit(canvas, new String[]{"erin", "pw", "e@example.org"});
        awaitMessage();
        assertTrue(canvas.message[0].startsWith("Welcome, erin."));
        canvas.fire();
        canvas.refreshScreen();
        assertEquals(15, Settings.currentScreen);
        assertEquals("erin", canvas.form.row(0).value);
        // Item 2 of screen 15 logs in with the name the registration filled into row 0.
        canvas.selection = 2;
        canvas.fire();
        GatewayFixture.awaitLogin(canvas);
        assertEquals("erin", Settings.userName);
    }
}
