/*
 * Builds one headless emulator per JVM and starts the client MIDlet in it, so tests can drive the
 * real UI code without a screen. init creates the emulator once under the class lock. startClient
 * calls init, starts a new MIDlet and uses flush to wait until the emulator's event thread has run
 * what startApp queued. waitFor is the polling loop the fixtures use to wait for asynchronous
 * client state. The emulator's notifyDestroyed is overridden to set the destroyed flag that
 * ExitTest checks.
 */
package com.quavovia.Roshan;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up the emulator the way Headless does, without a MIDlet, and starts the client in it. */
public final class MidpTestSupport {
    /**
     * Created on the first init call and kept for every later client started in this JVM.
     */
    private static Common emulator;
    /** Set when a MIDlet calls notifyDestroyed. */
    static volatile boolean destroyed;

    private MidpTestSupport() {
    }

    public static synchronized Common init() {
        if (emulator == null) {
            // Set before the emulator is created so that it runs without a display.
            System.setProperty("java.awt.headless", "true");
            // The emulator context uses a no-UI display component with the J2SE input method,
            // device display and fonts. It loads resources from the test classpath and refuses
            // every platformRequest by returning false.
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return MidpTestSupport.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            emulator = new Common(context) {
                public void notifyDestroyed(MIDletContext midletContext) {
                    destroyed = true;
                }
            };
            // Record stores are kept in memory, and the file system implementation is loaded by
            // class name.
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            args.add("--impl");
            args.add("org.microemu.cldc.file.FileSystem");
            emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        }
        return emulator;
    }

    /** Starts the client MIDlet as the host does, and waits until its canvas is shown. */
    public static ClientState startClient() throws Exception {
        init();
        // Clears the MIDlet context bound to the calling thread before the new MIDlet is
        // constructed.
        MIDletBridge.setThreadMIDletContext(null);
        ClientState midlet = new ClientState();
        // startApp is called through MIDletBridge's access object, as the host would call it.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        flush(Display.getDisplay(midlet));
        return midlet;
    }

    /** Waits until what is queued on the emulator's event thread has run. */
    public static void flush(Display display) throws InterruptedException {
        // A Runnable queued with callSerially sets the flag and notifies. The caller waits in 100
        // ms steps for up to 5 seconds, and on timeout returns without error.
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }

    /** Polls cond for up to seconds. */
    public static boolean waitFor(Condition cond, int seconds) throws Exception {
        // The seconds are multiplied as a long; for example, 20 gives an end 20000 ms ahead. The
        // condition is polled every 50 ms, and one last check after the deadline still counts.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (cond.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return cond.holds();
    }

    public interface Condition {
        /**
         * May throw, and any exception propagates out of waitFor.
         */
        boolean holds() throws Exception;
    }
}
