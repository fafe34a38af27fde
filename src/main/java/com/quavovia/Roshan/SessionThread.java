/*
 * Runs the client's network session on its own thread. Send methods build a typed Packet of
 * numbered fields and append it to a shared queue; run() takes packets off that queue one at a
 * time, stamps each with a sequence number, makes sure a gateway connection exists and sends it.
 * Replies are dispatched by packet type in processResponses, which updates the static MainScreen
 * state, the contact list and the chat tabs, then sets responseReceived and notifies the waiting
 * loop. Login is a request of type 200, a challenge reply of type 201 answered with type 202, and
 * a session reply of type 203. Connection failures move the static loginAttempt counter through an
 * alternate port and finally HTTP mode.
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

import unnamed.CatalogItem;
import unnamed.ChatManager;
import unnamed.ChatTab;
import unnamed.ChoiceField;
import unnamed.ChoiceOption;
import unnamed.Contact;
import unnamed.ContactList;
import unnamed.EmoticonLoader;
import unnamed.FileCache;
import unnamed.FileManager;
import unnamed.InputForm;
import unnamed.ListDialog;
import unnamed.ListEntry;
import unnamed.Notification;
import unnamed.Packet;
import unnamed.PacketField;
import unnamed.RoomList;

/**
 * One instance owns the outgoing queue and the current connection, but much of the session state
 * is static, so changing or clearing a static field here affects every instance and every caller
 * that reads it.
 */
public final class SessionThread extends Thread {
   static {
      // Registers the class name string with MultiME when the class loads; staticClinitSuperClone
      // repeats the same call and restores the static fields to these initial values.
      MultiME.classLoaded("com.quavovia.Roshan.x");
   }

   /**
    * Null until ensureConnected creates it, and set back to null after every failure or logout
    * that closes it, so the next send builds a fresh one.
    */
   public GatewayConnection connection;
   private MainScreen screen;
   private ContactList contactStore;
   private ChatManager roster;
   private AppMidlet network;
   /**
    * The packet being sent in the current loop pass. It is null during an HTTP poll, and
    * processResponses checks reply types and sequence numbers against it.
    */
   private Packet currentMessage = null;
   /**
    * Cleared before each send and set by processResponses or wakeUp; after a socket-mode wait,
    * run() reads it to tell a reply from a timeout.
    */
   private boolean responseReceived = false;
   /**
    * Becomes true when a 419 or 403 reply completes login; run() sends polls or keep-alives only
    * while it is true.
    */
   public boolean loggedIn = false;
   /**
    * Set by the 203 login reply. It decides whether a lost connection counts as a dropped session,
    * which resets state and alerts, or as a login attempt that should be retried.
    */
   public static boolean sessionActive = false;
   /**
    * Scratch record-store handles and streams shared by loadCredentials and saveCredentials; they
    * are static, so overlapping calls would share them.
    */
   private static RecordStore recordStore = null;
   private static RecordStore writeStore = null;
   /**
    * True only after loadCredentials has read both the user name and the password.
    */
   private static boolean recordsLoaded = true;
   private static DataInputStream recordInput = null;
   private static ByteArrayOutputStream recordBuffer = null;
   private static DataOutputStream recordOutput = null;
   /**
    * The contact built from the most recent 402 reply.
    */
   private static Contact lastFetched = null;
   /**
    * The selected contact while a 411 reply rewrites its attribute 54 and stores it again.
    */
   private static Contact currentItem = null;
   /**
    * Holds 1, 2 or 3. ensureConnected picks host and port by it, run() advances it when a login
    * request times out or fails, and a successful challenge, connection check or error reply sets
    * it back to 1.
    */
   private static int loginAttempt = 1;
   /**
    * A 420 reply held while a type 400 request is in progress; the 403 handler reads its int field
    * 1 and long field 2 to record the sync state.
    */
   private static Packet pendingResponse = null;
   public static String serverUrl = "http://mmsc.proxy.example@gateway.messenger.example/";
   /**
    * Current socket target. Settings 1 and 2 seed it on the first attempt, it is saved back to
    * those settings after a successful connection, and then it returns to these defaults.
    */
   public static String gatewayHost = "gateway.messenger.example";
   public static String gatewayPort = "25";
   /**
    * Index 0 is the user name and index 1 the password, filled only by loadCredentials from the
    * record store.
    */
   public static String[] loginCredentials = new String[2];
   /**
    * Counts 402 contact replies; both static routines at the end of the class set it back to zero.
    */
   private static int retryCount = 0;
   /**
    * The outgoing FIFO. It is also the monitor for run()'s idle wait, so enqueue's notify wakes
    * the loop at once.
    */
   private Vector pendingMessages = new Vector();

   /**
    * Only stores the collaborators. Nothing connects here: the first pass of run() creates the
    * connection lazily through ensureConnected.
    */
   public SessionThread(MainScreen screen, AppMidlet network, ContactList contactStore, ChatManager roster) {
      this.screen = screen;
      this.network = network;
      this.roster = roster;
      this.contactStore = contactStore;
   }

