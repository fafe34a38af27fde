/*
 * Calls DeviceInfo.keepAlive(128) every half second while the task runs, until cancel() clears the
 * flag and makes one final keepAlive(Integer.MAX_VALUE) call.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

import multime.MultiME;

public final class KeepAliveTask extends TimerTask {
    
    private DeviceInfo owner;
    
    private volatile boolean running = false;

    static {
        MultiME.classLoaded("com.quavovia.Roshan.bk");
    }

    public KeepAliveTask(DeviceInfo di) {
        super();
        
        owner = di;
    }
    
    public final void run() {
        
        running = true;

        // The loop sees the cleared flag only after its current 500 ms sleep.
        do {
            owner.keepAlive(128);
            
            try {
                Thread.sleep(500);
            }
            catch (Exception e) {
            }
        }
        while (running);
    }

    // Stops the loop in run(), and unschedules the task if its timer has not run it yet.
    public final boolean cancel() {
        running = false;
        super.cancel();
        
        // This final call runs at once on the caller's thread, possibly while run() is still
        // asleep.
        owner.keepAlive(Integer.MAX_VALUE);
        
        return true;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.quavovia.Roshan.bk");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
