/*
 * Carries packets between the client and a remote gateway, either over one persistent socket or as
 * one HTTP request per packet, as chosen by ConnectionState2.currentMode. The constructor starts
 * this thread, whose run loop waits until connect has opened the socket streams and then reads
 * packets without end, passing each to the ConnectionThread handler. send writes outgoing packets
 * to the socket, or POSTs them to ConnectionThread.gatewayUrl and decodes the reply body into
 * packets; failures come back as a type 0 packet holding an error text rather than as exceptions.
 * It also downloads pages as tag-split word lists and fetches images into packets, and most
 * methods lock this object, which is also the monitor that connect notifies.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

import multime.MultiME;

import unnamed.GlobalState;
import unnamed.PacketElement;

public final class SocketHttpTransport extends Thread {

    /**
     * Appended to the gateway URL for HTTP packets other than types 200, 100, 2 and 904, and sent
     * as the "sid" header on page downloads; staticSuperCleaningRoutine clears it.
     */
    public static String sessionId;

    // Socket transport
    private StreamConnection socket;
    /**
     * A non-null socketInput is what lets run leave its wait loop; disconnect sets both streams
     * and the socket back to null.
     */
    private InputStream socketInput = null;
    private OutputStream socketOutput = null;
    // Handlers
    private ConnectionThread handler;
    // Gateway HTTP request
    private ByteArrayOutputStream httpResponseBuffer = null;
    /**
     * The HTTP fields are reset at the start of each HTTP send, so the finally block closes only
     * what that call opened.
     */
    private HttpConnection httpConnection = null;
    private InputStream httpInput = null;
    private OutputStream httpOutput = null;
    // Page download
    private ByteArrayOutputStream pageBuffer = null;
    private ByteArrayInputStream pageInput = null;
    private HttpConnection pageConnection = null;
    private OutputStream pageOutput = null;
    /**
     * The page fields follow the same pattern for httpGetLines: reset on entry, closed in its
     * finally block.
     */
    private InputStream pageStream = null;
    // Media download
    private ByteArrayOutputStream mediaBuffer = null;
    private HttpConnection mediaConnection = null;
    private InputStream mediaInput = null;
    // Message containers
    private byte[] requestBody = null;
    private unnamed.Packet mediaPacket = null;
    private StringBuffer lineBuffer = null;
    /**
     * Rebuilt by every readTagLines call, so the field only ever holds the most recent result.
     */
    private Vector lines = null;

    private unnamed.Packet incomingPacket = null;
    /**
     * socketTimer limits connect to 30000 ms and writeTimer limits login-type socket sends to 60000
     * ms; both run a ConnectionTimeoutTask given this transport.
     */
    private Timer socketTimer = null;
    private Timer writeTimer = null;

    static {
        MultiME.classLoaded("com.quavovia.Roshan.k");
    }

    /**
     * The thread starts inside the constructor and run reads the mode only once, so
     * ConnectionState2.currentMode must already be set before this is built.
     */
    public SocketHttpTransport(ConnectionThread serviceHandler) {
        handler = serviceHandler;
        this.start();
    }

    /**
     * True only in socket mode while a socket object is held; it does not test whether the stream
     * still works.
     */
    public synchronized boolean isConnected() {
        if (ConnectionState2.currentMode == ConnectionState2.socketMode)
            if (socket != null)
                return true;
        return false;
    }

    /**
     * Returns reply packets, null when nothing is to be reported, or a single type 0 packet whose
     * element 2 carries the error text.
     */
    public synchronized unnamed.Packet[] send(unnamed.Packet packet) {

        if (packet != null) {
            // Type 998 is handled locally: the page lines are stored in GlobalState.pageLines and
            // a bare type 1 packet is returned, with no gateway traffic.
            if (packet.messageType == 998) {
                // Download lines-based attachment
                GlobalState.pageLines = httpGetLines(packet.getString((short) 1), packet.getString((short) 2));
                return new unnamed.Packet[]{new unnamed.Packet((short) 1)};
            }
        }

        // Besides HTTP mode, a type 903 packet whose byte element 2 equals 3 also goes by HTTP,
        // even in socket mode.
        if (ConnectionState2.currentMode == ConnectionState2.httpMode || (packet.messageType == 903 && ((packet.getByte((short) 2)).byteValue() == 3))) {
            // HTTP-mode outgoing packet
            httpResponseBuffer = null;
            httpConnection = null;
            httpInput = null;
            httpOutput = null;

            try {
                // Connect to HTTP gateway
                if (packet != null && packet.messageType == 200) {
                    httpConnection = (HttpConnection) Connector.open(ConnectionThread.gatewayUrl, Connector.READ_WRITE);
                } else if (packet != null && packet.messageType == 100) {
                    httpConnection = (HttpConnection) Connector.open(ConnectionThread.gatewayUrl, Connector.READ_WRITE);
                } else if (packet != null && packet.messageType == 2) {
                    httpConnection = (HttpConnection) Connector.open(ConnectionThread.gatewayUrl, Connector.READ_WRITE);
                } else if (packet != null && packet.messageType == 904) {
                    httpConnection = (HttpConnection) Connector.open(ConnectionThread.gatewayUrl, Connector.READ_WRITE);
                } else {
                    if (packet != null && packet.messageType == 200) {
                        sessionId = null;
                    }
                    // Connect to HTTP gateway with the session id appended
                    httpConnection = (HttpConnection) Connector.open(new StringBuffer().append(ConnectionThread.gatewayUrl).append(sessionId).toString(), Connector.READ_WRITE);
                }
                // GET the packet if a no-data request
                if (packet == null) {
                    // With no packet the request is a GET; the output stream is only opened and
                    // flushed, so no body is sent.
                    httpConnection.setRequestMethod(HttpConnection.GET);
                    httpOutput = ((OutputConnection) httpConnection).openOutputStream();
                    httpOutput.flush();
                // POST the packet if packet has data
                } else {
                    httpConnection.setRequestProperty("Content-Type", "image/gif");
                    httpConnection.setRequestMethod(HttpConnection.POST);
                    // Write packet object data
                    requestBody = packet.toBytes();
                    httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
                    httpOutput = ((OutputConnection) httpConnection).openOutputStream();
                    httpOutput.write(requestBody);
                }
                // Sent, check for binary response
                if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                    String length = httpConnection.getHeaderField("Content-Length");
                    // A missing or "0" Content-Length returns null, meaning no reply packets.
                    if (length == null || length.equals("0")) {
                        return null;
                    }
                    // Save response data
                    httpInput = ((InputConnection) httpConnection).openInputStream();
                    httpResponseBuffer = new ByteArrayOutputStream();
                    int c;
                    // The body is copied byte by byte until -1, and fromBytes may yield several
                    // packets from one body.
                    while ((c = httpInput.read()) != -1) {
                        httpResponseBuffer.write(c);
                    }
                    return unnamed.Packet.fromBytes(httpResponseBuffer.toByteArray());
                }
                throw new Exception(new StringBuffer().append("Response Code: ").append(httpConnection.getResponseCode()).toString());
            } catch (ConnectionNotFoundException cnException) {
                unnamed.Packet[] packetData = new unnamed.Packet[1];
                unnamed.Packet outPacket = new unnamed.Packet((short) 0);
                outPacket.addElement(new PacketElement((short) 2, StringTable.get(261)));
                packetData[0] = outPacket;
                return packetData;
            } catch (Exception ex) {
                unnamed.Packet[] packetData = new unnamed.Packet[1];
                unnamed.Packet outPacket = new unnamed.Packet((short) 0);
                outPacket.addElement(new PacketElement((short) 2, new StringBuffer().append(StringTable.get(261)).append(" :").append(ex.getMessage()).toString()));
                packetData[0] = outPacket;
                return packetData;
            } finally {
                // The finally block also runs after each return; every close has its own try, so
                // one failing close does not skip the others.
                try {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                } catch (Exception exception) {
                }
                try {
                    if (httpInput != null) {
                        httpInput.close();
                    }
                } catch (Exception exception) {
                }
                try {
                    if (httpResponseBuffer != null) {
                        httpResponseBuffer.close();
                    }
                } catch (Exception exception) {
                }
                try {
                    if (httpOutput != null) {
                        httpOutput.close();
                    }
                } catch (Exception exception) {
                }
            }
        }
        // Socket-mode outgoing packet
        if (ConnectionState2.currentMode == ConnectionState2.socketMode) {
            try {
                // Guard this send with a timeout
                if (packet.messageType == 200 || (packet.messageType == 2 && !ConnectionThread.authenticated)) {
                    if (writeTimer != null) {
                        writeTimer.cancel();
                        writeTimer = null;
                    }
                    writeTimer = new Timer();
                    writeTimer.schedule(new ConnectionTimeoutTask(this), 60000L);
                }
                // If connect has not run, socketOutput is null and the write throws, which the
                // catch turns into the error packet.
                OutputStream out = socketOutput;
                out.write(packet.toBytes());
                out.flush();
                // Cancelling on success keeps the timeout task from firing after the write has
                // completed.
                if (packet.messageType == 200 || (packet.messageType == 2 && !ConnectionThread.authenticated)) {
                    writeTimer.cancel();
                    writeTimer = null;
                }
            } catch (Exception e) {
                // The same condition cancels the timer on failure before the error packet is
                // built.
                if (packet.messageType == 200 || (packet.messageType == 2 && !ConnectionThread.authenticated)) {
                    writeTimer.cancel();
                    writeTimer = null;
                }
                // Report the failure as an error packet
                unnamed.Packet outPacket = new unnamed.Packet((short) 0);
                outPacket.addElement(new PacketElement((short) 2, StringTable.get(261)));
                unnamed.Packet[] packetData = new unnamed.Packet[1];
                packetData[0] = outPacket;
                return packetData;
            }
        }
        // Null here means the packet was written; any replies arrive later through the run loop.
        return null;
    }

    // Open the socket connection to the gateway
    public synchronized void connect(String serverName, String port) {
        // The timer is armed before Connector.open, because open is called with its timeouts flag
        // false and could block indefinitely.
        try {
            if (socketTimer != null) {
                socketTimer.cancel();
                socketTimer = null;
            }
            socketTimer = new Timer();
            socketTimer.schedule(new ConnectionTimeoutTask(this), 30000L);

            socket = (StreamConnection) Connector.open("socket://gateway.example@" + serverName + ":" + port, Connector.READ_WRITE, false);
            socketOutput = socket.openOutputStream();
            socketInput = socket.openInputStream();

            // The gateway host and port are recorded only after both streams have opened.
            ConnectionThread.gatewayHost = serverName;
            ConnectionThread.gatewayPort = port;
            socketTimer.cancel();
            socketTimer = null;
            // Wake the reader thread
            notify();
        } catch (final Exception e) {
            socketTimer.cancel();
            socketTimer = null;
            // The message of the new Exception is e.toString(), so the caller gets a plain
            // Exception, thrown unchecked even though connect declares no throws clause.
            throw rethrow(new Exception(e.toString()));
        }
    }

    // Disconnect
    public synchronized void disconnect() {
        // Closing the input while run is blocked in readFrom makes that read throw; if the client
        // is authenticated, run then delivers a type 301 packet to the handler.
        try {
            if (socketInput != null) {
                socketInput.close();
            }
        } catch (Exception exception) {
        }
        try {
            if (socketOutput != null) {
                socketOutput.close();
            }
        } catch (Exception exception) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception exception) {
        }
        // Nulling socketInput sends run back to waiting, and nulling socket makes isConnected
        // return false.
        socketInput = null;
        socketOutput = null;
        socket = null;
    }

    public void run() {
        // The mode is checked once, when the thread starts; in any other mode the thread ends and
        // nothing is read from the socket.
        if (ConnectionState2.currentMode == ConnectionState2.socketMode) {
            while (true) {
                if (socketInput != null) {
                    try {
                        // A new Packet for each read means the handler never receives an object
                        // that is later overwritten.
                        incomingPacket = new unnamed.Packet();
                        incomingPacket.readFrom(socketInput);
                    } catch (Exception exception) {
                        // A read failure closes the broken link, so the loop goes back to waiting.
                        // After authentication it becomes a synthetic type 301 packet carrying
                        // StringTable text in element 1; before authentication it is dropped.
                        disconnect();
                        if (ConnectionThread.authenticated) {
                            incomingPacket = new unnamed.Packet((short) 301);
                            incomingPacket.addElement(new PacketElement((short) 1, StringTable.get(263)));
                        }
                        else
                            incomingPacket = null;
                    }
                    if (incomingPacket != null) {
                        try {
                            // Handler exceptions are reported through handleError using their
                            // toString, and the loop keeps reading.
                            handler.handlePackets(new unnamed.Packet[]{incomingPacket});
                        } catch (Exception ex) {
                            handler.handleError(ex.toString());
                        }
                    }
                } else {
                    synchronized (this) {
                        try {
                            // wait releases the lock, so send, connect and disconnect can run
                            // while this thread idles.
                            wait(1000);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    // Download HTTP attachment and break up into lines vector
    private synchronized Vector httpGetLines(String address, String query) {
        pageBuffer = null;
        pageInput = null;
        pageConnection = null;
        pageOutput = null;
        pageStream = null;
        try {
            pageConnection = (HttpConnection) Connector.open(address, Connector.READ_WRITE);
            // Include standard headers
            pageConnection.setRequestProperty(StringTable.get(181), ConnectionState2.version);
            // The request carries the session id, screen size, version, language and current time
            // in milliseconds as custom headers.
            pageConnection.setRequestProperty("sid", sessionId);
            pageConnection.setRequestProperty("sw", new StringBuffer().append("").append(DeviceInfo2.screenWidth).toString());
            pageConnection.setRequestProperty("sh", new StringBuffer().append("").append(DeviceInfo2.screenHeight).toString());
            pageConnection.setRequestProperty("ver", new StringBuffer().append("").append(ConnectionState2.version).toString());
            pageConnection.setRequestProperty("lang", new StringBuffer().append("").append(DeviceInfo2.language).toString());
            pageConnection.setRequestProperty("epoch", new StringBuffer().append("").append(System.currentTimeMillis()).toString());
            // Set User-Agent header
            if (DeviceInfo2.userAgent != null) {
                pageConnection.setRequestProperty("User-Agent", DeviceInfo2.userAgent);
            }
            // GET the query if query null or POST the query if valid
            if (query == null) {
                pageConnection.setRequestMethod(HttpConnection.GET);
                (pageOutput = ((OutputConnection) pageConnection).openOutputStream()).flush();
            } else {
                pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                pageConnection.setRequestMethod(HttpConnection.POST);
                // Form-urlencoded text is ASCII, so the character count of query equals the number
                // of bytes written.
                pageConnection.setRequestProperty("Content-Length", Integer.toString(query.length()));
                (pageOutput = ((OutputConnection) pageConnection).openOutputStream()).write(query.getBytes());
            }
            // Sent, check the response
            if (pageConnection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception();
            }
            pageStream = ((InputConnection) pageConnection).openInputStream();
            pageBuffer = new ByteArrayOutputStream();
            int c;
            while ((c = pageStream.read()) != -1) {
                pageBuffer.write(c);
            }
            // Received, split the page into words
            pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
            return readTagLines(new InputStreamReader(pageInput));
        } catch (Exception exception) {
            exception.printStackTrace();
            // Fall back to an error page
            query = new StringBuffer().append("<html><head><title>").append(StringTable.get(113)).append("</title></head><body><p>").append(StringTable.get(300)).append("</p></body></html>").toString();
            pageBuffer = new ByteArrayOutputStream();
            try {
                pageBuffer.write(query.getBytes());
            } catch (Exception e) {
            }
            // pageInput is assigned inline so that the finally block closes this stream too.
            return readTagLines((new InputStreamReader(pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size()))));
        } finally {
            try {
                if (pageConnection != null) {
                    pageConnection.close();
                }
            } catch (Exception exception) {
            }
            try {
                if (pageStream != null) {
                    pageStream.close();
                }
            } catch (Exception exception) {
            }
            try {
                if (pageBuffer != null) {
                    pageBuffer.close();
                }
            } catch (Exception exception) {
            }
            try {
                if (pageInput != null) {
                    pageInput.close();
                }
            } catch (Exception exception) {
            }
            try {
                if (pageOutput != null) {
                    pageOutput.close();
                }
            } catch (Exception exception) {
            }
        }
    }

    // Download an image
    public synchronized unnamed.Packet[] fetchImage(unnamed.Packet packet) {
        // The result is always a single type 1 packet; on any failure it simply has no elements.
        mediaPacket = new unnamed.Packet((short) 1);
        mediaBuffer = null;
        mediaConnection = null;
        mediaInput = null;
        try {
            // Get URL
            String url = packet.getString((short) 1);
            // Connect to destination server
            mediaConnection = (HttpConnection) Connector.open(url);
            // Check response code
            if (mediaConnection.getResponseCode() != HttpConnection.HTTP_OK) {
                mediaConnection.close();
                // Nulled after closing so that the finally block does not close the connection a
                // second time.
                mediaConnection = null;
                throw new Exception();
            }
            mediaInput = mediaConnection.openInputStream();
            mediaBuffer = new ByteArrayOutputStream();
            int c;
            while ((c = mediaInput.read()) != -1) {
                mediaBuffer.write(c);
            }
            // Element 1 holds the image type: 1 gif, 2 jpg, 3 other
            mediaPacket.addElement(new PacketElement((short) 1, url.endsWith(".gif") ? 1 : (url.endsWith(".jpg") ? 2 : 3)));
            mediaPacket.addElement(new PacketElement((short) 2, mediaBuffer.toByteArray()));
            return new unnamed.Packet[]{mediaPacket};
        } catch (Exception exception) {
            // Return the media packet but with no data
            return new unnamed.Packet[]{mediaPacket};
        } finally {
            try {
                if (mediaConnection != null) {
                    mediaConnection.close();
                }
            } catch (Exception exception) {
            }
            try {
                if (mediaInput != null) {
                    mediaInput.close();
                }
            } catch (Exception exception) {
            }
            try {
                if (mediaBuffer != null) {
                    mediaBuffer.close();
                }
            } catch (Exception exception) {
            }
        }
    }

    // Returns a single line from stream - empty for a blank line, null at end of stream
    private String readLine(InputStreamReader reader) {
        // For example, "ab\r\n" yields "ab" and a bare "\n" yields "", while a last line without a
        // newline is returned whole and the call after it returns null.
        int c = -1;
        lineBuffer = new StringBuffer();
        try {
            while ((c = reader.read()) != -1) {
                if ((char) c == '\n') {
                    break;
                } else if ((char) c != '\r') {
                    // Strip out \r to allow non-CRLF-compliant servers
                    lineBuffer.append((char) c);
                }
            }
        } catch (Exception exception) {
        }
        if (lineBuffer.length() == 0) {
            // Null for end of stream
            if (c == -1) {
                return null;
            }
            // Or an empty string for a blank line
            return "";
        }
        return lineBuffer.toString();
    }

    /**
     * Breaks the specified line into words. Each word will be split on
     * < and > symbols to better facilitate HTML rendering.
     *
     * @param input The line which will be broken up into words
     * @return the words
     */
    public static Vector splitTags(String input) {

        // Stores the final words to be returned.
        Vector localWords = new Vector();
        // When looking for '<' and '>' symbols, we'll need to add words as we
        // parse and search the line. To make this easier, I'll keep the current
        // word here while parsing the line.
        String otherWord = "";
        // This loop runs at most once because of the break below, and null or blank input returns
        // an empty vector.
        while (input != null) {
            // Trim off space at the edges
            input = input.trim();
            if (input.length() == 0) {
                break;
            }
            // Insert space for later words
            if (otherWord.length() > 0) {
                otherWord += " ";
            }
            // Each pass first cuts at '<' and then at '>'; text before a stray '>' is joined to
            // it, so "x>y" gives "x>" and "y", and an unclosed "<a" ends up as one word.
            do {
                int i;
                // Search for '<' in line
                if ((i = input.indexOf("<")) != -1) {
                    otherWord += input.substring(0, i);
                    // Take next word in the line
                    if (otherWord.length() > 0) {
                        localWords.addElement(otherWord);
                    }
                    otherWord = "<";
                    input = input.substring(i + 1);
                }
                // Search for '>' in line
                if ((i = input.indexOf(">")) != -1) {
                    otherWord += input.substring(0, i + 1);
                    // Take next word in the line.
                    if (otherWord.length() > 0) {
                        localWords.addElement(otherWord);
                    }
                    otherWord = "";
                    input = input.substring(i + 1);
                }
            }// Until all of the '<' and '>' symbols are found
            while (input.indexOf("<") != -1 || input.indexOf(">") != -1);
            // Insert last word (remainder)
            otherWord += input;
            break;
        }

        if (otherWord.length() > 0) {
            localWords.addElement(otherWord);
        }
        return localWords;

    }

    // Returns lines composed of words from stream provider
    private Vector readTagLines(InputStreamReader reader) {
        lines = new Vector();
        String line, currentWord = "";
        while ((line = readLine(reader)) != null) {
            line = line.trim();
            // Ignore blank lines
            if (line.length() == 0) {
                continue;
            }
            // Insert space for later words
            if (currentWord.length() > 0) {
                currentWord += " ";
            }
            do {
                int i;
                // Search for '<' in line
                if ((i = line.indexOf("<")) != -1) {
                    currentWord += line.substring(0, i);
                    // Take next word in the line
                    if (currentWord.length() > 0) {
                        lines.addElement(currentWord);
                    }
                    currentWord = "<";
                    line = line.substring(i+1);
                }
                // Search for '>' in line
                if ((i = line.indexOf(">")) != -1) {
                    currentWord += line.substring(0, i + 1);
                    // Take next word in the line.
                    if (currentWord.length() > 0) {
                        lines.addElement(currentWord);
                    }
                    currentWord = "";
                    line = line.substring(i + 1);
                }
            } while (line.indexOf("<") != -1 || line.indexOf(">") != -1);// Until all of the '<' and '>' symbols are found
            // Insert last word (remainder)
            currentWord += line;
        }
        if (currentWord.length() > 0) {
            lines.addElement(currentWord);
        }
        return lines;
    }

    /**
     * Repeats the registration done in the static initializer, under the same class name.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.quavovia.Roshan.k");
    }

    public static void staticSuperCleaningRoutine() {
        sessionId = null;
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
