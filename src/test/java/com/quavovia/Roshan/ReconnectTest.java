package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Gateway;

/** Errors, disconnects, reconnects and the connection test; in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReconnectTest {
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
        if (gateway != null) {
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
        awaitMessage();
        assertTrue(canvas.message[0].startsWith(StringTable.text(309) + StringTable.text(262)));
        assertFalse(canvas.protocol.loggedIn);
        assertEquals(15, canvas.form.screenId);
        canvas.fire();
    }

    @Test
    public void b_brokenLinkBecomesDisconnect() throws Exception {
        logIn();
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

    private static void logInFails() throws Exception {
        canvas.refreshScreen();
        GatewayFixture.login(canvas, "alice", "secret");
        awaitMessage();
    }

    @Test
    public void d_noRetriesLeft() throws Exception {
        startGateway(new int[]{25, 9119});
        logIn();
        gateway.operator("close alice 1 0");
        awaitMessage();
        canvas.fire();
        stopGateway();
        logInFails();
        assertEquals(StringTable.text(265), canvas.message[0]);
        canvas.fire();
        Settings.retryCount = 3;
    }

    @Test
    public void e_connectionTests() throws Exception {
        startGateway(new int[]{25, 9119});
        // screen 13 connects to the host and port entered on it
        ProtocolThread.gatewayHost = "127.0.0.1";
        ProtocolThread.gatewayPort = "25";
        Settings.currentScreen = 13;
        canvas.protocol.sendPing(1);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 43;
            }
        });
        assertEquals("127.0.0.1", Settings.getGatewaySetting(1));
        assertEquals("25", Settings.getGatewaySetting(2));
        stopGateway();

        // the wizard tries 25, then 9119, then HTTP
        startGateway(new int[0]);
        Settings.currentScreen = 49;
        canvas.protocol.sendPing(1);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 43;
            }
        });
        assertEquals(ClientState.fallbackMode, Settings.readIntSetting(10));
        stopGateway();
    }
}
