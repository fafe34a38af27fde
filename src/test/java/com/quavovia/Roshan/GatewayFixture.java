package com.quavovia.Roshan;

import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.util.Vector;

import org.junit.After;

import gateway.Gateway;
import unnamed.Contact;
import unnamed.MenuForm;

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

    /** The Menu command, the item with the label selected, and fire, as a user chooses it. */
    static void choose(Settings canvas, String label) {
        canvas.commandAction(canvas.menuCommand, canvas);
        MenuForm menu = (MenuForm) canvas.popups.lastElement();
        menu.selection = -1;
        for (int i = 0; i < menu.size(); i++) {
            if (label.equals(menu.text(i))) {
                menu.selection = i;
            }
        }
        assertTrue(label, menu.selection >= 0);
        canvas.fire();
    }

    /** Fills the rows of the form shown and fires on its last row. */
    static void submit(Settings canvas, String[] values) {
        for (int i = 0; i < values.length; i++) {
            canvas.form.row(i).value = values[i];
        }
        canvas.selection = canvas.form.fieldCount();
        canvas.fire();
    }

    /** Selects the row of the contact tab that shows name. */
    static void selectRow(Settings canvas, String name) {
        canvas.dispatcher.showTab(0);
        Vector rows = canvas.contactRows();
        canvas.selection = -1;
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.elementAt(i);
            Contact c = row instanceof Contact ? (Contact) row : null;
            if (c != null && name.equals(c.isGroup ? c.name : c.primaryName)
                    || row instanceof String[] && name.equals(((String[]) row)[0])) {
                canvas.selection = i;
            }
        }
        assertTrue(name, canvas.selection >= 0);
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
