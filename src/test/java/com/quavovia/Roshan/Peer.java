/*
 * Logs a second account in to the gateway on port 9119 and exchanges raw packets with it. A daemon
 * reader thread decodes each incoming packet into the received vector. await takes the oldest
 * matching packet out of that vector, or fails after 10 seconds. The constructor runs the login
 * handshake through send and await, so a Peer is ready once it is constructed. close ends the
 * socket, which also ends the reader.
 */
package com.quavovia.Roshan;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import unnamed.Packet2;
import unnamed.PacketField;

/** A second account logged in to the gateway stand-in over its socket, speaking raw packets. */
final class Peer {
    private final Socket socket;
    private final OutputStream out;
    /**
     * Shared by the reader thread and await, and guarded by its own monitor.
     */
    final Vector received = new Vector();
    /**
     * Each send stamps the next id, starting at 100.
     */
    private short nextId = 100;

    Peer(String user, String password) throws Exception {
        socket = new Socket("127.0.0.1", 9119);
        out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        // The reader loops until a read throws, for example when close shuts the socket, and then
        // ends silently.
        Thread reader = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Packet2 p = new Packet2();
                        p.readFrom(in);
                        synchronized (received) {
                            received.addElement(p);
                            received.notifyAll();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        };
        // As a daemon, the reader cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Handshake: type 200 with the user in field 5 and int 1 in field 16; a type 201 challenge
        // in field 1; a type 202 answer; then a wait for 203.
        Packet2 login = new Packet2((short) 200);
        login.add(new PacketField((short) 5, user));
        login.add(new PacketField((short) 16, 1));
        send(login);
        String challenge = await(201).getString((short) 1);
        Packet2 answer = new Packet2((short) 202);
        // The answer is the String hashCode of the challenge followed by the lowercased password,
        // so "Secret" and "secret" give the same value.
        answer.add(new PacketField((short) 1, (challenge + password.toLowerCase()).hashCode()));
        send(answer);
        await(203);
    }

    void send(Packet2 p) throws Exception {
        // setId changes the packet passed in, so a packet sent again gets a new id.
        p.setId(nextId++);
        synchronized (out) {
            out.write(p.toBytes());
            out.flush();
        }
    }

    /** Sends a request with one field and returns its first reply. */
    Packet2 request(int type, PacketField field) throws Exception {
        Packet2 p = new Packet2((short) type);
        if (field != null) {
            p.add(field);
        }
        send(p);
        return await(-1);
    }

    /** The first packet received (and not yet taken) of the type, or of any type for -1. */
    Packet2 await(int type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < received.size(); i++) {
                    Packet2 p = (Packet2) received.elementAt(i);
                    if (type == -1 || p.type == type) {
                        received.removeElementAt(i);
                        return p;
                    }
                }
                received.wait(100);
            }
        }
        // Reached after 10 seconds with no match; the message names the type waited for.
        throw new AssertionError("no packet " + type);
    }

    void close() throws Exception {
        socket.close();
    }
}
