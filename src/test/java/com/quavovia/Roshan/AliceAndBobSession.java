package com.quavovia.Roshan;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The shared alice session, and bob logged in as a peer. */
public abstract class AliceAndBobSession extends AliceSession {
    protected static Peer bob;

    @BeforeClass
    public static void bobLogsIn() throws Exception {
        bob = new Peer("bob", "hunter2");
    }

    @AfterClass
    public static void bobLogsOut() throws Exception {
        bob.close();
    }
}
