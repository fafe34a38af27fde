/*
 * Carries the client's traffic to the gateway over two channels: a persistent socket, opened by
 * connect and read by this thread's run loop, and one-shot HTTP requests made by sendRequest,
 * fetchHtmlLines and fetchImage. sendRequest routes each packet by its type and ClientState.connectionMode:
 * in a connected session it writes to the socket, and the replies arrive later through run;
 * otherwise it POSTs to ProtocolThread.mmscUrl and parses the reply at once. Packets read from the
 * socket go to the ProtocolThread given to the constructor. Most failures come back as type-0
 * packets that carry a string-table message instead of exceptions. connect and run share the
 * socket streams and this object's monitor, and fetched HTML is split into tag and text pieces by
 * readTagLines.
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

import unnamed.ChatRegistry;
import unnamed.Packet2;
import unnamed.PacketField;

public final class GatewayConnection extends Thread {
    /**
     * Appended to ProtocolThread.mmscUrl for HTTP packets whose type is not 200, 100, 2 or 904,
     * and sent as the sid header on HTML fetches; staticSuperCleaningRoutine resets it to null.
     */
    public static String urlSuffix;
    private InputStream socketInput = null;
    private OutputStream socketOutput = null;
    private StreamConnection socket;
    private ProtocolThread handler;
    private ByteArrayOutputStream responseBuffer = null;
    private HttpConnection httpConnection = null;
    private InputStream responseInput = null;
    private OutputStream requestOutput = null;
    private ByteArrayOutputStream bodyBuffer = null;
    private ByteArrayInputStream bodyInput = null;
    private HttpConnection formConnection = null;
    private OutputStream formOutput = null;
    private InputStream formInput = null;
    private ByteArrayOutputStream imageBuffer = null;
    private HttpConnection imageConnection = null;
    private InputStream imageInput = null;
    private byte[] requestBytes = null;
    private Packet2 imageMessage = null;
    private StringBuffer lineBuffer = null;
    private Vector lines = null;
    /**
     * Packet currently being read by run; only the reader thread touches it.
     */
    private Packet2 incoming = null;
    /**
     * Bounds connect with a 30 s TimeoutTask2; it is cancelled on both success and failure.
     */
    private Timer socketTimer = null;
    /**
     * Bounds the socket write of type-200 packets, and of type-2 packets before the session
     * starts, with a 60 s TimeoutTask2.
     */
    private Timer writeTimer = null;

    static {
        MultiME.classLoaded("com.quavovia.Roshan.s");
    }

    /**
     * Starts the reader thread at once, and run returns immediately unless ClientState.connectionMode is
     * already socketMode, so construct this only after that mode is set.
     */
    public GatewayConnection(ProtocolThread protocolThread) {
        handler = protocolThread;
        start();
    }

    public final synchronized boolean isConnected() {
        return ClientState.connectionMode == ClientState.socketMode && socket != null;
    }

    public final synchronized Packet2[] sendRequest(Packet2 packet) {
        // Type 998 is not sent to the gateway: fields 1 and 2 become the URL and form body of an
        // HTML fetch, the parsed lines go into ChatRegistry.pages, and a bare type-1 packet
        // signals completion.
        if (packet != null && packet.type == 998) {
            ChatRegistry.pages = fetchHtmlLines(packet.getString((short) 1), packet.getString((short) 2));
            return new Packet2[]{new Packet2((short) 1)};
        }

        // Outside fallbackMode, every packet except type 903 with byte field 2 equal to 3 takes the
        // socket path; that one packet falls through to HTTP like packets sent in fallbackMode.
        if (ClientState.connectionMode != ClientState.fallbackMode) {
            if (packet.type != 903 || packet.getByte((short) 2).byteValue() != 3) {
                if (ClientState.connectionMode == ClientState.socketMode) {
                    try {
                        // guard the socket write with a timeout task
                        if (packet.type == 200 || packet.type == 2 && !ProtocolThread.sessionStarted) {
                            // Any earlier timer is cancelled first, so that at most one timeout
                            // task is pending.
                            if (writeTimer != null) {
                                writeTimer.cancel();
                                writeTimer = null;
                            }
                            writeTimer = new Timer();
                            writeTimer.schedule(new TimeoutTask2(this), 60000L);
                        }
                        OutputStream out = socketOutput;
                        // The write is synchronous, and the timer is cancelled right after it, so
                        // the timeout covers only a stalled write.
                        out.write(packet.toBytes());
                        out.flush();
                        if (packet.type == 200 || packet.type == 2 && !ProtocolThread.sessionStarted) {
                            writeTimer.cancel();
                            writeTimer = null;
                        }
                        // Socket writes return null because the replies come back through run, not
                        // through this call.
                        return null;
                    } catch (Exception ex) {
                        if (packet.type == 200 || packet.type == 2 && !ProtocolThread.sessionStarted) {
                            writeTimer.cancel();
                            writeTimer = null;
                        }
                        // A failed write becomes a single type-0 packet whose field 2 holds string
                        // 261.
                        Packet2 error = new Packet2((short) 0);
                        error.add(new PacketField((short) 2, StringTable.text(261)));
                        return new Packet2[]{error};
                    }
                }
                // Outside fallbackMode but not in socketMode, the packet is dropped and the caller gets null.
                return null;
            }
        }

        // Cleared so that the finally block closes only the objects opened by this call.
        responseBuffer = null;
        httpConnection = null;
        responseInput = null;
        requestOutput = null;

        Packet2[] res;
        try {
            // Packet types 200, 100, 2 and 904 go to the bare mmscUrl; every other type, including
            // a null packet, goes to mmscUrl plus urlSuffix.
            if (packet == null || packet.type != 200) {
                if (packet == null || packet.type != 100) {
                    if (packet == null || packet.type != 2) {
                        if (packet == null || packet.type != 904) {
                            if (packet != null && packet.type == 200) {
                                urlSuffix = null;
                            }

                            httpConnection = (HttpConnection) Connector.open(ProtocolThread.mmscUrl + urlSuffix, Connector.READ_WRITE);
                        } else {
                            httpConnection = (HttpConnection) Connector.open(ProtocolThread.mmscUrl, Connector.READ_WRITE);
                        }
                    } else {
                        httpConnection = (HttpConnection) Connector.open(ProtocolThread.mmscUrl, Connector.READ_WRITE);
                    }
                } else {
                    httpConnection = (HttpConnection) Connector.open(ProtocolThread.mmscUrl, Connector.READ_WRITE);
                }
            } else {
                httpConnection = (HttpConnection) Connector.open(ProtocolThread.mmscUrl, Connector.READ_WRITE);
            }

            if (packet == null) {
                // A null packet becomes a GET; the output stream is still opened and flushed, with
                // no body written.
                httpConnection.setRequestMethod("GET");
                requestOutput = httpConnection.openOutputStream();
                requestOutput.flush();
            } else {
                httpConnection.setRequestProperty("Content-Type", "image/gif");
                httpConnection.setRequestMethod("POST");
                // The serialized packet is kept in requestBytes and POSTed with a Content-Length
                // equal to its exact byte count.
                requestBytes = packet.toBytes();
                httpConnection.setRequestProperty("Content-Length", Integer.toString(this.requestBytes.length));
                requestOutput = httpConnection.openOutputStream();
                requestOutput.write(this.requestBytes);
            }

            if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                String length;
                // A reply with no Content-Length header, or with the value "0", counts as success
                // with nothing to return, so the caller gets null.
                if ((length = httpConnection.getHeaderField("Content-Length")) != null && !length.equals("0")) {
                    int n;
                    responseInput = httpConnection.openInputStream();
                    responseBuffer = new ByteArrayOutputStream();
                    // Reads byte by byte until end of stream, so the whole body is buffered before
                    // Packet2.fromBytes parses it.
                    while ((n = responseInput.read()) != -1) {
                        responseBuffer.write(n);
                    }

                    return Packet2.fromBytes(responseBuffer.toByteArray());
                }
                return null;
            }
            // Any status other than 200 OK is thrown so that the generic handler below turns it
            // into an error packet.
            throw new Exception("Response Code: " + httpConnection.getResponseCode());
        } catch (ConnectionNotFoundException ex) {
            // An unreachable host gives string 261 alone as the error text.
            Packet2 error = new Packet2((short) 0);
            error.add(new PacketField((short) 2, StringTable.text(261)));
            res = new Packet2[]{error};
        } catch (Exception ex) {
            // Any other failure appends the exception message, e.g. " :Response Code: 404" after
            // string 261.
            Packet2 error = new Packet2((short) 0);
            error.add(new PacketField((short) 2, StringTable.text(261) + " :" + ex.getMessage()));
            res = new Packet2[]{error};
        } finally {
            // This block also runs after the return that parses the body, so every stream is
            // closed once parsing is done; each close is guarded on its own, so one failure does
            // not stop the rest.
            try {
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (responseInput != null) {
                    responseInput.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (responseBuffer != null) {
                    responseBuffer.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (requestOutput != null) {
                    requestOutput.close();
                }
            } catch (Exception ex) {
            }
        }
        return res;
    }

    /**
     * Opens the gateway socket and records the host and port that worked, then wakes the reader
     * thread so that it starts reading the new stream.
     */
    public final synchronized void connect(final String gatewayHost, final String gatewayPort) {
        try {
            if (socketTimer != null) {
                socketTimer.cancel();
                socketTimer = null;
            }

            socketTimer = new Timer();
            // The timeout task is scheduled before Connector.open, which can block.
            socketTimer.schedule(new TimeoutTask2(this), 30000L);

            // The third argument, false, tells Connector not to raise timeout exceptions.
            socket = (StreamConnection) Connector.open("socket://relay.example@" + gatewayHost + ":" + gatewayPort, Connector.READ_WRITE, false);


            socketOutput = socket.openOutputStream();
            socketInput = socket.openInputStream();
            // ProtocolThread records the host and port only after both streams have opened.
            ProtocolThread.gatewayHost = gatewayHost;
            ProtocolThread.gatewayPort = gatewayPort;
            socketTimer.cancel();
            socketTimer = null;
            // Wakes run if it is waiting on this monitor, so it picks up socketInput without
            // waiting out its one-second poll.
            notify();
        } catch (Exception ex) {
            socketTimer.cancel();
            socketTimer = null;
            // The cause keeps only its toString text, and sneakyThrow lets the checked Exception
            // leave a method that declares none.
            throw sneakyThrow(new Exception(ex.toString()));
        }
    }

    /**
     * Each close is tried on its own, so one failure does not leave the rest open; nulling
     * socketInput sends run back to its wait loop, and nulling socket makes isConnected false.
     */
    public final synchronized void disconnect() {
        try {
            if (socketInput != null) {
                socketInput.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (socketOutput != null) {
                socketOutput.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ex) {
        }
        socketInput = null;
        socketOutput = null;
        socket = null;
    }

    public final void run() {
        // The mode is checked once at thread start; if it is not socketMode, the thread ends for
        // good.
        if (ClientState.connectionMode != ClientState.socketMode) {
            return;
        }
        while (true) {
            // Reads and dispatches one framed packet at a time while a socket is open; disconnect
            // nulling socketInput ends this inner loop.
            while (socketInput != null) {
                incoming = new Packet2();
                try {
                    incoming.readFrom(socketInput);
                } catch (Exception ex) {
                    // A failed read closes the broken link, which ends this loop. Once the session
                    // has started, it becomes a type-301 packet with string 263 in field 1, so the
                    // handler learns that the link broke.
                    disconnect();
                    if (ProtocolThread.sessionStarted) {
                        (incoming = new Packet2((short) 301)).add(new PacketField((short) 1, StringTable.text(263)));
                    } else {
                        // Before the session starts, a failed read is dropped.
                        incoming = null;
                    }
                }
                if (incoming == null) {
                    continue;
                }
                try {
                    // Handler exceptions are reported through handleError so that the read loop
                    // keeps running.
                    handler.handleResponses(new Packet2[]{incoming});
                } catch (Exception ex) {
                    handler.handleError(ex.toString());
                }
            }

            synchronized (this) {
                try {
                    // Polls at most once a second for a new socket; connect's notify cuts the wait
                    // short.
                    this.wait(1000L);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Fetches an HTML page and returns it split into tag and text pieces; on any failure it
     * returns the pieces of a built-in error page instead, so the caller always gets a Vector.
     */
    private synchronized Vector fetchHtmlLines(final String url, final String formBody) {
		bodyBuffer = null;
		bodyInput = null;
        formConnection = null;
        formOutput = null;
        formInput = null;
        try {
            formConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            // Besides the version header, the request carries the session suffix, screen size,
            // language and the current time in milliseconds as headers.
            formConnection.setRequestProperty(StringTable.text(181), ClientState.version);
            formConnection.setRequestProperty("sid", urlSuffix);
            formConnection.setRequestProperty("sw", Settings.screenWidth + "");
            formConnection.setRequestProperty("sh", Settings.screenHeight + "");
            formConnection.setRequestProperty("ver", ClientState.version);
            formConnection.setRequestProperty("lang", Settings.language + "");
            formConnection.setRequestProperty("epoch", System.currentTimeMillis() + "");

            if (Settings.userAgent != null) {
                formConnection.setRequestProperty("User-Agent", Settings.userAgent);
            }

            // A null formBody means a GET; otherwise it is sent as a form-encoded POST body.
            if (formBody == null) {
                formConnection.setRequestMethod("GET");
                formOutput = formConnection.openOutputStream();
                formOutput.flush();
            } else {
                formConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                formConnection.setRequestMethod("POST");
                formConnection.setRequestProperty("Content-Length", Integer.toString(formBody.length()));
                formOutput = formConnection.openOutputStream();
                formOutput.write(formBody.getBytes());
            }
            int n;
            if (formConnection.getResponseCode() == HttpConnection.HTTP_OK) {
				// The body is buffered fully before parsing, so the connection can be closed in
				// finally without cutting the parse short.
				formInput = formConnection.openInputStream();
				bodyBuffer = new ByteArrayOutputStream();
				while ((n = formInput.read()) != -1) {
					bodyBuffer.write(n);
				}
				bodyInput = new ByteArrayInputStream(bodyBuffer.toByteArray(), 0, bodyBuffer.size());
				return this.readTagLines(new InputStreamReader(bodyInput));
			}
            // Non-OK statuses are thrown so that they share the fallback-page path.
            throw new Exception();
        } catch (Exception ex) {
			ex.printStackTrace();
            // The fallback page uses string 113 as its title and string 300 as its paragraph and
            // is parsed like a real reply.
            final String page = "<html><head><title>" + StringTable.text(113) + "</title></head><body><p>" + StringTable.text(300) + "</p></body></html>";
			bodyBuffer = new ByteArrayOutputStream();
            try {
                bodyBuffer.write(page.getBytes());
            } catch (Exception ignored) {
            }
            bodyInput = new ByteArrayInputStream(bodyBuffer.toByteArray(), 0, bodyBuffer.size());
            return this.readTagLines(new InputStreamReader(bodyInput));
        } finally {
            try {
                if (formConnection != null) {
                    formConnection.close();
                }
            } catch (Exception ex) {
            }
            try {
				if (formInput != null) {
					formInput.close();
				}
			} catch (Exception ex) {
            }
            try {
				if (bodyBuffer != null) {
					bodyBuffer.close();
				}
			} catch (Exception ex) {
            }
            try {
				if (bodyInput != null) {
					bodyInput.close();
				}
			} catch (Exception ex) {
            }
            try {
				if (formOutput != null) {
					formOutput.close();
				}
			} catch (Exception ex) {
            }
        }
    }

    /**
     * Downloads the URL in field 1 and returns one type-1 packet; on success field 1 holds a
     * format code and field 2 the raw bytes, and on any failure the packet has no fields.
     */
    public final synchronized Packet2[] fetchImage(final Packet2 packet) {
        this.imageMessage = new Packet2((short) 1);
        imageBuffer = null;
        imageConnection = null;
        imageInput = null;
        try {
            final String url = packet.getString((short) 1);
            imageConnection = (HttpConnection) Connector.open(url);
            int n;
            if (imageConnection.getResponseCode() == HttpConnection.HTTP_OK) {
				imageInput = imageConnection.openInputStream();
				imageBuffer = new ByteArrayOutputStream();
				while ((n = imageInput.read()) != -1) {
					imageBuffer.write(n);
				}
				// The format code comes only from the URL suffix: "a.gif" gives 1, "a.jpg" gives
				// 2, and anything else, "a.png" for example, gives 3.
				imageMessage.add(new PacketField((short) 1, url.endsWith(".gif") ? 1 : (url.endsWith(".jpg") ? 2 : 3)));
				imageMessage.add(new PacketField((short) 2, imageBuffer.toByteArray()));
				return new Packet2[]{imageMessage};
			}
            // Closed and nulled here so that the finally block does not close it a second time.
            imageConnection.close();
            imageConnection = null;
            throw new Exception();
        } catch (Exception ex) {
            return new Packet2[]{this.imageMessage};
        } finally {
            try {
				if (imageConnection != null) {
					imageConnection.close();
				}
			} catch (Exception ex) {
            }
            try {
				if (imageInput != null) {
					imageInput.close();
				}
			} catch (Exception ex) {
            }
            try {
				if (imageBuffer != null) {
					imageBuffer.close();
				}
			} catch (Exception ex) {
            }
        }
    }

    /**
     * Returns one line without its '\n' and with any '\r' removed, so "ab\r\n" gives "ab"; it
     * returns null only when no character was read and the stream has ended, and "" for an empty
     * line.
     */
    private String readLine(final InputStreamReader inputStreamReader) {
        this.lineBuffer = new StringBuffer();
        int n = -1;
        try {
            while ((n = inputStreamReader.read()) != -1) {
                final char c;
                if ((c = (char) n) == '\n') {
                    break;
                }
                if (c == '\r') {
                    continue;
                }
                this.lineBuffer.append(c);
            }
        } catch (Exception ex) {
        }
        if (this.lineBuffer.length() == 0) {
            if (n == -1) {
                return null;
            }
            return "";
        } else {
            return this.lineBuffer.toString();
        }
    }

    /**
     * Splits one string into text runs and whole tags: "a <b>c" gives "a ", "<b>" and "c"; a '<'
     * with no closing '>' stays in the trailing piece.
     */
    public static Vector splitTags(final String text) {
        final Vector pieces = new Vector();
        String pending = "";
        String piece;
        String rest = text;
        // Runs at most once because of the break below; the outer loop only guards the empty-input
        // case.
        while (rest != null) {
            if ((rest = rest.trim()).length() == 0) {
                break;
            }
            if (pending.length() > 0) {
                pending += " ";
            }
            int index;
            do {
                // Text before '<' is emitted, and the pending piece restarts as "<" so that the
                // tag is rebuilt once its '>' is found.
                if ((index = rest.indexOf("<")) != -1) {
                    if ((piece = pending + rest.substring(0, index)).length() > 0) {
                        pieces.addElement(piece);
                    }
                    pending = "<";
                    rest = rest.substring(index + 1);
                }
                int end;
                if ((end = rest.indexOf(">")) != -1) {
                    if ((piece = pending + rest.substring(0, end + 1)).length() > 0) {
                        pieces.addElement(piece);
                    }
                    pending = "";
                    rest = rest.substring(end + 1);
                }
            } while (rest.indexOf("<") != -1 || rest.indexOf(">") != -1);
            // Text after the last tag is kept pending and added after the loop.
            pending += rest;
            break;
        }
        if (pending.length() > 0) {
            pieces.addElement(pending);
        }
        return pieces;
    }

    /**
     * Splits line by line like splitTags, but a piece stays pending across lines, so a tag split
     * over lines is joined with a space: "<a" then "href=x>" gives "<a href=x>".
     */
    private Vector readTagLines(final InputStreamReader inputStreamReader) {
        this.lines = new Vector();
        String pending = "";
        while (true) {
            final String line;
            if ((line = this.readLine(inputStreamReader)) == null) {
                break;
            }
            String rest = line.trim();
            // Blank and whitespace-only lines are skipped without adding a separator.
            if (rest.length() == 0) {
                continue;
            }
            // Lines that continue a pending piece are joined to it with one space.
            if (pending.length() > 0) {
                pending += " ";
            }
            int index;
            do {
                if ((index = rest.indexOf("<")) != -1) {
                    String piece;
                    if ((piece = pending + rest.substring(0, index)).length() > 0) {
                        this.lines.addElement(piece);
                    }
                    pending = "<";
                    rest = rest.substring(index + 1);
                }
                int end;
                if ((end = rest.indexOf(">")) != -1) {
                    String piece;
                    if ((piece = pending + rest.substring(0, end + 1)).length() > 0) {
                        this.lines.addElement(piece);
                    }
                    pending = "";
                    rest = rest.substring(end + 1);
                }
            } while (rest.indexOf("<") != -1 || rest.indexOf(">") != -1);
            pending += rest;
        }
        // Text or an unclosed tag still pending at end of input becomes the last element.
        if (pending.length() > 0) {
            this.lines.addElement(pending);
        }
        return this.lines;
    }

    /**
     * Repeats the static initializer's MultiME.classLoaded call.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.quavovia.Roshan.s");
    }

    public static void staticSuperCleaningRoutine() {
        urlSuffix = null;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown unchanged; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
