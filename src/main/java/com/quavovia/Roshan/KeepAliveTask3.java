/*
 * Timer task that, once run, calls owner.invalidate(128) every 500 ms until cancel clears its flag;
 * cancel also sends a final invalidate(Integer.MAX_VALUE).
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

import multime.MultiME;

public final class KeepAliveTask3 extends TimerTask {
    private volatile boolean running = false;
    private Settings owner;

    static {
        MultiME.classLoaded("com.quavovia.Roshan.u");
    }

    public KeepAliveTask3(Settings settings) {
        owner = settings;
    }

	/**
	 * Loops inside the timer thread, so that thread runs no other task until cancel is called.
	 */
	public final void run() {
		this.running = true;
		do {
			owner.invalidate(128);
			try {
				Thread.sleep(500L);
			} catch (Exception ex) {
			}
		} while (this.running);
	}

	public final boolean cancel() {
		this.running = false;
		super.cancel();
		owner.invalidate(Integer.MAX_VALUE);
		return true;
	}

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.quavovia.Roshan.u");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
