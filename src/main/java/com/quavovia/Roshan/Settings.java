/*
 * The client's canvas and its global state: the screen shown (currentScreen), what the gateway
 * sent (account, services, texts, lists), and the stored settings, configuration and pictures,
 * kept in record stores opened through MultiME. paint draws the screen as plain text lines.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

import unnamed.AlertScreen;
import unnamed.AvatarCache;
import unnamed.ChatMenu;
import unnamed.ChatRegistry;
import unnamed.Contact;
import unnamed.ContactList;
import unnamed.Dispatcher;
import unnamed.EventRecord;
import unnamed.MenuForm;
import unnamed.Packet2;
import unnamed.PacketField;
import unnamed.PendingTask;
import unnamed.RequestQueue;
import unnamed.ScreenController;
import unnamed.SelectableRow;
import unnamed.StatusBar;

/**
 * Canvas and command listener in one object: key presses and commands change the static and
 * instance state below, and most such changes end in invalidate, which repaints the screen from
 * the text lines that lines() builds on each paint.
 */
public final class Settings extends Canvas implements CommandListener {
    /**
     * Passed as the third argument of each MultiME.openRecordStore call in readRecord and
     * writeRecord, so every store here is opened with the same owner value.
     */
    private static final String OWNER = "com.quavovia.Roshan.Settings";
    /** The field of each service's account (85-88) in the service packet 906 / 907. */
    private static final short[] SERVICE_FIELDS = {15, 18, 24, 21};
    /** The screen of a picture shown by showImage. */
    public static final int PICTURE_SCREEN = 70;
    /** The Menu command's popup, and the screen of its items' forms (ids no other screen uses). */
    public static final int MENU_SCREEN = 90;
    public static final int MENU_FORM = 91;

    /**
     * Starts at 15, the login screen, so the first invalidate has prepareForm build a login form
     * with the saved credentials.
     */
    public static int currentScreen = 15;
    /**
     * Set to 67 by restart and to 68 by Exit in a session, just before request 300; handlePacket
     * passes it as the message box's first screen.
     */
    public static int returnScreen;

    /**
     * Width and height are set in the constructor and again by sizeChanged; headerHeight is two
     * default-font lines.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static String platform;
    public static int vendorId;
    public static String deviceId = "";
    public static String userAgent;

    public static String language = "en-US";
    public static Object languageData;

    public static Packet2 configuration;
    public static final Object configurationLock = new Object();
    public static Hashtable resourceCache = new Hashtable();

    public static String userName;
    public static boolean accountVerified;
    /**
     * -1 means no status is known; lines() adds a "Presence" header line only for other values.
     */
    public static int accountStatus = -1;
    public static boolean registered;

    public static boolean firstServiceOn;
    public static boolean secondServiceOn;
    public static boolean thirdServiceOn;
    public static boolean fourthServiceOn;
    public static boolean firstServiceLinked;
    public static boolean secondServiceLinked;
    public static boolean thirdServiceLinked;
    public static boolean fourthServiceLinked;
    public static boolean storeServiceFlags = true;

    /**
     * When a label is set, lines() shows it with the amount as one header line, e.g. "Credit" and
     * 5 give "Credit 5".
     */
    public static String creditLabel;
    public static Integer creditAmount;
    public static int serverLimit;
    public static boolean serverOptionEnabled;
    public static boolean extendedMode;
    public static int avatarVersion;

    public static byte noticeType;
    public static String popupText;
    public static String bannerText;
    public static String extraInfo;
    public static String extraLink;
    public static String tickerText;
    public static String headerText;
    public static String footerText;
    public static String dialogData;
    public static String pendingRecipient;
    public static String pendingDetail;

    public static Vector categoryList1 = new Vector();
    public static Vector categoryList2 = new Vector();
    public static Vector categoryList3 = new Vector();
    public static Vector categoryList4 = new Vector();
    public static Vector categoryList5 = new Vector();
    public static Vector categoryList6 = new Vector();
    public static Vector categoryList7 = new Vector();
    public static Vector categoryList8 = new Vector();
    public static Vector categoryList9 = new Vector();
    public static Vector categoryList10 = new Vector();
    public static Vector categoryList11 = new Vector();

    public static String urlForCategory1;
    public static String urlForCategory2;
    public static String urlForCategory3;
    public static String urlForCategory4;
    public static String urlForCategory5;
    public static String urlForCategory6;
    public static String urlForCategory7;
    public static String urlForCategory8;
    public static String urlForCategory9;
    public static String urlForCategory10;
    public static String urlForCategory11;
    public static String urlForCategory12;
    public static String urlForCategory13;
    public static String urlForCategory14;
    public static String urlForCategory15;
    public static String urlForCategory16;

    public static boolean chatListShown;
    public static int currentPage;
    /**
     * Queued EventRecords; while notificationShown is set, the head is drawn as "* title: text",
     * and Fire sends its code and id through sendCommand.
     */
    public static Vector notifications = new Vector();
    public static boolean notificationShown;
    public static int notificationSeconds = 5;

    /**
     * Latched by showScreen when a popup text exists, so timerStart is reset to 0 only once for
     * it; invalidate resets timerStart too when it starts showing a notification.
     */
    public static boolean resetPending;
    public static long timerStart;
    public static int retryCount = 3;
    public static int retryDelay = 5;
    public static int reportStatus;

    /**
     * Owns the tabs drawn by addTab: tab 0 lists contacts, tab 1 shows screenController's entries,
     * tabs above 2 show a conversation's lines.
     */
    public Dispatcher dispatcher;
    public Object screen;
    public ScreenController screenController;
    public AvatarCache avatarCache;
    /**
     * Room list drawn and navigated on screen 55; requestRooms refills it and fire acts on its
     * items by their kind.
     */
    public ChatMenu chatMenu = new ChatMenu();
    /**
     * The editable form; lines() and fire use it only while its screenId equals currentScreen, so
     * a stale form stays hidden.
     */
    public AlertScreen form;
    public AlertScreen infoScreen;
    public StatusBar statusBar = new StatusBar();
    /**
     * Stack of MenuForm popups: the last one is drawn and takes Up, Down and Fire, and only the
     * message box is drawn above it.
     */
    public Vector popups = new Vector();
    /**
     * Invitation rows are String arrays: element 0 is drawn after "? " and, on Fire, sent with
     * sendGroupPacket.
     */
    public Vector invitations = new Vector();
    /**
     * Each URL opened by openUrl is appended; resetView clears it.
     */
    public Vector history = new Vector();
    public Contact selectedContact;
    public Contact pendingContact;
    /**
     * A service id from 85 to 88; minus 85 it indexes SERVICE_FIELDS.
     */
    public int selectedService;
    /**
     * 4 once setup has finished, 1 while "Sign on all" steps through services, 3 while an unlink
     * is sent.
     */
    public int setupState = 4;
    /**
     * Gains an account field and is sent with sendAckPacket when a service form (22) is submitted
     * or a service is unlinked; both steps need it non-null.
     */
    public Packet2 servicePacket;

