/*
 * Runs a background thread that sends request packets to a gateway one at a time and turns the
 * server's reply packets into changes to screens, contacts, chats and service flags. The public
 * send methods build a Packet with numbered fields and put it on a synchronized queue. run() takes
 * the head of the queue, stamps an id on it, makes sure a connection exists through connect(),
 * sends it, and either passes the replies to handleResponses or waits on this object until wake()
 * or a handler's notify sets responded. Static fields are shared by all instances: the saved
 * credentials, the gateway host and port, and the retry state.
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

import unnamed.ChatManager;
import unnamed.ChoiceField;
import unnamed.Contact;
import unnamed.ContactStore;
import unnamed.ImageCache;
import unnamed.InfoForm;
import unnamed.ListItem;
import unnamed.LogoutPanel;
import unnamed.MenuEntry;
import unnamed.Notice;
import unnamed.Packet;
import unnamed.PacketField;
import unnamed.PlaceEntry;
import unnamed.ProfileCache;
import unnamed.ResultList;
import unnamed.StatusBar;
import unnamed.Tab;

/**
 * Extends Thread so that run() is the send loop. The object's own monitor does two jobs: run()
 * waits on it for asynchronous replies, and handleResponses, wake() and reset() synchronize on it.
 */
public final class GatewaySession extends Thread { // Client's network thread
	static {
		// Registers the class with MultiME under the same key that the record-store calls below
		// pass. staticClinitSuperClone repeats this registration.
		MultiME.classLoaded("com.quavovia.Roshan.a");
	}

	/**
	 * Holds Packets waiting to be sent, guarded by the Vector's own monitor. enqueue appends to it
	 * and notifies. run() removes only the first element, and also waits on this object both while
	 * idle and between connection retries.
	 */
	private Vector queue = new Vector();
	/**
	 * Created lazily by connect(). Every close in this class is followed by setting it to null, so
	 * the next connect() builds a fresh Connection rather than reusing a closed one.
	 */
	public Connection connection;
	private MainCanvas ui;
	private ChatManager contacts;
	private Main main;
	private ContactStore contactStore;
	/**
	 * The request being sent or awaited. Reply handlers compare reply ids against it. It is null
	 * during HTTP keep-alive polls, and a null current makes most reply branches ignore the
	 * packet.
	 */
	private Packet current = null;
	/**
	 * run() sets this to false before each send. After waiting up to 60 or 90 seconds, run() reads
	 * it to decide whether the request timed out.
	 */
	private boolean responded = false; // indicates that server responded to current request
	/**
	 * Set to true once a 419 or 403 reply completes login. It is cleared on logout, on a forced
	 * 301, on a rejected login and in handleError.
	 */
	public boolean reconnect = false; // enables keep-alive polling while the queue is idle
	/**
	 * Set only by a matching 203 reply. When a socket send returns no usable reply, run() checks
	 * this flag to decide between a synthetic 301 logout and a retry over another port or HTTP.
	 */
	public static boolean loggedIn = false;
	/**
	 * Kept in static fields so that the finally blocks can hand them to MainCanvas.closeStore
	 * whether or not opening succeeded.
	 */
	private static RecordStore recordStore = null;
	private static RecordStore writeStore = null;
	/**
	 * Index 0 holds the username and index 1 the password, as written by saveCredentials. Index 1
	 * is lowercased and hashed into the 202 request, and index 0 is the sender field of outgoing
	 * 500 messages.
	 */
	public static String credentials[] = new String[2];
	/**
	 * Reset to true at the start of each load. It becomes false if the read throws or if either
	 * string is missing.
	 */
	private static boolean credentialsValid = true;
	/**
	 * Static scratch streams used during load and save. They are reassigned on every call and
	 * closed there.
	 */
	private static DataInputStream reader = null;
	private static ByteArrayOutputStream buffer = null;
	private static DataOutputStream writer = null;
	/**
	 * The contact built from the most recent 402 reply. It is then either attached to an open chat
	 * or added to the contact store.
	 */
	private static Contact lastRequest = null;
	/**
	 * Holds the selected contact while a 411 reply rewrites its field 54 and re-adds it to the
	 * store.
	 */
	private static Contact lastContact = null;
	/**
	 * Selects connect()'s target. A value of 1 means the stored host and port, or the defaults. A
	 * value of 2 means the other of the ports 25 and 9119. Any other value, such as the 3 set by
	 * run() after a second timeout, makes connect() switch to HTTP. Successful 201 and type-3
	 * replies, handleError and a failure while in state 2 all reset it to 1.
	 */
	private static int retryState = 1;
	/**
	 * Holds a 420 reply that arrived while a 400 request was in flight. A later matching 403 reply
	 * reads its fields 1 and 2 to write the sync pair. reset() clears it.
	 */
	private static Packet pendingAd = null;
	public static String mmsUrl = "http://mmsc.example@gateway.example/";
	/**
	 * The in-memory gateway target. In state 1, connect() overwrites it from stored strings 1 and
	 * 2. A successful type-3 reply writes the values back to storage and then restores these
	 * defaults in memory.
	 */
	public static String gatewayHost = "gateway.example";
	public static String gatewayPort = "25";
	/**
	 * Incremented once per 402 reply. It is separate from run()'s local requestcount, which
	 * produces packet ids, and both static routines set it to zero.
	 */
	private static int requestCount = 0;

	/**
	 * Only stores the collaborators; no connection is opened and the loop does not run until the
	 * caller invokes start().
	 */
	public GatewaySession(MainCanvas ui, Main main, ContactStore contactStore, ChatManager contacts) {
		this.ui = ui;
		this.main = main;
		this.contacts = contacts;
		this.contactStore = contactStore;
	}

	/**
	 * Returns true when a send can proceed and false when socket opening failed with no fallback.
	 * In HTTP mode it only ensures that a Connection object exists. In socket mode with a closed
	 * connection, screen 13 tries the current host and port once. Other screens pick the target by
	 * retryState, try it, and on failure try the other port or switch Main.connectionMode to HTTP.
	 * A true result can therefore mean that the caller will now talk over HTTP.
	 */
	private boolean connect() {
		if (connection == null) {
			connection = new Connection(this);
		}

		if (Main.connectionMode == Main.socketMode) {
			if (!connection.isOpen()) {
				// On screen 13 the host and port are used exactly as they stand, with no port
				// toggling. A failure drops the connection and returns false, which run() turns
				// into an exception carrying text 264.
				if (MainCanvas.screen == 13) {
					try {
						connection.open(gatewayHost, gatewayPort);
					} catch (Exception _ex) {
						connection.close();
						connection = null;
						return false;
					}
				} else {
					// In state 1, a null stored string 1 restores both defaults. Otherwise both
					// host and port are taken from storage, so the port comes from stored string 2
					// even if that entry is null.
					if (retryState == 1) {
						if(MainCanvas.readString(1) == null) {
							gatewayHost = "gateway.example";
							gatewayPort = "25";
						} else {
							gatewayHost = MainCanvas.readString(1);
							gatewayPort = MainCanvas.readString(2);
						}
					} else if (retryState == 2) {
						// In state 2 the host is kept and the port flips. For example, a stored
						// port "9119" makes this attempt use "25", while any other stored port, or
						// none, makes it use "9119".
						if ((MainCanvas.readString(2) != null) && (MainCanvas.readString(2).compareTo("9119") == 0)) {
							gatewayPort = "25";
						} else {
							gatewayPort = "9119";
						}
					} else if (retryState != 2) {
						retryState = 1;
						Main.connectionMode = Main.httpMode;
						connection = new Connection(this);
						return true;
					}
					try {
						connection.open(gatewayHost, gatewayPort);
					} catch (Exception _ex) {
						connection.close();
						connection = null;
						// The failed Connection was closed and discarded, so a new object is built
						// before the second attempt.
						connection = new Connection(this);
						// A first-attempt failure in state 1 moves to state 2 and immediately
						// tries the other port. For example, 25 becomes 9119 and 9119 becomes 25.
						if (retryState == 1) {
							retryState = 2;
							if (gatewayPort.compareTo("9119") == 0) {
								gatewayPort = "25";
							} else {
								gatewayPort = "9119";	
							}
							try {
								connection.open(gatewayHost, gatewayPort);
							} catch (Exception _ex2) {
								connection.close();
								connection = null;
								// When both ports fail, screens 49 and 54 fall back to HTTP and
								// report success. Other screens return false, which sends run()
								// into its timed retry loop.
								if (MainCanvas.screen == 49 || MainCanvas.screen == 54) {
									Main.connectionMode = Main.httpMode;
									connection = new Connection(this);
									return true;
								}
								return false;
							}
						} else if (retryState == 2) {
							// A failure in state 2 resets to state 1 and selects HTTP. Execution
							// then falls through to return true, so the request is sent over HTTP
							// with the new Connection.
							retryState = 1;
							connection.close();
							connection = null;
							Main.connectionMode = Main.httpMode;
							connection = new Connection(this);
						}
					}
				}
			}
		}

		// Reached when the socket was already open, when the mode is not the socket mode, or after
		// a successful open.
		return true;
	}

	/**
	 * Appends under the queue lock and calls notify. This wakes run() from its idle wait(1000),
	 * and also from the timed wait between connection retries, so a new request cuts a retry delay
	 * short.
	 */
	private void enqueue(Packet request) {
		synchronized (queue) {
			queue.addElement(request);
			queue.notify();
		}
	}

	/**
	 * Replaces credentials with a new two-slot array and then reads two UTF strings from record 1
	 * of store "29". Any exception, such as a missing store or record, marks the credentials
	 * invalid. Because the array is new, a failed read leaves both entries null rather than
	 * keeping the previous values. The store is passed to closeStore in every case, including when
	 * opening failed and it is still null.
	 */
	public static boolean loadCredentials() {
		recordStore = null;
		credentialsValid = true;
		credentials = new String[2];
		reader = null;
		try {
			recordStore = MultiME.openRecordStore("29", false, "com.quavovia.Roshan.a");

			// Record id 1 is expected. saveCredentials deletes and recreates the store before its
			// single addRecord, and the first record added to a new RMS store gets id 1.
			reader = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			credentials[0] = reader.readUTF();
			credentials[1] = reader.readUTF();
			reader.close();
		} catch (Exception _ex) {
			credentialsValid = false;
		} finally {
			MainCanvas.closeStore(recordStore);
		}

		// Also covers a partial read. If the username was read but reading the password threw,
		// index 1 stays null and the result is false.
		if (credentials[0] == null || credentials[1] == null)
			credentialsValid = false;

		return credentialsValid;
	}

	/**
	 * Deletes the whole store, then recreates it with one record holding the username and then the
	 * password, as writeUTF strings. Failures are swallowed and the caller gets no result. A null
	 * argument makes writeUTF throw after the delete, so the store is left without the record and
	 * the next loadCredentials returns false.
	 */
	public static void saveCredentials(String username, String password) {
		writeStore = null;

		try {
			// Deleting fails when the store does not exist yet, so the exception is ignored and
			// creation goes ahead.
			MultiME.deleteRecordStore("29", "com.quavovia.Roshan.a");
		} catch (Exception _ex) {
		}

		try {
			writeStore = MultiME.openRecordStore("29", true, "com.quavovia.Roshan.a");
			buffer = new ByteArrayOutputStream();
			writer = new DataOutputStream(buffer);
			writer.writeUTF(username);
			writer.writeUTF(password);
			writer.close();
			byte flow[] = buffer.toByteArray();
			// buffer.size() equals flow.length here, so addRecord stores all the written bytes
			// starting at offset 0.
			int len = buffer.size();
			writeStore.addRecord(flow, 0, len);
			buffer.close();
		} catch (Exception _ex) {
		} finally {
			MainCanvas.closeStore(writeStore);
		}
	}

	/**
	 * Builds a packet of the caller's type with the key as string field 1.
	 */
	public final void sendRequest(short requestid, String key) {
		Packet packet;
		(packet = new Packet(requestid)).add(new PacketField((short) 1, key));
		enqueue(packet);
	}

	/**
	 * Always uses type 998, with key in field 1 and key2 in field 2 when it is not null. A type-1
	 * reply while a 998 is current sets MainCanvas.authState to 1 without checking the id. run()
	 * also does not count 998 traffic toward the keep-alive clock.
	 */
	public final void sendAuthRequest(short requestid, String key, String key2) { // 998
		Packet packet;
		(packet = new Packet((short) 998)).add(new PacketField((short) 1, key));
		if (key2 != null) {
			packet.add(new PacketField((short) 2, key2));
		}
		enqueue(packet);
	}

	/**
	 * Field 1 is the fixed short 1, field 2 the data, and field 5 the byte count. The offset goes
	 * in field 4 unless it is -1. On a matching type-1 reply, a link in reply field 1 is shown. If
	 * there is none and field 5 was 0, the cached normal-status link is shown, or a status request
	 * is sent first when none is cached.
	 */
	public final void sendBinaryMessage(short fromuserid, byte data[], short offset, byte bytes) { // 504
		Packet packet;
		(packet = new Packet((short) 504)).add(new PacketField((short) 1, (short) 1));
		packet.add(new PacketField((short) 2, data));
		if (offset != -1) {
			packet.add(new PacketField((short) 4, offset));
		}
		packet.add(new PacketField((short) 5, bytes));
		enqueue(packet);
	}

	/**
	 * Sends only the status byte in field 1. The 910 reply handler switches on that byte to decide
	 * which MainCanvas status string receives reply field 1.
	 */
	public final void sendStatus(byte b, String s) {// 910
		Packet packet;
		(packet = new Packet((short) 910)).add(new PacketField((short) 1, b));

		enqueue(packet);
	}
	
	/**
	 * Like sendStatus, but adds the text as field 3 when it is not null. For status bytes 1 and 2,
	 * the reply handler appends this text to the returned string and adds the result back to the
	 * reply as field 1.
	 */
	public final void sendStatusWithText(byte b, String s, boolean auto) {// 910
		Packet packet;

		packet = new Packet((short) 910);
		packet.add(new PacketField((short) 1, b));

		if (s != null) {
			packet.add(new PacketField((short) 3, s));
		}

		enqueue(packet);
	}	
	
	/**
	 * Reports the screen width and then the height, both as int fields.
	 */
	public final void sendClientInfo() {// 101
		Packet packet;
		(packet = new Packet((short) 101)).add(new PacketField((short) 1, MainCanvas.width));
		packet.add(new PacketField((short) 1, MainCanvas.height));
		enqueue(packet);
	}

