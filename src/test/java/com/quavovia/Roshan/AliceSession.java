/*
 * Logs one client in as alice before a test class runs and stops the gateway after it, keeping the
 * gateway, canvas and protocol thread in static fields for every test of the class. The helpers
 * pass the shared canvas on to GatewayFixture.
 */
package com.quavovia.Roshan;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import gateway.Gateway;

/** One client logged in as alice against the stand-in, shared by a test class's methods. */
public abstract class AliceSession {
    protected static Gateway gateway;
    protected static Settings canvas;
    protected static ProtocolThread protocol;

    @BeforeClass
    public static void logIn() throws Exception {
        // Starts the gateway on the ports in the array before the login, so the client has
        // something to connect to.
        gateway = GatewayFixture.startGateway(new int[]{25, 9119});
        canvas = GatewayFixture.loggedIn("alice", "secret");
        // The client's protocol thread, kept so tests can send packets through it directly.
        protocol = canvas.protocol;
    }

    @AfterClass
    public static void stopGateway() {
        // Only the gateway is stopped here; no logout is sent for alice.
        gateway.stop();
    }

    protected static void await(MidpTestSupport.Condition c) throws Exception {
        GatewayFixture.await(c);
    }

    protected static void choose(String label) {
        GatewayFixture.choose(canvas, label);
    }

    protected static void submit(String[] values) {
        GatewayFixture.submit(canvas, values);
    }

    protected static void selectRow(String name) {
        GatewayFixture.selectRow(canvas, name);
    }

    protected static void awaitMessage() throws Exception {
        GatewayFixture.awaitMessage(canvas);
    }
}
