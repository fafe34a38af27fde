/*
 * Runs the client's network loop on its own thread. Callers use the send methods; each one builds
 * a typed packet of numbered elements and appends it to messageQueue. run() takes one packet at a
 * time and stamps it with a request id. It then makes sure a connection exists through
 * connectWithFallback, sends the packet over the SocketHttpTransport, and passes the reply packets
 * to processPackets. processPackets pairs each reply with the request held in currentPacket and
 * updates DeviceInfo2's static state, the contact list, the MessageWorker tabs and the view. It
 * then sets replyReceived and calls notify to release run() when run() is waiting on this object.
 * Credentials are kept in record store "29" through loadCredentials and saveCredentials. When
 * nothing is queued and the session has started, run() sends a type 2 keep-alive, or an empty poll
 * when offline.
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

import unnamed.ContactEntry;
import unnamed.ContactInfo;
import unnamed.ContactList;
import unnamed.EntryList;
import unnamed.FormField;
import unnamed.GlobalState;
import unnamed.ImageCache;
import unnamed.LogEntry;
import unnamed.NetworkView;
import unnamed.PacketElement;
import unnamed.ScreenMessage;
import unnamed.SelectorItem;
import unnamed.TabState;
import unnamed.TextItem;

public final class ConnectionThread extends Thread
{
  /**
   * Outgoing packets in FIFO order, guarded by the Vector's own monitor. enqueue appends and
   * notifies, run() removes the head, and hasPendingLogin only peeks. run() also waits on this
   * monitor while idle and between connect retries, so a new packet cuts those waits short.
   */
  private Vector messageQueue = new Vector<>();
  /**
   * Current transport. A null value means no connection object exists. connectWithFallback creates
   * it lazily, and it is discarded and replaced after connect failures, server logouts and
   * reportError.
   */
  public SocketHttpTransport session;
  /**
   * Receives every UI update. It also serves as the holder of the many static DeviceInfo2 fields
   * that the handlers below read and write.
   */
  private DeviceInfo2 view;
  private unnamed.MessageWorker worker;
  /**
   * Only its handleEvent method is used, and only for type 300 requests: in stage 68 before any
   * logout work, and in the error branch for a 300 request.
   */
  private ConnectionState2 events;
  private ContactList contactList;
  /**
   * The request in flight, set by run() under the messageQueue lock. It is null during an offline
   * idle cycle, where the transport is polled with no request. processPackets copies it into its
   * local request and matches replies against it.
   */
  private unnamed.Packet currentPacket = null;
  /**
   * Cleared by run() before each send and set by any handler that completes a request, or by
   * wakeUp. After its timed wait, run() reads this flag to tell a real reply from a timeout.
   */
  private boolean replyReceived = false;
  /**
   * Set by the 419 and 403 handlers once the contact list is in place, and cleared on logout.
   * run() sends keep-alives only while this flag is true.
   */
  public boolean sessionStarted = false;

  static
  {
    // Registers the class name with MultiME when the class loads. The same name string is passed
    // to every MultiME record-store call below, and staticClinitSuperClone repeats this
    // registration.
    MultiME.classLoaded("com.quavovia.Roshan.h");
  }

  /**
   * Index 0 holds the username and index 1 the password, in the order they are written to and read
   * from the record. loadCredentials replaces the whole array, so entries are null after a failed
   * read.
   */
  public static String[] credentials = new String[2];
  /**
   * Set only by the 203 login-success handler. It is cleared by login errors, server logout (301),
   * the 300 relogin path and reportError.
   */
  public static boolean authenticated = false;

  /**
   * Scratch holders for record-store I/O. They are static, so loadCredentials and saveCredentials
   * share them across calls.
   */
  private static RecordStore recordStore = null;
  private static RecordStore writeStore = null;
  private static boolean credentialsValid = true;
  private static DataInputStream recordInput = null;
  private static ByteArrayOutputStream recordBuffer = null;
  private static DataOutputStream recordOutput = null;
  /**
   * Contact built from the most recent 402 packet. It stays referenced after that packet has been
   * handled.
   */
  private static ContactInfo pendingEntry = null;
  private static ContactInfo currentContact = null;
  /**
   * Connect escalation: 1 is the first try with the stored or default gateway, 2 means the port
   * has been toggled, and 3 makes the next connectWithFallback call switch to OFFLINE and reset
   * this to 1. Any value other than 1 or 2 takes that same give-up branch.
   */
  private static int connectAttempt = 1;
  private static unnamed.Packet savedPacket;
  public static String gatewayUrl = "http://mmsc.relay.example@gateway.chat.example/";
  /**
   * Defaults used when no host is stored in string setting 1. After a successful contact (reply
   * types 3 or 201), the values that worked are written back to string settings 1 and 2.
   */
  public static String gatewayHost = "gateway.chat.example";
  public static String gatewayPort = "25";
  /**
   * Counts 402 contact packets received. It is reset by both static routines.
   */
  private static int retryCount = 0;

  /**
   * Only stores the collaborators. No connection is opened here, and the loop runs once the thread
   * is started.
   */
  public ConnectionThread(DeviceInfo2 view, ConnectionState2 events, ContactList contactList, unnamed.MessageWorker worker)
  {
    this.view = view;
    this.events = events;
    this.worker = worker;
    this.contactList = contactList;
  }

  // On a failed attempt the gateway port is switched between 25 and 9119 before giving up
  private boolean connectWithFallback()
  {
    // The transport object is created lazily, so it exists even in modes where no socket connect
    // is attempted.
    if (this.session == null)
    {
      this.session = new SocketHttpTransport(this);
    }
    // A connect is attempted only in CONNECTED mode with no live socket. In every other case the
    // method falls through to return true, and run() sends over the existing transport.
    if (ConnectionState2.state == ConnectionState2.CONNECTED && !this.session.isConnected())
    {
      // In state 13 the current host and port are tried once with no port fallback. A failure
      // drops the session and returns false, which run() turns into an immediate exception.
      if (DeviceInfo2.state == 13)
      {
        try
        {
          this.session.connect(gatewayHost, gatewayPort);
        }
        catch (Exception firstError)
        {
          this.session.disconnect();
          this.session = null;
          return false;
        }
      }
      else
      {
        // On the first attempt the gateway comes from the stored string settings 1 and 2 when
        // setting 1 exists; otherwise the built-in host and port 25 are used.
        if (connectAttempt == 1)
        {
          if (DeviceInfo2.getStringSetting(1) == null)
          {
            gatewayHost = "gateway.chat.example";
            gatewayPort = "25";
          }
          else
          {
            gatewayHost = DeviceInfo2.getStringSetting(1);
            gatewayPort = DeviceInfo2.getStringSetting(2);
          }
        }
        else if (connectAttempt == 2)
        {
          // On the second attempt the port is toggled relative to the stored port. A stored "9119"
          // gives "25", and anything else, including no stored port, gives "9119".
          if (DeviceInfo2.getStringSetting(2) != null && DeviceInfo2.getStringSetting(2).compareTo("9119") == 0)
          {
            gatewayPort = "25";
          }
          else
          {
            gatewayPort = "9119";
          }
        }
        else
        {
          // Any attempt number other than 1 or 2 gives up on sockets. The counter returns to 1,
          // the mode becomes OFFLINE with a fresh transport, and true lets run() continue in
          // offline mode.
          connectAttempt = 1;
          ConnectionState2.state = ConnectionState2.OFFLINE;
          this.session = new SocketHttpTransport(this);

          return true;
        }
        try
        {
          this.session.connect(gatewayHost, gatewayPort);
        }
        catch (Exception firstError)
        {
          // The failed transport is disconnected and replaced before the retry, so the second
          // connect starts from a clean object.
          this.session.disconnect();
          this.session = null;
          this.session = new SocketHttpTransport(this);
          // A failure on attempt 1 is retried at once on the other port. For example, 25 becomes
          // 9119, or 9119 becomes 25. connectAttempt is raised to 2 for the rest of this cycle.
          if (connectAttempt == 1)
          {
            connectAttempt = 2;
            if (gatewayPort.compareTo("9119") == 0)
            {
              gatewayPort = "25";
            }
            else
            {
              gatewayPort = "9119";
            }
            try
            {
              this.session.connect(gatewayHost, gatewayPort);
            }
            catch (Exception secondError)
            {
              this.session.disconnect();
              this.session = null;
              // If the second port also fails, false is returned so run() enters its retry loop.
              // In states 49 and 54, the mode switches to OFFLINE instead and true is returned.
              if (DeviceInfo2.state != 49 && DeviceInfo2.state != 54)
              {
                return false;
              }
              ConnectionState2.state = ConnectionState2.OFFLINE;
              this.session = new SocketHttpTransport(this);

              return true;
            }
          }
          else if (connectAttempt == 2)
          {
            // A failure while already on attempt 2 resets the counter to 1 and drops to OFFLINE
            // with a fresh transport. Execution then reaches the final return true.
            connectAttempt = 1;
            this.session.disconnect();
            this.session = null;
            ConnectionState2.state = ConnectionState2.OFFLINE;
            this.session = new SocketHttpTransport(this);
          }
        }
      }
    }

    // True means run() may go on sending: the socket is up, a fallback mode was chosen, or no
    // connect was needed in the current mode.
    return true;
  }

  /**
   * The only way packets enter the queue. notify wakes run() from its idle wait or its retry wait,
   * since both wait on this same monitor.
   */
  private void enqueue(unnamed.Packet packet)
  {
    synchronized (this.messageQueue)
    {
      this.messageQueue.addElement(packet);
      this.messageQueue.notify();
    }
  }

  /**
   * Reads record 1 of store "29" as two UTF strings, username then password. Any exception marks
   * the result invalid, and the store is handed to DeviceInfo2.closeStore on every path. The
   * return is true only when both strings were read.
   */
  public static boolean loadCredentials()
  {
    recordStore = null;
    credentialsValid = true;
    // A fresh array is made so that a failed read leaves nulls instead of the previous user's
    // values.
    credentials = new String[2];
    recordInput = null;
    try
    {
      // saveCredentials opens the same store name with true in this argument position. Both
      // methods also pass the same class-name string used at class load.
      recordStore = MultiME.openRecordStore("29", false, "com.quavovia.Roshan.h");
      recordInput = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
      credentials[0] = recordInput.readUTF();
      credentials[1] = recordInput.readUTF();

      recordInput.close();
    }
    catch (Exception error)
    {
      credentialsValid = false;
    }
    finally
    {
      DeviceInfo2.closeStore(recordStore);
    }
    // This second check also covers a read that produced a null field without throwing.
    if (credentials[0] == null || credentials[1] == null)
    {
      credentialsValid = false;
    }
    return credentialsValid;
  }

  /**
   * Deletes store "29" first, so the new record is the first record of a fresh store. Under RMS
   * the first record id is 1, the id loadCredentials reads. Errors from the delete or the write
   * are swallowed.
   */
  public static void saveCredentials(String username, String password)
  {
    writeStore = null;
    try
    {
      MultiME.deleteRecordStore("29", "com.quavovia.Roshan.h");
    }
    catch (Exception error)
    {
    }
    try
    {
      writeStore = MultiME.openRecordStore("29", true, "com.quavovia.Roshan.h");
      recordBuffer = new ByteArrayOutputStream();
      recordOutput = new DataOutputStream(recordBuffer);
      recordOutput.writeUTF(username);
      recordOutput.writeUTF(password);
      recordOutput.close();
      // The buffer is read only after recordOutput is closed, so both UTF strings have been
      // written into it.
      writeStore.addRecord(recordBuffer.toByteArray(), 0, recordBuffer.size());
      recordBuffer.close();
    }
    catch (Exception error)
    {
    }
    finally
    {
      DeviceInfo2.closeStore(writeStore);
    }
  }

  /**
   * The caller chooses the packet type, and the text goes in element 1.
   */
  public final void sendNotice(short type, String text)
  {
    unnamed.Packet packet = new unnamed.Packet(type);
    packet.add(new PacketElement((short) 1, text));
    this.enqueue(packet);
  }

  /**
   * Builds a type 998 packet whatever type is passed. A success reply to 998 only sets
   * DeviceInfo2.ackState to 1, and run() does not count 998 traffic toward the keep-alive timer.
   */
  public final void sendMessageWithText(short type, String text, String extra)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 998);
    packet.add(new PacketElement((short) 1, text));
    if (extra != null)
    {
      packet.add(new PacketElement((short) 2, extra));
    }
    this.enqueue(packet);
  }

  /**
   * Type 504 request. An index of -1 leaves element 4 out. On success, the 504 handler either
   * shows a returned string or looks up url1 depending on the flag in element 5.
   */
  public final void sendBinaryPacket(short kind, byte[] data, short index, byte flag)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 504);
    packet.add(new PacketElement((short) 1, (short) 1));
    packet.add(new PacketElement((short) 2, data));
    if (index != -1)
    {
      packet.add(new PacketElement((short) 4, (short) index));
    }
    packet.add(new PacketElement((short) 5, flag));
    this.enqueue(packet);
  }

  /**
   * Type 910 carries the code in element 1. The 910 reply handler reads that code back from
   * currentPacket to decide which DeviceInfo2 URL slot receives the returned string.
   */
  public final void sendStatusCode(byte code, String text)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 910);
    packet.add(new PacketElement((short) 1, code));
    this.enqueue(packet);
  }

  /**
   * Like sendStatusCode, but a non-null text is added as element 3. For codes 1 and 2, the reply
   * handler appends that text to the returned URL.
   */
  public final void sendStatusWithText(byte code, String text, boolean flag)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 910);
    packet.add(new PacketElement((short) 1, code));
    if (text != null)
    {
      packet.add(new PacketElement((short) 3, text));
    }
    this.enqueue(packet);
  }

  /**
   * Width and height are both added under element id 1, width first, in a type 101 packet.
   */
  public final void sendHandshake()
  {
    unnamed.Packet packet = new unnamed.Packet((short) 101);
    packet.add(new PacketElement((short) 1, DeviceInfo2.displayWidth));
    packet.add(new PacketElement((short) 1, DeviceInfo2.displayHeight));
    this.enqueue(packet);
  }

  /**
   * Type 999 request. Element 3 is 0 when the flag is true, and in that case the reply bytes are
   * shown through showPresence; otherwise they are stored with saveRecord under the name in
   * element 4. run() sends 999 through fetchImage instead of send.
   */
  public final void sendQueryWithFlag(String name, int size, boolean flag)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 999);
    packet.add(new PacketElement((short) 1, DeviceInfo2.toId(name)));
    packet.add(new PacketElement((short) 2, size));
    packet.add(new PacketElement((short) 3, flag ? 0 : 1));
    packet.add(new PacketElement((short) 4, name));
    this.enqueue(packet);
  }

  /**
   * Type 904. A successful reply sets DeviceInfo2.state to 15.
   */
  public final void sendTextRequest(String text)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 904);
    packet.add(new PacketElement((short) 2, text));
    this.enqueue(packet);
  }

  /**
   * Type 417, with element 2 fixed at byte 2. A successful reply sets state 6.
   */
  public final void sendPresenceRequest(String name, boolean flag)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 417);
    packet.add(new PacketElement((short) 1, name));
    packet.add(new PacketElement((short) 2, (byte) 2));
    this.enqueue(packet);
  }

  /**
   * Target goes in element 1 and text in element 2, under a caller-chosen type.
   */
  public final void sendRelayMessage(short type, String text, String target)
  {
    unnamed.Packet packet = new unnamed.Packet(type);
    packet.add(new PacketElement((short) 1, target));
    packet.add(new PacketElement((short) 2, text));
    this.enqueue(packet);
  }

  /**
   * A non-null code selects type 752 carrying the code; otherwise type 751 carries the name. A
   * successful 751 is answered by a 750 packet, which opens a chat.
   */
  public final void sendRegistration(String name, String text, String code)
  {
    unnamed.Packet packet = null;
    if (code != null)
    {
      packet = new unnamed.Packet((short) 752);
      packet.add(new PacketElement((short) 1, code));
    }
    else
    {
      packet = new unnamed.Packet((short) 751);
      packet.add(new PacketElement((short) 1, name));
    }

    packet.add(new PacketElement((short) 2, text));

    this.enqueue(packet);
  }

  /**
   * If the username differs from the stored one, the contact list is reset. The credentials are
   * saved before the packet is built, so the 201 challenge handler reads the password from
   * credentials.
   */
  public final void sendLogin(String username, String password)
  {
    if (credentials[0] != null && !credentials[0].equals(username))
    {
      ContactList.reset();
    }
    saveCredentials(username, password);
    // When DeviceInfo2 is not ready, settings are reloaded and the string, contact and message
    // caches are cleared before login, matching command 2 of packet 920.
    if (!DeviceInfo2.isReady())
    {
      DeviceInfo2.settingsPacket = DeviceInfo2.loadSettings(true);
      StringTable.reload();
      ContactList.clear();
      unnamed.MessageWorker.clearCache();
      DeviceInfo2.cachedData.clear();
    }
    unnamed.Packet packet = new unnamed.Packet((short) 200);
    packet.add(new PacketElement((short) 1, (short) 1));
    packet.add(new PacketElement((short) 2, (byte) 2));
    // Turns the dotted client version into one number as major*100+minor. For example, "1.0" gives
    // 100 and "2.15" gives 215. The version string must contain a dot, or substring throws.
    int version = Integer.parseInt(ConnectionState2.clientVersion.substring(0, ConnectionState2.clientVersion.indexOf("."))) * 100 + Integer.parseInt(ConnectionState2.clientVersion.substring(ConnectionState2.clientVersion.indexOf(".") + 1, ConnectionState2.clientVersion.length()));
    packet.add(new PacketElement((short) 3, (short) version));
    packet.add(new PacketElement((short) 5, username));
    packet.add(new PacketElement((short) 7, "J2MEv" + ConnectionState2.clientVersion));
    // The platform property is read once and cached. If its value contains the vendor name checked
    // here, sonyDevice is set to 1.
    if (DeviceInfo2.platform == null)
    {
      try
      {
        DeviceInfo2.platform = System.getProperty("microedition.platform");
      }
      catch (Exception error)
      {
      }
      if (DeviceInfo2.platform != null && DeviceInfo2.platform.indexOf("Sony") != -1)
      {
        DeviceInfo2.sonyDevice = 1;
      }
    }
    packet.add(new PacketElement((short) 8, DeviceInfo2.platform != null ? DeviceInfo2.platform : "Unknown"));
    // Setting 13 equal to 1 sends byte 99 in element 9; any other value sends 1.
    if (DeviceInfo2.getSetting(13) == 1)
    {
      packet.add(new PacketElement((short) 9, (byte) 99));
    }
    else
    {
      packet.add(new PacketElement((short) 9, (byte) 1));
    }
    packet.add(new PacketElement((short) 11, DeviceInfo2.deviceModel));
    // Reports the usable screen area: width minus 6 and height minus DeviceInfo2.reservedHeight.
    packet.add(new PacketElement((short) 12, DeviceInfo2.displayWidth - 6));
    packet.add(new PacketElement((short) 13, DeviceInfo2.displayHeight - DeviceInfo2.reservedHeight));
    packet.add(new PacketElement((short) 15, DeviceInfo2.languageCode));
    // Sends the int in element 1 of the stored settings packet. This requires settingsPacket to be
    // non-null here.
    packet.add(new PacketElement((short) 16, DeviceInfo2.settingsPacket.getInt((short) 1).intValue()));
    // The CellID system property is sent only when the device defines it.
    if (System.getProperty("CellID") != null)
    {
      packet.add(new PacketElement((short) 17, System.getProperty("CellID")));
    }

    this.enqueue(packet);
  }

  /**
   * Mode 0 sends a type 805 without kind or mode elements; any other mode sends an 800 carrying
   * both. For an 800 reply, kind 1 also stores the request's elements 1 and 2 as the photo URLs.
   */
  public final void sendSmsRequest(String number, String text, int kind, int mode)
  {
    unnamed.Packet packet;
    if (mode == 0)
    {
      packet = new unnamed.Packet((short) 805);
    }
    else
    {
      packet = new unnamed.Packet((short) 800);
      packet.add(new PacketElement((short) 4, (byte) kind));
      packet.add(new PacketElement((short) 5, (byte) mode));
    }
    packet.add(new PacketElement((short) 1, number));
    packet.add(new PacketElement((short) 2, text));
    this.enqueue(packet);
  }

  /**
   * Reuses the packet that the 906 handler kept in view.pendingRequest and changes its type to
   * 907. The 907 handler therefore reads elements 15, 18, 24 and 21 from the server's own 906
   * data. A 906 must have arrived before this call.
   */
  public final void sendProfileRequest()
  {
    unnamed.Packet packet;
    (packet = this.view.pendingRequest).type = 907;
    this.enqueue(packet);
  }

  /**
   * Only type 206 gets elements 2 and 3, and extra is truncated to a byte. The 206 handlers step
   * view.step through 85 to 89 in phase 1.
   */
  public final void sendTypedValue(short type, int value, int extra, boolean flag)
  {
    unnamed.Packet packet = new unnamed.Packet(type);
    packet.add(new PacketElement((short) 1, (byte) value));
    if (type == 206)
    {
      packet.add(new PacketElement((short) 2, (byte) extra));
      packet.add(new PacketElement((short) 3, (byte) 0));
    }
    this.enqueue(packet);
  }

  /**
   * Each argument is sent only when set: a non-null name, a kind other than -1, and non-null text.
   */
  public final void sendInviteRequest(String name, int kind, String text)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 700);
    if (name != null)
    {
      packet.add(new PacketElement((short) 1, name));
    }
    if (kind != -1)
    {
      packet.add(new PacketElement((short) 2, (byte) kind));
    }
    if (text != null)
    {
      packet.add(new PacketElement((short) 3, text));
    }
    this.enqueue(packet);
  }

  /**
   * Type 413 sends the flags as bytes 1 or 0 and includes the id only when it is not -1. A
   * successful reply removes the oldest entry of view.messages.
   */
  public final void sendChatRequest(String name, boolean flag, boolean option, int id)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 413);
    packet.add(new PacketElement((short) 1, name));
    packet.add(new PacketElement((short) 2, flag ? (byte) 1 : (byte) 0));
    if (id != -1)
    {
      packet.add(new PacketElement((short) 3, id));
    }
    packet.add(new PacketElement((short) 4, option ? (byte) 1 : (byte) 0));

    this.enqueue(packet);
  }

  /**
   * The 103 success handler saves elements 1 and 2 as the stored username and password. The first
   * two arguments therefore become the login credentials once the reply arrives.
   */
  public final void sendGroupRequest(String first, String second, String third, String fourth, String fifth)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 103);
    packet.add(new PacketElement((short) 1, first));
    packet.add(new PacketElement((short) 2, second));
    packet.add(new PacketElement((short) 3, third));
    packet.add(new PacketElement((short) 4, fourth));
    packet.add(new PacketElement((short) 5, fifth));
    this.enqueue(packet);
  }

  public final void sendRequestById(int id)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 7);
    packet.add(new PacketElement((short) 1, id));
    this.enqueue(packet);
  }

  public final void sendEmpty(short type)
  {
    this.enqueue(new unnamed.Packet(type));
  }

  /**
   * Type 9. A successful reply refreshes the list and removes the first entry of
   * DeviceInfo2.logEntries.
   */
  public final void sendShortPacket(byte kind, short value)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 9);
    packet.add(new PacketElement((short) 1, kind));
    packet.add(new PacketElement((short) 2, value));
    this.enqueue(packet);
  }

  public final void sendOffer(String name, String text, byte kind, int amount)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 900);
    packet.add(new PacketElement((short) 1, name));
    packet.add(new PacketElement((short) 2, text));
    packet.add(new PacketElement((short) 3, kind));
    packet.add(new PacketElement((short) 4, amount));
    this.enqueue(packet);
  }

  /**
   * Type 500. For kind 2 the sender is DeviceInfo2.currentUser; otherwise it is the stored
   * username. Element 3 is fixed at 1, and the id is included only when not -1. Element 8 holds
   * the raw data when present, or the text otherwise.
   */
  public final void sendDataPacket(short kind, String target, int id, String text, byte[] data, short format)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 500);
    packet.add(new PacketElement((short) 1, (byte) kind));
    packet.add(new PacketElement((short) 2, kind == 2 ? DeviceInfo2.currentUser : credentials[0]));
    packet.add(new PacketElement((short) 3, (byte) 1));
    packet.add(new PacketElement((short) 4, target));
    if (id != -1)
    {
      packet.add(new PacketElement((short) 5, id));
    }
    packet.add(new PacketElement((short) 6, (short) format));
    if (data == null)
    {
      packet.add(new PacketElement((short) 8, text));
    }
    else
    {
      packet.add(new PacketElement((short) 8, data));
    }
    this.enqueue(packet);
  }

  /**
   * Same layout as sendDataPacket, but with the mode in element 3 and no id. In the error path, a
   * mode above 1 selects the showResult call that passes element 4 as a separate argument.
   */
  public final void sendMediaPacket(short kind, String target, String text, int mode, byte[] data, short format)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 500);
    packet.add(new PacketElement((short) 1, (byte) kind));
    packet.add(new PacketElement((short) 2, credentials[0]));
    packet.add(new PacketElement((short) 3, (byte) mode));
    packet.add(new PacketElement((short) 4, target));
    packet.add(new PacketElement((short) 6, (short) format));
    if (data == null)
    {
      packet.add(new PacketElement((short) 8, text));
    }
    else
    {
      packet.add(new PacketElement((short) 8, data));
    }
    this.enqueue(packet);
  }

  public final void sendIntPacket(short type, int value)
  {
    unnamed.Packet packet = new unnamed.Packet(type);
    packet.add(new PacketElement((short) 1, value));
    this.enqueue(packet);
  }

  /**
   * Type 408 carries the name in element 2. The matching 401 reply adds the contact and may
   * rebuild a selector on the current screen.
   */
  public final void sendDelete(String name)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 408);
    packet.add(new PacketElement((short) 2, name));
    this.enqueue(packet);
  }

  /**
   * Type 410. On success, the name in element 2 is added as a group and view.currentContact is
   * registered with ContactList.
   */
  public final void sendNumericRequest(String name, int id)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 410);
    packet.add(new PacketElement((short) 1, id));
    packet.add(new PacketElement((short) 2, name));
    this.enqueue(packet);
  }

  /**
   * Type 600. The success handler copies element 1 of this request into DeviceInfo2.blockStatus,
   * or -1 if it is absent.
   */
  public final void sendBlockStatus(int status)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 600);
    packet.add(new PacketElement((short) 1, (byte) status));

    this.enqueue(packet);
  }

  public final void sendAddContact(String name)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 601);
    packet.add(new PacketElement((short) 1, name));

    this.enqueue(packet);
  }

  public final void sendRemoveContact(String name)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 602);
    packet.add(new PacketElement((short) 1, name));

    this.enqueue(packet);
  }

  /**
   * Type 411. A count of -1 omits element 2, and the success handler then writes "-1" into the
   * contact's field 54 instead of the count.
   */
  public final void sendCounterRequest(int id, int count)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 411);
    packet.add(new PacketElement((short) 1, id));
    if (count != -1)
    {
      packet.add(new PacketElement((short) 2, count));
    }
    this.enqueue(packet);
  }

  /**
   * Type 405. The group id is included only when not -1, and a phone number adds element 12
   * together with element 24 as byte 1 or 0. The matching 402 reply adds the new contact.
   */
  public final void sendEventRequest(String name, String email, String phone, String home, String work, String other, String extra, int groupId, boolean primary, String note)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 405);
    if (groupId != -1)
    {
      packet.add(new PacketElement((short) 2, groupId));
    }
    if (name != null)
    {
      packet.add(new PacketElement((short) 3, name));
    }
    if (phone != null)
    {
      packet.add(new PacketElement((short) 12, phone));
      packet.add(new PacketElement((short) 24, primary ? (byte) 1 : (byte) 0));
    }
    if (email != null)
    {
      packet.add(new PacketElement((short) 8, email));
    }
    if (note != null)
    {
      packet.add(new PacketElement((short) 26, note));
    }
    this.enqueue(packet);
  }

  /**
   * Type 807 with the name and three raw bytes in elements 1 to 4.
   */
  public final void sendSettings(String name, byte first, byte second, byte third)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 807);
    packet.add(new PacketElement((short) 1, name));
    packet.add(new PacketElement((short) 2, first));
    packet.add(new PacketElement((short) 3, second));
    packet.add(new PacketElement((short) 4, third));
    this.enqueue(packet);
  }

  /**
   * Type 407, with the id always in element 1. The matching 402 reply removes view.currentContact
   * before adding the returned entry.
   */
  public final void sendAdminRequest(String name, String email, String phone, String home, String work, String other, String extra, int id, int groupId)
  {
    unnamed.Packet packet = new unnamed.Packet((short) 407);
    packet.add(new PacketElement((short) 1, id));
    if (name != null)
    {
      packet.add(new PacketElement((short) 3, name));
    }
    if (extra != null)
    {
      packet.add(new PacketElement((short) 22, extra));
    }
    if (email != null)
    {
      packet.add(new PacketElement((short) 8, email));
    }
    if (phone != null)
    {
      packet.add(new PacketElement((short) 12, phone));
    }
    if (home != null)
    {
      packet.add(new PacketElement((short) 14, home));
    }
    if (other != null)
    {
      packet.add(new PacketElement((short) 16, other));
    }
    if (work != null)
    {
      packet.add(new PacketElement((short) 18, work));
    }
    if (groupId != -1)
    {
      packet.add(new PacketElement((short) 2, groupId));
    }
    this.enqueue(packet);
  }

  /**
   * Lets another thread end run()'s timed wait on this object as if a reply had been handled.
   */
  public final synchronized void wakeUp()
  {
    this.replyReceived = true;
    this.notify();
  }

  // Handles the packets received for the request that is currently awaiting its reply
  public final synchronized void processPackets(unnamed.Packet[] packets)
  {
    unnamed.Packet request;
    // A pending type 300 request discards the incoming packets. In stage 68 it only calls
    // handleEvent; otherwise it performs a full logout and sends a new login.
    if ((request = this.currentPacket) != null && request.type == 300)
    {
      if (DeviceInfo2.stage == 68)
      {
        this.events.handleEvent();
        return;
      }
      this.view.clearStatus();
      if (this.session != null)
      {
        this.session.disconnect();
        this.session = null;
        // Setting 10 holds the stored connection mode. Restoring it here undoes any fallback to
        // OFFLINE made during this session.
        ConnectionState2.state = DeviceInfo2.getSetting(10);
      }
      if (authenticated)
      {
        this.sessionStarted = false;
        authenticated = false;
      }
      // resetSession must run before the login below, since it rebuilds the view collaborators and
      // reloads credentials.
      this.resetSession();
      if (DeviceInfo2.stage == 67)
      {
        this.view.clearMenu();
      }
      this.view.setStatusText(1, StringTable.get(73));
      // Credentials are resent only when setting 1, the remember option, is 1. Otherwise nulls are
      // passed.
      this.sendLogin(DeviceInfo2.getSetting(1) == 1 ? credentials[0] : null, DeviceInfo2.getSetting(1) == 1 ? credentials[1] : null);

      this.replyReceived = true;
      this.notify();
      this.view.repaint(Integer.MAX_VALUE);
      return;
    }
    // A null reply array with a request in flight shows the generic failure alert at the end of
    // this method.
    if (packets != null)
    {
      for (int index = 0; index < packets.length; ++index)
      {
        unnamed.Packet packet = packets[index];
        switch (packet.type)
        {
          // Type 0 is an error reply. It is handled only when a request is in flight, and its
          // message is in element 2. run() also builds one from any exception it catches.
          case 0:
            if (request != null)
            {
              this.view.clearStatus();
              switch (request.type)
              {
                case 2:
                case 201:
                  // Errors on a keep-alive (2) or a login step (201) reset authentication and the
                  // connect counter. State 49 gets its own fixed message and target 52.
                  if (DeviceInfo2.state == 49)
                  {
                    this.view.showAlert(StringTable.get(266), 52, StringTable.get(113), DeviceInfo2.state, 1);
                  }
                  else
                  {
                    this.view.showAlert(packet.getString((short) 2), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 2);
                  }
                  authenticated = false;
                  connectAttempt = 1;
                  break;
                case 200:
                // Login and challenge-answer errors also drop the socket and restore the stored
                // connection mode.
                case 202:
                  this.sessionStarted = false;
                  if (this.session != null)
                  {
                    this.session.disconnect();
                    this.session = null;
                    ConnectionState2.state = DeviceInfo2.getSetting(10);
                  }
                  this.view.showAlert(packet.getString((short) 2), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 2);

                  authenticated = false;
                  break;
                case 206:
                  this.view.showAlert(packet.getString((short) 2), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 2);
                  // In phase 1 an error still moves the step chain forward: the slot for the
                  // current step is marked inactive and the next step begins. For example, step 86
                  // clears slot2Active and advances to 87.
                  if (this.view.phase == 1)
                  {
                    if (this.view.step == 85)
                    {
                      DeviceInfo2.slot1Active = false;

                      this.view.step = 86;
                      this.view.advance();
                    }
                    else if (this.view.step == 86)
                    {
                      DeviceInfo2.slot2Active = false;

                      this.view.step = 87;
                      this.view.advance();
                    }
                    else if (this.view.step == 87)
                    {
                      this.view.repaint(Integer.MAX_VALUE);
                      DeviceInfo2.slot3Active = false;

                      this.view.step = 88;
                      this.view.advance();
                    }
                    else if (this.view.step == 88)
                    {
                      this.view.repaint(Integer.MAX_VALUE);
                      DeviceInfo2.slot4Active = false;

                      this.view.step = 89;
                      this.view.advance();
                    }
                  }
                  break;
                case 300:
                  this.events.handleEvent();
                  break;
                // There is no break here, so 406 and 409 errors refresh the screen and list and
                // then also show the default alert.
                case 406:
                case 409:
                  this.view.updateScreen();
                  this.view.refreshList();
                default:
                  this.view.showAlert(packet.getString((short) 2), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 2);
                  break;
                case 500:
                  // The kind byte from element 1 of the request chooses how a 500 error is shown.
                  // With element 5 set, the id and target are passed; with element 3 above 1, the
                  // target goes in the later argument.
                  switch ((short) request.getByte((short) 1).byteValue())
                  {
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                      if (request.getInt((short) 5) != null)
                      {
                        this.worker.showResult(2, request.getInt((short) 5).intValue(), packet.getString((short) 2), request.getByte((short) 1).byteValue(), request.getString((short) 4).toString(), StringTable.get(113), 1, null, null, (short) 1);
                      }
                      else if (request.getByte((short) 3) != null && request.getByte((short) 3).byteValue() > 1)
                      {
                        this.worker.showResult(2, -1, packet.getString((short) 2), request.getByte((short) 1).byteValue(), null, StringTable.get(113), request.getByte((short) 3).byteValue(), request.getString((short) 4), null, (short) 1);
                      }
                      else
                      {
                        this.worker.showResult(2, -1, packet.getString((short) 2), request.getByte((short) 1).byteValue(), request.getString((short) 4).toString(), StringTable.get(113), 1, null, null, (short) 1);
                      }
                      break;
                    case 2:
                    case 9:
                      this.view.showAlert(packet.getString((short) 2), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 2);
                      break;
                    default:
                      break;
                  }
                  break;
                // A 700 error replaces the network list with two fixed items and moves to state 55
                // with listLoading set.
                case 700:
                  this.view.network.items.removeAllElements();
                  this.view.network.addItem(2, StringTable.get(60), null);
                  this.view.network.addItem(3, StringTable.get(304), null);

                  this.view.network.selected = 0;
                  this.view.network.layout();
                  this.view.network.render();

                  DeviceInfo2.state = 55;
                  DeviceInfo2.listLoading = true;
                  break;
                case 751:
                case 752:
                  this.view.updateScreen();
                  this.view.showAlert(packet.getString((short) 2), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 2);
                  break;
                // Caches a 12 by 12 image built from StringTable entry 129 under the name in
                // element 1 of the request, while holding ImageCache.lock. The break inside the
                // block leaves the switch.
                case 913:
                  synchronized (ImageCache.lock)
                  {
                    Image icon = Image.createImage(StringTable.getBytes(129), 120, 12, 12, 12, 0);
                    ImageCache.put(request.getString((short) 1), icon);
                    this.view.repaintAll();
                    break;
                  }
              }
              // Every error handled for a pending request releases run() and forces a full
              // repaint.
              this.replyReceived = true;
              this.notify();
              this.view.repaint(Integer.MAX_VALUE);
            }
            break;
          // Type 1 is a success reply. Types 998 and 999 are settled first, without any request-id
          // check.
          case 1:
            if (request != null && request.type == 998)
            {
              DeviceInfo2.ackState = 1;
              this.replyReceived = true;
              this.notify();
              this.view.repaint(Integer.MAX_VALUE);
              break;
            }
            if (request != null && request.type == 999)
            {
              // Element 3 of the request decides the use of the bytes: 0 shows them through
              // showPresence with the reply's element 1, and any other value saves them with
              // saveRecord under the name in element 4. A missing payload passes null, and -1 as
              // the id.
              if (packet.getBytes((short) 2) != null)
              {
                if (request.getInt((short) 3).intValue() == 0)
                {
                  this.view.showPresence(packet.getBytes((short) 2), request.getInt((short) 2).intValue(), packet.getInt((short) 1).intValue());
                }
                else
                {
                  DeviceInfo2.saveRecord(request.getString((short) 4), packet.getBytes((short) 2));
                }
              }
              else if (request.getInt((short) 3).intValue() == 0)
              {
                this.view.showPresence(null, request.getInt((short) 2).intValue(), -1);
              }
              else
              {
                DeviceInfo2.saveRecord(request.getString((short) 4), (byte[]) null);
              }
              this.replyReceived = true;
              this.notify();
              this.view.repaint(Integer.MAX_VALUE);
              break;
            }
            // A reply matches when its id equals the request's id. An id of 0 or below is accepted
            // for any request. The same test guards most handlers below.
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
            {
              this.view.clearStatus();
              switch (request.type)
              {
                case 9:
                  this.view.refreshList();
                  DeviceInfo2.logEntries.removeElementAt(0);
                  break;
                // The 103 request's elements 1 and 2 become the stored credentials.
                // loadCredentials then reloads them into the credentials array.
                case 103:
                  saveCredentials(request.getString((short) 1), request.getString((short) 2));
                  loadCredentials();
                  this.view.showAlert(packet.getString((short) 1), 12, StringTable.get(295), 15, 1);
                  break;
                case 204:
                  DeviceInfo2.serverFlag = true;
                  this.view.showAlert(packet.getString((short) 1), 18, StringTable.get(295), 10, 1);
                  break;
                case 205:
                  DeviceInfo2.state = 41;
                  DeviceInfo2.currentUser = request.getString((short) 1);
                  break;
                // Maps view.step 85, 86, 87 and 88 to slots 1, 2, 3 and 4. In phase 1 a success
                // activates the slot and advances the step. In other phases the slot is activated,
                // state goes to 10 and the screen refreshes, without advancing.
                case 206:
                  if (this.view.phase == 1)
                  {
                    if (this.view.step == 85)
                    {
                      DeviceInfo2.slot1Active = true;
                      this.view.step = 86;
                      this.view.advance();
                    }
                    else if (this.view.step == 86)
                    {
                      DeviceInfo2.slot2Active = true;
                      this.view.step = 87;
                      this.view.advance();
                    }
                    else if (this.view.step == 87)
                    {
                      DeviceInfo2.slot3Active = true;
                      this.view.step = 88;
                      this.view.advance();
                    }
                    else if (this.view.step == 88)
                    {
                      DeviceInfo2.slot4Active = true;
                      this.view.step = 89;
                      this.view.advance();
                    }
                  }
                  else
                  {
                    DeviceInfo2.state = 10;
                    if (this.view.step == 85)
                    {
                      DeviceInfo2.slot1Active = true;
                    }
                    else if (this.view.step == 86)
                    {
                      DeviceInfo2.slot2Active = true;
                    }
                    else if (this.view.step == 87)
                    {
                      DeviceInfo2.slot3Active = true;
                    }
                    else if (this.view.step == 88)
                    {
                      DeviceInfo2.slot4Active = true;
                    }
                    this.view.updateScreen();
                  }
                  break;
                // The 302 reply reverses the slot for the current step and rebuilds through
                // buildPacket.
                case 302:
                  DeviceInfo2.state = 10;
                  this.view.updateScreen();

                  if (this.view.step == 85)
                  {
                    DeviceInfo2.slot1Active = false;
                  }
                  else if (this.view.step == 86)
                  {
                    DeviceInfo2.slot2Active = false;
                  }
                  else if (this.view.step == 87)
                  {
                    DeviceInfo2.slot3Active = false;
                  }
                  else if (this.view.step == 88)
                  {
                    DeviceInfo2.slot4Active = false;
                  }
                  this.view.buildPacket();
                  break;
                case 405:
                  DeviceInfo2.state = 10;
                  break;
                case 406:
                case 409:
                case 410:
                  // Each type applies its own change: 406 drops view.currentContact, 409 drops
                  // view.previousContact, and 410 adds the group named in the request and
                  // registers currentContact.
                  if (request.type == 406)
                  {
                    this.contactList.remove(this.view.currentContact);
                    ContactList.releaseEntry(this.view.currentContact);
                  }
                  else if (request.type == 409)
                  {
                    this.contactList.remove(this.view.previousContact);
                    ContactList.releaseEntry(this.view.previousContact);
                  }
                  else if (request.type == 410)
                  {
                    this.contactList.addGroup(request.getString((short) 2));
                    ContactList.addEntry(this.view.currentContact);
                  }
                  this.view.updateScreen();
                  this.view.refreshList();
                  DeviceInfo2.state = 10;
                  break;
                case 411:
                  // The contact is removed and added again after field 54 is set to the count, or
                  // to "-1" when no count was sent. It is then saved, so both the list and the
                  // store see the new value.
                  currentContact = this.view.currentContact;

                  this.contactList.remove(this.view.currentContact);

                  if (request.getInt((short) 2) != null)
                  {
                    currentContact.setField(54, "" + request.getInt((short) 2).intValue());
                  }
                  else
                  {
                    currentContact.setField(54, "-1");
                  }
                  this.contactList.add(currentContact, true, false);
                  ContactList.save(currentContact);

                  this.view.updateScreen();
                  break;
                case 413:
                case 414:
                  if (request.type == 413 || request.type == 414)
                  {
                    // view.messages is shared with the 412 handler, which appends under the same
                    // lock. Here the oldest pair is removed and the current tab is closed.
                    synchronized (this.view.messages)
                    {
                      this.view.messages.removeElementAt(0);
                    }
                  }

                  this.view.updateScreen();

                  this.view.refreshList();

                  this.worker.closeTab(this.worker.currentTab);
                  break;
                case 417:
                case 706:
                case 752:
                  DeviceInfo2.state = 6;
                  this.view.updateScreen();
                  break;
                case 419:
                  this.view.clearStatus();
                  this.view.setState(0);
                  // A setting 10 of -1 means no mode is stored. The mode that just worked is
                  // stored so later sessions start with it.
                  if (DeviceInfo2.getSetting(10) == -1)
                  {
                    DeviceInfo2.setSetting(10, ConnectionState2.state);
                  }
                  this.sessionStarted = true;
                  this.replyReceived = true;
                  this.notify();
                  this.view.repaint(Integer.MAX_VALUE);
                  break;
                case 500:
                  // Kind 2 and kind 9 success replies only show an alert. Format 2 or 5, taken
                  // from element 6, goes through showResult; every 500 success still reaches the
                  // release after the switch.
                  if ((short) request.getByte((short) 1).byteValue() == 2)
                  {
                    this.view.showAlert(StringTable.get(341), 43, StringTable.get(274), DeviceInfo2.state, 1);
                    break;
                  }
                  if ((short) request.getByte((short) 1).byteValue() == 9)
                  {
                    this.view.showAlert(packet.getString((short) 1), 43, StringTable.get(272), DeviceInfo2.state, 1);
                    break;
                  }
                  if (request.getShort((short) 6) != null && (request.getShort((short) 6).shortValue() == 2 || request.getShort((short) 6).shortValue() == 5))
                  {
                    this.worker.showResult(2, request.getInt((short) 5) != null ? request.getInt((short) 5).intValue() : -1, StringTable.get(225), request.getByte((short) 1).byteValue(), request.getString((short) 4) != null ? request.getString((short) 4).toString() : null, StringTable.get(144), request.getByte((short) 3).byteValue(), request.getString((short) 4), null, (short) 1);
                    break;
                  }
                  this.replyReceived = true;
                  this.notify();
                  break;
                case 504:
                  // A string in the reply is shown directly. Otherwise, with flag 0, the cached
                  // url1 is shown, or a 910 with code 1 is sent to fetch it and state goes to 48.
                  if (packet.getString((short) 1) != null)
                  {
                    this.view.showRequest(packet.getString((short) 1), null, true);
                    break;
                  }
                  if (request.getByte((short) 5) != null && request.getByte((short) 5).byteValue() == 0)
                  {
                    if (DeviceInfo2.url1 == null)
                    {
                      this.sendStatusCode((byte) 1, null);

                      DeviceInfo2.state = 48;
                      break;
                    }
                    this.view.showRequest(DeviceInfo2.url1, null, true);
                  }
                  break;
                case 600:
                  DeviceInfo2.blockStatus = request.getByte((short) 1) != null ? (int) request.getByte((short) 1).byteValue() : -1;
                  this.view.updateScreen();
                  break;
                case 601:
                case 602:
                case 703:
                case 709:
                case 710:
                  this.view.updateScreen();
                  break;
                case 704:
                  this.worker.selectTab(this.worker.currentTab);

                  DeviceInfo2.listLoading = true;
                  DeviceInfo2.state = 55;
                  this.worker.closeTab(2);
                  this.view.updateScreen();
                  break;
                case 705:
                  if (this.worker.currentTab == 2)
                  {
                    DeviceInfo2.state = 55;
                  }
                  else
                  {
                    DeviceInfo2.state = 6;
                  }
                  break;
                case 753:
                  this.view.updateScreen();
                  this.worker.selectTab(this.worker.currentTab);
                  break;
                case 800:
                  // Only kind 1, from element 4, records the photo URLs from the request and
                  // offers target 29. Other kinds show a plain notice that returns to state 10.
                  if (request.getByte((short) 4).byteValue() == 1)
                  {
                    DeviceInfo2.photoUrl = request.getString((short) 1);
                    DeviceInfo2.photoThumbUrl = request.getString((short) 2);
                    this.view.showAlert(packet.getString((short) 1), 29, StringTable.get(71), DeviceInfo2.state, 3);
                  }
                  else
                  {
                    this.view.showAlert(packet.getString((short) 1), 16, StringTable.get(295), 10, 1);
                  }
                  break;
                case 805:
                  this.view.showAlert(packet.getString((short) 1), 43, StringTable.get(144), DeviceInfo2.state, 1);
                  break;
                case 900:
                  this.view.showAlert(packet.getString((short) 1), 16, StringTable.get(295), 10, 1);
                  break;
                case 904:
                  DeviceInfo2.state = 15;
                  break;
                case 907:
                  // Phase 3 clears the present flag of the current step's slot and moves to phase
                  // 4. Otherwise, non-empty elements 15, 18, 24 and 21 mark slots 1 to 4 present,
                  // and the slot of the current step is persisted in settings 4, 5, 3 and 7.
                  if (this.view.phase == 3)
                  {
                    if (this.view.step == 85)
                    {
                      DeviceInfo2.slot1Present = false;
                    }
                    if (this.view.step == 86)
                    {
                      DeviceInfo2.slot2Present = false;
                    }
                    if (this.view.step == 87)
                    {
                      DeviceInfo2.slot3Present = false;
                    }
                    if (this.view.step == 88)
                    {
                      DeviceInfo2.slot4Present = false;
                    }
                    this.view.phase = 4;
                    this.view.refreshList();
                    this.view.updateScreen();
                    break;
                  }
                  if (request.getString((short) 15) != null && !request.getString((short) 15).equals(""))
                  {
                    DeviceInfo2.slot1Present = true;
                    if (this.view.step == 85)
                    {
                      DeviceInfo2.setSetting(4, 1);
                    }
                  }
                  if (request.getString((short) 18) != null && !request.getString((short) 18).equals(""))
                  {
                    DeviceInfo2.slot2Present = true;
                    if (this.view.step == 86)
                    {
                      DeviceInfo2.setSetting(5, 1);
                    }
                  }
                  if (request.getString((short) 24) != null && !request.getString((short) 24).equals(""))
                  {
                    DeviceInfo2.slot3Present = true;
                    if (this.view.step == 87)
                    {
                      DeviceInfo2.setSetting(3, 1);
                    }
                  }
                  if (request.getString((short) 21) != null && !request.getString((short) 21).equals(""))
                  {
                    DeviceInfo2.slot4Present = true;
                    if (this.view.step == 88)
                    {
                      DeviceInfo2.setSetting(7, 1);
                    }
                  }
                  if (this.view.phase == 0)
                  {
                    this.view.setState(3);
                  }
                  else
                  {
                    this.view.phase = 4;
                    DeviceInfo2.state = 10;
                    this.view.buildPacket();
                  }
                  break;
                case 910:
                  // The code is read back from currentPacket, which holds the same request. Codes
                  // 1 to 16 each store the returned URL in their own url field, and other codes
                  // store nothing.
                  switch (this.currentPacket.getElement((short) 1).toInt())
                  {
                    case 1:
                      DeviceInfo2.url1 = packet.getString((short) 1);
                      // For codes 1 and 2, a further element 1 is added to the reply, holding the
                      // URL with the request's element 3 appended.
                      if (request.getString((short) 3) != null)
                      {
                        packet.add(new PacketElement((short) 1, String.valueOf(DeviceInfo2.url1) + request.getString((short) 3)));
                      }
                      break;
                    case 2:
                      DeviceInfo2.url2 = packet.getString((short) 1);
                      if (request.getString((short) 3) != null)
                      {
                        packet.add(new PacketElement((short) 1, String.valueOf(DeviceInfo2.url2) + request.getString((short) 3)));
                      }
                      break;
                    case 3:
                      DeviceInfo2.url3 = packet.getString((short) 1);
                      break;
                    case 4:
                      DeviceInfo2.url4 = packet.getString((short) 1);
                      break;
                    case 5:
                      DeviceInfo2.url5 = packet.getString((short) 1);
                      break;
                    case 6:
                      DeviceInfo2.url6 = packet.getString((short) 1);
                      break;
                    case 7:
                      DeviceInfo2.url7 = packet.getString((short) 1);
                      break;
                    case 8:
                      DeviceInfo2.url8 = packet.getString((short) 1);
                      break;
                    case 9:
                      DeviceInfo2.url9 = packet.getString((short) 1);
                      break;
                    case 10:
                      DeviceInfo2.url10 = packet.getString((short) 1);
                      // Codes 10 and 11 add the current contact's id and presence as query
                      // parameters. For example, contact 42 with presence 1 adds "cid=42&pres=1"
                      // after the URL.
                      packet.add(new PacketElement((short) 1, String.valueOf(DeviceInfo2.url10) + "cid=" + this.view.currentContact.contactId + "&pres=" + this.view.currentContact.presence));
                      break;
                    case 11:
                      DeviceInfo2.url11 = packet.getString((short) 1);
                      packet.add(new PacketElement((short) 1, String.valueOf(DeviceInfo2.url11) + "cid=" + this.view.currentContact.contactId + "&pres=" + this.view.currentContact.presence));
                      break;
                    case 12:
                      DeviceInfo2.url12 = packet.getString((short) 1);
                      break;
                    case 13:
                      DeviceInfo2.url13 = packet.getString((short) 1);
                      break;
                    case 14:
                      DeviceInfo2.url14 = packet.getString((short) 1);
                      break;
                    case 15:
                      DeviceInfo2.url15 = packet.getString((short) 1);
                      break;
                    case 16:
                      DeviceInfo2.url16 = packet.getString((short) 1);
                      break;
                    default:
                      break;
                  }
                  // The reply's URL is both shown and opened.
                  this.view.showRequest(packet.getString((short) 1), null, true);
                  GlobalState.open(packet.getString((short) 1), null);
                  break;
                default:
                  break;
              }
              // Every success reply matched to the request releases run() and repaints.
              this.replyReceived = true;
              this.notify();
              this.view.repaint(Integer.MAX_VALUE);
            }
            break;
          case 3:
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
            {
              // In states 54, 49 and 13 the connection test succeeded. The mode, host and port
              // that worked are stored, the statics go back to the defaults, the socket is closed,
              // and the login (15) or state 43 screen follows depending on savedLogin.
              if (DeviceInfo2.state == 54 || DeviceInfo2.state == 49 || DeviceInfo2.state == 13)
              {
                connectAttempt = 1;

                this.view.clearStatus();
                this.view.updateScreen();

                DeviceInfo2.setSetting(10, ConnectionState2.state);
                DeviceInfo2.setStringSetting(1, gatewayHost);
                DeviceInfo2.setStringSetting(2, gatewayPort);
                gatewayHost = "gateway.chat.example";
                gatewayPort = "25";

                if (DeviceInfo2.savedLogin)
                {
                  DeviceInfo2.state = 15;
                }
                else
                {
                  DeviceInfo2.state = 43;
                }
                this.session.disconnect();
                this.session = null;

                this.view.repaint(Integer.MAX_VALUE);
              }
              this.replyReceived = true;
              this.notify();
            }
            break;
          case 5:
          {
            // Type 5 is appended to the log without any request-id check. If a 206 is pending, the
            // step chain restarts at 85 with slot 1 inactive.
            LogEntry entry = new LogEntry((byte) 2, packet.getByte((short) 1).byteValue(), packet.getString((short) 2), packet.getByte((short) 3).byteValue(), packet.getString((short) 4));

            DeviceInfo2.logEntries.addElement(entry);

            if (request != null && request.type == 206)
            {
              DeviceInfo2.slot1Active = false;

              this.view.step = 85;
              this.view.buildPacket();
            }

            this.view.repaint(Integer.MAX_VALUE);
            break;
          }
          case 6:
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
            {
              this.view.clearStatus();
              // Element 1 of the request picks the follow-up screen: 1 gives state 35, 2 gives 12,
              // 4 gives 18 and 5 gives 36, each showing element 1 of the reply. Other values only
              // refresh.
              if (request.getInt((short) 1).intValue() == 1)
              {
                this.view.pendingScreen = new ScreenMessage(StringTable.get(259), 35, packet.getString((short) 1));
                DeviceInfo2.state = 35;
              }
              else if (request.getInt((short) 1).intValue() == 2)
              {
                this.view.pendingScreen = new ScreenMessage(StringTable.get(85), 12, packet.getString((short) 1));
                DeviceInfo2.state = 12;
              }
              else if (request.getInt((short) 1).intValue() == 4)
              {
                this.view.pendingScreen = new ScreenMessage(StringTable.get(176), 18, packet.getString((short) 1));
                DeviceInfo2.state = 18;
              }
              else if (request.getInt((short) 1).intValue() == 5)
              {
                this.view.pendingScreen = new ScreenMessage(StringTable.get(242), 36, packet.getString((short) 1));
                DeviceInfo2.state = 36;
              }
              this.view.updateScreen();

              this.replyReceived = true;
              this.notify();
              this.view.repaint(Integer.MAX_VALUE);
            }
            break;
          case 8:
          {
            // Type 8 log entries keep the reply's request id. A missing element 5 is stored as 0.
            LogEntry entry = new LogEntry((byte) 1, packet.getByte((short) 1).byteValue(), packet.getString((short) 2), packet.getString((short) 3), packet.getString((short) 4), packet.getInt((short) 5) != null ? packet.getInt((short) 5).intValue() : 0, packet.getRequestId());

            DeviceInfo2.logEntries.addElement(entry);

            this.view.repaint(Integer.MAX_VALUE);
            break;
          }
          case 102:
            DeviceInfo2.state = 30;
            // Stored in ScreenMessage.pending, where a later 104 adds elements 2 and 3. A 102 must
            // arrive before any 104.
            ScreenMessage.pending = packet;
            this.view.screen = new ScreenMessage(StringTable.get(242), 30, null);

            this.view.clearStatus();

            this.replyReceived = true;
            this.notify();
            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 104:
            this.view.clearStatus();

            ScreenMessage.pending.add(new PacketElement((short) 2, packet.getString((short) 2)));

            ScreenMessage.pending.add(new PacketElement((short) 3, packet.getBytes((short) 3)));
            this.view.screen = new ScreenMessage(StringTable.get(242), 30, null);
            // Form fields are filled from elements 1 to 3 of the request in flight, or left empty
            // when no request is pending.
            this.view.screen.setField(StringTable.get(316), this.currentPacket == null ? "" : this.currentPacket.getString((short) 1));
            this.view.screen.setField(StringTable.get(223), this.currentPacket == null ? "" : this.currentPacket.getString((short) 2));
            this.view.screen.setField(StringTable.get(187), this.currentPacket == null ? "" : this.currentPacket.getString((short) 3));
            this.view.showAlert(packet.getString((short) 1), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 2);
            this.replyReceived = true;
            this.notify();
            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 201:
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
            {
              // Receiving the challenge proves the gateway works, so the mode, host and port are
              // stored and the attempt counter is reset before answering.
              connectAttempt = 1;

              DeviceInfo2.setSetting(10, ConnectionState2.state);
              DeviceInfo2.setStringSetting(1, gatewayHost);
              DeviceInfo2.setStringSetting(2, gatewayPort);

              SocketHttpTransport.sessionId = packet.getString((short) 2);
              this.view.statusBar.add(StringTable.get(171));

              // The login challenge is answered with the hash of challenge and lower-cased password
              String password = credentials[1];
              String challenge = packet.getString((short) 1);
              unnamed.Packet answer = new unnamed.Packet((short) 202);
              // The answer is the Java hashCode of the challenge followed by the lower-cased
              // password. For example, challenge "ab" with password "Pw" sends "abpw".hashCode().
              // credentials[1] must be non-null here.
              answer.add(new PacketElement((short) 1, (new StringBuffer(String.valueOf(challenge))).append(password.toLowerCase()).toString().hashCode()));
              this.enqueue(answer);

              this.replyReceived = true;
              this.notify();
              this.view.repaint(16);
            }
            break;
          case 203:
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
            {
              authenticated = true;

              DeviceInfo2.currentUser = packet.getString((short) 1);
              // Elements 6, 8, 17 and 7 describe slots 1, 2, 3 and 4. A nonzero byte means present
              // and 2 means active, so 2 sets both flags, 1 sets only present, and 0 sets neither.
              DeviceInfo2.serverFlag = packet.getByte((short) 2).byteValue() != 0;

              DeviceInfo2.slot1Present = packet.getByte((short) 6).byteValue() != 0;
              DeviceInfo2.slot1Active = packet.getByte((short) 6).byteValue() == 2;
              DeviceInfo2.slot3Present = packet.getByte((short) 17).byteValue() != 0;
              DeviceInfo2.slot3Active = packet.getByte((short) 17).byteValue() == 2;
              DeviceInfo2.slot2Present = packet.getByte((short) 8).byteValue() != 0;
              DeviceInfo2.slot2Active = packet.getByte((short) 8).byteValue() == 2;
              DeviceInfo2.slot4Present = packet.getByte((short) 7).byteValue() != 0;
              DeviceInfo2.slot4Active = packet.getByte((short) 7).byteValue() == 2;

              // When settings are stored, the present flags are written to settings 4, 5, 7 and 3,
              // the same slot mapping that the 907 handler uses.
              if (DeviceInfo2.settingsStored)
              {
                DeviceInfo2.getSetting(4);
                DeviceInfo2.setSetting(4, DeviceInfo2.slot1Present ? 1 : 0);
                DeviceInfo2.getSetting(5);
                DeviceInfo2.setSetting(5, DeviceInfo2.slot2Present ? 1 : 0);
                DeviceInfo2.getSetting(7);
                DeviceInfo2.setSetting(7, DeviceInfo2.slot4Present ? 1 : 0);
                DeviceInfo2.getSetting(3);
                DeviceInfo2.setSetting(3, DeviceInfo2.slot3Present ? 1 : 0);
              }
              if ((DeviceInfo2.avatarUrl = packet.getString((short) 13)) != null)
              {
                DeviceInfo2.avatarSize = packet.getInt((short) 14);
              }
              if (packet.getByte((short) 18) != null)
              {
                DeviceInfo2.notificationsOn = packet.getByte((short) 18).byteValue() == 1;
              }
              // The eleven group vectors are emptied here so the 911 packets of this session
              // refill them from nothing.
              ContactList.clearState();

              DeviceInfo2.group1.removeAllElements();
              DeviceInfo2.group2.removeAllElements();
              DeviceInfo2.group3.removeAllElements();
              DeviceInfo2.group4.removeAllElements();
              DeviceInfo2.group5.removeAllElements();
              DeviceInfo2.group6.removeAllElements();
              DeviceInfo2.group7.removeAllElements();
              DeviceInfo2.group8.removeAllElements();
              DeviceInfo2.group9.removeAllElements();
              DeviceInfo2.group10.removeAllElements();
              DeviceInfo2.group11.removeAllElements();

              if (packet.getString((short) 3) != null)
              {
                // Element 4 decides where element 3's name goes: account type 1 gives pendingUser,
                // and any other type gives altUser.
                if ((DeviceInfo2.accountType = packet.getByte((short) 4).byteValue()) == 1)
                {
                  DeviceInfo2.pendingUser = packet.getString((short) 3);
                }
                else
                {
                  DeviceInfo2.altUser = packet.getString((short) 3);
                }
              }
              DeviceInfo2.profileName = packet.getString((short) 23);
              DeviceInfo2.profileUrl = packet.getString((short) 26);

              if (packet.getInt((short) 24) != null)
              {
                DeviceInfo2.limit = packet.getInt((short) 24);
              }

              // A changed cache version from element 16 is persisted in setting 12, and the image
              // cache is cleared and flushed.
              if (packet.getInt((short) 16) != null && DeviceInfo2.cacheVersion != packet.getInt((short) 16).intValue())
              {
                DeviceInfo2.cacheVersion = packet.getInt((short) 16);
                DeviceInfo2.setSetting(12, DeviceInfo2.cacheVersion);
                ImageCache.clear();
                ImageCache.flush();
              }
              String stored;
              // Missing records count as list version 0 and the current time. A stored value that
              // is not numeric makes the parse throw, which run() reports.
              int listVersion = (stored = DeviceInfo2.getRecordString(1)) == null ? 0 : Integer.parseInt(stored);
              long listTime = (stored = DeviceInfo2.getRecordString(2)) == null ? (new Date()).getTime() : Long.parseLong(stored);
              // If element 20 equals the stored list version and the local list is ready and
              // synced, only changes since the stored time are asked for with 419. Otherwise the
              // list is reset and fetched in full with 400.
              if (packet.getInt((short) 20).intValue() == listVersion && this.contactList.isReady() && this.contactList.isSynced())
              {
                this.view.statusBar.add(StringTable.get(169));
                long syncTime = listTime;
                unnamed.Packet sync = new unnamed.Packet((short) 419);
                sync.add(new PacketElement((short) 1, syncTime));
                this.enqueue(sync);
              }
              else
              {
                ContactList.reset();
                this.view.statusBar.add(StringTable.get(99));
                this.sendEmpty((short) 400);
              }
              if (packet.getByte((short) 25) != null && packet.getByte((short) 25).byteValue() == 1)
              {
                DeviceInfo2.pendingLogin = true;
              }
              DeviceInfo2.state = 10;

              this.replyReceived = true;
              this.notify();
              this.view.repaint(Integer.MAX_VALUE);
            }
            break;
          case 207:
            // Element 2 equal to 1 activates a slot by the code in element 1: 2 gives slot 1, 4
            // gives slot 2, 6 gives slot 3, and 3 gives slot 4. Other packets end an active slot
            // of that code with an alert and a respond call.
            if (packet.getByte((short) 2).byteValue() == 1)
            {
              if (packet.getByte((short) 1).byteValue() == 2)
              {
                DeviceInfo2.slot1Active = true;
              }
              else if (packet.getByte((short) 1).byteValue() == 4)
              {
                DeviceInfo2.slot2Active = true;
              }
              else if (packet.getByte((short) 1).byteValue() == 6)
              {
                DeviceInfo2.slot3Active = true;
              }
              else if (packet.getByte((short) 1).byteValue() == 3)
              {
                DeviceInfo2.slot4Active = true;
              }
              break;
            }
            if (DeviceInfo2.slot1Active && packet.getByte((short) 1).byteValue() == 2)
            {
              this.view.showAlert(packet.getString((short) 3).toString(), 36, StringTable.get(195), DeviceInfo2.state, 2);

              this.contactList.respond(1);
              DeviceInfo2.slot1Active = false;
            }
            else if (DeviceInfo2.slot2Active && packet.getByte((short) 1).byteValue() == 4)
            {
              this.view.showAlert(packet.getString((short) 3).toString(), 36, StringTable.get(331), DeviceInfo2.state, 2);

              this.contactList.respond(2);
              DeviceInfo2.slot2Active = false;
            }
            else if (DeviceInfo2.slot3Active && packet.getByte((short) 1).byteValue() == 6)
            {
              this.view.showAlert(packet.getString((short) 3).toString(), 36, StringTable.get(136), DeviceInfo2.state, 2);

              this.contactList.respond(4);
              DeviceInfo2.slot3Active = false;
            }
            else if (DeviceInfo2.slot4Active && packet.getByte((short) 1).byteValue() == 3)
            {
              this.view.showAlert(packet.getString((short) 3).toString(), 36, StringTable.get(17), DeviceInfo2.state, 2);

              this.contactList.respond(3);
              DeviceInfo2.slot4Active = false;
            }
            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 301:
            this.view.clearStatus();
            // Type 301 ends the session. run() also builds one itself on reply timeouts. The
            // socket is dropped and the stored mode restored.
            if (this.session != null)
            {
              this.session.disconnect();
              this.session = null;
              ConnectionState2.state = DeviceInfo2.getSetting(10);
            }
            if (authenticated)
            {
              this.sessionStarted = false;
              authenticated = false;

              this.resetSession();
              if (packet.getString((short) 1) != null)
              {
                this.view.showAlert(packet.getString((short) 1), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 2);
              }
            }
            else
            {
              // When not logged in, the temporary items are cleared and the alert uses kind 21
              // instead of 2.
              this.view.tempItems.removeAllElements();
              if (packet.getString((short) 1) != null)
              {
                this.view.showAlert(packet.getString((short) 1), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 21);
              }
            }
            // Element 2 sets the seconds between connect retries and element 4 the number of
            // retries left. run() uses both in its retry loop.
            if (packet.getInt((short) 2) != null)
            {
              DeviceInfo2.retryWait = packet.getInt((short) 2);
            }
            if (packet.getInt((short) 3) != null)
            {
              packet.getInt((short) 3).intValue();
            }
            if (packet.getInt((short) 4) != null)
            {
              DeviceInfo2.retriesLeft = packet.getInt((short) 4);
            }
            this.replyReceived = true;
            this.notify();
            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 401:
          {
            // Element 1 is the contact id and element 2 the name. Unmatched 401s simply add the
            // contact, and repaint the tab area only on tab 0.
            ContactInfo contact = new ContactInfo(packet.getString((short) 2), packet.getInt((short) 1).intValue(), false, 0);
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
            {
              if (request.type == 408)
              {
                // After a 408 on screens 23 or 52, the last selector of type 12 on the form is
                // rebuilt with the new contact preselected. Other states go to state 10 and just
                // add it.
                if (DeviceInfo2.state == 23 || DeviceInfo2.state == 52)
                {
                  this.contactList.add(contact, true, false);
                  for (int item = this.view.screen.count(); item > 0; --item)
                  {
                    if (this.view.screen.itemType(item - 1) == 12)
                    {
                      int selected = 0;
                      this.contactList.prepare();
                      // Options are a first entry, a group header, then one entry per contact. For
                      // example, with three contacts and the new one at index 1, the array has 5
                      // slots and index 3 is selected.
                      FormField[] options = new FormField[ContactList.entries.size() + 2];
                      options[0] = new FormField(StringTable.get(211), StringTable.get(211));
                      FormField groupHeader = new FormField(StringTable.get(83), StringTable.get(83));
                      groupHeader.header = true;
                      options[1] = groupHeader;
                      if (ContactList.entries.size() > 0)
                      {
                        for (int entry = 0; entry < ContactList.entries.size(); ++entry)
                        {
                          ContactInfo listed = (ContactInfo) ContactList.entries.elementAt(entry);
                          options[entry + 2] = new FormField(listed.name, String.valueOf(listed.id));
                          if (listed.name.equals(contact.name))
                          {
                            selected = entry + 2;
                          }
                        }
                      }
                      SelectorItem selector = (SelectorItem) this.view.screen.items.elementAt(item - 1);
                      selector.selected = selected;
                      selector.options = options;

                      this.wakeUp();
                      this.view.clearStatus();
                      if (this.view.dispatcher.currentTab > 2)
                      {
                        DeviceInfo2.stage = 66;
                      }
                      this.view.repaint(Integer.MAX_VALUE);
                      // This break only leaves the scan loop, so the release and addEntry below
                      // still run.
                      break;
                    }
                  }
                }
                else
                {
                  DeviceInfo2.state = 10;

                  this.view.clearStatus();

                  this.contactList.add(contact, true, false);
                }
                this.replyReceived = true;
                this.notify();
              }
              else
              {
                // During other requests a contact is added only if its id is unknown. For the
                // full-list request 400, the per-contact addEntry call is skipped.
                if (this.contactList.indexOfId(contact.id) == -1)
                {
                  this.contactList.add(contact, false, false);
                }
                if (request.type == 400)
                {
                  this.view.repaint(Integer.MAX_VALUE);
                  break;
                }
              }
              this.view.repaint(Integer.MAX_VALUE);
              ContactList.addEntry(contact);
              break;
            }
            this.contactList.add(contact, true, false);
            if (this.worker.currentTab == 0)
            {
              this.view.repaint(2);
            }
            break;
          }
          case 402:
          {
            retryCount++;
            // The entry is built field by field from the 402 elements. A missing type byte is
            // stored as 99, which the preference chain below treats as unset.
            pendingEntry = new ContactInfo(null, 99, -1, 0);
            pendingEntry.setField(53, "" + packet.getInt((short) 1));
            if (packet.getInt((short) 2) != null)
            {
              pendingEntry.setField(54, "" + packet.getInt((short) 2));
            }
            if (packet.getString((short) 3) != null)
            {
              pendingEntry.setField(4, packet.getString((short) 3));
            }
            if (packet.getString((short) 8) != null)
            {
              pendingEntry.setField(1, packet.getString((short) 8));
            }
            if (packet.getString((short) 12) != null)
            {
              pendingEntry.setField(57, packet.getString((short) 12));
              pendingEntry.setField(58, "" + packet.getByte((short) 13).byteValue());
            }
            if (packet.getString((short) 14) != null)
            {
              pendingEntry.setField(59, packet.getString((short) 14));
              pendingEntry.setField(60, "" + (packet.getByte((short) 15) != null ? (int) packet.getByte((short) 15).byteValue() : 99));
            }
            if (packet.getString((short) 18) != null)
            {
              pendingEntry.setField(75, packet.getString((short) 18));
              pendingEntry.setField(76, "" + (packet.getByte((short) 19) != null ? (int) packet.getByte((short) 19).byteValue() : 99));
            }
            if (packet.getString((short) 22) != null)
            {
              pendingEntry.setField(79, packet.getString((short) 22));
              pendingEntry.setField(80, "" + (packet.getByte((short) 23) != null ? (int) packet.getByte((short) 23).byteValue() : 99));
            }
            if (packet.getString((short) 16) != null)
            {
              pendingEntry.setField(77, packet.getString((short) 16));
              pendingEntry.setField(78, "" + (packet.getByte((short) 17) != null ? (int) packet.getByte((short) 17).byteValue() : 99));
            }

            // Field 69 gets the first number type that is set, checking email, work, home, other
            // and fax in that order. If all types are 99, it gets the type of the first number
            // that exists.
            if (pendingEntry.email != null && pendingEntry.mobileType != 99)
            {
              pendingEntry.setField(69, "" + pendingEntry.mobileType);
            }
            else if (pendingEntry.work != null && pendingEntry.workType != 99)
            {
              pendingEntry.setField(69, "" + pendingEntry.workType);
            }
            else if (pendingEntry.home != null && pendingEntry.homeType != 99)
            {
              pendingEntry.setField(69, "" + pendingEntry.homeType);
            }
            else if (pendingEntry.other != null && pendingEntry.otherType != 99)
            {
              pendingEntry.setField(69, "" + pendingEntry.otherType);
            }
            else if (pendingEntry.fax != null && pendingEntry.faxType != 99)
            {
              pendingEntry.setField(69, "" + pendingEntry.faxType);
            }
            else if (pendingEntry.email != null)
            {
              pendingEntry.setField(69, "" + pendingEntry.mobileType);
            }
            else if (pendingEntry.work != null)
            {
              pendingEntry.setField(69, "" + pendingEntry.workType);
            }
            else if (pendingEntry.home != null)
            {
              pendingEntry.setField(69, "" + pendingEntry.homeType);
            }
            else if (pendingEntry.other != null)
            {
              pendingEntry.setField(69, "" + pendingEntry.otherType);
            }
            else if (pendingEntry.fax != null)
            {
              pendingEntry.setField(69, "" + pendingEntry.faxType);
            }
            if (packet.getString((short) 27) != null)
            {
              pendingEntry.setField(2, packet.getString((short) 27));
            }
            if (packet.getString((short) 28) != null)
            {
              pendingEntry.setField(90, packet.getString((short) 28));
            }

            // A 402 that answers a 405, 407 or 413 finishes that edit: 407 drops the old contact
            // first and 413 consumes the oldest message. The entry is then added, and either the
            // open contact tab is updated or the current tab is closed.
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0) && (request.type == 405 || request.type == 407 || request.type == 413))
            {
              this.view.clearStatus();
              if (request.type == 407)
              {
                this.contactList.remove(this.view.currentContact);
              }
              if (request.type == 413)
              {
                synchronized (this.view.messages)
                {
                  if (this.view.messages != null && this.view.messages.size() > 0)
                  {
                    this.view.messages.removeElementAt(0);
                  }
                }
                this.view.updateScreen();
              }
              this.contactList.add(pendingEntry, true, false);
              if (this.worker.entryKind(this.worker.currentTab) == 3)
              {
                DeviceInfo2.state = 6;

                if (this.worker.tabAt(this.worker.currentTab).getKey() != null && this.worker.tabAt(this.worker.currentTab).getKey().equals(pendingEntry.email))
                {
                  this.worker.tabAt(this.worker.currentTab).value = pendingEntry;
                }
              }
              else
              {
                this.worker.closeTab(this.worker.currentTab);
              }
              // Contacts are saved only when they carry a non-empty email or username.
              if ((pendingEntry.email != null && !pendingEntry.email.equals("")) || (pendingEntry.username != null && !pendingEntry.username.equals("")))
              {
                ContactList.save(pendingEntry);
              }

              request = null;
              this.replyReceived = true;
              this.notify();
              this.view.repaint(Integer.MAX_VALUE);
              break;
            }
            int position;
            // Any other 402 replaces the entry with the same id from element 1. It is not saved
            // while the full list (400) is loading or when no request is pending.
            if ((position = this.contactList.indexOfEntry(packet.getInt((short) 1).intValue())) != -1)
            {
              this.contactList.remove(ContactList.entryAt(position));
            }
            this.contactList.add(pendingEntry, false, false);
            if (request != null && request.type != 400 && ((pendingEntry.email != null && !pendingEntry.email.equals("")) || (pendingEntry.username != null && !pendingEntry.username.equals(""))))
            {
              ContactList.save(pendingEntry);
            }
            if (this.currentPacket != null && this.currentPacket.type != 400)
            {
              this.view.repaint(2);
            }
            break;
          }
          case 403:
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
            {
              this.view.statusBar.add(StringTable.get(232));

              this.view.repaint(Integer.MAX_VALUE);

              // When the 403 ends a full list download and ContactList reports pending data, the
              // 420 stored by savedPacket is applied now. savedPacket must be set at this point.
              if (ContactList.hasPending())
              {
                DeviceInfo2.setSavedSetting(savedPacket.getInt((short) 1).intValue(), savedPacket.getLong((short) 2).longValue());
              }

              this.view.clearStatus();

              // From here the 403 completes like a 419: the mode is stored if unset and the
              // session is marked started, which enables keep-alives.
              this.view.setState(0);
              if (DeviceInfo2.getSetting(10) == -1)
              {
                DeviceInfo2.setSetting(10, ConnectionState2.state);
              }

              this.sessionStarted = true;
              this.replyReceived = true;
              this.notify();
              this.view.repaint(Integer.MAX_VALUE);
            }
            break;
          case 404:
            // Absent status bytes are passed as -1. The arguments come from elements 2, 3, 5, 4
            // and 7, in that order.
            this.contactList.update(packet.getInt((short) 1).intValue(), packet.getByte((short) 2) != null ? (int) packet.getByte((short) 2).byteValue() : -1, packet.getByte((short) 3) != null ? (int) packet.getByte((short) 3).byteValue() : -1, packet.getByte((short) 5) != null ? (int) packet.getByte((short) 5).byteValue() : -1, packet.getByte((short) 4) != null ? (int) packet.getByte((short) 4).byteValue() : -1, packet.getByte((short) 7) != null ? (int) packet.getByte((short) 7).byteValue() : -1);

            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 406:
            synchronized (this)
            {
              int position;
              // If the removed contact has an open chat tab, found by email, that tab is selected
              // before the contact is removed.
              if ((position = this.contactList.indexOfEntry(packet.getInt((short) 1).intValue())) != -1)
              {
                ContactInfo removed = ContactList.entryAt(position);
                int tab;
                if (removed.email != null && (tab = this.worker.indexOfKey(removed.email)) != -1)
                {
                  this.worker.selectTab(tab);
                }

                this.contactList.remove(removed);
                ContactList.releaseEntry(removed);
              }
            }
            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 412:
            synchronized (this.view.messages)
            {
              // Each message is stored as a two-string pair. The 413 and 414 handlers consume
              // these pairs from the head of the vector.
              String[] message = {packet.getString((short) 1), packet.getString((short) 2)};

              this.view.messages.addElement(message);
            }

            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 420:
            // During a full list download the 420 is stored in savedPacket until the 403 arrives.
            // Otherwise it is applied at once, but only if a list version record already exists.
            if (request != null && request.type == 400)
            {
              savedPacket = packet;
              break;
            }
            if (DeviceInfo2.getRecordString(1) != null)
            {
              DeviceInfo2.setSavedSetting(packet.getInt((short) 1).intValue(), packet.getLong((short) 2).longValue());
            }
            break;
          case 421:
            // A missing id is passed as -1 and a missing name as "". The saved time is updated
            // only when a list version record exists.
            this.contactList.rename(packet.getInt((short) 1) != null ? packet.getInt((short) 1).intValue() : -1, packet.getString((short) 2) != null ? packet.getString((short) 2) : "");

            if (this.worker.currentTab == 0)
            {
              this.view.repaint(2);
            }
            if (packet.getString((short) 3) != null && DeviceInfo2.getRecordString(1) != null)
            {
              DeviceInfo2.setSavedSetting(Integer.parseInt(DeviceInfo2.getRecordString(1)), packet.getLong((short) 3).longValue());
            }
            break;
          case 422:
            // Entries with an empty element 4 are ignored. When tab 1 is not showing, it is marked
            // loaded and the view rebuilt the first time an entry arrives.
            if (packet.getString((short) 4) != null && !"".equals(packet.getString((short) 4)))
            {
              this.view.listView.addEntry(packet.getInt((short) 1).intValue(), packet.getByte((short) 2).byteValue(), packet.getString((short) 3), packet.getString((short) 4));
              if (this.worker.currentTab == 1)
              {
                this.view.repaint(2);
                break;
              }

              if (!((TabState) this.worker.tabs.elementAt(1)).isLoaded())
              {
                ((TabState) this.worker.tabs.elementAt(1)).setLoaded(true);
                this.view.rebuild();
              }
            }
            break;
          case 423:
            this.contactList.renameGroup(packet.getInt((short) 1) != null ? packet.getInt((short) 1).intValue() : -1, packet.getString((short) 2) != null ? packet.getString((short) 2) : "");
            if (packet.getString((short) 3) != null && DeviceInfo2.getRecordString(1) != null)
            {
              DeviceInfo2.setSavedSetting(Integer.parseInt(DeviceInfo2.getRecordString(1)), packet.getLong((short) 3).longValue());
            }
            if (this.worker.currentTab == 0)
            {
              this.view.repaint(2);
            }
            break;
          case 500:
            // Incoming type 500: modes 2 and 3 in element 3 take the call with element 4, and a
            // present element 9 passes 4 instead of 1. All other modes pass the id from element 5,
            // or -1.
            if (packet.getByte((short) 3).byteValue() != 3 && packet.getByte((short) 3).byteValue() != 2)
            {
              this.worker.showResult(1, packet.getInt((short) 5) != null ? packet.getInt((short) 5).intValue() : -1, packet.getString((short) 8), packet.getByte((short) 1).byteValue(), packet.getString((short) 2), packet.getString((short) 2), packet.getByte((short) 3).byteValue(), null, packet.getString((short) 11), packet.getShort((short) 6).shortValue());
            }
            else
            {
              this.worker.showResult(packet.getByte((short) 9) != null ? 4 : 1, -1, packet.getString((short) 8), packet.getByte((short) 1).byteValue(), null, packet.getString((short) 2), packet.getByte((short) 3).byteValue(), packet.getString((short) 4), packet.getString((short) 11), packet.getShort((short) 6).shortValue());
            }
            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 502:
            this.view.handlePacket(packet);
            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 503:
            DeviceInfo2.avatarSize = packet.getInt((short) 1);

            if (DeviceInfo2.state == 10)
            {
              this.view.repaint(2);
            }
            break;
          case 603:
            if (packet.getString((short) 1) != null)
            {
              DeviceInfo2.statusMessage = packet.getString((short) 1).toString();
            }
            if (packet.getString((short) 2) != null)
            {
              DeviceInfo2.statusDetail = packet.getString((short) 2).toString();
            }
            if (this.worker.currentTab == 0)
            {
              this.view.repaint(2);
            }
            break;
          case 701:
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
            {
              DeviceInfo2.listLoading = false;

              // Adds an item labelled with element 1 and the counts in elements 4 and 3. For
              // example, 3 and 10 give "(3/10)".
              this.view.network.addItem(1, packet.getString((short) 1), "(" + packet.getInt((short) 4) + "/" + packet.getInt((short) 3) + ")");
            }
            break;
          case 702:
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
            {
              this.view.clearStatus();
              if (this.view.network.connected)
              {
                this.view.network.addItem(3, StringTable.get(193), null);
                this.view.network.addItem(3, StringTable.get(259), null);
                this.view.network.addItem(3, StringTable.get(85), null);
              }
              else
              {
                // When not connected and the list holds only one item, it is replaced with a
                // single fixed item and handling ends early with its own release.
                if (this.view.network.items != null && this.view.network.items.size() == 1)
                {
                  this.view.network.items.removeAllElements();
                  this.view.network.addItem(2, StringTable.get(207), null);

                  this.view.network.selected = 0;
                  this.view.network.layout();
                  this.view.network.render();

                  DeviceInfo2.state = 55;
                  DeviceInfo2.listLoading = true;
                  this.replyReceived = true;
                  this.notify();
                  this.view.repaint(Integer.MAX_VALUE);
                  break;
                }
                TextItem header;
                if (this.view.network.items != null && this.view.network.items.size() > 0 && (header = (TextItem) this.view.network.items.elementAt(0)).type == 2)
                {
                  // The header shows the quota as the current count over the limit in element 1.
                  // For example, quota 2 with a limit of 5 appends "2/5". Item 205 appears only
                  // while the quota is below the limit, and item 229 once it is at least 1.
                  header.text = String.valueOf(header.text) + " " + StringTable.get(222) + DeviceInfo2.quota + "/" + packet.getByte((short) 1).byteValue();
                }

                if (DeviceInfo2.quota < packet.getByte((short) 1).byteValue())
                {
                  this.view.network.addItem(3, StringTable.get(205), null);
                }

                if (DeviceInfo2.quota >= 1)
                {
                  this.view.network.addItem(3, StringTable.get(229), null);
                }
              }

              this.view.network.selected = 0;
              this.view.network.layout();
              this.view.network.render();
              if (this.worker.currentTab == 2)
              {
                DeviceInfo2.state = 55;
                DeviceInfo2.listLoading = true;
              }
              this.replyReceived = true;
              this.notify();
              this.view.repaint(Integer.MAX_VALUE);
            }
            break;
          case 708:
          case 755:
          {
            this.view.clearStatus();
            boolean selectable = true;
            EntryList entries = new EntryList(44, StringTable.get(317));
            Vector ownerNames = new Vector<>();
            int ownerEnd;
            // Elements 3, 4 and 2 are lists of names, each name ending with ';'. For example,
            // "a;b;" yields a and b. The last name must also end with ';', or indexOf returns -1
            // and substring throws.
            for (int start = 0; packet.getString((short) 3) != null && start < packet.getString((short) 3).length(); start = ownerEnd + 1)
            {
              ownerEnd = packet.getString((short) 3).indexOf(";", start);
              ownerNames.addElement(packet.getString((short) 3).substring(start, ownerEnd));
            }
            Vector moderatorNames = new Vector<>();
            int moderatorEnd;
            for (int start = 0; packet.getString((short) 4) != null && start < packet.getString((short) 4).length(); start = moderatorEnd + 1)
            {
              moderatorEnd = packet.getString((short) 4).indexOf(";", start);
              moderatorNames.addElement(packet.getString((short) 4).substring(start, moderatorEnd));
            }
            if (DeviceInfo2.stage == 44)
            {
              selectable = false;
            }
            int nameEnd;
            for (int start = 0; packet.getString((short) 2) != null && start < packet.getString((short) 2).length(); start = nameEnd + 1)
            {
              nameEnd = packet.getString((short) 2).indexOf(";", start);
              String name = packet.getString((short) 2).substring(start, nameEnd);
              // Each member starts with role 3 and icon 74. A moderator match changes this to 2
              // and 73, and the owner check runs afterwards, so a name in both lists ends as owner
              // with 1 and 72.
              entries.addEntry(74, name, (byte) 1, null, 3, selectable, null);
              for (int match = 0; match < moderatorNames.size(); ++match)
              {
                if (name.equals(moderatorNames.elementAt(match).toString()))
                {
                  entries.updateEntry(entries.count() - 1, 73, name, (byte) 1, null, 2, null, selectable);

                  break;
                }
              }
              for (int match = 0; match < ownerNames.size(); ++match)
              {
                if (name.equals(ownerNames.elementAt(match).toString()))
                {
                  entries.updateEntry(entries.count() - 1, 72, name, (byte) 1, null, 1, null, selectable);

                  break;
                }
              }
            }
            entries.finish();
            // An empty member list shows alert 210 instead of adding the list to pendingItems.
            if (entries.count() > 0)
            {
              this.view.pendingItems.addElement(entries);
            }
            else
            {
              this.view.showAlert(StringTable.get(210), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 2);
            }
            this.replyReceived = true;
            this.notify();
            this.view.repaint(Integer.MAX_VALUE);
            break;
          }
          case 750:
            if (request != null)
            {
              // A matching reply to a 751 opens the chat without element 2 and releases run(). Any
              // other 750 opens it with element 2.
              if (request.type == 751 && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
              {
                this.view.clearStatus();
                this.worker.openChat(packet.getString((short) 1), null);
                this.replyReceived = true;
                this.notify();
              }
              else
              {
                this.worker.openChat(packet.getString((short) 1), packet.getString((short) 2));
              }
            }
            else
            {
              this.worker.openChat(packet.getString((short) 1), packet.getString((short) 2));
            }
            this.view.updateScreen();
            break;
          case 804:
            DeviceInfo2.photoUrl = packet.getString((short) 1);
            // A non-null element 2 shows it as an alert with target 28. Otherwise the photo URL
            // goes to the status line.
            if (packet.getString((short) 2) != null)
            {
              this.view.showAlert(packet.getString((short) 2), 28, StringTable.get(71), DeviceInfo2.state, 3);
            }
            else
            {
              this.view.showStatus(DeviceInfo2.photoUrl);
            }
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
            {
              this.view.clearStatus();
              this.replyReceived = true;
              this.notify();
            }

            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 806:
            this.view.pendingItems.removeAllElements();
            // Pending items are discarded before the share screen is shown, and the code in
            // element 2 is kept in DeviceInfo2.shareCode.
            this.view.screen = new ScreenMessage(StringTable.get(23), 53, packet.getString((short) 1));
            DeviceInfo2.shareCode = packet.getString((short) 2);

            DeviceInfo2.state = 53;
            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 902:
            DeviceInfo2.noticeText = packet.getString((short) 1);

            this.view.repaint(2);
            break;
          case 906:
            if (request != null && (packet.getRequestId() == request.getRequestId() || packet.getRequestId() <= 0))
            {
              this.view.clearStatus();
              // The reply is kept in view.pendingRequest, where sendProfileRequest later sends it
              // back as a 907. Each step checks its slot's present flag: a missing slot shows
              // state 22, and a present one queues buildPacket's result.
              this.view.pendingRequest = packet;
              if (this.view.step == 85)
              {
                if (!DeviceInfo2.slot1Present)
                {
                  this.view.screen = new ScreenMessage(StringTable.get(196), 22, StringTable.get(195));
                  DeviceInfo2.state = 22;
                  this.view.updateScreen();
                }
                else
                {
                  this.view.pendingItems.addElement(this.view.buildPacket());
                }
              }
              else if (this.view.step == 86)
              {
                if (!DeviceInfo2.slot2Present)
                {
                  this.view.screen = new ScreenMessage(StringTable.get(332), 22, StringTable.get(331));
                  DeviceInfo2.state = 22;
                  this.view.updateScreen();
                }
                else
                {
                  this.view.pendingItems.addElement(this.view.buildPacket());
                }
              }
              else if (this.view.step == 88)
              {
                if (!DeviceInfo2.slot4Present)
                {
                  this.view.screen = new ScreenMessage(StringTable.get(18), 22, StringTable.get(17));
                  DeviceInfo2.state = 22;
                  this.view.updateScreen();
                }
                else
                {
                  this.view.pendingItems.addElement(this.view.buildPacket());
                }
              }
              else if (this.view.step == 87)
              {
                if (!DeviceInfo2.slot3Present)
                {
                  this.view.screen = new ScreenMessage(StringTable.get(137), 22, StringTable.get(136));
                  DeviceInfo2.state = 22;
                  this.view.updateScreen();
                }
                else
                {
                  this.view.pendingItems.addElement(this.view.buildPacket());
                }
              }
              this.replyReceived = true;
              this.notify();
              this.view.repaint(Integer.MAX_VALUE);
            }
            break;
          case 911:
          {
            // Element 1 picks one of the eleven group vectors that the 203 handler empties. Other
            // values drop the entry.
            int group = packet.getInt((short) 1);
            ContactEntry entry = new ContactEntry(-1, packet.getString((short) 3).toString(), (byte) 1, null, packet.getInt((short) 2).intValue(), packet.getString((short) 4).toString(), false);

            switch (group)
            {
              case 1:
                DeviceInfo2.group1.addElement(entry);
                break;
              case 2:
                DeviceInfo2.group2.addElement(entry);
                break;
              case 3:
                DeviceInfo2.group3.addElement(entry);
                break;
              case 4:
                DeviceInfo2.group4.addElement(entry);
                break;
              case 5:
                DeviceInfo2.group5.addElement(entry);
                break;
              case 6:
                DeviceInfo2.group6.addElement(entry);
                break;
              case 7:
                DeviceInfo2.group7.addElement(entry);
                break;
              case 8:
                DeviceInfo2.group8.addElement(entry);
                break;
              case 9:
                DeviceInfo2.group9.addElement(entry);
                break;
              case 10:
                DeviceInfo2.group10.addElement(entry);
                break;
              case 11:
                DeviceInfo2.group11.addElement(entry);
                break;
              default:
                break;
            }
            break;
          }
          case 914:
            synchronized (ImageCache.lock)
            {
              // Storing the image and repainting happen under ImageCache.lock, the same lock the
              // 913 error handler takes.
              ImageCache.store(packet.getString((short) 1), packet.getString((short) 2), packet.getString((short) 3), packet.getBytes((short) 4));
              this.view.repaintAll();
            }
            this.replyReceived = true;
            this.notify();
            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 915:
            ImageCache.flush();
            break;
          case 916:
            DeviceInfo2.storeValue(packet.getString((short) 1), packet.getString((short) 2));
            break;
          case 918:
            this.view.showRequest(packet.getString((short) 1).toString(), null, packet.getByte((short) 2).byteValue() == 1);
            break;
          case 920:
            // Command codes: 1 closes dispatcher tab 0, 2 reloads settings and clears caches, 3
            // flushes images, 4 switches to en-US and sends a 300, and 5 refreshes and reloads the
            // screen.
            switch (packet.getInt((short) 1))
            {
              case 1:
                this.view.dispatcher.closeTab(0);
                break;
              case 2:
                DeviceInfo2.settingsPacket = DeviceInfo2.loadSettings(true);
                StringTable.reload();
                ContactList.clear();
                unnamed.MessageWorker.clearCache();
                DeviceInfo2.cachedData.clear();
                break;
              case 3:
                ImageCache.flush();
                break;
              case 4:
                DeviceInfo2.languageCode = "en-US";
                DeviceInfo2.languageData = DeviceInfo2.loadLanguage("en-US");
                DeviceInfo2.saveLanguage(DeviceInfo2.languageCode);
                this.view.updateScreen();
                this.view.refreshList();
                this.view.showMessage(StringTable.get(172));
                // A success reply to this 300 enters the logout-and-relogin path at the top of
                // this method.
                this.sendEmpty((short) 300);
                break;
              case 5:
                this.view.updateScreen();
                this.view.refreshList();
                this.view.reloadScreen();
                break;
              default:
                break;
            }
            this.view.repaint(Integer.MAX_VALUE);
            break;
          case 1000:
          {
            // The settings packet is persisted first. It is then swapped in under settingsLock,
            // together with the caches that depend on it.
            DeviceInfo2.saveSettingsPacket(packet);
            unnamed.Packet settings = packet;
            synchronized (DeviceInfo2.settingsLock)
            {
              DeviceInfo2.settingsPacket = settings;
              StringTable.reload();
              ContactList.clear();
              unnamed.MessageWorker.clearCache();
              DeviceInfo2.cachedData.clear();
            }
            this.view.repaint(Integer.MAX_VALUE);
            break;
          }
          default:
            break;
        }
      }
    }
    else if (request != null)
    {
      this.view.clearStatus();

      // Reached only when the transport returned no reply array for a pending request. The alert
      // uses kind 21.
      this.view.showAlert(StringTable.get(261) + StringTable.get(310), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 21);
    }
  }

  /**
   * Called when processPackets throws. States 49 and 15 get a short message; other states also
   * show the text passed in. It then closes any socket, logs out if needed, restarts the view and
   * resets the connect counter.
   */
  public final void reportError(String message)
  {
    this.view.clearStatus();
    if (DeviceInfo2.state != 49 && DeviceInfo2.state != 15)
    {
      this.view.showAlert(StringTable.get(309) + StringTable.get(262) + message, DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 2);
    }
    else
    {
      this.view.showAlert(StringTable.get(261), DeviceInfo2.stage, StringTable.get(113), DeviceInfo2.state, 2);
    }

    if (this.session != null)
    {
      this.session.disconnect();
      this.session = null;
      ConnectionState2.state = DeviceInfo2.getSetting(10);
    }
    if (authenticated)
    {
      this.sessionStarted = false;
      authenticated = false;

      this.resetSession();
    }
    this.view.restart();

    connectAttempt = 1;

    this.view.repaint(Integer.MAX_VALUE);
  }

  /**
   * Gives the view new instances of its worker, list panel, image cache and network list, and
   * clears savedPacket. It then returns to the login screen, state 15, prefilled only when setting
   * 1 is 1. It holds this object's monitor, which callers in processPackets already own.
   */
  private void resetSession()
  {
    synchronized (this)
    {
      ContactList.clearState();

      this.view.dispatcher = new unnamed.MessageWorker(this.view, this.view.screenIndex);
      this.view.dispatcher.start();
      this.view.listView = new unnamed.ListPanel(this.view);

      this.view.imageCache = new ImageCache(this.view);
      this.view.imageCache.start();

      this.view.network = new NetworkView();
      savedPacket = null;

      this.view.updateScreen();
      GlobalState.pendingList = new Vector<>();

      DeviceInfo2.state = 15;
      this.view.screen = new ScreenMessage(StringTable.get(173), DeviceInfo2.state, null);
      loadCredentials();
      this.view.screen.setLogin(DeviceInfo2.getSetting(1) == 1 ? credentials[0] : null, DeviceInfo2.getSetting(1) == 1 ? credentials[1] : null);
    }
  }

  /**
   * True only when the head of the queue is a 999 query. The type argument plays no part in the
   * result.
   */
  public final boolean hasPendingLogin(short type)
  {
    synchronized (this.messageQueue)
    {
      Enumeration queued;
      if ((queued = this.messageQueue.elements()).hasMoreElements() && ((unnamed.Packet) queued.nextElement()).type == 999)
      {
        return true;
      }
      return false;
    }
  }

  public final void run()
  {
    // Source of request ids. It increments once per send cycle, not on idle waits.
    short counter = 0;
    long lastSent = 0L;

    while (true)
    {
      unnamed.Packet[] responses = null;
      // Four of the five waitingSession and retryActive timers share DeviceInfo2.waitStart. A
      // session wait running longer than 5 seconds returns to state 10 with pendingUser cleared.
      if (DeviceInfo2.waitingSession)
      {
        if (DeviceInfo2.waitStart == 0L)
        {
          DeviceInfo2.waitStart = System.currentTimeMillis();
        }
        else if (System.currentTimeMillis() - DeviceInfo2.waitStart > 5000L)
        {
          DeviceInfo2.state = 10;
          DeviceInfo2.pendingUser = null;
          DeviceInfo2.stage = 0;
          this.view.setState(3);
          DeviceInfo2.waitingSession = false;
          this.view.refreshList();
          this.view.reset();
          this.view.repaint(Integer.MAX_VALUE);
        }
      }
      if (DeviceInfo2.retryActive)
      {
        if (DeviceInfo2.waitStart == 0L)
        {
          DeviceInfo2.waitStart = System.currentTimeMillis();
        }
        else if (System.currentTimeMillis() - DeviceInfo2.waitStart > DeviceInfo2.retryDelay * 1000)
        {
          DeviceInfo2.retryActive = false;
          if (DeviceInfo2.logEntries.size() > 0)
          {
            DeviceInfo2.logEntries.removeElementAt(0);
          }
          this.view.repaint(Integer.MAX_VALUE);
        }
      }
      synchronized (this.messageQueue)
      {
        if (this.messageQueue.isEmpty())
        {
          // With nothing queued, a keep-alive is only sent once the idle interval has passed
          if (!this.sessionStarted || System.currentTimeMillis() - lastSent <= (ConnectionState2.state == ConnectionState2.OFFLINE ? 5000 : 60000))
          {
            try
            {
              // The one-second wait makes the timers above run at least once a second. enqueue's
              // notify ends the wait sooner, and continue skips the counter increment.
              this.messageQueue.wait(1000L);
            }
            catch (Exception ignored)
            {
            }
            continue;
          }
          if (ConnectionState2.state == ConnectionState2.OFFLINE)
          {
            // An offline idle cycle sends a null request, so the transport polls with no payload.
            this.currentPacket = null;
          }
          else if (ConnectionState2.state == ConnectionState2.CONNECTED)
          {
            this.currentPacket = new unnamed.Packet((short) 2);

            // Maps the counter to ids from 1 upward. For example, counter 0 gives id 1 and counter
            // 32766 gives 32767.
            this.currentPacket.setRequestId((short) (counter % 32767 + 1));
          }
        }
        else
        {
          this.currentPacket = (unnamed.Packet) this.messageQueue.firstElement();

          this.currentPacket.setRequestId((short) (counter % 32767 + 1));
          // The head is removed inside the same lock that enqueue uses, so packets leave in the
          // order they were queued.
          this.messageQueue.removeElementAt(0);
        }
      }
      this.replyReceived = false;
      try
      {
        // In state 13 a failed connect throws at once. Otherwise the retry loop waits retryWait
        // seconds before each of up to retriesLeft attempts, and a success sets retriesLeft back
        // to 3. For example, 3 retries of 10 seconds each wait up to 30 seconds.
        if (!this.connectWithFallback())
        {
          if (DeviceInfo2.state == 13)
          {
            throw new Exception(StringTable.get(264));
          }
          for (; DeviceInfo2.retriesLeft > 0; --DeviceInfo2.retriesLeft)
          {
            try
            {
              synchronized (this.messageQueue)
              {
                this.messageQueue.wait(DeviceInfo2.retryWait * 1000);
              }
            }
            catch (Exception ignored)
            {
            }
            if (this.connectWithFallback())
            {
              DeviceInfo2.retriesLeft = 3;

              break;
            }
          }
          if (DeviceInfo2.retriesLeft == 0)
          {
            throw new Exception(StringTable.get(265));
          }
        }
        // Holds this object's monitor, the same one that processPackets and wakeUp use. The wait
        // below releases it, so a call from another thread can deliver the reply.
        synchronized (this)
        {
          if (this.currentPacket != null && this.currentPacket.type == 999)
          {
            responses = this.session.fetchImage(this.currentPacket);
          }
          else
          {
            responses = this.session.send(this.currentPacket);
          }

          // 998 and 999 traffic does not reset the keep-alive timer, so keep-alives stay on
          // schedule around those requests.
          if (this.currentPacket == null || (this.currentPacket.type != 999 && this.currentPacket.type != 998))
          {
            lastSent = System.currentTimeMillis();
          }

          if (ConnectionState2.state == ConnectionState2.CONNECTED && responses == null)
          {
            try
            {
              // In connected mode replies arrive apart from send. A full list request (400) gets
              // 90 seconds and any other request 60.
              if (this.currentPacket.type == 400)
              {
                this.wait(90000L);
              }
              else
              {
                this.wait(60000L);
              }
            }
            catch (Exception ignored)
            {
            }
            if (!this.replyReceived)
            {
              // A missing reply normally becomes a 301 carrying the packet type and handled as a
              // logout. In states 49 and 54 the socket is dropped and the packet requeued at the
              // end of the queue, raising connectAttempt to 2 and then to 3. At 3, the next
              // connect switches to OFFLINE.
              if (DeviceInfo2.state != 49 && DeviceInfo2.state != 54)
              {
                unnamed.Packet timeout;
                (timeout = new unnamed.Packet((short) 301)).add(new PacketElement((short) 1, StringTable.get(263) + this.currentPacket.type));
                try
                {
                  this.processPackets(new unnamed.Packet[]
                          {
                                  timeout
                          });
                }
                catch (Exception error)
                {
                  this.reportError(error.getMessage());
                }
              }
              else
              {
                if (connectAttempt == 1)
                {
                  this.session.disconnect();
                  this.session = null;
                  connectAttempt = 2;
                  this.enqueue(this.currentPacket);
                }
                else if (connectAttempt == 2)
                {
                  this.session.disconnect();
                  this.session = null;
                  connectAttempt = 3;
                  this.enqueue(this.currentPacket);
                }
                this.replyReceived = true;
                this.notify();
              }
            }
          }
          else if (ConnectionState2.state != ConnectionState2.OFFLINE && this.currentPacket.type != 999 && this.currentPacket.type != 998)
          {
            // Reached when the packet is not 998 or 999, the mode is not offline, and the wait
            // branch did not apply. Logged-in sessions get a 301. State 13 gets a 301 with message
            // 264. Other unauthenticated states retry with the connect counter.
            if (authenticated)
            {
              unnamed.Packet timeout;
              (timeout = new unnamed.Packet((short) 301)).add(new PacketElement((short) 1, StringTable.get(263) + this.currentPacket.type));
              try
              {
                this.processPackets(new unnamed.Packet[]
                        {
                                timeout
                        });
              }
              catch (Exception error)
              {
                this.reportError(error.getMessage());
              }
            }
            else if (DeviceInfo2.state != 13)
            {
              if (connectAttempt == 1)
              {
                this.session.disconnect();
                this.session = null;
                connectAttempt = 2;
                this.enqueue(this.currentPacket);
              }
              else if ((DeviceInfo2.state == 49 || DeviceInfo2.state == 54) && connectAttempt == 2)
              {
                this.session.disconnect();
                this.session = null;
                connectAttempt = 3;
                this.enqueue(this.currentPacket);
              }
              this.replyReceived = true;
              this.notify();
            }
            else
            {
              unnamed.Packet timeout;
              (timeout = new unnamed.Packet((short) 301)).add(new PacketElement((short) 1, StringTable.get(264) + this.currentPacket.type));
              try
              {
                this.processPackets(new unnamed.Packet[]
                        {
                                timeout
                        });
              }
              catch (Exception error)
              {
                this.reportError(error.getMessage());
              }
            }
          }
          else
          {
            // Offline replies, and 998 and 999 replies, are handled directly. An exception thrown
            // while handling them goes to reportError.
            try
            {
              this.processPackets(responses);
            }
            catch (Exception error)
            {
              this.reportError(error.getMessage());
            }
          }
        }
      }
      catch (Exception e)
      {
        unnamed.Packet failure;

        (failure = new unnamed.Packet((short) 0)).add(new PacketElement((short) 2, e.getMessage()));
        try
        {
          this.processPackets(new unnamed.Packet[]
                  {
                          failure
                  });
        }
        catch (Exception nested)
        {
          this.reportError(e.getMessage());
        }
      }
      ++counter;
    }
  }

  // Runs the static initialisation again
  public static void staticClinitSuperClone()
  {
    // Sets the statics back to their declared values. savedPacket is left as it is.
    MultiME.classLoaded("com.quavovia.Roshan.h");
    credentials = new String[2];
    authenticated = false;
    recordStore = null;
    writeStore = null;
    credentialsValid = true;
    recordInput = null;
    recordBuffer = null;
    recordOutput = null;
    pendingEntry = null;
    currentContact = null;
    connectAttempt = 1;
    gatewayUrl = "http://mmsc.relay.example@gateway.chat.example/";
    gatewayHost = "gateway.chat.example";
    gatewayPort = "25";
    retryCount = 0;
  }

  // Clears all static state
  public static void staticSuperCleaningRoutine()
  {
    // Leaves credentials null and connectAttempt at 0. loadCredentials assigns a new array. A
    // connectAttempt of 0 takes connectWithFallback's give-up branch, which sets it to 1 and
    // switches to OFFLINE.
    credentials = null;
    authenticated = false;
    recordStore = null;
    writeStore = null;
    credentialsValid = false;
    recordInput = null;
    recordBuffer = null;
    recordOutput = null;
    pendingEntry = null;
    currentContact = null;
    connectAttempt = 0;
    savedPacket = null;
    gatewayUrl = null;
    gatewayHost = null;
    gatewayPort = null;
    retryCount = 0;
  }
}
