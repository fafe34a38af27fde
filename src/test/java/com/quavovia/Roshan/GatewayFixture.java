package com.quavovia.Roshan;

import static org.junit.Assert.assertTrue;

import java.io.FileReader;

import org.junit.After;

import gateway.Gateway;

/** The gateway stand-in started in the test, and the client started against it. */
public abstract class GatewayFixture {
    protected Gateway gateway;

    protected Settings startWith(int[] socketPorts) throws Exception {
        gateway = startGateway(socketPorts);
        return MidpTestSupport.startClient().canvas;
    }

    /** The stand-in with the seed accounts, on the socket ports given and HTTP port 80. */
    static Gateway startGateway(int[] socketPorts) throws Exception {
        Gateway started = new Gateway();
        started.loadSeed(new FileReader("stubs/gateway/seed.txt"));
        started.start(socketPorts, 80);
        return started;
    }

    /** The client started and logged in as user. */
    static Settings loggedIn(String user, String password) throws Exception {
        Settings canvas = MidpTestSupport.startClient().canvas;
        login(canvas, user, password);
        awaitLogin(canvas);
        return canvas;
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    protected static void login(Settings canvas, String user, String password) {
        canvas.form.row(0).value = user;
        canvas.form.row(1).value = password;
        canvas.selection = 2;
        canvas.fire();
    }

    protected static void await(MidpTestSupport.Condition condition) throws Exception {
        assertTrue(MidpTestSupport.waitFor(condition, 20));
    }

    protected static void awaitMessage(final Settings canvas) throws Exception {
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.message != null;
            }
        });
    }

    protected static void awaitLogin(final Settings canvas) throws Exception {
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.protocol.loggedIn;
            }
        });
    }
}
