/*
 * Runs a background thread that sends queued request packets to a gateway and dispatches each
 * response, by packet type, into shared client, contact store, message sender and DeviceInfo
 * state. The send methods only build a Packet3 and append it to the pending queue. run takes the
 * head of the queue, stamps a sequence number, makes sure a connection exists through
 * connectGateway, sends the packet, and then either passes the responses to handleResponses or
 * waits on this object until handleResponses or signalResponse sets responseReady. The packet
 * being sent is kept in currentRequest, so replies can be matched to it by sequence number and
 * read according to its type. Connection failures step through host and port choices and fall back
 * to http mode. Login, credential storage in a record store and session reset share static state
 * with the rest of the client.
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

import unnamed.Alert;
import unnamed.AppState;
import unnamed.ChatMessage;
import unnamed.ChatSession;
import unnamed.ChoiceItem;
import unnamed.Contact;
import unnamed.ContactStore;
import unnamed.Fetcher;
import unnamed.FormBuilder;
import unnamed.FormItem;
import unnamed.ImageCache;
import unnamed.MenuItem;
import unnamed.MessageSender;
import unnamed.Packet3;
import unnamed.PacketField2;
import unnamed.PendingEvent;
import unnamed.ScreenStack;

/**
 * Manages the connection with the gateway.
 * <br>
 * All network communication is initiated from this thread. A
 * thread-safe packet queue is maintained and processed by this thread,
 * while the client provides packets through the send methods, and
 * optionally waits for synchronization via wait() and notify().
 */
public final class GatewayThread extends Thread 
{
    static {
        // Reports this class as loaded to MultiME, using the same key that the record-store calls
        // below pass. staticClinitSuperClone repeats this call when the static state is set up
        // again.
        MultiME.classLoaded("com.quavovia.Roshan.bf");
    }

    /** Queue for requests to be processed. */
    private Vector pending = new Vector();
    /** Connection handling transfer of outbound packets. */
    public NetworkThread connection;
    /** Client using this thread. */
    private DeviceInfo client;
    /** The message sender. */
    private MessageSender sender;
    /** Connection state. */
    private ConnectionState gatewayMode;
    /** Client contact storage. */
    private ContactStore roster;
    /**
     * Currently active request. This is marked when dequeued, so that 
     * the processing method "handleResponses" has a reference to the 
     * corresponding request.
     */
    private Packet3 currentRequest = null;
    /** Indicates whether a response has been processed. */
    private boolean responseReady = false;
    /** Indicates whether keep-alive packets should be sent. */
    public boolean keepAlive = false;
    /** Login state. */
    public static boolean loggedIn = false;
    /** Current persistent storage opened for reading. */
    private static RecordStore readStore = null;
    /** Current persistent storage opened for writing. */
    private static RecordStore writeStore = null;
    /** Array of stored credentials. */
    public static String[] credentials = new String[2];
    /** Whether stored credentials were loaded. */
    private static boolean credentialsValid = true;
    /* 
     * Shared I/O helpers.
     */
    private static DataInputStream reader = null;
    /**
     * Scratch buffer and data stream for saveCredentials. The two UTF strings are written through
     * writer into buffer, and the bytes of buffer become the single record of the store. Neither
     * holds data that other methods read between calls.
     */
    private static ByteArrayOutputStream buffer = null;
    private static DataOutputStream writer = null;
    /**
     * Contact built from a type 402 response. It is rebuilt for every such packet and then added
     * to the roster. Because the field is static, the last contact built stays reachable after the
     * switch ends.
     */
    private static Contact pendingContact = null;
    /**
     * Holds the current contact while a successful 411 reply removes it, sets its attribute 54
     * from the request's category, and adds and stores it again.
     */
    private static Contact selectedContact = null;

    /** Gateway connection settings. */
    public static String mmscUrl = "http://mmsc.example@gateway.example/";
    /**
     * Host and port that connectGateway tries. Attempt 1 replaces them with settings 1 and 2 when
     * setting 1 is present, and attempt 2 swaps the port between "25" and "9119". A successful
     * type 3 or 201 reply saves the pair back into settings 1 and 2. Type 3 then also restores
     * these defaults.
     */
    public static String gatewayHost = "gateway.example"; 
    public static String gatewayPort = "25";

    /**
     * Incremented once for each type 402 contact packet. Both static routines set it back to zero.
     */
    private static int retryCount = 0;

    /**
     * Creates the queue.
     * 
     * @param client the parent client that uses this thread
     * @param gatewayMode instance of ConnectionState
     * @param roster instance of contact store
     * @param sender instance of message sender
     */
    public GatewayThread(final DeviceInfo client, final ConnectionState gatewayMode, final ContactStore roster, final MessageSender sender)
    {
        // The constructor only stores its collaborators. No connection is made until run takes the
        // first packet from the queue or a keep-alive falls due.
        this.client = client;
        this.gatewayMode = gatewayMode;
        this.sender = sender;
        this.roster = roster;
    }
    