   // Opens the socket connection; on failure retries once on the alternate port before falling back to HTTP mode.
   private boolean ensureConnected() {
      // Creates the connection object on first use or after a failure has cleared it.
      if (this.connection == null) {
         this.connection = new GatewayConnection(this);
      }

      // Work is needed only in socket mode with no live socket; in HTTP mode, or when already
      // connected, the method returns true at once.
      if (AppMidlet.connectionMode == AppMidlet.socketMode && !this.connection.isConnected()) {
         // State 13 skips the port-switching logic below and tries only the current host and port.
         if (MainScreen.currentState != 13) {
            // First attempt: uses the stored host and port from settings 1 and 2, or the built-in
            // defaults when no host is stored.
            if(loginAttempt == 1) {
               if (MainScreen.getStringSetting(1) == null) {
                  gatewayHost = "gateway.messenger.example";
                  gatewayPort = "25";
               }else{
                  gatewayHost = MainScreen.getStringSetting(1);
                  gatewayPort = MainScreen.getStringSetting(2);
               }
            } else if(loginAttempt == 2) {
               // Second attempt: chooses the port that is not the stored one. A stored "9119"
               // gives "25", and any other value, including none, gives "9119".
               if(MainScreen.getStringSetting(2) != null && MainScreen.getStringSetting(2).compareTo("9119") == 0) {
                  gatewayPort = "25";
               }else{
                  gatewayPort = "9119";
               }
            } else {
               // Third attempt or later: resets the counter to 1, switches to HTTP mode with a new
               // connection object and reports success without opening a socket.
               loginAttempt = 1;
               AppMidlet.connectionMode = AppMidlet.httpMode;
               this.connection = new GatewayConnection(this);
               return true;
            }
            try{
               this.connection.connect(gatewayHost, gatewayPort);
            } catch (Exception ex) {
               // Drops the failed connection and builds a fresh object before the retry.
               this.connection.close();
               this.connection = null;
               this.connection = new GatewayConnection(this);
               // The first failure flips the port, for example "25" to "9119" or "9119" to "25",
               // and records attempt 2 so a later call carries on from there.
               if (loginAttempt == 1) {
                  loginAttempt = 2;
                  if(gatewayPort.compareTo("9119") == 0)
                     gatewayPort = "25";
                  else
                     gatewayPort = "9119";

                  try {
                     this.connection.connect(gatewayHost, gatewayPort);
                  }catch(Exception ex2) {
                     this.connection.close();
                     this.connection = null;
                     // When both ports fail, states 49 and 54 fall back to HTTP and report
                     // success. Other states return false, which sends run() into its timed
                     // reconnect loop.
                     if(MainScreen.currentState == 49 || MainScreen.currentState == 54) {
                        AppMidlet.connectionMode = AppMidlet.httpMode;
                        this.connection = new GatewayConnection(this);
                        return true;
                     }
                     return false;
                  }
               } else if (loginAttempt == 2) {
                  // A failure on the second attempt goes straight to HTTP mode with the counter
                  // back at 1. Execution then reaches the final return true.
                  loginAttempt = 1;
                  this.connection.close();
                  this.connection = null;
                  AppMidlet.connectionMode = AppMidlet.httpMode;
                  this.connection = new GatewayConnection(this);
               }
            }
         } else{
            try{
               this.connection.connect(gatewayHost, gatewayPort);
            } catch (Exception ex) {
               // In state 13 a failed connect leaves the connection null and returns false; run()
               // then raises the error built from string 264.
               this.connection.close();
               this.connection = null;
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Every send method ends here. notify wakes run() from its one-second idle wait on the same
    * Vector. run() also calls it to put a packet back in the queue for a retry.
    */
   private void enqueue(Packet packet) {
      synchronized (this.pendingMessages) {
         this.pendingMessages.addElement(packet);
         this.pendingMessages.notify();
      }
   }

   /**
    * Reads record 1 of store "29" as two writeUTF strings, user name then password. The store is
    * opened with create set to false, so a missing store, a missing record or a short record ends
    * in the catch with false. closeStore runs in every case, with recordStore still null if
    * opening failed.
    */
   public static boolean loadCredentials() {
      recordStore = null;
      recordsLoaded = true;
      loginCredentials = new String[2];
      recordInput = null;

      boolean loaded;
      try {
         recordStore = MultiME.openRecordStore("29", false, "com.quavovia.Roshan.x");
         recordInput = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
         loginCredentials[0] = recordInput.readUTF();
         loginCredentials[1] = recordInput.readUTF();
         recordInput.close();
      } catch (Exception e) {
         recordsLoaded = false;
      } finally {
         MainScreen.closeStore(recordStore);
      }

      // Any string still null also makes the result false, so callers can trust both entries when
      // true is returned.
      if (loginCredentials[0] == null || loginCredentials[1] == null) {
         recordsLoaded = false;
      }

      loaded = recordsLoaded;
      return loaded;
   }

   /**
    * Writes the pair in the format loadCredentials reads. The in-memory loginCredentials array is
    * not changed here; only loadCredentials refreshes it from the store.
    */
   public static void saveCredentials(String username, String password) {
      writeStore = null;

      try {
         // Deletes the whole store first so the new record is its only one. Deleting fails when no
         // store exists yet, and that failure is ignored.
         MultiME.deleteRecordStore("29", "com.quavovia.Roshan.x");
      } catch (Exception e) {
         ;
      }

      try {
         // In a newly created record store the first addRecord gets record ID 1, which is the ID
         // loadCredentials reads back.
         writeStore = MultiME.openRecordStore("29", true, "com.quavovia.Roshan.x");
         recordBuffer = new ByteArrayOutputStream();
         recordOutput = new DataOutputStream(recordBuffer);
         recordOutput.writeUTF(username);
         recordOutput.writeUTF(password);
         recordOutput.close();
         writeStore.addRecord(recordBuffer.toByteArray(), 0, recordBuffer.size());
         recordBuffer.close();
      } catch (Exception e) {
         // Write errors are swallowed, so the caller gets no signal; a later loadCredentials then
         // returns false or the old values.
         ;
      } finally {
         MainScreen.closeStore(writeStore);
      }

   }

   /**
    * Sends the given type with the text as field 1.
    */
   public final void sendTextRequest(short type, String text) {
      Packet packet = new Packet(type);
      packet.addField(new PacketField((short)1, text));
      this.enqueue(packet);
   }

   public final void sendTextPair(short type, String first, String second) {
      // Builds a type 998 packet. run() does not count 998 as activity for the poll timer, and a
      // type 1 reply to it sets MainScreen.ackReceived.
      Packet packet = new Packet((short)998);
      packet.addField(new PacketField((short)1, first));
      if(second != null){
         packet.addField(new PacketField((short)2, second));
      }
      this.enqueue(packet);
   }

   public final void sendBinaryPayload(short type, byte[] data, short format, byte flag) {
      // Type 504 carries short 1 in field 1, the data in field 2, the format in field 4 unless it
      // is -1, and the flag in field 5. A success reply opens the URL in its field 1, or, with
      // flag 0, opens urlType1 or first requests it.
      Packet packet = new Packet((short)504);
      packet.addField(new PacketField((short)1, (short)1));
      packet.addField(new PacketField((short)2, data));
      if(format != -1) packet.addField(new PacketField((short)4, format));
      packet.addField(new PacketField((short)5, flag));
      this.enqueue(packet);
   }

   public final void sendStatus(byte kind, String text) {
      // Type 910 with the kind in field 1. The success handler uses kind 1 to 16 to choose which
      // MainScreen urlType field receives the returned URL, then opens it.
      Packet packet = new Packet((short)910);
      packet.addField(new PacketField((short)1, kind));
      this.enqueue(packet);
   }

   public final void sendStatusWithFlag(byte kind, String suffix, boolean flag) {
      // The optional suffix goes in field 3. For kinds 1 and 2, the reply handler adds to the
      // reply a field 1 made of the returned URL followed by this suffix, so "u?" and "id=4" give
      // "u?id=4".
      Packet packet = new Packet((short)910);
      packet.addField(new PacketField((short)1, kind));
      if(suffix != null){
         packet.addField(new PacketField((short)3, suffix));
      }
      this.enqueue(packet);
   }

   public final void sendLoginInfo() {
      // Both screen dimensions go out under field number 1, width first.
      Packet packet = new Packet((short)101);
      packet.addField(new PacketField((short)1, MainScreen.screenWidth));
      packet.addField(new PacketField((short)1, MainScreen.screenHeight));
      this.enqueue(packet);
   }

   public final void sendLookup(String name, int requestId, boolean forScreen) {
      // Type 999 carries the resource id in field 1, the caller's request id in field 2, 0 when
      // the result is for the screen or 1 when it is for storage in field 3, and the name in field
      // 4. run() sends 999 through sendBinary, and the type 1 reply routes its bytes by field 3.
      Packet packet = new Packet((short)999);
      packet.addField(new PacketField((short)1, MainScreen.resourceId(name)));
      packet.addField(new PacketField((short)2, requestId));
      packet.addField(new PacketField((short)3, forScreen?0:1));
      packet.addField(new PacketField((short)4, name));
      this.enqueue(packet);
   }

   public final void sendPresence(String text) {
      // Type 904 with the text in field 2; a success reply sets state 15.
      Packet packet = new Packet((short)904);
      packet.addField(new PacketField((short)2, text));
      this.enqueue(packet);
   }

   public final void sendFlag(String name, boolean flag) {
      // Type 417 with the name and a fixed byte 2; success moves to state 6.
      Packet packet = new Packet((short)417);
      packet.addField(new PacketField((short)1, name));
      packet.addField(new PacketField((short)2, (byte)2));
      this.enqueue(packet);
   }

   public final void sendRawMessage(short type, String second, String first) {
      // The third argument goes in field 1 and the second in field 2, so callers must pass them in
      // that crossed order.
      Packet packet = new Packet((short)type);
      packet.addField(new PacketField((short)1, first));
      packet.addField(new PacketField((short)2, second));
      this.enqueue(packet);
   }

   public final void sendChatMessage(String name, String text, String roomName) {
      Packet packet = null;
      // A room name selects type 752 addressed to the room; otherwise type 751 is addressed to the
      // contact name. A 750 reply matching a 751 opens the chat.
      if (roomName != null) {
         packet = new Packet((short)752);
         packet.addField(new PacketField((short)1, roomName));
      } else {
         packet = new Packet((short)751);
         packet.addField(new PacketField((short)1, name));
      }

      packet.addField(new PacketField((short)2, text));
      this.enqueue(packet);
   }

   public final void sendLogin(String username, String password) {
      // Logging in as a user other than the stored one clears the stored contact list, so one
      // account's contacts are not shown to another.
      if (loginCredentials[0] != null && !loginCredentials[0].equals(username)) {
         ContactList.clearStored();
      }

      saveCredentials(username, password);
      Packet packet;
      // When no config is loaded, reloads it and resets resources, contacts, chats and the
      // resource cache. Reply 1000 and server command 2 use the same reset sequence.
      if (!MainScreen.isConfigLoaded()) {
         MainScreen.config = MainScreen.loadConfig(true);
         Resources.reload();
         ContactList.reset();
         ChatManager.reset();
         MainScreen.resourceCache.clear();
      }

      packet = new Packet((short)200);
      packet.addField(new PacketField((short)1, (short)1));
      packet.addField(new PacketField((short)2, (byte)2));
      // Turns a "major.minor" version into major*100+minor, for example "2.15" gives 215 and "1.5"
      // gives 105. A version without a dot, or with a second dot in the minor part, makes parseInt
      // throw NumberFormatException.
      int version = Integer.parseInt(AppMidlet.version.substring(0, AppMidlet.version.indexOf("."))) * 100 + Integer.parseInt(AppMidlet.version.substring(AppMidlet.version.indexOf(".") + 1, AppMidlet.version.length()));
      packet.addField(new PacketField((short)3, (short)version));
      packet.addField(new PacketField((short)5, username));
      // Field 7 is the literal prefix followed by the full version, for example "J2MEv2.15".
      packet.addField(new PacketField((short)7, "J2MEv" + AppMidlet.version));
      // The platform property is read once and cached in MainScreen.platform. A platform string
      // containing the tested substring sets deviceType to 1.
      if (MainScreen.platform == null) {
         try {
            // Any exception is ignored, which leaves platform null so field 8 becomes "Unknown".
            MainScreen.platform = System.getProperty("microedition.platform");
         } catch (Exception e) {
            ;
         }

         if (MainScreen.platform != null && MainScreen.platform.indexOf("Sony") != -1) {
            MainScreen.deviceType = 1;
         }
      }

      packet.addField(new PacketField((short)8, MainScreen.platform != null?MainScreen.platform:"Unknown"));
      // Setting 13 equal to 1 sends 99 in field 9; any other value sends 1.
      if (MainScreen.getIntSetting(13) == 1) {
         packet.addField(new PacketField((short)9, (byte)99));
      } else {
         packet.addField(new PacketField((short)9, (byte)1));
      }

      packet.addField(new PacketField((short)11, MainScreen.clientInfo));
      // Reports the usable area: 6 less than the screen width, and the height less the title bar.
      // For example, 240x320 with a 20-pixel title bar gives 234 and 300.
      packet.addField(new PacketField((short)12, MainScreen.screenWidth - 6));
      packet.addField(new PacketField((short)13, MainScreen.screenHeight - MainScreen.titleBarHeight));
      packet.addField(new PacketField((short)15, MainScreen.language));
      packet.addField(new PacketField((short)16, MainScreen.config.getInt((short)1).intValue()));
      // The CellID field is added only when the device exposes that system property.
      if (System.getProperty("CellID") != null) {
         packet.addField(new PacketField((short)17, System.getProperty("CellID")));
      }

      this.enqueue(packet);
   }

   public final void sendChatEvent(String first, String second, int kind, int mode) {
      Packet packet = null;
      // Mode 0 sends type 805 with just the two strings. Any other mode sends type 800 with kind
      // and mode as bytes. When the 800 request had kind 1, the success handler stores the two
      // strings as the room name and topic.
      if (mode == 0) {
         packet = new Packet((short)805);
         packet.addField(new PacketField((short)1, first));
         packet.addField(new PacketField((short)2, second));
      } else {
         packet = new Packet((short)800);
         packet.addField(new PacketField((short)4, (byte)kind));
         packet.addField(new PacketField((short)5, (byte)mode));
         packet.addField(new PacketField((short)1, first));
         packet.addField(new PacketField((short)2, second));
      }

      this.enqueue(packet);
   }

   public final void requestSettings() {
      // Reuses the last 906 reply kept on the screen and retypes that same object as 907, so the
      // screen's copy changes type too. imSettingsMessage must already be set. The 907 success
      // handler reads its fields 15, 18, 24 and 21.
      Packet settings = this.screen.imSettingsMessage;
      settings.type = 907;
      this.enqueue(settings);
   }

   public final void sendIntPair(short type, int first, int second, boolean flag) {
      Packet packet = new Packet(type);
      packet.addField(new PacketField((short)1, (byte)first));
      // Only type 206 gets the second value and a trailing zero byte; other types carry field 1
      // alone. Replies to 206 drive the chained IM login in processResponses.
      if(type == 206){
         packet.addField(new PacketField((short)2, (byte)second));
         packet.addField(new PacketField((short)3, (byte)0));
      }
      this.enqueue(packet);
   }

   public final void sendNamedEntry(String name, int kind, String text) {
      // Type 700 with each field optional: a null string or a kind of -1 leaves that field out. An
      // error reply to 700 rebuilds the room list.
      Packet packet = new Packet((short)700);
      if (name != null) {
         packet.addField(new PacketField((short)1, name));
      }

      if (kind != -1) {
         packet.addField(new PacketField((short)2, (byte)kind));
      }

      if (text != null) {
         packet.addField(new PacketField((short)3, text));
      }

      this.enqueue(packet);
   }

   public final void sendSetting(String name, boolean first, boolean second, int value) {
      // Type 413 with the booleans as bytes 1 or 0 and the value left out when it is -1. Success
      // removes the oldest pending request.
      Packet packet = new Packet((short)413);
      packet.addField(new PacketField((short)1, name));
      packet.addField(new PacketField((short)2, first?(byte)1:(byte)0));
      if (value != -1) {
         packet.addField(new PacketField((short)3, value));
      }

      packet.addField(new PacketField((short)4, second?(byte)1:(byte)0));
      this.enqueue(packet);
   }

   public final void sendGroupInfo(String first, String second, String third, String fourth, String fifth) {
      // Type 103 with five strings. On success, fields 1 and 2 of this request are saved as the
      // new stored user name and password.
      Packet packet = new Packet((short)103);
      packet.addField(new PacketField((short)1, first));
      packet.addField(new PacketField((short)2, second));
      packet.addField(new PacketField((short)3, third));
      packet.addField(new PacketField((short)4, fourth));
      packet.addField(new PacketField((short)5, fifth));
      this.enqueue(packet);
   }

   public final void sendInt(int value) {
      Packet packet = new Packet((short)7);
      packet.addField(new PacketField((short)1, value));
      this.enqueue(packet);
   }

   public final void sendCommand(short type) {
      // Sends a packet with no fields. Inside this class this is used for type 400, the full
      // contact-list request, and type 300.
      this.enqueue(new Packet(type));
   }

   public final void sendByteShort(byte first, short second) {
      // Type 9. On success the screen goes back and the first notification is removed.
      Packet packet = new Packet((short)9);
      packet.addField(new PacketField((short)1, first));
      packet.addField(new PacketField((short)2, second));
      this.enqueue(packet);
   }

   public final void sendRecord(String first, String second, byte kind, int value) {
      // Type 900; a success reply shows its field 1 in an alert that returns to state 10.
      Packet packet = new Packet((short)900);
      packet.addField(new PacketField((short)1, first));
      packet.addField(new PacketField((short)2, second));
      packet.addField(new PacketField((short)3, kind));
      packet.addField(new PacketField((short)4, value));
      this.enqueue(packet);
   }

   public final void sendMessageWithPayload(short kind, String recipient, int chatId, String text, byte[] data, short format) {
      // Field 2, the sender, is MainScreen.accountName for kind 2 and the stored user name
      // otherwise. A chatId of -1 is left out. Raw data takes the place of text in field 8 when
      // given. The error handler reuses fields 1, 3, 4 and 5 to add a failure line to the chat.
      Packet packet = new Packet((short)500);
      packet.addField(new PacketField((short)1, (byte)kind));
      packet.addField(new PacketField((short)2, (kind == 2)?MainScreen.accountName:loginCredentials[0]));
      packet.addField(new PacketField((short)3, (byte)1));
      packet.addField(new PacketField((short)4, recipient));
      if (chatId != -1) packet.addField(new PacketField((short)5, chatId));
      packet.addField(new PacketField((short)6, format));
      if (data == null) packet.addField(new PacketField((short)8, text));
      else packet.addField(new PacketField((short)8, data));
      this.enqueue(packet);
   }

   public final void sendMessageWithFields(short kind, String recipient, String text, int destination, byte[] data, short format) {
      // Like sendMessageWithPayload, but the destination byte goes in field 3 and there is no chat
      // id. With a destination above 1, an error reply is added to the chat named in field 4.
      Packet packet = new Packet((short)500);
      packet.addField(new PacketField((short)1, (byte)kind));
      packet.addField(new PacketField((short)2, loginCredentials[0]));
      packet.addField(new PacketField((short)3, (byte)destination));
      packet.addField(new PacketField((short)4, recipient));
      packet.addField(new PacketField((short)6, format));
      if(data != null) {
         packet.addField(new PacketField((short)8, data));
      }else{
         packet.addField(new PacketField((short)8, text));
      }
      this.enqueue(packet);
   }

   public final void sendShortInt(short type, int value) {
      // Sends the given type with the int as field 1.
      Packet packet = new Packet((short)type);
      packet.addField(new PacketField((short)1, value));
      this.enqueue(packet);
   }

   public final void sendContactQuery(String name) {
      // Type 408 with the name in field 2. A 401 reply carrying this sequence number adds the
      // contact, and may update an open form's contact choice.
      Packet packet = new Packet((short)408);
      packet.addField(new PacketField((short)2, name));
      this.enqueue(packet);
   }

   public final void sendStringInt(String name, int value) {
      // Type 410. On success the contact whose name is in field 2 is removed from the list.
      Packet packet = new Packet((short)410);
      packet.addField(new PacketField((short)1, value));
      packet.addField(new PacketField((short)2, name));
      this.enqueue(packet);
   }

   public final void sendStatusCode(int value) {
      // Type 600. On success MainScreen.privacySetting takes field 1 of this request, or -1 if it
      // is absent.
      Packet packet = new Packet((short)600);
      packet.addField(new PacketField((short)1, (byte)value));
      this.enqueue(packet);
   }

   public final void sendAccountQuery(String text) {
      // Types 601 and 602 only refresh the screen on success.
      Packet packet = new Packet((short)601);
      packet.addField(new PacketField((short)1, text));
      this.enqueue(packet);
   }

   public final void sendLookup(String text) {
      Packet packet = new Packet((short)602);
      packet.addField(new PacketField((short)1, text));
      this.enqueue(packet);
   }

   public final void sendCounterPacket(int first, int second) {
      // Type 411 with the second value left out when it is -1. On success the selected contact's
      // attribute 54 becomes that value, or "-1" when it was left out.
      Packet packet = new Packet((short)411);
      packet.addField(new PacketField((short)1, first));
      if (second != -1) {
         packet.addField(new PacketField((short)2, second));
      }

      this.enqueue(packet);
   }

   public final void sendContactDetails(String first, String second, String third, String fourth, String fifth, String sixth, String seventh, int groupId, boolean flag, String extra) {
      // Type 405. Only the arguments given are sent: groupId in field 2 unless -1, first in 3,
      // second in 8, extra in 26, and third in 12 together with the flag byte in 24. A matching
      // 402 reply stores the resulting contact.
      Packet packet = new Packet((short)405);
      if (groupId != -1) {
         packet.addField(new PacketField((short)2, groupId));
      }

      if (first != null) {
         packet.addField(new PacketField((short)3, first));
      }

      if (third != null) {
         packet.addField(new PacketField((short)12, third));
         packet.addField(new PacketField((short)24, flag?(byte)1:(byte)0));
      }

      if (second != null) {
         packet.addField(new PacketField((short)8, second));
      }

      if (extra != null) {
         packet.addField(new PacketField((short)26, extra));
      }

      this.enqueue(packet);
   }

   public final void sendTriple(String name, byte first, byte second, byte third) {
      // Type 807 with the name and three bytes in fields 1 to 4.
      Packet packet = new Packet((short)807);
      packet.addField(new PacketField((short)1, name));
      packet.addField(new PacketField((short)2, first));
      packet.addField(new PacketField((short)3, second));
      packet.addField(new PacketField((short)4, third));
      this.enqueue(packet);
   }

   public final void sendProfile(String first, String second, String third, String fourth, String fifth, String sixth, String seventh, int contactId, int groupId) {
      // Type 407 with the contact id in field 1, then each non-null string in its own field (3,
      // 22, 8, 12, 14, 16, 18) and the group id last unless -1. A matching 402 reply replaces the
      // selected contact.
      Packet packet = new Packet((short)407);
      packet.addField(new PacketField((short)1, contactId));
      if (first != null) {
         packet.addField(new PacketField((short)3, first));
      }

      if (seventh != null) {
         packet.addField(new PacketField((short)22, seventh));
      }

      if (second != null) {
         packet.addField(new PacketField((short)8, second));
      }

      if (third != null) {
         packet.addField(new PacketField((short)12, third));
      }

      if (fourth != null) {
         packet.addField(new PacketField((short)14, fourth));
      }

      if (sixth != null) {
         packet.addField(new PacketField((short)16, sixth));
      }

      if (fifth != null) {
         packet.addField(new PacketField((short)18, fifth));
      }

      if (groupId != -1) {
         packet.addField(new PacketField((short)2, groupId));
      }

      this.enqueue(packet);
   }

   /**
    * Ends a wait in run() without a reply. It is synchronized because notify needs this object's
    * monitor; the 401 handler also calls it.
    */
   public final synchronized void wakeUp() {
      responseReceived = true;
      notify();
   }

   /**
    * Synchronized on the same monitor that run() holds while sending, so replies are handled one
    * batch at a time. current is taken once at entry. Reply handlers change UI state and call
    * notify so run() can move to the next packet.
    */
   public final synchronized void processResponses(Packet[] responses) {
      Packet current = this.currentMessage;
      // When the request just sent was type 300, the replies are not examined. returnState 68
      // quits; otherwise the connection is closed, the mode is restored from setting 10, the
      // session is reset, and a new login is queued with stored credentials, or with nulls when
      // setting 1 is not 1.
      if (current != null && current.type == 300) {
         if (MainScreen.returnState == 68) {
            this.network.quit();
         } else {
            this.screen.stopProgress();
            if (this.connection != null) {
               this.connection.close();
               this.connection = null;
               AppMidlet.connectionMode = MainScreen.getIntSetting(10);
            }

            if (sessionActive) {
               this.loggedIn = false;
               sessionActive = false;
            }

            this.resetSession();
            if (MainScreen.returnState == 67) {
               this.screen.closeAll();
            }

            this.screen.setProgress(1, Resources.getString(73));
            this.sendLogin(MainScreen.getIntSetting(1) == 1?loginCredentials[0]:null, MainScreen.getIntSetting(1) == 1?loginCredentials[1]:null);
            this.responseReceived = true;
            this.notify();
            this.screen.refresh(Integer.MAX_VALUE);
         }
      } else if (responses != null) {
         // One batch can hold several replies, for example a run of 402 contacts followed by 403;
         // each is dispatched by its type.
         for(int index = 0; index < responses.length; ++index) {
            switch(responses[index].type) {
            // Type 0 is an error reply, and run() also builds type 0 packets from exceptions. It
            // is acted on only when a request is current, and the request's type chooses the
            // reaction.
            case 0:
               if (current != null) {
                  this.screen.stopProgress();
                  switch(current.type) {
                  // Failures of types 2 and 201 end the session attempt. State 49 gets string 266
                  // with target state 52; other states show the server text in field 2.
                  case 2:
                  case 201:
                     if(MainScreen.currentState == 49)
                        this.screen.showAlert(Resources.getString(266), 52, Resources.getString(113), MainScreen.currentState, 1);
                     else
                        this.screen.showAlert(responses[index].getString((short)2), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 2);
                     sessionActive = false;
                     loginAttempt = 1;
                     break;
                  case 200:
                  // A rejected login or challenge answer drops the connection and restores the
                  // saved mode from setting 10, so the next attempt starts clean.
                  case 202:
                     this.loggedIn = false;
                     if (this.connection != null) {
                        this.connection.close();
                        this.connection = null;
                        AppMidlet.connectionMode = MainScreen.getIntSetting(10);
                     }

                     this.screen.showAlert(responses[index].getString((short)2), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 2);
                     sessionActive = false;
                     break;
                  case 206:
                     // During IM login phase 1, the failed IM is marked offline and the chain
                     // moves to the next view, calling nextImLogin. For example, a failure at view
                     // 86 clears imType4Online and moves to view 87, and a failure at view 88 ends
                     // at 89.
                     this.screen.showAlert(responses[index].getString((short)2), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 2);
                     if (this.screen.imLoginPhase == 1) {
                        if (this.screen.imView == 85) {
                           MainScreen.imType2Online = false;
                           this.screen.imView = 86;
                           this.screen.nextImLogin();
                        } else if (this.screen.imView == 86) {
                           MainScreen.imType4Online = false;
                           this.screen.imView = 87;
                           this.screen.nextImLogin();
                        } else if (this.screen.imView == 87) {
                           this.screen.refresh(Integer.MAX_VALUE);
                           MainScreen.imType6Online = false;
                           this.screen.imView = 88;
                           this.screen.nextImLogin();
                        } else if (this.screen.imView == 88) {
                           this.screen.refresh(Integer.MAX_VALUE);
                           MainScreen.imType3Online = false;
                           this.screen.imView = 89;
                           this.screen.nextImLogin();
                        }
                     }
                     break;
                  case 300:
                     this.network.quit();
                     break;
                  case 406:
                  // Contact-removal errors first go back a screen, then use the default alert
                  // below.
                  case 409:
                     this.screen.updateScreen();
                     this.screen.goBack();
                     // falls through to show the error
                  default:
                     this.screen.showAlert(responses[index].getString((short)2), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 2);
                     break;
                  case 500:
                     // For failed messages, kinds 1, 4, 5, 6 and 8 put the server's reason into
                     // the chat. A chat id in field 5 addresses that chat. A destination above 1
                     // addresses the group named in field 4. Otherwise the reason goes to the
                     // recipient in field 4. Kinds 2 and 9 alert instead; other kinds do nothing.
                     switch((short)current.getByte((short)1).byteValue()) {
                     case 1:
                     case 4:
                     case 5:
                     case 6:
                     case 8:
                        if (current.getInt((short)5) != null) {
                           this.roster.addMessage(2, current.getInt((short)5).intValue(), responses[index].getString((short)2), current.getByte((short)1).byteValue(), current.getString((short)4).toString(), Resources.getString(113), 1, null, null, (short)1);
                        } else if (current.getByte((short)3) != null && current.getByte((short)3).byteValue() > 1) {
                           this.roster.addMessage(2, -1, responses[index].getString((short)2), current.getByte((short)1).byteValue(), null, Resources.getString(113), current.getByte((short)3).byteValue(), current.getString((short)4), null, (short)1);
                        } else {
                           this.roster.addMessage(2, -1, responses[index].getString((short)2), current.getByte((short)1).byteValue(), current.getString((short)4).toString(), Resources.getString(113), 1, null, null, (short)1);
                        }
                        break;
                     case 2:
                     case 9:
                        this.screen.showAlert(responses[index].getString((short)2), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 2);
                     }
                     break;
                  case 700:
                     // A failed room request rebuilds the room list with two fixed entries,
                     // selects the first, shows it and sets state 55.
                     this.screen.roomList.items.removeAllElements();
                     this.screen.roomList.addItem(2, Resources.getString(60), null);
                     this.screen.roomList.addItem(3, Resources.getString(304), null);
                     this.screen.roomList.selectedIndex = 0;
                     this.screen.roomList.layout();
                     this.screen.roomList.show();
                     MainScreen.currentState = 55;
                     MainScreen.roomListShown = true;
                     break;
                  case 751:
                  case 752:
                     this.screen.updateScreen();
                     this.screen.showAlert(responses[index].getString((short)2), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 2);
                     break;
                  case 913:
                     // A failed emoticon fetch caches a placeholder under the requested name: the
                     // 12x12 region at x 120, y 12 of image 129, untransformed. It is done under
                     // EmoticonLoader.lock so the loader thread sees a consistent table.
                     synchronized(EmoticonLoader.lock) {
                        Image image = Image.createImage(Resources.getImage(129), 120, 12, 12, 12, 0);
                        EmoticonLoader.put(current.getString((short)1), image);
                        this.screen.refreshEmoticons();
                     }
                  }

                  // Every error reply to a current request releases run(), whatever the request
                  // type.
                  this.responseReceived = true;
                  this.notify();
                  this.screen.refresh(Integer.MAX_VALUE);
               }
               break;
            case 1:
               // Type 1 is success. Types 998 and 999 are handled before the sequence check
               // because run() sends them as side requests that do not count as activity.
               if (current != null && current.type == 998) {
                  MainScreen.ackReceived = 1;
                  this.responseReceived = true;
                  this.notify();
                  this.screen.refresh(Integer.MAX_VALUE);
               } else if (current != null && current.type == 999) {
                   // A 999 request with field 3 equal to 0 passes the bytes and the caller's
                   // request id to the screen. Any other value stores them under the name in field
                   // 4. Missing bytes pass null, and -1 as the id.
                   if(responses[index].getBytes((short)2) != null){
                        if(current.getInt((short)3).intValue() == 0)
                            this.screen.onResourceLoaded(responses[index].getBytes((short)2), current.getInt((short)2).intValue(), responses[index].getInt((short)1).intValue());
                        else
                            MainScreen.storeResource(current.getString((short)4), responses[index].getBytes((short)2));
                   }else{
                       if(current.getInt((short)3).intValue() == 0)
                            this.screen.onResourceLoaded((byte[])null, current.getInt((short)2).intValue(), -1);
                       else
                            MainScreen.storeResource(current.getString((short)4), (byte[])null);
                   }
                   this.responseReceived = true;
                   this.notify();
                   this.screen.refresh(Integer.MAX_VALUE);
               } else if (current != null && (responses[index].getSequence() == current.getSequence() || responses[index].getSequence() <= 0)) {
                  this.screen.stopProgress();
                  switch(current.type) {
                  case 9:
                     this.screen.goBack();
                     // Assumes the request answered a notification at the head of the list, so the
                     // first one is removed.
                     MainScreen.notifications.removeElementAt(0);
                     break;
                  case 103:
                     // Saves the new account's user name and password from the request, then
                     // reloads them so loginCredentials matches the store.
                     saveCredentials(current.getString((short)1), current.getString((short)2));
                     loadCredentials();
                     this.screen.showAlert(responses[index].getString((short)1), 12, Resources.getString(295), 15, 1);
                     break;
                  case 204:
                     MainScreen.accountVerified = true;
                     this.screen.showAlert(responses[index].getString((short)1), 18, Resources.getString(295), 10, 1);
                     break;
                  case 205:
                     MainScreen.currentState = 41;
                     MainScreen.accountName = current.getString((short)1);
                     break;
                  case 206:
                     // The same IM chain as the error case, but it marks each IM online: a success
                     // at view 85 sets imType2Online and moves to 86. Outside phase 1 it just
                     // marks the current view's IM online and returns to state 10.
                     if (this.screen.imLoginPhase == 1) {
                        if (this.screen.imView == 85) {
                           MainScreen.imType2Online = true;
                           this.screen.imView = 86;
                           this.screen.nextImLogin();
                        } else if (this.screen.imView == 86) {
                           MainScreen.imType4Online = true;
                           this.screen.imView = 87;
                           this.screen.nextImLogin();
                        } else if (this.screen.imView == 87) {
                           MainScreen.imType6Online = true;
                           this.screen.imView = 88;
                           this.screen.nextImLogin();
                        } else if (this.screen.imView == 88) {
                           MainScreen.imType3Online = true;
                           this.screen.imView = 89;
                           this.screen.nextImLogin();
                        }
                     } else {
                        MainScreen.currentState = 10;
                        if (this.screen.imView == 85) {
                           MainScreen.imType2Online = true;
                        } else if (this.screen.imView == 86) {
                           MainScreen.imType4Online = true;
                        } else if (this.screen.imView == 87) {
                           MainScreen.imType6Online = true;
                        } else if (this.screen.imView == 88) {
                           MainScreen.imType3Online = true;
                        }

                        this.screen.updateScreen();
                     }
                     break;
                  case 302:
                     // Marks the current view's IM offline and rebuilds the IM settings screen.
                     MainScreen.currentState = 10;
                     this.screen.updateScreen();
                     if (this.screen.imView == 85) {
                        MainScreen.imType2Online = false;
                     } else if (this.screen.imView == 86) {
                        MainScreen.imType4Online = false;
                     } else if (this.screen.imView == 87) {
                        MainScreen.imType6Online = false;
                     } else if (this.screen.imView == 88) {
                        MainScreen.imType3Online = false;
                     }

                     this.screen.createImSettings();
                     break;
                  case 405:
                     MainScreen.currentState = 10;
                     break;
                  case 406:
                  case 409:
                  case 410:
                        // Type 406 removes the selected contact and 409 the pending one, both from
                        // memory and from storage. Type 410 removes by the name in its field 2 and
                        // then updates the selected contact in storage.
                        if(current.type == 406){
                             this.contactStore.remove(this.screen.selectedContact);
                             ContactList.delete(this.screen.selectedContact);
                        }else if(current.type == 409){
                             this.contactStore.remove(this.screen.pendingContact);
                             ContactList.delete(this.screen.pendingContact);
                        }else if(current.type == 410){
                             this.contactStore.removeByName(current.getString((short)2));
                             ContactList.update(screen.selectedContact);
                        }

                        this.screen.updateScreen();
                        this.screen.goBack();
                        MainScreen.currentState = 10;
                        break;
                  case 411:
                     // The contact is removed and added again so the list re-sorts with its new
                     // attribute 54, then it is saved.
                     currentItem = screen.selectedContact;
                     this.contactStore.remove(screen.selectedContact);
                     if(current.getInt((short)2) != null)
                         currentItem.setAttribute(54, (new StringBuffer()).append(current.getInt((short)2).intValue()).toString());
                     else
                         currentItem.setAttribute(54, "-1");

                     contactStore.add(currentItem, true, false);
                     ContactList.save(currentItem);
                     this.screen.updateScreen();
                     break;
                  case 413:
                  case 414:
                     if (current.type == 413 || current.type == 414) {
                        // The pending requests are handled oldest first, so the reply is taken to
                        // answer the request at index 0. The lock matches the one the 412 handler
                        // uses when appending.
                        synchronized(this.screen.pendingRequests) {
                           this.screen.pendingRequests.removeElementAt(0);
                        }
                     }

                     this.screen.updateScreen();
                     this.screen.goBack();
                     this.roster.showTab(this.roster.activeTab);
                     break;
                  case 417:
                  case 706:
                  case 752:
                     MainScreen.currentState = 6;
                     this.screen.updateScreen();
                     break;
                  case 419:
                     // The stored contact list was accepted, so login is complete. Setting 10
                     // equal to -1 means no mode has been saved yet, so the working mode is
                     // recorded. loggedIn starts polling in run().
                     this.screen.stopProgress();
                     this.screen.showScreen(0);
                     if (MainScreen.getIntSetting(10) == -1) {
                        MainScreen.setIntSetting(10, AppMidlet.connectionMode);
                     }

                     this.loggedIn = true;
                     this.responseReceived = true;
                     this.notify();
                     this.screen.refresh(Integer.MAX_VALUE);
                     break;
                  case 500:
                     // Message kinds 2 and 9 alert. Formats 2 and 5 add string 225 to the chat,
                     // addressed like the error case. Other messages only release run(), which the
                     // shared code after the switch also does.
                     if((short)current.getByte((short)1).byteValue() == 2){
                          this.screen.showAlert(Resources.getString(341), 43, Resources.getString(274), MainScreen.currentState, 1);
                     }else if((short)current.getByte((short)1).byteValue() == 9){
                          this.screen.showAlert(responses[index].getString((short)1), 43, Resources.getString(272), MainScreen.currentState, 1);
                     }else if(current.getShort((short)6) != null &&
                                 (current.getShort((short)6).shortValue() == 2 || current.getShort((short)6).shortValue() == 5)){
                          this.roster.addMessage(2, current.getInt((short)5) != null?current.getInt((short)5).intValue():-1, Resources.getString(225), current.getByte((short)1).byteValue(), current.getString((short)4) != null?current.getString((short)4).toString():null, Resources.getString(144), current.getByte((short)3).byteValue(), current.getString((short)4), null, (short)1);
                     }else{
                        this.responseReceived = true;
                        this.notify();
                     }
                     break;
                  case 504:
                        if(responses[index].getString((short)1) != null)
                             this.screen.openUrl(responses[index].getString((short)1), null, true);
                        else
                             if(current.getByte((short)5) != null && current.getByte((short)5).byteValue() == 0) {
                                  if (MainScreen.urlType1 == null) {
                                       this.sendStatus((byte)1, (String)null);
                                       MainScreen.currentState = 48;
                                       break;
                                  }

                                  this.screen.openUrl(MainScreen.urlType1, null, true);
                             }
                     break;
                  case 600:
                     // Takes the value from the request, since the reply only confirms it.
                     MainScreen.privacySetting = current.getByte((short)1) != null?(int)current.getByte((short)1).byteValue():-1;
                     this.screen.updateScreen();
                     break;
                  case 601:
                  case 602:
                  case 703:
                  case 709:
                  case 710:
                     this.screen.updateScreen();
                     break;
                  case 704:
                     // Leaves the current room: closes its tab, then shows tab 2 with the room
                     // list in state 55.
                     this.roster.closeTab(this.roster.activeTab);
                     MainScreen.roomListShown = true;
                     MainScreen.currentState = 55;
                     this.roster.showTab(2);
                     this.screen.updateScreen();
                     break;
                  case 705:
                     if (this.roster.activeTab == 2) {
                        MainScreen.currentState = 55;
                     } else {
                        MainScreen.currentState = 6;
                     }
                     break;
                  case 753:
                     this.screen.updateScreen();
                     this.roster.closeTab(this.roster.activeTab);
                     break;
                  case 800:
                     if ((short)current.getByte((short)4).byteValue() == 1) {
                        MainScreen.chatRoomName = current.getString((short)1);
                        MainScreen.chatRoomTopic = current.getString((short)2);
                        this.screen.showAlert(responses[index].getString((short)1), 29, Resources.getString(71), MainScreen.currentState, 3);
                     } else {
                        this.screen.showAlert(responses[index].getString((short)1), 16, Resources.getString(295), 10, 1);
                     }
                     break;
                  case 805:
                        this.screen.showAlert(responses[index].getString((short)1), 43, Resources.getString(144), MainScreen.currentState, 1);
                     break;
                  case 900:
                     this.screen.showAlert(responses[index].getString((short)1), 16, Resources.getString(295), 10, 1);
                     break;
                  case 904:
                     MainScreen.currentState = 15;
                     break;
                  case 907:
                     // Phase 3 clears the configured flag of the IM shown in the current view,
                     // sets phase 4 and goes back.
                     if (this.screen.imLoginPhase == 3) {
                        if (this.screen.imView == 85) {
                           MainScreen.imType2Configured = false;
                        }

                        if (this.screen.imView == 86) {
                           MainScreen.imType4Configured = false;
                        }

                        if (this.screen.imView == 87) {
                           MainScreen.imType6Configured = false;
                        }

                        if (this.screen.imView == 88) {
                           MainScreen.imType3Configured = false;
                        }

                        this.screen.imLoginPhase = 4;
                        this.screen.goBack();
                        this.screen.updateScreen();
                     } else {
                        // In other phases, each IM whose account field is non-empty in the request
                        // (15, 18, 24 or 21) becomes configured. The setting (4, 5, 3 or 7) is
                        // written only for the IM in the current view.
                        if (current.getString((short)15) != null && !current.getString((short)15).equals("")) {
                           MainScreen.imType2Configured = true;
                           if (this.screen.imView == 85) {
                              MainScreen.setIntSetting(4, 1);
                           }
                        }

                        if (current.getString((short)18) != null && !current.getString((short)18).equals("")) {
                           MainScreen.imType4Configured = true;
                           if (this.screen.imView == 86) {
                              MainScreen.setIntSetting(5, 1);
                           }
                        }

                        if (current.getString((short)24) != null && !current.getString((short)24).equals("")) {
                           MainScreen.imType6Configured = true;
                           if (this.screen.imView == 87) {
                              MainScreen.setIntSetting(3, 1);
                           }
                        }

                        if (current.getString((short)21) != null && !current.getString((short)21).equals("")) {
                           MainScreen.imType3Configured = true;
                           if (this.screen.imView == 88) {
                              MainScreen.setIntSetting(7, 1);
                           }
                        }

                        // Phase 0 opens screen 3; any other phase ends the flow in phase 4 and
                        // state 10 with the IM settings rebuilt.
                        if (this.screen.imLoginPhase == 0) {
                           this.screen.showScreen(3);
                        } else {
                           this.screen.imLoginPhase = 4;
                           MainScreen.currentState = 10;
                           this.screen.createImSettings();
                        }
                     }
                     break;
                  case 910:
                     // The kind byte of the request chooses which urlType field caches the
                     // returned URL, so later requests of that kind can skip the round trip.
                     switch(this.currentMessage.getField(((short)1)).getNumber()) {
                     case 1:
                        MainScreen.urlType1 = responses[index].getString((short)1);
                        if (current.getString((short)3) != null) {
                           responses[index].addField(new PacketField((short)1, (new StringBuffer(String.valueOf(MainScreen.urlType1))).append(current.getString((short)3)).toString()));
                        }
                        break;
                     case 2:
                        MainScreen.urlType2 = responses[index].getString((short)1);
                        if (current.getString((short)3) != null) {
                           responses[index].addField(new PacketField((short)1, (new StringBuffer(String.valueOf(MainScreen.urlType2))).append(current.getString((short)3)).toString()));
                        }
                        break;
                     case 3:
                        MainScreen.urlType3 = responses[index].getString((short)1);
                        break;
                     case 4:
                        MainScreen.urlType4 = responses[index].getString((short)1);
                        break;
                     case 5:
                        MainScreen.urlType5 = responses[index].getString((short)1);
                        break;
                     case 6:
                        MainScreen.urlType6 = responses[index].getString((short)1);
                        break;
                     case 7:
                        MainScreen.urlType7 = responses[index].getString((short)1);
                        break;
                     case 8:
                        MainScreen.urlType8 = responses[index].getString((short)1);
                        break;
                     case 9:
                        MainScreen.urlType9 = responses[index].getString((short)1);
                        break;
                     case 10:
                        MainScreen.urlType10 = responses[index].getString((short)1);
                        // For kinds 10 and 11, the selected contact's server id and presence are
                        // appended, for example "p?" with id 7 and presence 2 gives
                        // "p?cid=7&pres=2". A contact must be selected for these kinds.
                        responses[index].addField(new PacketField((short)1, (new StringBuffer(String.valueOf(MainScreen.urlType10))).append("cid=").append(this.screen.selectedContact.serverId).append("&pres=").append(this.screen.selectedContact.presenceCode).toString()));
                        break;
                     case 11:
                        MainScreen.urlType11 = responses[index].getString((short)1);
                        responses[index].addField(new PacketField((short)1, (new StringBuffer(String.valueOf(MainScreen.urlType11))).append("cid=").append(this.screen.selectedContact.serverId).append("&pres=").append(this.screen.selectedContact.presenceCode).toString()));
                        break;
                     case 12:
                        MainScreen.urlType12 = responses[index].getString((short)1);
                        break;
                     case 13:
                        MainScreen.urlType13 = responses[index].getString((short)1);
                        break;
                     case 14:
                        MainScreen.urlType14 = responses[index].getString((short)1);
                        break;
                     case 15:
                        MainScreen.urlType15 = responses[index].getString((short)1);
                        break;
                     case 16:
                        MainScreen.urlType16 = responses[index].getString((short)1);
                     }

                     // Opens the URL from field 1 and then passes it with null to FileCache.store.
                     this.screen.openUrl(responses[index].getString((short)1), null, true);
                     FileCache.store(responses[index].getString((short)1), null);
                  }

                  this.responseReceived = true;
                  this.notify();
                  this.screen.refresh(Integer.MAX_VALUE);
               }
               break;
            case 3:
               if (current != null && (responses[index].getSequence() == current.getSequence() || responses[index].getSequence() <= 0)) {
                  // A successful connection check in states 54, 49 or 13 saves the working mode,
                  // host and port to settings 10, 1 and 2, puts the defaults back in the static
                  // fields, and closes the connection. It then moves to state 15 when an account
                  // exists, or 43 otherwise.
                  if(MainScreen.currentState == 54 || MainScreen.currentState == 49 || MainScreen.currentState == 13) {
                     loginAttempt = 1;
                     this.screen.stopProgress();
                     this.screen.updateScreen();
                     MainScreen.setIntSetting(10, AppMidlet.connectionMode);
                     MainScreen.setStringSetting(1, gatewayHost);
                     MainScreen.setStringSetting(2, gatewayPort);
                     gatewayHost = "gateway.messenger.example";
                     gatewayPort = "25";
                     if (MainScreen.hasAccount) {
                        MainScreen.currentState = 15;
                     } else {
                        MainScreen.currentState = 43;
                     }
                     this.connection.close();
                     this.connection = null;
                     this.screen.refresh(Integer.MAX_VALUE);
                  }
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 5: {
               // Type 5 adds a notification of kind 2. If it arrives while a 206 IM login is
               // current, that IM is marked offline and its settings view, 85, is shown.
               Notification notification = new Notification((byte)2, responses[index].getByte((short)1).byteValue(), responses[index].getString((short)2), responses[index].getByte((short)3).byteValue(), responses[index].getString((short)4));
               MainScreen.notifications.addElement(notification);
               if (current != null && current.type == 206) {
                  MainScreen.imType2Online = false;
                  this.screen.imView = 85;
                  this.screen.createImSettings();
               }

               this.screen.refresh(Integer.MAX_VALUE);
               break;
            }
            case 6:
               if (current != null && (responses[index].getSequence() == current.getSequence() || responses[index].getSequence() <= 0)) {
                  this.screen.stopProgress();
                  // The request's int field 1 chooses the form and state: 1 gives 35, 2 gives 12,
                  // 4 gives 18 and 5 gives 36. Other values show no form. The request must carry
                  // field 1.
                  if (current.getInt((short)1).intValue() == 1) {
                     this.screen.infoForm = new InputForm(Resources.getString(259), 35, responses[index].getString((short)1));
                     MainScreen.currentState = 35;
                  } else if (current.getInt((short)1).intValue() == 2) {
                     this.screen.infoForm = new InputForm(Resources.getString(85), 12, responses[index].getString((short)1));
                     MainScreen.currentState = 12;
                  } else if (current.getInt((short)1).intValue() == 4) {
                     this.screen.infoForm = new InputForm(Resources.getString(176), 18, responses[index].getString((short)1));
                     MainScreen.currentState = 18;
                  } else if (current.getInt((short)1).intValue() == 5) {
                     this.screen.infoForm = new InputForm(Resources.getString(242), 36, responses[index].getString((short)1));
                     MainScreen.currentState = 36;
                  }

                  this.screen.updateScreen();
                  this.responseReceived = true;
                  this.notify();
                  this.screen.refresh(Integer.MAX_VALUE);
               }
               break;
            case 8: {
               // Type 8 adds a notification of kind 1, with 0 when field 5 is missing and the
               // reply's own sequence number kept.
               Notification notification = new Notification((byte)1, responses[index].getByte((short)1).byteValue(), responses[index].getString((short)2), responses[index].getString((short)3), responses[index].getString((short)4), responses[index].getInt((short)5) != null?responses[index].getInt((short)5).intValue():0, responses[index].getSequence());
               MainScreen.notifications.addElement(notification);
               this.screen.refresh(Integer.MAX_VALUE);
               break;
            }
            case 102:
               MainScreen.currentState = 30;
               // Keeps this reply so the 104 handler can add to it later; a 104 reply therefore
               // needs an earlier 102.
               InputForm.pendingPacket = responses[index];
               this.screen.form = new InputForm(Resources.getString(242), 30, null);
               this.screen.stopProgress();
               this.responseReceived = true;
               this.notify();
               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 104:
               this.screen.stopProgress();
               // Adds fields 2 and 3 of this reply to the kept 102 packet, then rebuilds the form
               // with fields 1 to 3 of the current request, or empty strings when none is current.
               InputForm.pendingPacket.addField(new PacketField((short)2, responses[index].getString((short)2)));
               InputForm.pendingPacket.addField(new PacketField((short)3, responses[index].getBytes((short)3)));
               this.screen.form = new InputForm(Resources.getString(242), 30, null);
               this.screen.form.addTextField(Resources.getString(316), this.currentMessage == null?"":this.currentMessage.getString((short)1));
               this.screen.form.addTextField(Resources.getString(223), this.currentMessage == null?"":this.currentMessage.getString((short)2));
               this.screen.form.addTextField(Resources.getString(187), this.currentMessage == null?"":this.currentMessage.getString((short)3));
               this.screen.showAlert(responses[index].getString((short)1), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 2);
               this.responseReceived = true;
               this.notify();
               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 201:
               if (current != null && (responses[index].getSequence() == current.getSequence() || responses[index].getSequence() <= 0)) {
                  loginAttempt = 1;
                  // The challenge shows that the connection works, so the mode, host and port are
                  // saved before the answer is sent. The session id in field 2 goes to
                  // GatewayConnection.
                  MainScreen.setIntSetting(10, AppMidlet.connectionMode);
                  MainScreen.setStringSetting(1, gatewayHost);
                  MainScreen.setStringSetting(2, gatewayPort);
                  GatewayConnection.sessionId = responses[index].getString((short)2);
                  this.screen.statusBar.setText(Resources.getString(171));
                  // Answers the login challenge with a hash of the challenge and the lower-cased password.
                  String password = loginCredentials[1];
                  String challenge = responses[index].getString((short)1);
                  Packet reply = new Packet((short)202);
                  // The answer is Java's String.hashCode of the challenge followed by the
                  // lower-cased password. For challenge "a" and password "B", "ab" hashes to
                  // 97*31+98 = 3105.
                  reply.addField(new PacketField((short)1, (String.valueOf(challenge) + password.toLowerCase()).hashCode()));
                  this.enqueue(reply);
                  this.responseReceived = true;
                  this.notify();
                  this.screen.refresh(16);
               }
               break;
            case 203:
               if (current != null && (responses[index].getSequence() == current.getSequence() || responses[index].getSequence() <= 0)) {
                  sessionActive = true;
                  MainScreen.accountName = responses[index].getString((short)1);
                  // Each IM byte means 0 not configured, non-zero configured, 2 online. A value of
                  // 1 sets configured but not online; 2 sets both.
                  MainScreen.accountVerified = responses[index].getByte((short)2).byteValue() != 0;
                  MainScreen.imType2Configured = responses[index].getByte((short)6).byteValue() != 0;
                  MainScreen.imType2Online = responses[index].getByte((short)6).byteValue() == 2;
                  MainScreen.imType6Configured = responses[index].getByte((short)17).byteValue() != 0;
                  MainScreen.imType6Online = responses[index].getByte((short)17).byteValue() == 2;
                  MainScreen.imType4Configured = responses[index].getByte((short)8).byteValue() != 0;
                  MainScreen.imType4Online = responses[index].getByte((short)8).byteValue() == 2;
                  MainScreen.imType3Configured = responses[index].getByte((short)7).byteValue() != 0;
                  MainScreen.imType3Online = responses[index].getByte((short)7).byteValue() == 2;
                  // When storeImSettings is on, the four configured flags are copied into settings
                  // 4, 5, 7 and 3 as 1 or 0.
                  if (MainScreen.storeImSettings) {
                     MainScreen.getIntSetting(4);
                     MainScreen.setIntSetting(4, MainScreen.imType2Configured?1:0);
                     MainScreen.getIntSetting(5);
                     MainScreen.setIntSetting(5, MainScreen.imType4Configured?1:0);
                     MainScreen.getIntSetting(7);
                     MainScreen.setIntSetting(7, MainScreen.imType3Configured?1:0);
                     MainScreen.getIntSetting(3);
                     MainScreen.setIntSetting(3, MainScreen.imType6Configured?1:0);
                  }

                  // The credit amount is read only when the credit text in field 13 is present.
                  if ((MainScreen.creditText = responses[index].getString((short)13)) != null) {
                     MainScreen.creditAmount = responses[index].getInt((short)14);
                  }

                  if(responses[index].getByte((short)18) != null)
                       MainScreen.loginFlag = responses[index].getByte((short)18).byteValue() == 1;

                  // Clears the contact list and all eleven catalog vectors; 911 replies refill the
                  // vectors.
                  ContactList.clear();
                  MainScreen.category1Items.removeAllElements();
                  MainScreen.category2Items.removeAllElements();
                  MainScreen.category3Items.removeAllElements();
                  MainScreen.category4Items.removeAllElements();
                  MainScreen.category5Items.removeAllElements();
                  MainScreen.category6Items.removeAllElements();
                  MainScreen.category7Items.removeAllElements();
                  MainScreen.category8Items.removeAllElements();
                  MainScreen.category9Items.removeAllElements();
                  MainScreen.category10Items.removeAllElements();
                  MainScreen.category11Items.removeAllElements();

                  // Field 4 equal to 1 stores the text as loginMessage; any other value stores it
                  // as loginNotice.
                  if (responses[index].getString((short)3) != null){
                        if((MainScreen.loginMessageType = responses[index].getByte((short)4).byteValue()) == 1)
                             MainScreen.loginMessage = responses[index].getString((short)3);
                        else
                             MainScreen.loginNotice = responses[index].getString((short)3);
                  }

                  MainScreen.welcomeText = responses[index].getString((short)23);
                  MainScreen.welcomeLink = responses[index].getString((short)26);
                  if (responses[index].getInt((short)24) != null) {
                     MainScreen.loginCode = responses[index].getInt((short)24);
                  }

                  // A changed emoticon version is saved to setting 12, and the emoticons are
                  // cleared and loaded again.
                  if (responses[index].getInt((short)16) != null && MainScreen.emoticonVersion != responses[index].getInt((short)16).intValue()) {
                     MainScreen.emoticonVersion = responses[index].getInt((short)16);
                     MainScreen.setIntSetting(12, MainScreen.emoticonVersion);
                     EmoticonLoader.clear();
                     EmoticonLoader.reload();
                  }

                  // Reuse the stored contact list when its version matches the server's, otherwise fetch it again.
                  int listVersion = MainScreen.getSyncSetting(1) == null?0:Integer.parseInt(MainScreen.getSyncSetting(1));
                  // With no stored timestamp, the current time is used. Field 20 must be present
                  // in the reply.
                  long listTimestamp = MainScreen.getSyncSetting(2) == null?(new Date()).getTime():Long.parseLong(MainScreen.getSyncSetting(2));
                  // A matching version with a loaded list sends 419 with the stored timestamp. For
                  // example, stored "12" and server 12 sends 419; server 13 clears storage and
                  // requests the full list with 400.
                  if (responses[index].getInt((short)20).intValue() == listVersion && this.contactStore.hasContacts() && this.contactStore.isLoaded()) {
                     this.screen.statusBar.setText(Resources.getString(169));
                     Packet syncRequest = new Packet((short)419);
                     syncRequest.addField(new PacketField((short)1, listTimestamp));
                     this.enqueue(syncRequest);
                  } else {
                     ContactList.clearStored();
                     this.screen.statusBar.setText(Resources.getString(99));
                     this.sendCommand((short)400);
                  }

                  if(responses[index].getByte((short)25) != null && responses[index].getByte((short)25).byteValue() == 1){
                       MainScreen.upgradeAvailable = true;
                  }

                  MainScreen.currentState = 10;
                  this.responseReceived = true;
                  this.notify();
                  this.screen.refresh(Integer.MAX_VALUE);
               }
               break;
            case 207:
               // Field 2 other than 1 means the IM in field 1 went down. If it was online, field 3
               // is shown, its contacts go offline and its flag is cleared. IM 2 maps to group 1,
               // 4 to 2, 6 to 4, and 3 to 3.
               if (responses[index].getByte((short)2).byteValue() != 1) {
                  if (MainScreen.imType2Online && responses[index].getByte((short)1).byteValue() == 2) {
                     this.screen.showAlert(responses[index].getString((short)3).toString(), 36, Resources.getString(195), MainScreen.currentState, 2);
                     this.contactStore.setImOffline(1);
                     MainScreen.imType2Online = false;
                  } else if (MainScreen.imType4Online && responses[index].getByte((short)1).byteValue() == 4) {
                     this.screen.showAlert(responses[index].getString((short)3).toString(), 36, Resources.getString(331), MainScreen.currentState, 2);
                     this.contactStore.setImOffline(2);
                     MainScreen.imType4Online = false;
                  } else if (MainScreen.imType6Online && responses[index].getByte((short)1).byteValue() == 6) {
                     this.screen.showAlert(responses[index].getString((short)3).toString(), 36, Resources.getString(136), MainScreen.currentState, 2);
                     this.contactStore.setImOffline(4);
                     MainScreen.imType6Online = false;
                  } else if (MainScreen.imType3Online && responses[index].getByte((short)1).byteValue() == 3) {
                     this.screen.showAlert(responses[index].getString((short)3).toString(), 36, Resources.getString(17), MainScreen.currentState, 2);
                     this.contactStore.setImOffline(3);
                     MainScreen.imType3Online = false;
                  }

                  this.screen.refresh(Integer.MAX_VALUE);
               } else {
                  // Field 2 equal to 1 only marks the IM in field 1 online.
                  if (responses[index].getByte((short)1).byteValue() == 2) {
                     MainScreen.imType2Online = true;
                  } else if (responses[index].getByte((short)1).byteValue() == 4) {
                     MainScreen.imType4Online = true;
                  } else if (responses[index].getByte((short)1).byteValue() == 6) {
                     MainScreen.imType6Online = true;
                  } else if (responses[index].getByte((short)1).byteValue() == 3) {
                     MainScreen.imType3Online = true;
                  }
               }
               break;
            case 301:
               // Type 301 ends the connection. It comes from the server or from run() when a
               // request fails or times out. The connection is dropped, and the mode is restored
               // from setting 10.
               this.screen.stopProgress();
               if (this.connection != null) {
                  this.connection.close();
                  this.connection = null;
                  AppMidlet.connectionMode = MainScreen.getIntSetting(10);
               }

               // An active session is reset with an alert. Before login, queued screen messages
               // are dropped and the alert uses style 21.
               if (sessionActive) {
                  this.loggedIn = false;
                  sessionActive = false;
                  this.resetSession();
                  if (responses[index].getString((short)1) != null) {
                        this.screen.showAlert(responses[index].getString((short)1), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 2);
                  }
               } else {
                  this.screen.messageQueue.removeAllElements();
                  if (responses[index].getString((short)1) != null) {
                        this.screen.showAlert(responses[index].getString((short)1), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 21);
                  }
               }

               // Fields 2 and 4 set the wait in seconds and the number of tries for run()'s
               // reconnect loop.
               if (responses[index].getInt((short)2) != null) {
                  MainScreen.reconnectInterval = responses[index].getInt((short)2);
               }

               if (responses[index].getInt((short)3) != null) {
                  responses[index].getInt((short)3).intValue();
               }

               if (responses[index].getInt((short)4) != null) {
                  MainScreen.reconnectAttempts = responses[index].getInt((short)4);
               }

               this.responseReceived = true;
               this.notify();
               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 401: {
               Contact contact = new Contact(responses[index].getString((short)2), responses[index].getInt((short)1).intValue(), false, 0);
               // Type 401 adds one contact. When no request is current, or the reply has another
               // positive sequence number, the contact is added, and the screen refreshes only
               // while tab 0 is shown.
               if (current == null || responses[index].getSequence() != current.getSequence() && responses[index].getSequence() > 0) {
                  this.contactStore.add(contact, true, false);
                  if(this.roster.activeTab == 0)
                      this.screen.refresh(2);
               } else if (current.type == 408) {
                  // Answering a 408 outside states 23 and 52 just adds the contact and returns to
                  // state 10.
                  if (MainScreen.currentState != 23 && MainScreen.currentState != 52) {
                     MainScreen.currentState = 10;
                     this.screen.stopProgress();
                     this.contactStore.add(contact, true, false);
                  } else {
                     this.contactStore.add(contact, true, false);

                     // Rebuilds the contact choice of the open form and selects the new contact.
                     for(int position = this.screen.form.size(); position > 0; --position) {
                        // Goes through the form from the last item backwards; the first item of
                        // type 12 found gets a new choice list, then the loop stops.
                        if (this.screen.form.getItemType(position - 1) == 12) {
                           int selected = 0;
                           this.contactStore.sort();
                           // Two fixed entries come first, then one per sorted contact, and the
                           // new contact's entry is selected. For example, with three contacts and
                           // the new one second, there are 5 options and index 3 is selected.
                           ChoiceOption[] options = new ChoiceOption[ContactList.contacts.size() + 2];
                           options[0] = new ChoiceOption(Resources.getString(211), Resources.getString(211));
                           ChoiceOption option = new ChoiceOption(Resources.getString(83), Resources.getString(83));
                           option.highlighted = true;
                           options[1] = option;
                           if (ContactList.contacts.size() > 0) {
                              for(int k = 0; k < ContactList.contacts.size(); ++k) {
                                 Contact listed = (Contact)ContactList.contacts.elementAt(k);
                                 options[k + 2] = new ChoiceOption(listed.name, String.valueOf(listed.id));
                                 if (listed.name.equals(contact.name)) {
                                    selected = k + 2;
                                 }
                              }
                           }

                           ChoiceField field = (ChoiceField)this.screen.form.items.elementAt(position - 1);
                           field.selectedIndex = selected;
                           field.options = options;
                           this.wakeUp();
                           this.screen.stopProgress();
                           // Tabs above 2 are chats, so return state 66 sends the user back there.
                           if (this.screen.chatManager.activeTab > 2) {
                              MainScreen.returnState = 66;
                           }

                           this.screen.refresh(Integer.MAX_VALUE);
                           break;
                        }
                     }
                  }

                  this.responseReceived = true;
                  this.notify();
                  this.screen.refresh(Integer.MAX_VALUE);
                  ContactList.update(contact);
               } else {
                  // Replies to other requests, such as a 400 list download, add the contact only
                  // if its id is not already known. For 400 the contact is not saved to storage
                  // one by one.
                  if (this.contactStore.find(contact.id) == -1) {
                     this.contactStore.add(contact, false, false);
                  }

                  if (current.type == 400) {
                     this.screen.refresh(Integer.MAX_VALUE);
                     break;
                  }

                  this.screen.refresh(Integer.MAX_VALUE);
                  ContactList.update(contact);
               }
               break;
            }
            case 402: {
               // Type 402 carries a full contact. Each account string comes with a presence byte,
               // and a missing presence is recorded as 99. Field 12 needs field 13, since that
               // byte is read without a null check.
               ++retryCount;
               lastFetched = new Contact(null, 99, -1, 0);
               lastFetched.setAttribute(53, (new StringBuffer()).append(responses[index].getInt((short)1)).toString());
               if (responses[index].getInt((short)2) != null) {
                  lastFetched.setAttribute(54, (new StringBuffer()).append(responses[index].getInt((short)2)).toString());
               }

               if (responses[index].getString((short)3) != null) {
                  lastFetched.setAttribute(4, responses[index].getString((short)3));
               }

               if (responses[index].getString((short)8) != null) {
                  lastFetched.setAttribute(1, responses[index].getString((short)8));
               }

               if (responses[index].getString((short)12) != null) {
                  lastFetched.setAttribute(57, responses[index].getString((short)12));
                  lastFetched.setAttribute(58, (new StringBuffer()).append(responses[index].getByte((short)13).byteValue()).toString());
               }

               if (responses[index].getString((short)14) != null) {
                  lastFetched.setAttribute(59, responses[index].getString((short)14));
                  lastFetched.setAttribute(60, (new StringBuffer()).append(responses[index].getByte((short)15) != null?(int)responses[index].getByte((short)15).byteValue():99).toString());
               }

               if (responses[index].getString((short)18) != null) {
                  lastFetched.setAttribute(75, responses[index].getString((short)18));
                  lastFetched.setAttribute(76, (new StringBuffer()).append(responses[index].getByte((short)19) != null?(int)responses[index].getByte((short)19).byteValue():99).toString());
               }

               if (responses[index].getString((short)22) != null) {
                  lastFetched.setAttribute(79, responses[index].getString((short)22));
                  lastFetched.setAttribute(80, (new StringBuffer()).append(responses[index].getByte((short)23) != null?(int)responses[index].getByte((short)23).byteValue():99).toString());
               }

               if (responses[index].getString((short)16) != null) {
                  lastFetched.setAttribute(77, responses[index].getString((short)16));
                  lastFetched.setAttribute(78, (new StringBuffer()).append(responses[index].getByte((short)17) != null?(int)responses[index].getByte((short)17).byteValue():99).toString());
               }

               // Overall presence: the first account with a known presence, else the first account present.
               if (lastFetched.primaryName != null && lastFetched.primaryPresence != 99) {
                  lastFetched.setAttribute(69, (new StringBuffer()).append(lastFetched.primaryPresence).toString());
               } else if (lastFetched.secondName != null && lastFetched.secondPresence != 99) {
                  lastFetched.setAttribute(69, (new StringBuffer()).append(lastFetched.secondPresence).toString());
               } else if (lastFetched.thirdName != null && lastFetched.thirdPresence != 99) {
                  lastFetched.setAttribute(69, (new StringBuffer()).append(lastFetched.thirdPresence).toString());
               } else if (lastFetched.fourthName != null && lastFetched.fourthPresence != 99) {
                  lastFetched.setAttribute(69, (new StringBuffer()).append(lastFetched.fourthPresence).toString());
               } else if (lastFetched.fifthName != null && lastFetched.fifthPresence != 99) {
                  lastFetched.setAttribute(69, (new StringBuffer()).append(lastFetched.fifthPresence).toString());
               } else if (lastFetched.primaryName != null) {
                  lastFetched.setAttribute(69, (new StringBuffer()).append(lastFetched.primaryPresence).toString());
               } else if (lastFetched.secondName != null) {
                  lastFetched.setAttribute(69, (new StringBuffer()).append(lastFetched.secondPresence).toString());
               } else if (lastFetched.thirdName != null) {
                  lastFetched.setAttribute(69, (new StringBuffer()).append(lastFetched.thirdPresence).toString());
               } else if (lastFetched.fourthName != null) {
                  lastFetched.setAttribute(69, (new StringBuffer()).append(lastFetched.fourthPresence).toString());
               } else if (lastFetched.fifthName != null) {
                  lastFetched.setAttribute(69, (new StringBuffer()).append(lastFetched.fifthPresence).toString());
               }

               if (responses[index].getString((short)27) != null) {
                  lastFetched.setAttribute(2, responses[index].getString((short)27));
               }

               if (responses[index].getString((short)28) != null) {
                  lastFetched.setAttribute(90, responses[index].getString((short)28));
               }

               // An unsolicited contact replaces any entry with the same id. It is saved only when
               // a request other than 400 is current and the contact has a name or mobile number.
               if (current == null || responses[index].getSequence() != current.getSequence() && responses[index].getSequence() > 0) {
                  int position;
                  if ((position = this.contactStore.indexOf(responses[index].getInt((short)1).intValue())) != -1) {
                     this.contactStore.remove(ContactList.get(position));
                  }

                  this.contactStore.add(lastFetched, false, false);
                  if (current != null && current.type != 400 && (lastFetched.primaryName != null && !lastFetched.primaryName.equals("") || lastFetched.mobileNumber != null && !lastFetched.mobileNumber.equals(""))) {
                     ContactList.save(lastFetched);
                  }

                  if(this.currentMessage != null && this.currentMessage.type != 400)
                      this.screen.refresh(2);

                  break;
               } else {
                  // Answers to a contact edit (405), a profile change (407) or an accepted request
                  // (413) replace the contact. 407 first removes the selected contact; 413 removes
                  // the oldest pending request.
                  if (current.type == 405 || current.type == 407 || current.type == 413) {
                     this.screen.stopProgress();
                     if(current.type == 407)
                         this.contactStore.remove(this.screen.selectedContact);

                     if(current.type == 413){
                         synchronized(this.screen.pendingRequests) {
                           if (this.screen.pendingRequests != null && this.screen.pendingRequests.size() > 0) this.screen.pendingRequests.removeElementAt(0);
                         }
                         this.screen.updateScreen();
                     }

                     this.contactStore.add(lastFetched, true, false);
                     // In a type 3 chat tab for this contact, the tab is pointed at the new
                     // contact object so it shows current details.
                     if (this.roster.getTabType(this.roster.activeTab) == 3) {
                        MainScreen.currentState = 6;
                        if (this.roster.getTab(this.roster.activeTab).getContactName() != null && this.roster.getTab(this.roster.activeTab).getContactName().equals(lastFetched.primaryName)) {
                           this.roster.getTab(this.roster.activeTab).contact = lastFetched;
                        }
                     } else {
                        this.roster.showTab(this.roster.activeTab);
                     }

                     if (lastFetched.primaryName != null && !lastFetched.primaryName.equals("") || lastFetched.mobileNumber != null && !lastFetched.mobileNumber.equals("")) {
                        ContactList.save(lastFetched);
                     }

                     // Only the local copy is cleared; currentMessage stays as it was.
                     current = null;
                     this.responseReceived = true;
                     this.notify();
                     this.screen.refresh(Integer.MAX_VALUE);
                     break;
                  }
                  // Other matched replies, such as those during a 400 list download, replace the
                  // contact and are saved unless the request is 400.
                  int position;
                  if ((position = this.contactStore.indexOf(responses[index].getInt((short)1).intValue())) != -1) {
                     this.contactStore.remove(ContactList.get(position));
                  }

                  this.contactStore.add(lastFetched, false, false);
                  if ((lastFetched.primaryName != null && !lastFetched.primaryName.equals("") || lastFetched.mobileNumber != null && !lastFetched.mobileNumber.equals("")) && current.type != 400) {
                     ContactList.save(lastFetched);
                  }
                  if(this.currentMessage != null && this.currentMessage.type != 400)
                     this.screen.refresh(2);
                  break;
               }
            }
            case 403:
               // Type 403 ends a list download. The 420 held in pendingResponse supplies the
               // version and timestamp to store when the list is synced. Login then finishes the
               // same way as for 419.
               if (current != null && (responses[index].getSequence() == current.getSequence() || responses[index].getSequence() <= 0)) {
                  this.screen.statusBar.setText(Resources.getString(232));
                  this.screen.refresh(Integer.MAX_VALUE);
                  if (ContactList.isSynced()) {
                     MainScreen.setSyncState(pendingResponse.getInt((short)1).intValue(), pendingResponse.getLong((short)2).longValue());
                  }

                  this.screen.stopProgress();
                  this.screen.showScreen(0);
                  if (MainScreen.getIntSetting(10) == -1) {
                     MainScreen.setIntSetting(10, AppMidlet.connectionMode);
                  }

                  this.loggedIn = true;
                  this.responseReceived = true;
                  this.notify();
                  this.screen.refresh(Integer.MAX_VALUE);
               }
               break;
            case 404:
               // The presence bytes are passed in field order 2, 3, 5, 4, 7, with -1 for any that
               // are missing.
               this.contactStore.setPresence(responses[index].getInt((short)1).intValue(), responses[index].getByte((short)2) != null?(int)responses[index].getByte((short)2).byteValue():-1, responses[index].getByte((short)3) != null?(int)responses[index].getByte((short)3).byteValue():-1, responses[index].getByte((short)5) != null?(int)responses[index].getByte((short)5).byteValue():-1, responses[index].getByte((short)4) != null?(int)responses[index].getByte((short)4).byteValue():-1, responses[index].getByte((short)7) != null?(int)responses[index].getByte((short)7).byteValue():-1);
               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 406:
               // The server removed a contact, so any chat tab for its primary name is closed
               // before the contact is deleted. The monitor is already held, so this block
               // re-enters it.
               synchronized(this) {
                  int position;
                  if ((position = this.contactStore.indexOf(responses[index].getInt((short)1).intValue())) != -1) {
                     Contact removed = ContactList.get(position);
                     int tab;
                     if (removed.primaryName != null && (tab = this.roster.findTab(removed.primaryName)) != -1) {
                        this.roster.closeTab(tab);
                     }

                     this.contactStore.remove(removed);
                     ContactList.delete(removed);
                  }
               }

               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 412:
               synchronized(this.screen.pendingRequests) {
                  // Appends the pair of strings as a pending request. 413, 414 and 402 handlers
                  // remove requests from the front.
                  String[] request = new String[]{responses[index].getString((short)1), responses[index].getString((short)2)};
                  this.screen.pendingRequests.addElement(request);
               }

               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 420:
               // While a 400 download is in progress, the version is held until 403. Otherwise it
               // is applied only when a sync version is already stored.
               if (current != null && current.type == 400) {
                  pendingResponse = responses[index];
               } else if (MainScreen.getSyncSetting(1) != null) {
                  MainScreen.setSyncState(responses[index].getInt((short)1).intValue(), responses[index].getLong((short)2).longValue());
               }
               break;
            case 421:
               // Updates a contact's status text, then moves the stored sync timestamp forward
               // from field 3 while keeping the stored version.
               this.contactStore.updateStatus(responses[index].getInt((short)1) != null?responses[index].getInt((short)1).intValue():-1, responses[index].getString((short)2) != null?responses[index].getString((short)2):"");
               if(this.roster.activeTab == 0) this.screen.refresh(2);
               if (responses[index].getString((short)3) != null && MainScreen.getSyncSetting(1) != null) {
                  MainScreen.setSyncState(Integer.parseInt(MainScreen.getSyncSetting(1)), responses[index].getLong((short)3).longValue());
               }
               break;
            case 422:
               // Type 422 adds a file entry only when it has a name. If the file tab (tab 1) is
               // shown it refreshes; otherwise the tab is marked unread once.
               if (responses[index].getString((short)4) != null && !responses[index].getString((short)4).equals("")) {
                  this.screen.fileManager.addEntry(responses[index].getInt((short)1).intValue(), responses[index].getByte((short)2).byteValue(), responses[index].getString((short)3), responses[index].getString((short)4));
                  if (this.roster.activeTab == 1) {
                     this.screen.refresh(2);
                  } else if (!((ChatTab)this.roster.tabs.elementAt(1)).hasUnread()) {
                     ((ChatTab)this.roster.tabs.elementAt(1)).setUnread(true);
                     this.screen.updateTabs();
                  }
               }
               break;
            case 423:
               // The same update as 421, for the mood text.
               this.contactStore.updateMood(responses[index].getInt((short)1) != null?responses[index].getInt((short)1).intValue():-1, responses[index].getString((short)2) != null?responses[index].getString((short)2):"");
               if (responses[index].getString((short)3) != null && MainScreen.getSyncSetting(1) != null) {
                  MainScreen.setSyncState(Integer.parseInt(MainScreen.getSyncSetting(1)), responses[index].getLong((short)3).longValue());
               }

               if(this.roster.activeTab == 0) this.screen.refresh(2);

               break;
            case 500:
               // An incoming message with destination byte 3 other than 2 or 3 goes to a direct
               // chat, keyed by chat id when present. Destinations 2 and 3 go to the group in
               // field 4. Field 9, when present, makes the first argument 4 instead of 1.
               if (responses[index].getByte((short)3).byteValue() != 3 && responses[index].getByte((short)3).byteValue() != 2) {
                  this.roster.addMessage(1, responses[index].getInt((short)5) != null?responses[index].getInt((short)5).intValue():-1, responses[index].getString((short)8), responses[index].getByte((short)1).byteValue(), responses[index].getString((short)2), responses[index].getString((short)2), responses[index].getByte((short)3).byteValue(), null, responses[index].getString((short)11), responses[index].getShort((short)6).shortValue());
               } else {
                  this.roster.addMessage(responses[index].getByte((short)9) != null?4:1, -1, responses[index].getString((short)8), responses[index].getByte((short)1).byteValue(), null, responses[index].getString((short)2), responses[index].getByte((short)3).byteValue(), responses[index].getString((short)4), responses[index].getString((short)11), responses[index].getShort((short)6).shortValue());
               }

               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 502:
               this.screen.handleIncoming(responses[index]);
               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 503:
               // Replaces the credit amount, and redraws only while the main state 10 is shown.
               MainScreen.creditAmount = responses[index].getInt((short)1);
               if (MainScreen.currentState == 10) {
                  this.screen.refresh(2);
               }
               break;
            case 603:
               if (responses[index].getString((short)1) != null) {
                  // Updates the banner text and link; the screen redraws only while tab 0 is
                  // shown.
                  MainScreen.bannerText = responses[index].getString((short)1).toString();
               }

               if (responses[index].getString((short)2) != null) {
                  MainScreen.bannerLink = responses[index].getString((short)2).toString();
               }

               if(this.roster.activeTab == 0) this.screen.refresh(2);
               break;
            case 701:
               if(current != null && (responses[index].getSequence() == current.getSequence() || responses[index].getSequence() <= 0)) {
                  MainScreen.roomListShown = false;
                  // Adds one room per reply, labelled with fields 4 and 3, for example "(5/20)".
                  this.screen.roomList.addItem(1, responses[index].getString(((short)1)), (new StringBuffer()).append("(").append(responses[index].getInt((short)4)).append("/").append(responses[index].getInt((short)3)).append(")").toString());
               }
               break;
            case 702:
               if(current != null && (responses[index].getSequence() == current.getSequence() || responses[index].getSequence() <= 0)) {
                  this.screen.stopProgress();
                  // Type 702 ends a room listing. In search mode, three fixed actions are
                  // appended.
                  if(this.screen.roomList.searchMode){
                      this.screen.roomList.addItem(3, Resources.getString(193), null);
                      this.screen.roomList.addItem(3, Resources.getString(259), null);
                      this.screen.roomList.addItem(3, Resources.getString(85), null);
                  }else{
                      // A single entry means no rooms came back, so the list is replaced by one
                      // entry from string 207 and shown right away.
                      if(this.screen.roomList.items != null && this.screen.roomList.items.size() == 1){
                          this.screen.roomList.items.removeAllElements();
                          this.screen.roomList.addItem(2, Resources.getString(207), null);
                          this.screen.roomList.selectedIndex = 0;
                          this.screen.roomList.layout();
                          this.screen.roomList.show();
                          MainScreen.currentState = 55;
                          MainScreen.roomListShown = true;
                          this.responseReceived = true;
                          this.notify();
                          this.screen.refresh(Integer.MAX_VALUE);
                          break;
                      }else{
                          ListEntry entry;
                          // Otherwise a heading entry of kind 2 gets a space, string 222, the room
                          // count and the maximum in field 1 added to it, for example a count of 2
                          // and a maximum of 5 gives "...2/5".
                          if(this.screen.roomList.items != null && this.screen.roomList.items.size() > 0 && (entry = (ListEntry)this.screen.roomList.items.elementAt(0)).kind == 2)
                              entry.text = (new StringBuffer(String.valueOf(entry.text))).append(" ").append(Resources.getString(222)).append(MainScreen.roomCount).append("/").append(responses[index].getByte((short)1).byteValue()).toString();
                      }

                      // Entry 205 is offered only while the count is below the maximum, and entry
                      // 229 only when at least one room exists.
                      if(MainScreen.roomCount < responses[index].getByte((short)1).byteValue())
                              this.screen.roomList.addItem(3, Resources.getString(205), null);
                      if(MainScreen.roomCount >= 1)
                              this.screen.roomList.addItem(3, Resources.getString(229), null);
                  }
                  this.screen.roomList.selectedIndex = 0;
                  this.screen.roomList.layout();
                  this.screen.roomList.show();
                  if(this.roster.activeTab == 2){ MainScreen.currentState = 55; MainScreen.roomListShown = true; }
                  this.responseReceived = true;
                  this.notify();
                  this.screen.refresh(Integer.MAX_VALUE);
               }
               break;
            case 708:
            case 755: {
               this.screen.stopProgress();
               // Builds a selectable list from the names in field 2. A name also in field 4 uses
               // icon 73 and level 2; a name also in field 3 uses icon 72 and level 1. The field 3
               // test runs last, so it wins.
               boolean selectable = true;
               ListDialog dialog = new ListDialog(44, Resources.getString(317));
               Vector level1Names = new Vector();

               // Fields 2, 3 and 4 hold ';'-terminated name lists.
               int end;
               for(int start = 0; responses[index].getString((short)3) != null && start < responses[index].getString((short)3).length(); start = end + 1) {
                  // Every name, including the last, must end with ';'. For example "a;b;" gives
                  // "a" and "b", but with no ';' indexOf returns -1 and substring throws.
                  end = responses[index].getString((short)3).indexOf(";", start);
                  level1Names.addElement(responses[index].getString((short)3).substring(start, end));
               }

               Vector level2Names = new Vector();

               for(int start = 0; responses[index].getString((short)4) != null && start < responses[index].getString((short)4).length(); start = end + 1) {
                  end = responses[index].getString((short)4).indexOf(";", start);
                  level2Names.addElement(responses[index].getString((short)4).substring(start, end));
               }

               int start = 0;
               // With return state 44, the items are shown but cannot be selected.
               if (MainScreen.returnState == 44) {
                  selectable = false;
               }

               while(responses[index].getString((short)2) != null && start < responses[index].getString((short)2).length()) {
                  int separator = responses[index].getString((short)2).indexOf(";", start);
                  String name = responses[index].getString((short)2).substring(start, separator);
                  dialog.addItem(74, name, (byte)1, null, 3, selectable, null);

                  int k;
                  for(k = 0; k < level2Names.size(); ++k) {
                     if (name.equals(level2Names.elementAt(k).toString())) {
                        dialog.setItem(dialog.size() - 1, 73, name, (byte)1, null, 2, null, selectable);
                        break;
                     }
                  }

                  for(k = 0; k < level1Names.size(); ++k) {
                     if (name.equals(level1Names.elementAt(k).toString())) {
                        dialog.setItem(dialog.size() - 1, 72, name, (byte)1, null, 1, null, selectable);
                        break;
                     }
                  }

                  start = separator + 1;
               }

               dialog.sort();
               // An empty list shows string 210 instead of an empty dialog.
               if (dialog.size() > 0) {
                  this.screen.dialogs.addElement(dialog);
               } else {
                  this.screen.showAlert(Resources.getString(210), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 2);
               }

               this.responseReceived = true;
               this.notify();
               this.screen.refresh(Integer.MAX_VALUE);
               break;
            }
            case 750:
               // A 750 that answers the current 751 opens the chat and releases run(). Any other
               // 750 opens a chat using the name and text in fields 1 and 2.
               if (current != null && current.type == 751 && (responses[index].getSequence() == current.getSequence() || responses[index].getSequence() <= 0)) {
                  this.screen.stopProgress();
                  this.roster.openChat(responses[index].getString((short)1), null);
                  this.responseReceived = true;
                  this.notify();
               } else {
                  this.roster.openChat(responses[index].getString((short)1), responses[index].getString((short)2));
               }

               this.screen.updateScreen();
               break;
            case 804:
               MainScreen.chatRoomName = responses[index].getString((short)1);
               // With a message in field 2, an alert leads to state 28; without one, the room
               // opens directly.
               if (responses[index].getString((short)2) != null) {
                  this.screen.showAlert(responses[index].getString((short)2), 28, Resources.getString(71), MainScreen.currentState, 3);
               } else {
                  this.screen.openChatRoom(MainScreen.chatRoomName);
               }

               if (current != null && (responses[index].getSequence() == current.getSequence() || responses[index].getSequence() <= 0)) {
                  this.screen.stopProgress();
                  this.responseReceived = true;
                  this.notify();
               }

               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 806:
               // An invitation clears open dialogs and opens form state 53, keeping field 2 for
               // the reply.
               this.screen.dialogs.removeAllElements();
               this.screen.form = new InputForm(Resources.getString(23), 53, responses[index].getString((short)1));
               MainScreen.inviteData = responses[index].getString((short)2);
               MainScreen.currentState = 53;
               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 902:
               MainScreen.announcement = responses[index].getString((short)1);
               this.screen.refresh(2);
               break;
            case 906:
               // Type 906 is kept as imSettingsMessage, which requestSettings later sends back as
               // 907. An IM that is not configured opens setup form state 22; a configured one
               // pushes its settings dialog.
               if (current != null && (responses[index].getSequence() == current.getSequence() || responses[index].getSequence() <= 0)) {
                  this.screen.stopProgress();
                  this.screen.imSettingsMessage = responses[index];
                  if (this.screen.imView == 85) {
                     if (!MainScreen.imType2Configured) {
                        this.screen.form = new InputForm(Resources.getString(196), 22, Resources.getString(195));
                        MainScreen.currentState = 22;
                        this.screen.updateScreen();
                     } else {
                        this.screen.dialogs.addElement(this.screen.createImSettings());
                     }
                  } else if (this.screen.imView == 86) {
                     if (!MainScreen.imType4Configured) {
                        this.screen.form = new InputForm(Resources.getString(332), 22, Resources.getString(331));
                        MainScreen.currentState = 22;
                        this.screen.updateScreen();
                     } else {
                        this.screen.dialogs.addElement(this.screen.createImSettings());
                     }
                  } else if (this.screen.imView == 88) {
                     if (!MainScreen.imType3Configured) {
                        this.screen.form = new InputForm(Resources.getString(18), 22, Resources.getString(17));
                        MainScreen.currentState = 22;
                        this.screen.updateScreen();
                     } else {
                        this.screen.dialogs.addElement(this.screen.createImSettings());
                     }
                  } else if (this.screen.imView == 87) {
                     if (!MainScreen.imType6Configured) {
                        this.screen.form = new InputForm(Resources.getString(137), 22, Resources.getString(136));
                        MainScreen.currentState = 22;
                        this.screen.updateScreen();
                     } else {
                        this.screen.dialogs.addElement(this.screen.createImSettings());
                     }
                  }

                  this.responseReceived = true;
                  this.notify();
                  this.screen.refresh(Integer.MAX_VALUE);
               }
               break;
            case 911: {
               // Field 1 chooses one of eleven catalog vectors; any other category is dropped.
               int category = responses[index].getInt((short)1);
               CatalogItem item = new CatalogItem(-1, responses[index].getString((short)3).toString(), (byte)1, null, responses[index].getInt((short)2).intValue(), responses[index].getString((short)4).toString(), false);
               switch(category) {
               case 1:
                  MainScreen.category1Items.addElement(item);
                  break;
               case 2:
                  MainScreen.category2Items.addElement(item);
                  break;
               case 3:
                  MainScreen.category3Items.addElement(item);
                  break;
               case 4:
                  MainScreen.category4Items.addElement(item);
                  break;
               case 5:
                  MainScreen.category5Items.addElement(item);
                  break;
               case 6:
                  MainScreen.category6Items.addElement(item);
                  break;
               case 7:
                  MainScreen.category7Items.addElement(item);
                  break;
               case 8:
                  MainScreen.category8Items.addElement(item);
                  break;
               case 9:
                  MainScreen.category9Items.addElement(item);
                  break;
               case 10:
                  MainScreen.category10Items.addElement(item);
                  break;
               case 11:
                  MainScreen.category11Items.addElement(item);
               }
               break;
            }
            case 914:
               synchronized(EmoticonLoader.lock) {
                  // Adds the emoticon under the loader's lock, then releases run().
                  EmoticonLoader.add(responses[index].getString((short)1), responses[index].getString((short)2), responses[index].getString((short)3), responses[index].getBytes((short)4));
                  this.screen.refreshEmoticons();
               }

               this.responseReceived = true;
               this.notify();
               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 915:
               EmoticonLoader.reload();
               break;
            case 916:
               MainScreen.setProperty(responses[index].getString((short)1), responses[index].getString((short)2));
               break;
            case 918:
               // Opens the URL in field 1, passing true when field 2 is 1.
               this.screen.openUrl(responses[index].getString((short)1).toString(), null, responses[index].getByte((short)2).byteValue() == 1);
               break;
            case 920:
               // Server commands: 1 shows tab 0, 2 reloads config and caches, 3 reloads emoticons,
               // 4 resets the language and logs out with 300, 5 reloads resources.
               switch(responses[index].getInt((short)1)) {
               case 1:
                  this.screen.chatManager.showTab(0);
                  break;
               case 2:
                  MainScreen.config = MainScreen.loadConfig(true);
                  Resources.reload();
                  ContactList.reset();
                  ChatManager.reset();
                  MainScreen.resourceCache.clear();
                  break;
               case 3:
                  EmoticonLoader.reload();
                  break;
               case 4:
                  MainScreen.language = "en-US";
                  MainScreen.languageData = MainScreen.loadLanguage("en-US");
                  MainScreen.saveLanguage(MainScreen.language);
                  this.screen.updateScreen();
                  this.screen.goBack();
                  this.screen.showMessage(Resources.getString(172));
                  this.sendCommand((short)300);
                  break;
               case 5:
                  this.screen.updateScreen();
                  this.screen.goBack();
                  this.screen.reloadResources();
               }

               this.screen.refresh(Integer.MAX_VALUE);
               break;
            case 1000: {
               // The new config is saved first, then swapped in under configLock together with the
               // cache resets so readers never see the new config with stale resources.
               MainScreen.saveConfig(responses[index]);
               Packet config = responses[index];
               synchronized(MainScreen.configLock) {
                  MainScreen.config = config;
                  Resources.reload();
                  ContactList.reset();
                  ChatManager.reset();
                  MainScreen.resourceCache.clear();
               }

               this.screen.refresh(Integer.MAX_VALUE);
            }
            }
         }
      } else if (current != null) {
         // A null reply batch while a request is current shows strings 261 and 310 together in an
         // alert of style 21.
         this.screen.stopProgress();
         this.screen.showAlert((new StringBuffer(String.valueOf(Resources.getString(261)))).append(Resources.getString(310)).toString(), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 21);
      }

   }

   /**
    * States 49 and 15 show only string 261; other states add strings 309 and 262 to the error
    * message. The connection is then dropped, an active session is reset, and loginAttempt goes
    * back to 1.
    */
   public final void handleError(String message) {
      this.screen.stopProgress();
      if(MainScreen.currentState != 49 && MainScreen.currentState != 15){
          this.screen.showAlert((new StringBuffer(String.valueOf(Resources.getString(309)))).append(Resources.getString(262)).append(message).toString(), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 2);
      }else{
          this.screen.showAlert(Resources.getString(261), MainScreen.returnState, Resources.getString(113), MainScreen.currentState, 2);
      }

      if (this.connection != null) {
         this.connection.close();
         this.connection = null;
         AppMidlet.connectionMode = MainScreen.getIntSetting(10);
      }

      if (sessionActive) {
         this.loggedIn = false;
         sessionActive = false;
         this.resetSession();
      }

      this.screen.onDisconnect();
      loginAttempt = 1;
      this.screen.refresh(Integer.MAX_VALUE);
   }

   private void resetSession() {
      // Replaces the chat manager, file manager, emoticon loader and room list with new ones,
      // starting the threaded ones. It clears the held 420 reply and opens the login form in state
      // 15, pre-filled when setting 1 is 1.
      synchronized(this) {
         ContactList.clear();
         this.screen.chatManager = new ChatManager(this.screen, this.screen.display);
         this.screen.chatManager.start();
         this.screen.fileManager = new FileManager(this.screen);
         this.screen.emoticonLoader = new EmoticonLoader(this.screen);
         this.screen.emoticonLoader.start();
         this.screen.roomList = new RoomList();
         pendingResponse = null;
         this.screen.updateScreen();
         FileCache.entries = new Vector();
         MainScreen.currentState = 15;
         this.screen.form = new InputForm(Resources.getString(173), MainScreen.currentState, null);
         loadCredentials();
         this.screen.form.setCredentials(MainScreen.getIntSetting(1) == 1?loginCredentials[0]:null, MainScreen.getIntSetting(1) == 1?loginCredentials[1]:null);
      }
   }

   /**
    * Looks only at the head of the queue: true when that packet is a type 999 resource request,
    * false for an empty queue.
    */
   public final boolean hasPendingLookup(short type) {
      synchronized(this.pendingMessages) {
         Enumeration pending = this.pendingMessages.elements();
         return pending.hasMoreElements() && ((Packet)pending.nextElement()).type == 999;
      }
   }

   public final void run() {
      // Starts at 0 so the first idle check after login sends a poll or keep-alive at once.
      long lastExchange = 0L;
      short sequence = 0;

      while(true) {
         if (MainScreen.splashActive) {
            // The splash screen ends about 5 seconds after the first pass that sees it, measured
            // with the shared timerStart.
            if(MainScreen.timerStart == 0L) MainScreen.timerStart = System.currentTimeMillis();
            else if(System.currentTimeMillis() - MainScreen.timerStart > 5000L) {
               MainScreen.currentState = 10;
               MainScreen.loginMessage = null;
               MainScreen.returnState = 0;
               this.screen.showScreen(3);
               MainScreen.splashActive = false;
               this.screen.goBack();
               this.screen.resetView();
               this.screen.refresh(Integer.MAX_VALUE);
            }
         }

         if (MainScreen.notificationShowing) {
            if (MainScreen.timerStart == 0L) MainScreen.timerStart = System.currentTimeMillis();
            else if (System.currentTimeMillis() - MainScreen.timerStart > (long)(MainScreen.notificationSeconds * 1000)) {
               MainScreen.notificationShowing = false;
               if (MainScreen.notifications.size() > 0) MainScreen.notifications.removeElementAt(0);
               this.screen.refresh(Integer.MAX_VALUE);
            }
         }

         synchronized(this.pendingMessages) {
            if (this.pendingMessages.isEmpty()) {
               // Idle: once the interval has passed, poll (HTTP) or send a keep-alive (socket).
               if(this.loggedIn && System.currentTimeMillis() - lastExchange > (long)(AppMidlet.connectionMode == AppMidlet.httpMode?5000:60000)) {
                  if (AppMidlet.connectionMode == AppMidlet.httpMode) {
                     // A null message makes this pass an HTTP poll with nothing to send.
                     this.currentMessage = null;
                  } else if (AppMidlet.connectionMode == AppMidlet.socketMode) {
                     this.currentMessage = new Packet((short)2);
                     // For counter values 0 to 32766 the stamp runs from 1 to 32767; a counter of
                     // 32767 gives 1 again.
                     this.currentMessage.setSequence((short)(sequence % 32767 + 1));
                  }
               } else {
                  try {
                     // Waits up to one second or until enqueue notifies, then loops to check the
                     // timers again. continue skips the sequence increment.
                     this.pendingMessages.wait(1000L);
                  } catch (Exception e) {
                     ;
                  }
                  continue;
               }
            } else {
               // Takes the oldest packet, so requests go out in the order they were queued.
               this.currentMessage = (Packet)this.pendingMessages.firstElement();
               this.currentMessage.setSequence((short)(sequence % 32767 + 1));
               this.pendingMessages.removeElementAt(0);
            }
         }

         this.responseReceived = false;

         try {
            // State 13 fails at once. Other states wait reconnectInterval seconds between tries,
            // up to reconnectAttempts times, and a success resets the count to 3. For example, 3
            // tries with a 10 s interval allow about 30 s before error 265.
            if(!this.ensureConnected()) {
               if(MainScreen.currentState == 13) {
                  throw new Exception(Resources.getString(264));
               }

               while(MainScreen.reconnectAttempts > 0) {
                  try {
                     if (MainScreen.reconnectInterval > 0) {
                        synchronized(this.pendingMessages) {
                           this.pendingMessages.wait((long)(MainScreen.reconnectInterval * 1000));
                        }
                     }
                  } catch (Exception e) {
                     ;
                  }

                  if(this.ensureConnected()) {
                     MainScreen.reconnectAttempts = 3;
                     break;
                  }

                  --MainScreen.reconnectAttempts;
               }

               if(MainScreen.reconnectAttempts == 0) {
                  throw new Exception(Resources.getString(265));
               }
            }

            // Holding this monitor during the send keeps processResponses from other threads out
            // until wait() below releases it.
            synchronized(this) {
               Packet[] responses = null;
               if (this.currentMessage != null && this.currentMessage.type == 999) {
                  responses = this.connection.sendBinary(this.currentMessage);
               }else{
                  responses = this.connection.send(this.currentMessage);
               }

               // Resource (999) and 998 exchanges do not count as activity, so they do not hold
               // off the poll or keep-alive.
               if (this.currentMessage == null || this.currentMessage.type != 999 && this.currentMessage.type != 998) {
                  lastExchange = System.currentTimeMillis();
               }

               // Replies are handled here unless socket mode returned none, in which case run()
               // waits below.
               if (AppMidlet.connectionMode != AppMidlet.socketMode || responses != null) {
                  // Outside HTTP mode this branch treats the exchange as failed. An active session
                  // gets a 301 built from string 263 and the request type.
                  if (AppMidlet.connectionMode != AppMidlet.httpMode && this.currentMessage.type != 999 && this.currentMessage.type != 998) {
                     if (sessionActive) {
                        Packet error = new Packet((short)301);
                        error.addField(new PacketField((short)1, (new StringBuffer(String.valueOf(Resources.getString(263)))).append(this.currentMessage.type).toString()));

                        try {
                           this.processResponses(new Packet[]{error});
                        } catch (Exception e) {
                           this.handleError(e.getMessage());
                        }
                     } else if (MainScreen.currentState != 13) {
                        // Before login, the request is queued again on a fresh connection with
                        // loginAttempt raised. 1 becomes 2, and 2 becomes 3 only in states 49 and
                        // 54, which makes ensureConnected switch to HTTP.
                        if (loginAttempt == 1) {
                           this.connection.close();
                           this.connection = null;
                           loginAttempt = 2;
                           this.enqueue(this.currentMessage);
                        } else if ((MainScreen.currentState == 49 || MainScreen.currentState == 54) && loginAttempt == 2) {
                           this.connection.close();
                           this.connection = null;
                           loginAttempt = 3;
                           this.enqueue(this.currentMessage);
                        }

                        this.responseReceived = true;
                        this.notify();
                     } else {
                        // State 13 gets a 301 built from string 264 and the request type.
                        Packet error = new Packet((short)301);
                        error.addField(new PacketField((short)1, (new StringBuffer(String.valueOf(Resources.getString(264)))).append(this.currentMessage.type).toString()));

                        try {
                           this.processResponses(new Packet[]{error});
                        } catch (Exception e) {
                           this.handleError(e.getMessage());
                        }
                     }
                  } else {
                     try {
                        this.processResponses(responses);
                     } catch (Exception e) {
                        this.handleError(e.getMessage());
                     }
                  }
               } else {
                  // Socket mode: the reply arrives asynchronously, so wait for it.
                  try {
                     // A full contact-list request (400) gets 90 s; everything else gets 60 s.
                     if (this.currentMessage.type == 400) {
                        this.wait(90000L);
                     } else {
                        this.wait(60000L);
                     }
                  } catch (Exception e) {
                     ;
                  }

                  if (!this.responseReceived) {
                     // On timeout outside states 49 and 54, a 301 with string 263 ends the
                     // session. In those states the same retry chain as above runs.
                     if (MainScreen.currentState != 49 && MainScreen.currentState != 54) {
                        Packet error = new Packet((short)301);
                        error.addField(new PacketField((short)1, (new StringBuffer(String.valueOf(Resources.getString(263)))).append(this.currentMessage.type).toString()));

                        try {
                           this.processResponses(new Packet[]{error});
                        } catch (Exception e) {
                           this.handleError(e.getMessage());
                        }
                     } else {
                        if (loginAttempt == 1) {
                           this.connection.close();
                           this.connection = null;
                           loginAttempt = 2;
                           this.enqueue(this.currentMessage);
                        } else if (loginAttempt == 2) {
                           this.connection.close();
                           this.connection = null;
                           loginAttempt = 3;
                           this.enqueue(this.currentMessage);
                        }

                        this.responseReceived = true;
                        this.notify();
                     }
                  }
               }
            }
         } catch (Exception e) {
            // Any exception becomes a type 0 error with its message in field 2, which case 0 turns
            // into an alert when a request is current. If that handling also throws, handleError
            // runs.
            Packet error = new Packet((short)0);
            error.addField(new PacketField((short)2, e.getMessage()));

            try {
               this.processResponses(new Packet[]{error});
            } catch (Exception nested) {
               this.handleError(e.getMessage());
            }
         }

         // Incremented once per exchange attempt; idle passes skip it.
         ++sequence;
      }
   }

   /**
    * Restores the static fields to their initial values and registers the class name with MultiME
    * again.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("com.quavovia.Roshan.x");
      loginCredentials = new String[2];
      sessionActive = false;
      recordStore = null;
      writeStore = null;
      recordsLoaded = true;
      recordInput = null;
      recordBuffer = null;
      recordOutput = null;
      lastFetched = null;
      currentItem = null;
      loginAttempt = 1;
      serverUrl = "http://mmsc.proxy.example@gateway.messenger.example/";
      gatewayHost = "gateway.messenger.example";
      gatewayPort = "25";
      retryCount = 0;
   }

   /**
    * Clears the static fields. loginCredentials becomes null, so loadCredentials or
    * staticClinitSuperClone must run before anything reads it. With loginAttempt at 0, the next
    * socket-mode ensureConnected switches to HTTP.
    */
   public static void staticSuperCleaningRoutine() {
      loginCredentials = null;
      sessionActive = false;
      recordStore = null;
      writeStore = null;
      recordsLoaded = false;
      recordInput = null;
      recordBuffer = null;
      recordOutput = null;
      lastFetched = null;
      currentItem = null;
      loginAttempt = 0;
      pendingResponse = null;
      serverUrl = null;
      gatewayHost = null;
      gatewayPort = null;
      retryCount = 0;
   }
}
