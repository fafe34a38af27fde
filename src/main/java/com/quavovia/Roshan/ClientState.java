/*
 * The MIDlet: starts the canvas, the contact list, the tabs and the network thread, joined the
 * way ProtocolThread.resetSession makes them, and shows the login form. connectionMode says how
 * the gateway is reached: socketMode (the unset setting 10, -1) or fallbackMode (HTTP polling).
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AvatarCache;
import unnamed.ContactList;
import unnamed.Dispatcher;
import unnamed.ScreenController;

public final class ClientState extends MIDlet {
    public static final int socketMode = -1;
    public static final int fallbackMode = 1;
    public static String version = "1.0";
    public static int connectionMode = socketMode;

    public Settings canvas;
    public ProtocolThread protocol;

    protected final void startApp() {
        if (canvas == null) {
            connectionMode = Settings.readIntSetting(10);
            canvas = new Settings(this);
            canvas.screen = Display.getDisplay(this);
            ContactList contactList = new ContactList();
            canvas.dispatcher = new Dispatcher(canvas, canvas.screen);
            canvas.dispatcher.start();
            canvas.screenController = new ScreenController(canvas);
            canvas.avatarCache = new AvatarCache(canvas);
            canvas.avatarCache.start();
            protocol = new ProtocolThread(canvas, this, contactList, canvas.dispatcher);
            canvas.protocol = protocol;
            Settings.currentScreen = 15;
            Settings.registered = ProtocolThread.loadCredentials();
            boolean remember = Settings.readIntSetting(1) == 1;
            canvas.form = Settings.loginForm(remember ? ProtocolThread.credentials[0] : null,
                remember ? ProtocolThread.credentials[1] : null);
            protocol.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