	/**
	 * Field 1 is MainCanvas.keyFor of the id, field 2 the maximum size, field 3 is 0 for chat and
	 * 1 otherwise, and field 4 is the raw id. run() sends type 999 with sendChunked. The reply
	 * handler reads field 3 back to route the bytes either to ui.receiveChunk or to
	 * MainCanvas.storeChunk under field 4.
	 */
	public final void sendChunkRequest(String subscriptionid, int maxsize, boolean chat) { // 999
		Packet packet;
		(packet = new Packet((short) 999)).add(new PacketField((short) 1, MainCanvas.keyFor(subscriptionid)));
		packet.add(new PacketField((short) 2, maxsize));
		packet.add(new PacketField((short) 3, chat ? 0 : 1));
		packet.add(new PacketField((short) 4, subscriptionid));
		enqueue(packet);
	}

	/**
	 * The text goes in field 2 with no field 1. A matching type-1 reply moves to screen 15.
	 */
	public final void sendTextCommand(String command) { // 904
		Packet packet;
		(packet = new Packet((short) 904)).add(new PacketField((short) 2, command));
		enqueue(packet);
	}

	/**
	 * Sends the key plus the fixed byte 2. A matching type-1 reply moves to screen 6 and closes
	 * the dialog.
	 */
	public final void sendFlaggedRequest(String key, boolean enhanced) { // 417
		Packet packet;
		(packet = new Packet((short) 417)).add(new PacketField((short) 1, key));
		packet.add(new PacketField((short) 2, (byte) 2));

		enqueue(packet);
	}

	/**
	 * The arguments are stored in the reverse order of the parameter list: key goes to field 1 and
	 * key2 to field 2.
	 */
	public final void sendCustomRequest(short requestid, String key2, String key) {
		Packet packet;
		(packet = new Packet(requestid)).add(new PacketField((short) 1, key));
		packet.add(new PacketField((short) 2, key2));
		enqueue(packet);
	}

	/**
	 * A non-null group id selects type 752 with the group in field 1. Otherwise type 751 carries
	 * fromuserid in field 1. The message is field 2 in both cases. A matching 750 reply to a 751
	 * clears the status message's second part by passing null.
	 */
	public final void sendMessageRequest(String fromuserid, String message, String chatGroupID) { // 751 / 752
		Packet packet = null;
		if(chatGroupID != null) {
			(packet = new Packet((short) 752)).add(new PacketField((short) 1, chatGroupID));
		} else {
			(packet = new Packet((short) 751)).add(new PacketField((short) 1, fromuserid));
		}
		
		packet.add(new PacketField((short) 2, message));
		enqueue(packet);
	}