    /**
     * Position in the connection fallback sequence. Value 1 uses the saved or default host and
     * port, and 2 uses the alternate port. Any other value makes the next connectGateway switch to
     * http mode and reset the counter to 1. run raises it to 2 or 3 when a request goes
     * unanswered. Successful type 3 and 201 replies, login errors and onConnectionError set it
     * back to 1.
     */
    private static int gatewayAttempt = 1;
    /**
     * Sets up the socket connection with the gateway, alternating the 
     * port between attempts. If already up, nothing happens.
     */
    private boolean connectGateway()
    {
        // The NetworkThread is created lazily and kept across calls. The failure paths below
        // replace it with a fresh one or set it to null, so this check also rebuilds it on the
        // call after a failed attempt.
        if (connection == null) {
            connection = new NetworkThread(this);
        }
        
        // Work is needed only in socket mode with a connection that is not connected. In http
        // mode, or when already connected, the method returns true straight away. A true result
        // therefore means ready to send, not that a socket is open.
        if (ConnectionState.mode == ConnectionState.socketMode && !connection.isConnected()) {
            // No retries allowed in this state
            if (DeviceInfo.state == 13)
            {
                // In state 13 exactly one attempt is made with the current host and port. On
                // failure the connection is dropped and false is returned, which makes run throw
                // with string 264 instead of entering its reconnect loop.
                try
                {
                    connection.connect(gatewayHost, gatewayPort);
                } 
                catch (Exception e)
                {
                    connection.disconnect();
                    connection = null;
                    return false;
                }
            }
            else
            {
                // Attempt 1 takes host and port from settings 1 and 2. When setting 1 is missing,
                // both fall back to the defaults, so a saved port is ignored if no host is saved.
                if (gatewayAttempt == 1) { 
                    if (DeviceInfo.getSetting(1) == null) {
                        gatewayHost = "gateway.example";
                        gatewayPort = "25";
                    } else {
                        gatewayHost = DeviceInfo.getSetting(1);
                        gatewayPort = DeviceInfo.getSetting(2);
                    }
                }
                else if (gatewayAttempt == 2) 
                {
                    // Attempt 2 keeps the host and moves to the other port. If setting 2 is "9119"
                    // it tries "25", otherwise "9119". For example, a saved port of "25" leads to
                    // "9119".
                    if (DeviceInfo.getSetting(2) != null && DeviceInfo.getSetting(2).compareTo("9119") == 0) {
                        gatewayPort = "25";
                    }
                    else {
                        gatewayPort = "9119";
                    }
                }
                else {
                    // Any later attempt gives up on sockets. The counter restarts at 1, the mode
                    // switches to http, a fresh NetworkThread is created without connecting, and
                    // true lets run send over http.
                    gatewayAttempt = 1;
                    ConnectionState.mode = ConnectionState.httpMode;
                    connection = new NetworkThread(this); 
                    return true;
                }
                
                // Connects with the chosen pair. On failure, a new NetworkThread replaces the
                // failed one before the fallback below uses it.
                try {
                    connection.connect(gatewayHost, gatewayPort);
                } catch (Exception e) {
                    connection.disconnect();
                    connection = null;
                    connection = new NetworkThread(this);
                    
                    // A failure on attempt 1 retries at once on the other port within the same
                    // call and records attempt 2. Later calls therefore continue from the attempt
                    // 2 logic, even if this retry succeeds.
                    if (gatewayAttempt == 1) {
                        gatewayAttempt = 2;
                        if (gatewayPort.compareTo("9119") == 0) {
                            gatewayPort = "25";
                        }
                        else {
                            gatewayPort = "9119";
                        }
                        try {
                            connection.connect(gatewayHost, gatewayPort);
                        }
                        catch (Exception e1) {
                            connection.disconnect();
                            connection = null;
                            
                            // When the second port also fails, states 49 and 54 fall back to http
                            // mode and report success. Any other state returns false and leaves
                            // connection null. The next call then starts again with a new
                            // NetworkThread, but gatewayAttempt stays at 2.
                            if (DeviceInfo.state != 49 &&
                                    DeviceInfo.state != 54) {
                                return false;
                            }
                            ConnectionState.mode = ConnectionState.httpMode;
                            connection = new NetworkThread(this);
                            return true;
                        }
                    }
                    else if (gatewayAttempt == 2) {
                        // A failure on attempt 2 resets the counter and switches to http mode.
                        // Execution then falls through to return true, so the caller sends over
                        // http.
                        gatewayAttempt = 1;
                        connection.disconnect();
                        connection = null;
                        
                        ConnectionState.mode = ConnectionState.httpMode;
                        connection = new NetworkThread(this);
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Adds to the processing queue.
     * @param packet the packet to process
     */
    private void enqueue(final Packet3 packet)
    {
        // The queue Vector is also the monitor. Appending and notifying under its lock wakes run
        // from its one-second poll or from its reconnect delay, because both wait on this same
        // object.
        synchronized(pending) {
            pending.addElement(packet);
            pending.notify();
        }
    }
    
    /**
     * Loads the record store containing the stored username and 
     * password strings. These strings will be stored at index 0 and 1, 
     * respectively.
     */
    public static boolean loadCredentials()
    {
        // Every call starts from a fresh array and resets the flag. A failed load therefore never
        // keeps values from an earlier call.
        readStore = null;
        credentialsValid = true;
        credentials = new String[2];
        reader = null;
        try {
            // Opens record store "29" without creating it. A missing store, a missing record 1 or
            // a record that is too short throws, which clears credentialsValid.
            readStore = MultiME.openRecordStore(
                "29", false, "com.quavovia.Roshan.bf");
            reader = new DataInputStream(
                new ByteArrayInputStream(readStore.getRecord(1)));
            // Record 1 holds two modified-UTF strings in order: the username goes to index 0 and
            // the password to index 1. This matches the order in which saveCredentials writes
            // them.
            credentials[0] = reader.readUTF();
            credentials[1] = reader.readUTF();
            reader.close();
        } catch (Exception e) {
            // No records, no credentials set for automatic login.
            credentialsValid = false;
        } finally {
            // The store is closed on every path. When opening failed, readStore is still null here
            // and that null is what closeStore receives.
            DeviceInfo.closeStore(readStore);
        }
        
        // The result is true only when both strings were read. A failure after the username leaves
        // index 0 filled and index 1 null, so callers must check the return value rather than the
        // array.
        if (credentials[0] == null ||
            credentials[1] == null) {
            credentialsValid = false;
        }
        
        return credentialsValid;
    }
    
    /**
     * Saves the username and password, replacing the record store if 
     * it exists.
     */
    public static void saveCredentials(final String username, 
        final String password)
    {
        writeStore = null;
        
        // Deleting the store first means the new store holds exactly one record. In a fresh MIDP
        // record store the first record gets ID 1, which is the ID loadCredentials reads.
        try {
            MultiME.deleteRecordStore(
                "29", "com.quavovia.Roshan.bf");    
        } catch (Exception e) {
            // The store may not exist yet.
        }
        
        try {
            writeStore = MultiME.openRecordStore(
                "29", true, "com.quavovia.Roshan.bf");
            // writeUTF throws on a null username or password. That, like any store error, is
            // swallowed by the empty catch after the old store has already been deleted.
            buffer = new ByteArrayOutputStream();
            writer = new DataOutputStream(buffer);
            writer.writeUTF(username);
            writer.writeUTF(password);
            writer.close();
            // The whole buffer becomes one record. This method writes only to the store; the
            // static credentials array changes only when loadCredentials runs.
            writeStore.addRecord(buffer.toByteArray(), 0, buffer.size());
            buffer.close();
        } catch (Exception e) {
        } finally {
            DeviceInfo.closeStore(writeStore);
        }
    }
    
    /**
     * Drops a packet with one String field into the processing queue.
     * @param cmd the packet command ID
     * @param field the String field
     */
    public final void sendCommand(final short cmd, final String field)
    {
        // Like every send method, this only builds the packet and queues it. Nothing is sent until
        // run takes it from the queue, so the call returns before any reply and never touches the
        // network.
        Packet3 packet = new Packet3(cmd);
        packet.addField(new PacketField2((short)1, field));
        enqueue(packet);
    }
    
    /**
     * Builds a type 998 packet with the string in field 1 and, when given, the second string in
     * field 2. A successful reply to type 998 sets DeviceInfo.commandAck to 1. run does not count
     * these requests as keep-alive traffic.
     */
    public final void sendCommandWithParam(final short cmd, final String str, final String param)
    {
        Packet3 packet = new Packet3((short) 998);
        packet.addField(new PacketField2((short)1, str));
        if (param != null) {
            packet.addField(new PacketField2((short)2, param));
        }
        enqueue(packet);
    }
    
    /**
     * Drops an attachment packet into the processing queue.
     */
    public final void sendAttachment(final short cmd, final byte[] data, 
        final short len, final byte extension)
    {
        // Builds a type 504 packet. Field 1 is fixed at 1, field 2 holds the data, field 4 holds
        // the length unless it is -1, and field 5 holds the extension byte. On success, a URL in
        // the reply's field 1 is opened. Otherwise an extension of 0 opens serviceUrl1, first
        // requesting it through sendStatus when it is still unknown.
        Packet3 packet = new Packet3((short)504);
        packet.addField(new PacketField2((short)1, (short) 1));
        packet.addField(new PacketField2((short)2, data));
        if (len != -1) {
            packet.addField(new PacketField2((short)4, len));
        }
        packet.addField(new PacketField2((short)5, extension));
        enqueue(packet);
    }
    
    /**
     * Drops a packet with the status packet type into the processing queue. 
     * @param status the set status enum
     * @param message the status message
     */
    public final void sendStatus(final byte status, final String message)
    {
        // Type 910 carries the status in field 1. handleResponses uses that value, 1 to 16, to
        // choose which DeviceInfo.serviceUrl slot stores the returned URL before it is opened.
        Packet3 packet = new Packet3((short) 910);
        packet.addField(new PacketField2((short)1, status));
        enqueue(packet);
    }

    /**
     * Drops a packet with the status packet type into the processing 
     * queue, with the message if given.
     * @param status the set status enum
     * @param message the status message
     * @param useCurrent unused
     */
    public final void sendStatusWithMessage(final byte status, 
        final String message, final boolean useCurrent) 
    {
        // Field 3 carries the message when one is given. For status 1 and 2, the success handler
        // appends it to the returned URL.
        Packet3 packet = new Packet3((short) 910);
        packet.addField(new PacketField2((short)1, status));

        if (message != null) {
            packet.addField(new PacketField2((short) 3, message));
        }
        
        enqueue(packet);
    }
       
    /** Drops a handshake packet into the processing queue. */
    public final void sendHandshake()
    {
        // Type 101 packet carrying the screen width and then the screen height, each added under
        // field tag 1.
        Packet3 packet = new Packet3((short) 101);
        packet.addField(new PacketField2((short)1, DeviceInfo.screenWidth));
        packet.addField(new PacketField2((short)1, DeviceInfo.screenHeight));
        enqueue(packet);
    }
    
    /**
     * Drops a packet intended for the image server into the 
     * processing queue.
     * @param id the identifier of the image
     * @param serverId id representing the server
     * @param transcoding whether or not the server needs to transcode the image
     */
    public final void sendRoutedRequest(final String id, final int serverId, 
        final boolean transcoding)
    {
        // Field 1 is the route that DeviceInfo.routeId derives from the id, field 2 is the server
        // id, and field 3 is 0 when transcoding is requested and 1 otherwise. The reply handler
        // reads field 3 back to choose between client.onImageReceived and DeviceInfo.storeImage.
        // run sends type 999 through connection.downloadImage instead of sendPacket.
        Packet3 packet = new Packet3((short) 999);
        packet.addField(new PacketField2((short)1, DeviceInfo.routeId(id)));
        packet.addField(new PacketField2((short)2, serverId));
        packet.addField(new PacketField2((short)3, transcoding ? 0 : 1));
        packet.addField(new PacketField2((short)4, id));
        enqueue(packet);
    }
    
    /**
     * Type 904 with the id in field 2. A successful reply sets state 15.
     */
    public final void sendSimpleRequest(final String id)
    {
        Packet3 packet = new Packet3((short) 904);
        packet.addField(new PacketField2((short)2, id));
        enqueue(packet);
    }
    
    /**
     * Type 417 with the id in field 1 and a fixed byte 2 in field 2. A successful reply sets state
     * 6 and resets the view.
     */
    public final void sendCategoryRequest(final String id, final boolean refresh)
    {
        Packet3 packet = new Packet3((short) 417);
        packet.addField(new PacketField2((short)1, id));
        packet.addField(new PacketField2((short)2, (byte) 2));
        enqueue(packet);
    }
    
    /** Drops a string field packet with its ID into the processing queue. */
    public final void sendTaggedRequest(final short tag, 
        final String type, final String field)
    {
        // The caller's tag becomes the packet type. field goes into field 1 and type into field 2,
        // the reverse of the parameter order.
        Packet3 packet = new Packet3(tag);
        packet.addField(new PacketField2((short)1, field));
        packet.addField(new PacketField2((short)2, type));
        enqueue(packet);
    }
    
    /** Drops an authentication packet, using the SIM ID if given, 
      * otherwise the phone number.
      */
    public final void sendAuthRequest(final String phoneNo, 
        final String basic, final String simId) 
    {
        Object authField = null;
        Packet3 authPacket;
        
        // A SIM id selects type 752; otherwise type 751 carries the phone number. Both put the
        // second argument in field 2. A matching type 750 reply to a 751 opens a chat session. A
        // 752 success sets state 6, and a 751 or 752 error resets the view before the alert.
        if (simId != null) {
            authPacket = new Packet3((short) 752);
            authPacket.addField(new PacketField2((short) 1, simId));
        } else {
            authPacket = new Packet3((short) 751);
            authPacket.addField(new PacketField2((short) 1, phoneNo));
        }

        authPacket.addField(new PacketField2((short)2, basic));
        enqueue(authPacket);
    }
    
    /**
     * Stores the credentials and drops a login packet into the 
     * processing queue. 
     */
    public final void sendLogin(final String alias, final String bundle)
    {
        // Purge old database
        if (credentials[0] != null &&
            !credentials[0].equals(alias)) {
            // Logging in with a different username wipes the locally stored contacts, so the
            // earlier account's roster is not reused. With no saved username, the contacts are
            // kept.
            ContactStore.purge();
        }
        
        // Only the record store is written here. The static credentials array keeps its old values
        // until loadCredentials runs, and the 201 challenge handler reads the password from that
        // array.
        saveCredentials(alias, bundle);
        
        // When no configuration is present, one is loaded and the strings, contact store, message
        // sender and cache are reset. This is the same sequence that command 2 of a type 920
        // packet runs.
        if (!DeviceInfo.hasConfig()) {
            DeviceInfo.config = DeviceInfo.loadConfig(true);
            Strings.reload();
            ContactStore.reset();
            MessageSender.reset();
            DeviceInfo.cache.clear();
        }
        
        // Type 200 login packet. An error reply to it ends keep-alives and drops the connection. A
        // matching type 201 reply carries the challenge, which is answered with a type 202 packet.
        Packet3 packet = new Packet3((short) 200);
        
        packet.addField(new PacketField2((short)1, (short) 1));
        
        packet.addField(new PacketField2((short)2, (byte) 2));
        
        // Version "major.minor" as major * 100 + minor
        int version = (Integer.parseInt(ConnectionState.version.substring(0, 
            ConnectionState.version.indexOf("."))) * 100) + 
        Integer.parseInt(ConnectionState.version.substring(
            ConnectionState.version.indexOf(".") + 1, ConnectionState.version.length()));
        // For example, a version of "2.15" gives 2 * 100 + 15 = 215. The string must contain a
        // dot; otherwise indexOf returns -1 and substring throws. The result is cast to short, so
        // it must stay below 32768.
        packet.addField(new PacketField2((short)3, (short) version));
                
        packet.addField(new PacketField2((short)5, alias));
        
        // Field 7 is "J2MEv" followed by the same version string, for example "J2MEv2.15".
        packet.addField(new PacketField2((short)7, new StringBuffer().append("J2MEv").append(
            ConnectionState.version).toString()));
        
        // The platform property is read once and cached in DeviceInfo.platform. A vendor substring
        // in the platform name sets a device flag in DeviceInfo to 1.
        if (DeviceInfo.platform == null) {
            try {
                DeviceInfo.platform = System.getProperty("microedition.platform");
            } catch (Exception e) {
            }
                        
            if (DeviceInfo.platform != null && DeviceInfo.platform.indexOf("Sony") != -1) {
                DeviceInfo.sonyEricsson = 1;
            }
        }
        
        // "Unknown" is sent when the property is unavailable, so field 8 is always present.
        packet.addField(new PacketField2((short)8, (DeviceInfo.platform != null)? 
            DeviceInfo.platform : "Unknown"));
        
        // When setting 13 is 1, field 9 is 99; any other value sends 1.
        if (DeviceInfo.getIntSetting(13) == 1) {
            packet.addField(new PacketField2((short)9, (byte) 99));
        } else {
            packet.addField(new PacketField2((short)9, (byte) 1));
        }
        
        packet.addField(new PacketField2((short)11, DeviceInfo.deviceCode));
        
        // Fields 12 and 13 report the usable area: width minus 6 and height minus the bottom
        // margin. For example, a 176 by 208 screen with a 20-pixel margin gives 170 by 188.
        packet.addField(new PacketField2((short)12, 
            (DeviceInfo.screenWidth - 6)));
        
        packet.addField(new PacketField2((short)13, 
            (DeviceInfo.screenHeight - DeviceInfo.bottomMargin)));
        
        packet.addField(new PacketField2((short)15, DeviceInfo.language));
        // Field 16 is integer field 1 of the configuration packet. The block above loads that
        // packet when hasConfig reports none.
        packet.addField(new PacketField2((short)16, DeviceInfo.config.getInteger((short) 1).intValue()));
        
        // A CellID system property, when the platform provides one, is passed in field 17.
        if (System.getProperty("CellID") != null) {
            packet.addField(new PacketField2((short)17, System.getProperty("CellID")));
        }
        
        enqueue(packet);
    }
    
    /**
     * Drops a media packet into the processing queue. 
     * @param srcId the first field
     * @param destId the second field
     * @param type the media type
     * @param codec the encoding codec used, 0 for none
     */
    public final void sendMediaRequest(final String srcId, final String destId, 
        final int type, final int codec)
    {
        Object mediaField = null;
        Packet3 mediaPacket;
        
        // Codec 0 selects type 805 with only the two ids. Any other codec selects type 800 and
        // adds the type and codec bytes. A successful 800 reply checks field 4 again: when the
        // type is 1, both ids are stored in DeviceInfo.mediaSource and mediaTarget.
        if (codec == 0) {
            mediaPacket = new Packet3((short) 805);
        } else {
            mediaPacket = new Packet3((short) 800);
            mediaPacket.addField(new PacketField2((short)4, (byte) type));
            mediaPacket.addField(new PacketField2((short)5, (byte) codec));
        }
        
        mediaPacket.addField(new PacketField2((short)1, srcId));
        mediaPacket.addField(new PacketField2((short)2, destId));
        enqueue(mediaPacket);
    }
    
    /**
     * Drops the profile details packet into the processing queue.
     */
    public final void sendProfileUpdate()
    {
        // Reuses the packet stored from the last successful type 906 reply and changes its type to
        // 907. Its fields go back to the gateway, including fields 15, 18, 21 and 24, which the
        // 907 success handler inspects. The object is changed in place, so client.profilePacket
        // must have been set by a 906 reply first.
        Packet3 packet = client.profilePacket;

        packet.type = 907;
        enqueue(packet);
    }
    
    public final void sendRequestWithFlags(final short tag, final int service, final int option, boolean refresh)
    {
        // Field 1 carries the service byte. Only type 206 adds the option in field 2 and a zero in
        // field 3. In profile mode 1, each reply to a 206 moves client.currentService one step
        // from 85 towards 89 and calls nextService.
        Packet3 packet = new Packet3(tag);
        packet.addField(new PacketField2((short)1, (byte) service));
        
        if (tag == 206) {
            packet.addField(new PacketField2((short)2, (byte) option));
            packet.addField(new PacketField2((short)3, (byte) 0));
        }
        enqueue(packet);
    }
    
    public final void sendGroupRequest(final String destId, final int id, final String name)
    {
        // Type 700, in which every part is optional. A null destId or name, or an id of -1, leaves
        // that field out. An error reply rebuilds the screen stack with two items and sets state
        // 55.
        Packet3 packet = new Packet3((short) 700);
        
        if (destId != null) {
            packet.addField(new PacketField2((short)1, destId));
        }
        
        if (id != -1) {
            packet.addField(new PacketField2((short)2, (byte) id));
        }
        
        if (name != null) {
            packet.addField(new PacketField2((short)3, name));
        }
        
        enqueue(packet);
    }
     
    public final void sendBuddyRequest(final String id, final boolean remove, final boolean properties, final int tag)
    {
        // Type 413. Field 1 is the id, field 2 is 1 to remove, field 3 is the tag unless it is -1,
        // and field 4 is 1 for properties. Success removes the oldest entry from
        // client.pendingRequests, the list that type 412 responses fill.
        Packet3 packet = new Packet3((short) 413);
        packet.addField(new PacketField2((short)1, id));
        packet.addField(new PacketField2((short)2, (remove)? (byte) 1 : (byte) 0 ));
        
        if (tag != -1) {
            packet.addField(new PacketField2((short)3, tag));
        }
        
        packet.addField(new PacketField2((short)4, (properties)? (byte) 1 : (byte) 0 ));
        enqueue(packet);
    }
    
    /**
     * Drops a packet with the registration packet type into the processing 
     * queue.
     */
    public final void sendRegistration(final String name, final String mobile, 
            final String pass, final String confirmpass, final String email)
    {
        // Type 103 with the five strings in fields 1 to 5. On success, fields 1 and 2 are saved as
        // credentials and loaded again. A later type 104 response shows fields 1 to 3 of this
        // request on a form.
        Packet3 packet = new Packet3((short) 103);
        packet.addField(new PacketField2((short)1, name));
        packet.addField(new PacketField2((short)2, mobile));
        packet.addField(new PacketField2((short)3, pass));
        packet.addField(new PacketField2((short)4, confirmpass));
        packet.addField(new PacketField2((short)5, email)); 
        enqueue(packet);
    }
    
    public final void sendIntRequest(final int parent)
    {
        // Type 7 packet with the integer in field 1.
        Packet3 packet = new Packet3((short) 7);
        packet.addField(new PacketField2((short)1, parent));
        enqueue(packet);
    }
    
    /**
     * Drops an empty packet with a certain command ID into the processing queue.
     * @param cmd the command ID
     */
    public final void sendEmptyRequest(final short cmd)
    {
        // Packet with no fields. Types 300 and 400 are sent this way from handleResponses. A reply
        // to a type 300 request triggers a full session reset and a new login.
        enqueue(new Packet3(cmd));
    }
    
    /**
     * Drops a packet with two numeric fields into the processing queue.
     * @param command the numeric byte
     * @param argument the numeric short
     */
    public final void sendByteShortRequest(final byte command, final short argument)
    {
        // Type 9 with the byte in field 1 and the short in field 2. Success removes the first
        // entry of DeviceInfo.pendingEvents.
        Packet3 packet = new Packet3((short) 9);
        packet.addField(new PacketField2((short)1, command));
        packet.addField(new PacketField2((short)2, argument));
        enqueue(packet);
    }
    
    public final void sendRequestWithCode(final String recipient, final String amount, 
        final byte type, int code)
    {
        // Type 900 with recipient, amount, type byte and integer code in fields 1 to 4. Success
        // shows the reply's field 1 in an alert.
        Packet3 packet = new Packet3((short) 900);
        packet.addField(new PacketField2((short)1, recipient));
        packet.addField(new PacketField2((short)2, amount));
        packet.addField(new PacketField2((short)3, type));
        packet.addField(new PacketField2((short)4, code));
        enqueue(packet);
    }
    
    /**
     * Drops a message packet into the processing queue.
     */
    public final void sendMessage(final short context, 
        final String sender, final int recipient, 
        final String message, final byte[] data,
        final short xml)
    {
        // Type 500. Field 1 is the context byte. Field 2 is the own name: loginName for context 2,
        // the saved username otherwise. Field 3 is a fixed 1, field 4 is the sender, field 5 is
        // the recipient unless it is -1, and field 6 is the xml short. Field 8 holds either the
        // text or the raw data. The error handler reads fields 1, 3, 4 and 5 back to place the
        // failure entry in the right conversation.
        Packet3 packet = new Packet3((short) 500);
        packet.addField(new PacketField2((short)1, (byte) context));
        packet.addField(new PacketField2((short)2, (context == 2)? 
            DeviceInfo.loginName : credentials[0]));
        packet.addField(new PacketField2((short)3, (byte) 1));
        packet.addField(new PacketField2((short)4, sender));
        
        if (recipient != -1) {
            packet.addField(new PacketField2((short)5, recipient));
        }

        packet.addField(new PacketField2((short)6, xml));

        if (data == null) {
            packet.addField(new PacketField2((short)8, message));
        } else {
            packet.addField(new PacketField2((short)8, data));
        }
        enqueue(packet);
    }
    
    public final void sendMessageTo(final short context, 
        final String sender, final String recipient, 
        final int offset, final byte[] data,
        final short xml)
    {
        // Same type 500 layout, but field 3 carries offset as a byte and there is no field 5.
        // Field 8 holds the recipient string when data is null. On error, an offset above 1 leads
        // the handler to the branch that passes field 3 and field 4 to addMessage.
        Packet3 packet = new Packet3((short) 500);
        packet.addField(new PacketField2((short)1, (byte) context));
        packet.addField(new PacketField2((short)2, credentials[0]));        
        packet.addField(new PacketField2((short)3, (byte) offset));
        packet.addField(new PacketField2((short)4, sender));
        packet.addField(new PacketField2((short)6, xml));

        if (data == null) {
            packet.addField(new PacketField2((short)8, recipient));
        } else {
            packet.addField(new PacketField2((short)8, data));
        }
        enqueue(packet);
    }
    
    /**
     * Drops a packet with one integer field into the processing queue.
     * @param cmd the packet command ID
     * @param field the integer field
     */
    public final void sendIntCommand(final short cmd, final int field)
    {
        // The packet type is chosen by the caller, with the integer in field 1. A type 6 reply
        // reads the request's field 1 as 1, 2, 4 or 5 to pick the info form and state.
        Packet3 packet = new Packet3(cmd);
        packet.addField(new PacketField2((short)1, field));
        enqueue(packet);
    }
       
    public final void sendAcknowledgement(final String sender)
    {
        // Type 408 with the sender in field 2. A matching type 401 reply adds the contact. In
        // states 23 and 52, it also refreshes the group chooser on the current form.
        Packet3 packet = new Packet3((short) 408);
        packet.addField(new PacketField2((short)2, sender));
        enqueue(packet);
    }
    
    public final void sendContactRequest(final String sender, final int tag)
    {
        // Type 410 with the tag in field 1 and the sender in field 2. Success removes the roster
        // entry named in field 2.
        Packet3 packet = new Packet3((short) 410);
        packet.addField(new PacketField2((short)1, tag));
        packet.addField(new PacketField2((short)2, sender));
        enqueue(packet);
    }
       
    public final void sendStatusCode(final int status)
    {
        // Type 600. On success, the same byte is copied into DeviceInfo.statusCode, or -1 is
        // stored when it is missing.
        Packet3 packet = new Packet3((short) 600);
        packet.addField(new PacketField2((short)1, (byte) status));
        enqueue(packet);
    }
    
    public final void sendAcceptRequest(final String sender)
    {
        // Success on type 601 or 602 only resets the view.
        Packet3 packet = new Packet3((short) 601);
        packet.addField(new PacketField2((short)1, sender));
        enqueue(packet);
    }
    
    public final void sendRejectRequest(final String sender)
    {
        Packet3 packet = new Packet3((short) 602);
        packet.addField(new PacketField2((short)1, sender));
        enqueue(packet);
    }
        
    public final void sendContactAdd(final int id, final int category)
    {
        // Type 411 with the contact id in field 1 and, unless it is -1, the category in field 2.
        // On success, the current contact's attribute 54 becomes that category, or "-1" when it
        // was left out.
        Packet3 packet = new Packet3((short) 411);
        packet.addField(new PacketField2((short)1, id));
        
        if (category != -1) {
            packet.addField(new PacketField2((short)2, category));
        }
        enqueue(packet);
    }
    
    /**
     * Drops a profile information packet into the processing queue.
     */
    public final void sendProfileInfo(final String name, 
        final String uid, final String first, final String last, 
        final String email, final String phone, final String url, 
        final int age, final boolean sex, final String full)
    {
        // Type 405 carrying only the values that are present: age in field 2 unless it is -1, name
        // in field 3, first name in field 12 together with the sex flag in field 24, uid in field
        // 8, and the full text in field 26.
        Packet3 packet = new Packet3((short) 405);

        if (age != -1) {
            packet.addField(new PacketField2((short)2, age));
        }
        
        if (name != null) {
            packet.addField(new PacketField2((short)3, name));
        }

        if (first != null) {
            packet.addField(new PacketField2((short)12, first));
            packet.addField(new PacketField2((short)24, (sex)? (byte) 1 : (byte) 0));
        }

        if (uid != null) {
            packet.addField(new PacketField2((short)8, uid));
        }

        if (full != null) {
            packet.addField(new PacketField2((short)26, full));
        }
        enqueue(packet);
    }
    
    public final void sendSettings(final String id, 
        final byte param1, final byte param2, final byte param3)
    {
        // Type 807 with the id in field 1 and the three bytes in fields 2 to 4.
        Packet3 packet = new Packet3((short) 807);
        packet.addField(new PacketField2((short)1, id));
        packet.addField(new PacketField2((short)2, param1));
        packet.addField(new PacketField2((short)3, param2));
        packet.addField(new PacketField2((short)4, param3));
        enqueue(packet);
    }
    
    public final void sendEditRequest(final String id, final String uid, 
        final String first, final String last, final String email, 
        final String phone, final String url, final int age, 
        final int filter)
    {
        // Type 407 always sends age in field 1, even when it is -1, and adds each other value only
        // when present. A matching 402 reply removes the current contact and adds the returned
        // one.
        Packet3 packet = new Packet3((short) 407);
        packet.addField(new PacketField2((short)1, age));
        
        if (id != null) {
            packet.addField(new PacketField2((short)3, id));
        }

        if (url != null) {
            packet.addField(new PacketField2((short)22, url));
        }

        if (uid != null) {
            packet.addField(new PacketField2((short)8, uid));
        }

        if (first != null) {
            packet.addField(new PacketField2((short)12, first));
        }

        if (last != null) {
            packet.addField(new PacketField2((short)14, last));
        }

        if (phone != null) {
            packet.addField(new PacketField2((short)16, phone));
        }

        if (email != null) {
            packet.addField(new PacketField2((short)18, email));
        }

        if (filter != -1) {
            packet.addField(new PacketField2((short)2, filter));
        }
        enqueue(packet);
    }
       
    /**
     * Marks the response as processed and wakes the waiting thread.
     */
    public final synchronized void signalResponse()
    {
        // The flag is set before notify so that run, on waking, sees responseReady and skips its
        // timeout handling. The method is synchronized, and the monitor is re-entrant, so
        // handleResponses can call it while already holding this lock.
        responseReady = true;
        notify();
    }
    
    /**
     * Processes the responses to the current request.
     */
    public final synchronized void handleResponses(final Packet3[] responses)
    {
        // request is a local copy of currentRequest. The 402 branch clears only this copy, so
        // later responses in the same batch are treated as unmatched.
        Packet3 request = currentRequest;
        // A reply to a type 300 request is not inspected. When lastState is 68, control passes to
        // gatewayMode.handleTimeout. Otherwise the connection is dropped, the mode is restored
        // from setting 10, the session is reset, and a new login is queued. That login uses the
        // saved credentials only when setting 1 is 1.
        if (request != null && request.type == 300) {
            if (DeviceInfo.lastState == 68) {
                gatewayMode.handleTimeout();
                return;
            }
            client.stopProgress();
            
            if (connection != null) {
                connection.disconnect();
                connection = null;
                // Setting 10 holds the mode saved after a successful connection. The type 3 and
                // 201 handlers write it, and the 403 and 419 handlers write it when no mode is
                // stored yet.
                ConnectionState.mode = DeviceInfo.getIntSetting(10);
            }
            
            if (loggedIn) {
                keepAlive = false;
                loggedIn = false;
            }

            resetSession();
            
            if (DeviceInfo.lastState == 67) {
                client.resetScreen();
            }
            
            client.setStatus(1, Strings.get(73));
            String username = (DeviceInfo.getIntSetting(1) == 1)? credentials[0] : null;
            String password = (DeviceInfo.getIntSetting(1) == 1)? credentials[1] : null;
            // sendLogin only queues the packet. It goes out after this method returns and run
            // loops again.
            this.sendLogin(username, password);
            responseReady = true;
            notify();
            client.refresh(Integer.MAX_VALUE);
            return;
        }
        
        // Each response is dispatched on its own type. Most handlers first compare the response's
        // sequence with the request's, accepting an equal or a non-positive sequence. Only then do
        // they stop the progress indicator and release run's wait.
        if (responses != null) {
            for (int i = 0; i < responses.length; i++) {
                Packet3 response = responses[i];
                
                switch (response.type) 
                {
                // A type 0 error acts only when a request is current. run also builds one itself,
                // with the exception message in field 2, when connecting or sending throws. The
                // reaction depends on the type of the failed request, and most branches show field
                // 2 in an alert.
                case 0: // Error
                    if (request != null) {
                        client.stopProgress();
                        
                        switch (request.type)
                        {
                        case 2:
                        case 201:
                            // Errors on type 2 or 201 show a fixed string with different alert
                            // arguments in state 49, and the server text otherwise. Either way,
                            // the fallback counter returns to 1 for the next connect.
                            if (DeviceInfo.state == 49) {
                                client.showAlert(Strings.get(266), 52, Strings.get(113), 
                                    DeviceInfo.state, 1);
                            } else {
                                client.showAlert(responses[i].getString((short) 2), 
                                    DeviceInfo.lastState, Strings.get(113), 
                                    DeviceInfo.state, 2);
                            }
                            loggedIn = false;
                            gatewayAttempt = 1;
                            break;
                        case 200:
                        case 202:
                            // A failed login or challenge answer ends keep-alives and drops the
                            // connection. The mode is restored from setting 10, so the next
                            // attempt starts from the saved mode.
                            keepAlive = false;
                            if (connection != null) {
                                connection.disconnect();
                                connection = null;
                                ConnectionState.mode = DeviceInfo.getIntSetting(10);
                            }
                            
                            client.showAlert(responses[i].getString((short) 2), 
                                DeviceInfo.lastState, Strings.get(113), 
                                DeviceInfo.state, 2);
                            loggedIn = false;
                            break;
                        case 206: 
                            client.showAlert(responses[i].getString((short) 2), 
                                DeviceInfo.lastState, Strings.get(113), 
                                DeviceInfo.state, 2);
                            // In profile mode 1, a failed 206 turns the current service off and
                            // moves client.currentService one step from 85 through 88, chaining to
                            // the next request. For example, a failure at 86 clears
                            // secondServiceOn and moves to 87.
                            if (client.profileMode == 1) {
                                if (client.currentService == 85) {
                                    DeviceInfo.firstServiceOn = false;
                                    client.currentService = 86;
                                    client.nextService();
                                }
                                else if (client.currentService == 86) {
                                    DeviceInfo.secondServiceOn = false;
                                    client.currentService = 87;
                                    client.nextService();
                                }
                                else if (client.currentService == 87) {
                                    client.refresh(Integer.MAX_VALUE);
                                    DeviceInfo.thirdServiceOn = false;
                                    client.currentService = 88;
                                    client.nextService();
                                }
                                else if (client.currentService == 88) {
                                    client.refresh(Integer.MAX_VALUE);
                                    DeviceInfo.fourthServiceOn = false;
                                    client.currentService = 89;
                                    client.nextService();
                                }
                            }
                            break;
                        case 300: 
                            gatewayMode.handleTimeout();
                            break;
                        // 406 and 409 reset and update the view, then fall through into the
                        // default alert. Java matches the labels after default by value, so their
                        // position does not change which case runs.
                        case 406:
                        case 409:
                            client.resetView();
                            client.updateView();
                            // falls through
                        default:
                            client.showAlert(responses[i].getString((short) 2), 
                                DeviceInfo.lastState, Strings.get(113), 
                                DeviceInfo.state, 2);
                            break;
                        case 500:
                            // The context byte in field 1 of the failed message decides the
                            // reaction. Contexts 1, 4, 5, 6 and 8 add an error entry to the
                            // conversation, 2 and 9 show an alert, and the rest are ignored.
                            switch ((short) request.getByte((short) 1).byteValue())
                            {
                            case 1:                            
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                                // Field 5 is present when sendMessage sent to a numeric recipient.
                                // Otherwise, an offset above 1 in field 3, as sendMessageTo can
                                // set, passes that offset and field 4 to addMessage. The remaining
                                // case passes field 4 as the peer name.
                                if (request.getInteger((short) 5) != null) {
                                    sender.addMessage(2, request.getInteger((short) 5).intValue(), 
                                        responses[i].getString((short) 2), 
                                        request.getByte((short) 1).byteValue(),
                                        request.getString((short) 4).toString(), 
                                        Strings.get(113), 
                                        1, null, null, (short) 1);
                                } else if (request.getByte((short) 3) != null && 
                                    request.getByte((short) 3).byteValue() > 1) {
                                    sender.addMessage(2, -1,
                                        responses[i].getString((short) 2), 
                                        request.getByte((short) 1).byteValue(),
                                        null, 
                                        Strings.get(113),
                                        request.getByte((short) 3).byteValue(), 
                                        request.getString((short) 4), 
                                        null, (short) 1);
                                } else {
                                    sender.addMessage(2, -1,
                                        responses[i].getString((short) 2), 
                                        request.getByte((short) 1).byteValue(),
                                        request.getString((short) 4).toString(), 
                                        Strings.get(113),
                                        1, null, null, (short) 1);
                                }
                                break;
                            case 2:
                            case 9:
                                client.showAlert(responses[i].getString((short) 2), 
                                    DeviceInfo.lastState, Strings.get(113), 
                                    DeviceInfo.state, 2);
                                break;
                            default:
                                break;
                            }
                            break;
                        case 700:
                            // Replaces the whole list with two items, selects the first, and shows
                            // it. The stack is left in state 55 with the list marked complete.
                            client.screenStack.items.removeAllElements();
                            client.screenStack.addItem(2, Strings.get(60), null);
                            client.screenStack.addItem(3, Strings.get(304), null);
                            client.screenStack.selectedIndex = 0;
                            client.screenStack.layout();
                            client.screenStack.show();
                            DeviceInfo.state = 55;
                            DeviceInfo.listComplete = true;
                            break;
                        case 751:
                        case 752:
                            client.resetView();
                            client.showAlert(responses[i].getString((short) 2), 
                                DeviceInfo.lastState, Strings.get(113), 
                                DeviceInfo.state, 2);
                            break;
                        case 913:
                            // Under ImageCache.lock, the 12 by 12 region at 120,12 of image 129 is
                            // cached under the requested id. The images are then refreshed.
                            synchronized (ImageCache.lock) {
                                Image image = Image.createImage(Strings.getImage(129), 120, 12, 12, 12, 0); 
                                ImageCache.put(request.getString((short) 1), image);
                                client.refreshImages();
                            }
                            break;
                        }
                        // Every error with a current request reaches this point, whatever the
                        // branch above did, so run's wait ends here.
                        responseReady = true;
                        notify();
                        client.refresh(Integer.MAX_VALUE);
                    }
                    break;
                case 1: // No error
                    // Success on a 998 command only sets the acknowledgement flag. Sequence
                    // numbers are not compared for these.
                    if (request != null && 
                        request.type == 998) {
                        DeviceInfo.commandAck = 1;
                        responseReady = true;
                        notify();
                        client.refresh(Integer.MAX_VALUE);
                        break;
                    }
                        
                    if (request != null && 
                        request.type == 999)
                    {
                        // When field 2 holds image bytes and field 3 of the request is 0
                        // (transcoding), the bytes go to onImageReceived together with the
                        // request's server id and the response's field 1. Otherwise they go to
                        // DeviceInfo.storeImage under the image id. A missing payload takes the
                        // same two routes with null, and -1 in place of field 1.
                        if (responses[i].getBytes((short) 2) != null) {
                            // 0 for transcoding, otherwise stored directly
                            if (request.getInteger((short) 3).intValue() == 0) {
                                client.onImageReceived(responses[i].getBytes((short) 2),
                                    request.getInteger((short) 2).intValue(),
                                    responses[i].getInteger((short) 1).intValue());
                            } else {
                                DeviceInfo.storeImage(request.getString((short) 4),
                                    responses[i].getBytes((short) 2));
                            }
                        } else if (request.getInteger((short) 3).intValue() == 0) {
                            client.onImageReceived(null,
                                request.getInteger((short) 2).intValue(),
                                -1);
                        } else {
                            DeviceInfo.storeImage(request.getString((short) 4),
                                (byte[]) null);
                        }
                        
                        responseReady = true;
                        notify();
                        client.refresh(Integer.MAX_VALUE);
                        break;
                    }
                    
                    // A reply is taken as belonging to the current request when its sequence
                    // matches exactly or is zero or less. Any other reply of type 1 takes no
                    // action.
                    if (request != null && (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0)) {
                        client.stopProgress();
                        
                        switch (request.type)
                        {
                        // Success on type 9 drops the oldest pending event. At least one must
                        // exist, because Vector.removeElementAt(0) throws on an empty vector.
                        case 9:
                            client.updateView();
                            DeviceInfo.pendingEvents.removeElementAt(0);
                            break;
                        case 103:
                            // After registration, fields 1 and 2 of the request are saved and then
                            // loaded again, so the static credentials array holds them.
                            saveCredentials(request.getString((short) 1), request.getString((short) 2));
                            loadCredentials();
                            client.showAlert(responses[i].getString((short) 1), 12,
                                Strings.get(295), 15, 1);
                            break;
                        case 204:
                            // Success on type 204 marks the account activated and shows the
                            // reply's field 1.
                            DeviceInfo.activated = true;
                            client.showAlert(responses[i].getString((short) 1), 
                                18, Strings.get(295), 10, 1);
                            break;
                        case 205:
                            // Success on type 205 moves to state 41 and takes loginName from the
                            // request's field 1.
                            DeviceInfo.state = 41;
                            DeviceInfo.loginName = request.getString((short) 1);
                            break;
                        case 206:
                            // In profile mode 1, each success turns the current service on and
                            // moves to the next one, mirroring the error branch. For example,
                            // success at 87 sets thirdServiceOn and moves to 88. In other modes,
                            // the current service is turned on and the state returns to 10.
                            if (client.profileMode == 1) {
                                if (client.currentService == 85) {
                                    DeviceInfo.firstServiceOn = true;
                                    client.currentService = 86;
                                    client.nextService();
                                } else if (client.currentService == 86) {
                                    DeviceInfo.secondServiceOn = true;
                                    client.currentService = 87;
                                    client.nextService();
                                } else if (client.currentService == 87) {
                                    DeviceInfo.thirdServiceOn = true;
                                    client.currentService = 88;
                                    client.nextService();
                                } else if (client.currentService == 88) {
                                    DeviceInfo.fourthServiceOn = true;
                                    client.currentService = 89;
                                    client.nextService();
                                }
                                break;
                            }
                            DeviceInfo.state = 10;
                            if (client.currentService == 85) {
                                DeviceInfo.firstServiceOn = true;
                            } else if (client.currentService == 86) {
                                DeviceInfo.secondServiceOn = true;
                            } else if (client.currentService == 87) {
                                DeviceInfo.thirdServiceOn = true;
                            } else if (client.currentService == 88) {
                                DeviceInfo.fourthServiceOn = true;
                            }
                            client.resetView();
                            break;
                        case 302:
                            // Success on type 302 turns the current service off and rebuilds the
                            // service screen.
                            DeviceInfo.state = 10;
                            client.resetView();
                            if (client.currentService == 85) {
                                DeviceInfo.firstServiceOn = false;
                            } else if (client.currentService == 86) {
                                DeviceInfo.secondServiceOn = false;
                            } else if (client.currentService == 87) {
                                DeviceInfo.thirdServiceOn = false;
                            } else if (client.currentService == 88) {
                                DeviceInfo.fourthServiceOn = false;
                            }
                            client.buildServiceScreen();
                            break;
                        case 405:
                            DeviceInfo.state = 10;
                            break;
                        case 406:
                        case 409:
                        case 410:
                            // 406 and 409 delete the current or the target contact from memory and
                            // from storage. 410 removes the entry named in the request's field 2
                            // and updates the stored copy of the current contact.
                            if (request.type == 406) {
                                roster.remove(client.currentContact);
                                ContactStore.deleteStored(client.currentContact);
                            }
                            else if (request.type == 409) {
                                roster.remove(client.targetContact);
                                ContactStore.deleteStored(client.targetContact);
                            }
                            else if (request.type == 410) {
                                roster.removeByName(request.getString((short) 2));
                                ContactStore.updateStored(client.currentContact);
                            }
                            client.resetView();
                            client.updateView();
                            DeviceInfo.state = 10;
                            break;
                        case 411:
                            // The current contact is taken out of the roster, its attribute 54 is
                            // changed, it is added back with add(..., true, false), and then it is
                            // written with ContactStore.store.
                            selectedContact = client.currentContact;
                            roster.remove(client.currentContact);
                            
                            if (request.getInteger((short) 2) != null) {
                                selectedContact.setAttribute(54, new StringBuffer().append(request.getInteger((short) 2).intValue()).toString());
                            }
                            else {
                                selectedContact.setAttribute(54, "-1");
                            }
                            roster.add(selectedContact, true, false);
                            ContactStore.store(selectedContact);
                            client.resetView();
                            break;
                        case 413:
                        case 414:
                            if (request.type == 413 || request.type == 414) {
                                // 413 and 414 take the oldest queued contact request under that
                                // vector's own lock. The type 412 handler appends to the same
                                // vector, so the order is first in, first out.
                                synchronized (client.pendingRequests) {
                                    client.pendingRequests.removeElementAt(0);
                                }
                            }
                            client.resetView();
                            client.updateView();
                            sender.showSession(sender.activeIndex);
                            break;
                        case 417:
                        case 706:
                        case 752:
                            DeviceInfo.state = 6;
                            client.resetView();
                            break;
                        case 419:
                            // A 419 success shows screen 0, saves the mode in setting 10 when none
                            // is stored yet, and turns keep-alives on.
                            client.stopProgress();
                            client.showScreen(0);
                            if (DeviceInfo.getIntSetting(10) == -1) {
                                DeviceInfo.setIntSetting(10, ConnectionState.mode);
                            }
                            keepAlive = true;
                            responseReady = true;
                            notify();
                            client.refresh(Integer.MAX_VALUE);
                            break;
                        case 500:
                            // Contexts 2 and 9 show their own confirmation alerts. Xml values 2
                            // and 5 in field 6 add an entry built from strings 225 and 144 to the
                            // conversation. Any other 500 success only releases run.
                            if ((short) request.getByte((short) 1).byteValue() == 2) {
                                client.showAlert(Strings.get(341), 43, Strings.get(274), DeviceInfo.state, 1);
                                break;
                            }
                            if ((short) request.getByte((short) 1).byteValue() == 9) {
                                client.showAlert(responses[i].getString((short) 1), 43, Strings.get(272), DeviceInfo.state, 1);
                                break;
                            }
                            if (request.getShort((short) 6) != null
                                    && (request.getShort((short) 6).shortValue() == 2 || request.getShort((short) 6).shortValue() == 5)) {
                                sender.addMessage(2, request.getInteger((short) 5) != null ? request.getInteger((short) 5).intValue() : -1, 
                                    Strings.get(225),
                                    request.getByte((short) 1).byteValue(),
                                    request.getString((short) 4) != null ? request.getString((short) 4).toString() : null, 
                                    Strings.get(144),
                                    request.getByte((short) 3).byteValue(), request.getString((short) 4), null, (short) 1);
                                break;
                            }
                            responseReady = true;
                            notify();
                            break;
                        case 504:
                            // A URL in the reply is opened directly. Otherwise, extension 0 opens
                            // serviceUrl1; when that URL is not known yet, it is requested with
                            // status 1 and the state moves to 48.
                            if (responses[i].getString((short) 1) != null) {
                                client.openUrl(responses[i].getString((short) 1), null, true);
                                break;
                            }
                            if (request.getByte((short) 5) != null && 
                                request.getByte((short) 5).byteValue() == 0) {
                                if (DeviceInfo.serviceUrl1 == null) {
                                    sendStatus((byte) 1, null);
                                    DeviceInfo.state = 48;
                                    break;
                                }
                                client.openUrl(DeviceInfo.serviceUrl1, null, true);
                            }
                            break;
                        case 600:
                            // Byte field 1 of the request becomes the status code, or -1 when it
                            // is absent.
                            DeviceInfo.statusCode = request.getByte((short) 1) != null ?
                                (int) request.getByte((short) 1).byteValue() : -1;
                            client.resetView();
                            break;
                        case 601:
                        case 602:
                        case 703:
                        case 709:
                        case 710:
                            client.resetView();
                            break;
                        case 704:
                            // Success on type 704 closes the active session and shows session 2 in
                            // list state 55.
                            sender.closeSession(sender.activeIndex);
                            DeviceInfo.listComplete = true;
                            DeviceInfo.state = 55;
                            sender.showSession(2);
                            client.resetView();
                            break;
                        case 705:
                            // Success on type 705 sets state 55 when session 2 is active and state
                            // 6 otherwise.
                            if (sender.activeIndex == 2) {
                                DeviceInfo.state = 55;
                                break;
                            }
                            DeviceInfo.state = 6;
                            break;
                        case 753:
                            client.resetView();
                            sender.closeSession(sender.activeIndex);
                            break;
                        case 800:
                            // Only type 800 requests carry field 4, so it is present here. Type 1
                            // stores both ids before the reply text is shown.
                            if (request.getByte((short) 4).byteValue() == 1) {
                                DeviceInfo.mediaSource = request.getString((short) 1);
                                DeviceInfo.mediaTarget = request.getString((short) 2);
                                client.showAlert(responses[i].getString((short) 1), 
                                    29, Strings.get(71), DeviceInfo.state, 3);
                                break;
                            }
                            client.showAlert(responses[i].getString((short) 1), 
                                16, Strings.get(295), 10, 1);
                            break;
                        case 805:
                            // Success on the codec-less type 805 only shows the reply text.
                            client.showAlert(responses[i].getString((short) 1), 
                                43, Strings.get(144), DeviceInfo.state, 1);
                            break;
                        case 900:
                            client.showAlert(responses[i].getString((short) 1), 
                                16, Strings.get(295), 10, 1);
                            break;
                        case 904:
                            DeviceInfo.state = 15;
                            break;
                        case 907:
                            // Profile mode 3 clears the subscription flag of the current service
                            // and moves to mode 4. Otherwise, each non-empty profile field (15,
                            // 18, 24, 21) marks its service subscribed. The field of the current
                            // service also writes setting 4, 5, 3 or 7. For example, a non-empty
                            // field 18 while service 86 is current sets setting 5 to 1.
                            if (client.profileMode == 3) {
                                if (client.currentService == 85) {
                                    DeviceInfo.firstServiceSubscribed = false;
                                }
                                if (client.currentService == 86) {
                                    DeviceInfo.secondServiceSubscribed = false;
                                }
                                if (client.currentService == 87) {
                                    DeviceInfo.thirdServiceSubscribed = false;
                                }
                                if (client.currentService == 88) {
                                    DeviceInfo.fourthServiceSubscribed = false;
                                }
                                client.profileMode = 4;
                                client.updateView();
                                client.resetView();
                                break;
                            }
                            if (request.getString((short) 15) != null && 
                                !request.getString((short) 15).equals("")) {
                                DeviceInfo.firstServiceSubscribed = true;
                                if (client.currentService == 85) {
                                    DeviceInfo.setIntSetting(4, 1);
                                }
                            }
                            if (request.getString((short) 18) != null && 
                                !request.getString((short) 18).equals("")) {
                                DeviceInfo.secondServiceSubscribed = true;
                                if (client.currentService == 86) {
                                    DeviceInfo.setIntSetting(5, 1);
                                }
                            }
                            if (request.getString((short) 24) != null &&
                                !request.getString((short) 24).equals("")) {
                                DeviceInfo.thirdServiceSubscribed = true;
                                if (client.currentService == 87) {
                                    DeviceInfo.setIntSetting(3, 1);
                                }
                            }
                            if (request.getString((short) 21) != null &&
                                !request.getString((short) 21).equals("")) {
                                DeviceInfo.fourthServiceSubscribed = true;
                                if (client.currentService == 88) {
                                    DeviceInfo.setIntSetting(7, 1);
                                }
                            }
                            if (client.profileMode == 0) {
                                client.showScreen(3);
                                break;
                            }
                            client.profileMode = 4;
                            DeviceInfo.state = 10;
                            client.buildServiceScreen();
                            break;
                        case 910:
                            // The status byte sent by sendStatus picks the slot. Slots 1 and 2
                            // append the optional status message, and slots 10 and 11 append the
                            // cid and pres of the current contact. The URL to open is then read
                            // back from field 1 and opened through both the client and AppState.
                            switch (currentRequest.getField((short) 1).intValue()) {
                            case 1:
                                DeviceInfo.serviceUrl1 = responses[i].getString((short) 1);
                                if (request.getString((short) 3) != null) {
                                    responses[i].addField(new PacketField2((short) 1,
                                        new StringBuffer(String.valueOf(DeviceInfo.serviceUrl1)).append(request.getString((short) 3))
                                        .toString()));
                                }
                                break;
                            case 2:
                                DeviceInfo.serviceUrl2 = responses[i].getString((short) 1);
                                if (request.getString((short) 3) != null) {
                                    responses[i].addField(new PacketField2((short) 1,
                                        new StringBuffer(String.valueOf(DeviceInfo.serviceUrl2)).append(request.getString((short) 3))
                                        .toString()));
                                }
                                break;
                            case 3:
                                DeviceInfo.serviceUrl3 = responses[i].getString((short) 1);
                                break;
                            case 4:
                                DeviceInfo.serviceUrl4 = responses[i].getString((short) 1);
                                break;
                            case 5:
                                DeviceInfo.serviceUrl5 = responses[i].getString((short) 1);
                                break;
                            case 6:
                                DeviceInfo.serviceUrl6 = responses[i].getString((short) 1);
                                break;
                            case 7:
                                DeviceInfo.serviceUrl7 = responses[i].getString((short) 1);
                                break;
                            case 8:
                                DeviceInfo.serviceUrl8 = responses[i].getString((short) 1);
                                break;
                            case 9:
                                DeviceInfo.serviceUrl9 = responses[i].getString((short) 1);
                                break;
                            case 10:
                                DeviceInfo.serviceUrl10 = responses[i].getString((short) 1);
                                // For example, a returned URL u with a current contact whose cid
                                // is 42 and presence is 1 yields u followed by "cid=42&pres=1".
                                responses[i].addField(new PacketField2((short) 1,
                                    new StringBuffer(String.valueOf(DeviceInfo.serviceUrl10)).append("cid=")
                                    .append(client.currentContact.cid).append("&pres=").append(client.currentContact.presence).toString()));
                                break;
                            case 11:
                                DeviceInfo.serviceUrl11 = responses[i].getString((short) 1);
                                responses[i].addField(new PacketField2((short) 1,
                                    new StringBuffer(String.valueOf(DeviceInfo.serviceUrl11)).append("cid=")
                                    .append(client.currentContact.cid).append("&pres=").append(client.currentContact.presence).toString()));
                                break;
                            case 12:
                                DeviceInfo.serviceUrl12 = responses[i].getString((short) 1);
                                break;
                            case 13:
                                DeviceInfo.serviceUrl13 = responses[i].getString((short) 1);
                                break;
                            case 14:
                                DeviceInfo.serviceUrl14 = responses[i].getString((short) 1);
                                break;
                            case 15:
                                DeviceInfo.serviceUrl15 = responses[i].getString((short) 1);
                                break;
                            case 16:
                                DeviceInfo.serviceUrl16 = responses[i].getString((short) 1);
                                break;
                            default:
                                break;
                            }
                            client.openUrl(responses[i].getString((short) 1), null, true);
                            AppState.openLink(responses[i].getString((short) 1), null);
                            break;
                        default:
                            break;
                        }
                        // Every matched success reaches this point after its branch, because each
                        // break above leaves only the inner switch. run's wait therefore ends for
                        // every matched reply.
                        responseReady = true;
                        notify();
                        client.refresh(Integer.MAX_VALUE);
                    }
                    break;
                case 3:
                    if (request != null && (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0)) {
                        // In states 54, 49 and 13, a matching type 3 saves the working mode, host
                        // and port into settings 10, 1 and 2, and restores the default host and
                        // port. It then moves to state 15 or 43 depending on
                        // DeviceInfo.hasConnection and closes the connection. Matching replies in
                        // other states only release run.
                        if (DeviceInfo.state == 54 || DeviceInfo.state == 49 || DeviceInfo.state == 13) {
                            gatewayAttempt = 1;
                            client.stopProgress();
                            client.resetView();
                            DeviceInfo.setIntSetting(10, ConnectionState.mode);
                            DeviceInfo.setSetting(1, gatewayHost);
                            DeviceInfo.setSetting(2, gatewayPort);
                            gatewayHost = "gateway.example";
                            gatewayPort = "25";
                            if (DeviceInfo.hasConnection) {
                                DeviceInfo.state = 15;
                            } else {
                                DeviceInfo.state = 43;
                            }
                            connection.disconnect();
                            connection = null;
                            client.refresh(Integer.MAX_VALUE);
                        }
                        responseReady = true;
                        notify();
                    }
                    break;
                case 5: {
                    // Type 5 queues a pending event built from fields 1 to 4. When it answers a
                    // 206, it also turns the first service off and rebuilds the service screen for
                    // service 85. This branch does not release run's wait.
                    PendingEvent event = new PendingEvent((byte) 2, responses[i].getByte((short) 1).byteValue(), 
                        responses[i].getString((short) 2),
                        responses[i].getByte((short) 3).byteValue(), responses[i].getString((short) 4));
                    DeviceInfo.pendingEvents.addElement(event);
                    if (request != null && request.type == 206) {
                        DeviceInfo.firstServiceOn = false;
                        client.currentService = 85;
                        client.buildServiceScreen();
                    }
                    client.refresh(Integer.MAX_VALUE);
                    break;
                }
                case 6:
                    if (request != null && (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0)) {
                        client.stopProgress();
                        // Integer field 1 of the request chooses the form and state: 1 gives 35, 2
                        // gives 12, 4 gives 18 and 5 gives 36. Other values keep the previous
                        // form.
                        if (request.getInteger((short) 1).intValue() == 1) {
                            client.infoForm = new Alert(Strings.get(259), 35, responses[i].getString((short) 1));
                            DeviceInfo.state = 35;
                        } else if (request.getInteger((short) 1).intValue() == 2) {
                            client.infoForm = new Alert(Strings.get(85), 12, responses[i].getString((short) 1));
                            DeviceInfo.state = 12;
                        } else if (request.getInteger((short) 1).intValue() == 4) {
                            client.infoForm = new Alert(Strings.get(176), 18, responses[i].getString((short) 1));
                            DeviceInfo.state = 18;
                        } else if (request.getInteger((short) 1).intValue() == 5) {
                            client.infoForm = new Alert(Strings.get(242), 36, responses[i].getString((short) 1));
                            DeviceInfo.state = 36;
                        }
                        client.resetView();
                        responseReady = true;
                        notify();
                        client.refresh(Integer.MAX_VALUE);
                    }
                    break;
                case 8: {
                    // Type 8 queues a pending event that carries the reply's sequence, using 0
                    // when field 5 is absent. It does not release run.
                    PendingEvent event = new PendingEvent((byte) 1, responses[i].getByte((short) 1).byteValue(), 
                        responses[i].getString((short) 2),
                        responses[i].getString((short) 3), responses[i].getString((short) 4),
                        responses[i].getInteger((short) 5) != null ? responses[i].getInteger((short) 5).intValue() : 0, 
                        responses[i].getSequence());
                    DeviceInfo.pendingEvents.addElement(event);
                    client.refresh(Integer.MAX_VALUE);
                    break;
                }
                case 102:
                    // The 102 packet itself is kept in Alert.pendingPacket. A later type 104 adds
                    // its fields 2 and 3 to that same object.
                    DeviceInfo.state = 30;
                    Alert.pendingPacket = responses[i];
                    client.currentForm = new Alert(Strings.get(242), 30, null);
                    client.stopProgress();
                    responseReady = true;
                    notify();
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 104:
                    client.stopProgress();
                    // A 102 response must have arrived first, because this writes into
                    // Alert.pendingPacket. The form then shows fields 1 to 3 of the current
                    // request, or empty strings when there is none.
                    Alert.pendingPacket.addField(new PacketField2((short) 2, 
                        responses[i].getString((short) 2)));
                    Alert.pendingPacket.addField(new PacketField2((short) 3, 
                        responses[i].getBytes((short) 3)));
                    
                    client.currentForm = new Alert(Strings.get(242), 30, null);
                    client.currentForm.addField(Strings.get(316), currentRequest == null? "" : currentRequest.getString((short) 1));
                    client.currentForm.addField(Strings.get(223), currentRequest == null? "" : currentRequest.getString((short) 2));
                    client.currentForm.addField(Strings.get(187), currentRequest == null? "" : currentRequest.getString((short) 3));
                    client.showAlert(responses[i].getString((short) 1), 
                        DeviceInfo.lastState, Strings.get(113), 
                        DeviceInfo.state, 2);
                    responseReady = true;
                    notify();
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 201:
                    if (request != null && (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0)) {
                        // Type 201 carries the challenge. The working mode and address are saved,
                        // the session id from field 2 goes to NetworkThread.sessionId, and a type
                        // 202 answer is queued.
                        gatewayAttempt = 1;
                        DeviceInfo.setIntSetting(10, ConnectionState.mode);
                        DeviceInfo.setSetting(1, gatewayHost);
                        DeviceInfo.setSetting(2, gatewayPort);
                        NetworkThread.sessionId = responses[i].getString((short) 2);
                        client.statusBar.setText(Strings.get(171));
                        // Answers the challenge with the hash of challenge and lower-cased password
                        String password = credentials[1];
                        String challenge = responses[i].getString((short) 1);
                        Packet3 packet = new Packet3((short) 202);
                        // The answer is String.hashCode of the challenge followed by the
                        // lower-cased password. For example, challenge "ab" with password "Pw"
                        // hashes the string "abpw". A null challenge becomes "null" through
                        // String.valueOf, while a null saved password throws.
                        packet.addField(new PacketField2((short) 1,
                            new StringBuffer(String.valueOf(challenge)).append(password.toLowerCase()).toString().hashCode()));
                        enqueue(packet);
                        responseReady = true;
                        notify();
                        client.refresh(16);
                    }
                    break;
                case 203:
                    if (request != null && (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0)) {
                        // Type 203 completes the login. Each service byte is read as 0 for
                        // unsubscribed, 1 for subscribed and 2 for subscribed and on. Fields 6, 8,
                        // 17 and 7 belong to the first, second, third and fourth service.
                        loggedIn = true;
                        DeviceInfo.loginName = responses[i].getString((short) 1);
                        DeviceInfo.activated = (responses[i].getByte((short) 2).byteValue() != 0);
                        DeviceInfo.firstServiceSubscribed = (responses[i].getByte((short) 6).byteValue() != 0);
                        DeviceInfo.firstServiceOn = (responses[i].getByte((short) 6).byteValue() == 2);
                        DeviceInfo.thirdServiceSubscribed = (responses[i].getByte((short) 17).byteValue() != 0);
                        DeviceInfo.thirdServiceOn = (responses[i].getByte((short) 17).byteValue() == 2);
                        DeviceInfo.secondServiceSubscribed = (responses[i].getByte((short) 8).byteValue() != 0);
                        DeviceInfo.secondServiceOn = (responses[i].getByte((short) 8).byteValue() == 2);
                        DeviceInfo.fourthServiceSubscribed = (responses[i].getByte((short) 7).byteValue() != 0);
                        DeviceInfo.fourthServiceOn = (responses[i].getByte((short) 7).byteValue() == 2);
                        
                        // When saveServices is set, the four subscription flags are written as 1
                        // or 0 to settings 4, 5, 7 and 3.
                        if (DeviceInfo.saveServices) {
                            DeviceInfo.getIntSetting(4);
                            DeviceInfo.setIntSetting(4, (DeviceInfo.firstServiceSubscribed)? 1 : 0);
                            DeviceInfo.getIntSetting(5);
                            DeviceInfo.setIntSetting(5, (DeviceInfo.secondServiceSubscribed)? 1 : 0);
                            DeviceInfo.getIntSetting(7);
                            DeviceInfo.setIntSetting(7, (DeviceInfo.fourthServiceSubscribed)? 1 : 0);
                            DeviceInfo.getIntSetting(3);
                            DeviceInfo.setIntSetting(3, (DeviceInfo.thirdServiceSubscribed)? 1 : 0);
                        }
                        
                        // Notice text comes from field 13. The count in field 14 is read only when
                        // that text is present.
                        DeviceInfo.noticeText = responses[i].getString((short) 13);
                        if (DeviceInfo.noticeText != null) {
                            DeviceInfo.noticeCount = responses[i].getInteger((short) 14);
                        }
                        
                        if (responses[i].getByte((short) 18) != null) {
                            DeviceInfo.optionEnabled = (responses[i].getByte((short) 18).byteValue() == 1);
                        }
                        
                        // All locally held contacts and the eleven category lists that type 911
                        // fills are cleared before the contact sync below starts.
                        ContactStore.clearAll();
                        DeviceInfo.category1Items.removeAllElements();
                        DeviceInfo.category2Items.removeAllElements();
                        DeviceInfo.category3Items.removeAllElements();
                        DeviceInfo.category4Items.removeAllElements();
                        DeviceInfo.category5Items.removeAllElements();
                        DeviceInfo.category6Items.removeAllElements();
                        DeviceInfo.category7Items.removeAllElements();
                        DeviceInfo.category8Items.removeAllElements();
                        DeviceInfo.category9Items.removeAllElements();
                        DeviceInfo.category10Items.removeAllElements();
                        DeviceInfo.category11Items.removeAllElements();

                        // Text in field 3 goes to dailyMessage when byte field 4 is 1, and to
                        // otherMessage otherwise. Field 4 must be present whenever field 3 is.
                        if (responses[i].getString((short) 3) != null) {
                            DeviceInfo.messageType = responses[i].getByte((short) 4).byteValue();
                                
                            if (DeviceInfo.messageType == 1) {
                                DeviceInfo.dailyMessage = responses[i].getString((short) 3);
                            } else {
                                DeviceInfo.otherMessage = responses[i].getString((short) 3);
                            }
                        }
                        
                        DeviceInfo.loginExtra = responses[i].getString((short) 23);
                        DeviceInfo.loginDomain = responses[i].getString((short) 26);
                        if (responses[i].getInteger((short) 24) != null) {
                            DeviceInfo.accountValue = responses[i].getInteger((short) 24);
                        }
                        
                        // A changed image version in field 16 is saved in setting 12, and the
                        // image cache is cleared and reloaded.
                        if (responses[i].getInteger((short) 16) != null &&
                            DeviceInfo.imageVersion != responses[i].getInteger((short) 16).intValue()) {
                            DeviceInfo.imageVersion = responses[i].getInteger((short) 16);
                            DeviceInfo.setIntSetting(12, DeviceInfo.imageVersion);
                            ImageCache.clear();
                            ImageCache.reload();
                        }
                       
                        // With no stored sync values, the version defaults to 0 and the timestamp
                        // to the current time.
                        int offsetCheck = (DeviceInfo.getSyncValue(1) == null)?
                            0 : Integer.parseInt(DeviceInfo.getSyncValue(1));
                        long recentTime = (DeviceInfo.getSyncValue(2) == null)?
                            new Date().getTime() : Long.parseLong(DeviceInfo.getSyncValue(2));
                            
                        // Reuse the stored contact list only when its version matches the server's.
                        if (responses[i].getInteger((short) 20).intValue() == offsetCheck && roster.isLoaded() && roster.isValid()) {
                            client.statusBar.setText(Strings.get(169));
                            // The short path sends type 419 with the stored timestamp, and its
                            // success turns keep-alives on. The full path purges storage and sends
                            // type 400. Its replies are handled in the 401, 402, 420 and 403
                            // branches, and 403 turns keep-alives on.
                            Packet3 packet = new Packet3((short) 419);
                            packet.addField(new PacketField2((short)1, recentTime));
                            enqueue(packet);
                        } else {
                            ContactStore.purge();
                            client.statusBar.setText(Strings.get(99));
                            sendEmptyRequest((short) 400);
                        }
                        
                        // Field 25 equal to 1 enables the promo flag. This branch only sets it and
                        // never clears it.
                        if (responses[i].getByte((short) 25) != null && responses[i].getByte((short) 25).byteValue() == 1) {
                            DeviceInfo.promoEnabled = true;
                        }
                        DeviceInfo.state = 10;
                        responseReady = true;
                        notify();
                        client.refresh(Integer.MAX_VALUE);
                    }
                    break;
                case 207:
                    // When field 2 is 1, the service coded in field 1 is turned on: 2, 4, 6 and 3
                    // stand for the first to fourth. Any other value turns that service off with
                    // an alert, but only if it is currently on, and clears its roster entries
                    // through clearService with 1, 2, 4 or 3.
                    if (responses[i].getByte((short) 2).byteValue() == 1) {
                        if (responses[i].getByte((short) 1).byteValue() == 2) {
                            DeviceInfo.firstServiceOn = true;
                            break;
                        }
                        if (responses[i].getByte((short) 1).byteValue() == 4) {
                            DeviceInfo.secondServiceOn = true;
                            break;
                        }
                        if (responses[i].getByte((short) 1).byteValue() == 6) {
                            DeviceInfo.thirdServiceOn = true;
                            break;
                        }
                        if (responses[i].getByte((short) 1).byteValue() == 3) {
                            DeviceInfo.fourthServiceOn = true;
                        }
                        break;
                    }
                    if (DeviceInfo.firstServiceOn && responses[i].getByte((short) 1).byteValue() == 2) {
                        client.showAlert(responses[i].getString((short) 3).toString(), 36, Strings.get(195), DeviceInfo.state, 2);
                        roster.clearService(1);
                        DeviceInfo.firstServiceOn = false;
                    } else if (DeviceInfo.secondServiceOn && responses[i].getByte((short) 1).byteValue() == 4) {
                        client.showAlert(responses[i].getString((short) 3).toString(), 36, Strings.get(331), DeviceInfo.state, 2);
                        roster.clearService(2);
                        DeviceInfo.secondServiceOn = false;
                    } else if (DeviceInfo.thirdServiceOn && responses[i].getByte((short) 1).byteValue() == 6) {
                        client.showAlert(responses[i].getString((short) 3).toString(), 36, Strings.get(136), DeviceInfo.state, 2);
                        roster.clearService(4);
                        DeviceInfo.thirdServiceOn = false;
                    } else if (DeviceInfo.fourthServiceOn && responses[i].getByte((short) 1).byteValue() == 3) {
                        client.showAlert(responses[i].getString((short) 3).toString(), 36, Strings.get(17), DeviceInfo.state, 2);
                        roster.clearService(3);
                        DeviceInfo.fourthServiceOn = false;
                    }
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 301:
                    // Type 301 ends the connection, whether the server sent it or run built it
                    // after a timeout. A logged-in session is reset; otherwise the pending items
                    // are cleared. Fields 2 and 4 set the delay in seconds and the number of
                    // attempts for run's reconnect loop.
                    client.stopProgress();
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                        ConnectionState.mode = DeviceInfo.getIntSetting(10);
                    }
                    if (loggedIn) {
                        keepAlive = false;
                        loggedIn = false;
                        resetSession();
                        if (responses[i].getString((short) 1) != null) {
                            client.showAlert(responses[i].getString((short) 1), DeviceInfo.lastState, Strings.get(113), DeviceInfo.state, 2);
                        }
                    } else {
                        client.pendingItems.removeAllElements();
                        if (responses[i].getString((short) 1) != null) {
                            client.showAlert(responses[i].getString((short) 1), DeviceInfo.lastState, Strings.get(113), DeviceInfo.state, 21);
                        }
                    }
                    if (responses[i].getInteger((short) 2) != null) {
                        DeviceInfo.reconnectDelay = responses[i].getInteger((short) 2);
                    }
                    if (responses[i].getInteger((short) 3) != null) {
                        responses[i].getInteger((short) 3).intValue();
                    }
                    if (responses[i].getInteger((short) 4) != null) {
                        DeviceInfo.reconnectAttempts = responses[i].getInteger((short) 4);
                    }
                    responseReady = true;
                    notify();
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 401: {
                    // Type 401 builds a contact from the name in field 2 and the id in field 1. It
                    // is added to the roster on every path except the non-408 path, which adds it
                    // only when no group has its id.
                    Contact contact = new Contact(
                        responses[i].getString((short) 2), 
                        responses[i].getInteger((short) 1).intValue(), false, 0);
                    
                    if (request != null && 
                        (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0)) {
                        if (request.type == 408) {
                            if (DeviceInfo.state == 23 || 
                                DeviceInfo.state == 52) {
                                
                                roster.add(contact, true, false);
                                
                                // Searches the current form backwards for an item of type 12. Its
                                // choices become two fixed entries followed by each group, and the
                                // selected choice is the group whose alias equals the contact's,
                                // or entry 0. For example, three groups give five choices. The
                                // break leaves only this loop.
                                for (int k = client.currentForm.itemCount(); k > 0; k--) {
                                    if (client.currentForm.itemType(k - 1) == 12) {
                                        int index = 0;
                                        roster.loadGroups();
                                        ChoiceItem[] choiceSet = new ChoiceItem[ContactStore.groups.size() + 2];
                                        choiceSet[0] = new ChoiceItem(Strings.get(211), Strings.get(211));
                                        
                                        ChoiceItem option = new ChoiceItem(Strings.get(83), Strings.get(83));
                                        option.highlighted = true;
                                        choiceSet[1] = option;
                                        if (ContactStore.groups.size() > 0) {
                                            for (int o = 0; o < ContactStore.groups.size(); o++) {
                                                Contact group = (Contact) ContactStore.groups.elementAt(o);
                                                choiceSet[o + 2] = new ChoiceItem(group.alias, String.valueOf(group.id));
                                                if (group.alias.equals(contact.alias)) {
                                                    index = o + 2;
                                                }
                                            }
                                        }
                                        FormItem controlObject = (FormItem) client.currentForm.items.elementAt(k - 1);
                                        controlObject.selectedIndex = index;
                                        controlObject.choices = choiceSet;
                                        
                                        signalResponse();
                                        
                                        client.stopProgress();
                                        if (client.messageSender.activeIndex > 2) {
                                            DeviceInfo.lastState = 66;
                                        }
                                        client.refresh(Integer.MAX_VALUE);
                                        break;
                                    }
                                }
                            }
                            else {
                                DeviceInfo.state = 10;
                                client.stopProgress();
                                roster.add(contact, true, false);
                            }
                            responseReady = true;
                            notify();
                        }
                        else {
                            // For other matched requests, the contact is added unless a group with
                            // its id exists. During a type 400 full load, the method refreshes and
                            // leaves the switch before updateStored, so the entry is not written
                            // to storage here.
                            if (roster.findGroup(contact.id) == -1) {
                                roster.add(contact, false, false);
                            }
                            if (request.type == 400) {
                                client.refresh(Integer.MAX_VALUE);
                                break;
                            }
                        }
                        client.refresh(Integer.MAX_VALUE);
                        ContactStore.updateStored(contact);
                        break;
                    }
                    // A 401 that matches no request is added directly. The list is redrawn only
                    // when session 0 is active.
                    roster.add(contact, true, false);
                    if (sender.activeIndex == 0) {
                        client.refresh(2);
                    }
                    break;
                }
                case 402: {
                    retryCount++;
                    // Each 402 rebuilds the shared pendingContact from optional fields. Each
                    // present name field (12, 14, 18, 22, 16) also sets its status from the
                    // following byte field. The last four use 99 when that byte is missing, while
                    // field 12 requires byte 13.
                    pendingContact = new Contact(null, 99, -1, 0);
                    pendingContact.setAttribute(53, new StringBuffer().append(responses[i].getInteger((short) 1)).toString());
                    
                    if (responses[i].getInteger((short) 2) != null) {
                        pendingContact.setAttribute(54, new StringBuffer().append(responses[i].getInteger((short) 2)).toString());
                    }
                    
                    if (responses[i].getString((short) 3) != null) { 
                        pendingContact.setAttribute(4, responses[i].getString((short) 3));
                    }
                    
                    if (responses[i].getString((short) 8) != null) { 
                        pendingContact.setAttribute(1, responses[i].getString((short) 8));
                    }  
                    
                    if (responses[i].getString((short) 12) != null) { 
                        pendingContact.setAttribute(57, responses[i].getString((short) 12));
                        pendingContact.setAttribute(58, new StringBuffer().append(responses[i].getByte((short) 13).byteValue()).toString());
                    }
                    
                    if (responses[i].getString((short) 14) != null) { 
                        pendingContact.setAttribute(59, responses[i].getString((short) 14));
                        pendingContact.setAttribute(60, new StringBuffer().append((responses[i].getByte((short) 15) != null ? (int) responses[i].getByte((short) 15).byteValue() : 99)).toString());
                    }   
                    if (responses[i].getString((short) 18) != null) { 
                        pendingContact.setAttribute(75, responses[i].getString((short) 18));
                        pendingContact.setAttribute(76, new StringBuffer().append((responses[i].getByte((short) 19) != null ? (int) responses[i].getByte((short) 19).byteValue() : 99)).toString());
                    }  
                    
                    if (responses[i].getString((short) 22) != null) { 
                        pendingContact.setAttribute(79, responses[i].getString((short) 22));
                        pendingContact.setAttribute(80, new StringBuffer().append((responses[i].getByte((short) 23) != null ? (int) responses[i].getByte((short) 23).byteValue() : 99)).toString());
                    }  
                    
                    if (responses[i].getString((short) 16) != null) { 
                        pendingContact.setAttribute(77, responses[i].getString((short) 16));
                        pendingContact.setAttribute(78, new StringBuffer().append((responses[i].getByte((short) 17) != null ? (int) responses[i].getByte((short) 17).byteValue() : 99)).toString());
                    }
                    
                    // Prefer the first account with a known status (99 is unknown)
                    if (pendingContact.username != null && pendingContact.status != 99) {
                        pendingContact.setAttribute(69, new StringBuffer().append(pendingContact.status).toString());
                    }
                    else if (pendingContact.altId1 != null && pendingContact.altStatus1 != 99) {
                        pendingContact.setAttribute(69, new StringBuffer().append(pendingContact.altStatus1).toString());
                    }
                    else if (pendingContact.altId2 != null && pendingContact.altStatus2 != 99) {
                        pendingContact.setAttribute(69, new StringBuffer().append(pendingContact.altStatus2).toString());
                    }
                    else if (pendingContact.altId3 != null && pendingContact.altStatus3 != 99) {
                        pendingContact.setAttribute(69, new StringBuffer().append(pendingContact.altStatus3).toString());
                    }
                    else if (pendingContact.altId4 != null && pendingContact.altStatus4 != 99) {
                        pendingContact.setAttribute(69, new StringBuffer().append(pendingContact.altStatus4).toString());
                    }
                    else if (pendingContact.username != null) {
                        pendingContact.setAttribute(69, new StringBuffer().append(pendingContact.status).toString());
                    }
                    else if (pendingContact.altId1 != null) {
                        pendingContact.setAttribute(69, new StringBuffer().append(pendingContact.altStatus1).toString());
                    }
                    else if (pendingContact.altId2 != null) {
                        pendingContact.setAttribute(69, new StringBuffer().append(pendingContact.altStatus2).toString());
                    }
                    else if (pendingContact.altId3 != null) {
                        pendingContact.setAttribute(69, new StringBuffer().append(pendingContact.altStatus3).toString());
                    }
                    else if (pendingContact.altId4 != null) {
                        pendingContact.setAttribute(69, new StringBuffer().append(pendingContact.altStatus4).toString());
                    }
                    
                    if (responses[i].getString((short) 27) != null) { 
                        pendingContact.setAttribute(2, responses[i].getString((short) 27));
                    }  
                    
                    if (responses[i].getString((short) 28) != null) { 
                        pendingContact.setAttribute(90, responses[i].getString((short) 28));
                    }  
                    
                    // A matching reply to 405, 407 or 413 adds the returned contact. For 407 the
                    // current contact is removed first, and for 413 the oldest pending request is
                    // dropped. An active type 3 session whose peer has the same username is
                    // updated. The contact is stored when it has a username or a display name.
                    // request is then cleared locally and run is released.
                    if (request != null && 
                        (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0) &&
                        (request.type == 405 || request.type == 407 || request.type == 413)) {
                        client.stopProgress();
                        if (request.type == 407) {
                            roster.remove(client.currentContact);
                        }
                        if (request.type == 413) {
                            synchronized (client.pendingRequests) {
                                if (client.pendingRequests != null && client.pendingRequests.size() > 0) {
                                    client.pendingRequests.removeElementAt(0);
                                }
                            }
                            client.resetView();
                        }
                        roster.add(pendingContact, true, false);
                        if (sender.getSessionType(sender.activeIndex) == 3) {
                            DeviceInfo.state = 6;
                            if (sender.getSession(sender.activeIndex).getPeer() != null && 
                                sender.getSession(sender.activeIndex).getPeer().equals(pendingContact.username)) { 
                                sender.getSession(sender.activeIndex).peer = pendingContact;
                            }
                        }
                        else {
                            sender.showSession(sender.activeIndex);
                        }
                        if ((pendingContact.username != null && 
                             !pendingContact.username.equals("")) ||
                            (pendingContact.displayName != null && 
                             !pendingContact.displayName.equals(""))) {
                            ContactStore.store(pendingContact);
                        }
                        request = null;
                        responseReady = true;
                        notify();
                        client.refresh(Integer.MAX_VALUE);
                        break;
                    }
                    
                    int index;
                    // Other 402s, including every entry of a type 400 full load, replace any
                    // roster entry with the same id. Only requests other than 400 store the
                    // contact or redraw the list.
                    if ((index = roster.findContact(responses[i].getInteger((short) 1).intValue())) != -1) {
                        // The contact exists, overwrite the record
                        roster.remove(ContactStore.contactAt(index));
                    }
                    roster.add(pendingContact, false, false);
                    
                    if (request != null && request.type != 400 &&
                        ((pendingContact.username != null && 
                          !pendingContact.username.equals("")) ||
                         (pendingContact.displayName != null && 
                          !pendingContact.displayName.equals("")))) {
                        ContactStore.store(pendingContact);
                    }
                    if (currentRequest != null && currentRequest.type != 400) {
                        client.refresh(2);
                    }
                    break;
                }
                case 403:
                    if (request != null && (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0)) {
                        client.statusBar.setText(Strings.get(232));
                        client.refresh(Integer.MAX_VALUE);
                        
                        // At the end of a full load, the sync version and time from the type 420
                        // packet kept in pendingHandshake are saved when the store reports a
                        // pending sync. That 420 must have arrived earlier in the same load.
                        if (ContactStore.hasPendingSync()) {
                            DeviceInfo.saveSync(pendingHandshake.getInteger(
                                (short) 1).intValue(), 
                                pendingHandshake.getLong(
                                (short) 2).longValue());
                        }
                        
                        client.stopProgress();
                        
                        client.showScreen(0);
                        if (DeviceInfo.getIntSetting(10) == -1) {
                            DeviceInfo.setIntSetting(10, ConnectionState.mode);
                        } 
                        
                        keepAlive = true;

                        responseReady = true;
                        notify();
                        client.refresh(Integer.MAX_VALUE);
                    }
                    break;
                case 404:
                    // Type 404 updates presence. Missing bytes become -1, and bytes 2, 3, 5, 4 and
                    // 7 are passed in that order.
                    roster.updatePresence(
                        responses[i].getInteger((short) 1).intValue(), 
                        responses[i].getByte((short) 2) != null ? (int) responses[i].getByte((short) 2).byteValue() : -1, 
                        responses[i].getByte((short) 3) != null ? (int) responses[i].getByte((short) 3).byteValue() : -1,
                        responses[i].getByte((short) 5) != null ? (int) responses[i].getByte((short) 5).byteValue() : -1,                      
                        responses[i].getByte((short) 4) != null ? (int) responses[i].getByte((short) 4).byteValue() : -1, 
                        responses[i].getByte((short) 7) != null ? (int) responses[i].getByte((short) 7).byteValue() : -1);
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 406:
                    // Locking this again is allowed because the monitor is re-entrant and
                    // handleResponses already holds it. An open chat session of the removed
                    // contact is closed first.
                    synchronized (this) {
                        int index;
                        if ((index = roster.findContact(responses[i].getInteger((short) 1).intValue())) != -1) {
                            Contact contact;
                            int chatId;
                            if ((contact = ContactStore.contactAt(index)).username != null && 
                                (chatId = sender.findSession(contact.username)) != -1) {
                                sender.closeSession(chatId);
                            }
                            roster.remove(contact);
                            ContactStore.deleteStored(contact);
                        }
                    }
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 412:
                    // Type 412 appends fields 1 and 2 as a two-string array under the vector's
                    // lock. 413 and 414 replies remove entries from the front.
                    synchronized (client.pendingRequests) {
                        String[] s = {responses[i].getString((short) 1), responses[i].getString((short) 2)};
                        client.pendingRequests.addElement(s);
                    }
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 420:
                    // During a full load, the 420 packet is kept for the 403 handler. Otherwise
                    // its version and time are saved only when a sync value already exists.
                    if (request != null && request.type == 400) {
                        pendingHandshake = responses[i];
                        break;
                    }
                    if (DeviceInfo.getSyncValue(1) != null) {
                        DeviceInfo.saveSync(responses[i].getInteger((short) 1).intValue(), responses[i].getLong((short) 2).longValue());
                    }
                    break;
                case 421:
                    // A missing id becomes -1 and a missing text becomes the empty string. The
                    // time in field 3 is saved with the stored version left unchanged.
                    roster.updateStatusMessage(responses[i].getInteger((short) 1) != null ? responses[i].getInteger((short) 1).intValue() : -1,
                        responses[i].getString((short) 2) != null ? responses[i].getString((short) 2) : "");
                    if (sender.activeIndex == 0) {
                        client.refresh(2);
                    }
                    if (responses[i].getString((short) 3) != null && DeviceInfo.getSyncValue(1) != null) {
                        DeviceInfo.saveSync(Integer.parseInt(DeviceInfo.getSyncValue(1)), responses[i].getLong((short) 3).longValue());
                    }
                    break;
                case 422:
                    // A non-empty field 4 adds a notice. If session 1 is not shown, it is marked
                    // unread, and the user is notified only for the first unread notice.
                    if (responses[i].getString((short) 4) != null && !responses[i].getString((short) 4).equals("")) {
                        client.fetcher.addNotice(responses[i].getInteger((short) 1).intValue(), responses[i].getByte((short) 2).byteValue(),
                            responses[i].getString((short) 3), responses[i].getString((short) 4));
                        if (sender.activeIndex == 1) {
                            client.refresh(2);
                            break;
                        }
                        if (!((ChatSession) sender.sessions.elementAt(1)).hasUnread()) {
                            ((ChatSession) sender.sessions.elementAt(1)).setUnread(true);
                            client.notifyNewMessage();
                        }
                    }
                    break;
                case 423:
                    roster.updateAvatar(responses[i].getInteger((short) 1) != null ? responses[i].getInteger((short) 1).intValue() : -1,
                        responses[i].getString((short) 2) != null ? responses[i].getString((short) 2) : "");
                    if (responses[i].getString((short) 3) != null && DeviceInfo.getSyncValue(1) != null) {
                        DeviceInfo.saveSync(Integer.parseInt(DeviceInfo.getSyncValue(1)), responses[i].getLong((short) 3).longValue());
                    }
                    if (sender.activeIndex == 0) {
                        client.refresh(2);
                    }
                    break;
                case 500:
                    // Field 3 values 2 and 3 take the branch that passes field 4 and uses kind 4
                    // when field 9 exists. Other values pass the numeric recipient from field 5,
                    // or -1.
                    if (responses[i].getByte((short) 3).byteValue() != 3 && responses[i].getByte((short) 3).byteValue() != 2) {
                        sender.addMessage(1, responses[i].getInteger((short) 5) != null ? responses[i].getInteger((short) 5).intValue() : -1,
                            responses[i].getString((short) 8), responses[i].getByte((short) 1).byteValue(), responses[i].getString((short) 2),
                            responses[i].getString((short) 2), responses[i].getByte((short) 3).byteValue(), null, responses[i].getString((short) 11),
                            responses[i].getShort((short) 6).shortValue());
                    } else {
                        sender.addMessage(responses[i].getByte((short) 9) != null ? 4 : 1, -1, responses[i].getString((short) 8),
                            responses[i].getByte((short) 1).byteValue(), null, responses[i].getString((short) 2),
                            responses[i].getByte((short) 3).byteValue(), responses[i].getString((short) 4), responses[i].getString((short) 11),
                            responses[i].getShort((short) 6).shortValue());
                    }
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 502:
                    // Type 502 is handed whole to client.handlePacket.
                    client.handlePacket(responses[i]);
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 503:
                    // The notice count comes from field 1. The view is redrawn only in state 10.
                    DeviceInfo.noticeCount = responses[i].getInteger((short) 1);
                    if (DeviceInfo.state == 10) {
                        client.refresh(2);
                    }
                    break;
                case 603:
                    if (responses[i].getString((short) 1) != null) {
                        // Type 603 keeps account text from fields 1 and 2 when present, and
                        // redraws only when session 0 is active.
                        DeviceInfo.accountInfo = responses[i].getString((short) 1).toString();
                    }
                    if (responses[i].getString((short) 2) != null) {
                        DeviceInfo.accountDetails = responses[i].getString((short) 2).toString();
                    }
                    if (sender.activeIndex == 0) {
                        client.refresh(2);
                    }
                    break;
                case 701:
                    if (request != null && 
                        (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0)) { 
                        // Each 701 appends a row with its text and a "(field 4/field 3)" suffix,
                        // for example "(3/10)". The list is marked incomplete until a 702 arrives.
                        DeviceInfo.listComplete = false;
                        client.screenStack.addItem(1, responses[i].getString((short) 1), 
                            new StringBuffer("(").append(responses[i].getInteger((short) 4)).append("/")
                            .append(responses[i].getInteger((short) 3)).append(")").toString());
                    }
                    break;
                case 702:
                    if (request != null && 
                        (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0)) {
                        client.stopProgress();
                        // Type 702 closes the list. Search mode adds three fixed rows. Otherwise,
                        // a list holding only its header is replaced by a single row. Longer lists
                        // get "page/total" appended to the header, a next row while currentPage is
                        // below field 1, and a previous row when currentPage is at least 1. For
                        // example, page 2 of 5 gets both rows.
                        if (client.screenStack.searchMode) {
                            client.screenStack.addItem(3, Strings.get(193), null);
                            client.screenStack.addItem(3, Strings.get(259), null);
                            client.screenStack.addItem(3, Strings.get(85), null);
                        } else {
                            if (client.screenStack.items != null && client.screenStack.items.size() == 1) {
                                client.screenStack.items.removeAllElements();
                                client.screenStack.addItem(2, Strings.get(207), null);
                                client.screenStack.selectedIndex = 0;
                                client.screenStack.layout();
                                client.screenStack.show();
                                DeviceInfo.state = 55;
                                DeviceInfo.listComplete = true;
                                responseReady = true;
                                notify();
                                client.refresh(Integer.MAX_VALUE);
                                break;
                            }
                            MenuItem header;
                            if (client.screenStack.items != null && client.screenStack.items.size() > 0
                                    && (header = (MenuItem) client.screenStack.items.elementAt(0)).type == 2) {
                                header.text = new StringBuffer(String.valueOf(header.text)).append(" ").append(Strings.get(222))
                                    .append(DeviceInfo.currentPage).append("/").append(responses[i].getByte((short) 1).byteValue()).toString();
                            }
                            if (DeviceInfo.currentPage < responses[i].getByte((short) 1).byteValue()) {
                                client.screenStack.addItem(3, Strings.get(205), null);
                            }
                            if (DeviceInfo.currentPage >= 1) {
                                client.screenStack.addItem(3, Strings.get(229), null);
                            }
                        }
                        client.screenStack.selectedIndex = 0;
                        client.screenStack.layout();
                        client.screenStack.show();
                        if (sender.activeIndex == 2) {
                            DeviceInfo.state = 55;
                            DeviceInfo.listComplete = true;
                        }
                        responseReady = true;
                        notify();
                        client.refresh(Integer.MAX_VALUE);
                    }
                    break;
                case 708:
                case 755: {
                    client.stopProgress();
                    // Types 708 and 755 build a form from ';'-terminated lists. Each entry of
                    // field 2 becomes a row, marked with 73 when it also appears in field 4 and
                    // with 72 when it appears in field 3. Every entry needs its ';', because
                    // otherwise indexOf returns -1 and substring throws. For example, "a;b;"
                    // yields "a" and "b".
                    boolean friendsEnabled = true;
                    FormBuilder formBuilder = new FormBuilder(44, Strings.get(317));
                    // Entries are separated by ';'
                    Vector fList = new Vector();
                    int index = 0;
                    while (responses[i].getString((short) 3) != null && index < responses[i].getString((short) 3).length()) {
                        int colon = responses[i].getString((short) 3).indexOf(";", index);
                        fList.addElement(responses[i].getString((short) 3).substring(index, colon));
                        index = colon + 1;
                    }
                    
                    Vector dList = new Vector();
                    index = 0;
                    while (responses[i].getString((short) 4) != null && index < responses[i].getString((short) 4).length()) {
                        int colon = responses[i].getString((short) 4).indexOf(";", index);
                        dList.addElement(responses[i].getString((short) 4).substring(index, colon));
                        index = colon + 1;
                    }
                    
                    index = 0;
                    
                    // When the previous state is 44, rows are added with the enabled flag set to
                    // false.
                    if (DeviceInfo.lastState == 44) {
                        friendsEnabled = false;
                    }
                    
                    while (responses[i].getString((short) 2) != null && index < responses[i].getString((short) 2).length()) {
                        int colon = responses[i].getString((short) 2).indexOf(";", index);
                        String s = responses[i].getString((short) 2).substring(index, colon);
                        
                        formBuilder.addEntry(74, s, (byte) 1, null, 3, friendsEnabled, null);

                        for (int count = 0; count < dList.size(); count++) {
                            if (s.equals(dList.elementAt(count).toString())) {
                                formBuilder.addMarker(formBuilder.size() - 1, 
                                    73, s, (byte) 1, null, 2, null, friendsEnabled);
                                break;
                            }
                        }

                        for (int count = 0; count < fList.size(); count++) {
                            if (s.equals(fList.elementAt(count).toString())) {
                                formBuilder.addMarker(formBuilder.size() - 1, 
                                    72, s, (byte) 1, null, 1, null, friendsEnabled);
                                break;
                            }
                        }
                        index = colon + 1;
                    }
                    formBuilder.finish();
                    // A non-empty form is queued on client.screenQueue; an empty one shows an
                    // alert instead.
                    if (formBuilder.size() > 0) {
                        client.screenQueue.addElement(formBuilder);
                    } else {
                        client.showAlert(Strings.get(210), DeviceInfo.lastState, Strings.get(113), DeviceInfo.state, 2);
                    }
                    responseReady = true;
                    notify();
                    client.refresh(Integer.MAX_VALUE);
                    break;
                }
                case 750:
                    if (request != null) {
                        // Only a matching reply to 751 opens the session with a null second
                        // argument and releases run. Every other 750 passes field 2 as well.
                        if (request.type == 751 && (responses[i].getSequence() == request.getSequence() || 
                            responses[i].getSequence() <= 0)) {
                            client.stopProgress();
                            sender.openSession(responses[i].getString((short) 1), null);
                            responseReady = true;
                            notify();
                        } else {
                            sender.openSession(responses[i].getString((short) 1), responses[i].getString((short) 2));
                        }
                    } else {
                        sender.openSession(responses[i].getString((short) 1), responses[i].getString((short) 2));
                    }
                    client.resetView();
                    break;
                case 804:
                    // Type 804 stores the media source, then either shows the reply text or opens
                    // the media straight away. run is released only for a matching reply.
                    DeviceInfo.mediaSource = responses[i].getString((short) 1);
                    if (responses[i].getString((short) 2) != null) {
                        client.showAlert(responses[i].getString((short) 2), 28, Strings.get(71), DeviceInfo.state, 3);
                    } else {
                        client.showMedia(DeviceInfo.mediaSource);
                    }
                    if (request != null && (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0)) {
                        client.stopProgress();
                        responseReady = true;
                        notify();
                    }
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 806:
                    client.screenQueue.removeAllElements();
                    // Type 806 drops all queued screens, replaces the form with a new one in state
                    // 53, and keeps field 2 in DeviceInfo.inviteData.
                    client.currentForm = new Alert(Strings.get(23), 53, responses[i].getString((short) 1));
                    DeviceInfo.inviteData = responses[i].getString((short) 2);
                    DeviceInfo.state = 53;
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 902:
                    // Type 902 keeps the text of field 1 in DeviceInfo.serverInfo and redraws.
                    DeviceInfo.serverInfo = responses[i].getString((short) 1);
                    client.refresh(2);
                    break;
                case 906:
                    if (request != null && (responses[i].getSequence() == request.getSequence() || 
                        responses[i].getSequence() <= 0)) {
                        client.stopProgress();
                        // The reply is kept in client.profilePacket for sendProfileUpdate. An
                        // unsubscribed current service shows a form in state 22; a subscribed one
                        // queues its service screen.
                        client.profilePacket = responses[i];
                        if (client.currentService == 85) {
                            if (!DeviceInfo.firstServiceSubscribed) {
                                client.currentForm = new Alert(Strings.get(196), 22, Strings.get(195));
                                DeviceInfo.state = 22;
                                client.resetView();
                            } else {
                                client.screenQueue.addElement(client.buildServiceScreen());
                            }
                        } else if (client.currentService == 86) {
                            if (!DeviceInfo.secondServiceSubscribed) {
                                client.currentForm = new Alert(Strings.get(332), 22, Strings.get(331));
                                DeviceInfo.state = 22;
                                client.resetView();
                            } else {
                                client.screenQueue.addElement(client.buildServiceScreen());
                            }
                        } else if (client.currentService == 88) {
                            if (!DeviceInfo.fourthServiceSubscribed) {
                                client.currentForm = new Alert(Strings.get(18), 22, Strings.get(17));
                                DeviceInfo.state = 22;
                                client.resetView();
                            } else {
                                client.screenQueue.addElement(client.buildServiceScreen());
                            }
                        } else if (client.currentService == 87) {
                            if (!DeviceInfo.thirdServiceSubscribed) {
                                client.currentForm = new Alert(Strings.get(137), 22, Strings.get(136));
                                DeviceInfo.state = 22;
                                client.resetView();
                            } else {
                                client.screenQueue.addElement(client.buildServiceScreen());
                            }
                        }
                        responseReady = true;
                        notify();
                        client.refresh(Integer.MAX_VALUE);
                    }
                    break;
                case 911: {
                    // Type 911 appends an item to one of eleven lists by category 1 to 11. Other
                    // categories are dropped, and every login reply empties all eleven lists.
                    int category = responses[i].getInteger((short) 1);
                    ChatMessage chatMessage = new ChatMessage(-1, responses[i].getString((short) 3).toString(), (byte) 1, null, 
                        responses[i].getInteger((short) 2).intValue(), responses[i].getString((short) 4).toString(), false);
                    
                    switch (category)
                    {
                    case 1:
                        DeviceInfo.category1Items.addElement(chatMessage);
                        break;
                    case 2:
                        DeviceInfo.category2Items.addElement(chatMessage);
                        break;
                    case 3:
                        DeviceInfo.category3Items.addElement(chatMessage);
                        break;
                    case 4:
                        DeviceInfo.category4Items.addElement(chatMessage);
                        break;
                    case 5:
                        DeviceInfo.category5Items.addElement(chatMessage);
                        break;
                    case 6:
                        DeviceInfo.category6Items.addElement(chatMessage);
                        break;
                    case 7:
                        DeviceInfo.category7Items.addElement(chatMessage);
                        break;
                    case 8:
                        DeviceInfo.category8Items.addElement(chatMessage);
                        break;
                    case 9:
                        DeviceInfo.category9Items.addElement(chatMessage);
                        break;
                    case 10:
                        DeviceInfo.category10Items.addElement(chatMessage);
                        break;
                    case 11:
                        DeviceInfo.category11Items.addElement(chatMessage);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                case 914:
                    // Type 914 stores image data under ImageCache.lock, the same lock the type 913
                    // error branch uses.
                    synchronized (ImageCache.lock) {
                        ImageCache.store(responses[i].getString((short) 1), responses[i].getString((short) 2), 
                            responses[i].getString((short) 3), responses[i].getBytes((short) 4));
                        client.refreshImages();
                    }
                    responseReady = true;
                    notify();
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 915:
                    // Type 915 reloads the image cache. Like 916 and 918, it does not release
                    // run's wait.
                    ImageCache.reload();
                    break;
                case 916:
                    DeviceInfo.storeValue(responses[i].getString((short) 1), responses[i].getString((short) 2));
                    break;
                case 918:
                    // Type 918 opens the URL in field 1. Byte field 2 equal to 1 becomes the last
                    // argument.
                    client.openUrl(responses[i].getString((short) 1).toString(), null, responses[i].getByte((short) 2).byteValue() == 1);
                    break;
                case 920:
                    // Type 920 runs a client command chosen by field 1. 1 shows session 0, 2
                    // reloads the configuration and resets the stores, and 3 reloads images. 4
                    // switches to the "en-US" language table, saves it and sends a type 300
                    // request. 5 restarts the session.
                    switch (responses[i].getInteger((short) 1)) {
                    case 1:
                        client.messageSender.showSession(0);
                        break;
                    case 2:
                        DeviceInfo.config = DeviceInfo.loadConfig(true);
                        Strings.reload();
                        ContactStore.reset();
                        MessageSender.reset();
                        DeviceInfo.cache.clear();
                        break;
                    case 3:
                        ImageCache.reload();
                        break;
                    case 4:
                        DeviceInfo.language = "en-US";
                        DeviceInfo.languageTable = DeviceInfo.loadLanguage("en-US");
                        DeviceInfo.saveLanguage(DeviceInfo.language);
                        client.resetView();
                        client.updateView();
                        client.showMessage(Strings.get(172));
                        sendEmptyRequest((short) 300);
                        break;
                    case 5:
                        client.resetView();
                        client.updateView();
                        client.restartSession();
                        break;
                    default:
                        break;
                    }
                    client.refresh(Integer.MAX_VALUE);
                    break;
                case 1000: {
                    // Type 1000 saves the new configuration, then swaps it in under
                    // DeviceInfo.configLock together with the resets that depend on it.
                    DeviceInfo.saveConfig(responses[i]);
                    Packet3 instanceToUse = responses[i];
                    synchronized (DeviceInfo.configLock) {
                        DeviceInfo.config = instanceToUse;
                        Strings.reload();
                        ContactStore.reset();
                        MessageSender.reset();
                        DeviceInfo.cache.clear();
                    }
                    client.refresh(Integer.MAX_VALUE);
                    break;
                }
                default:
                    break;
                }
            }
            return;
        }
        // Reached only when responses is null and the request is not type 300, as happens when run
        // passes on a null result in http mode. A current request then gets a generic failure
        // alert. A null request, which is what http keep-alives send, is ignored.
        if (request != null) {
            client.stopProgress();
            client.showAlert(new StringBuffer().append(Strings.get(261)).append(Strings.get(310)).toString(), 
                DeviceInfo.lastState, Strings.get(113), DeviceInfo.state, 21);
        }
    }
    
    /**
     * Reports a connection error to the user, drops the connection and 
     * resets the session if logged in.
     */
    public final void onConnectionError(final String msg)
    {
        // The prefixed message is shown outside states 49 and 15. The fallback sequence restarts
        // at attempt 1, so the next send tries the saved or default address again.
        client.stopProgress();
        
        if (DeviceInfo.state == 49 || 
            DeviceInfo.state == 15) {
            client.showAlert(
                Strings.get(261), 
                DeviceInfo.lastState, 
                Strings.get(113), 
                DeviceInfo.state, 
                2);
        } else {
            client.showAlert(
                new StringBuffer().append(Strings.get(309)).append(Strings.get(262)).append(msg).toString(), 
                DeviceInfo.lastState, 
                Strings.get(113), 
                DeviceInfo.state, 
                2);
        }
                
        // Terminate current connection
        if (connection != null) {
            connection.disconnect();
            connection = null;
            ConnectionState.mode = DeviceInfo.getIntSetting(10);
        }
        
        // Terminate keep-alive, similar to connection
        if (loggedIn) {
            keepAlive = false;
            loggedIn = false;
            resetSession();
        }
        
        client.showOffline();
        gatewayAttempt = 1;
        client.refresh(Integer.MAX_VALUE);
    }
        
    /**
     * Rebuilds the per-session helpers under this object's lock. A new MessageSender and
     * ImageCache are started, and a new Fetcher and ScreenStack are created. The kept sync packet
     * is dropped. The login form in state 15 is refilled from the stored credentials when setting
     * 1 is 1.
     */
    private void resetSession()
    {
        synchronized (this) {
            ContactStore.clearAll();
            
            client.messageSender = new MessageSender(client, client.senderContext); 
            client.messageSender.start();
            client.fetcher = new Fetcher(client);
            client.imageCache = new ImageCache(client);
            client.imageCache.start();
            
            client.screenStack = new ScreenStack();
            
            pendingHandshake = null;
            
            client.resetView();
            AppState.links = new Vector();
            DeviceInfo.state = 15;
            client.currentForm = new Alert(Strings.get(173), DeviceInfo.state, null);        
            
            // Load credentials if exists
            loadCredentials();
            
            client.currentForm.setCredentials(
                (DeviceInfo.getIntSetting(1) == 1)? credentials[0] : null, 
                (DeviceInfo.getIntSetting(1) == 1)? credentials[1] : null);
        }
    }

    private static Packet3 pendingHandshake = null;
    
    /** Whether the first queued request is an image server request. */
    public final boolean hasPendingRoutedRequest(final short id)
    {
        // Looks only at the head of the queue, under its lock. A 999 further back gives false.
        synchronized (pending) {
            Enumeration queued = pending.elements();
            if (queued.hasMoreElements() &&
                ((Packet3) queued.nextElement()).type == 999) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Loops forever. Each pass updates the alert timers, takes one packet from the queue or builds
     * a keep-alive, connects, sends, handles the outcome, and then increments seqNo. seqNo is a
     * local, so numbering restarts when a new thread runs.
     */
    public final void run()
    {
        long keepAliveTime = 0L;
        short seqNo = 0;
        
        // The queue inspection loop
        while (true) {
            
            // Limit alert timer
            if (DeviceInfo.limitAlertActive) {
                // The limit alert closes after 5000 ms. The first pass records the start time, and
                // a later pass past the limit returns to state 10 and screen 3.
                if (DeviceInfo.alertStartTime == 0L) {
                    DeviceInfo.alertStartTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - DeviceInfo.alertStartTime 
                    > 5000L) {
                    DeviceInfo.state = 10;
                    DeviceInfo.dailyMessage = null;
                    DeviceInfo.lastState = 0;
                    client.showScreen(3);
                    DeviceInfo.limitAlertActive = false;
                    client.updateView();
                    client.clearAlert();
                    client.refresh(Integer.MAX_VALUE);
                }
            } 
            
            // Alert timer
            if (DeviceInfo.alertActive) {
                // The timed alert uses the same alertStartTime and ends after alertSeconds
                // seconds, dropping the oldest pending event if there is one.
                if (DeviceInfo.alertStartTime == 0L) {
                    DeviceInfo.alertStartTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - 
                    DeviceInfo.alertStartTime > DeviceInfo.alertSeconds * 1000) {
                    DeviceInfo.alertActive = false;
                    if (DeviceInfo.pendingEvents.size() > 0) {
                        DeviceInfo.pendingEvents.removeElementAt(0);
                    }
                    client.refresh(Integer.MAX_VALUE);
                }
            } 
            
            synchronized(pending) {
                if (pending.isEmpty()) {
                    // Nothing queued: send a keep-alive when due, otherwise wait.
                    if (keepAlive) {                    
                        // With an empty queue and keep-alives on, a keep-alive is due 5000 ms
                        // after the last counted send in http mode, and 60000 ms in socket mode.
                        // http sends a null request, while socket sends an empty type 2 packet.
                        // Otherwise the thread waits up to one second and loops, so the timers
                        // above run about once a second.
                        if (System.currentTimeMillis() - keepAliveTime > ((
                            ConnectionState.mode == ConnectionState.httpMode)? 5000 : 60000)) {
                            if (ConnectionState.mode == ConnectionState.httpMode) {
                                currentRequest = null;
                            } else if (ConnectionState.mode == ConnectionState.socketMode) {
                                currentRequest = new Packet3((short) 2);
                                // The sequence is seqNo modulo 32767 plus 1. For example, seqNo 4
                                // gives 5 and seqNo 32767 gives 1. Replies are matched against
                                // this value.
                                currentRequest.setSequence((short) ((seqNo % 32767) + 1));
                            }
                        } else {
                            try {
                                pending.wait(1000L);
                            } catch (Exception e) {
                            }
                            
                            continue;
                        }
                    } else {
                        try { 
                            pending.wait(1000L); 
                        } catch (Exception e) {
                        }
                        continue;
                    }
                } else {
                    currentRequest = (Packet3) pending.firstElement();
                    // Add or change the sequence number
                    currentRequest.setSequence((short) ((seqNo % 32767) + 1));
                    // A packet re-enqueued after a timeout gets a new sequence the next time it is
                    // taken.
                    pending.removeElementAt(0);
                }
            }
            
            // Cleared before every send, so the check after the wait reflects only this request.
            responseReady = false;
            
            try {
                // In state 13 this fails at once. Otherwise the loop retries while
                // reconnectAttempts is above zero, waiting reconnectDelay seconds on the queue
                // monitor each time, so a new enqueue cuts the wait short. A success resets
                // attempts to 3. Reaching 0, or entering with 0, throws, and the exception becomes
                // a type 0 error below.
                if (!connectGateway()) {
                    if (DeviceInfo.state == 13) 
                    {
                        throw new Exception(Strings.get(264));
                    }
                    
                    while (DeviceInfo.reconnectAttempts > 0) {
                        try {
                            synchronized (pending) {
                                pending.wait(DeviceInfo.reconnectDelay * 1000);
                            }
                        } catch (Exception e) {
                        }
                        
                        if (connectGateway()) {
                            DeviceInfo.reconnectAttempts = 3;
                            break;
                        }
                        DeviceInfo.reconnectAttempts--;
                    }
                    
                    if (DeviceInfo.reconnectAttempts == 0) {
                        throw new Exception(Strings.get(265));
                    }
                }
                
                /*
                 * Send the request and wait for a response, with at least 
                 * a 60s timeout.
                 */
                synchronized (this) {
                    Packet3[] responses;
                    
                    if (currentRequest != null && currentRequest.type == 999) {
                        // Type 999 goes through downloadImage. Everything else, including a null
                        // http keep-alive, goes through sendPacket.
                        responses = connection.downloadImage(currentRequest);
                    } else {
                        responses = connection.sendPacket(currentRequest);
                    }
                    
                    // Image server and command requests do not count as keep-alive traffic
                    if (currentRequest == null || (currentRequest.type != 999 && currentRequest.type != 998))
                    {
                        keepAliveTime = System.currentTimeMillis();
                    }
                    
                    // In socket mode, a null result leaves the reply to handleResponses or
                    // signalResponse. The thread waits 90 s for type 400 and 60 s otherwise, and
                    // an unset responseReady counts as a timeout.
                    if (ConnectionState.mode == ConnectionState.socketMode && responses == null)
                    {
                        try {
                            if (currentRequest.type == 400) {
                                wait(90000L);
                            } else {
                                wait(60000L);
                            }
                        } catch (Exception e) {
                        }
                        
                        if (!responseReady) {
                            // Outside states 49 and 54, a timeout becomes a local type 301 whose
                            // text is string 263 followed by the request type, for example "413".
                            // In those states, the connection is dropped and the request is
                            // re-enqueued with attempt 2, then 3. The next connectGateway on
                            // attempt 3 switches to http.
                            if (DeviceInfo.state != 49 &&
                                    DeviceInfo.state != 54) { 
                                Packet3 timeoutPacket = new Packet3((short) 301);
                                timeoutPacket.addField(new PacketField2((short) 1, 
                                    new StringBuffer().append(Strings.get(263)).append(currentRequest.type).toString()));
                                try {
                                    this.handleResponses(new Packet3[] {
                                        timeoutPacket});
                                } catch (Exception e) {
                                    this.onConnectionError(e.getMessage());
                                }
                            } else {
                                if (gatewayAttempt == 1) {
                                    connection.disconnect();
                                    connection = null;
                                    gatewayAttempt = 2;
                                    enqueue(currentRequest);
                                }	
                                else if (gatewayAttempt == 2) {
                                    connection.disconnect();
                                    connection = null;
                                    gatewayAttempt = 3;
                                    enqueue(currentRequest);
                                }
                                responseReady = true;
                                notify();
                            }
                        }
                    }
                    else if (ConnectionState.mode != ConnectionState.httpMode && 
                        currentRequest.type != 999 && currentRequest.type != 998)
                    {
                        // Reached outside http mode when the branch above did not apply and the
                        // request is not 999 or 998. A logged-in session gets a type 301, and
                        // state 13 gets one with string 264. Other states retry by re-enqueueing
                        // with attempt 2, or with attempt 3 in states 49 and 54.
                        if (loggedIn) {
                            Packet3 timeoutPacket = new Packet3((short) 301);
                            timeoutPacket.addField(new PacketField2((short) 1, 
                                new StringBuffer().append(Strings.get(263)).append(currentRequest.type).toString()));
                            try {
                                this.handleResponses(new Packet3[] {
                                    timeoutPacket});
                            } catch (Exception e) {
                                this.onConnectionError(e.getMessage());
                            }
                        }
                        else if (DeviceInfo.state != 13) {
                            if (gatewayAttempt == 1) {
                                connection.disconnect();
                                connection = null;
                                gatewayAttempt = 2;
                                enqueue(currentRequest);
                            }	
                            else if ((DeviceInfo.state == 49 || DeviceInfo.state == 54) && gatewayAttempt == 2) {
                                connection.disconnect();
                                connection = null;
                                gatewayAttempt = 3;
                                enqueue(currentRequest);
                            }
                            responseReady = true;
                            notify();
                        }
                        else {
                            Packet3 timeoutPacket = new Packet3((short) 301);
                            timeoutPacket.addField(new PacketField2((short) 1, 
                                new StringBuffer().append(Strings.get(264)).append(currentRequest.type).toString()));
                            try {
                                this.handleResponses(new Packet3[] {
                                    timeoutPacket});
                            } catch (Exception e) {
                                this.onConnectionError(e.getMessage());
                            }
                        }
                    }
                    else 
                    {
                        // The remaining outcomes, in http mode or for 999 and 998 requests, go
                        // straight to handleResponses. Any exception thrown there is reported
                        // through onConnectionError.
                        try {
                            this.handleResponses(responses);
                        } catch (Exception e) {
                            this.onConnectionError(e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                // Connection or send failures become a type 0 packet with the message in field 2.
                // The error branch of handleResponses then reacts according to the current
                // request's type.
                String error = e.getMessage();
                Packet3 connectionError = new Packet3((short) 0);
                connectionError.addField(new PacketField2((short) 2, error));
                
                try {
                    this.handleResponses(new Packet3[] {
                        connectionError
                    });
                } catch (Exception f) {
                    this.onConnectionError(e.getMessage());
                }
            }
            
            // Reached after every pass that got as far as sending, failures included. Passes that
            // only waited leave through continue and skip this step.
            seqNo++;
        }
    }

    /**
     * Restores every static field to its declared starting value and repeats the MultiME
     * registration. pendingHandshake is left as it is.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("com.quavovia.Roshan.bf");
        credentials = new String[2];
        loggedIn = false;
        readStore = null;
        writeStore = null;
        credentialsValid = true;
        reader = null;
        buffer = null;
        writer = null;
        pendingContact = null;
        selectedContact = null;
        gatewayAttempt = 1;
        mmscUrl = "http://mmsc.example@gateway.example/";
        gatewayHost = "gateway.example";
        gatewayPort = "25";
        retryCount = 0;
    }

    /**
     * Releases the static references. credentials becomes null and gatewayAttempt becomes 0, so
     * staticClinitSuperClone must run before sendLogin, sendMessage or the 201 handler read
     * credentials again.
     */
    public static void staticSuperCleaningRoutine()
    {
        credentials = null;
        loggedIn = false;
        readStore = null;
        writeStore = null;
        credentialsValid = false;
        reader = null;
        buffer = null;
        writer = null;
        pendingContact = null;
        selectedContact = null;
        gatewayAttempt = 0;
        pendingHandshake = null;
        mmscUrl = null;
        gatewayHost = null;
        gatewayPort = null;
        retryCount = 0;
    }
}
