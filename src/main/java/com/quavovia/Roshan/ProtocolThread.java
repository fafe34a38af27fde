/*
 * Runs the client's single network worker. The send methods each build a Packet2 from numbered
 * PacketFields and append it to a queue, and run takes packets one at a time, stamps a request id,
 * makes sure a gateway connection exists and sends it. Replies, whether returned inline or
 * delivered later to handleResponses, are matched to the in-flight request by type and id and
 * turned into changes to Settings, ContactList, Dispatcher and the Settings canvas. Static fields
 * and ClientState.connectionMode hold the connection sequence, and the loop and the reply handlers
 * coordinate through this object's monitor and the responseReceived flag.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

import unnamed.ScreenController;
import unnamed.Packet2;
import unnamed.Dispatcher;
import unnamed.EventRecord;
import unnamed.MenuForm;
import unnamed.PendingTask;
import unnamed.RequestQueue;
import unnamed.ListOption;
import unnamed.AvatarCache;
import unnamed.ChatRegistry;
import unnamed.ChatMenu;
import unnamed.ChatMessage;
import unnamed.Contact;
import unnamed.PacketField;
import unnamed.ContactList;
import unnamed.SelectableRow;
import unnamed.AlertScreen;

/**
 * A Thread whose run loop never returns, so it must be started once after construction. The send
 * methods may be called from other threads because they only touch the queue under its own lock.
 */
public final class ProtocolThread extends Thread {

    /**
     * Index 0 holds the user name and index 1 the password as last read by loadCredentials. Both
     * stay null when the record store is missing or unreadable. sendLogin, sendDataPacket and the
     * login challenge in handleResponses read this array directly.
     */
    public static String[] credentials;
    /**
     * FIFO of packets waiting to be sent. It is also the monitor run waits on while idle, so
     * enqueue's notify wakes the loop at once instead of after the one-second poll.
     */
    private Vector pendingPackets = new Vector();
    /**
     * Created lazily by connect and set to null after every disconnect, so the next connect builds
     * a fresh one.
     */
    public GatewayConnection connection;
    /**
     * Receives every UI effect of a reply and owns the dispatcher, menus, forms, popups and
     * invitations that the handlers change.
     */
    private Settings canvas;
    private Dispatcher dispatcher;
    private ClientState clientState;
    private ContactList contactList;
    /**
     * The request run sent most recently, or null for a fallback-mode poll. handleResponses reads
     * it as the pending request that replies are matched against.
     */
    private Packet2 currentPacket = null;
    /**
     * Cleared before each send and set once a matching reply is handled; run checks it after its
     * timed wait to tell an answer from a timeout.
     */
    private boolean responseReceived = false;
    /**
     * Set only when the contact list has been loaded (replies 403 and 419). While it is true, an
     * idle queue makes run send keep-alive traffic.
     */
    public boolean loggedIn = false;
    /**
     * Set by the login result 203 and cleared on logout, disconnect or errors. It decides whether
     * a failure resets the whole session or only shows a message.
     */
    public static boolean sessionStarted;
    private static RecordStore readStore;
    private static RecordStore writeStore;
    private static boolean credentialsValid;
    private static DataInputStream recordReader;
    private static ByteArrayOutputStream recordBuffer;
    private static DataOutputStream recordWriter;

    private static Contact receivedContact;
    private static Contact currentContact;

    /**
     * Position in the connection sequence: 1 uses the saved host and port, 2 the alternative port,
     * and any other value makes connect switch to fallback mode and go back to 1.
     */
    private static int connectAttempt;
    /**
     * Holds the sync marker 420 received while a full contact-list request (400) is pending, so
     * that 403 can save it once the whole list has arrived.
     */
    private static Packet2 savedPacket;
    public static String mmscUrl;
    /**
     * Host and port of the current or last attempted gateway. After a working login or connection
     * check they are written to gateway settings 1 and 2.
     */
    public static String gatewayHost;
    public static String gatewayPort;
    /**
     * Counts contact packets (402) handled since the class was initialized or cleaned.
     */
    private static int receivedContactCount;

    static {
        // Registers this class with MultiME under the name it passes, then sets the same defaults
        // that staticClinitSuperClone restores later.
        MultiME.classLoaded("com.quavovia.Roshan.p");
        credentials = new String[2];
        sessionStarted = false;
        readStore = null;
        writeStore = null;
        credentialsValid = true;
        recordReader = null;
        recordBuffer = null;
        recordWriter = null;
        receivedContact = null;
        currentContact = null;
        connectAttempt = 1;
        mmscUrl = "http://mmsc.relay.example@gateway.example/";
        gatewayHost = "gateway.example";
        gatewayPort = "25";
        receivedContactCount = 0;
    }

    /**
     * Only stores the collaborators; no connection is opened until run sends the first packet.
     */
    public ProtocolThread(Settings canvas, ClientState clientState, ContactList contactList, Dispatcher dispatcher) {
        this.canvas = canvas;
        this.clientState = clientState;
        this.dispatcher = dispatcher;
        this.contactList = contactList;
    }

    // Opens the socket connection, falling back to the alternative port and finally to the fallback mode.
    private boolean connect() {
        // The connection object is built on first use; the steps below only try to open it when
        // the client is in socket mode.
        if (connection == null) {
            connection = new GatewayConnection(this);
        }
        // Fallback mode and an already open socket need no further work, so true here means ready
        // to send rather than newly connected.
        if (ClientState.connectionMode != ClientState.socketMode || connection.isConnected()) {
            return true;
        }

        // Screen 13 tries gatewayHost and gatewayPort exactly as they are, without the port
        // fallback. A failure returns false, and run then raises text 264 immediately.
        if (Settings.currentScreen == 13) {
            try {
                connection.connect(gatewayHost, gatewayPort);
            } catch (Exception ex) {
                connection.disconnect();
                connection = null;
                return false;
            }
            return true;
        }

        String host = null;
        String port = null;

        // On the first attempt the saved host and port replace the current target, or the built-in
        // defaults do when no host is saved.
        if (connectAttempt == 1) {
            String savedHost = Settings.getGatewaySetting(1);
            if (savedHost == null) {
                host = "gateway.example";
                port = "25";
            } else {
                host = savedHost;
                port = Settings.getGatewaySetting(2);
            }
            gatewayHost = host;
            gatewayPort = port;
        } else if (connectAttempt == 2) {
            String savedPort = Settings.getGatewaySetting(2);
            if (savedPort != null && savedPort.compareTo("9119") == 0) {
                port = "25";
            } else {
                port = "9119";
            }
            gatewayPort = port;
        } else {
            connectAttempt = 1;
            ClientState.connectionMode = ClientState.fallbackMode;
            connection = new GatewayConnection(this);
            return true;
        }

        try {
            connection.connect(gatewayHost, gatewayPort);
            return true;
        } catch (Exception ex) {
            connection.disconnect();
            connection = null;
            connection = new GatewayConnection(this);
            if (connectAttempt == 1) {
                // The alternative is the opposite of whichever port just failed, 9119 and 25
                // swapping.
                String alt = gatewayPort;
                if (alt.compareTo("9119") == 0) {
                    alt = "25";
                } else {
                    alt = "9119";
                }
                connectAttempt = 2;
                gatewayPort = alt;
                try {
                    connection.connect(gatewayHost, gatewayPort);
                    return true;
                } catch (Exception ex2) {
                    connection.disconnect();
                    connection = null;
                    if (Settings.currentScreen == 49 || Settings.currentScreen == 54) {
                        ClientState.connectionMode = ClientState.fallbackMode;
                        connection = new GatewayConnection(this);
                        return true;
                    }
                    return false;
                }
            } else if (connectAttempt == 2) {
                connectAttempt = 1;
                connection.disconnect();
                connection = null;
                ClientState.connectionMode = ClientState.fallbackMode;
                connection = new GatewayConnection(this);
                return true;
            }
            return true;
        }
    }

    /**
     * Appends under the queue's lock and notifies the run loop, which may be waiting on the same
     * object. Packets go out in the order they were enqueued, one at a time.
     */
    private void enqueue(Packet2 pkt) {
        synchronized (pendingPackets) {
            pendingPackets.addElement(pkt);
            pendingPackets.notify();
        }
    }

    /**
     * Reads record 1 of store 29 as two UTF strings into a freshly allocated credentials array.
     * Any failure, such as a missing store, leaves the entries null and returns false, and the
     * store is closed in every case. Returns true only when both strings were read.
     */
    public static boolean loadCredentials() {
        readStore = null;
        credentialsValid = true;
        credentials = new String[2];
        recordReader = null;
        try {
            readStore = MultiME.openRecordStore("29", false, "com.quavovia.Roshan.p");
            recordReader = new DataInputStream(
                new ByteArrayInputStream(readStore.getRecord(1)));
            credentials[0] = recordReader.readUTF();
            credentials[1] = recordReader.readUTF();
            recordReader.close();
        } catch (Exception ex) {
            credentialsValid = false;
        } finally {
            Settings.closeStore(readStore);
        }
        if (credentials[0] != null && credentials[1] != null) {
            return credentialsValid;
        }
        credentialsValid = false;
        return credentialsValid;
    }

    /**
     * Deleting the store first means the re-created store holds a single record, which RMS numbers
     * 1, the record loadCredentials reads. Errors are swallowed, so a failed save only shows up
     * through a later loadCredentials.
     */
    public static void saveCredentials(String user, String pass) {
        writeStore = null;
        try {
            MultiME.deleteRecordStore("29", "com.quavovia.Roshan.p");
        } catch (Exception ex) {
        }
        try {
            writeStore = MultiME.openRecordStore("29", true, "com.quavovia.Roshan.p");
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
            recordWriter.writeUTF(user);
            recordWriter.writeUTF(pass);
            recordWriter.close();
            writeStore.addRecord(recordBuffer.toByteArray(), 0, recordBuffer.size());
            recordBuffer.close();
        } catch (Exception ex) {
        } finally {
            Settings.closeStore(writeStore);
        }
    }

    /**
     * Sends the given command type with the text as field 1.
     */
    public final void sendTextPacket(short commandType, String text) {
        Packet2 p = new Packet2(commandType);
        p.add(new PacketField((short) 1, text));
        enqueue(p);
    }

    /**
     * Always sent as type 998 with the URL in field 1 and an optional form body in field 2. Its
     * success reply sets Settings.reportStatus, and run does not count these sends toward the
     * keep-alive clock.
     */
    public final void sendTwoFieldPacket(short commandType, String url, String formBody) {
        Packet2 p = new Packet2((short) 998);
        p.add(new PacketField((short) 1, url));
        if (formBody != null) {
            p.add(new PacketField((short) 2, formBody));
        }
        enqueue(p);
    }

    /**
     * Built as type 504 with field 1 fixed at 1 and the bytes in field 2; a scale of -1 leaves out
     * field 4. The 504 success handler reads useProfile from field 5: 0 opens the category 1 URL
     * or first requests it.
     */
    public final void sendBinaryPacket(short commandType, byte[] data, short scale, byte useProfile) {
        Packet2 p = new Packet2((short) 504);
        p.add(new PacketField((short) 1, (short) 1));
        p.add(new PacketField((short) 2, data));
        if (scale != -1) {
            p.add(new PacketField((short) 4, scale));
        }
        p.add(new PacketField((short) 5, useProfile));
        enqueue(p);
    }

    /**
     * Type 910 carries only the category number in field 1; the reply handler caches the returned
     * URL for that category and opens it.
     */
    public final void sendStatusPacket(byte statusId, String suffix) {
        Packet2 p = new Packet2((short) 910);
        p.add(new PacketField((short) 1, statusId));
        enqueue(p);
    }

    /**
     * Like sendStatusPacket but adds the suffix as field 3, which the 910 handler joins to the URL
     * for categories 1 and 2.
     */
    public final void sendStatusPacketFlagged(byte statusId, String suffix, boolean flag) {
        Packet2 p = new Packet2((short) 910);
        p.add(new PacketField((short) 1, statusId));
        if (suffix != null) {
            p.add(new PacketField((short) 3, suffix));
        }
        enqueue(p);
    }

    /**
     * Sends the screen width and then the height, both under field id 1, so their order is what
     * tells them apart.
     */
    public final void sendHandshake() {
        Packet2 p = new Packet2((short) 101);
        p.add(new PacketField((short) 1, Settings.screenWidth));
        p.add(new PacketField((short) 1, Settings.screenHeight));
        enqueue(p);
    }

    /**
     * Type 999 image request: field 1 is Settings.imageKey of the user, field 2 the session id and
     * field 4 the user. Field 3 is 0 when requestJpg is true; the reply handler shows the image on
     * the canvas for 0 and otherwise stores it under the user. run fetches these through
     * connection.fetchImage.
     */
    public final void sendQueryPacket(String user, int sessionId, boolean requestJpg) {
        Packet2 p = new Packet2((short) 999);
        p.add(new PacketField((short) 1, Settings.imageKey(user)));
        p.add(new PacketField((short) 2, sessionId));
        p.add(new PacketField((short) 3, requestJpg ? 0 : 1));
        p.add(new PacketField((short) 4, user));
        enqueue(p);
    }

    public final void sendNamePacket(String name) {
        Packet2 pkt = new Packet2((short) 904);
        pkt.add(new PacketField((short) 2, name));
        enqueue(pkt);
    }

    /**
     * Sends the text as type 417 with field 2 set to the byte 2; a success moves to screen 6.
     */
    public final void sendTextWithType(String text, boolean flag) {
        Packet2 pkt = new Packet2((short) 417);
        pkt.add(new PacketField((short) 1, text));
        pkt.add(new PacketField((short) 2, (byte) 2));
        enqueue(pkt);
    }

