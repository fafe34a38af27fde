/*
 * Logs in as alice, fires the exit command the way the UI would, then waits for the emulator's
 * notifyDestroyed override to set the destroyed flag and checks that returnScreen ends at 68.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest extends GatewayFixture {

    @Test
    public void exitLogsOutAndEndsTheMidlet() throws Exception {
        final Settings canvas = startWith(new int[]{25, 9119});
        login(canvas, "alice", "secret");
        awaitLogin(canvas);
        canvas.commandAction(canvas.exit, canvas);
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return MidpTestSupport.destroyed;
            }
        });
        assertEquals(68, Settings.returnScreen);
    }
}