	/**
	 * Order matters. The cache is cleared when the user changes, the credentials are saved before
	 * sending, and the login configuration is loaded when absent. Only then is packet 200 built.
	 * The server answers with 201, which makes the 201 branch queue a 202 hash, and then 203
	 * completes the login.
	 */
	public final void login(String username, String password) { // 200
		// A different previously saved username clears the contact cache. When nothing is saved,
		// credentials[0] is null and the cache is kept.
		if (credentials[0] != null
				&& !credentials[0].equals(username)) {
			ContactStore.clearCache();
		}

		saveCredentials(username, password);

		// Runs the same reload sequence as the 920 reply with code 2: load the configuration,
		// reload resources, reset contacts, clear chats and clear the canvas cache.
		if (!MainCanvas.hasLoginConfig()) {
			MainCanvas.loginConfig = MainCanvas.loadLoginConfig(true);
			Resources.reload();
			ContactStore.reset();
			ChatManager.clearAll();
			MainCanvas.cache.clear();
		}
		Packet packet;
		(packet = new Packet((short) 200)).add(new PacketField((short) 1, (short) 1));
		packet.add(new PacketField((short) 2, (byte) 2));
		// The version string must be "major.minor" with numeric parts. For example, "3.12" gives
		// 3*100+12 = 312 and "1.5" gives 105. A string without a dot makes substring(0, -1) throw,
		// and "1.2.3" makes parseInt("2.3") throw. The value is narrowed to a short.
		int clientVersion;
		clientVersion = (Integer.parseInt(Main.version.substring(0, Main.version
				.indexOf("."))) * 100)
				+ Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1,
						Main.version.length()));
		packet.add(new PacketField((short) 3, (short) clientVersion));
		packet.add(new PacketField((short) 5, username));
		packet.add(new PacketField((short) 7, "J2MEv" + Main.version));
		
		// The platform property is read once and cached in MainCanvas. A platform string
		// containing the vendor substring tested below sets platformType to 1.
		if (MainCanvas.platform == null) {
			try {
				MainCanvas.platform = System.getProperty("microedition.platform");
			} catch (Exception _ex) {
			}

			if (MainCanvas.platform != null && MainCanvas.platform.indexOf("Sony") != -1) {
				MainCanvas.platformType = 1;
			}
		}

		packet.add(new PacketField((short) 8, MainCanvas.platform != null ? MainCanvas.platform : "Unknown"));
		// Field 9 is 99 when stored int 13 equals 1, and 1 otherwise.
		if (MainCanvas.readInt(13) == 1) {
			packet.add(new PacketField((short) 9, (byte) 99));
		} else {
			packet.add(new PacketField((short) 9, (byte) 1));
		}

		packet.add(new PacketField((short) 11, MainCanvas.clientBuild));
		// Reports the usable area: the width less 6 pixels, and the height less the header height.
		packet.add(new PacketField((short) 12, (MainCanvas.width - 6)));
		packet.add(new PacketField((short) 13, (MainCanvas.height - MainCanvas.headerHeight)));
		packet.add(new PacketField((short) 15, MainCanvas.language));
		// getInt returns a nullable Integer, so a login configuration without field 1 makes
		// intValue() throw here. That exception propagates to whoever called login.
		packet.add(new PacketField((short) 16, MainCanvas.loginConfig.getInt((short) 1).intValue()));
		// Cell id is sent only when the device exposes it
		if (System.getProperty("CellID") != null) {
			packet.add(new PacketField((short) 17, System.getProperty("CellID")));
		}
		enqueue(packet);
	}

	// 800 / 805
	public final void sendSubscription(String contactid, String screenName, int category, int action) {
		// An action of 0 sends type 805 with only the id and screen name. Any other action sends
		// 800 and adds the category and action as bytes in fields 4 and 5. The 800 reply handler
		// reads field 4 back: a category of 1 stores the subscription id and name and shows screen
		// 29, and any other category shows screen 16.
		Packet packet = null;
		
		if(action == 0) {
			packet = new Packet((short) 805);
		} else {
			packet = new Packet((short) 800);
			packet.add(new PacketField((short) 4, (byte)category));
			packet.add(new PacketField((short) 5, (byte)action));
		}

		packet.add(new PacketField((short) 1, contactid));
		packet.add(new PacketField((short) 2, screenName));

		enqueue(packet);
	}	
	
	/**
	 * Reuses the 906 reply that the 906 branch saved in ui.serviceResponse. The packet is retyped
	 * to 907 in place and sent back with all its fields. The 907 reply handler then reads fields
	 * 15, 18, 24 and 21 from it. This needs an earlier 906 reply, and afterwards
	 * ui.serviceResponse itself has type 907.
	 */
	public final void sendRefresh() { // 907
		Packet packet;
		(packet = ui.serviceResponse).type = 907;
		enqueue(packet);
	}

	/**
	 * The settings id, and for 206 the value, are cast to byte, so inputs above 127 wrap. For
	 * example, 200 becomes -56. A 206 reply, whether an error or a success, advances
	 * ui.serviceScreen through 85, 86, 87 and 88 to 89 while ui.settingsStep is 1.
	 */
	public final void sendSettings(short setting_request, int settings_id,
			int value, boolean state) {
		Packet packet;
		(packet = new Packet(setting_request)).add(new PacketField((short) 1,
				(byte) settings_id));

		// Only request 206 carries a value
		if (setting_request == 206) {
			packet.add(new PacketField((short) 2, (byte) value));
			packet.add(new PacketField((short) 3, (byte) 0));
		}

		enqueue(packet);
	}

	/**
	 * Each part is optional: a null userid, a reload of -1 and a null message are all left out. An
	 * error reply to 700 rebuilds the logout panel with two entries and opens screen 55.
	 */
	public final void sendNotification(String userid, int reload, String message) { // 700
		Packet packet = new Packet((short) 700);
		if (userid != null) {
			packet.add(new PacketField((short) 1, userid));
		}

		if (reload != -1) {
			packet.add(new PacketField((short) 2, (byte) reload));
		}

		if (message != null) {
			packet.add(new PacketField((short) 3, message));
		}

		enqueue(packet);
	}

	public final void sendContactUpdate(String contactid, boolean custom,
			boolean mobile, int category) { // 413
		// The booleans become bytes 1 or 0, and a category of -1 is left out. Both a matching
		// type-1 reply and a 402 reply to 413 remove the first entry of ui.invites.
		Packet packet;
		(packet = new Packet((short) 413)).add(new PacketField((short) 1, contactid));
		packet.add(new PacketField((short) 2, custom ? (byte) 0x01 : (byte) 0x00));
		if (category != -1) {
			packet.add(new PacketField((short) 3, category));
		}
		packet.add(new PacketField((short) 4, mobile ? (byte) 0x01 : (byte) 0x00));
		enqueue(packet);
	}

	public final void sendRegistration(String username, String password,
			String email, String mobile, String login) { // 103
		// A matching type-1 reply saves the username and password from fields 1 and 2 of this
		// request, reloads them, and shows reply field 1.
		Packet packet;
		(packet = new Packet((short) 103)).add(new PacketField((short) 1, username));
		packet.add(new PacketField((short) 2, password));
		packet.add(new PacketField((short) 3, email));
		packet.add(new PacketField((short) 4, mobile));
		packet.add(new PacketField((short) 5, login));
		enqueue(packet);
	}

	public final void sendCodeRequest(int requestid) { // 7
		Packet packet;
		(packet = new Packet((short) 7)).add(new PacketField((short) 1, requestid));
		enqueue(packet);
	}

	/**
	 * Sends a packet with no fields. Within this class it is used for 400 after a 203 reply when
	 * the contacts must be fetched again, and for 300 after the language reset in reply 920.
	 */
	public final void sendEmptyRequest(short requestid) {
		enqueue(new Packet(requestid));
	}

	/**
	 * A matching type-1 reply updates the view and removes MainCanvas.alerts element 0. With no
	 * alerts, removeElementAt throws, and run() reports that as a type-0 error.
	 */
	public final void sendTypedRequest(byte b, short requestid) { // 9
		Packet packet;
		(packet = new Packet((short) 9)).add(new PacketField((short) 1, b));
		packet.add(new PacketField((short) 2, requestid));
		enqueue(packet);
	}

	/**
	 * A matching type-1 reply shows reply field 1 and returns to screen 10 via message target 16.
	 */
	public final void sendTransfer(String target, String text, byte kind, int value) { // 900
		Packet packet;
		(packet = new Packet((short) 900)).add(new PacketField((short) 1, target));
		packet.add(new PacketField((short) 2, text));
		packet.add(new PacketField((short) 3, kind));
		packet.add(new PacketField((short) 4, value));
		enqueue(packet);
	}

	// 500
	public final void sendMessage(short type, String username, int msg_id,
			String body, byte[] binary, short binary_id) {
		// The type is cast to a byte for field 1. The sender in field 2 is MainCanvas.userName for
		// type 2 and the saved username otherwise. Field 3 is always 1, and it is read as a
		// position when an error comes back. An msg_id of -1 is left out, and binary data, when
		// given, replaces the body in field 8. An error reply for types 1, 4, 5, 6 or 8 records a
		// failed entry in the chat, and types 2 and 9 show a message.
		Packet packet;
		(packet = new Packet((short) 500)).add(new PacketField((short) 1, (byte) type));
		packet.add(new PacketField((short) 2, type == 2 ? MainCanvas.userName : credentials[0]));
		packet.add(new PacketField((short) 3, (byte) 1));
		packet.add(new PacketField((short) 4, username));

		if (msg_id != -1)
			packet.add(new PacketField((short) 5, msg_id));
		packet.add(new PacketField((short) 6, binary_id));

		if (binary == null)
			packet.add(new PacketField((short) 8, body));
		else
			packet.add(new PacketField((short) 8, binary));
		enqueue(packet);
	}

	public final void sendGroupMessage(short type, String recipient, String body,
			int position, byte[] binary, short binary_id) { // 500
		// Same layout as sendMessage, except that the caller supplies the position and field 5 is
		// never written. So an error reply with a position above 1 records the failure in the
		// group chat, using the recipient from field 4.
		Packet packet;
		(packet = new Packet((short) 500)).add(new PacketField((short) 1, (byte) type));
		packet.add(new PacketField((short) 2, credentials[0]));
		packet.add(new PacketField((short) 3, (byte) position));
		packet.add(new PacketField((short) 4, recipient));
		packet.add(new PacketField((short) 6, binary_id));

		if (binary == null)
			packet.add(new PacketField((short) 8, body));
		else
			packet.add(new PacketField((short) 8, binary));
		enqueue(packet);
	}

	/**
	 * Sends the caller's type with one int in field 1. A matching type-6 reply reads the current
	 * request's field 1 as an int (1, 2, 4 or 5) to choose which InfoForm to open.
	 */
	public final void sendTypedInt(short id, int data) {
		Packet packet;
		(packet = new Packet(id)).add(new PacketField((short) 1, data));
		enqueue(packet);
	}

	/**
	 * A matching 401 reply to a 408 adds the returned group. On screens 23 and 52 it also rebuilds
	 * the group choice field of the open form.
	 */
	public final void sendSessionRequest(String s) { // 408
		Packet packet;
		(packet = new Packet((short) 408)).add(new PacketField((short) 2, s));
		enqueue(packet);
	}

	/**
	 * The field id is an int in field 1 and the string is field 2. A matching type-1 reply removes
	 * the pending request named by field 2 and refreshes the selected contact.
	 */
	public final void sendFieldRequest(String s, int fieldid) { // 410
		Packet packet;
		(packet = new Packet((short) 410)).add(new PacketField((short) 1, fieldid));
		packet.add(new PacketField((short) 2, s));
		enqueue(packet);
	}

	/**
	 * The position is sent as a byte. A matching type-1 reply copies it back into
	 * MainCanvas.statePosition, or -1 if the field is absent.
	 */
	public final void sendStateRequest(int position) {// 600
		Packet packet;
		(packet = new Packet((short) 600)).add(new PacketField((short) 1, (byte) position));
		enqueue(packet);
	}

	public final void sendInfoRequest(String s) {// 601
		Packet packet;
		(packet = new Packet((short) 601)).add(new PacketField((short) 1, s));
		enqueue(packet);
	}

	public final void sendInviteRequest(String s) {// 602
		Packet packet;
		(packet = new Packet((short) 602)).add(new PacketField((short) 1, s));
		enqueue(packet);
	}

	public final void sendPairRequest(int user_id, int au_user_id) { // 411
		// A matching type-1 reply rewrites field 54 of the selected contact with au_user_id, or
		// with "-1" when that value was -1 and so left out, and then re-adds the contact to the
		// store.
		Packet packet;
		(packet = new Packet((short) 411)).add(new PacketField((short) 1, user_id));
		if (au_user_id != -1) {
			packet.add(new PacketField((short) 2, au_user_id));
		}
		enqueue(packet);
	}

	public final void sendChatRequest(String screen, String username,
			String password, String conference, String topic,
			String welcome_message, String chat_type, int chat_id,
			boolean canwhisper, String port_num_and_id) { // 405
		// Each optional value is added only when present: chat_id unless it is -1, and strings
		// unless null. The whisper flag byte goes in only together with the password.
		Packet packet = new Packet((short) 405);
		if (chat_id != -1) {
			packet.add(new PacketField((short) 2, chat_id));
		}
		if (screen != null) {
			packet.add(new PacketField((short) 3, screen));
		}
		if (password != null) {
			packet.add(new PacketField((short) 12, password));
			packet.add(new PacketField((short) 24, canwhisper ? (byte) 1 : (byte) 0));
		}
		if (username != null) {
			packet.add(new PacketField((short) 8, username));
		}
		if (port_num_and_id != null) {
			packet.add(new PacketField((short) 26, port_num_and_id));
		}
		enqueue(packet);
	}

	public final void sendVoteRequest(String id, byte category, byte option, byte vote) { // 807
		Packet packet;
		(packet = new Packet((short) 807)).add(new PacketField((short) 1, id));
		packet.add(new PacketField((short) 2, category));
		packet.add(new PacketField((short) 3, option));
		packet.add(new PacketField((short) 4, vote));
		enqueue(packet);
	}
	
	public final void sendProfileRequest(String s, String mc, String hp,
			String gc, String sc, String yah, String msn, int type, int pic_id) { // 407
		// Field 1 is the type. Each non-null string has its own field id, and these ids do not
		// follow the parameter order: s is 3, mc 8, hp 12, gc 14, yah 16, sc 18 and msn 22. A
		// pic_id of -1 is left out. A matching 402 reply to 407 replaces the selected contact with
		// the returned one.
		Packet packet;
		(packet = new Packet((short) 407)).add(new PacketField((short) 1, type));
		if (s != null) {
			packet.add(new PacketField((short) 3, s));
		}
		if (msn != null) {
			packet.add(new PacketField((short) 22, msn));
		}
		if (mc != null) {
			packet.add(new PacketField((short) 8, mc));
		}
		if (hp != null) {
			packet.add(new PacketField((short) 12, hp));
		}
		if (gc != null) {
			packet.add(new PacketField((short) 14, gc));
		}
		if (yah != null) {
			packet.add(new PacketField((short) 16, yah));
		}
		if (sc != null) {
			packet.add(new PacketField((short) 18, sc));
		}
		if (pic_id != -1) {
			packet.add(new PacketField((short) 2, pic_id));
		}
		enqueue(packet);
	}

	/**
	 * Releases run() from its wait on this object by marking the request as answered. It must be
	 * synchronized because notify needs the monitor.
	 */
	public final synchronized void wake() {
		responded = true;
		notify();
	}

	/**
	 * Synchronized on this. A delivery from another thread can therefore enter only while run() is
	 * inside wait(), which releases the monitor. Calls made from run() itself re-enter freely. A
	 * pending 300 request is handled before any packet is looked at. Otherwise each packet is
	 * dispatched by type. A null array with a request in flight shows a connection failure.
	 */
	public final synchronized void handleResponses(Packet[] packets) {
		// Local snapshot of the current request. The 402 branch sets this local to null, so later
		// packets in the same batch no longer count as replies to it.
		Packet currrentrequest = this.current;
		
		// A pending 300 request drops the connection and logs in again
		if (currrentrequest != null && currrentrequest.type == 300) {
			// Target screen 68 ends the application instead of logging in again.
			if (MainCanvas.targetScreen == 68) {
				main.exit();
				return;
			}
			
			// The connection is closed and the saved mode restored before reset(), so the new
			// login below goes out through a fresh connection in the stored mode.
			ui.dismiss();

			if (connection != null) {
				connection.close();
				connection = null;
				Main.connectionMode = MainCanvas.readInt(10);
			}

			if (loggedIn) {
				reconnect = false;
				loggedIn = false;
			}
			
			reset();

			if (MainCanvas.targetScreen == 67) {
				ui.restore();
			}

			ui.setStatus(1, Resources.text(73));

			// The login uses the saved credentials only when stored int 1 equals 1. Otherwise both
			// arguments are null.
			login(MainCanvas.readInt(1) == 1 ? credentials[0] : null,
					MainCanvas.readInt(1) == 1 ? credentials[1] : null);
			// The 300 request counts as answered, so the waiting sender is released before the UI
			// refresh.
			responded = true;
			notify();
			ui.refresh(Integer.MAX_VALUE);
			return;
		}

		if (packets != null) {
			for (int packetcount = 0; packetcount < packets.length; packetcount++) {
				Packet response = packets[packetcount];
				switch (response.type)
				{
				// An error reply. It is ignored when no request is in flight. Otherwise the
				// handling depends on the type of that request, and every path ends by releasing
				// the sender.
				case 0:
					if (currrentrequest != null) {
						ui.dismiss();
						switch (currrentrequest.type) {
						case 2:
						case 201:
							// A rejected 2 or 201 request on screen 49 shows fixed text 266 and
							// targets screen 52. Elsewhere it shows the server's field 2. Both
							// paths reset retryState to 1.
							if (MainCanvas.screen == 49) {
								ui.showMessage(Resources.text(266), 52,
										Resources.text(113), MainCanvas.screen, 1);
							} else {
								ui.showMessage(packets[packetcount].getString((short) 2),
										MainCanvas.targetScreen,
										Resources.text(113), MainCanvas.screen, 2);
							}
							loggedIn = false;
							retryState = 1;
							break;
						case 200:
						case 202:
							// A rejected 200 or 202 stops keep-alive, drops the connection and
							// restores the stored connection mode, then shows the server's reason.
							reconnect = false;
							if (connection != null) {
								connection.close();
								connection = null;
								Main.connectionMode = MainCanvas.readInt(10);
							}
							ui.showMessage(packets[packetcount].getString((short) 2),
									MainCanvas.targetScreen,
									Resources.text(113), MainCanvas.screen, 2);
							loggedIn = false;
							break;
						case 206:
							ui.showMessage(packets[packetcount].getString((short) 2),
									MainCanvas.targetScreen,
									Resources.text(113), MainCanvas.screen, 2);
							
							// While in settings step 1, a failed 206 marks the current service as
							// disabled and moves serviceScreen one step along 85 to 89, so that
							// nextService() handles the next one.
							if (ui.settingsStep == 1) {
								if (ui.serviceScreen == 85) {
									MainCanvas.firstServiceEnabled = false;
									ui.serviceScreen = 86;
									ui.nextService();
								} else if (ui.serviceScreen == 86) {
									MainCanvas.secondServiceEnabled = false;
									ui.serviceScreen = 87;
									ui.nextService();
								} else if (ui.serviceScreen == 87) {
									ui.refresh(Integer.MAX_VALUE);
									MainCanvas.thirdServiceEnabled = false;
									ui.serviceScreen = 88;
									ui.nextService();
								} else if (ui.serviceScreen == 88) {
									ui.refresh(Integer.MAX_VALUE);
									MainCanvas.fourthServiceEnabled = false;
									ui.serviceScreen = 89;
									ui.nextService();
								}
							}
							break;
						case 300:
							main.exit();
							break;
						case 406:
						case 409:
							// There is no break here, so 406 and 409 continue into default and
							// also show the server's field 2.
							ui.closeDialog();
							ui.updateView();
						default:
							ui.showMessage(packets[packetcount].getString((short) 2),
									MainCanvas.targetScreen,
									Resources.text(113), MainCanvas.screen, 2);
							break;
						case 500:
							// The message type byte from field 1 of the request selects the
							// handling. If a message id was sent, the failure is recorded against
							// that id and recipient. If a position byte above 1 was sent, the
							// failure goes to the group recipient at that position. Otherwise a
							// plain failed entry is added. For example, sendGroupMessage with
							// position 3 has no field 5 and takes the second path.
							switch ((short) currrentrequest.getByte((short) 1).byteValue()) {
							case 1:
							case 4:
							case 5:
							case 6:
							case 8:
								if(currrentrequest.getInt((short) 5) != null) {
									contacts.addMessage(
											2,
											currrentrequest.getInt((short) 5).intValue(),
											packets[packetcount].getString((short) 2),
											currrentrequest.getByte((short) 1).byteValue(),
											currrentrequest.getString((short) 4)
													.toString(), Resources.text(113), 1,
											null,
											null, (short) 1);
								
								} else if (currrentrequest.getByte((short) 3) != null
										&& currrentrequest.getByte((short) 3).byteValue() > 0x01) {
									contacts.addMessage(
											2,
											-1,
											packets[packetcount].getString((short) 2),
											currrentrequest.getByte((short) 1).byteValue(),
											null,
											Resources.text(113),
											currrentrequest.getByte((short) 3)
													.byteValue(),
											currrentrequest.getString((short) 4),
											null,
											(short) 1);
								} else {
									contacts.addMessage(
											2,
											-1,
											packets[packetcount].getString((short) 2),
											currrentrequest.getByte((short) 1).byteValue(),
											currrentrequest.getString((short) 4)
													.toString(), Resources.text(113), 1,
											null,
											null, (short) 1);

								}
								break;
							case 2:
							case 9:
								ui.showMessage(packets[packetcount].getString((short) 2),
										MainCanvas.targetScreen,
										Resources.text(113), MainCanvas.screen, 2);
								break;
							}
							break;
						case 700:
							// Rebuilds the logout panel from scratch with two entries, selects the
							// first and shows it on screen 55.
							ui.logoutPanel.entries.removeAllElements();
							ui.logoutPanel.add(2, Resources.text(60), null);
							ui.logoutPanel.add(3, Resources.text(304), null);
							ui.logoutPanel.selectedIndex = 0;
							ui.logoutPanel.layout();
							ui.logoutPanel.show();
							MainCanvas.screen = 55;
							MainCanvas.logoutPanelActive = true;
							break;
						case 751:
						case 752:
							ui.closeDialog();
							ui.showMessage(packets[packetcount].getString((short) 2),
									MainCanvas.targetScreen,
									Resources.text(113), MainCanvas.screen, 2);
							break;
						case 913:
							// Cuts a 12x12 region at (120, 12) from resource image 129 and stores
							// it under the requested key, with no transform. This happens under
							// ImageCache.lock so that image readers see either the old image or
							// the new one.
							synchronized (ImageCache.lock) {
								Image avat = Image.createImage(
										Resources.image(129), 120, 12, 12, 12, 0);
								ImageCache.putImage(currrentrequest
										.getString((short) 1), avat);
								ui.refreshImages();
							}
							break;
						}
						responded = true;
						notify();
						ui.refresh(Integer.MAX_VALUE);
					}
					break;
				case 1:
					// Type-1 replies for 998 and 999 are handled before the id check and
					// regardless of the reply's id.
					if (currrentrequest != null && currrentrequest.type == 998) {
						MainCanvas.authState = 1;
						responded = true;
						notify();
						ui.refresh(Integer.MAX_VALUE);
						break;
					}
					if (currrentrequest != null && currrentrequest.type == 999) {
						// With bytes present, a chat chunk (field 3 equal to 0) goes to
						// receiveChunk with the requested maximum size and reply field 1, and any
						// other chunk is stored under the subscription id. With no bytes, the same
						// two routes receive null, with -1 for receiveChunk.
						if (packets[packetcount].getBytes((short) 2) != null) {
							if (currrentrequest.getInt((short) 3).intValue() == 0) {
								ui.receiveChunk(packets[packetcount].getBytes((short) 2),
										currrentrequest.getInt((short) 2).intValue(),
										packets[packetcount].getInt((short) 1).intValue());
							} else {
								MainCanvas.storeChunk(currrentrequest.getString((short) 4),
										packets[packetcount].getBytes((short) 2));
							}
						} else if (currrentrequest.getInt((short) 3).intValue() == 0) {
							ui.receiveChunk(null, currrentrequest.getInt((short) 2).intValue(), -1);
						} else {
							MainCanvas.storeChunk(currrentrequest.getString((short) 4), (byte[]) null);
						}
						responded = true;
						notify();
						ui.refresh(Integer.MAX_VALUE);
						break;
					}
					// A reply matches when its id equals the current request's id. An id of 0 or
					// below matches any request.
					if (currrentrequest != null
							&& (packets[packetcount].getId() == currrentrequest.getId()
									|| packets[packetcount].getId() <= 0)) {
						ui.dismiss();
						switch (currrentrequest.type) {
						case 9:
							ui.updateView();
							MainCanvas.alerts.removeElementAt(0);
							break;
						case 103:
							saveCredentials(currrentrequest.getString((short) 1), currrentrequest.getString((short) 2));
							loadCredentials();
							ui.showMessage(packets[packetcount].getString((short) 1), 12, Resources.text(295), 15, 1);
							break;
						case 204:
							MainCanvas.accountVerified = true;
							ui.showMessage(packets[packetcount].getString((short) 1), 18, Resources.text(295), 10, 1);
							break;
						case 205:
							// A success here moves to screen 41 and takes the displayed username
							// from field 1 of the request.
							MainCanvas.screen = 41;
							MainCanvas.userName = currrentrequest.getString((short) 1);
							break;
						case 206:
							// In settings step 1 a success enables the current service and
							// advances serviceScreen, as in the error path. Outside step 1, the
							// flag is set, screen 10 is opened, and the step is left as it is.
							if (ui.settingsStep == 1) {
								if (ui.serviceScreen == 85) {
									MainCanvas.firstServiceEnabled = true;
									ui.serviceScreen = 86;
									ui.nextService();
								} else if (ui.serviceScreen == 86) {
									MainCanvas.secondServiceEnabled = true;
									ui.serviceScreen = 87;
									ui.nextService();
								} else if (ui.serviceScreen == 87) {
									MainCanvas.thirdServiceEnabled = true;
									ui.serviceScreen = 88;
									ui.nextService();
								} else if (ui.serviceScreen == 88) {
									MainCanvas.fourthServiceEnabled = true;
									ui.serviceScreen = 89;
									ui.nextService();
								}
								break;
							}
							MainCanvas.screen = 10;
							if (ui.serviceScreen == 85) {
								MainCanvas.firstServiceEnabled = true;
							} else if (ui.serviceScreen == 86) {
								MainCanvas.secondServiceEnabled = true;
							} else if (ui.serviceScreen == 87) {
								MainCanvas.thirdServiceEnabled = true;
							} else if (ui.serviceScreen == 88) {
								MainCanvas.fourthServiceEnabled = true;
							}
							ui.closeDialog();
							break;
						case 302:
							// Success disables the service shown on the current service screen and
							// rebuilds the service view.
							MainCanvas.screen = 10;
							ui.closeDialog();
							if (ui.serviceScreen == 85) {
								MainCanvas.firstServiceEnabled = false;
							} else if (ui.serviceScreen == 86) {
								MainCanvas.secondServiceEnabled = false;
							} else if (ui.serviceScreen == 87) {
								MainCanvas.thirdServiceEnabled = false;
							} else if (ui.serviceScreen == 88) {
								MainCanvas.fourthServiceEnabled = false;
							}
							ui.buildServiceView();
							break;
						case 405:
							MainCanvas.screen = 10;
							break;
						case 406:
						case 409:
						case 410:
							// 406 and 409 remove the selected contact and the requesting contact
							// respectively. 410 removes the request named in its field 2. All
							// three then return to screen 10.
							if (currrentrequest.type == 406) {
								this.contactStore.remove(ui.selectedContact);
								ContactStore.removePending(ui.selectedContact);
							} else if (currrentrequest.type == 409) {
								this.contactStore.remove(ui.requestingContact);
								ContactStore.removePending(ui.requestingContact);
							} else if (currrentrequest.type == 410) {
								this.contactStore.removeRequest(currrentrequest.getString((short) 2));
								ContactStore.refreshPending(ui.selectedContact);
							}
							ui.closeDialog();
							ui.updateView();
							MainCanvas.screen = 10;
							break;
						case 411:
							// The contact is removed and re-added so that the store sees the
							// updated field 54, and it is then registered again.
							lastContact = ui.selectedContact;
							this.contactStore.remove(ui.selectedContact);
							if (currrentrequest.getInt((short) 2) != null) {
								lastContact.set(54, new StringBuffer().append(currrentrequest.getInt((short) 2).intValue()).toString());
							} else {
								lastContact.set(54, "-1");
							}
							this.contactStore.add(lastContact, true, false);
							ContactStore.register(lastContact);
							ui.closeDialog();
							break;
						case 413:
						case 414:
							if (currrentrequest.type == 413 || currrentrequest.type == 414) {
								synchronized (ui.invites) {
									ui.invites.removeElementAt(0);
								}
							}
							ui.closeDialog();
							ui.updateView();
							contacts.select(contacts.current);
							break;
						case 417:
						case 706:
						case 752:
							MainCanvas.screen = 6;
							ui.closeDialog();
							break;
						case 419:
							ui.dismiss();
							ui.switchView(0);
							// Stored int 10 is -1 until a mode has been saved. The first completed
							// login records the mode that worked, which later disconnects restore.
							if (MainCanvas.readInt(10) == -1) {
								MainCanvas.writeInt(10, Main.connectionMode);
							}
							reconnect = true;
							responded = true;
							notify();
							ui.refresh(Integer.MAX_VALUE);
							break;
						case 500:
							// Message types 2 and 9 show confirmations. A binary id of 2 or 5 adds
							// text 225 to the chat, reading field 3 of the request as the
							// position. Any other success just releases the sender.
							if ((short) currrentrequest.getByte((short) 1).byteValue() == 2) {
								ui.showMessage(Resources.text(341), 43, Resources.text(274), MainCanvas.screen, 1);
								break;
							}
							if ((short) currrentrequest.getByte((short) 1).byteValue() == 9) {
								ui.showMessage(packets[packetcount].getString((short) 1), 43, Resources.text(272), MainCanvas.screen, 1);
								break;
							}
							if (currrentrequest.getShort((short) 6) != null
									&& (currrentrequest.getShort((short) 6).shortValue() == 2
											|| currrentrequest.getShort((short) 6).shortValue() == 5)) {
								contacts.addMessage(2,
										currrentrequest.getInt((short) 5) != null ? currrentrequest.getInt((short) 5).intValue() : -1,
										Resources.text(225),
										currrentrequest.getByte((short) 1).byteValue(),
										currrentrequest.getString((short) 4) != null ? currrentrequest.getString((short) 4).toString() : null,
										Resources.text(144),
										currrentrequest.getByte((short) 3).byteValue(),
										currrentrequest.getString((short) 4), null, (short) 1);
								break;
							}
							responded = true;
							notify();
							break;
						case 504:
							// A link in reply field 1 takes priority. Otherwise a field 5 of 0
							// opens the cached normal status. If none is cached yet, a status
							// request for byte 1 is queued first and screen 48 is shown.
							if (packets[packetcount].getString((short) 1) != null) {
								ui.showLink(packets[packetcount].getString((short) 1), null, true);
								break;
							}
							if (currrentrequest.getByte((short) 5) != null && currrentrequest.getByte((short) 5).byteValue() == 0) {
								if (MainCanvas.normalStatus == null) {
									sendStatus((byte) 1, null);
									MainCanvas.screen = 48;
									break;
								}
								ui.showLink(MainCanvas.normalStatus, null, true);
							}
							break;
						case 600:
							MainCanvas.statePosition = currrentrequest.getByte((short) 1) != null ? (int) currrentrequest
									.getByte((short) 1).byteValue()
									: -1;
							ui.closeDialog();
							break;
						case 601:
						case 602:
						case 703:
						case 709:
						case 710:
							ui.closeDialog();
							break;
						case 704:
							// Closes the current chat, selects tab 2 and shows the logout panel on
							// screen 55.
							contacts.close(contacts.current);
							MainCanvas.logoutPanelActive = true;
							MainCanvas.screen = 55;
							contacts.select(2);
							ui.closeDialog();
							break;
						case 705:
							// Returns to screen 55 when tab 2 is current, and to screen 6
							// otherwise.
							if (contacts.current == 2) {
								MainCanvas.screen = 55;
								break;
							}
							MainCanvas.screen = 6;
							break;
						case 753:
							ui.closeDialog();
							contacts.close(contacts.current);
							break;
						case 800:
							// Category byte 1 from the 800 request stores the subscription id and
							// name and shows the reply with target 29. Other categories show the
							// reply with target 16.
							if (currrentrequest.getByte((short) 4).byteValue() == 1) {
								MainCanvas.subscriptionId = currrentrequest.getString((short) 1);
								MainCanvas.subscriptionName = currrentrequest.getString((short) 2);
								ui.showMessage(packets[packetcount].getString((short) 1), 29, Resources.text(71), MainCanvas.screen, 3);
								break;
							}
							ui.showMessage(packets[packetcount].getString((short) 1), 16, Resources.text(295), 10, 1);
							break;
						case 805:
							ui.showMessage(packets[packetcount].getString((short) 1), 43, Resources.text(144), MainCanvas.screen, 1);
							break;
						case 900:
							ui.showMessage(packets[packetcount].getString((short) 1), 16, Resources.text(295), 10, 1);
							break;
						case 904:
							MainCanvas.screen = 15;
							break;
						case 907:
							// Settings step 3 clears the subscribed flag of the current service
							// and moves to step 4. Otherwise each non-empty field 15, 18, 24 or 21
							// of the resent 906 packet marks the first, second, third or fourth
							// service as subscribed. For the service currently on screen, it also
							// persists stored int 4, 5, 3 or 7 as 1.
							if (ui.settingsStep == 3) {
								if (ui.serviceScreen == 85) {
									MainCanvas.firstServiceSubscribed = false;
								}
								if (ui.serviceScreen == 86) {
									MainCanvas.secondServiceSubscribed = false;
								}
								if (ui.serviceScreen == 87) {
									MainCanvas.thirdServiceSubscribed = false;
								}
								if (ui.serviceScreen == 88) {
									MainCanvas.fourthServiceSubscribed = false;
								}
								ui.settingsStep = 4;
								ui.updateView();
								ui.closeDialog();
								break;
							}
							if (currrentrequest.getString((short) 15) != null && !currrentrequest.getString((short) 15).equals("")) {
								MainCanvas.firstServiceSubscribed = true;
								if (ui.serviceScreen == 85) {
									MainCanvas.writeInt(4, 1);
								}
							}
							if (currrentrequest.getString((short) 18) != null && !currrentrequest.getString((short) 18).equals("")) {
								MainCanvas.secondServiceSubscribed = true;
								if (ui.serviceScreen == 86) {
									MainCanvas.writeInt(5, 1);
								}
							}
							if (currrentrequest.getString((short) 24) != null && !currrentrequest.getString((short) 24).equals("")) {
								MainCanvas.thirdServiceSubscribed = true;
								if (ui.serviceScreen == 87) {
									MainCanvas.writeInt(3, 1);
								}
							}
							if (currrentrequest.getString((short) 21) != null && !currrentrequest.getString((short) 21).equals("")) {
								MainCanvas.fourthServiceSubscribed = true;
								if (ui.serviceScreen == 88) {
									MainCanvas.writeInt(7, 1);
								}
							}
							// Step 0 switches to view 3. Any other step is advanced to 4 and the
							// service view is rebuilt on screen 10.
							if (ui.settingsStep == 0) {
								ui.switchView(3);
								break;
							}
							ui.settingsStep = 4;
							MainCanvas.screen = 10;
							ui.buildServiceView();
							break;
						case 910:
							// Reads the status byte from field 1 of the request. Bytes 1 and 2
							// append the request's text. Bytes 10 and 11 append "cid=" plus the
							// selected contact id and "&pres=" plus its presence code, so a reply
							// T becomes T + "cid=" + id + "&pres=" + code. The link and status bar
							// then read field 1 of the reply.
							switch (this.current.getField((short) 1).asInt()) {
							case 1:
								MainCanvas.normalStatus = packets[packetcount].getString((short) 1);
								if (currrentrequest.getString((short) 3) != null) {
									packets[packetcount]
											.add(new PacketField(
													(short) 1,
													MainCanvas.normalStatus
															+ currrentrequest
																	.getString((short) 3)));
								}
								break;
							case 2:
								MainCanvas.customStatus = packets[packetcount].getString((short) 1);
								if (currrentrequest.getString((short) 3) != null) {
									packets[packetcount].add(new PacketField((short) 1, MainCanvas.customStatus
											+ currrentrequest.getString((short) 3)));
								}
								break;
							case 3:
								MainCanvas.awayStatus = packets[packetcount].getString((short) 1);
								break;
							case 4:
								MainCanvas.busyStatus = packets[packetcount].getString((short) 1);
								break;
							case 5:
								MainCanvas.offlineStatus = packets[packetcount].getString((short) 1);
								break;
							case 6:
								MainCanvas.invisibleStatus = packets[packetcount].getString((short) 1);
								break;
							case 7:
								MainCanvas.askMeStatus = packets[packetcount].getString((short) 1);
								break;
							case 8:
								MainCanvas.onPhoneStatus = packets[packetcount].getString((short) 1);
								break;
							case 9:
								MainCanvas.mobileStatus = packets[packetcount].getString((short) 1);
								break;
							case 10:
								MainCanvas.chatAvailableStatus = packets[packetcount].getString((short) 1);
								packets[packetcount]
										.add(new PacketField((short) 1, MainCanvas.chatAvailableStatus + "cid="
												+ ui.selectedContact.contactId + "&pres="
												+ ui.selectedContact.presenceCode));
								break;
							case 11:
								MainCanvas.chatBusyStatus = packets[packetcount].getString((short) 1);
								packets[packetcount]
										.add(new PacketField((short) 1, MainCanvas.chatBusyStatus + "cid="
												+ ui.selectedContact.contactId + "&pres="
												+ ui.selectedContact.presenceCode));
								break;
							case 12:
								MainCanvas.groupOnlineStatus = packets[packetcount].getString((short) 1);
								break;
							case 13:
								MainCanvas.loggedOutStatus = packets[packetcount].getString((short) 1);
								break;
							case 14:
								MainCanvas.invisibleCommonStatus = packets[packetcount].getString((short) 1);
								break;
							case 15:
								MainCanvas.replyPrefix = packets[packetcount].getString((short) 1);
								break;
							case 16:
								MainCanvas.expiredStatus = packets[packetcount].getString((short) 1);
								break;
							}
							ui.showLink(packets[packetcount].getString((short) 1), null, true);
							StatusBar.show(packets[packetcount].getString((short) 1), null);
							break;
						default:
							break;
						}
						responded = true;
						notify();
						ui.refresh(Integer.MAX_VALUE);
					}
					break;
				case 3:
					if (currrentrequest != null
							&& (packets[packetcount].getId() == currrentrequest.getId()
									|| packets[packetcount].getId() <= 0)) {
						// A success on connection-setup screens 54, 49 and 13 resets retryState,
						// and then stores the mode, host and port that worked. It restores the
						// defaults in memory, opens screen 15 when registered or 43 otherwise, and
						// closes the connection.
						if (MainCanvas.screen == 54 || MainCanvas.screen == 49 || MainCanvas.screen == 13) {
							retryState = 1;
							ui.dismiss();
							ui.closeDialog();
							MainCanvas.writeInt(10, Main.connectionMode);
							// Because the working host and port are stored, a later connect() in
							// state 1 reads them back from storage instead of using the restored
							// defaults.
							MainCanvas.writeString(1, gatewayHost);
							MainCanvas.writeString(2, gatewayPort);
							gatewayHost = "gateway.example";
							gatewayPort = "25";
							if (MainCanvas.registered) {
								MainCanvas.screen = 15;
							} else {
								MainCanvas.screen = 43;
							}
							connection.close();
							connection = null;
							ui.refresh(Integer.MAX_VALUE);
						}
						responded = true;
						notify();
					}
					break;
				case 5: {
						// Appended to the alert list whatever request is in flight. When a 206 is
						// current, the first service is also disabled and the service view is
						// reset to screen 85.
						Notice notice = new Notice((byte) 2, packets[packetcount].getByte((short) 1).byteValue(),
								packets[packetcount].getString((short) 2), packets[packetcount].getByte((short) 3).byteValue(),
								packets[packetcount].getString((short) 4));
						MainCanvas.alerts.addElement(notice);
						if (currrentrequest != null && currrentrequest.type == 206) {
							MainCanvas.firstServiceEnabled = false;
							ui.serviceScreen = 85;
							ui.buildServiceView();
						}
						ui.refresh(Integer.MAX_VALUE);
						break;
					}
				case 6:
					if (currrentrequest != null
							&& (packets[packetcount].getId() == currrentrequest.getId()
									|| packets[packetcount].getId() <= 0)) {
						ui.dismiss();
						// Field 1 of the request selects the form: 1 opens screen 35, 2 opens 12,
						// 4 opens 18 and 5 opens 36. Other values open nothing, but the dialog is
						// still closed.
						if (currrentrequest.getInt((short) 1).intValue() == 1) {
							ui.resultForm = new InfoForm(Resources.text(259), 35, packets[packetcount].getString((short) 1));
							MainCanvas.screen = 35;
						} else if (currrentrequest.getInt((short) 1).intValue() == 2) {
							ui.resultForm = new InfoForm(Resources.text(85), 12, packets[packetcount].getString((short) 1));
							MainCanvas.screen = 12;
						} else if (currrentrequest.getInt((short) 1).intValue() == 4) {
							ui.resultForm = new InfoForm(Resources.text(176), 18, packets[packetcount].getString((short) 1));
							MainCanvas.screen = 18;
						} else if (currrentrequest.getInt((short) 1).intValue() == 5) {
							ui.resultForm = new InfoForm(Resources.text(242), 36, packets[packetcount].getString((short) 1));
							MainCanvas.screen = 36;
						}
						ui.closeDialog();
						responded = true;
						notify();
						ui.refresh(Integer.MAX_VALUE);
					}
					break;
				case 8: {
						// A notice of kind 1 that keeps the reply's id. A missing field 5 becomes
						// 0.
						Notice notice = new Notice((byte) 1, packets[packetcount].getByte((short) 1).byteValue(),
								packets[packetcount].getString((short) 2), packets[packetcount].getString((short) 3),
								packets[packetcount].getString((short) 4),
								packets[packetcount].getInt((short) 5) != null ? packets[packetcount].getInt((short) 5).intValue() : 0,
								packets[packetcount].getId());
						MainCanvas.alerts.addElement(notice);
						ui.refresh(Integer.MAX_VALUE);
						break;
					}
				case 102:
					MainCanvas.screen = 30;
					// The reply itself is kept as InfoForm.pendingRequest. A later 104 reply adds
					// fields to it, so a 104 that arrives with no prior 102 finds it unset.
					InfoForm.pendingRequest = packets[packetcount];
					ui.form = new InfoForm(Resources.text(242), 30, null);
					ui.dismiss();
					responded = true;
					notify();
					ui.refresh(Integer.MAX_VALUE);
					break;
				case 104:
					ui.dismiss();
					// Copies the reply's fields 2 and 3 into the pending request, then refills the
					// form with fields 1 to 3 of the current request, using empty strings when
					// nothing is current.
					InfoForm.pendingRequest.add(new PacketField((short) 2, packets[packetcount].getString((short) 2)));
					InfoForm.pendingRequest.add(new PacketField((short) 3, packets[packetcount].getBytes((short) 3)));
					ui.form = new InfoForm(Resources.text(242), 30, null);
					ui.form.addRow(Resources.text(316), this.current == null ? "" : this.current.getString((short) 1));
					ui.form.addRow(Resources.text(223), this.current == null ? "" : this.current.getString((short) 2));
					ui.form.addRow(Resources.text(187), this.current == null ? "" : this.current.getString((short) 3));
					ui.showMessage(packets[packetcount].getString((short) 1), MainCanvas.targetScreen, Resources.text(113), MainCanvas.screen, 2);
					responded = true;
					notify();
					ui.refresh(Integer.MAX_VALUE);
					break;
				case 201:
					if (currrentrequest != null
							&& (packets[packetcount].getId() == currrentrequest
									.getId() || packets[packetcount].getId() <= 0)) {
						// The first step of login. The mode, host and port that worked are stored,
						// the session id is kept, and a 202 is queued holding String.hashCode of
						// the reply's username plus the lowercased password. For example, username
						// "ab" and password "Xy" hash "abxy". The result is a 32-bit int and may
						// be negative.
						retryState = 1;
						MainCanvas.writeInt(10, Main.connectionMode);
						MainCanvas.writeString(1, gatewayHost);
						MainCanvas.writeString(2, gatewayPort);
						Connection.sessionId = packets[packetcount].getString((short) 2);
						ui.statusLine.setText(Resources.text(171));

						String sessionToken = credentials[1];
						String username = packets[packetcount].getString((short) 1);
						String saltedpass = sessionToken;

						Packet encrypted_pass;
						(encrypted_pass = new Packet((short) 202))
								.add(new PacketField((short) 1,
										(username + saltedpass.toLowerCase())
												.hashCode()));
						enqueue(encrypted_pass);
						responded = true;
						notify();
						ui.refresh(16);
					}
					break;
				case 203:
					if (currrentrequest != null
							&& (packets[packetcount].getId() == currrentrequest
									.getId() || packets[packetcount].getId() <= 0)) {

						// The final login reply. Each service byte means 0 for not subscribed, 2
						// for subscribed and enabled, and any other non-zero value for subscribed
						// but not enabled. Byte fields 6, 8, 17 and 7 feed the first, second,
						// third and fourth services.
						loggedIn = true;
						MainCanvas.userName = packets[packetcount].getString((short) 1);
						MainCanvas.accountVerified = packets[packetcount].getByte((short) 2).byteValue() != (byte) 0;
						
						MainCanvas.firstServiceSubscribed = packets[packetcount].getByte((short) 6).byteValue() != (byte) 0;
						MainCanvas.firstServiceEnabled = packets[packetcount].getByte((short) 6).byteValue() == (byte) 2;
						MainCanvas.thirdServiceSubscribed = packets[packetcount].getByte((short) 17).byteValue() != (byte) 0;
						MainCanvas.thirdServiceEnabled = packets[packetcount].getByte((short) 17).byteValue() == (byte) 2;
						MainCanvas.secondServiceSubscribed = packets[packetcount].getByte((short) 8).byteValue() != (byte) 0;
						MainCanvas.secondServiceEnabled = packets[packetcount].getByte((short) 8).byteValue() == (byte) 2;
						MainCanvas.fourthServiceSubscribed = packets[packetcount].getByte((short) 7).byteValue() != (byte) 0;
						MainCanvas.fourthServiceEnabled = packets[packetcount].getByte((short) 7).byteValue() == (byte) 2;
						
						if (MainCanvas.storeServiceFlags) {
							MainCanvas.readInt(4);
							MainCanvas.writeInt(4, MainCanvas.firstServiceSubscribed ? 1 : 0);
							MainCanvas.readInt(5);
							MainCanvas.writeInt(5, MainCanvas.secondServiceSubscribed ? 1 : 0);
							MainCanvas.readInt(7);
							MainCanvas.writeInt(7, MainCanvas.fourthServiceSubscribed ? 1 : 0);
							MainCanvas.readInt(3);
							MainCanvas.writeInt(3, MainCanvas.thirdServiceSubscribed ? 1 : 0);
						}
						
						// A media URL in field 13 also loads the limit from field 14. Without the
						// URL the stored limit is left unchanged.
						if ((MainCanvas.mediaUrl = packets[packetcount].getString((short)13)) != null) {
							MainCanvas.mediaLimit = packets[packetcount].getInt((short)14);
						}
						
						if (packets[packetcount].getByte((short) 18) != null) { 
							MainCanvas.extendedFeatures = packets[packetcount].getByte((short) 18).byteValue() == 1;
						}
						
						// The contacts and the eleven place categories are emptied here. 911
						// replies fill the categories again.
						ContactStore.clear();
						MainCanvas.firstCategory.removeAllElements();
						MainCanvas.secondCategory.removeAllElements();

						MainCanvas.thirdCategory.removeAllElements();
						MainCanvas.fourthCategory.removeAllElements();
						MainCanvas.fifthCategory.removeAllElements();
						MainCanvas.sixthCategory.removeAllElements();
						MainCanvas.seventhCategory.removeAllElements();
						MainCanvas.eighthCategory.removeAllElements();
						MainCanvas.ninthCategory.removeAllElements();
						MainCanvas.tenthCategory.removeAllElements();
						MainCanvas.eleventhCategory.removeAllElements();

						if (packets[packetcount].getString((short) 3) != null) {
							// A notice type of 1 in field 4 makes field 3 a popup. Other values
							// make it an info notice. Nothing changes when field 3 is absent.
							if ((MainCanvas.noticeType = packets[packetcount].getByte((short) 4)
									.byteValue()) == 1) {
								MainCanvas.popupNotice = packets[packetcount].getString((short) 3);
							} else {
								MainCanvas.infoNotice = packets[packetcount]
										.getString((short) 3);
							}
						}
						
						MainCanvas.welcomeText = packets[packetcount].getString((short)23);
						MainCanvas.welcomeLink = packets[packetcount].getString((short)26);
						
						if (packets[packetcount].getInt((short) 24) != null) {
							MainCanvas.userId = packets[packetcount].getInt((short) 24);
						}
						
						// A changed image-cache version in field 16 is persisted as stored int 12,
						// and the image cache is reloaded and cleared.
						if (packets[packetcount].getInt((short) 16) != null	&&	MainCanvas.imageCacheVersion != packets[packetcount].getInt((short) 16).intValue()) {
							MainCanvas.imageCacheVersion = packets[packetcount].getInt((short) 16);
							MainCanvas.writeInt(12, MainCanvas.imageCacheVersion);
							ImageCache.reload();
							ImageCache.clear();
						}
						
						// With no stored sync version, 0 is used, and with no stored time, the
						// current time. For example, stored version "7" and reply field 20 equal
						// to 7, with contacts and groups on the device, queue a 419 carrying the
						// stored time. Any mismatch clears the cache and requests 400 instead.
						int deviceversion = MainCanvas.readSync(1) == null ? 0 : Integer.parseInt(MainCanvas.readSync(1));
						long devicetime = MainCanvas.readSync(2) == null ? new Date().getTime() : Long.parseLong(MainCanvas.readSync(2));
						
						if (packets[packetcount].getInt((short) 20).intValue() == deviceversion
								&& this.contactStore.hasStoredContacts() && this.contactStore.hasStoredGroups()) {
							ui.statusLine.setText(Resources.text(169));
							Packet delayed;
							(delayed = new Packet((short) 419)).add(new PacketField((short) 1, devicetime));
							enqueue(delayed);
						} else {
							ContactStore.clearCache();
							ui.statusLine.setText(Resources.text(99));
							sendEmptyRequest((short) 400);
						}
						
						if (packets[packetcount].getByte((short) 25) != null && packets[packetcount].getByte((short) 25).byteValue() == (byte)1) {
							MainCanvas.promoOverride = true;
						}
						
						MainCanvas.screen = 10;
						responded = true;
						notify();
						ui.refresh(Integer.MAX_VALUE);
					}
					break;
				case 207:
					// A field 2 of 1 enables a service chosen by field 1: 2 is the first, 4 the
					// second, 6 the third and 3 the fourth. Otherwise, a service that is currently
					// enabled and named by field 1 shows field 3, has its store entries reset
					// (numbers 1, 2, 4 and 3) and is disabled.
					if (packets[packetcount].getByte((short) 2).byteValue() == 1) {
						if (packets[packetcount].getByte((short) 1).byteValue() == 2) {
							MainCanvas.firstServiceEnabled = true;
							break;
						}
						if (packets[packetcount].getByte((short) 1).byteValue() == 4) {
							MainCanvas.secondServiceEnabled = true;
							break;
						}
						if (packets[packetcount].getByte((short) 1).byteValue() == 6) {
							MainCanvas.thirdServiceEnabled = true;
							break;
						}
						if (packets[packetcount].getByte((short) 1).byteValue() == 3) {
							MainCanvas.fourthServiceEnabled = true;
						}
						break;
					}
					if (MainCanvas.firstServiceEnabled && packets[packetcount].getByte((short) 1).byteValue() == 2) {
						ui.showMessage(packets[packetcount].getString((short) 3).toString(), 36, Resources.text(195), MainCanvas.screen, 2);
						this.contactStore.resetService(1);
						MainCanvas.firstServiceEnabled = false;
					} else if (MainCanvas.secondServiceEnabled && packets[packetcount].getByte((short) 1).byteValue() == 4) {
						ui.showMessage(packets[packetcount].getString((short) 3).toString(), 36, Resources.text(331), MainCanvas.screen, 2);
						this.contactStore.resetService(2);
						MainCanvas.secondServiceEnabled = false;
					} else if (MainCanvas.thirdServiceEnabled && packets[packetcount].getByte((short) 1).byteValue() == 6) {
						ui.showMessage(packets[packetcount].getString((short) 3).toString(), 36, Resources.text(136), MainCanvas.screen, 2);
						this.contactStore.resetService(4);
						MainCanvas.thirdServiceEnabled = false;
					} else if (MainCanvas.fourthServiceEnabled && packets[packetcount].getByte((short) 1).byteValue() == 3) {
						ui.showMessage(packets[packetcount].getString((short) 3).toString(), 36, Resources.text(17), MainCanvas.screen, 2);
						this.contactStore.resetService(3);
						MainCanvas.fourthServiceEnabled = false;
					}
					ui.refresh(Integer.MAX_VALUE);
					break;

				case 301:
					// Used both for server-forced logouts and for the timeouts that run() builds.
					// A logged-in session is reset and the optional reason shown. Otherwise only
					// the dialogs are cleared and the reason is shown with style 21.
					ui.dismiss();
					if (connection != null) {
						connection.close();
						connection = null;
						Main.connectionMode = MainCanvas.readInt(10);
					}
					if (loggedIn) {
						reconnect = false;
						loggedIn = false;
						reset();
						if (packets[packetcount].getString((short) 1) != null) {
							ui.showMessage(packets[packetcount].getString((short) 1), MainCanvas.targetScreen,
									Resources.text(113), MainCanvas.screen, 2);
						}
					} else {
						ui.dialogs.removeAllElements();
						if (packets[packetcount].getString((short) 1) != null) {
							ui.showMessage(packets[packetcount].getString((short) 1), MainCanvas.targetScreen,
									Resources.text(113), MainCanvas.screen, 21);
						}
					}

					// Fields 2 and 4 set the delay in seconds and the attempt count that run()'s
					// reconnect loop uses the next time connect() fails.
					if(packets[packetcount].getInt((short) 2) != null) {
						MainCanvas.retryDelay = packets[packetcount].getInt((short) 2);
					}
					
					if(packets[packetcount].getInt((short) 3) != null) {
						packets[packetcount].getInt((short) 3).intValue();
					}
					
					if(packets[packetcount].getInt((short) 4) != null) {
						MainCanvas.retryCount = packets[packetcount].getInt((short) 4);
					}
					
					responded = true;
					notify();
					ui.refresh(Integer.MAX_VALUE);
					break;
				case 401: {
						Contact contact = new Contact(packets[packetcount].getString((short) 2), packets[packetcount].getInt((short) 1).intValue(),	false, 0);
						
						if (currrentrequest != null
								&& (packets[packetcount].getId() == currrentrequest.getId() || packets[packetcount].getId() <= 0)) {
							// On screens 23 and 52 the form is searched from its last item for a
							// type-12 choice field. Its options are rebuilt as two fixed entries
							// followed by every group, and the new group is preselected. For
							// example, with three groups where the second is new, options has
							// length 5 and startindex is 3.
							if (currrentrequest.type == 408) {
								if (MainCanvas.screen == 23 || MainCanvas.screen == 52) {
									this.contactStore.add(contact, true, false);
									for (int k = ui.form.size(); k > 0; k--) {
										if (ui.form.itemType(k - 1) == 12)
										{
											int startindex = 0;
											this.contactStore.reloadGroups();

											ListItem options[] = new ListItem[ContactStore.groups.size() + 2];
											options[0] = new ListItem(Resources.text(211), Resources.text(211));

											ListItem newmessageitem;
											(newmessageitem = new ListItem(Resources.text(83), Resources.text(83))).highlighted = true;
											options[1] = newmessageitem;

											if (ContactStore.groups.size() > 0) {
												for (int j = 0; j < ContactStore.groups
														.size(); j++) {
													Contact indexcustomgroupToCheck = (Contact) ContactStore.groups
															.elementAt(j);
													options[j + 2] = new ListItem(
															indexcustomgroupToCheck.name,
															String.valueOf(indexcustomgroupToCheck.id));

													if (indexcustomgroupToCheck.name
															.equals(contact.name)) {
														startindex = j + 2;
													}
												}										
											}

											ChoiceField newgrouplist;
											(newgrouplist = (ChoiceField) ui.form.items
													.elementAt(k - 1)).selectedIndex = startindex;
											newgrouplist.items = options;
											
											// Releases the sender before the inner break, which
											// only leaves the item loop. Execution then continues
											// to the responded and notify lines below.
											wake();
											
											ui.dismiss();
											if(ui.chatManager.current > 2) {
												MainCanvas.targetScreen = 66;
											}
											
											ui.refresh(Integer.MAX_VALUE);
											break;
										}
									}
								} else {
									MainCanvas.screen = 10;
									ui.dismiss();
									this.contactStore.add(contact, true, false);
								}
								responded = true;
								notify();
							} else {
								// A reply to some other request adds the group only if its id is
								// not already known. During the 400 sync it refreshes the UI and
								// skips refreshPending.
								if (this.contactStore
										.indexOfGroup(contact.id) == -1) {
									this.contactStore.add(contact, false,
											false);
								}

								if (currrentrequest.type == 400) {
									ui.refresh(Integer.MAX_VALUE);
									break;
								}
							}

							ui.refresh(Integer.MAX_VALUE);
							ContactStore.refreshPending(contact);
							break;
						}
						// An unmatched 401 is a pushed group and is always added. The list is
						// redrawn only while tab 0 is current.
						this.contactStore.add(contact, true, false);

						if (contacts.current == 0) {
							ui.refresh(2);
						}
						break;
					}
				case 402: {
						// Builds a contact from the reply's fields. When a name field is present
						// but its presence byte is absent, the presence becomes 99.
						requestCount++;
						(lastRequest = new Contact(null, 99, -1, 0))
								.set(53, new StringBuffer().append(packets[packetcount].getInt((short) 1)).toString());
						if (packets[packetcount].getInt((short) 2) != null) {
							lastRequest.set(54, new StringBuffer().append(packets[packetcount].getInt((short) 2)).toString());
						}
						if (packets[packetcount].getString((short) 3) != null) {
							lastRequest.set(4, packets[packetcount].getString((short) 3));
						}
						if (packets[packetcount].getString((short) 8) != null) {
							lastRequest.set(1, packets[packetcount].getString((short) 8));
						}
						if (packets[packetcount].getString((short) 12) != null) {
							lastRequest.set(57, packets[packetcount].getString((short) 12));
							lastRequest.set(58, new StringBuffer().append(packets[packetcount].getByte((short) 13).byteValue()).toString());
						}
						if (packets[packetcount].getString((short) 14) != null) {
							lastRequest.set(59, packets[packetcount].getString((short) 14));
							lastRequest.set(60, new StringBuffer()
									.append(packets[packetcount].getByte((short) 15) != null ? (int) packets[packetcount].getByte((short) 15).byteValue()
											: 99).toString());
						}
						if (packets[packetcount].getString((short) 18) != null) {
							lastRequest.set(75, packets[packetcount].getString((short) 18));
							lastRequest.set(76, new StringBuffer()
									.append(packets[packetcount].getByte((short) 19) != null ? (int) packets[packetcount].getByte((short) 19).byteValue()
											: 99).toString());
						}
						if (packets[packetcount].getString((short) 22) != null) {
							lastRequest.set(79, packets[packetcount].getString((short) 22));
							lastRequest.set(80, new StringBuffer()
									.append(packets[packetcount].getByte((short) 23) != null ? (int) packets[packetcount].getByte((short) 23).byteValue()
											: 99).toString());
						}
						if (packets[packetcount].getString((short) 16) != null) {
							lastRequest.set(77, packets[packetcount].getString((short) 16));
							lastRequest.set(78, new StringBuffer()
									.append(packets[packetcount].getByte((short) 17) != null ? (int) packets[packetcount].getByte((short) 17).byteValue()
											: 99).toString());
						}
						// Pick the first known presence, preferring names with a presence other than 99
						if (lastRequest.username != null && lastRequest.usernamePresence != 99) {
							lastRequest.set(69, new StringBuffer().append(lastRequest.usernamePresence).toString());
						} else if (lastRequest.secondName != null && lastRequest.secondPresence != 99) {
							lastRequest.set(69, new StringBuffer().append(lastRequest.secondPresence).toString());
						} else if (lastRequest.thirdName != null && lastRequest.thirdPresence != 99) {
							lastRequest.set(69, new StringBuffer().append(lastRequest.thirdPresence).toString());
						} else if (lastRequest.fourthName != null && lastRequest.fourthPresence != 99) {
							lastRequest.set(69, new StringBuffer().append(lastRequest.fourthPresence).toString());
						} else if (lastRequest.fifthName != null && lastRequest.fifthPresence != 99) {
							lastRequest.set(69, new StringBuffer().append(lastRequest.fifthPresence).toString());
						} else if (lastRequest.username != null) {
							lastRequest.set(69, new StringBuffer().append(lastRequest.usernamePresence).toString());
						} else if (lastRequest.secondName != null) {
							lastRequest.set(69, new StringBuffer().append(lastRequest.secondPresence).toString());
						} else if (lastRequest.thirdName != null) {
							lastRequest.set(69, new StringBuffer().append(lastRequest.thirdPresence).toString());
						} else if (lastRequest.fourthName != null) {
							lastRequest.set(69, new StringBuffer().append(lastRequest.fourthPresence).toString());
						} else if (lastRequest.fifthName != null) {
							lastRequest.set(69, new StringBuffer().append(lastRequest.fifthPresence).toString());
						}
						if (packets[packetcount].getString((short) 27) != null) {
							lastRequest.set(2, packets[packetcount].getString((short) 27));
						}
						if (packets[packetcount].getString((short) 28) != null) {
							lastRequest.set(90, packets[packetcount].getString((short) 28));
						}
						// A reply to 405, 407 or 413 replaces the selected contact (for 407) or
						// pops the first invite (for 413). It then adds the contact and, when the
						// current tab has type 3 and the usernames match, attaches it to the open
						// chat. It is registered only with a non-empty username or alias.
						if (currrentrequest != null
								&& (packets[packetcount].getId() == currrentrequest.getId() || packets[packetcount].getId() <= 0)
								&& (currrentrequest.type == 405 || currrentrequest.type == 407 || currrentrequest.type == 413)) {
							ui.dismiss();
							if (currrentrequest.type == 407) {
								this.contactStore.remove(ui.selectedContact);
							}
							if (currrentrequest.type == 413) {
								synchronized (ui.invites) {
									if (ui.invites != null && ui.invites.size() > 0) {
										ui.invites.removeElementAt(0);
									}
								}
								ui.closeDialog();
							}
							this.contactStore.add(lastRequest, true, false);
							if (contacts.typeOf(contacts.current) == 3) {
								MainCanvas.screen = 6;
								if (contacts.chatAt(contacts.current).getUsername() != null
										&& contacts.chatAt(contacts.current).getUsername().equals(lastRequest.username)) {
									contacts.chatAt(contacts.current).contact = lastRequest;
								}
							} else {
								contacts.select(contacts.current);
							}
							if (lastRequest.username != null && !lastRequest.username.equals("")
									|| lastRequest.alias != null && !lastRequest.alias.equals("")) {
								ContactStore.register(lastRequest);
							}
							currrentrequest = null;
							responded = true;
							notify();
							ui.refresh(Integer.MAX_VALUE);
							break;
						}
						int index;
						// Otherwise an existing contact with the same id is replaced. Registration
						// and the refresh are skipped during the 400 sync. Note that the refresh
						// test reads this.current and not the local snapshot.
						if ((index = this.contactStore.indexOfContact(packets[packetcount].getInt((short) 1).intValue())) != -1) {
							this.contactStore.remove(ContactStore.contactAt(index));
						}
						this.contactStore.add(lastRequest, false, false);
						if (currrentrequest != null && currrentrequest.type != 400
								&& (lastRequest.username != null && !lastRequest.username.equals("")
										|| lastRequest.alias != null && !lastRequest.alias.equals(""))) {
							ContactStore.register(lastRequest);
						}
						if (this.current != null && this.current.type != 400) {
							ui.refresh(2);
						}
						break;
					}
				case 403:
					if( currrentrequest != null &&  (packets[packetcount].getId() == currrentrequest
							.getId() || packets[packetcount].getId() <= 0)) {
						ui.statusLine.setText(Resources.text(232));
						ui.refresh(Integer.MAX_VALUE);
						
						// Ends the contact sync. When the store reports itself synced, the version
						// and time held in the 420 reply stored in pendingAd are written. Then the
						// same login-completion steps as for 419 follow.
						if(ContactStore.isSynced()) {
							MainCanvas.writeSync(pendingAd.getInt((short) 1).intValue(), pendingAd.getLong((short) 2).longValue());
						}
						
						ui.dismiss();
						ui.switchView(0);
						
						if (MainCanvas.readInt(10) == -1) {
							MainCanvas.writeInt(10, Main.connectionMode);
						}
						reconnect = true;
						responded = true;
						notify();
						ui.refresh(Integer.MAX_VALUE);
					}
					break;
				case 404:
					// Missing presence bytes are passed as -1. Note the argument order: field 5 is
					// passed before field 4.
					this.contactStore.updatePresence(
						packets[packetcount].getInt((short) 1).intValue(),
						packets[packetcount].getByte((short) 2) != null ? (int) packets[packetcount].getByte((short) 2).byteValue() : -1,
						packets[packetcount].getByte((short) 3) != null ? (int) packets[packetcount].getByte((short) 3).byteValue() : -1,
						packets[packetcount].getByte((short) 5) != null ? (int) packets[packetcount].getByte((short) 5).byteValue() : -1,
						packets[packetcount].getByte((short) 4) != null ? (int) packets[packetcount].getByte((short) 4).byteValue() : -1,
						packets[packetcount].getByte((short) 7) != null ? (int) packets[packetcount].getByte((short) 7).byteValue() : -1);
					
					ui.refresh(Integer.MAX_VALUE);
					break;
				case 406: {
					synchronized (this) {
						int contactIndex;
						if ((contactIndex = this.contactStore.indexOfContact(packets[packetcount].getInt((short) 1).intValue())) != -1) {
							Contact contact;
							int index;
							// A contact with an open chat has that chat closed before the contact
							// is removed.
							if ((contact = ContactStore.contactAt(contactIndex)).username != null
									&& (index = contacts.indexOfChat(contact.username)) != -1) {
								contacts.close(index);
							}
							this.contactStore.remove(contact);
							ContactStore.removePending(contact);
						}
					}
					ui.refresh(Integer.MAX_VALUE);
					break;
				}
					
				case 412:
					synchronized (ui.invites) {
						// Each invite is a pair of reply fields 1 and 2, added to the end of
						// ui.invites. 413, 414 and 402 replies consume invites from the front.
						String invites[] = new String[2];
						invites[0] = packets[packetcount].getString((short) 1);
						invites[1] = packets[packetcount].getString((short) 2);
						ui.invites.addElement(invites);
					}
					ui.refresh(Integer.MAX_VALUE);
					break;
				case 420:
					// During the 400 sync the pair is held back until 403. Otherwise it is written
					// only if a sync version already exists on the device.
					if (currrentrequest != null
							&& currrentrequest.type == 400) {
						pendingAd = packets[packetcount];
						break;
					}
					if(MainCanvas.readSync(1) != null) {
						MainCanvas.writeSync(packets[packetcount].getInt((short) 1).intValue(), packets[packetcount].getLong((short) 2).longValue());
					}
					
					break;
				case 421:
					// A missing id becomes -1 and a missing name becomes "". A time in field 3
					// updates the stored sync time and keeps the stored version.
					this.contactStore.updateContact(
							packets[packetcount].getInt((short) 1) != null ? 
									packets[packetcount].getInt((short) 1).intValue() : -1, 
							packets[packetcount].getString((short) 2) != null ? 
									packets[packetcount].getString((short) 2) : "");
					if (contacts.current == 0) {
						ui.refresh(2);
					}
					if(packets[packetcount].getString((short)3) != null && MainCanvas.readSync(1) != null) {
						MainCanvas.writeSync(Integer.parseInt(MainCanvas.readSync(1)), packets[packetcount].getLong((short) 3).longValue());
					}
					break;
				case 422:
					// Stored only when field 4 is non-empty. Tab 1 is redrawn if it is showing,
					// and otherwise highlighted once so that the user sees new content.
					if (packets[packetcount].getString((short) 4) != null && !packets[packetcount].getString((short) 4).equals("")) {
						ui.profileCache.store(packets[packetcount].getInt((short) 1)
								.intValue(), packets[packetcount].getByte((short) 2)
								.byteValue(), packets[packetcount].getString((short) 3),
								packets[packetcount].getString((short) 4));
						
						if (contacts.current == 1) { 
							ui.refresh(2);
							break;
						}
						if (!((Tab) contacts.tabs
								.elementAt(1))
								.isHighlighted()) {
							((Tab) contacts.tabs
									.elementAt(1))
									.setHighlighted(true);
							ui.updateTabs();
						}
					}
					break;
				case 423:
					this.contactStore.deleteContact(
							packets[packetcount].getInt((short) 1) != null ? 
									packets[packetcount].getInt((short) 1).intValue() : -1, 
							packets[packetcount].getString((short) 2) != null ?	
									packets[packetcount].getString((short) 2) : "");
					if(packets[packetcount].getString((short)3) != null && MainCanvas.readSync(1) != null) {
						MainCanvas.writeSync(Integer.parseInt(MainCanvas.readSync(1)), packets[packetcount].getLong((short) 3).longValue());
					}
					if (contacts.current == 0) {
						ui.refresh(2);
					}
					break;
				case 500: {

						// A position byte of 2 or 3 is a group message, of kind 4 when field 9 is
						// present and 1 otherwise, addressed to field 4. Other positions are
						// direct messages that keep the message id from field 5, or -1. Field 6
						// must be present for shortValue().
						if (packets[packetcount].getByte((short)3).byteValue() == 3 ||
								packets[packetcount].getByte((short)3).byteValue() == 2	) {
							contacts.addMessage(
								packets[packetcount].getByte((short)9) != null ? 4 : 1,
								-1,
									packets[packetcount].getString((short) 8),
									packets[packetcount].getByte((short)1).byteValue(), 
									null, 
									packets[packetcount].getString((short) 2),
									packets[packetcount].getByte((short)3).byteValue(), 
									packets[packetcount].getString((short) 4),
									packets[packetcount].getString((short) 11), 
									packets[packetcount].getShort((short)6).shortValue());
						} else {
							contacts.addMessage(
									1, 
									packets[packetcount].getInt((short)5) != null ? 
										packets[packetcount].getInt((short)5).intValue() : -1,	
									packets[packetcount].getString((short) 8), 
									packets[packetcount].getByte((short)1).byteValue(), 
									packets[packetcount].getString((short) 2), 
									packets[packetcount].getString((short) 2), 
									packets[packetcount].getByte((short)3).byteValue(),
									null, 
									packets[packetcount].getString((short) 11), 
									packets[packetcount].getShort((short)6).shortValue());								
						}								
						ui.refresh(Integer.MAX_VALUE);							
						break;
					}
					
				case 502: {
						ui.showNudge(packets[packetcount]);
						ui.refresh(Integer.MAX_VALUE);
						break;
					}
				case 503:
					// The limit is replaced even with null, and screen 10 is redrawn.
					MainCanvas.mediaLimit = packets[packetcount].getInt((short) 1);
					if (MainCanvas.screen == 10) {
						ui.refresh(2);
					}
					break;
				case 603:
					if(packets[packetcount].getString((short)1) !=null) {
						MainCanvas.infoTitle = packets[packetcount].getString((short)1).toString();
					}
					if(packets[packetcount].getString((short)2) !=null) {
						MainCanvas.infoText = packets[packetcount].getString((short)2).toString();
					}
					if (contacts.current == 0) {
						ui.refresh(2);
					}
					break;
				case 701:
					if (currrentrequest != null
							&& (packets[packetcount].getId() == currrentrequest.getId() 
									|| packets[packetcount].getId() <= 0)) {
						// Adds an entry whose suffix shows reply fields 4 and 3 as "(a/b)". A
						// missing Integer prints as "null".
						MainCanvas.logoutPanelActive = false;
						ui.logoutPanel.add(1, packets[packetcount].getString((short) 1), "("
								+ packets[packetcount].getInt((short) 4) + "/"
								+ packets[packetcount].getInt((short) 3) + ")");		
					}
					break;
				case 702:
					if (currrentrequest != null
							&& (packets[packetcount].getId() == currrentrequest
									.getId() || packets[packetcount].getId() <= 0)) {
						ui.dismiss();
						// There are three layouts. A cancelled panel gets three options. A panel
						// with exactly one entry is replaced by a single entry and shown at once.
						// Otherwise the attempt counter is appended to the first entry of kind 2.
						// For example, attempts 1 with a maximum of 3 gives " " + text 222 +
						// "1/3", and both follow-up options are added.
						if (ui.logoutPanel.cancelled) {
							ui.logoutPanel.add(3, Resources.text(193), null);
							ui.logoutPanel.add(3, Resources.text(259), null);
							ui.logoutPanel.add(3, Resources.text(85), null);
						} else if (ui.logoutPanel.entries != null
								&& ui.logoutPanel.entries.size() == 1) {
							ui.logoutPanel.entries.removeAllElements();
							ui.logoutPanel.add(2, Resources.text(207), null);
							ui.logoutPanel.selectedIndex = 0;
							ui.logoutPanel.layout();
							ui.logoutPanel.show();
							MainCanvas.screen = 55;
							MainCanvas.logoutPanelActive = true;
							responded = true;
							notify();
							ui.refresh(Integer.MAX_VALUE);
							break;
						} else {
							if (ui.logoutPanel.entries != null
									&& ui.logoutPanel.entries.size() > 0) {
								MenuEntry cancelRequest = (MenuEntry) ui.logoutPanel.entries
										.elementAt(0);
								if (cancelRequest.kind == 2) {
									cancelRequest.text = cancelRequest.text
											+ " "
											+ Resources.text(222)
											+ MainCanvas.logoutAttempts
											+ "/"
											+ packets[packetcount]
													.getByte((short) 1)
													.byteValue();
								}
							}
							if (MainCanvas.logoutAttempts < packets[packetcount]
									.getByte((short) 1).byteValue()) {
								ui.logoutPanel.add(3, Resources.text(205), null);
							}
							if (MainCanvas.logoutAttempts >= 1) {
								ui.logoutPanel.add(3, Resources.text(229), null);
							}
						}
						ui.logoutPanel.selectedIndex = 0;
						ui.logoutPanel.layout();
						ui.logoutPanel.show();
						if (contacts.current == 2) {
							MainCanvas.screen = 55;
							MainCanvas.logoutPanelActive = true;
						}
						responded = true;
						notify();
						ui.refresh(Integer.MAX_VALUE);
					}
					break;
				case 708:
				case 755: {
						ui.dismiss();
						boolean newMember = true;
						ResultList searchResults = new ResultList(44, Resources.text(317));
						int offset = 0;
						int newOffset = 0;

						Vector admins = new Vector();
						// Each list must be made of names that each end with ';'. For example,
						// "bob;ann;" gives "bob" and "ann". A final name without ';' makes indexOf
						// return -1, and substring then throws.
						while ((packets[packetcount].getString((short) 3) != null)
								&& (offset < packets[packetcount]
										.getString((short) 3).length())) {
							newOffset = packets[packetcount].getString(
									(short) 3).indexOf(";", offset);
							admins.addElement(packets[packetcount]
									.getString((short) 3).substring(offset,
											newOffset));
							offset = newOffset + 1;
						}
						Vector suspended = new Vector();
						offset = 0;
						while ((packets[packetcount].getString((short) 4) != null)
								&& (offset < packets[packetcount]
										.getString((short) 4).length())) {
							newOffset = packets[packetcount].getString(
									(short) 4).indexOf(";", offset);
							suspended
									.addElement(packets[packetcount]
											.getString((short) 4).substring(offset,
													newOffset));
							offset = newOffset + 1;
						}
						offset = 0;
						// Target screen 44 marks the results as existing members rather than new
						// ones.
						if (MainCanvas.targetScreen == 44) {
							newMember = false;
						}
						while (packets[packetcount].getString((short) 2) != null
								&& (offset < packets[packetcount]
										.getString((short) 2).length())) {
							newOffset = packets[packetcount].getString(
									(short) 2).indexOf(";", offset);
							String username = packets[packetcount]
									.getString((short) 2).substring(offset,
											newOffset);
							// Every name starts with style 74 and role 3. Suspended names are
							// updated to 73 and role 2, and admin names afterwards to 72 and role
							// 1, so a name in both lists ends up as an admin.
							searchResults
									.add(74, username, (byte) 1, null, 3, newMember, null);
							for (int copyoffset = 0; copyoffset < suspended
									.size(); copyoffset++) {
								if (username
										.equals(suspended.elementAt(copyoffset)
												.toString())) {
									searchResults
											.update(searchResults.size() - 1,
													73,
													username,
													(byte) 1,
													null,
													2, null, newMember);
									break;
								}
							}

							for (int copyoffset = 0; copyoffset < admins
									.size(); copyoffset++) {
								if (username
										.equals(admins.elementAt(copyoffset)
												.toString())) {
									searchResults.update(
											searchResults.size() - 1,
											72,
											username,
											(byte) 1,
											null,
											1, null, newMember);
									break;
								}
							}

							offset = newOffset + 1;
						}
						searchResults.finish();
						// An empty result shows text 210 instead of pushing a list view.
						if (searchResults.size() > 0) {
							ui.views.addElement(searchResults);
						} else {
							ui.showMessage(Resources.text(210), MainCanvas.targetScreen,
									Resources.text(113), MainCanvas.screen, 2);
						}
						responded = true;
						notify();
						ui.refresh(Integer.MAX_VALUE);
						break;
					}
				case 750:
					if(currrentrequest!= null) {
						// A matching reply to a 751 passes null as the second part and releases
						// the sender. Every other case passes both reply strings.
						if(currrentrequest.type == 751 && 
								(packets[packetcount].getId() == currrentrequest.getId() 
										|| packets[packetcount].getId() <= 0)) {
							ui.dismiss();
							contacts.setStatusMessage(packets[packetcount].getString((short) 1), null);
							responded = true;
							notify();
						} else {
							contacts.setStatusMessage(packets[packetcount].getString((short) 1), packets[packetcount].getString((short) 2));
						}
					} else {
						contacts.setStatusMessage(packets[packetcount].getString((short) 1), packets[packetcount].getString((short) 2));
					}
					ui.closeDialog();
					break;

				case 804:
					// The id is always kept. A message in field 2 offers the subscription with
					// target 28, and without one it opens directly. The sender is released only on
					// a matching reply.
					MainCanvas.subscriptionId = packets[packetcount].getString((short) 1);
					if (packets[packetcount].getString((short) 2) != null) {
						ui.showMessage(packets[packetcount].getString((short) 2), 28,
								Resources.text(71), MainCanvas.screen, 3);
					} else {
						ui.showSubscription(MainCanvas.subscriptionId);
					}

					if (currrentrequest != null
							&& (packets[packetcount].getId() == currrentrequest
									.getId() || packets[packetcount].getId() <= 0)) {
						ui.dismiss();
						responded = true;
						notify();
					}

					ui.refresh(Integer.MAX_VALUE);
					break;
					
				case 806:
					// Clears the view stack, shows field 1 on screen 53, and keeps field 2 as the
					// pending token.
					ui.views.removeAllElements();
					ui.form = new InfoForm(Resources.text(23), 53, packets[packetcount].getString((short) 1));
					MainCanvas.pendingToken = packets[packetcount].getString((short) 2);
					MainCanvas.screen = 53;
					ui.refresh(Integer.MAX_VALUE);
					break;

				case 902:
					MainCanvas.transferResult = packets[packetcount].getString((short) 1);
					ui.refresh(2);
					break;
				case 906:
					if (currrentrequest != null
							&& (packets[packetcount].getId() == currrentrequest
									.getId() || packets[packetcount].getId() <= 0)) {
						ui.dismiss();
						// Saved so that sendRefresh can resend it as a 907. Each service screen
						// (85, 86, 88 or 87) opens an info form on screen 22 when not subscribed,
						// or pushes the service view when subscribed.
						ui.serviceResponse = packets[packetcount];
						if (ui.serviceScreen == 85) {
							if (!MainCanvas.firstServiceSubscribed) {
								ui.form = new InfoForm(
										Resources.text(196),	22, Resources.text(195));
								MainCanvas.screen = 22;
								ui.closeDialog();
							} else {
								ui.views.addElement(ui.buildServiceView());
							}
						} else if (ui.serviceScreen == 86) {
							if (!MainCanvas.secondServiceSubscribed) {
								ui.form = new InfoForm(
										Resources.text(332),	22, Resources.text(331));
								MainCanvas.screen = 22;
								ui.closeDialog();
							} else {
								ui.views.addElement(ui.buildServiceView());
							}
						} else if (ui.serviceScreen == 88) {
							if (!MainCanvas.fourthServiceSubscribed) {
								ui.form = new InfoForm(
										Resources.text(18),	22, Resources.text(17));
								MainCanvas.screen = 22;
								ui.closeDialog();
							} else {
								ui.views.addElement(ui.buildServiceView());
							}
						} else if (ui.serviceScreen == 87) {
							if (!MainCanvas.thirdServiceSubscribed) {
								ui.form = new InfoForm(
										Resources.text(137),	22, Resources.text(136));
								MainCanvas.screen = 22;
								ui.closeDialog();
							} else {
								ui.views.addElement(ui.buildServiceView());
							}
						}
						responded = true;
						notify();
						ui.refresh(Integer.MAX_VALUE);
					}
					break;
				case 911: {
					// Types 1 to 11 add the place to the matching category. Any other type is
					// dropped.
					int type = packets[packetcount].getInt((short) 1);
					PlaceEntry thisPlace = new PlaceEntry(-1,
							packets[packetcount].getString((short) 3).toString(),
							(byte) 1, null,
							packets[packetcount].getInt((short) 2).intValue(),
							packets[packetcount].getString((short) 4).toString(), false);
					switch (type) {
					case 1:
						MainCanvas.firstCategory.addElement(thisPlace);
						break;
					case 2:
						MainCanvas.secondCategory.addElement(thisPlace);
						break;
					case 3:
						MainCanvas.thirdCategory.addElement(thisPlace);
						break;
					case 4:
						MainCanvas.fourthCategory.addElement(thisPlace);
						break;
					case 5:
						MainCanvas.fifthCategory.addElement(thisPlace);
						break;
					case 6:
						MainCanvas.sixthCategory.addElement(thisPlace);
						break;
					case 7:
						MainCanvas.seventhCategory.addElement(thisPlace);
						break;
					case 8:
						MainCanvas.eighthCategory.addElement(thisPlace);
						break;
					case 9:
						MainCanvas.ninthCategory.addElement(thisPlace);
						break;
					case 10:
						MainCanvas.tenthCategory.addElement(thisPlace);
						break;
					case 11:
						MainCanvas.eleventhCategory.addElement(thisPlace);
						break;
					}

					break;
				}
				case 914:
					// Stored under ImageCache.lock so that image readers never see a half-updated
					// cache.
					synchronized (ImageCache.lock) {
						ImageCache.store(packets[packetcount]
								.getString((short) 1), packets[packetcount]
								.getString((short) 2), packets[packetcount]
								.getString((short) 3), packets[packetcount]
								.getBytes((short) 4));
						ui.refreshImages();
					}
					responded = true;
					notify();
					ui.refresh(Integer.MAX_VALUE);
					break;
				case 915:
					ImageCache.clear();
					break;
				case 916:
					MainCanvas.storePair(packets[packetcount].getString((short) 1), packets[packetcount].getString((short) 2));
					break;
				case 918:
					ui.showLink(packets[packetcount].getString((short) 1).toString(),null,packets[packetcount].getByte((short)2).byteValue()==1);
					break;
				case 920:
					// Server commands. 1 selects tab 0, 2 reloads the login configuration, 3
					// clears images, and 4 switches to en-US and then sends 300, which the
					// pending-300 path at the top of this method turns into a fresh login. 5 opens
					// the update screen.
					switch (packets[packetcount].getInt((short) 1)) {
					case 1:
						ui.chatManager.select(0);
						break;
					case 2:
						MainCanvas.loginConfig = MainCanvas.loadLoginConfig(true);
						Resources.reload();
						ContactStore.reset();
						ChatManager.clearAll();
						MainCanvas.cache.clear();
						break;
					case 3:
						ImageCache.clear();
						break;
					case 4:
						MainCanvas.language = "en-US";
						MainCanvas.languagePack = MainCanvas.loadLanguage("en-US");
						MainCanvas.applyLanguage(MainCanvas.language);
							ui.closeDialog();
							ui.updateView();
							ui.showProgress(Resources.text(172));
							sendEmptyRequest((short) 300);
						break;								
					case 5:
						ui.closeDialog();
						ui.updateView();
						ui.openUpdate();
						break;
					}
					ui.refresh(Integer.MAX_VALUE);
					break;
				case 1000: {
						// The configuration is persisted first, then swapped in and the dependent
						// state reset under loginConfigLock, so readers holding that lock never
						// see a half-switched configuration.
						MainCanvas.saveLoginConfig(packets[packetcount]);
						Packet loginapp = packets[packetcount];
						synchronized (MainCanvas.loginConfigLock) {
							MainCanvas.loginConfig = loginapp;
							Resources.reload();
							ContactStore.reset();
							ChatManager.clearAll();
							MainCanvas.cache.clear();
						}
						ui.refresh(Integer.MAX_VALUE);
						break;
					}
				default:
					break;
				}
			}
		} else {
			// A null reply array with a request in flight shows text 261 followed by text 310,
			// with style 21.
			if (currrentrequest != null) {
				ui.dismiss();
				ui.showMessage((new StringBuffer(String.valueOf(Resources.text(261)))).append(Resources.text(310)).toString(), MainCanvas.targetScreen,
						Resources.text(113), MainCanvas.screen, 21);
			}
		}
	}

	/**
	 * Shows text 261 on screens 49 and 15, and otherwise text 309 and text 262 followed by the
	 * message, where a null message prints as "null". It then drops the connection, restores the
	 * stored mode, resets a logged-in session, returns to the login screen, and sets retryState
	 * back to 1.
	 */
	public final void handleError(String errormessage) {
		ui.dismiss();
		if (MainCanvas.screen == 49 || MainCanvas.screen == 15) {
			ui.showMessage(Resources.text(261), MainCanvas.targetScreen,
					Resources.text(113), MainCanvas.screen, 2);
		} else {
			ui.showMessage((new StringBuffer(String.valueOf(Resources.text(309)))).append(Resources.text(262)).append(errormessage).toString(), MainCanvas.targetScreen,
					Resources.text(113), MainCanvas.screen, 2);
		}

		if (connection != null) {
			connection.close();
			connection = null;
			Main.connectionMode = MainCanvas.readInt(10);
		}
		if (loggedIn) {
			reconnect = false;
			loggedIn = false;
			reset();
		}
		ui.showLogin();

		retryState = 1;
		ui.refresh(Integer.MAX_VALUE);
	}

	private void reset() {
		// Replaces every per-session object. New ChatManager and ImageCache threads are started.
		// The pending 420 reply and the status history are discarded. Screen 15 shows a login form
		// that is pre-filled only when stored int 1 equals 1.
		synchronized (this) {
			ContactStore.clear();
			ui.chatManager = new ChatManager(ui, ui.chatPane);
			ui.chatManager.start();
			ui.profileCache = new ProfileCache(ui);
			ui.imageCache = new ImageCache(ui);

			ui.imageCache
					.start();
			ui.logoutPanel = new LogoutPanel(); 
			pendingAd = null;
			ui.closeDialog();
			StatusBar.history = new Vector();
			MainCanvas.screen = 15;
			ui.form = new InfoForm(Resources.text(173), MainCanvas.screen, null);
			loadCredentials();

			ui.form.setCredentials(MainCanvas.readInt(1) == 1 ? credentials[0]	: null,	MainCanvas.readInt(1) == 1 ? credentials[1] : null);
		}
	}
	
	// Only the head of the queue is checked
	public final boolean hasPendingChunk(short requestid) {
		// Returns true when the first queued packet has type 999, and false for an empty queue.
		synchronized (queue) {
			Enumeration enumer;
			if ((enumer = queue.elements()).hasMoreElements() && ((Packet) enumer.nextElement()).type == 999) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Each pass runs the popup and alert timers, then takes a request or decides on a keep-alive,
	 * connects with retries, sends, and handles or times out the reply. Every pass ends by
	 * incrementing the id counter. The loop never returns, and exceptions inside a pass are turned
	 * into type-0 error packets.
	 */
	public final void run() {
		// Starting at 0 means that, once keep-alive is switched on, the first idle pass sends a
		// keep-alive straight away.
		long lastsuccesstime = 0;
		short requestcount = 0;
		while (true) {
			// Both timers share MainCanvas.timerStart. The loop passes at least about once a
			// second because of wait(1000), so the 5-second popup timeout fires within about a
			// second of being due.
			if (MainCanvas.popupTimerActive) {
				if (MainCanvas.timerStart == 0) {
					MainCanvas.timerStart = System.currentTimeMillis();
				} else {
					if(System.currentTimeMillis() - MainCanvas.timerStart > 5000) {
						MainCanvas.screen = 10;
						MainCanvas.popupNotice=null;
						MainCanvas.targetScreen = 0;					
						ui.switchView(3);
						MainCanvas.popupTimerActive = false;
						ui.updateView();
						ui.dismissPopup();
						ui.refresh(Integer.MAX_VALUE);
					}
				}
			}
			
			if (MainCanvas.alertTimerActive) {
				if (MainCanvas.timerStart == 0) {
					MainCanvas.timerStart = System.currentTimeMillis();
				} else {
					// The alert timeout is alertSeconds in milliseconds. For example, 4 gives 4000
					// ms, after which the oldest alert is removed.
					if(System.currentTimeMillis() - MainCanvas.timerStart > (MainCanvas.alertSeconds * 1000)) {
						MainCanvas.alertTimerActive = false;
						if (MainCanvas.alerts.size() > 0) {
							MainCanvas.alerts.removeElementAt(0);
						}
						ui.refresh(Integer.MAX_VALUE);
					}
				}
			}
			
			synchronized (queue) {
				if (queue.isEmpty()) {
					// With keep-alive on and the queue empty, HTTP polls every 5 seconds by
					// sending a null current, and a socket sends a type-2 packet every 60 seconds.
					// Otherwise the loop waits up to a second and starts over, so that the timers
					// keep running.
					if (reconnect
							&& System.currentTimeMillis() - lastsuccesstime > (Main.connectionMode == Main.httpMode ? 5000 : 60000)) {
						if (Main.connectionMode == Main.httpMode) {
							current = null;
						} else {
							if (Main.connectionMode == Main.socketMode) {
								current = new Packet((short) 2);
								current.setId((short) (((requestcount % 32767) + 1))); // request ids stay below 32768
							}
						}
					} else {
						try {
							queue.wait(1000);
						} catch (Exception _ex) {
						}
						continue;
					}
				} else {
					current = (Packet) queue.firstElement();
					// Ids run from 1 to 32767. For example, requestcount 0 gives id 1, 32766 gives
					// 32767, and 32767 gives 1 again because 32767 % 32767 is 0.
					current.setId((short) (((requestcount % 32767) + 1)));
					queue.removeElementAt(0);
				}
			}
			// Cleared before sending, so that only a reply to this request can end the wait below.
			responded = false;
			try {
				// On screen 13 a failure throws text 264 at once. Elsewhere it retries retryCount
				// times, waiting retryDelay seconds on the queue each time, and a new enqueue cuts
				// a wait short. For example, a count of 3 and a delay of 5 allow up to three
				// 5-second waits. Success restores the count to 3, and a count that reaches 0
				// throws text 265.
				if (!connect()) {
					if (MainCanvas.screen == 13) {
						throw new Exception(Resources.text(264));
					}
					while (MainCanvas.retryCount > 0) {
						try {
							synchronized (queue) {
								queue.wait(MainCanvas.retryDelay * 1000);
							}
						} catch (Exception _ex) {
						}
						if (connect()) {
							MainCanvas.retryCount = 3;
							break;
						}
						MainCanvas.retryCount--;
					}
					if (MainCanvas.retryCount == 0) {
						throw new Exception(Resources.text(265));

					}
				}
				// The monitor is held during the send, so a reply delivered from another thread
				// waits until run() reaches wait(), which releases it.
				synchronized (this) {
					Packet[] responses = null;

					if (this.current != null && this.current.type == 999) {
						responses = connection.sendChunked(this.current);
					} else {
						responses = connection.send(this.current);
					}

					// Every send except 999 and 998 resets the idle clock, including keep-alive
					// polls. So chunk and auth traffic does not postpone the next keep-alive.
					if (this.current == null
							|| (this.current != null && this.current.type != 999 && this.current.type != 998)) {
						lastsuccesstime = System.currentTimeMillis();
					}

					// In socket mode a null result means that replies arrive asynchronously. The
					// thread waits up to 90 seconds for a 400 and 60 seconds for anything else,
					// and wake() or a handler's notify ends the wait early.
					if (Main.connectionMode == Main.socketMode && responses == null) {
						try {
							if (this.current.type == 400) {
								wait(90000);
							} else {
								wait(60000);
							}
						} catch (Exception _ex) {
						}

						if (!responded) {
							// Without a reply, screens other than 49 and 54 get a synthetic 301
							// built from text 263 and the request type. On those two screens the
							// connection is dropped and the request queued again. State 2 makes
							// connect() try the other port, and state 3 makes it switch to HTTP.
							if (MainCanvas.screen != 49 && MainCanvas.screen != 54) {
								Packet timeout;
								(timeout = new Packet((short) 301))
										.add(new PacketField((short) 1, (new StringBuffer(
												String.valueOf(Resources.text(263)))).append(this.current.type).toString()));

								try {
									handleResponses(new Packet[] { timeout });
								} catch (Exception e) {
									handleError(e.getMessage());
								}
							} else {
								if (retryState == 1) {
									connection.close();
									connection = null;
									retryState = 2;
									enqueue(this.current);
								} else if (retryState == 2) {
									connection.close();
									connection = null;
									retryState = 3;
									enqueue(this.current);
								}
								responded = true;
								notify();
							}
						}
					} else {
						// This branch covers HTTP mode, or socket mode when send returned packets.
						// In socket mode, for types other than 999 and 998, the returned packets
						// are not dispatched. Instead a logged-in session gets a synthetic 301,
						// and before login the port and HTTP fallback chain is used.
						if (Main.connectionMode != Main.httpMode
								&& this.current.type != 999
								&& this.current.type != 998) {
							if (loggedIn) {
								Packet timeout;
								(timeout = new Packet((short) 301))
										.add(new PacketField((short) 1, (new StringBuffer(
												String.valueOf(Resources.text(263)))).append(this.current.type).toString()));
								try {
									handleResponses(new Packet[] { timeout });
								} catch (Exception e) {
									handleError(e.getMessage());
								}
							} else {
								// Outside screen 13 the request is queued again with retryState 2.
								// On screens 49 and 54 it is also queued again with retryState 3.
								// Screen 13 gets a synthetic 301 built from text 264.
								if (MainCanvas.screen != 13) {
									if (retryState == 1) {
										connection.close();
										connection = null;
										retryState = 2;
										enqueue(this.current);
									} else if ((MainCanvas.screen == 49 || MainCanvas.screen == 54)
											&& retryState == 2) {
										connection.close();
										connection = null;
										retryState = 3;
										enqueue(this.current);
									}
									responded = true;
									notify();
								} else {
									Packet timeout;
									(timeout = new Packet((short) 301))
											.add(new PacketField(
													(short) 1,
													(new StringBuffer(
															String.valueOf(Resources.text(264)))).append(this.current.type)
															.toString()));
									try {
										handleResponses(new Packet[] { timeout });
									} catch (Exception e) {
										handleError(e.getMessage());
									}
								}
							}
						} else {
							try {
								// HTTP replies, and 999 and 998 replies in any mode, are
								// dispatched directly. A handler exception goes to handleError.
								handleResponses(responses);
							} catch (Exception e) {
								handleError(e.getMessage());
							}
						}
					}
				}
			} catch (Exception e) {
				// A connect or send failure becomes a type-0 packet with the message in field 2.
				// It is therefore reported through the error path of the request in flight, and it
				// is ignored when current is null. If that handling itself throws, handleError
				// takes over.
				Packet parseError;
				(parseError = new Packet((short) 0)).add(new PacketField((short) 2, e
						.getMessage()));
				try {
					handleResponses(new Packet[] { parseError });
				} catch (Exception e2) {
					handleError(e.getMessage());
				}
			}
			requestcount++;
		}
	}

	/**
	 * Re-registers with MultiME and gives the listed static fields the values from their
	 * declarations, including fresh empty credentials and the default host, port and retry state.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("com.quavovia.Roshan.a");
		credentials = new String[2];
		loggedIn = false;
		recordStore = null;
		writeStore = null;
		credentialsValid = true;
		reader = null;
		buffer = null;
		writer = null;
		lastRequest = null;
		lastContact = null;
		retryState = 1;
		mmsUrl = "http://mmsc.example@gateway.example/";
		gatewayHost = "gateway.example";
		gatewayPort = "25";
		requestCount = 0;
	}

	/**
	 * Clears the static state. Until staticClinitSuperClone or loadCredentials creates a new
	 * array, any code that indexes credentials throws. Because retryState is 0, connect() in
	 * socket mode takes the branch that switches to HTTP.
	 */
	public static void staticSuperCleaningRoutine() {
		credentials = null;
		loggedIn = false;
		recordStore = null;
		writeStore = null;
		credentialsValid = false;
		reader = null;
		buffer = null;
		writer = null;
		lastRequest = null;
		lastContact = null;
		retryState = 0;
		pendingAd = null;
		mmsUrl = null;
		gatewayHost = null;
		gatewayPort = null;
		requestCount = 0;
	}
}
