/*
 * Carries protocol packets between the app and its gateway, either over a persistent socket or as
 * one HTTP exchange per packet, and also fetches web pages as tag and text tokens and downloads
 * images. The constructor starts the thread, and run() polls until connect() has opened the socket
 * streams; it then reads packets in an endless loop and hands each one to the owning
 * GatewayThread. sendPacket chooses its path from ConnectionState.mode: in HTTP mode it posts the
 * packet bytes and parses the reply, and in socket mode it writes the bytes under a watchdog timer
 * while replies come back through run(). All public entry points except run() are synchronized on
 * the instance, so a send, a connect and a disconnect never overlap one another.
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
import javax.microedition.io.StreamConnection;

import multime.MultiME;

import unnamed.AppState;
import unnamed.Packet3;
import unnamed.PacketField2;

public final class NetworkThread extends Thread {
    
    /**
     * Receives every packet that run() reads, and also gets handler failures as strings.
     */
    private GatewayThread owner;
    
    /**
     * Non-null only between a successful connect() and disconnect(); isConnected() depends on
     * this.
     */
    private StreamConnection socket;
    
    /**
     * run() checks this for null to choose between reading a packet and waiting.
     */
    private InputStream socketIn = null;
    
    private OutputStream socketOut = null; 
    
    /**
     * Shared by all instances; it is appended to mmscUrl for most HTTP packets, sent as the "sid"
     * header on page requests, and cleared by staticSuperCleaningRoutine().
     */
    public static String sessionId = null;
    
    /**
     * The HTTP, form and image resources are kept in fields so that each method's finally block
     * can close whatever that call managed to open; each method resets its own group to null
     * first.
     */
    private ByteArrayOutputStream httpResponseBuf = null;
    
    private HttpConnection httpConn = null;
    
    private InputStream httpIn = null;
    
    private OutputStream httpOut = null;
    
    private ByteArrayOutputStream formResponseBuf = null;
    
    private ByteArrayInputStream formResponseIn = null;
    
    private HttpConnection formConn = null;
    
    private OutputStream formOut = null;
    
    private InputStream formIn = null;
    
    private ByteArrayOutputStream imageBuf = null;
    
    private HttpConnection imageConn = null;
    
    private InputStream imageIn = null;

    private byte[] requestBody = null;
    
    private Packet3 imageResponse = null;
    
    private StringBuffer lineBuf = null;
    
    private Vector textTokens = null;
    
    /**
     * Holds the packet that run() is currently reading or dispatching.
     */
    private Packet3 received = null;
    
    /**
     * Watchdogs around the socket open and around the login-time writes; each one is cancelled
     * once its guarded step ends.
     */
    private Timer connectTimer = null;
    
    private Timer writeTimer = null;

    static {
        MultiME.classLoaded("com.quavovia.Roshan.bi");
    }
    
    /**
     * The thread starts at once, so run() reads ConnectionState.mode at construction time; if the
     * mode is not socket then, run() returns and this instance never reads from the socket.
     */
    public NetworkThread(GatewayThread gt) {
        super();
        owner = gt;
        start();
    }

    /**
     * True only in socket mode, after connect() has stored a socket and before disconnect() clears
     * it.
     */
    public final synchronized boolean isConnected() {
        return ConnectionState.mode == ConnectionState.MODE_SOCKET && socket != null;
    }

    /**
     * Returns the reply packets, or null when there are none to return. Every failure returns a
     * single type-0 packet whose field 2 holds the Strings.get(261) text.
     */
    public final synchronized Packet3[] sendPacket(Packet3 p) {
        
        // Type 998 never reaches the gateway: field 1 is used as a URL and field 2 as form data,
        // the page tokens go into AppState.pageTokens, and a bare type-1 packet is returned.
        if (p != null && p.type == 998) {
            AppState.pageTokens = httpPostTokens(p.getString((short) 1), p.getString((short) 2));
            return new Packet3[] { new Packet3((short) 1) };
        }
        
        // The HTTP path is also taken in socket mode for a type-903 packet whose byte field 2
        // equals 3.
        if ( ConnectionState.mode == ConnectionState.MODE_HTTP ||
            (p.type == 903 && p.getByte((short) 2).byteValue() == 3) ) {

            Packet3 p0;
            
            httpResponseBuf = null;
            httpConn   = null;
            httpIn = null;
            httpOut = null;
            
            try {
                
                int length;
                
                // Types 200, 100, 2 and 904 go to the bare mmscUrl, and every other type gets
                // sessionId concatenated directly onto it with no separator.
                if (p != null && p.type == 200) {
                    httpConn = (HttpConnection) Connector.open(GatewayThread.mmscUrl, Connector.READ_WRITE);
                }
                else if (p != null && p.type == 100) {
                    httpConn = (HttpConnection) Connector.open(GatewayThread.mmscUrl, Connector.READ_WRITE);
                }
                else if (p != null && p.type == 2) {
                    httpConn = (HttpConnection) Connector.open(GatewayThread.mmscUrl, Connector.READ_WRITE);
                }
                else if (p != null && p.type == 904) {
                    httpConn = (HttpConnection) Connector.open(GatewayThread.mmscUrl, Connector.READ_WRITE);
                }
                else {
                    if (p != null && p.type == 200) {
                        sessionId = null;
                    }
                    httpConn = (HttpConnection) Connector.open(GatewayThread.mmscUrl + sessionId, Connector.READ_WRITE);
                }
                
                // A null packet sends a GET with an empty body.
                if (p == null) {
                    httpConn.setRequestMethod(HttpConnection.GET);
                    
                    httpOut = httpConn.openOutputStream();
                    httpOut.flush();
                }
                else {
                    // The body is the serialized packet, and Content-Length is its byte count; for
                    // example, a 42-byte packet sends "42".
                    httpConn.setRequestProperty("Content-Type", "image/gif");
                    httpConn.setRequestMethod(HttpConnection.POST);
                    
                    requestBody = p.toBytes();
                    httpConn.setRequestProperty("Content-Length", Integer.toString(requestBody.length) );
                    
                    httpOut = httpConn.openOutputStream();
                    httpOut.write(requestBody);
                }

                // getResponseCode() completes the exchange; any code other than 200, such as 404,
                // turns into an error packet ending " :Response Code: 404" through the general
                // catch.
                int respCode = httpConn.getResponseCode();
                
                if (respCode != 200) {
                    throw(new Exception("Response Code: " + respCode));
                }
                
                String len;
                
                // The body is read only when a Content-Length header is present and not "0";
                // otherwise the call returns null without touching the input stream.
                if ((len = httpConn.getHeaderField("Content-Length")) != null 
                    && !len.equals("0")) {
                    
                    httpIn = httpConn.openInputStream();
                    httpResponseBuf = new ByteArrayOutputStream();

                    // Bytes are copied one at a time until end of stream, and the whole buffer is
                    // then parsed, possibly into several packets.
                    while ((length = httpIn.read()) != -1) {
                        httpResponseBuf.write(length);
                    }

                    return Packet3.parse(httpResponseBuf.toByteArray());
                }
                else {
                    return null;
                }
            }
            catch (ConnectionNotFoundException cnfe) {
                
                (p0 = new Packet3((short) 0)).addField(new PacketField2((short) 2, Strings.get(261)));
                // An unresolvable URL gives the error text alone, while the general catch below
                // appends " :" and the exception message.
                return new Packet3[] { p0 };
            }
            catch (Exception e) {
                
                (p0 = new Packet3((short) 0)).addField(new PacketField2((short) 2, Strings.get(261) + " :" + e.getMessage()));
                return new Packet3[] { p0 };
            }
            finally {
                // Each close has its own try, so one failing close cannot skip the others; these
                // run after the return value has been computed.
                try {
                    if (httpConn != null) {
                        httpConn.close();
                    }
                }
                catch (Exception e) {
                }
                
                try {
                    if (httpIn != null) {
                        httpIn.close();
                    }
                }
                catch (Exception e) {
                }
                
                try {
                    if (httpResponseBuf != null) {
                        httpResponseBuf.close();
                    }
                }
                catch (Exception e) {
                }
                
                try {
                    if (httpOut != null) {
                        httpOut.close();
                    }
                }
                catch (Exception e) {
                }
            }
        }
        
        if (ConnectionState.mode == ConnectionState.MODE_SOCKET) {
            try {
                
                // Only type 200, and type 2 before login, are guarded: any earlier timer is
                // cancelled, so at most one is ever pending, and a TimeoutTask built with this
                // instance fires if the write has not finished within 60000 ms.
                if (p.type == 200
                    || (p.type == 2 && !GatewayThread.loggedIn)) {

                    if (writeTimer != null) {
                       writeTimer.cancel();
                       writeTimer = null;
                    }
                    
                    writeTimer = new Timer();
                    
                    writeTimer.schedule(new TimeoutTask(this), 60000);
                }
                
                // This only writes; the gateway's replies arrive through run(), so a successful
                // socket send returns null.
                socketOut.write(p.toBytes());
                socketOut.flush();
                
                if (p.type == 200
                    || (p.type == 2 && !GatewayThread.loggedIn)) {
                    writeTimer.cancel();
                    writeTimer = null;
                }

            }
            catch (Exception e) {
                
                // A failed write cancels the watchdog under the same condition and reports the
                // generic error packet.
                if (p.type == 200
                    || (p.type == 2 && !GatewayThread.loggedIn)) {
                    writeTimer.cancel();
                    writeTimer = null;
                }
                
                Packet3 p1;

                (p1 = new Packet3((short) 0)).addField(new PacketField2((short) 2, Strings.get(261)));
                
                return new Packet3[] { p1 };
            }
        }
        // Also reached when the mode is neither HTTP nor socket.
        return null;
    }

    /**
     * Opens the socket under a 30000 ms watchdog and opens both streams. Only after that does it
     * record host and port in GatewayThread, then notify() wakes run() so reading starts without
     * waiting out its 1 s poll.
     */
    public final synchronized void connect(String host, String altPort) {
        
        try {
            
            if (connectTimer != null) {
               connectTimer.cancel();
               connectTimer = null;
            }

            connectTimer = new Timer();
            connectTimer.schedule(new TimeoutTask(this), 30000);
            
            // The host and the alternate port are joined into a socket URL; a failure here still
            // leaves the previous stream fields unchanged.
            socket = (StreamConnection) Connector.open("socket://gateway.example@" + host + ":" + altPort, Connector.READ_WRITE, false);
            
            socketOut = socket.openOutputStream();
            socketIn = socket.openInputStream();
            
            GatewayThread.gatewayHost = host;
            GatewayThread.gatewayPort = altPort;

            connectTimer.cancel();
            connectTimer = null;
            
            notify();
        }
        catch (Exception e) {
            
            connectTimer.cancel();
            connectTimer = null;

            // The failure is rethrown as a plain Exception carrying the original's toString(),
            // even though the method declares no checked exceptions.
            throw sneakyThrow(new Exception(e.toString()));
        }
    }

    /**
     * Closes the input, the output and then the connection, ignoring each failure, and nulls all
     * three so that isConnected() turns false and run() goes back to waiting.
     */
    public final synchronized void disconnect() {
        
        try {
            if (socketIn != null) {
                socketIn.close();
            }
        }
        catch (Exception e) {
        }
        
        try {
            if (socketOut != null) {
                socketOut.close();
            }
        }
        catch (Exception e) {
        }
        
        try {
            if (socket != null) {
                socket.close();
            }
        }
        catch (Exception e) {
        }
        
        socketOut = null;
        socketIn  = null;
        socket    = null;
    }

    /**
     * Runs only if socket mode was set when the thread started; the loop never exits, and each
     * pass blocks in read() until a whole packet arrives or the read fails.
     */
    public final void run() {
        if (ConnectionState.mode == ConnectionState.MODE_SOCKET) {
            while (true) {
                if (socketIn != null) {
                    received = new Packet3();

                    try {
                        received.read(socketIn);
                    }
                    catch (Exception e) {
                        // A failed read closes the broken link, so the loop goes back to waiting.
                        // While logged in it becomes a synthetic type-301 packet whose field 1 is
                        // Strings.get(263), so the handler learns of the loss; before login the
                        // failure is dropped.
                        disconnect();
                        if (GatewayThread.loggedIn) {
                            (received = new Packet3((short) 301)).addField(new PacketField2((short) 1, Strings.get(263)));
                        }
                        else {
                            received = null;
                        }
                    }
                    
                    if (received != null) {
                        try {
                            owner.handleResponses(new Packet3[] { received });
                        }
                        catch (Exception e) {
                            // A handler exception is reported as a string, and the loop goes on
                            // reading.
                            owner.onConnectionError(e.toString());
                        }
                    }
                }
                else {
                    // The wait lasts at most 1 s and ends early when connect() calls notify() on
                    // this same monitor.
                    synchronized (this) {
                        try {
                            wait(1000);
                        }
                        catch (Exception e) {
                        }   
                    }
                }
            }
        }
    }

    /**
     * Fetches a page and returns it as tokens. It never throws and never returns null: any failure
     * yields the tokens of a small built-in error page.
     */
    private synchronized Vector httpPostTokens(String url, String data) {
        
        formResponseBuf = null;
        formResponseIn = null;
        formConn = null;
        formOut = null;
        formIn = null;
        
        try {
            
            formConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            
            // Headers carry the version, the session id, screen width and height, the language and
            // the current time in milliseconds.
            formConn.setRequestProperty(Strings.get(181), ConnectionState.version);
            formConn.setRequestProperty("sid", sessionId);
            formConn.setRequestProperty("sw", DeviceInfo.screenWidth + "");
            formConn.setRequestProperty("sh", DeviceInfo.screenHeight + "");
            formConn.setRequestProperty("ver", ConnectionState.version + "");
            formConn.setRequestProperty("lang", DeviceInfo.language + "");
            formConn.setRequestProperty("epoch", System.currentTimeMillis() + "");
            
            if (DeviceInfo.userAgent != null) {
                formConn.setRequestProperty("User-Agent", DeviceInfo.userAgent);
            }
            
            // A null data argument sends a GET, and anything else is sent as a url-encoded POST
            // whose Content-Length is data.length().
            if (data == null) {
                formConn.setRequestMethod(HttpConnection.GET);
                
                formOut = formConn.openOutputStream();
                formOut.flush();
            }
            else {
                formConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                formConn.setRequestMethod(HttpConnection.POST);
                
                formConn.setRequestProperty("Content-Length", Integer.toString(data.length()) );
                
                formOut = formConn.openOutputStream();
                formOut.write(data.getBytes());
            }
            
            // Any code other than 200 goes to the fallback page below.
            if (formConn.getResponseCode() != 200) {
                throw(new Exception());
            }
            
            formIn = formConn.openInputStream();
            formResponseBuf = new ByteArrayOutputStream();  

            int length;
            while ((length = formIn.read()) != -1) {
                formResponseBuf.write(length);
            }
            
            // The whole response is buffered before tokenizing, and the reader uses the platform
            // default encoding.
            formResponseIn = new ByteArrayInputStream(formResponseBuf.toByteArray(), 0, formResponseBuf.size());
            
            return readTokens(new InputStreamReader(formResponseIn));
        }
        catch (Exception e) {
            e.printStackTrace();

            // The fallback page uses Strings.get(113) as its title and Strings.get(300) as its
            // body text, and goes through the same tokenizer as a real page.
            String html = "<html><head><title>" + Strings.get(113) + "</title></head><body><p>" + Strings.get(300) + "</p></body></html>";
            
            formResponseBuf = new ByteArrayOutputStream();
            
            try {
                formResponseBuf.write(html.getBytes());
            }
            catch (Exception x) {
            }
            
            formResponseIn = new ByteArrayInputStream(formResponseBuf.toByteArray(), 0, formResponseBuf.size());
            
            return readTokens(new InputStreamReader(formResponseIn));
        }
        finally {
            try {
                if (formConn != null) {
                    formConn.close();
                }
            }
            catch (Exception e) {
            }
            
            try {
                if (formIn != null) {
                    formIn.close();
                }
            }
            catch (Exception e) {
            }
            
            try {
                if (formResponseBuf != null) {
                    formResponseBuf.close();
                }
            }
            catch (Exception e) {
            }
            
            try {
                if (formResponseIn != null) {
                    formResponseIn.close();
                }
            }
            catch (Exception e) {
            }
            
            try {
                if (formOut != null) {
                    formOut.close();
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Always returns one type-1 packet, built before the request: on success it carries field 1
     * (image kind) and field 2 (bytes), and on any failure it is returned with no fields.
     */
    public final synchronized Packet3[] downloadImage(Packet3 p) {

        imageResponse = new Packet3((short) 1);
        
        imageBuf = null;
        imageConn = null;
        imageIn = null;
        
        try {
            
            int length;
            
            // Field 1 of the request is the image URL; it is also used below to choose the image
            // kind.
            String url = p.getString((short) 1);
            
            imageConn = (HttpConnection) Connector.open(url);
            
            // The connection is nulled after closing so that the finally block does not close it a
            // second time.
            if (imageConn.getResponseCode() != 200) {
                imageConn.close();
                imageConn = null;
                throw(new Exception());
            }

            imageIn = imageConn.openInputStream();
            imageBuf = new ByteArrayOutputStream();

            while ((length = imageIn.read()) != -1) {
                imageBuf.write(length);
            }
            
            // image type: 1 = gif, 2 = jpg, 3 = anything else
            imageResponse.addField(new PacketField2((short) 1, url.endsWith(".gif") ? 1
                : (url.endsWith(".jpg") ? 2 : 3)));
            // endsWith is case-sensitive, so a URL ending ".GIF" is tagged 3 above; field 2 holds
            // the entire downloaded body.
            imageResponse.addField(new PacketField2((short) 2, imageBuf.toByteArray()));
            
            return new Packet3[] { imageResponse };
        }
        catch (Exception e) {
            return new Packet3[] { imageResponse };
        }
        finally {
            try {
                if (imageConn != null) {
                    imageConn.close();
                }
            }
            catch (Exception e) {
            }
            
            try {
                if (imageIn != null) {
                    imageIn.close();
                }
            }
            catch (Exception e) {
            }
            
            try {
                if (imageBuf != null) {
                    imageBuf.close();
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Collects characters up to '\n' and drops every '\r' anywhere in the line. It returns null
     * only when the stream is already exhausted with nothing collected; for example, "ab\r\ncd"
     * yields "ab", then "cd", then null. A read error silently ends the line.
     */
    private String readLine(InputStreamReader streamReader) {
        
        int index = -1;
        
        lineBuf = new StringBuffer();
        
        try {
            
            for(char c; (index = streamReader.read()) != -1;) {
                
                if( (c = (char)index ) == '\n') break;
                
                if(c != '\r') {
                    lineBuf.append(c);
                }
            }
        }
        catch (Exception e) {
        }

        // An empty buffer with index -1 means end of stream; an empty buffer without it is a blank
        // line.
        if (lineBuf.length() == 0) {
            if (index == -1) {
                return null;
            }
            else {
                return "";
            }
        }
        else {
            return lineBuf.toString();
        }
    }

    /**
     * Splits one string into "<...>" tag tokens and the text between them, after trimming; for
     * example, "a<b>c" gives "a", "<b>", "c". An unclosed "<x" stays as a token, a stray '>' ends
     * the text before it (so "x>y" gives "x>", "y"), and null or blank input gives an empty
     * Vector.
     */
    public static Vector splitTags(String str) {
        
        String tmp;
        
        int start = -1;
        
        Vector htmlTokens = new Vector();
        
        String line = "";
        
        // The loop body runs at most once because of the break at its end; the while only guards
        // against null.
        while (str != null) {
            
            str = str.trim();
            
            if (str.length() == 0) {
                break;
            }
            
            if (line.length() > 0) {
                line = line + " ";
            }
            
            do {
                if ((start = str.indexOf("<")) != -1) {
                    
                    // line carries an open "<" into the next search, so the closing '>' branch
                    // builds the full tag.
                    tmp = line + str.substring(0, start);
                    
                    if (tmp.length() > 0) {
                        htmlTokens.addElement(tmp);
                    }
                    
                    line = "<";
                    str = str.substring(start + 1);
                }
                
                if ((start = str.indexOf(">")) != -1) {
                    
                    tmp = line + str.substring(0, start + 1);
                    
                    if (tmp.length() > 0) {
                        htmlTokens.addElement(tmp);
                    }
                    
                    line = "";
                    str = str.substring(start + 1);
                }
            }
            while (str.indexOf("<") != -1 || str.indexOf(">") != -1);
            
            line = line + str;
            break;
        }
        
        if (line.length() > 0) {
            htmlTokens.addElement(line);
        }
        
        return htmlTokens;
    }

    /**
     * Tokenizes a whole stream the same way as splitTags, but line carries over between lines, so
     * a tag or text split across lines is joined with one space; for example, "<a" then "href=x>t"
     * gives "<a href=x>" and "t". Blank lines are skipped, and the result is also kept in
     * textTokens.
     */
    private Vector readTokens(InputStreamReader streamReader) {
        
        String str = null;
        
        String line = "";
        
        int start = -1;
        
        textTokens = new Vector();
        
        while ((str = readLine(streamReader)) != null) {
            
            str = str.trim();
            
            if (str.length() == 0) {
                continue;
            }
            
            if (line.length() > 0) {
                line = line + " ";
            }

            do {
                if ((start = str.indexOf("<")) != -1) {
                    
                    String tmp = line + str.substring(0, start);
                    
                    if (tmp.length() > 0) {
                        textTokens.addElement(tmp);
                    }
                    
                    line = "<";
                    str = str.substring(start + 1);
                }
                
                if ((start = str.indexOf(">")) != -1) {
                    
                    String tmp = line + str.substring(0, start + 1);
                    
                    if (tmp.length() > 0) {
                        textTokens.addElement(tmp);
                    }
                    
                    line = "";
                    str = str.substring(start + 1);
                }
            }
            while (str.indexOf("<") != -1 || str.indexOf(">") != -1);
            
            line = line + str;
        }
        
        // Flushes the trailing text or unclosed tag that is left when the stream ends.
        if (line.length() > 0) {
            textTokens.addElement(line);
        }

        return textTokens;
    }

    /**
     * Repeats the static initializer's registration with MultiME.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.quavovia.Roshan.bi");
    }

    /**
     * Clears only the shared session id; instance streams and timers are untouched.
     */
    public static void staticSuperCleaningRoutine() {
        sessionId = null;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Under erasure the cast is unchecked, so the Throwable propagates unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
