package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Login with no socket port answering: 25, then 9119, then HTTP. */
public class HttpFallbackTest extends GatewayFixture {

    @Test
    public void fallsBackToHttpWhenNoSocketPortAnswers() throws Exception {
        Settings canvas = startWith(new int[0]);
        login(canvas, "alice", "secret");
        awaitLogin(canvas);
        LoginTest.assertAliceList(canvas);
        assertEquals(ClientState.fallbackMode, ClientState.connectionMode);
        // the mode that logged in is kept for the next start
        assertEquals(ClientState.fallbackMode, Settings.readIntSetting(10));
        // a push waits for the next poll
        gateway.operator("push alice 902 1=sTicker_text");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return "Ticker text".equals(Settings.tickerText);
            }
        });
    }
}