    public ClientState midlet;
    public ProtocolThread protocol;
    /**
     * Four slots filled by setStatusText and drawn, in slot order, right after the status bar
     * text.
     */
    public String[] statusTexts = new String[4];
    /** The message box of showMessage: {text, title}, with its screens and kind. */
    public String[] message;
    /**
     * messageScreen is the message's first screen, messageNext the screen Fire moves to, and
     * messageKind 3 with screen 29 or 28 makes Fire send or open pendingRecipient.
     */
    public int messageScreen;
    public int messageNext;
    public int messageKind;
    /** The screen under the message box; one that changes meanwhile (a reset session) stays. */
    private int messageShownOn;
    /**
     * The decoded picture of showImage, drawn only on PICTURE_SCREEN.
     */
    public Image picture;
    /**
     * Index of the selected row on forms, the contact tab and screen 43; on a form, a value equal
     * to the field count selects the closing "[title]" line. Popups and the room list keep their
     * own selection.
     */
    public int selection;
    /**
     * Created and cleared together by showProgress and hideProgress; a non-null task means the
     * progress bar is drawn.
     */
    private KeepAliveTask3 progressTask;
    private Timer progressTimer;
    /**
     * Advanced by invalidate(128); paint draws the bar at (progressFrame % 8) * (width / 8), so
     * with width 240 and frame 11 it starts at 3 * 30 = 90.
     */
    public int progressFrame;
    /**
     * The text box editing editedRow; commandAction recognises its result by the Displayable being
     * this editor.
     */
    private TextBox editor;
    private SelectableRow editedRow;
    private Command editDone;
    /** The Menu item whose form is shown. */
    private int formAction;

    /**
     * Cached key to text table, loaded once from the "settings" store by table().
     */
    private static Hashtable stored;

    final Command exit = new Command("Exit", Command.EXIT, 1);
    final Command menuCommand = new Command("Menu", Command.SCREEN, 2);

    public Settings(ClientState midlet) {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Room for two header lines in the default font.
        headerHeight = Font.getDefaultFont().getHeight() * 2;
        addCommand(exit);
        addCommand(menuCommand);
        // Exit, Menu and the editor's OK all come back to commandAction.
        setCommandListener(this);
    }

    // ---- stored settings: one table of key -> text in record store "settings"