    /**
     * Field 1 is the target and field 2 the routing key, the reverse of the parameter order.
     */
    public final void sendRoutedPacket(short commandType, String routingKey, String target) {
        Packet2 p = new Packet2(commandType);
        p.add(new PacketField((short) 1, target));
        p.add(new PacketField((short) 2, routingKey));
        enqueue(p);
    }

    /**
     * A non-null target selects type 752 addressed to it; otherwise type 751 names the sender. The
     * 750 reply to a pending 751 opens a chat in handleResponses.
     */
    public final void sendMessagePacket(String sender, String text, String target) {
        Packet2 p = null;
        if (target != null) {
            p = new Packet2((short) 752);
            p.add(new PacketField((short) 1, target));
        } else {
            p = new Packet2((short) 751);
            p.add(new PacketField((short) 1, sender));
        }
        p.add(new PacketField((short) 2, text));
        enqueue(p);
    }

    /**
     * Logging in as a different user than the stored one first clears the saved contact list. The
     * new credentials are then saved and read back, so credentials reflects what the store holds.
     * A missing configuration is loaded and the string, contact and tab state rebuilt before the
     * type 200 packet is built.
     */
    public final void sendLogin(String user, String pass) {
        if (credentials[0] != null && !credentials[0].equals(user)) {
            ContactList.clearStorage();
        }
        saveCredentials(user, pass);
        loadCredentials();
        if (!Settings.hasConfiguration()) {
            Settings.configuration = Settings.loadConfiguration(true);
            StringTable.reload();
            ContactList.reset();
            Dispatcher.reset();
            Settings.resourceCache.clear();
        }
        Packet2 p = new Packet2((short) 200);
        p.add(new PacketField((short) 1, (short) 1));
        p.add(new PacketField((short) 2, (byte) 2));
        // Encodes version major.minor as major*100+minor: "2.15" gives 215 and "2.5" gives 205.
        // The version must contain a dot and numeric parts, or parseInt throws out of sendLogin.
        int clientVersion = Integer.parseInt(
            ClientState.version.substring(0, ClientState.version.indexOf("."))) * 100
            + Integer.parseInt(ClientState.version.substring(
            ClientState.version.indexOf(".") + 1, ClientState.version.length()));
        p.add(new PacketField((short) 3, (short) clientVersion));
        p.add(new PacketField((short) 5, user));
        p.add(new PacketField((short) 7, "J2MEv" + ClientState.version));
        // The platform property is read once and cached in Settings.platform. A platform string
        // containing a particular vendor name sets vendorId to 1.
        if (Settings.platform == null) {
            try {
                Settings.platform = System.getProperty("microedition.platform");
            } catch (Exception ex) {
            }
            if (Settings.platform != null && Settings.platform.indexOf("Sony") != -1) {
                Settings.vendorId = 1;
            }
        }
        p.add(new PacketField((short) 8, Settings.platform != null ? Settings.platform : "Unknown"));
        // Field 9 is 99 when setting 13 is 1 and 1 otherwise.
        if (Settings.readIntSetting(13) == 1) {
            p.add(new PacketField((short) 9, (byte) 99));
        } else {
            p.add(new PacketField((short) 9, (byte) 1));
        }
        p.add(new PacketField((short) 11, Settings.deviceId));
        // Reports the usable area: six pixels narrower than the screen and the header height
        // shorter.
        p.add(new PacketField((short) 12, Settings.screenWidth - 6));
        p.add(new PacketField((short) 13, Settings.screenHeight - Settings.headerHeight));
        p.add(new PacketField((short) 15, Settings.language));
        p.add(new PacketField((short) 16, Settings.configuration.getInt((short) 1).intValue()));
        // The cell id is sent only on devices that expose the CellID property.
        if (System.getProperty("CellID") != null) {
            p.add(new PacketField((short) 17, System.getProperty("CellID")));
        }
        enqueue(p);
    }

    /**
     * Mode 0 sends type 805 without kind and mode; any other mode sends 800 with both as bytes.
     * For 800 the reply handler checks the kind: 1 keeps recipient and detail in Settings for a
     * confirmation screen.
     */
    public final void sendUserPacket(String recipient, String detail, int kind, int mode) {
        Packet2 p = null;
        if (mode == 0) {
            p = new Packet2((short) 805);
        } else {
            p = new Packet2((short) 800);
            p.add(new PacketField((short) 4, (byte) kind));
            p.add(new PacketField((short) 5, (byte) mode));
        }
        p.add(new PacketField((short) 1, recipient));
        p.add(new PacketField((short) 2, detail));
        enqueue(p);
    }

    /**
     * Re-sends the 906 reply kept in canvas.servicePacket with its type changed to 907, which
     * changes that stored packet itself. The 907 handler then reads service fields 15, 18, 24 and
     * 21 from it as the pending request.
     */
    public final void sendAckPacket() {
        Packet2 pkt = canvas.servicePacket;
        pkt.type = 907;
        enqueue(pkt);
    }

    /**
     * Only type 206 gets the option byte and a zero field 3; other command types carry the service
     * byte alone.
     */
    public final void sendCallPacket(short commandType, int service, int option, boolean flag) {
        Packet2 p = new Packet2(commandType);
        p.add(new PacketField((short) 1, (byte) service));
        if (commandType == 206) {
            p.add(new PacketField((short) 2, (byte) option));
            p.add(new PacketField((short) 3, (byte) 0));
        }
        enqueue(p);
    }

    /**
     * Fields are added only for a non-null contact, a calling card other than -1 and a non-null
     * nickname, so any of them can be left out.
     */
    public final void sendSubscription(String contact, int callingCard, String nickname) {
        Packet2 p = new Packet2((short) 700);
        if (contact != null) {
            p.add(new PacketField((short) 1, contact));
        }
        if (callingCard != -1) {
            p.add(new PacketField((short) 2, (byte) callingCard));
        }
        if (nickname != null) {
            p.add(new PacketField((short) 3, nickname));
        }
        enqueue(p);
    }

    /**
     * Booleans are sent as the bytes 1 or 0, and a memberRole of -1 leaves out field 3. A 413
     * success or contact reply removes the head of canvas.invitations.
     */
    public final void sendGroupPacket(String groupName, boolean confirmSave, boolean deleteMode, int memberRole) {
        Packet2 p = new Packet2((short) 413);
        p.add(new PacketField((short) 1, groupName));
        p.add(new PacketField((short) 2, confirmSave ? (byte) 1 : (byte) 0));
        if (memberRole != -1) {
            p.add(new PacketField((short) 3, memberRole));
        }
        p.add(new PacketField((short) 4, deleteMode ? (byte) 1 : (byte) 0));
        enqueue(p);
    }

    /**
     * Fields 1 to 3 come back in the 104 handler, which prefills the registration form from
     * currentPacket. A 103 success saves fields 1 and 2 as the stored credentials.
     */
    public final void sendRegistration(String userName, String password, String email, String mobile, String referrer) {
        Packet2 p = new Packet2((short) 103);
        p.add(new PacketField((short) 1, userName));
        p.add(new PacketField((short) 2, password));
        p.add(new PacketField((short) 3, email));
        p.add(new PacketField((short) 4, mobile));
        p.add(new PacketField((short) 5, referrer));
        enqueue(p);
    }

    /**
     * Type 7 with the value as an int in field 1.
     */
    public final void sendPing(int value) {
        Packet2 p = new Packet2((short) 7);
        p.add(new PacketField((short) 1, value));
        enqueue(p);
    }

    /**
     * Sends a packet with no fields, such as the full contact-list request 400 or type 300.
     */
    public final void sendEmpty(short commandType) {
        Packet2 p = new Packet2(commandType);
        enqueue(p);
    }

    /**
     * Type 9 with a command byte and a short argument; a success pops the screen and drops the
     * first notification.
     */
    public final void sendCommand(byte command, short argument) {
        Packet2 p = new Packet2((short) 9);
        p.add(new PacketField((short) 1, command));
        p.add(new PacketField((short) 2, argument));
        enqueue(p);
    }

    /**
     * Type 900 with recipient, amount, kind byte and value in fields 1 to 4; a success shows the
     * server's text and moves on to screen 16.
     */
    public final void sendTransferPacket(String recipient, String amount, byte kind, int value) {
        Packet2 p = new Packet2((short) 900);
        p.add(new PacketField((short) 1, recipient));
        p.add(new PacketField((short) 2, amount));
        p.add(new PacketField((short) 3, kind));
        p.add(new PacketField((short) 4, value));
        enqueue(p);
    }

    /**
     * Type 500 message. messageType 2 uses Settings.userName as the sender and other types
     * credentials[0]; field 3 is fixed at 1. A contactId of -1 leaves out field 5, and bytes, when
     * given, replace the text in field 8. The type 0 and 1 handlers read fields 1, 3, 4, 5 and 6
     * back from this packet to report delivery.
     */
    public final void sendDataPacket(short messageType, String destination, int contactId, String text, byte[] data,
            short contentType) {
        Packet2 pkt = new Packet2((short) 500);
        pkt.add(new PacketField((short) 1, (byte) messageType));
        boolean isRoot = (messageType == 2);
        pkt.add(new PacketField((short) 2, isRoot ? Settings.userName : credentials[0]));
        pkt.add(new PacketField((short) 3, (byte) 1));
        pkt.add(new PacketField((short) 4, destination));
        if (contactId != -1) {
            pkt.add(new PacketField((short) 5, contactId));
        }
        pkt.add(new PacketField((short) 6, contentType));
        if (data == null) {
            pkt.add(new PacketField((short) 8, text));
        } else {
            pkt.add(new PacketField((short) 8, data));
        }
        enqueue(pkt);
    }

    /**
     * Same layout as sendDataPacket but without a contact id, with the sender always
     * credentials[0] and field 3 set to destinationType. On an error reply, a value above 1 makes
     * the handler pass the destination as a separate argument instead of as the address.
     */
    public final void sendDataPacketAlt(short messageType, String destination, String text, int destinationType,
            byte[] data, short contentType) {
        Packet2 pkt = new Packet2((short) 500);
        pkt.add(new PacketField((short) 1, (byte) messageType));
        pkt.add(new PacketField((short) 2, credentials[0]));
        pkt.add(new PacketField((short) 3, (byte) destinationType));
        pkt.add(new PacketField((short) 4, destination));
        pkt.add(new PacketField((short) 6, contentType));
        if (data == null) {
            pkt.add(new PacketField((short) 8, text));
        } else {
            pkt.add(new PacketField((short) 8, data));
        }
        enqueue(pkt);
    }

    /**
     * Sends one int as field 1. The type 6 handler reads this field back from the pending request
     * to choose an info screen.
     */
    public final void sendIntPacket(short commandType, int value) {
        Packet2 pkt = new Packet2(commandType);
        pkt.add(new PacketField((short) 1, value));
        enqueue(pkt);
    }

    /**
     * Type 408 with the name in field 2. A 401 reply to it adds the received group and, on screens
     * 23 and 52, updates the group selector in the open form.
     */
    public final void sendDeletePacket(String name) {
        Packet2 pkt = new Packet2((short) 408);
        pkt.add(new PacketField((short) 2, name));
        enqueue(pkt);
    }

    /**
     * Type 410; on success the group named in field 2 is removed by name and the selected
     * contact's group is stored.
     */
    public final void sendSetPacket(String name, int id) {
        Packet2 pkt = new Packet2((short) 410);
        pkt.add(new PacketField((short) 1, id));
        pkt.add(new PacketField((short) 2, name));
        enqueue(pkt);
    }

    /**
     * The 600 success copies this byte into Settings.accountStatus.
     */
    public final void sendStatusCode(int status) {
        Packet2 pkt = new Packet2((short) 600);
        pkt.add(new PacketField((short) 1, (byte) status));
        enqueue(pkt);
    }

    public final void sendAccountQuery(String user) {
        Packet2 pkt = new Packet2((short) 601);
        pkt.add(new PacketField((short) 1, user));
        enqueue(pkt);
    }

    public final void sendLookup(String query) {
        Packet2 pkt = new Packet2((short) 602);
        pkt.add(new PacketField((short) 1, query));
        enqueue(pkt);
    }

    /**
     * A param of -1 leaves out field 2. The 411 success writes field 2, or "-1" when it is absent,
     * into attribute 54 of the selected contact.
     */
    public final void sendCounterPacket(int count, int param) {
        Packet2 pkt = new Packet2((short) 411);
        pkt.add(new PacketField((short) 1, count));
        if (param != -1) {
            pkt.add(new PacketField((short) 2, param));
        }
        enqueue(pkt);
    }

    /**
     * Only some arguments become fields: dpSizeCategory as 2 unless it is -1, showDpLarge as 3,
     * profileText as 8, statusText as 26, and posY as 12 together with bit24 as byte 24. A 402
     * contact reply to this type 405 replaces the stored contact.
     */
    public final void sendProfileUpdate(String showDpLarge, String profileText, String posY,
            String ignoredText, String ignoredCode, String ignoredNote, String ignoredLabel, int dpSizeCategory,
            boolean bit24, String statusText) {
        Packet2 pkt = new Packet2((short) 405);
        if (dpSizeCategory != -1) {
            pkt.add(new PacketField((short) 2, dpSizeCategory));
        }
        if (showDpLarge != null) {
            pkt.add(new PacketField((short) 3, showDpLarge));
        }
        if (posY != null) {
            pkt.add(new PacketField((short) 12, posY));
            pkt.add(new PacketField((short) 24, bit24 ? (byte) 1 : (byte) 0));
        }
        if (profileText != null) {
            pkt.add(new PacketField((short) 8, profileText));
        }
        if (statusText != null) {
            pkt.add(new PacketField((short) 26, statusText));
        }
        enqueue(pkt);
    }

    /**
     * Type 807 with the name and three bytes in fields 1 to 4.
     */
    public final void sendSettingsPacket(String name, byte first, byte second, byte third) {
        Packet2 pkt = new Packet2((short) 807);
        pkt.add(new PacketField((short) 1, name));
        pkt.add(new PacketField((short) 2, first));
        pkt.add(new PacketField((short) 3, second));
        pkt.add(new PacketField((short) 4, third));
        enqueue(pkt);
    }

