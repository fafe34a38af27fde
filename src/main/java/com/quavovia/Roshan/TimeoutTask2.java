/*
 * Watchdog for GatewayConnection: when it fires, the connection is closed.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public final class TimeoutTask2 extends TimerTask {
    private GatewayConnection connection;

    public TimeoutTask2(GatewayConnection connection) {
        this.connection = connection;
    }

    public final void run() {
        connection.disconnect();
    }
}