    private static synchronized Hashtable table() {
        // Loaded on first use: the record holds an int count followed by that many UTF key and
        // value pairs. A missing store leaves the table empty, and a broken record keeps the pairs
        // read before the failure.
        if (stored == null) {
            stored = new Hashtable();
            byte[] data = readRecord("settings");
            if (data != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    for (int n = in.readInt(); n > 0; n--) {
                        stored.put(in.readUTF(), in.readUTF());
                    }
                } catch (Exception ex) {
                }
            }
        }
        return stored;
    }

    /**
     * A null value removes the key; either way the whole table is written back as one record in
     * the same format table() reads.
     */
    private static synchronized void put(String key, String value) {
        if (value == null) {
            table().remove(key);
        } else {
            table().put(key, value);
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // table() has just run, so stored is non-null here.
            out.writeInt(stored.size());
            for (Enumeration e = stored.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                out.writeUTF(k);
                out.writeUTF((String) stored.get(k));
            }
            out.close();
            writeRecord("settings", buffer.toByteArray());
        } catch (Exception ex) {
        }
    }

    /** The single record of a store, or null. */
    private static byte[] readRecord(String name) {
        // The store is opened without creating it, so a missing store throws and gives null; only
        // record id 1 is read.
        RecordStore rs = null;
        try {
            rs = MultiME.openRecordStore(name, false, OWNER);
            return rs.getRecord(1);
        } catch (Exception ex) {
            return null;
        } finally {
            // Runs after the return value is taken, so the store is closed on success and on
            // failure.
            closeStore(rs);
        }
    }

    /**
     * Creates the store if needed; in a new store addRecord gives the record id 1, and later
     * writes replace record 1 in place.
     */
    private static void writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = MultiME.openRecordStore(name, true, OWNER);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Each setting family has its own key prefix ("i", "g", "p", "y", plus the bare "lang"), so
     * equal numbers never collide; key 5 is stored as "i5". A missing key gives -1.
     */
    public static int readIntSetting(int key) {
        String v = (String) table().get("i" + key);
        return v == null ? -1 : Integer.parseInt(v);
    }

    public static void writeIntSetting(int key, int value) {
        put("i" + key, String.valueOf(value));
    }

    public static String getGatewaySetting(int key) {
        return (String) table().get("g" + key);
    }

    /**
     * A null value deletes the gateway setting, as put removes null values.
     */
    public static void writeGatewaySetting(int key, String v) {
        put("g" + key, v);
    }

    /**
     * A null key is ignored and a null value deletes the entry.
     */
    public static void putSetting(String key, String value) {
        if (key != null) {
            put("p" + key, value);
        }
    }

    public static String readSyncValue(int key) {
        return (String) table().get("y" + key);
    }

    /**
     * Version and timestamp go to keys "y1" and "y2", which readSyncValue(1) and readSyncValue(2)
     * read back as text.
     */
    public static void saveSyncState(int version, long timestamp) {
        put("y1", String.valueOf(version));
        put("y2", String.valueOf(timestamp));
    }

    public static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    public static boolean hasConfiguration() {
        return configuration != null;
    }

    /** The stored configuration (reply 1000); with orDefault, version 0 when none is stored. */
    public static Packet2 loadConfiguration(boolean orDefault) {
        // The stored record is accepted only when its first packet has an int in field 1;
        // otherwise orDefault decides between null and a fresh packet.
        byte[] data = readRecord("config");
        if (data != null) {
            try {
                Packet2[] p = Packet2.fromBytes(data);
                if (p.length > 0 && p[0].getInt((short) 1) != null) {
                    return p[0];
                }
            } catch (Exception ex) {
            }
        }
        if (!orDefault) {
            return null;
        }
        // The default is a packet of type 1000 whose field 1 holds version 0.
        Packet2 p = new Packet2((short) 1000);
        p.add(new PacketField((short) 1, 0));
        return p;
    }

    public static void storeConfiguration(Packet2 p) {
        writeRecord("config", p.toBytes());
    }

    /** The language resource /lang/<lang>.txt as a table of id -> text (lines "id=text"). */
    public static Hashtable loadLanguage(String lang) {
        // Lines are split at '\n' and trimmed, so "12=Hello" maps Integer 12 to "Hello". A line
        // with no '=' or starting with one is skipped, and a non-numeric id ends parsing with the
        // entries read so far.
        Hashtable result = new Hashtable();
        // A null language or a missing resource gives an empty table.
        InputStream in = lang == null ? null : Settings.class.getResourceAsStream("/lang/" + lang + ".txt");
        if (in != null) {
            try {
                String all = new String(readAll(in), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end == -1) {
                        end = all.length();
                    }
                    String line = all.substring(start, end).trim();
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        result.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
                    }
                    start = end + 1;
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Copies the stream byte by byte to its end, then closes it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            buffer.write(c);
        }
        in.close();
        return buffer.toByteArray();
    }

    public static void saveLanguage(String lang) {
        // Stored under the bare key "lang", beside the prefixed families.
        put("lang", lang);
    }

    /** The URL of user's picture on the gateway's web host. */
    public static String imageKey(String user) {
        // Built from ProtocolThread.mmscUrl, e.g. user "ann" gives that URL followed by
        // "pictures/ann.png".
        return ProtocolThread.mmscUrl + "pictures/" + user + ".png";
    }

    public static void storeImage(String user, byte[] data) {
        // Each user gets its own store named "pic:" plus the user; null data is written as an
        // empty record.
        writeRecord("pic:" + user, data == null ? new byte[0] : data);
    }

    // ---- screens

    public final void invalidate(int mask) {
        // Runs first so a screen switched to 15, 30 or 22 has its rows before the repaint draws
        // it.
        prepareForm();
        // Starts showing the oldest queued notification the first time one is waiting, restarting
        // its timer at 0.
        if (!notificationShown && notifications.size() > 0) {
            notificationShown = true;
            timerStart = 0L;
        }
        try {
            // Mask 128 is the progress tick: only the bottom line strip is repainted, e.g. font
            // height 16 on a 320-pixel screen repaints rows 304 to 319. Any other mask repaints
            // the whole screen.
            if (mask == 128) {
                progressFrame++;
                int h = Font.getDefaultFont().getHeight();
                repaint(0, getHeight() - h, getWidth(), h);
            } else {
                repaint();
            }
        } catch (NullPointerException ex) {
            // the host's event queue can fail when a repaint meets the paint it is dispatching, which
            // draws the new state anyway
        }
    }

    /**
     * Gives the login screen (15) a login form with the saved credentials, a registration form (30)
     * its rows, and a service link form (22) its account row.
     */
    private void prepareForm() {
        // The login form is rebuilt whenever screen 15 is current and the form belongs to another
        // screen, filled from ProtocolThread.credentials.
        if (currentScreen == 15 && (form == null || form.screenId != 15)) {
            form = loginForm(ProtocolThread.credentials[0], ProtocolThread.credentials[1]);
        }
        AlertScreen f = form;
        // Only a form with no rows is filled, so repeated invalidates do not add the rows again.
        if (f != null && f.fieldCount() == 0 && (f.screenId == 30 || f.screenId == 22)) {
            if (f.screenId == 30) {
                f.addField(StringTable.text(316), null);
                f.addField(StringTable.text(223), null);
                f.addField(StringTable.text(187), null);
            } else {
                f.addField(f.text, null);
            }
        }
    }

    /** The login form of screen 15, filled with user and pass. */
    public static AlertScreen loginForm(String user, String pass) {
        // Screen 15 with title text 173 and the given user and password.
        AlertScreen login = new AlertScreen(StringTable.text(173), 15, null);
        login.setCredentials(user, pass);
        return login;
    }

    public final void showMessage(String text, int screenA, String title, int screenB, int kind) {
        // The old screen is recorded so that fire leaves it only if no other code switched screens
        // while the box was up.
        message = new String[]{text, title};
        messageShownOn = currentScreen;
        messageScreen = screenA;
        messageNext = screenB;
        messageKind = kind;
        invalidate(Integer.MAX_VALUE);
    }

    /** The main view after login or setup: the contact tab, and a server notice for 5 s. */
    public final void showScreen(int id) {
        // The progress bar is hidden and the first tab shown before screen 10 is set.
        hideProgress();
        if (dispatcher != null) {
            dispatcher.showTab(0);
        }
        currentScreen = 10;
        selection = 0;
        // A popup text starts its timer only once, as resetPending stays set.
        if (popupText != null && !resetPending) {
            resetPending = true;
            timerStart = 0L;
        }
        invalidate(Integer.MAX_VALUE);
    }

    /** A new screen size: sent to the gateway in a session (101). */
    protected final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        // Only a logged-in session reports the new size, through sendHandshake.
        if (protocol != null && protocol.loggedIn) {
            protocol.sendHandshake();
        }
    }

    public final void popScreen() {
        // Closes the top popup first; only with no popup left does it hide the notification.
        if (!popups.isEmpty()) {
            popups.removeElementAt(popups.size() - 1);
        } else if (notificationShown) {
            notificationShown = false;
        }
        invalidate(Integer.MAX_VALUE);
    }

    public final void restoreScreen() {
        // Dropping the message box lets lines() show what lies under it.
        message = null;
        invalidate(Integer.MAX_VALUE);
    }

    public final void refreshScreen() {
        invalidate(Integer.MAX_VALUE);
    }

    public final void resetView() {
        // Clears popups, browser history, message box, picture and selection in one step.
        popups.removeAllElements();
        history.removeAllElements();
        message = null;
        picture = null;
        selection = 0;
        invalidate(Integer.MAX_VALUE);
    }

    public final synchronized void showProgress() {
        // Does nothing if a task already runs, so repeated calls keep one timer; the task is run
        // once at once on the new Timer's thread.
        if (progressTask == null) {
            progressTimer = new Timer();
            progressTask = new KeepAliveTask3(this);
            progressTimer.schedule(progressTask, 0L);
        }
    }

    public final synchronized void hideProgress() {
        // Both the timer and the task are cancelled, and the null task marks progress as hidden.
        if (progressTask != null) {
            progressTimer.cancel();
            progressTask.cancel();
            progressTask = null;
        }
    }

    public final boolean progressShown() {
        return progressTask != null;
    }

    public final void setStatusText(int slot, String text) {
        // slot must be 0 to 3; mask 16 repaints the whole screen.
        statusTexts[slot] = text;
        invalidate(16);
    }

    public final void showStatus(String text) {
        statusBar.setText(text);
        invalidate(16);
    }

    /** The next step of the setup wizard: sign on the next linked service, or finish at 89. */
    public final void continueSetup() {
        // Skips services that are not linked, e.g. from 85 with only 87 linked it stops at 87. It
        // does not step past the service it asks for, so selectedService must move on before the
        // next call or the same service is asked again.
        while (selectedService >= 85 && selectedService <= 88 && !serviceLinked(selectedService)) {
            selectedService++;
        }
        if (selectedService >= 85 && selectedService <= 88) {
            showProgress();
            // Asks the gateway to sign on that service with request 206.
            protocol.sendCallPacket((short) 206, selectedService, 1, false);
        } else {
            // Past 88 no service is left: setup ends and the main screen comes back.
            setupState = 4;
            currentScreen = 10;
            invalidate(Integer.MAX_VALUE);
        }
    }

    public static boolean serviceLinked(int service) {
        // Any id other than 85 to 88 gives false.
        return service == 85 ? firstServiceLinked : service == 86 ? secondServiceLinked
            : service == 87 ? thirdServiceLinked : service == 88 && fourthServiceLinked;
    }

    public static boolean serviceOn(int service) {
        return service == 85 ? firstServiceOn : service == 86 ? secondServiceOn
            : service == 87 ? thirdServiceOn : service == 88 && fourthServiceOn;
    }

    /** The text id of a service's name. */
    public static int serviceName(int service) {
        // Ids other than 85, 86 and 87 all give text 17.
        return service == 85 ? 195 : service == 86 ? 331 : service == 87 ? 136 : 17;
    }

    /** The menu of the selected service: sign on or off (206 / 302) and unlink (907). */
    public final MenuForm buildServiceMenu() {
        // The menu's screenId is the service id, which fire uses to send its items to
        // serviceAction.
        MenuForm menu = new MenuForm(selectedService, StringTable.text(serviceName(selectedService)));
        // A service that is on offers sign off (302, marked " -"), one that is off offers sign on
        // (206, marked " +"); the item's role carries the request.
        menu.addItem(0, StringTable.text(serviceName(selectedService)) + (serviceOn(selectedService) ? " -" : " +"),
            (byte) 1, null, serviceOn(selectedService) ? 302 : 206, false, null);
        menu.addItem(0, StringTable.text(serviceName(selectedService)) + " x", (byte) 1, null, 907, false, null);
        menu.layout();
        invalidate(Integer.MAX_VALUE);
        return menu;
    }

    /** An item of the service menu: sign on (206), sign off (302) or unlink (907 with no account). */
    private void serviceAction(int request) {
        showProgress();
        // Unlinking sends the service packet with an empty account, e.g. service 87 adds field
        // SERVICE_FIELDS[2] = 24 with ""; without a packet, 907 goes out as a call packet like the
        // other requests.
        if (request == 907 && servicePacket != null) {
            setupState = 3;
            servicePacket.add(new PacketField(SERVICE_FIELDS[selectedService - 85], ""));
            protocol.sendAckPacket();
        } else {
            protocol.sendCallPacket((short) request, selectedService, 1, false);
        }
    }

    public final void refreshAvatars() {
        invalidate(2);
    }

    public final void showImage(byte[] data, int id, int format) {
        picture = null;
        if (data != null) {
            try {
                // An image that fails to decode leaves picture null; the picture screen is shown
                // anyway with nothing drawn.
                picture = Image.createImage(data, 0, data.length);
            } catch (Exception ex) {
            }
        }
        currentScreen = PICTURE_SCREEN;
        invalidate(Integer.MAX_VALUE);
    }

    /** The built-in browser (screen 48): the page is fetched with packet 998. */
    public final void openUrl(String url, Object data, boolean flag) {
        // A null URL changes nothing.
        if (url == null) {
            return;
        }
        // The page list is replaced before the request so the old page is not drawn while the new
        // one loads.
        ChatRegistry.pages = new Vector();
        history.addElement(url);
        currentScreen = 48;
        protocol.sendTwoFieldPacket((short) 998, url, null);
        invalidate(Integer.MAX_VALUE);
    }

    public final void openPage(String target) {
        if (target != null) {
            dispatcher.openChat(target, null);
        }
    }

    /** Reply 502: its text (field 1) in an info box. */
    public final void handlePacket(Packet2 p) {
        // Without text in field 1 no box is shown; the box moves on to the screen shown when the
        // reply came.
        if (p.getString((short) 1) != null) {
            showMessage(p.getString((short) 1), returnScreen, StringTable.text(144), currentScreen, 1);
        }
    }

    public final void notifyUnread() {
        if (midlet != null) {
            // A 200 ms vibration, then the tabs are redrawn for their unread marks.
            Display.getDisplay(midlet).vibrate(200);
        }
        invalidate(2);
    }

    public final void onDisconnected() {
        hideProgress();
        statusBar.setText(null);
        invalidate(Integer.MAX_VALUE);
    }

    /** Reply 920/5: the session ends and logs in again. */
    public final void restart() {
        // Return screen 67 marks this logout as one to be followed by a new login.
        returnScreen = 67;
        protocol.sendEmpty((short) 300);
    }

    // ---- drawing

    /** The avatars drawn before lines of the contact list, by line index. */
    private Hashtable lineImages = new Hashtable();

    /** The lines of what is shown now, header first. */
    public final Vector lines() {
        Vector out = new Vector();
        // A fresh table per call, so avatars from an earlier list never stick to other lines.
        lineImages = new Hashtable();
        if (statusBar.text != null) {
            out.addElement(statusBar.text);
        }
        for (int i = 0; i < statusTexts.length; i++) {
            if (statusTexts[i] != null) {
                out.addElement(statusTexts[i]);
            }
        }
        // Each header text is added only when set.
        String[] header = {headerText, tickerText, bannerText, popupText,
            creditLabel != null ? creditLabel + " " + creditAmount : null,
            accountStatus != -1 ? "Presence " + accountStatus : null};
        for (int i = 0; i < header.length; i++) {
            if (header[i] != null) {
                out.addElement(header[i]);
            }
        }
        if (notificationShown && notifications.size() > 0) {
            EventRecord notice = (EventRecord) notifications.elementAt(0);
            // Only the head of the queue is drawn, with ": text" only when it has text.
            out.addElement("* " + notice.title + (notice.text != null ? ": " + notice.text : ""));
        }
        // The blank line ends the header; paint draws it as half a line of space.
        out.addElement("");
        // The body is chosen in priority order: message box, top popup, form, info screen, room
        // list, tabs, start menu, user name, browser page.
        if (message != null) {
            out.addElement(message[1]);
            out.addElement(message[0]);
        } else if (!popups.isEmpty()) {
            MenuForm menu = (MenuForm) popups.lastElement();
            out.addElement(menu.title);
            for (int i = 0; i < menu.size(); i++) {
                // Role 1 is marked "(admin)" and role 2 "(member)"; other roles add nothing.
                out.addElement((i == menu.selection ? "> " : "  ") + menu.text(i)
                    + (menu.role(i) == 1 ? " (admin)" : menu.role(i) == 2 ? " (member)" : ""));
            }
        } else if (form != null && form.screenId == currentScreen) {
            addForm(out, form);
        } else if (infoScreen != null && infoScreen.screenId == currentScreen) {
            addForm(out, infoScreen);
        } else if (currentScreen == 55 && chatMenu.visible) {
            for (int i = 0; i < chatMenu.items.size(); i++) {
                RequestQueue item = (RequestQueue) chatMenu.items.elementAt(i);
                out.addElement((i == chatMenu.selection ? "> " : "  ") + item.text
                    + (item.suffix != null ? " " + item.suffix : ""));
            }
        } else if ((currentScreen == 10 || currentScreen == 6) && dispatcher != null) {
            addTab(out);
        } else if (currentScreen == 43) {
            MenuForm menu = startMenu();
            for (int i = 0; i < menu.size(); i++) {
                out.addElement((i == selection ? "> " : "  ") + menu.text(i));
            }
        } else if (currentScreen == 41) {
            out.addElement("User name: " + userName);
        } else if (currentScreen == 48) {
            Vector text = ChatRegistry.text();
            for (int i = 0; i < text.size(); i++) {
                out.addElement(text.elementAt(i));
            }
        }
        return out;
    }

    private void addForm(Vector out, AlertScreen f) {
        // A form is its title, its optional text, one line per row, and a closing "[title]" line
        // that stands for submit.
        out.addElement(f.title);
        if (f.text != null) {
            out.addElement(f.text);
        }
        for (int i = 0; i < f.fieldCount(); i++) {
            SelectableRow row = f.row(i);
            String value = row.text();
            // A choice row shows the label of its selected option; an index outside the options
            // shows the row's own text.
            if (row.type == SelectableRow.CHOICE && row.options != null && row.selectedIndex < row.options.length) {
                value = row.options[row.selectedIndex].label;
            } else if (row.type == SelectableRow.PASSWORD && value != null) {
                // Passwords show up to eight stars, e.g. "secret" shows as "******".
                value = "********".substring(0, Math.min(8, value.length()));
            }
            out.addElement((i == selection ? "> " : "  ") + row.label + ": " + (value != null ? value : ""));
        }
        if (f.fieldCount() > 0) {
            // Only forms with rows get the submit line, selected when selection equals the field
            // count.
            out.addElement((selection == f.fieldCount() ? "> " : "  ") + "[" + f.title + "]");
        }
    }

    /** The tabs' names, then the current tab: contacts, feed, rooms or a conversation. */
    private void addTab(Vector out) {
        // Example: tabs "A" and "B" with tab 1 current and unread gives " A [B*]"; a tab without a
        // name shows its index.
        StringBuffer bar = new StringBuffer();
        for (int i = 0; i < dispatcher.tabs.size(); i++) {
            PendingTask tab = dispatcher.getTab(i);
            bar.append(i == dispatcher.currentTab ? "[" : " ").append(tab.name != null ? tab.name : String.valueOf(i))
                .append(tab.hasUnread() ? "*" : "").append(i == dispatcher.currentTab ? "]" : " ");
        }
        out.addElement(bar.toString());
        int tab = dispatcher.currentTab;
        // Tab 2 has no body here; rooms are listed on screen 55 instead.
        if (tab == 0) {
            Vector rows = contactRows();
            for (int i = 0; i < rows.size(); i++) {
                Object row = rows.elementAt(i);
                String text;
                if (row instanceof String[]) {
                    text = "? " + ((String[]) row)[0];
                } else {
                    Contact c = (Contact) row;
                    text = c.isGroup ? c.name : " " + c.label() + " (" + c.presence + ")"
                        + (c.statusMessage != null && c.statusMessage.length() > 0 ? " " + c.statusMessage : "");
                    // The avatar's key is out.size(), the index this line will take once added;
                    // groups get no avatar.
                    Image avatar = c.isGroup ? null : AvatarCache.get(c.primaryName);
                    if (avatar != null) {
                        lineImages.put(new Integer(out.size()), avatar);
                    }
                }
                // Selection counts rows of contactRows, so fire and showMenu find the same row
                // through selectedRow.
                out.addElement((i == selection ? "> " : "  ") + text);
            }
        } else if (tab == 1) {
            for (int i = 0; screenController != null && i < screenController.entries.size(); i++) {
                out.addElement(screenController.entries.elementAt(i));
            }
        } else if (tab > 2) {
            Vector lines = dispatcher.getTab(tab).lines;
            for (int i = 0; i < lines.size(); i++) {
                out.addElement(lines.elementAt(i));
            }
        }
    }

    /** Tab 0's rows: invitations, contacts of no group, then each group with its contacts. */
    public final Vector contactRows() {
        // Pass g = -1 collects contacts whose groupId matches no group; each later pass adds a
        // group and its contacts. A contact of an unknown group therefore shows above all groups.
        Vector rows = new Vector();
        for (int i = 0; i < invitations.size(); i++) {
            rows.addElement(invitations.elementAt(i));
        }
        Vector contacts = ContactList.contacts;
        Vector groups = ContactList.groups;
        for (int g = -1; g < groups.size(); g++) {
            Contact group = g >= 0 ? (Contact) groups.elementAt(g) : null;
            if (group != null) {
                rows.addElement(group);
            }
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                // groupOf scans every group for every ungrouped check, so the list costs groups
                // times contacts comparisons.
                if (group != null ? c.groupId == group.groupId : groupOf(c) == null) {
                    rows.addElement(c);
                }
            }
        }
        return rows;
    }

    /**
     * The first group with the contact's groupId, or null if none has it.
     */
    private static Contact groupOf(Contact c) {
        for (int i = 0; i < ContactList.groups.size(); i++) {
            if (((Contact) ContactList.groups.elementAt(i)).groupId == c.groupId) {
                return (Contact) ContactList.groups.elementAt(i);
            }
        }
        return null;
    }

    protected final void paint(Graphics g) {
        // The whole canvas is cleared to white each time, so nothing of the former frame stays.
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0x000000);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        int y = 0;
        Vector lines = lines();
        int fh = font.getHeight();
        // scrolls a long list so that the selected line ("> ") stays on the screen
        int first = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (((String) lines.elementAt(i)).startsWith("> ")) {
                first = Math.max(0, i - (h / fh - 2));
            }
        }
        // Lines past the bottom are not drawn at all.
        for (int i = first; i < lines.size() && y < h; i++) {
            String line = (String) lines.elementAt(i);
            int x = 2;
            // Looked up with the list's own index, matching the keys lines() used.
            Image avatar = (Image) lineImages.get(new Integer(i));
            if (avatar != null) {
                // the avatar's top left corner, one line high
                g.setClip(x, y, fh, fh);
                g.drawImage(avatar, x, y, Graphics.TOP | Graphics.LEFT);
                // The full clip is restored before text is drawn.
                g.setClip(0, 0, w, h);
                x += fh + 2;
            }
            // wraps a line at the screen's width
            while (line.length() > 0 && y < h) {
                int n = line.length();
                // Shrinks the piece until it fits between x and the right margin but keeps at
                // least one character, so each pass removes text and the loop ends even on a very
                // narrow screen.
                while (n > 1 && font.substringWidth(line, 0, n) > w - x - 2) {
                    n--;
                }
                g.drawString(line.substring(0, n), x, y, Graphics.TOP | Graphics.LEFT);
                line = line.substring(n);
                y += font.getHeight();
            }
            // An empty list line adds half a line of space instead of a full one.
            if (line.length() == 0 && ((String) lines.elementAt(i)).length() == 0) {
                y += font.getHeight() / 2;
            }
        }
        Image shown = currentScreen == PICTURE_SCREEN ? picture : null;
        // On the registration screen, bytes in field 3 of AlertScreen.registrationPacket are
        // decoded as an image and replace the picture; a failed decode leaves the former value.
        if (currentScreen == 30 && AlertScreen.registrationPacket != null
                && AlertScreen.registrationPacket.getBytes((short) 3) != null) {
            byte[] challenge = AlertScreen.registrationPacket.getBytes((short) 3);
            try {
                shown = Image.createImage(challenge, 0, challenge.length);
            } catch (Exception ex) {
            }
        }
        // The picture is drawn below the last text line, centred, and not while a message box is
        // up.
        if (shown != null && message == null) {
            g.drawImage(shown, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (progressTask != null) {
            // An eighth-width block at the bottom whose position cycles through eight places as
            // progressFrame grows.
            int x = (progressFrame % 8) * (w / 8);
            g.fillRect(x, h - 6, w / 8, 6);
        }
    }

    // ---- keys

    protected final void keyPressed(int keyCode) {
        // Game actions let arrow keys and the keypad's equivalents behave alike.
        int action = getGameAction(keyCode);
        if (action == UP) {
            move(-1);
        } else if (action == DOWN) {
            move(1);
        } else if ((action == LEFT || action == RIGHT) && message == null && popups.isEmpty()
                && (currentScreen == 10 || currentScreen == 6 || currentScreen == 55) && dispatcher != null) {
            int tab = dispatcher.currentTab + (action == LEFT ? -1 : 1);
            if (tab >= 0 && tab < dispatcher.tabs.size()) {
                selection = 0;
                dispatcher.showTab(tab);
                // Entering tab 2 with an empty room list asks for the rooms.
                if (tab == 2 && chatMenu.items.isEmpty()) {
                    requestRooms();
                }
            }
        } else if (action == FIRE) {
            fire();
        }
        // Every key press ends in a full repaint, even one that changed nothing.
        invalidate(Integer.MAX_VALUE);
    }

    private void move(int step) {
        if (!popups.isEmpty()) {
            MenuForm menu = (MenuForm) popups.lastElement();
            // Popup and room selections are held within their item count, e.g. size 3, selection
            // 2, step +1 stays 2.
            menu.selection = Math.max(0, Math.min(menu.size() - 1, menu.selection + step));
        } else if (currentScreen == 55) {
            chatMenu.selection = Math.max(0, Math.min(chatMenu.items.size() - 1, chatMenu.selection + step));
        } else {
            // The general selection is only held at 0 from below; lines() simply marks no row
            // beyond the end.
            selection = Math.max(0, selection + step);
        }
    }

    /** Asks for the room list page currentPage (request 700). */
    public final void requestRooms() {
        // The list is emptied and gets a placeholder item (kind 2, text 60) until the reply fills
        // it.
        chatMenu.items.removeAllElements();
        chatMenu.addItem(2, StringTable.text(60), null);
        showProgress();
        // Asks for page currentPage, which fire moves up or down before calling again.
        protocol.sendSubscription(null, currentPage, null);
    }

    /** Fire: closes the message box, or acts on the selection of the screen shown. */
    public final void fire() {
        if (message != null) {
            message = null;
            // The screen moves to messageNext only if still on the screen under the box.
            if (currentScreen == messageShownOn) {
                currentScreen = messageNext;
            }
            selection = 0;
            // Kind 3 confirms a pending action: with screen 29 it sends pendingDetail to
            // pendingRecipient, with screen 28 it opens pendingRecipient.
            if (messageKind == 3 && messageScreen == 29) {
                protocol.sendUserPacket(pendingRecipient, pendingDetail, 0, 1);
            } else if (messageKind == 3 && messageScreen == 28) {
                openPage(pendingRecipient);
            }
            return;
        }
        if (!popups.isEmpty()) {
            MenuForm menu = (MenuForm) popups.lastElement();
            // The popup is removed before its item runs, so an item that opens another popup or
            // form is not hidden by this one.
            popups.removeElementAt(popups.size() - 1);
            // Service menus (85 to 88) and the Menu popup run the selected item's role; menu 44
            // opens a private chat form with the chosen text as name.
            if (menu.screenId >= 85 && menu.screenId <= 88 && menu.size() > 0) {
                serviceAction(menu.role(menu.selection));
            } else if (menu.screenId == MENU_SCREEN && menu.size() > 0) {
                menuAction(menu.role(menu.selection), menu.text(menu.selection));
            } else if (menu.screenId == 44 && menu.size() > 0) {
                openForm(751, "Private chat");
                form.row(0).value = menu.text(menu.selection);
            }
            return;
        }
        // A shown notification takes Fire before forms and lists.
        if (notificationShown && !notifications.isEmpty()) {
            EventRecord head = (EventRecord) notifications.elementAt(0);
            protocol.sendCommand(head.code, head.id);
            return;
        }
        AlertScreen f = form != null && form.screenId == currentScreen ? form : null;
        Object listRow = selectedRow();
        // A row is edited: choice rows cycle, e.g. with three options index 2 goes back to 0;
        // other rows open the text box.
        if (f != null && selection < f.fieldCount()) {
            SelectableRow row = f.row(selection);
            if (row.type == SelectableRow.CHOICE) {
                // A choice row without options stays at index 0.
                row.selectedIndex = row.options == null ? 0 : (row.selectedIndex + 1) % row.options.length;
            } else {
                edit(row);
            }
        } else if (f != null) {
            // The selection is on the "[title]" line, so the form is sent.
            submit(f);
        } else if (currentScreen == 55) {
            if (chatMenu.selection < chatMenu.items.size()) {
                RequestQueue item = (RequestQueue) chatMenu.items.elementAt(chatMenu.selection);
                // Kind 1 joins a room: its tab opens, is marked as a room, and an empty message is
                // sent to it; kind 3 items turn the page when their text matches text 205 or 229.
                if (item.kind == 1) {
                    dispatcher.openChat(item.text, null);
                    dispatcher.getTab(dispatcher.currentTab).room = true;
                    showProgress();
                    protocol.sendMessagePacket(userName, "", item.text);
                } else if (item.kind == 3) {
                    if (item.text.equals(StringTable.text(205))) {
                        currentPage++;
                    } else if (item.text.equals(StringTable.text(229))) {
                        currentPage--;
                    }
                    requestRooms();
                }
            }
        } else if (currentScreen == 43) {
            MenuForm menu = startMenu();
            if (selection < menu.size()) {
                menuAction(menu.role(selection), menu.text(selection));
            }
        } else if (currentScreen == 41 || currentScreen == PICTURE_SCREEN || currentScreen == 48) {
            // Screens 41, the picture and the browser return to the current tab.
            dispatcher.showTab(dispatcher.currentTab);
        } else if (listRow instanceof String[]) {
            // An invitation row is answered with sendGroupPacket for its name.
            showProgress();
            protocol.sendGroupPacket(((String[]) listRow)[0], true, false, -1);
        } else if (listRow instanceof Contact) {
            Contact c = (Contact) listRow;
            // Only a contact with a primary name opens a chat; group rows do nothing on Fire.
            if (!c.isGroup && c.primaryName != null) {
                selectedContact = c;
                dispatcher.openChat(c.primaryName, null);
            }
        } else if (currentScreen == 6 && dispatcher != null && dispatcher.currentTab > 2) {
            // In a conversation, Fire opens an empty text box named after the tab, and
            // commandAction then sends its text with say.
            edit(new SelectableRow(SelectableRow.TEXT, dispatcher.getTab(dispatcher.currentTab).name, ""));
        }
    }

    /** The row of the contact tab under the selection: an invitation, a contact or a group, or null. */
    private Object selectedRow() {
        // Rows exist only on screen 10 with the contact tab shown; elsewhere there is no selected
        // row.
        Vector rows = currentScreen == 10 && dispatcher != null && dispatcher.currentTab == 0 ? contactRows() : null;
        return rows != null && selection < rows.size() ? rows.elementAt(selection) : null;
    }

    /** Submits a form: login (15), registration (30), a service's account to link (22) or a Menu item's. */
    private void submit(AlertScreen f) {
        // Gateway (13), user (16) and other Menu forms (91) go to submitMenuForm, which shows its
        // own progress.
        if (f.screenId == 13 || f.screenId == 16 || f.screenId == MENU_FORM) {
            submitMenuForm(f);
            return;
        }
        showProgress();
        if (f.screenId == 15) {
            // Setting 1 is set to 1 before each login request.
            writeIntSetting(1, 1);
            protocol.sendLogin(f.row(0).text(), f.row(1).text());
        } else if (f.screenId == 30) {
            protocol.sendRegistration(f.row(0).text(), f.row(1).text(), f.row(2).text(), "", "");
        } else if (f.screenId == 22 && servicePacket != null) {
            // The account typed in row 0 is added under the selected service's field, then the
            // packet is sent.
            servicePacket.add(new PacketField(SERVICE_FIELDS[selectedService - 85], f.row(0).text()));
            protocol.sendAckPacket();
        } else {
            // Any other form closes, with no request, back to the main screen.
            hideProgress();
            currentScreen = 10;
        }
    }

    // ---- the Menu command

    private static void item(MenuForm menu, String label, int action) {
        // The item's role holds the action, which fire passes to menuAction.
        menu.addItem(0, label, (byte) 1, null, action, false, null);
    }

    /** The items without a session, which screen 43 shows too; an item's role is its action. */
    public final MenuForm startMenu() {
        MenuForm menu = new MenuForm(MENU_SCREEN, "Menu");
        item(menu, "Log in", 15);
        item(menu, "Register", 100);
        item(menu, "Connection test", 49);
        item(menu, "Gateway", 13);
        // Info pages have negative roles: "Page 4" has role -4, and menuAction sends it as request
        // 6 with value 4.
        int[] pages = {1, 2, 4, 5};
        for (int i = 0; i < pages.length; i++) {
            item(menu, "Page " + pages[i], -pages[i]);
        }
        item(menu, "Name", 904);
        return menu;
    }

    /** Menu: the items of the selected row or the current tab, then those of the session. */
    public final void showMenu() {
        // Without a session only the start items show; in a session, items for the selected row or
        // room tab come first.
        MenuForm menu = protocol.loggedIn ? new MenuForm(MENU_SCREEN, "Menu") : startMenu();
        if (protocol.loggedIn) {
            Object row = selectedRow();
            if (row instanceof String[]) {
                item(menu, "Decline", 414);
            } else if (row instanceof Contact) {
                selectedContact = (Contact) row;
                if (selectedContact.isGroup) {
                    item(menu, "Delete group", 410);
                } else {
                    item(menu, "Remove", 406);
                    item(menu, "Move to group", 411);
                    item(menu, "Picture", 999);
                    item(menu, "Private chat", 751);
                }
            } else if (currentScreen == 6 && dispatcher.getTab(dispatcher.currentTab).room) {
                item(menu, "Members", 708);
                item(menu, "Leave", 704);
            }
            String[] labels = {"Presence", "Status text", "Add contact", "New group", "Profile", "Find", "Transfer",
                "Send", "Note", "Web", "Verify", "User name"};
            // One action per label, paired by index; both arrays hold 12 entries.
            int[] actions = {600, 405, 407, 408, 601, 602, 900, 800, 805, 910, 204, 205};
            for (int i = 0; i < labels.length; i++) {
                item(menu, labels[i], actions[i]);
            }
            // Service items carry roles 85 to 88, which menuAction turns into request 905.
            for (int s = 85; s <= 88; s++) {
                item(menu, StringTable.text(serviceName(s)), s);
            }
            item(menu, "Sign on all", 206);
            item(menu, "Upload picture", 504);
        }
        popups.addElement(menu);
        invalidate(Integer.MAX_VALUE);
    }

    /** Runs a Menu item: a screen, a request sent at once, or the item's form (minus n: info page n). */
    private void menuAction(int action, String label) {
        // The current tab's name is read first, for the room requests 708 and 704.
        String tab = dispatcher.getTab(dispatcher.currentTab).name;
        selection = 0;
        if (action < 0) {
            showProgress();
            // The page number is sent positive, e.g. action -2 sends 2.
            protocol.sendIntPacket((short) 6, -action);
        } else if (action == 15) {
            currentScreen = 15;
        } else if (action == 100) {
            showProgress();
            protocol.sendEmpty((short) 100);
        } else if (action == 49) {
            currentScreen = 49;
            showProgress();
            protocol.sendPing(1);
        } else if (action == 406) {
            showProgress();
            protocol.sendIntPacket((short) 406, selectedContact.contactId);
        } else if (action == 999) {
            protocol.sendQueryPacket(selectedContact.primaryName, selectedContact.contactId, true);
        } else if (action == 410) {
            showProgress();
            protocol.sendSetPacket(selectedContact.name, selectedContact.groupId);
        } else if (action == 414) {
            showProgress();
            protocol.sendIntPacket((short) 414, 0);
        } else if (action == 708 || action == 704) {
            showProgress();
            protocol.sendTextPacket((short) action, tab);
        } else if (action >= 85 && action <= 88) {
            selectedService = action;
            showProgress();
            // Selects the service and asks for its details with request 905.
            protocol.sendCallPacket((short) 905, action, 0, false);
        } else if (action == 206) {
            // "Sign on all" starts setup at service 85 and lets continueSetup skip unlinked
            // services.
            setupState = 1;
            selectedService = 85;
            continueSetup();
        } else {
            // The remaining actions need input: their form opens, some with a preset first row.
            openForm(action, label);
            if (action == 13) {
                // The gateway form shows the stored gateway settings 1 and 2, or built-in defaults
                // when none is stored.
                form.row(0).value = getGatewaySetting(1) != null ? getGatewaySetting(1) : "gateway.example";
                form.row(1).value = getGatewaySetting(2) != null ? getGatewaySetting(2) : "25";
            } else if (action == 751) {
                form.row(0).value = selectedContact.primaryName;
            } else if (action == 504) {
                form.row(0).value = "file:///c/";
            }
        }
    }

    /** Shows the form of a Menu item: the gateway on 13, transfers and messages to a user on 16. */
    private void openForm(int action, String title) {
        // Gateway uses screen 13, transfers and user messages screen 16, all other items screen
        // 91; submit routes all three to submitMenuForm.
        int screen = action == 13 ? 13 : action == 900 || action == 800 || action == 805 ? 16 : MENU_FORM;
        // Two-row forms ask a name with amount or text; others have one row named by the action,
        // e.g. 600 asks a "Number" and 411 a "Group".
        String[] rows = action == 13 ? new String[]{"Host", "Port"} : action == 900 ? new String[]{"Name", "Amount"}
            : action == 800 || action == 805 || action == 751 ? new String[]{"Name", "Text"}
            : new String[]{action == 600 || action == 910 ? "Number" : action == 405 || action == 602 ? "Text"
            : action == 204 ? "Code" : action == 504 ? "File" : action == 411 ? "Group" : "Name"};
        form = new AlertScreen(title, screen, null);
        for (int i = 0; i < rows.length; i++) {
            form.addField(rows[i], null);
        }
        // Remembered so submitMenuForm knows which request the form's rows build.
        formAction = action;
        currentScreen = screen;
        selection = 0;
    }

    /** Sends a Menu item's form; a number, group or file that is not found sends nothing. */
    private void submitMenuForm(AlertScreen f) {
        // A null first row is treated as empty text; the second row exists only on two-row forms.
        String first = f.row(0).text() != null ? f.row(0).text() : "";
        String second = f.fieldCount() > 1 ? f.row(1).text() : null;
        int number = -1;
        byte[] file = null;
        // Parsing comes before any request, so a bad number or unreadable file returns with
        // nothing sent and no progress shown, e.g. "abc" for Presence.
        try {
            if (formAction == 600 || formAction == 910) {
                number = Integer.parseInt(first.trim());
            } else if (formAction == 411) {
                number = groupId(first);
            } else if (formAction == 504) {
                file = readAll(Connector.openInputStream(first));
            }
        } catch (Exception ex) {
            return;
        }
        // A group name that matches no group sends nothing.
        if (formAction == 411 && number == -1) {
            return;
        }
        // In a session the form is left for the current tab before the request goes out.
        if (protocol.loggedIn) {
            dispatcher.showTab(dispatcher.currentTab);
        }
        showProgress();
        switch (formAction) {
            case 13:
                // Host and port go to ProtocolThread's fields and are tried with a ping; they are
                // not written to the gateway settings here.
                ProtocolThread.gatewayHost = first;
                ProtocolThread.gatewayPort = second;
                protocol.sendPing(1);
                break;
            case 904:
                protocol.sendNamePacket(first);
                break;
            case 600:
                protocol.sendStatusCode(number);
                break;
            case 405:
                protocol.sendProfileUpdate(null, null, null, null, null, null, null, -1, false, first);
                break;
            case 407:
                selectedContact = null;
                protocol.sendFriendPacket(null, first, null, null, null, null, null, 1, -1);
                break;
            case 408:
                protocol.sendDeletePacket(first);
                break;
            case 601:
                protocol.sendAccountQuery(first);
                break;
            case 602:
                protocol.sendLookup(first);
                break;
            case 900:
                protocol.sendTransferPacket(first, second, (byte) 1, 0);
                break;
            case 800:
                protocol.sendUserPacket(first, second, 1, 1);
                break;
            case 805:
                protocol.sendUserPacket(first, second, 0, 0);
                break;
            case 910:
                // The number is narrowed to a byte, so 300 is sent as 44.
                protocol.sendStatusPacket((byte) number, null);
                break;
            case 204:
            case 205:
                protocol.sendTextPacket((short) formAction, first);
                break;
            case 504:
                protocol.sendBinaryPacket((short) 504, file, (short) -1, (byte) 1);
                break;
            case 411:
                protocol.sendCounterPacket(selectedContact.contactId, number);
                break;
            // Every other action, such as 751 Private chat, sends a message with the first row as
            // target and the second as text.
            default:
                protocol.sendMessagePacket(first, second, null);
                break;
        }
    }

    /** The id of the group named name, or -1. */
    private static int groupId(String name) {
        // Returns the first group with that exact name.
        for (int i = 0; i < ContactList.groups.size(); i++) {
            Contact group = (Contact) ContactList.groups.elementAt(i);
            if (group.name != null && group.name.equals(name)) {
                return group.groupId;
            }
        }
        return -1;
    }

    /** Sends a line in the current conversation (a room's with 752), and files it there. */
    public final void say(String text) {
        PendingTask tab = dispatcher.getTab(dispatcher.currentTab);
        // Room lines go out as message packets to the room; others as data packets carrying the
        // contact's id.
        if (tab.room) {
            protocol.sendMessagePacket(userName, text, tab.name);
        } else {
            int contactId = -1;
            // Every contact is checked, so the last one with the tab's name gives the id, and -1
            // is sent when none has it.
            for (int i = 0; i < ContactList.contacts.size(); i++) {
                if (tab.name.equals(ContactList.contactAt(i).primaryName)) {
                    contactId = ContactList.contactAt(i).contactId;
                }
            }
            protocol.sendDataPacket((short) 1, tab.name, contactId, text, null, (short) 1);
        }
        // The line is added to the tab at once as the user's own message.
        dispatcher.addMessage(2, -1, text, (byte) 1, tab.name, userName, 1, null, null, (short) 1);
    }

    private void edit(SelectableRow row) {
        editedRow = row;
        // Up to 256 characters, starting from the row's value; password rows hide the typing.
        editor = new TextBox(row.label, row.value != null ? row.value : "", 256,
            row.type == SelectableRow.PASSWORD ? TextField.PASSWORD : TextField.ANY);
        editDone = new Command(row.label, Command.OK, 1);
        editor.addCommand(editDone);
        editor.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(editor);
    }

    /** Exit: a session logs out first (request 300 with return screen 68 ends the MIDlet). */
    public final void commandAction(Command c, Displayable d) {
        if (c == menuCommand) {
            showMenu();
        } else if (c == exit) {
            // In a session Exit logs out first with return screen 68; without one the MIDlet quits
            // at once.
            if (protocol.loggedIn) {
                returnScreen = 68;
                showProgress();
                protocol.sendEmpty((short) 300);
            } else {
                midlet.quit();
            }
        } else if (d == editor && editedRow != null) {
            String text = editor.getString();
            // In a conversation the text is sent and an empty text is dropped; elsewhere it
            // becomes the row's value.
            if (currentScreen == 6) {
                if (text.length() > 0) {
                    say(text);
                }
            } else {
                editedRow.value = text;
            }
            // Clearing the editor fields means a later command from the old box is no longer taken
            // as an edit.
            editedRow = null;
            editor = null;
            Display.getDisplay(midlet).setCurrent(this);
            invalidate(Integer.MAX_VALUE);
        }
    }
}