    /**
     * requestType is always field 1. Every other argument is added only when non-null, or, for
     * extraId, when it is not -1. A 402 contact reply to type 407 takes the selected contact out
     * and adds the received one.
     */
    public final void sendFriendPacket(String requestId, String contact, String emailInvite, String memberRole,
            String isEar, String chatType, String subject, int requestType, int extraId) {
        Packet2 pkt = new Packet2((short) 407);
        pkt.add(new PacketField((short) 1, requestType));
        if (requestId != null) {
            pkt.add(new PacketField((short) 3, requestId));
        }
        if (subject != null) {
            pkt.add(new PacketField((short) 22, subject));
        }
        if (contact != null) {
            pkt.add(new PacketField((short) 8, contact));
        }
        if (emailInvite != null) {
            pkt.add(new PacketField((short) 12, emailInvite));
        }
        if (memberRole != null) {
            pkt.add(new PacketField((short) 14, memberRole));
        }
        if (chatType != null) {
            pkt.add(new PacketField((short) 16, chatType));
        }
        if (isEar != null) {
            pkt.add(new PacketField((short) 18, isEar));
        }
        if (extraId != -1) {
            pkt.add(new PacketField((short) 2, extraId));
        }
        enqueue(pkt);
    }

    /**
     * Sets the flag under this object's lock and notifies, ending run's timed wait early.
     */
    public final synchronized void wake() {
        responseReceived = true;
        notify();
    }

