/*
 * Sends signal 128 to a DeviceInfo2 every 500 ms for as long as the task runs, and stops when
 * cancelled. run does not return until cancel clears the running flag, so it occupies the Timer's
 * thread the whole time. cancel then sends a final Integer.MAX_VALUE signal.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

import multime.MultiME;

public final class KeepAliveTask2 extends TimerTask {

    /**
     * Set by run and cleared by cancel; the loop ends after the pass in which it is seen false.
     */
    private volatile boolean running = false;
    private DeviceInfo2 deviceInfo;

    static {
        MultiME.classLoaded("com.quavovia.Roshan.m");
    }

    public KeepAliveTask2(DeviceInfo2 deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public final void run() {
        running = true;
        do {
            deviceInfo.signal(128);
            try {
                Thread.sleep(500l); // pause between signals
            } catch (Exception e) {

            }

        } while (running);
    }

    /**
     * Stops the loop, keeps the timer from starting a run that has not begun, and sends the final
     * signal; returns true.
     */
    public final boolean cancel() {
        running = false;
        super.cancel();
        deviceInfo.signal(Integer.MAX_VALUE);
        return true;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.quavovia.Roshan.m");
    }

    public static void staticSuperCleaningRoutine() {}
}