    // Processes the packets answering the current request as well as packets pushed by the server.
    public final synchronized void handleResponses(Packet2[] responses) {
        // Snapshot of the in-flight request. The 402 handler may set this local to null, so later
        // packets in the same batch see no pending request.
        Packet2 pending = currentPacket;
        // A pending type 300 is handled before the replies are looked at, and even when they are
        // null. Screen 68 quits. Otherwise the connection is dropped, the mode restored from
        // setting 10, the session reset and a new login queued, using the saved credentials only
        // when setting 1 is 1.
        if (pending != null && pending.type == 300) {
            if (Settings.returnScreen == 68) {
                clientState.quit();
                return;
            }
            canvas.hideProgress();
            if (connection != null) {
                connection.disconnect();
                connection = null;
                ClientState.connectionMode = Settings.readIntSetting(10);
            }
            if (sessionStarted) {
                loggedIn = false;
                sessionStarted = false;
            }
            resetSession();
            if (Settings.returnScreen == 67) {
                canvas.resetView();
            }
            canvas.setStatusText(1, StringTable.text(73));
            String user = Settings.readIntSetting(1) == 1 ? credentials[0] : null;
            String pass = Settings.readIntSetting(1) == 1 ? credentials[1] : null;
            sendLogin(user, pass);
            responseReceived = true;
            notify();
            canvas.invalidate(Integer.MAX_VALUE);
            return;
        }
        // Each packet in the batch is handled in order by its type, and unknown types are ignored.
        // Handlers that finish the request set responseReceived and notify so that run stops
        // waiting.
        if (responses != null) {
            for (int i = 0; i < responses.length; i++) {
                Packet2 resp = responses[i];
                switch (resp.type) {
                    // Type 0 is an error reply carrying its text in field 2; run also builds it
                    // from exceptions. It acts only when a request is pending and chooses its
                    // follow-up by the request's type; with nothing pending it is dropped.
                    case 0:
                        if (pending != null) {
                            canvas.hideProgress();
                            switch (pending.type) {
                                // A failed connection check or keep-alive: screen 49 gets a fixed
                                // message that leads to screen 52, other screens the server text.
                                // The session flag is cleared and the next connection starts from
                                // the first attempt.
                                case 2:
                                case 201:
                                    if (Settings.currentScreen == 49) {
                                        canvas.showMessage(StringTable.text(266), 52, StringTable.text(113),
                                            Settings.currentScreen, 1);
                                    } else {
                                        canvas.showMessage(resp.getString((short) 2), Settings.returnScreen,
                                            StringTable.text(113), Settings.currentScreen, 2);
                                    }
                                    sessionStarted = false;
                                    connectAttempt = 1;
                                    break;
                                // A failed login (200) or challenge answer (202) closes the
                                // connection, so the next try reconnects from scratch.
                                case 200:
                                case 202:
                                    loggedIn = false;
                                    if (connection != null) {
                                        connection.disconnect();
                                        connection = null;
                                        ClientState.connectionMode = Settings.readIntSetting(10);
                                    }
                                    canvas.showMessage(resp.getString((short) 2), Settings.returnScreen,
                                        StringTable.text(113), Settings.currentScreen, 2);
                                    sessionStarted = false;
                                    break;
                                // Even when enabling a service fails, setup moves on through the
                                // services in the order 85, 86, 87, 88 to 89, marking the failed
                                // one off.
                                case 206:
                                    canvas.showMessage(resp.getString((short) 2), Settings.returnScreen,
                                        StringTable.text(113), Settings.currentScreen, 2);
                                    if (canvas.setupState == 1) {
                                        if (canvas.selectedService == 85) {
                                            Settings.firstServiceOn = false;
                                            canvas.selectedService = 86;
                                            canvas.continueSetup();
                                        } else if (canvas.selectedService == 86) {
                                            Settings.secondServiceOn = false;
                                            canvas.selectedService = 87;
                                            canvas.continueSetup();
                                        } else if (canvas.selectedService == 87) {
                                            canvas.invalidate(Integer.MAX_VALUE);
                                            Settings.thirdServiceOn = false;
                                            canvas.selectedService = 88;
                                            canvas.continueSetup();
                                        } else if (canvas.selectedService == 88) {
                                            canvas.invalidate(Integer.MAX_VALUE);
                                            Settings.fourthServiceOn = false;
                                            canvas.selectedService = 89;
                                            canvas.continueSetup();
                                        }
                                    }
                                    break;
                                case 300:
                                    clientState.quit();
                                    break;
                                // These also refresh and pop the screen, then continue into the
                                // default message.
                                case 406:
                                case 409:
                                    canvas.refreshScreen();
                                    canvas.popScreen();
                                    // falls through to the generic error message
                                default:
                                    canvas.showMessage(resp.getString((short) 2), Settings.returnScreen,
                                        StringTable.text(113), Settings.currentScreen, 2);
                                    break;
                                // A failed message send is reported inside the chat through
                                // dispatcher.addMessage for message types 1, 4, 5, 6 and 8, and as
                                // a dialog for types 2 and 9.
                                case 500:
                                    switch (pending.getByte((short) 1).byteValue()) {
                                        case 1:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 8:
                                            // Three forms: with a contact id (field 5) the note
                                            // goes to that contact; with field 3 above 1 the
                                            // destination (field 4) is passed as a separate
                                            // argument with no address; otherwise field 4 is used
                                            // as the address.
                                            if (pending.getInt((short) 5) != null) {
                                                dispatcher.addMessage(2, pending.getInt((short) 5).intValue(),
                                                    resp.getString((short) 2),
                                                    pending.getByte((short) 1).byteValue(),
                                                    pending.getString((short) 4).toString(), StringTable.text(113), 1,
                                                    null, null, (short) 1);
                                                break;
                                            }
                                            if (pending.getByte((short) 3) != null
                                                    && pending.getByte((short) 3).byteValue() > 1) {
                                                dispatcher.addMessage(2, -1, resp.getString((short) 2),
                                                    pending.getByte((short) 1).byteValue(), null,
                                                    StringTable.text(113), pending.getByte((short) 3).byteValue(),
                                                    pending.getString((short) 4), null, (short) 1);
                                                break;
                                            }
                                            dispatcher.addMessage(2, -1, resp.getString((short) 2),
                                                pending.getByte((short) 1).byteValue(),
                                                pending.getString((short) 4).toString(), StringTable.text(113), 1,
                                                null, null, (short) 1);
                                            break;
                                        case 2:
                                        case 9:
                                            canvas.showMessage(resp.getString((short) 2), Settings.returnScreen,
                                                StringTable.text(113), Settings.currentScreen, 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // The chat list is reset to two fixed items, selection 0, and
                                // shown as screen 55.
                                case 700:
                                    canvas.chatMenu.items.removeAllElements();
                                    canvas.chatMenu.addItem(2, StringTable.text(60), null);
                                    canvas.chatMenu.addItem(3, StringTable.text(304), null);
                                    canvas.chatMenu.selection = 0;
                                    canvas.chatMenu.layout();
                                    canvas.chatMenu.show();
                                    Settings.currentScreen = 55;
                                    Settings.chatListShown = true;
                                    break;
                                case 751:
                                case 752:
                                    canvas.refreshScreen();
                                    canvas.showMessage(resp.getString((short) 2), Settings.returnScreen,
                                        StringTable.text(113), Settings.currentScreen, 2);
                                    break;
                                // A failed avatar request stores a 12 by 12 placeholder, cut at x
                                // 120 and y 12 from image 129, under the requested key. It runs
                                // under AvatarCache.lock like the 914 handler.
                                case 913:
                                    synchronized (AvatarCache.lock) {
                                        Image image = Image.createImage(StringTable.image(129), 120, 12, 12, 12, 0);
                                        AvatarCache.put(pending.getString((short) 1), image);
                                        canvas.refreshAvatars();
                                    }
                                    break;
                            }
                            // Any error reply to a pending request ends the wait, whatever the
                            // request type.
                            responseReceived = true;
                            notify();
                            canvas.invalidate(Integer.MAX_VALUE);
                        }
                        break;

                    // Type 1 is the generic success reply. Requests 998 and 999 are accepted
                    // without an id check; all others need the reply's id to equal the request's,
                    // or an id of zero or below, which is accepted as matching any request.
                    case 1:
                        if (pending != null && pending.type == 998) {
                            Settings.reportStatus = 1;
                            responseReceived = true;
                            notify();
                            canvas.invalidate(Integer.MAX_VALUE);
                            break;
                        }
                        if (pending != null && pending.type == 999) {
                            // An image in field 2 is shown or stored according to request field 3.
                            // With no image, null is shown (with -1) or stored, so the waiting
                            // screen still gets an answer.
                            if (resp.getBytes((short) 2) != null) {
                                if (pending.getInt((short) 3).intValue() == 0) {
                                    canvas.showImage(resp.getBytes((short) 2),
                                        pending.getInt((short) 2).intValue(),
                                        resp.getInt((short) 1).intValue());
                                } else {
                                    Settings.storeImage(pending.getString((short) 4), resp.getBytes((short) 2));
                                }
                            } else if (pending.getInt((short) 3).intValue() == 0) {
                                canvas.showImage(null, pending.getInt((short) 2).intValue(), -1);
                            } else {
                                Settings.storeImage(pending.getString((short) 4), null);
                            }
                            responseReceived = true;
                            notify();
                            canvas.invalidate(Integer.MAX_VALUE);
                            break;
                        }
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                            canvas.hideProgress();
                            switch (pending.type) {
                                // Each case below is the follow-up to a successful request of that
                                // type.
                                case 9:
                                    canvas.popScreen();
                                    Settings.notifications.removeElementAt(0);
                                    break;
                                // A successful registration stores its user name and password as
                                // the saved credentials and reads them back before showing the
                                // server's message.
                                case 103:
                                    saveCredentials(pending.getString((short) 1), pending.getString((short) 2));
                                    loadCredentials();
                                    canvas.showMessage(resp.getString((short) 1), 12, StringTable.text(295), 15, 1);
                                    break;
                                case 204:
                                    Settings.accountVerified = true;
                                    canvas.showMessage(resp.getString((short) 1), 18, StringTable.text(295), 10, 1);
                                    break;
                                case 205:
                                    Settings.currentScreen = 41;
                                    Settings.userName = pending.getString((short) 1);
                                    break;
                                // During setup (setupState 1) the selected service is marked on
                                // and setup continues with the next one. Outside setup the flag is
                                // set and the view returns to screen 10.
                                case 206:
                                    if (canvas.setupState == 1) {
                                        if (canvas.selectedService == 85) {
                                            Settings.firstServiceOn = true;
                                            canvas.selectedService = 86;
                                            canvas.continueSetup();
                                        } else if (canvas.selectedService == 86) {
                                            Settings.secondServiceOn = true;
                                            canvas.selectedService = 87;
                                            canvas.continueSetup();
                                        } else if (canvas.selectedService == 87) {
                                            Settings.thirdServiceOn = true;
                                            canvas.selectedService = 88;
                                            canvas.continueSetup();
                                        } else if (canvas.selectedService == 88) {
                                            Settings.fourthServiceOn = true;
                                            canvas.selectedService = 89;
                                            canvas.continueSetup();
                                        }
                                    } else {
                                        Settings.currentScreen = 10;
                                        if (canvas.selectedService == 85) {
                                            Settings.firstServiceOn = true;
                                        } else if (canvas.selectedService == 86) {
                                            Settings.secondServiceOn = true;
                                        } else if (canvas.selectedService == 87) {
                                            Settings.thirdServiceOn = true;
                                        } else if (canvas.selectedService == 88) {
                                            Settings.fourthServiceOn = true;
                                        }
                                        canvas.refreshScreen();
                                    }
                                    break;
                                // Mirrors the 206 case for turning a service off, then rebuilds
                                // the service menu.
                                case 302:
                                    Settings.currentScreen = 10;
                                    canvas.refreshScreen();
                                    if (canvas.selectedService == 85) {
                                        Settings.firstServiceOn = false;
                                    } else if (canvas.selectedService == 86) {
                                        Settings.secondServiceOn = false;
                                    } else if (canvas.selectedService == 87) {
                                        Settings.thirdServiceOn = false;
                                    } else if (canvas.selectedService == 88) {
                                        Settings.fourthServiceOn = false;
                                    }
                                    canvas.buildServiceMenu();
                                    break;
                                case 405:
                                    Settings.currentScreen = 10;
                                    break;
                                // 406 removes the selected contact, 409 the pending contact and
                                // 410 the group named in request field 2; each also updates
                                // storage before returning to screen 10.
                                case 406:
                                case 409:
                                case 410:
                                    if (pending.type == 406) {
                                        contactList.remove(canvas.selectedContact);
                                        ContactList.removeStored(canvas.selectedContact);
                                    } else if (pending.type == 409) {
                                        contactList.remove(canvas.pendingContact);
                                        ContactList.removeStored(canvas.pendingContact);
                                    } else if (pending.type == 410) {
                                        contactList.removeByName(pending.getString((short) 2));
                                        ContactList.storeGroup(canvas.selectedContact);
                                    }
                                    canvas.refreshScreen();
                                    canvas.popScreen();
                                    Settings.currentScreen = 10;
                                    break;
                                // The selected contact is taken out, given attribute 54 from
                                // request field 2 (or "-1"), re-added and stored, so the list and
                                // storage show the new value.
                                case 411:
                                    currentContact = canvas.selectedContact;
                                    contactList.remove(canvas.selectedContact);
                                    if (pending.getInt((short) 2) != null) {
                                        currentContact.set(54,
                                            new StringBuffer().append(pending.getInt((short) 2).intValue()).toString());
                                    } else {
                                        currentContact.set(54, "-1");
                                    }
                                    contactList.add(currentContact, true, false);
                                    ContactList.storeContact(currentContact);
                                    canvas.refreshScreen();
                                    break;
                                // The invitation just answered is the head of canvas.invitations;
                                // it is removed under that vector's lock before the current tab is
                                // shown again.
                                case 413:
                                case 414:
                                    if (pending.type == 413 || pending.type == 414) {
                                        synchronized (canvas.invitations) {
                                            canvas.invitations.removeElementAt(0);
                                        }
                                    }
                                    canvas.refreshScreen();
                                    canvas.popScreen();
                                    dispatcher.showTab(dispatcher.currentTab);
                                    break;
                                case 417:
                                case 706:
                                case 752:
                                    Settings.currentScreen = 6;
                                    canvas.refreshScreen();
                                    break;
                                // A finished delta sync after login: the main screen is shown,
                                // setting 10 keeps the working mode if none was saved, and
                                // loggedIn starts the keep-alive.
                                case 419:
                                    canvas.hideProgress();
                                    canvas.showScreen(0);
                                    if (Settings.readIntSetting(10) == -1) {
                                        Settings.writeIntSetting(10, ClientState.connectionMode);
                                    }
                                    loggedIn = true;
                                    responseReceived = true;
                                    notify();
                                    canvas.invalidate(Integer.MAX_VALUE);
                                    break;
                                // Message types 2 and 9 show fixed dialogs, and content types 2
                                // and 5 post a confirmation into the chat; other successes just
                                // end the wait.
                                case 500:
                                    if (pending.getByte((short) 1).byteValue() == 2) {
                                        canvas.showMessage(StringTable.text(341), 43, StringTable.text(274),
                                            Settings.currentScreen, 1);
                                        break;
                                    }
                                    if (pending.getByte((short) 1).byteValue() == 9) {
                                        canvas.showMessage(resp.getString((short) 1), 43, StringTable.text(272),
                                            Settings.currentScreen, 1);
                                        break;
                                    }
                                    if (pending.getShort((short) 6) != null
                                            && (pending.getShort((short) 6).shortValue() == 2
                                            || pending.getShort((short) 6).shortValue() == 5)) {
                                        dispatcher.addMessage(2,
                                            pending.getInt((short) 5) != null ? pending.getInt((short) 5).intValue() : -1,
                                            StringTable.text(225), pending.getByte((short) 1).byteValue(),
                                            pending.getString((short) 4),
                                            StringTable.text(144), pending.getByte((short) 3).byteValue(),
                                            pending.getString((short) 4), null, (short) 1);
                                        break;
                                    }
                                    responseReceived = true;
                                    notify();
                                    break;
                                // A URL in the reply is opened. Otherwise, for useProfile 0, the
                                // category 1 URL is opened or, if it is not known yet, requested
                                // with sendStatusPacket while screen 48 is shown.
                                case 504:
                                    if (resp.getString((short) 1) != null) {
                                        canvas.openUrl(resp.getString((short) 1), null, true);
                                        break;
                                    }
                                    if (pending.getByte((short) 5) != null && pending.getByte((short) 5).byteValue() == 0) {
                                        if (Settings.urlForCategory1 == null) {
                                            sendStatusPacket((byte) 1, null);
                                            Settings.currentScreen = 48;
                                            break;
                                        }
                                        canvas.openUrl(Settings.urlForCategory1, null, true);
                                    }
                                    break;
                                // A missing status byte is stored as -1.
                                case 600:
                                    Settings.accountStatus = pending.getByte((short) 1) != null
                                        ? pending.getByte((short) 1).byteValue() : -1;
                                    canvas.refreshScreen();
                                    break;
                                case 601:
                                case 602:
                                case 703:
                                case 709:
                                case 710:
                                    canvas.refreshScreen();
                                    break;
                                case 704:
                                    dispatcher.closeTab(dispatcher.currentTab);
                                    Settings.chatListShown = true;
                                    Settings.currentScreen = 55;
                                    dispatcher.showTab(2);
                                    canvas.refreshScreen();
                                    break;
                                case 705:
                                    if (dispatcher.currentTab == 2) {
                                        Settings.currentScreen = 55;
                                    } else {
                                        Settings.currentScreen = 6;
                                    }
                                    break;
                                case 753:
                                    canvas.refreshScreen();
                                    dispatcher.closeTab(dispatcher.currentTab);
                                    break;
                                // Kind 1 keeps recipient and detail for the confirmation on screen
                                // 29; other kinds show a plain message.
                                case 800:
                                    if (pending.getByte((short) 4).byteValue() == 1) {
                                        Settings.pendingRecipient = pending.getString((short) 1);
                                        Settings.pendingDetail = pending.getString((short) 2);
                                        canvas.showMessage(resp.getString((short) 1), 29, StringTable.text(71),
                                            Settings.currentScreen, 3);
                                    } else {
                                        canvas.showMessage(resp.getString((short) 1), 16, StringTable.text(295), 10, 1);
                                    }
                                    break;
                                case 805:
                                    canvas.showMessage(resp.getString((short) 1), 43, StringTable.text(144),
                                        Settings.currentScreen, 1);
                                    break;
                                case 900:
                                    canvas.showMessage(resp.getString((short) 1), 16, StringTable.text(295), 10, 1);
                                    break;
                                case 904:
                                    Settings.currentScreen = 15;
                                    break;
                                // With setupState 3 the reply unlinks the selected service and
                                // ends setup at state 4. Otherwise each non-empty service field of
                                // the stored 906 packet marks its service linked: 15 first, 18
                                // second, 24 third, 21 fourth. The selected service also saves
                                // setting 4, 5, 3 or 7 as 1.
                                case 907:
                                    if (canvas.setupState == 3) {
                                        if (canvas.selectedService == 85) {
                                            Settings.firstServiceLinked = false;
                                        }
                                        if (canvas.selectedService == 86) {
                                            Settings.secondServiceLinked = false;
                                        }
                                        if (canvas.selectedService == 87) {
                                            Settings.thirdServiceLinked = false;
                                        }
                                        if (canvas.selectedService == 88) {
                                            Settings.fourthServiceLinked = false;
                                        }
                                        canvas.setupState = 4;
                                        canvas.popScreen();
                                        canvas.refreshScreen();
                                        break;
                                    }
                                    if (pending.getString((short) 15) != null
                                            && !pending.getString((short) 15).equals("")) {
                                        Settings.firstServiceLinked = true;
                                        if (canvas.selectedService == 85) {
                                            Settings.writeIntSetting(4, 1);
                                        }
                                    }
                                    if (pending.getString((short) 18) != null
                                            && !pending.getString((short) 18).equals("")) {
                                        Settings.secondServiceLinked = true;
                                        if (canvas.selectedService == 86) {
                                            Settings.writeIntSetting(5, 1);
                                        }
                                    }
                                    if (pending.getString((short) 24) != null
                                            && !pending.getString((short) 24).equals("")) {
                                        Settings.thirdServiceLinked = true;
                                        if (canvas.selectedService == 87) {
                                            Settings.writeIntSetting(3, 1);
                                        }
                                    }
                                    if (pending.getString((short) 21) != null
                                            && !pending.getString((short) 21).equals("")) {
                                        Settings.fourthServiceLinked = true;
                                        if (canvas.selectedService == 88) {
                                            Settings.writeIntSetting(7, 1);
                                        }
                                    }
                                    // Outside setup (state 0) screen 3 is shown; during setup it
                                    // ends at state 4 with a rebuilt service menu on screen 10.
                                    if (canvas.setupState == 0) {
                                        canvas.showScreen(3);
                                        break;
                                    }
                                    canvas.setupState = 4;
                                    Settings.currentScreen = 10;
                                    canvas.buildServiceMenu();
                                    break;
                                // The category comes from field 1 of the request, and its URL is
                                // cached in the matching Settings field. Categories 1 and 2 add a
                                // field joining the URL and the request's suffix; 10 and 11 add
                                // the selected contact's id and presence, so URL U, id 42 and
                                // presence 1 give Ucid=42&pres=1. Every category ends by opening
                                // field 1 and registering it with ChatRegistry.
                                case 910:
                                    switch (currentPacket.getField((short) 1).intValue()) {
                                        case 1:
                                            Settings.urlForCategory1 = resp.getString((short) 1);
                                            if (pending.getString((short) 3) != null) {
                                                resp.add(new PacketField((short) 1,
                                                    Settings.urlForCategory1 + pending.getString((short) 3)));
                                            }
                                            break;
                                        case 2:
                                            Settings.urlForCategory2 = resp.getString((short) 1);
                                            if (pending.getString((short) 3) != null) {
                                                resp.add(new PacketField((short) 1,
                                                    Settings.urlForCategory2 + pending.getString((short) 3)));
                                            }
                                            break;
                                        case 3:
                                            Settings.urlForCategory3 = resp.getString((short) 1);
                                            break;
                                        case 4:
                                            Settings.urlForCategory4 = resp.getString((short) 1);
                                            break;
                                        case 5:
                                            Settings.urlForCategory5 = resp.getString((short) 1);
                                            break;
                                        case 6:
                                            Settings.urlForCategory6 = resp.getString((short) 1);
                                            break;
                                        case 7:
                                            Settings.urlForCategory7 = resp.getString((short) 1);
                                            break;
                                        case 8:
                                            Settings.urlForCategory8 = resp.getString((short) 1);
                                            break;
                                        case 9:
                                            Settings.urlForCategory9 = resp.getString((short) 1);
                                            break;
                                        case 10:
                                            Settings.urlForCategory10 = resp.getString((short) 1);
                                            resp.add(new PacketField((short) 1,
                                                Settings.urlForCategory10 + "cid=" + canvas.selectedContact.contactId
                                                    + "&pres=" + canvas.selectedContact.presence));
                                            break;
                                        case 11:
                                            Settings.urlForCategory11 = resp.getString((short) 1);
                                            resp.add(new PacketField((short) 1,
                                                Settings.urlForCategory11 + "cid=" + canvas.selectedContact.contactId
                                                    + "&pres=" + canvas.selectedContact.presence));
                                            break;
                                        case 12:
                                            Settings.urlForCategory12 = resp.getString((short) 1);
                                            break;
                                        case 13:
                                            Settings.urlForCategory13 = resp.getString((short) 1);
                                            break;
                                        case 14:
                                            Settings.urlForCategory14 = resp.getString((short) 1);
                                            break;
                                        case 15:
                                            Settings.urlForCategory15 = resp.getString((short) 1);
                                            break;
                                        case 16:
                                            Settings.urlForCategory16 = resp.getString((short) 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    canvas.openUrl(resp.getString((short) 1), null, true);
                                    ChatRegistry.open(resp.getString((short) 1), null);
                                    break;
                                default:
                                    break;
                            }
                            // Ends the wait for every matched success, including types with no
                            // specific follow-up.
                            responseReceived = true;
                            notify();
                            canvas.invalidate(Integer.MAX_VALUE);
                        }
                        break;

                    // Type 3 answers a connection check. On screens 54, 49 and 13 the working
                    // mode, host and port are saved, the in-memory target reset to the defaults,
                    // the connection closed, and the next screen chosen by Settings.registered: 15
                    // when registered, otherwise 43.
                    case 3:
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                            if (Settings.currentScreen == 54 || Settings.currentScreen == 49
                                    || Settings.currentScreen == 13) {
                                connectAttempt = 1;
                                canvas.hideProgress();
                                canvas.refreshScreen();
                                Settings.writeIntSetting(10, ClientState.connectionMode);
                                Settings.writeGatewaySetting(1, gatewayHost);
                                Settings.writeGatewaySetting(2, gatewayPort);
                                gatewayHost = "gateway.example";
                                gatewayPort = "25";
                                if (Settings.registered) {
                                    Settings.currentScreen = 15;
                                } else {
                                    Settings.currentScreen = 43;
                                }
                                connection.disconnect();
                                connection = null;
                                canvas.invalidate(Integer.MAX_VALUE);
                            }
                            responseReceived = true;
                            notify();
                        }
                        break;

                    // Type 5 adds a type-2 event record to Settings.notifications, which run
                    // removes from the head after notificationSeconds. During a pending 206 it
                    // also turns the first service off and selects service 85.
                    case 5: {
                        EventRecord notice = new EventRecord((byte) 2,
                            resp.getByte((short) 1).byteValue(),
                            resp.getString((short) 2),
                            resp.getByte((short) 3).byteValue(),
                            resp.getString((short) 4));
                        Settings.notifications.addElement(notice);
                        if (pending != null && pending.type == 206) {
                            Settings.firstServiceOn = false;
                            canvas.selectedService = 85;
                            canvas.buildServiceMenu();
                        }
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;
                    }

                    // Type 6 opens an info screen chosen by request field 1: 1 gives screen 35, 2
                    // screen 12, 4 screen 18 and 5 screen 36; other values only refresh.
                    case 6:
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                            canvas.hideProgress();
                            if (pending.getInt((short) 1).intValue() == 1) {
                                canvas.infoScreen = new AlertScreen(StringTable.text(259), 35, resp.getString((short) 1));
                                Settings.currentScreen = 35;
                            } else if (pending.getInt((short) 1).intValue() == 2) {
                                canvas.infoScreen = new AlertScreen(StringTable.text(85), 12, resp.getString((short) 1));
                                Settings.currentScreen = 12;
                            } else if (pending.getInt((short) 1).intValue() == 4) {
                                canvas.infoScreen = new AlertScreen(StringTable.text(176), 18, resp.getString((short) 1));
                                Settings.currentScreen = 18;
                            } else if (pending.getInt((short) 1).intValue() == 5) {
                                canvas.infoScreen = new AlertScreen(StringTable.text(242), 36, resp.getString((short) 1));
                                Settings.currentScreen = 36;
                            }
                            canvas.refreshScreen();
                            responseReceived = true;
                            notify();
                            canvas.invalidate(Integer.MAX_VALUE);
                        }
                        break;

                    // Type 8 records an event of kind 1 carrying the reply's id; a missing field 5
                    // becomes 0.
                    case 8: {
                        EventRecord notice = new EventRecord((byte) 1,
                            resp.getByte((short) 1).byteValue(),
                            resp.getString((short) 2),
                            resp.getString((short) 3),
                            resp.getString((short) 4),
                            resp.getInt((short) 5) != null ? resp.getInt((short) 5).intValue() : 0,
                            resp.getId());
                        Settings.notifications.addElement(notice);
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;
                    }

                    // Type 102 starts the registration form on screen 30 and keeps the reply in
                    // AlertScreen.registrationPacket for a later 104 to extend.
                    case 102:
                        Settings.currentScreen = 30;
                        AlertScreen.registrationPacket = resp;
                        canvas.form = new AlertScreen(StringTable.text(242), 30, null);
                        canvas.hideProgress();
                        responseReceived = true;
                        notify();
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    // Type 104 adds fields 2 and 3 to the kept registration packet, so a 102 must
                    // have come first. It rebuilds the form prefilled from fields 1 to 3 of
                    // currentPacket, or empty strings when there is none.
                    case 104:
                        canvas.hideProgress();
                        AlertScreen.registrationPacket.add(new PacketField((short) 2, resp.getString((short) 2)));
                        AlertScreen.registrationPacket.add(new PacketField((short) 3, resp.getBytes((short) 3)));
                        canvas.form = new AlertScreen(StringTable.text(242), 30, null);
                        canvas.form.addField(StringTable.text(316),
                            currentPacket == null ? "" : currentPacket.getString((short) 1));
                        canvas.form.addField(StringTable.text(223),
                            currentPacket == null ? "" : currentPacket.getString((short) 2));
                        canvas.form.addField(StringTable.text(187),
                            currentPacket == null ? "" : currentPacket.getString((short) 3));
                        canvas.showMessage(resp.getString((short) 1), Settings.returnScreen, StringTable.text(113),
                            Settings.currentScreen, 2);
                        responseReceived = true;
                        notify();
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    // Type 201 is the login challenge. The mode, host and port have now proved to
                    // work and are saved, and field 2 becomes the URL suffix of later requests.
                    case 201:
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                            connectAttempt = 1;
                            Settings.writeIntSetting(10, ClientState.connectionMode);
                            Settings.writeGatewaySetting(1, gatewayHost);
                            Settings.writeGatewaySetting(2, gatewayPort);
                            GatewayConnection.urlSuffix = resp.getString((short) 2);
                            canvas.statusBar.setText(StringTable.text(171));
                            // Answers the login challenge with the hash of challenge and lower-cased password
                            String password = credentials[1];
                            String challenge = resp.getString((short) 1);
                            // The answer is String.hashCode of the challenge followed by the
                            // lower-cased password, sent as type 202: challenge "abc" and password
                            // "PW" hash "abcpw". It is queued, so run sends it after this reply is
                            // finished; the password must be loaded or toLowerCase throws.
                            Packet2 loginPkt = new Packet2((short) 202);
                            loginPkt.add(new PacketField((short) 1,
                                (challenge + password.toLowerCase()).hashCode()));
                            enqueue(loginPkt);
                            responseReceived = true;
                            notify();
                            canvas.invalidate(16);
                        }
                        break;

                    // Type 203 ends login. Service bytes 6, 8, 17 and 7 belong to the first,
                    // second, third and fourth service: non-zero means linked and 2 means on, so 1
                    // is linked but off.
                    case 203:
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                            sessionStarted = true;
                            Settings.userName = resp.getString((short) 1);
                            Settings.accountVerified = resp.getByte((short) 2).byteValue() != 0;
                            Settings.firstServiceLinked = resp.getByte((short) 6).byteValue() != 0;
                            Settings.firstServiceOn = resp.getByte((short) 6).byteValue() == 2;
                            Settings.thirdServiceLinked = resp.getByte((short) 17).byteValue() != 0;
                            Settings.thirdServiceOn = resp.getByte((short) 17).byteValue() == 2;
                            Settings.secondServiceLinked = resp.getByte((short) 8).byteValue() != 0;
                            Settings.secondServiceOn = resp.getByte((short) 8).byteValue() == 2;
                            Settings.fourthServiceLinked = resp.getByte((short) 7).byteValue() != 0;
                            Settings.fourthServiceOn = resp.getByte((short) 7).byteValue() == 2;
                            // With storeServiceFlags set, the linked states are also written to
                            // settings 4, 5, 7 and 3.
                            if (Settings.storeServiceFlags) {
                                Settings.readIntSetting(4);
                                Settings.writeIntSetting(4, Settings.firstServiceLinked ? 1 : 0);
                                Settings.readIntSetting(5);
                                Settings.writeIntSetting(5, Settings.secondServiceLinked ? 1 : 0);
                                Settings.readIntSetting(7);
                                Settings.writeIntSetting(7, Settings.fourthServiceLinked ? 1 : 0);
                                Settings.readIntSetting(3);
                                Settings.writeIntSetting(3, Settings.thirdServiceLinked ? 1 : 0);
                            }
                            Settings.creditLabel = resp.getString((short) 13);
                            if (Settings.creditLabel != null) {
                                Settings.creditAmount = resp.getInt((short) 14);
                            }
                            if (resp.getByte((short) 18) != null) {
                                Settings.serverOptionEnabled = resp.getByte((short) 18).byteValue() == 1;
                            }
                            // The contact list and the eleven category lists are emptied; the rest
                            // of the login refills them.
                            ContactList.clear();
                            Settings.categoryList1.removeAllElements();
                            Settings.categoryList2.removeAllElements();
                            Settings.categoryList3.removeAllElements();
                            Settings.categoryList4.removeAllElements();
                            Settings.categoryList5.removeAllElements();
                            Settings.categoryList6.removeAllElements();
                            Settings.categoryList7.removeAllElements();
                            Settings.categoryList8.removeAllElements();
                            Settings.categoryList9.removeAllElements();
                            Settings.categoryList10.removeAllElements();
                            Settings.categoryList11.removeAllElements();
                            // A notice in field 3 goes to popupText when byte 4 is 1 and to
                            // bannerText otherwise.
                            if (resp.getString((short) 3) != null) {
                                Settings.noticeType = resp.getByte((short) 4).byteValue();
                                if (Settings.noticeType == 1) {
                                    Settings.popupText = resp.getString((short) 3);
                                } else {
                                    Settings.bannerText = resp.getString((short) 3);
                                }
                            }
                            Settings.extraInfo = resp.getString((short) 23);
                            Settings.extraLink = resp.getString((short) 26);
                            if (resp.getInt((short) 24) != null) {
                                Settings.serverLimit = resp.getInt((short) 24);
                            }
                            // A changed avatar version (field 16) is saved in setting 12, and the
                            // avatar cache is cleared and reloaded.
                            if (resp.getInt((short) 16) != null
                                    && Settings.avatarVersion != resp.getInt((short) 16).intValue()) {
                                Settings.avatarVersion = resp.getInt((short) 16);
                                Settings.writeIntSetting(12, Settings.avatarVersion);
                                AvatarCache.clear();
                                AvatarCache.reload();
                            }
                            // Sync value 1 is the saved list version, 0 when absent; sync value 2
                            // is the saved timestamp, the current time when absent.
                            int savedVersion = Settings.readSyncValue(1) == null
                                ? 0 : Integer.parseInt(Settings.readSyncValue(1));
                            long savedTimestamp = Settings.readSyncValue(2) == null
                                ? new Date().getTime()
                                : Long.parseLong(Settings.readSyncValue(2));
                            // When the server's version (field 20, which must be present) equals
                            // the saved one and groups and contacts exist locally, a 419 asks for
                            // changes since the timestamp. Otherwise storage is cleared and the
                            // whole list requested with 400, which 401, 402, 420 and 403 then
                            // answer.
                            if (resp.getInt((short) 20).intValue() == savedVersion
                                    && contactList.hasGroups() && contactList.hasContacts()) {
                                canvas.statusBar.setText(StringTable.text(169));
                                Packet2 syncPkt = new Packet2((short) 419);
                                syncPkt.add(new PacketField((short) 1, savedTimestamp));
                                enqueue(syncPkt);
                            } else {
                                ContactList.clearStorage();
                                canvas.statusBar.setText(StringTable.text(99));
                                sendEmpty((short) 400);
                            }
                            if (resp.getByte((short) 25) != null && resp.getByte((short) 25).byteValue() == 1) {
                                Settings.extendedMode = true;
                            }
                            Settings.currentScreen = 10;
                            responseReceived = true;
                            notify();
                            canvas.invalidate(Integer.MAX_VALUE);
                        }
                        break;

                    // Type 207 reports a service state: byte 2 equal to 1 turns on the service
                    // named by byte 1 (2 first, 4 second, 6 third, 3 fourth). Otherwise the named
                    // service, if on, is turned off with the server's message and its contacts
                    // cleared, using contact-list service numbers 1, 2, 4 and 3 respectively.
                    case 207:
                        if (resp.getByte((short) 2).byteValue() == 1) {
                            if (resp.getByte((short) 1).byteValue() == 2) {
                                Settings.firstServiceOn = true;
                            } else if (resp.getByte((short) 1).byteValue() == 4) {
                                Settings.secondServiceOn = true;
                            } else if (resp.getByte((short) 1).byteValue() == 6) {
                                Settings.thirdServiceOn = true;
                            } else if (resp.getByte((short) 1).byteValue() == 3) {
                                Settings.fourthServiceOn = true;
                            }
                            break;
                        }
                        if (Settings.firstServiceOn && resp.getByte((short) 1).byteValue() == 2) {
                            canvas.showMessage(resp.getString((short) 3).toString(), 36, StringTable.text(195),
                                Settings.currentScreen, 2);
                            contactList.clearService(1);
                            Settings.firstServiceOn = false;
                        } else if (Settings.secondServiceOn && resp.getByte((short) 1).byteValue() == 4) {
                            canvas.showMessage(resp.getString((short) 3).toString(), 36, StringTable.text(331),
                                Settings.currentScreen, 2);
                            contactList.clearService(2);
                            Settings.secondServiceOn = false;
                        } else if (Settings.thirdServiceOn && resp.getByte((short) 1).byteValue() == 6) {
                            canvas.showMessage(resp.getString((short) 3).toString(), 36, StringTable.text(136),
                                Settings.currentScreen, 2);
                            contactList.clearService(4);
                            Settings.thirdServiceOn = false;
                        } else if (Settings.fourthServiceOn && resp.getByte((short) 1).byteValue() == 3) {
                            canvas.showMessage(resp.getString((short) 3).toString(), 36, StringTable.text(17),
                                Settings.currentScreen, 2);
                            contactList.clearService(3);
                            Settings.fourthServiceOn = false;
                        }
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    // Type 301 is a disconnect; run also builds it on timeouts. The connection is
                    // dropped and the mode restored from setting 10. In a session the session is
                    // reset; before one, the screen history is cleared and the message shown with
                    // mode 21. Fields 2 and 4 set the delay and count for run's reconnect loop.
                    case 301:
                        canvas.hideProgress();
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                            ClientState.connectionMode = Settings.readIntSetting(10);
                        }
                        if (sessionStarted) {
                            loggedIn = false;
                            sessionStarted = false;
                            resetSession();
                            if (resp.getString((short) 1) != null) {
                                canvas.showMessage(resp.getString((short) 1), Settings.returnScreen,
                                    StringTable.text(113), Settings.currentScreen, 2);
                            }
                        } else {
                            canvas.history.removeAllElements();
                            if (resp.getString((short) 1) != null) {
                                canvas.showMessage(resp.getString((short) 1), Settings.returnScreen,
                                    StringTable.text(113), Settings.currentScreen, 21);
                            }
                        }
                        if (resp.getInt((short) 2) != null) {
                            Settings.retryDelay = resp.getInt((short) 2);
                        }
                        if (resp.getInt((short) 3) != null) {
                            resp.getInt((short) 3).intValue();
                        }
                        if (resp.getInt((short) 4) != null) {
                            Settings.retryCount = resp.getInt((short) 4);
                        }
                        responseReceived = true;
                        notify();
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    // Type 401 is a group. A group answering a pending 408 is added, and on
                    // screens 23 and 52 the group selector in the open form is rebuilt as well.
                    case 401: {
                        Contact receivedGroup = new Contact(resp.getString((short) 2),
                            resp.getInt((short) 1).intValue(), false, 0);
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                            if (pending.type == 408) {
                                if (Settings.currentScreen == 23 || Settings.currentScreen == 52) {
                                    contactList.add(receivedGroup, true, false);
                                    // Scans the form fields from the last down to the first with
                                    // fieldType 12 and rebuilds its options as text 211, the
                                    // default text 83, then every group in sorted order, selecting
                                    // the new group. Example: groups A and B with B received give
                                    // selectedIndex 3. The break leaves only this loop.
                                    for (int fieldIndex = canvas.form.fieldCount(); fieldIndex > 0; fieldIndex--) {
                                        if (canvas.form.fieldType(fieldIndex - 1) == 12) {
                                            int selIdx = 0;
                                            contactList.sortGroups();
                                            ListOption[] opts = new ListOption[ContactList.groups.size() + 2];
                                            opts[0] = new ListOption(StringTable.text(211), StringTable.text(211));
                                            ListOption defOpt = new ListOption(StringTable.text(83), StringTable.text(83));
                                            defOpt.selected = true;
                                            opts[1] = defOpt;
                                            if (ContactList.groups.size() > 0) {
                                                for (int groupIndex = 0; groupIndex < ContactList.groups.size(); groupIndex++) {
                                                    Contact group = (Contact) ContactList.groups.elementAt(groupIndex);
                                                    opts[groupIndex + 2] = new ListOption(group.name, String.valueOf(group.groupId));
                                                    if (group.name.equals(receivedGroup.name)) {
                                                        selIdx = groupIndex + 2;
                                                    }
                                                }
                                            }
                                            SelectableRow row = (SelectableRow) canvas.form.fields.elementAt(fieldIndex - 1);
                                            row.selectedIndex = selIdx;
                                            row.options = opts;
                                            wake();
                                            canvas.hideProgress();
                                            if (canvas.dispatcher.currentTab > 2) {
                                                Settings.returnScreen = 66;
                                            }
                                            canvas.invalidate(Integer.MAX_VALUE);
                                            break;
                                        }
                                    }
                                } else {
                                    Settings.currentScreen = 10;
                                    canvas.hideProgress();
                                    contactList.add(receivedGroup, true, false);
                                }
                                responseReceived = true;
                                notify();
                            } else {
                                if (contactList.groupIndex(receivedGroup.groupId) == -1) {
                                    contactList.add(receivedGroup, false, false);
                                }
                                if (pending.type == 400) {
                                    canvas.invalidate(Integer.MAX_VALUE);
                                    break;
                                }
                            }
                            canvas.invalidate(Integer.MAX_VALUE);
                            ContactList.storeGroup(receivedGroup);
                            break;
                        }
                        // A group that answers no request is added, and the contacts tab (region
                        // 2) is redrawn only when it is showing.
                        contactList.add(receivedGroup, true, false);
                        if (dispatcher.currentTab == 0) {
                            canvas.invalidate(2);
                        }
                        break;
                    }

                    // Type 402 is one contact. Up to five account name and status pairs are copied
                    // into its attributes, and a missing status byte becomes 99.
                    case 402: {
                        receivedContactCount++;
                        receivedContact = new Contact(null, 99, -1, 0);
                        receivedContact.set(53, new StringBuffer().append(resp.getInt((short) 1)).toString());
                        if (resp.getInt((short) 2) != null) {
                            receivedContact.set(54, new StringBuffer().append(resp.getInt((short) 2)).toString());
                        }
                        if (resp.getString((short) 3) != null) {
                            receivedContact.set(4, resp.getString((short) 3));
                        }
                        if (resp.getString((short) 8) != null) {
                            receivedContact.set(1, resp.getString((short) 8));
                        }
                        if (resp.getString((short) 12) != null) {
                            receivedContact.set(57, resp.getString((short) 12));
                            receivedContact.set(58,
                                new StringBuffer().append(resp.getByte((short) 13).byteValue()).toString());
                        }
                        if (resp.getString((short) 14) != null) {
                            receivedContact.set(59, resp.getString((short) 14));
                            receivedContact.set(60, new StringBuffer()
                                .append(resp.getByte((short) 15) != null ? resp.getByte((short) 15).byteValue() : 99)
                                .toString());
                        }
                        if (resp.getString((short) 18) != null) {
                            receivedContact.set(75, resp.getString((short) 18));
                            receivedContact.set(76, new StringBuffer()
                                .append(resp.getByte((short) 19) != null ? resp.getByte((short) 19).byteValue() : 99)
                                .toString());
                        }
                        if (resp.getString((short) 22) != null) {
                            receivedContact.set(79, resp.getString((short) 22));
                            receivedContact.set(80, new StringBuffer()
                                .append(resp.getByte((short) 23) != null ? resp.getByte((short) 23).byteValue() : 99)
                                .toString());
                        }
                        if (resp.getString((short) 16) != null) {
                            receivedContact.set(77, resp.getString((short) 16));
                            receivedContact.set(78, new StringBuffer()
                                .append(resp.getByte((short) 17) != null ? resp.getByte((short) 17).byteValue() : 99)
                                .toString());
                        }
                        // Overall status: first account with a known status, else the first account present
                        if (receivedContact.primaryName != null && receivedContact.primaryStatus != 99) {
                            receivedContact.set(69, new StringBuffer().append(receivedContact.primaryStatus).toString());
                        } else if (receivedContact.secondName != null && receivedContact.secondStatus != 99) {
                            receivedContact.set(69, new StringBuffer().append(receivedContact.secondStatus).toString());
                        } else if (receivedContact.thirdName != null && receivedContact.thirdStatus != 99) {
                            receivedContact.set(69, new StringBuffer().append(receivedContact.thirdStatus).toString());
                        } else if (receivedContact.fourthName != null && receivedContact.fourthStatus != 99) {
                            receivedContact.set(69, new StringBuffer().append(receivedContact.fourthStatus).toString());
                        } else if (receivedContact.fifthName != null && receivedContact.fifthStatus != 99) {
                            receivedContact.set(69, new StringBuffer().append(receivedContact.fifthStatus).toString());
                        } else if (receivedContact.primaryName != null) {
                            receivedContact.set(69, new StringBuffer().append(receivedContact.primaryStatus).toString());
                        } else if (receivedContact.secondName != null) {
                            receivedContact.set(69, new StringBuffer().append(receivedContact.secondStatus).toString());
                        } else if (receivedContact.thirdName != null) {
                            receivedContact.set(69, new StringBuffer().append(receivedContact.thirdStatus).toString());
                        } else if (receivedContact.fourthName != null) {
                            receivedContact.set(69, new StringBuffer().append(receivedContact.fourthStatus).toString());
                        } else if (receivedContact.fifthName != null) {
                            receivedContact.set(69, new StringBuffer().append(receivedContact.fifthStatus).toString());
                        }
                        // Fields 27 and 28, when present, fill attributes 2 and 90.
                        if (resp.getString((short) 27) != null) {
                            receivedContact.set(2, resp.getString((short) 27));
                        }
                        if (resp.getString((short) 28) != null) {
                            receivedContact.set(90, resp.getString((short) 28));
                        }
                        // When it answers a pending 405, 407 or 413, the contact is inserted, an
                        // open chat tab whose contact name equals the primary name gets the new
                        // object, and the contact is stored if it has a name.
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)
                                && (pending.type == 405 || pending.type == 407 || pending.type == 413)) {
                            canvas.hideProgress();
                            if (pending.type == 407) {
                                contactList.remove(canvas.selectedContact);
                            }
                            if (pending.type == 413) {
                                synchronized (canvas.invitations) {
                                    if (canvas.invitations != null && canvas.invitations.size() > 0) {
                                        canvas.invitations.removeElementAt(0);
                                    }
                                }
                                canvas.refreshScreen();
                            }
                            contactList.add(receivedContact, true, false);
                            if (dispatcher.tabType(dispatcher.currentTab) == 3) {
                                Settings.currentScreen = 6;
                                if (dispatcher.getTab(dispatcher.currentTab).contactName() != null
                                        && dispatcher.getTab(dispatcher.currentTab).contactName()
                                            .equals(receivedContact.primaryName)) {
                                    dispatcher.getTab(dispatcher.currentTab).contact = receivedContact;
                                }
                            } else {
                                dispatcher.showTab(dispatcher.currentTab);
                            }
                            if (receivedContact.primaryName != null && !receivedContact.primaryName.equals("")
                                    || receivedContact.displayName != null && !receivedContact.displayName.equals("")) {
                                ContactList.storeContact(receivedContact);
                            }
                            // Clearing the local snapshot makes the remaining packets in this
                            // batch be treated as not answering any request.
                            pending = null;
                            responseReceived = true;
                            notify();
                            canvas.invalidate(Integer.MAX_VALUE);
                            break;
                        }
                        // Otherwise an existing entry with the same id (field 1) is replaced. It
                        // is stored unless nothing is pending or the full list request 400 is
                        // pending, and region 2 is redrawn unless a 400 is in flight.
                        int index;
                        if ((index = contactList.contactIndex(resp.getInt((short) 1).intValue())) != -1) {
                            contactList.remove(ContactList.contactAt(index));
                        }
                        contactList.add(receivedContact, false, false);
                        if (pending != null && pending.type != 400
                                && (receivedContact.primaryName != null && !receivedContact.primaryName.equals("")
                                || receivedContact.displayName != null && !receivedContact.displayName.equals(""))) {
                            ContactList.storeContact(receivedContact);
                        }
                        if (currentPacket != null && currentPacket.type != 400) {
                            canvas.invalidate(2);
                        }
                        break;
                    }

                    // Type 403 ends the full contact list. The 420 marker kept in savedPacket is
                    // saved when contacts were stored; then, as for 419, the main screen is shown
                    // and loggedIn set.
                    case 403:
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                            canvas.statusBar.setText(StringTable.text(232));
                            canvas.invalidate(Integer.MAX_VALUE);
                            if (ContactList.hasStoredContacts()) {
                                Settings.saveSyncState(savedPacket.getInt((short) 1).intValue(),
                                    savedPacket.getLong((short) 2).longValue());
                            }
                            canvas.hideProgress();
                            canvas.showScreen(0);
                            if (Settings.readIntSetting(10) == -1) {
                                Settings.writeIntSetting(10, ClientState.connectionMode);
                            }
                            loggedIn = true;
                            responseReceived = true;
                            notify();
                            canvas.invalidate(Integer.MAX_VALUE);
                        }
                        break;

                    // Type 404 updates presence for the contact id in field 1; the status bytes
                    // are passed in field order 2, 3, 5, 4, 7, with -1 for any that are missing.
                    case 404:
                        contactList.updatePresence(resp.getInt((short) 1).intValue(),
                            resp.getByte((short) 2) != null ? resp.getByte((short) 2).byteValue() : -1,
                            resp.getByte((short) 3) != null ? resp.getByte((short) 3).byteValue() : -1,
                            resp.getByte((short) 5) != null ? resp.getByte((short) 5).byteValue() : -1,
                            resp.getByte((short) 4) != null ? resp.getByte((short) 4).byteValue() : -1,
                            resp.getByte((short) 7) != null ? resp.getByte((short) 7).byteValue() : -1);
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    // Type 406 removes a contact, first closing its open chat tab; taking this
                    // object's lock again is allowed because the method already holds it.
                    case 406:
                        synchronized (this) {
                            int index = contactList.contactIndex(resp.getInt((short) 1).intValue());
                            if (index != -1) {
                                Contact contact = ContactList.contactAt(index);
                                int chatIdx;
                                if (contact.primaryName != null && (chatIdx = dispatcher.indexOf(contact.primaryName)) != -1) {
                                    dispatcher.closeTab(chatIdx);
                                }
                                contactList.remove(contact);
                                ContactList.removeStored(contact);
                            }
                        }
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    // Type 412 queues an invitation as a two-string array; 413 and 414 replies
                    // later remove it from the head.
                    case 412:
                        synchronized (canvas.invitations) {
                            String[] invitation = {resp.getString((short) 1), resp.getString((short) 2)};
                            canvas.invitations.addElement(invitation);
                        }
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    // Type 420 is the sync marker, with the version in field 1 and the timestamp
                    // in field 2. During a 400 it is kept for 403; otherwise it is saved only once
                    // a version has already been stored.
                    case 420:
                        if (pending != null && pending.type == 400) {
                            savedPacket = resp;
                            break;
                        }
                        if (Settings.readSyncValue(1) != null) {
                            Settings.saveSyncState(resp.getInt((short) 1).intValue(), resp.getLong((short) 2).longValue());
                        }
                        break;

                    // Types 421 and 423 update one contact's status text or picture, using -1 and
                    // the empty string for missing fields. A timestamp in field 3 advances the
                    // saved sync time but keeps the saved version.
                    case 421:
                        contactList.setStatusMessage(
                            resp.getInt((short) 1) != null ? resp.getInt((short) 1).intValue() : -1,
                            resp.getString((short) 2) != null ? resp.getString((short) 2) : "");
                        if (dispatcher.currentTab == 0) {
                            canvas.invalidate(2);
                        }
                        if (resp.getString((short) 3) != null && Settings.readSyncValue(1) != null) {
                            Settings.saveSyncState(Integer.parseInt(Settings.readSyncValue(1)),
                                resp.getLong((short) 3).longValue());
                        }
                        break;

                    // Type 422 adds an entry to the screen controller when field 4 is non-empty.
                    // If tab 1 is not showing, that tab is flagged unread once and the canvas is
                    // told.
                    case 422:
                        if (resp.getString((short) 4) != null && !resp.getString((short) 4).equals("")) {
                            canvas.screenController.addEntry(
                                resp.getInt((short) 1).intValue(),
                                resp.getByte((short) 2).byteValue(),
                                resp.getString((short) 3),
                                resp.getString((short) 4));
                            if (dispatcher.currentTab == 1) {
                                canvas.invalidate(2);
                                break;
                            }
                            if (!((PendingTask) dispatcher.tabs.elementAt(1)).hasUnread()) {
                                ((PendingTask) dispatcher.tabs.elementAt(1)).setUnread(true);
                                canvas.notifyUnread();
                            }
                        }
                        break;

                    case 423:
                        contactList.setDisplayPicture(
                            resp.getInt((short) 1) != null ? resp.getInt((short) 1).intValue() : -1,
                            resp.getString((short) 2) != null ? resp.getString((short) 2) : "");
                        if (resp.getString((short) 3) != null && Settings.readSyncValue(1) != null) {
                            Settings.saveSyncState(Integer.parseInt(Settings.readSyncValue(1)),
                                resp.getLong((short) 3).longValue());
                        }
                        if (dispatcher.currentTab == 0) {
                            canvas.invalidate(2);
                        }
                        break;

                    // Type 500 is an incoming message. Destination types 2 and 3 (field 3) are
                    // passed with field 4 as target and no contact id, kind 4 when field 9 exists;
                    // other types use contact id field 5 and field 2 as both sender and name.
                    // Field 6 must be present.
                    case 500:
                        if (resp.getByte((short) 3).byteValue() != 3 && resp.getByte((short) 3).byteValue() != 2) {
                            dispatcher.addMessage(1,
                                resp.getInt((short) 5) != null ? resp.getInt((short) 5).intValue() : -1,
                                resp.getString((short) 8), resp.getByte((short) 1).byteValue(),
                                resp.getString((short) 2), resp.getString((short) 2),
                                resp.getByte((short) 3).byteValue(), null, resp.getString((short) 11),
                                resp.getShort((short) 6).shortValue());
                        } else {
                            dispatcher.addMessage(resp.getByte((short) 9) != null ? 4 : 1, -1,
                                resp.getString((short) 8), resp.getByte((short) 1).byteValue(), null,
                                resp.getString((short) 2), resp.getByte((short) 3).byteValue(),
                                resp.getString((short) 4), resp.getString((short) 11),
                                resp.getShort((short) 6).shortValue());
                        }
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    case 502:
                        canvas.handlePacket(resp);
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    case 503:
                        Settings.creditAmount = resp.getInt((short) 1);
                        if (Settings.currentScreen == 10) {
                            canvas.invalidate(2);
                        }
                        break;

                    case 603:
                        if (resp.getString((short) 1) != null) {
                            Settings.headerText = resp.getString((short) 1);
                        }
                        if (resp.getString((short) 2) != null) {
                            Settings.footerText = resp.getString((short) 2);
                        }
                        if (dispatcher.currentTab == 0) {
                            canvas.invalidate(2);
                        }
                        break;

                    // Type 701 adds one chat room with its counts shown as "(field4/field3)", for
                    // example "(3/10)".
                    case 701:
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                            Settings.chatListShown = false;
                            canvas.chatMenu.addItem(1, resp.getString((short) 1),
                                "(" + resp.getInt((short) 4) + "/" + resp.getInt((short) 3) + ")");
                        }
                        break;

                    // Type 702 closes the chat list. An expanded menu gets three fixed actions.
                    // Otherwise a list holding one item is replaced by a single notice; else a
                    // kind 2 first item gets page text 222 and "page/pages", and next and previous
                    // items are added as the page allows. Example: currentPage 2 of 5 gives "2/5"
                    // and both items.
                    case 702:
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                            canvas.hideProgress();
                            if (canvas.chatMenu.expanded) {
                                canvas.chatMenu.addItem(3, StringTable.text(193), null);
                                canvas.chatMenu.addItem(3, StringTable.text(259), null);
                                canvas.chatMenu.addItem(3, StringTable.text(85), null);
                            } else {
                                if (canvas.chatMenu.items != null && canvas.chatMenu.items.size() == 1) {
                                    canvas.chatMenu.items.removeAllElements();
                                    canvas.chatMenu.addItem(2, StringTable.text(207), null);
                                    canvas.chatMenu.selection = 0;
                                    canvas.chatMenu.layout();
                                    canvas.chatMenu.show();
                                    Settings.currentScreen = 55;
                                    Settings.chatListShown = true;
                                    responseReceived = true;
                                    notify();
                                    canvas.invalidate(Integer.MAX_VALUE);
                                    break;
                                }
                                if (canvas.chatMenu.items != null && canvas.chatMenu.items.size() > 0) {
                                    RequestQueue firstItem = (RequestQueue) canvas.chatMenu.items.elementAt(0);
                                    if (firstItem.kind == 2) {
                                        firstItem.text = firstItem.text + " " + StringTable.text(222)
                                            + Settings.currentPage + "/" + resp.getByte((short) 1).byteValue();
                                    }
                                }
                                if (Settings.currentPage < resp.getByte((short) 1).byteValue()) {
                                    canvas.chatMenu.addItem(3, StringTable.text(205), null);
                                }
                                if (Settings.currentPage >= 1) {
                                    canvas.chatMenu.addItem(3, StringTable.text(229), null);
                                }
                            }
                            canvas.chatMenu.selection = 0;
                            canvas.chatMenu.layout();
                            canvas.chatMenu.show();
                            if (dispatcher.currentTab == 2) {
                                Settings.currentScreen = 55;
                                Settings.chatListShown = true;
                            }
                            responseReceived = true;
                            notify();
                            canvas.invalidate(Integer.MAX_VALUE);
                        }
                        break;

                    // Types 708 and 755 list group members: field 2 holds all names, field 3
                    // admins and field 4 members, each name ending with ';', so "a;b;" yields a
                    // and b. A last name without ';' makes indexOf return -1 and substring throw.
                    // Every name becomes an item, with badge 73 when it is a member and 72 when it
                    // is an admin.
                    case 708:
                    case 755: {
                        canvas.hideProgress();
                        boolean isPrivate = true;
                        MenuForm groupMenu = new MenuForm(44, StringTable.text(317));
                        // Member lists arrive as ';'-terminated names
                        Vector adminVec = new Vector();
                        int end;
                        for (int start = 0; resp.getString((short) 3) != null
                                && start < resp.getString((short) 3).length(); start = end + 1) {
                            end = resp.getString((short) 3).indexOf(";", start);
                            adminVec.addElement(resp.getString((short) 3).substring(start, end));
                        }
                        Vector memberVec = new Vector();
                        for (int start = 0; resp.getString((short) 4) != null
                                && start < resp.getString((short) 4).length(); start = end + 1) {
                            end = resp.getString((short) 4).indexOf(";", start);
                            memberVec.addElement(resp.getString((short) 4).substring(start, end));
                        }
                        // isPrivate is passed to every item and badge; it is false only when the
                        // return screen is 44.
                        if (Settings.returnScreen == 44) {
                            isPrivate = false;
                        }
                        for (int start = 0; resp.getString((short) 2) != null
                                && start < resp.getString((short) 2).length(); start = end + 1) {
                            end = resp.getString((short) 2).indexOf(";", start);
                            String contactName = resp.getString((short) 2).substring(start, end);
                            groupMenu.addItem(74, contactName, (byte) 1, null, 3, isPrivate, null);
                            for (int idx = 0; idx < memberVec.size(); idx++) {
                                if (contactName.equals(memberVec.elementAt(idx).toString())) {
                                    groupMenu.addBadge(groupMenu.size() - 1, 73, contactName, (byte) 1, null, 2, null,
                                        isPrivate);
                                    break;
                                }
                            }
                            for (int idx = 0; idx < adminVec.size(); idx++) {
                                if (contactName.equals(adminVec.elementAt(idx).toString())) {
                                    groupMenu.addBadge(groupMenu.size() - 1, 72, contactName, (byte) 1, null, 1, null,
                                        isPrivate);
                                    break;
                                }
                            }
                        }
                        groupMenu.layout();
                        // An empty list shows text 210 instead of an empty popup.
                        if (groupMenu.size() > 0) {
                            canvas.popups.addElement(groupMenu);
                        } else {
                            canvas.showMessage(StringTable.text(210), Settings.returnScreen,
                                StringTable.text(113), Settings.currentScreen, 2);
                        }
                        responseReceived = true;
                        notify();
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;
                    }

                    // Type 750 opens a chat. Only a pending 751 with a matching id opens it
                    // without field 2 and ends the wait.
                    case 750:
                        if (pending != null) {
                            if (pending.type == 751 && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                                canvas.hideProgress();
                                dispatcher.openChat(resp.getString((short) 1), null);
                                responseReceived = true;
                                notify();
                            } else {
                                dispatcher.openChat(resp.getString((short) 1), resp.getString((short) 2));
                            }
                        } else {
                            dispatcher.openChat(resp.getString((short) 1), resp.getString((short) 2));
                        }
                        canvas.refreshScreen();
                        break;

                    // Type 804 keeps the recipient; a message in field 2 asks for confirmation on
                    // screen 28, otherwise the page opens directly.
                    case 804:
                        Settings.pendingRecipient = resp.getString((short) 1);
                        if (resp.getString((short) 2) != null) {
                            canvas.showMessage(resp.getString((short) 2), 28, StringTable.text(71),
                                Settings.currentScreen, 3);
                        } else {
                            canvas.openPage(Settings.pendingRecipient);
                        }
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                            canvas.hideProgress();
                            responseReceived = true;
                            notify();
                        }
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    // Type 806 replaces all popups with a dialog on screen 53 and keeps field 2 in
                    // Settings.dialogData.
                    case 806:
                        canvas.popups.removeAllElements();
                        canvas.form = new AlertScreen(StringTable.text(23), 53, resp.getString((short) 1));
                        Settings.dialogData = resp.getString((short) 2);
                        Settings.currentScreen = 53;
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    case 902:
                        Settings.tickerText = resp.getString((short) 1);
                        canvas.invalidate(2);
                        break;

                    // Type 906 describes the selected service and is kept in canvas.servicePacket
                    // for sendAckPacket. An unlinked service opens a form on screen 22, and a
                    // linked one adds the service menu as a popup.
                    case 906:
                        if (pending != null && (resp.getId() == pending.getId() || resp.getId() <= 0)) {
                            canvas.hideProgress();
                            canvas.servicePacket = resp;
                            if (canvas.selectedService == 85) {
                                if (!Settings.firstServiceLinked) {
                                    canvas.form = new AlertScreen(StringTable.text(196), 22, StringTable.text(195));
                                    Settings.currentScreen = 22;
                                    canvas.refreshScreen();
                                } else {
                                    canvas.popups.addElement(canvas.buildServiceMenu());
                                }
                            } else if (canvas.selectedService == 86) {
                                if (!Settings.secondServiceLinked) {
                                    canvas.form = new AlertScreen(StringTable.text(332), 22, StringTable.text(331));
                                    Settings.currentScreen = 22;
                                    canvas.refreshScreen();
                                } else {
                                    canvas.popups.addElement(canvas.buildServiceMenu());
                                }
                            } else if (canvas.selectedService == 88) {
                                if (!Settings.fourthServiceLinked) {
                                    canvas.form = new AlertScreen(StringTable.text(18), 22, StringTable.text(17));
                                    Settings.currentScreen = 22;
                                    canvas.refreshScreen();
                                } else {
                                    canvas.popups.addElement(canvas.buildServiceMenu());
                                }
                            } else if (canvas.selectedService == 87) {
                                if (!Settings.thirdServiceLinked) {
                                    canvas.form = new AlertScreen(StringTable.text(137), 22, StringTable.text(136));
                                    Settings.currentScreen = 22;
                                    canvas.refreshScreen();
                                } else {
                                    canvas.popups.addElement(canvas.buildServiceMenu());
                                }
                            }
                            responseReceived = true;
                            notify();
                            canvas.invalidate(Integer.MAX_VALUE);
                        }
                        break;

                    // Type 911 appends an entry to the category list 1 to 11 named by field 1, and
                    // other values are dropped. Fields 2, 3 and 4 must be present.
                    case 911: {
                        int category = resp.getInt((short) 1);
                        ChatMessage entry = new ChatMessage(-1,
                            resp.getString((short) 3).toString(),
                            (byte) 1, null,
                            resp.getInt((short) 2).intValue(),
                            resp.getString((short) 4).toString(), false);
                        switch (category) {
                            case 1:
                                Settings.categoryList1.addElement(entry);
                                break;
                            case 2:
                                Settings.categoryList2.addElement(entry);
                                break;
                            case 3:
                                Settings.categoryList3.addElement(entry);
                                break;
                            case 4:
                                Settings.categoryList4.addElement(entry);
                                break;
                            case 5:
                                Settings.categoryList5.addElement(entry);
                                break;
                            case 6:
                                Settings.categoryList6.addElement(entry);
                                break;
                            case 7:
                                Settings.categoryList7.addElement(entry);
                                break;
                            case 8:
                                Settings.categoryList8.addElement(entry);
                                break;
                            case 9:
                                Settings.categoryList9.addElement(entry);
                                break;
                            case 10:
                                Settings.categoryList10.addElement(entry);
                                break;
                            case 11:
                                Settings.categoryList11.addElement(entry);
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    // Type 914 stores avatar data under the lock shared with the placeholder path
                    // and ends the wait.
                    case 914:
                        synchronized (AvatarCache.lock) {
                            AvatarCache.store(resp.getString((short) 1), resp.getString((short) 2),
                                resp.getString((short) 3), resp.getBytes((short) 4));
                            canvas.refreshAvatars();
                        }
                        responseReceived = true;
                        notify();
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    case 915:
                        AvatarCache.reload();
                        break;

                    case 916:
                        Settings.putSetting(resp.getString((short) 1), resp.getString((short) 2));
                        break;

                    case 918:
                        canvas.openUrl(resp.getString((short) 1).toString(), null,
                            resp.getByte((short) 2).byteValue() == 1);
                        break;

                    // Type 920 is a server command: 1 shows tab 0, 2 reloads the configuration and
                    // dependent state, 3 reloads avatars, 4 switches to en-US and queues type 300,
                    // and 5 restarts the canvas.
                    case 920:
                        switch (resp.getInt((short) 1)) {
                            case 1:
                                canvas.dispatcher.showTab(0);
                                break;
                            case 2:
                                Settings.configuration = Settings.loadConfiguration(true);
                                StringTable.reload();
                                ContactList.reset();
                                Dispatcher.reset();
                                Settings.resourceCache.clear();
                                break;
                            case 3:
                                AvatarCache.reload();
                                break;
                            case 4:
                                Settings.language = "en-US";
                                Settings.languageData = Settings.loadLanguage("en-US");
                                Settings.saveLanguage(Settings.language);
                                canvas.refreshScreen();
                                canvas.popScreen();
                                canvas.showStatus(StringTable.text(172));
                                sendEmpty((short) 300);
                                break;
                            case 5:
                                canvas.refreshScreen();
                                canvas.popScreen();
                                canvas.restart();
                                break;
                            default:
                                break;
                        }
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;

                    // Type 1000 persists a new configuration, then swaps it in and rebuilds
                    // strings, contacts, tabs and the resource cache as one step under
                    // Settings.configurationLock.
                    case 1000: {
                        Settings.storeConfiguration(resp);
                        synchronized (Settings.configurationLock) {
                            Settings.configuration = resp;
                            StringTable.reload();
                            ContactList.reset();
                            Dispatcher.reset();
                            Settings.resourceCache.clear();
                        }
                        canvas.invalidate(Integer.MAX_VALUE);
                        break;
                    }

                    default:
                        break;
                }
            }
            return;
        }
        // A null batch for a pending request means no answer arrived; texts 261 and 310 are shown
        // with mode 21.
        if (pending != null) {
            canvas.hideProgress();
            canvas.showMessage(StringTable.text(261) + StringTable.text(310), Settings.returnScreen,
                StringTable.text(113), Settings.currentScreen, 21);
        }
    }

    /**
     * Reports the failure (text 261 alone on screens 49 and 15, otherwise texts 309 and 262 with
     * the error), drops the connection, restores the mode from setting 10, resets an open session
     * and rewinds connectAttempt so the next connect starts from the saved settings.
     */
    public final void handleError(String errorMsg) {
        canvas.hideProgress();
        if (Settings.currentScreen == 49 || Settings.currentScreen == 15) {
            canvas.showMessage(StringTable.text(261), Settings.returnScreen,
                StringTable.text(113), Settings.currentScreen, 2);
        } else {
            canvas.showMessage(StringTable.text(309) + StringTable.text(262) + errorMsg,
                Settings.returnScreen, StringTable.text(113), Settings.currentScreen, 2);
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
            ClientState.connectionMode = Settings.readIntSetting(10);
        }
        if (sessionStarted) {
            loggedIn = false;
            sessionStarted = false;
            resetSession();
        }
        canvas.onDisconnected();
        connectAttempt = 1;
        canvas.invalidate(Integer.MAX_VALUE);
    }

    /**
     * Rebuilds the per-session UI objects under this object's lock: a new dispatcher and avatar
     * cache, each started as a thread, a new screen controller and chat menu, and an empty
     * ChatRegistry. It drops savedPacket and shows the login form on screen 15, prefilled when
     * setting 1 is 1.
     */
    private void resetSession() {
        synchronized (this) {
            ContactList.clear();
            canvas.dispatcher = new Dispatcher(canvas, canvas.screen);
            canvas.dispatcher.start();
            canvas.screenController = new ScreenController(canvas);
            canvas.avatarCache = new AvatarCache(canvas);
            canvas.avatarCache.start();
            canvas.chatMenu = new ChatMenu();
            savedPacket = null;
            canvas.refreshScreen();
            ChatRegistry.entries = new Vector();
            Settings.currentScreen = 15;
            canvas.form = new AlertScreen(StringTable.text(173), Settings.currentScreen, null);
            loadCredentials();
            canvas.form.setCredentials(
                Settings.readIntSetting(1) == 1 ? credentials[0] : null,
                Settings.readIntSetting(1) == 1 ? credentials[1] : null);
        }
    }

    /**
     * Checks only the head of the queue, under its lock, and reports whether it is an image
     * request (type 999); an empty queue gives false.
     */
    public final boolean hasPendingQuery(short type) {
        synchronized (pendingPackets) {
            Enumeration e = pendingPackets.elements();
            return e.hasMoreElements() &&
                ((Packet2) e.nextElement()).type == 999;
        }
    }

    /**
     * Loops forever: updates two screen timers, takes the next packet or builds a keep-alive,
     * ensures a connection, sends, then waits for or handles the reply. Every pass that sends ends
     * by advancing requestId.
     */
    public final void run() {
        // lastCommandTime marks the last send that counts for the keep-alive; requestId feeds the
        // id stamped on each packet.
        long lastCommandTime = 0L;
        short requestId = 0;

        while (true) {
            // A pending reset is applied five seconds after it is first seen, returning to screen
            // 10. It and the notification timer share Settings.timerStart, which is set on the
            // first pass while it is 0.
            if (Settings.resetPending) {
                if (Settings.timerStart == 0L) {
                    Settings.timerStart = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - Settings.timerStart > 5000L) {
                    Settings.currentScreen = 10;
                    Settings.popupText = null;
                    Settings.returnScreen = 0;
                    canvas.showScreen(3);
                    Settings.resetPending = false;
                    canvas.popScreen();
                    canvas.restoreScreen();
                    canvas.invalidate(Integer.MAX_VALUE);
                }
            }

            // A shown notification is removed from the head after notificationSeconds, so 4
            // seconds means a limit of 4000 ms.
            if (Settings.notificationShown) {
                if (Settings.timerStart == 0L) {
                    Settings.timerStart = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - Settings.timerStart > Settings.notificationSeconds * 1000) {
                    Settings.notificationShown = false;
                    if (Settings.notifications.size() > 0) {
                        Settings.notifications.removeElementAt(0);
                    }
                    canvas.invalidate(Integer.MAX_VALUE);
                }
            }

            synchronized (pendingPackets) {
                if (pendingPackets.isEmpty()) {
                    // When idle and logged in, a keep-alive is sent in socket mode
                    if (loggedIn && System.currentTimeMillis() - lastCommandTime
                            > (ClientState.connectionMode == ClientState.fallbackMode ? 5000 : 60000)) {
                        if (ClientState.connectionMode == ClientState.fallbackMode) {
                            currentPacket = null;
                        } else if (ClientState.connectionMode == ClientState.socketMode) {
                            currentPacket = new Packet2((short) 2);
                            // Ids run from 1 to 32767: requestId 0 gives 1, and 32767 gives 1
                            // again. Once the short counter wraps negative, ids of zero or below
                            // are stamped.
                            currentPacket.setId((short) (requestId % 32767 + 1));
                        }
                    } else {
                        // Otherwise wait up to a second, or until enqueue notifies, and start over
                        // so the timers are checked again.
                        try {
                            pendingPackets.wait(1000);
                        } catch (Exception ex) {
                        }
                        continue;
                    }
                } else {
                    // The head is stamped and then removed while this block holds the queue lock,
                    // so enqueue cannot interleave.
                    currentPacket = (Packet2) pendingPackets.firstElement();
                    currentPacket.setId((short) (requestId % 32767 + 1));
                    pendingPackets.removeElementAt(0);
                }
            }

            responseReceived = false;

            try {
                // If connect fails, screen 13 gives up at once; elsewhere the loop waits
                // retryDelay seconds between up to retryCount tries, and enqueue can wake it
                // early. Example: count 3 and delay 10 give three tries about ten seconds apart,
                // then text 265 is thrown. A success restores the count to 3.
                if (!connect()) {
                    if (Settings.currentScreen == 13) {
                        throw new Exception(StringTable.text(264));
                    }
                    while (Settings.retryCount > 0) {
                        try {
                            synchronized (pendingPackets) {
                                pendingPackets.wait(Settings.retryDelay * 1000);
                            }
                        } catch (Exception ex) {
                        }
                        if (connect()) {
                            Settings.retryCount = 3;
                            break;
                        }
                        Settings.retryCount--;
                    }
                    if (Settings.retryCount == 0) {
                        throw new Exception(StringTable.text(265));
                    }
                }

                // Holding this object's lock keeps handleResponses from running for another reply
                // while the request is sent; wait releases it.
                synchronized (this) {
                    Packet2[] responses = null;
                    // Image requests go through fetchImage, all others through sendRequest.
                    if (currentPacket != null && currentPacket.type == 999) {
                        responses = connection.fetchImage(currentPacket);
                    } else {
                        responses = connection.sendRequest(currentPacket);
                    }
                    // Only polls and ordinary requests move the keep-alive clock; 998 and 999 do
                    // not.
                    if (currentPacket == null ||
                            (currentPacket.type != 999 && currentPacket.type != 998)) {
                        lastCommandTime = System.currentTimeMillis();
                    }

                    // In socket mode a null result means the answer arrives separately: wait up to
                    // 90 seconds for the contact list (400) or 60 for others, until
                    // handleResponses or wake notifies.
                    if (ClientState.connectionMode == ClientState.socketMode && responses == null) {
                        try {
                            if (currentPacket.type == 400) {
                                wait(90000);
                            } else {
                                wait(60000);
                            }
                        } catch (Exception ex) {
                        }

                        if (!responseReceived) {
                            // Timed out on screen 49 or 54: the connection is dropped and the same
                            // packet re-queued with connectAttempt moved to 2, then 3, so connect
                            // tries the other port and then fallback mode. Elsewhere a timeout
                            // becomes a synthetic 301 with text 263 and the request type.
                            if (Settings.currentScreen == 49 || Settings.currentScreen == 54) {
                                if (connectAttempt == 1) {
                                    connection.disconnect();
                                    connection = null;
                                    connectAttempt = 2;
                                    enqueue(currentPacket);
                                } else if (connectAttempt == 2) {
                                    connection.disconnect();
                                    connection = null;
                                    connectAttempt = 3;
                                    enqueue(currentPacket);
                                }
                                responseReceived = true;
                                notify();
                            } else {
                                Packet2 errPkt = new Packet2((short) 301);
                                errPkt.add(new PacketField((short) 1,
                                    StringTable.text(263) + currentPacket.type));
                                try {
                                    handleResponses(new Packet2[]{errPkt});
                                } catch (Exception e) {
                                    handleError(e.getMessage());
                                }
                            }
                        }
                    } else if (ClientState.connectionMode == ClientState.fallbackMode
                            || currentPacket.type == 999
                            || currentPacket.type == 998) {
                        try {
                            handleResponses(responses);
                        } catch (Exception e) {
                            handleError(e.getMessage());
                        }
                    } else if (sessionStarted) {
                        Packet2 errPkt = new Packet2((short) 301);
                        errPkt.add(new PacketField((short) 1,
                            StringTable.text(263) + currentPacket.type));
                        try {
                            handleResponses(new Packet2[]{errPkt});
                        } catch (Exception e) {
                            handleError(e.getMessage());
                        }
                    } else if (Settings.currentScreen != 13) {
                        if (connectAttempt == 1) {
                            connection.disconnect();
                            connection = null;
                            connectAttempt = 2;
                            enqueue(currentPacket);
                        } else if ((Settings.currentScreen == 49 || Settings.currentScreen == 54) && connectAttempt == 2) {
                            connection.disconnect();
                            connection = null;
                            connectAttempt = 3;
                            enqueue(currentPacket);
                        }
                        responseReceived = true;
                        notify();
                    } else {
                        Packet2 errPkt = new Packet2((short) 301);
                        errPkt.add(new PacketField((short) 1,
                            StringTable.text(264) + currentPacket.type));
                        try {
                            handleResponses(new Packet2[]{errPkt});
                        } catch (Exception e) {
                            handleError(e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Packet2 errPkt = new Packet2((short) 0);
                errPkt.add(new PacketField((short) 2, e.getMessage()));
                try {
                    handleResponses(new Packet2[]{errPkt});
                } catch (Exception e2) {
                    handleError(e.getMessage());
                }
            }

            // Advanced once per request, including re-queued retries; idle waits skip it through
            // continue.
            requestId++;
        }
    }

    /**
     * Repeats the static initializer's assignments, putting back the connection sequence, gateway
     * defaults and an empty credentials array without reloading the class; savedPacket is left as
     * it is.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.quavovia.Roshan.p");
        credentials = new String[2];
        sessionStarted = false;
        readStore = null;
        writeStore = null;
        credentialsValid = true;
        recordReader = null;
        recordBuffer = null;
        recordWriter = null;
        receivedContact = null;
        currentContact = null;
        connectAttempt = 1;
        mmscUrl = "http://mmsc.relay.example@gateway.example/";
        gatewayHost = "gateway.example";
        gatewayPort = "25";
        receivedContactCount = 0;
    }

    /**
     * Releases every static reference. Afterwards credentials is null until loadCredentials or
     * staticClinitSuperClone allocates a new array, and connectAttempt is 0, which connect handles
     * like a third attempt by switching to fallback mode.
     */
    public static void staticSuperCleaningRoutine() {
        credentials = null;
        sessionStarted = false;
        readStore = null;
        writeStore = null;
        credentialsValid = false;
        recordReader = null;
        recordBuffer = null;
        recordWriter = null;
        receivedContact = null;
        currentContact = null;
        connectAttempt = 0;
        savedPacket = null;
        mmscUrl = null;
        gatewayHost = null;
        gatewayPort = null;
        receivedContactCount = 0;
    }

}
