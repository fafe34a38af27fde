/*
 * Stand-in for the chat gateway the client talks to, which cannot be had here. It listens on
 * 127.0.0.1 for the socket protocol (ports 25 and 9119 by default) and for HTTP (port 80: POST of
 * one packet to "/" or "/<session id>", GET "/<session id>" for the waiting pushes, and the web
 * pages and pictures under "/web/" and "/pictures/"). Packets are unnamed.Packet2. It keeps in
 * memory the accounts (from stubs/gateway/seed.txt and registrations), sessions, contact lists,
 * rooms and the pushes waiting for each session; every reply is computed from what it was sent.
 *
 * Options: --socket-ports 25,9119 (or "none"), --http-port 80 (or 0 for none), --seed FILE.
 * Operator lines on standard input send pushes to an account's sessions:
 *   push <account> <type> <field>=<tag><value> ...   tags: s text, b byte, h short, i int, l long
 *   close <account> [retryDelay retryCount]          ends its sessions with a 301
 *   drop <account> <service 85-88>                   the service drops (207 and a 5 notice)
 *   notice <account> <1 popup | 2 banner> <text>     a notice in the reply to its next login
 *
 * Request types it answers (the generic builders' types among them):
 *   login 200 -> 201, 202 -> 203 (and 1000 when the client's configuration is older), 100 -> 102,
 *   103 -> 1 or 104, 204, 205, 904 -> 1, 6 -> 6, 7 -> 3, 101, 2, 9, 300, 419 -> 1, 400 -> 401*,
 *   402*, 420, 403; contacts 405, 407 -> 402, 408 -> 401, 410, 411, 406, 409, 413 -> 402, 414,
 *   600 -> 1, 601 -> 1 (and 404, 421 for a contact), 602 -> 502 and 1; messages 500 -> 1 or 0,
 *   751 -> 750, 700 -> 701*, 702, 752, 417, 703, 704, 705, 706, 709, 710, 753 -> 1, 708 and
 *   755 -> member lists; account 900, 800, 805, 807, 910, 504 -> 1, 913 -> 914 or 0; services
 *   905 -> 906, 907, 206, 302 -> 1 or 0.
 */
package gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.Packet2;
import unnamed.PacketField;

public final class Gateway {
    /** The configuration version this gateway hands out (reply 1000). */
    public static final int CONFIG_VERSION = 1;
    private static final int ROOM_PAGE = 4;

    static final class Account {
        String name;
        String password;
        int id;
        int credit;
        int presence = 1;
        String statusText = "";
        String picture;
        byte[] pictureBytes;
        boolean verified;
        String verifyCode;
        int listVersion = 1;
        long listTime = System.currentTimeMillis();
        /** Groups: id -> name. */
        Hashtable groups = new Hashtable();
        /** Contacts: account name -> group id. */
        Hashtable contacts = new Hashtable();
        /** Names of accounts whose invitations wait. */
        Vector invitations = new Vector();
        /** Linked service accounts by service 85-88, and which are signed on. */
        String[] linked = new String[4];
        boolean[] on = new boolean[4];
        Hashtable settings = new Hashtable();
        /** The notice of the next login (203 field 3) and its type (field 4: 1 popup, else banner). */
        String notice;
        byte noticeType;
    }

    static final class Session {
        String id;
        Account account;
        String user;
        String challenge;
        boolean loggedIn;
        int configVersion;
        /** The socket's output, or null for an HTTP session whose pushes wait in queue. */
        OutputStream out;
        Socket socket;
        Vector queue = new Vector();
    }

    static final class Room {
        String name;
        int capacity;
        Vector members = new Vector();
    }

    private final Hashtable accounts = new Hashtable();
    private final Hashtable sessions = new Hashtable();
    private final Vector rooms = new Vector();
    private final Random random = new Random();
    private int nextId = 1;
    private int nextGroupId = 100;
    private final Vector servers = new Vector();
    private HttpServer http;
    private String registrationToken;
    /** Whether each request and its replies are printed (the main class sets it). */
    boolean log;

    public Gateway() {
    }

    public static void main(String[] args) throws Exception {
        String ports = "25,9119";
        int httpPort = 80;
        String seed = "stubs/gateway/seed.txt";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--socket-ports")) {
                ports = args[i + 1];
            } else if (args[i].equals("--http-port")) {
                httpPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--seed")) {
                seed = args[i + 1];
            }
        }
        Gateway gateway = new Gateway();
        gateway.log = true;
        gateway.loadSeed(new FileReader(seed));
        gateway.start(ports.equals("none") ? new int[0] : parsePorts(ports), httpPort);
        System.out.println("gateway: socket ports " + ports + ", http port " + httpPort + ", "
            + gateway.accounts.size() + " accounts");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println("gateway: " + gateway.operator(line));
        }
        // standard input closed: keep serving
        Thread.sleep(Long.MAX_VALUE);
    }

    private static int[] parsePorts(String list) {
        StringTokenizer t = new StringTokenizer(list, ",");
        int[] result = new int[t.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(t.nextToken().trim());
        }
        return result;
    }

    // ---- state from the seed file

    /**
     * Lines: "account NAME PASSWORD CREDIT", "group ACCOUNT NAME", "contact ACCOUNT OTHER GROUP|-",
     * "room NAME CAPACITY", "picture ACCOUNT", "link ACCOUNT SERVICE NAME"; '#' starts a comment.
     */
    public synchronized void loadSeed(java.io.Reader reader) throws Exception {
        BufferedReader in = new BufferedReader(reader);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            StringTokenizer t = new StringTokenizer(line);
            if (!t.hasMoreTokens() || line.trim().startsWith("#")) {
                continue;
            }
            String kind = t.nextToken();
            if (kind.equals("account")) {
                Account a = newAccount(t.nextToken(), t.nextToken());
                a.credit = Integer.parseInt(t.nextToken());
                a.verified = true;
            } else if (kind.equals("group")) {
                Account a = account(t.nextToken());
                a.groups.put(new Integer(nextGroupId++), t.nextToken());
            } else if (kind.equals("contact")) {
                Account a = account(t.nextToken());
                String other = t.nextToken();
                String group = t.nextToken();
                a.contacts.put(other, new Integer(groupId(a, group)));
            } else if (kind.equals("room")) {
                Room r = new Room();
                r.name = t.nextToken();
                r.capacity = Integer.parseInt(t.nextToken());
                rooms.addElement(r);
            } else if (kind.equals("picture")) {
                Account a = account(t.nextToken());
                setPicture(a, picture(a.name));
            } else if (kind.equals("link")) {
                Account a = account(t.nextToken());
                a.linked[Integer.parseInt(t.nextToken()) - 85] = t.nextToken();
            }
        }
    }

    private Account newAccount(String name, String password) {
        Account a = new Account();
        a.name = name;
        a.password = password;
        a.id = nextId++;
        accounts.put(name, a);
        return a;
    }

    private Account account(String name) {
        return name == null ? null : (Account) accounts.get(name);
    }

    private static int groupId(Account a, String name) {
        for (Enumeration e = a.groups.keys(); e.hasMoreElements();) {
            Integer id = (Integer) e.nextElement();
            if (a.groups.get(id).equals(name)) {
                return id.intValue();
            }
        }
        return -1;
    }

    private static Account byId(Hashtable accounts, int id) {
        for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
            Account a = (Account) e.nextElement();
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** A small PNG with the first letter of text, as a picture or a challenge image. */
    public static byte[] picture(String text) {
        try {
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Math.abs(text.hashCode()) % 0xFFFFFF));
            g.fillRect(0, 0, 48, 48);
            g.setColor(Color.WHITE);
            g.drawString(text, 4, 28);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception ex) {
            return new byte[0];
        }
    }

    private void setPicture(Account a, byte[] bytes) {
        a.pictureBytes = bytes;
        a.picture = a.name + ".png";
    }

    // ---- listeners

    public void start(int[] socketPorts, int httpPort) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        for (int i = 0; i < socketPorts.length; i++) {
            final ServerSocket server = new ServerSocket(socketPorts[i], 50, local);
            servers.addElement(server);
            Thread accept = new Thread("gateway-accept-" + socketPorts[i]) {
                public void run() {
                    while (!server.isClosed()) {
                        try {
                            final Socket s = server.accept();
                            new Thread("gateway-socket") {
                                public void run() {
                                    serveSocket(s);
                                }
                            }.start();
                        } catch (Exception ex) {
                        }
                    }
                }
            };
            accept.setDaemon(true);
            accept.start();
        }
        if (httpPort > 0) {
            http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
            http.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) {
                    serveHttp(exchange);
                }
            });
            http.start();
        }
    }

    public void stop() {
        for (int i = 0; i < servers.size(); i++) {
            try {
                ((ServerSocket) servers.elementAt(i)).close();
            } catch (Exception ex) {
            }
        }
        if (http != null) {
            http.stop(0);
        }
        synchronized (this) {
            for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
                Session s = (Session) e.nextElement();
                closeSocket(s);
            }
            sessions.clear();
        }
    }

    /** One socket connection: a session of its own, answered in turn; pushes are written at once. */
    void serveSocket(Socket socket) {
        Session session = new Session();
        session.socket = socket;
        try {
            session.out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                Packet2 request = new Packet2();
                request.readFrom(in);
                Vector replies;
                synchronized (this) {
                    replies = handle(session, request);
                }
                write(session, replies);
            }
        } catch (Exception ex) {
            synchronized (this) {
                if (session.id != null && sessions.get(session.id) == session) {
                    endSession(session);
                }
            }
            closeSocket(session);
        }
    }

    private static void write(Session session, Vector packets) {
        synchronized (session) {
            try {
                for (int i = 0; i < packets.size(); i++) {
                    session.out.write(((Packet2) packets.elementAt(i)).toBytes());
                }
                session.out.flush();
            } catch (Exception ex) {
                closeSocket(session);
            }
        }
    }

    private static void closeSocket(Session s) {
        try {
            if (s.socket != null) {
                s.socket.close();
            }
        } catch (Exception ex) {
        }
    }

    void serveHttp(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type = "application/octet-stream";
            int status = 200;
            if (path.startsWith("/web/") || path.startsWith("/pictures/")) {
                byte[][] page = page(path);
                body = page[0];
                if (body == null) {
                    status = 404;
                    body = "<html><body><p>Not found</p></body></html>".getBytes("UTF-8");
                }
                type = path.startsWith("/pictures/") ? "image/png" : "text/html";
            } else {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                for (int c = in.read(); c != -1; c = in.read()) {
                    buffer.write(c);
                }
                String sid = path.length() > 1 ? path.substring(1) : null;
                Vector replies = new Vector();
                synchronized (this) {
                    Session session = sid == null ? null : (Session) sessions.get(sid);
                    if (buffer.size() > 0) {
                        Packet2 request = Packet2.fromBytes(buffer.toByteArray())[0];
                        if (session == null) {
                            session = new Session();
                        }
                        replies = handle(session, request);
                    }
                    if (session != null && session.out == null && session.id != null) {
                        for (int i = 0; i < session.queue.size(); i++) {
                            replies.addElement(session.queue.elementAt(i));
                        }
                        session.queue.removeAllElements();
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < replies.size(); i++) {
                    out.write(((Packet2) replies.elementAt(i)).toBytes());
                }
                body = out.toByteArray();
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                exchange.getResponseBody().write(body);
            }
        } catch (Exception ex) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ex2) {
            }
        } finally {
            exchange.close();
        }
    }

    /** The web host: category pages, picture pages and pictures. */
    private synchronized byte[][] page(String path) throws Exception {
        if (path.startsWith("/pictures/") && path.lastIndexOf('.') > 10) {
            Account a = account(path.substring(10, path.lastIndexOf('.')));
            return new byte[][]{a == null ? null : a.pictureBytes};
        }
        String html = null;
        if (path.startsWith("/web/cat") && path.endsWith(".html")) {
            String n = path.substring(8, path.length() - 5);
            html = "<html><head><title>Category " + n + "</title></head><body>\n<h1>Category " + n + "</h1>\n"
                + "<p>Page of category " + n + " for " + accounts.size() + " accounts.</p>\n</body></html>";
        } else if (path.startsWith("/web/picture/") && path.endsWith(".html")) {
            Account a = account(path.substring(13, path.length() - 5));
            if (a != null && a.pictureBytes != null) {
                html = "<html><head><title>" + a.name + "</title></head><body>\n<p>Picture of " + a.name + ", "
                    + a.pictureBytes.length + " bytes</p>\n<img src=\"/pictures/" + a.picture + "\">\n</body></html>";
            }
        }
        return new byte[][]{html == null ? null : html.getBytes("UTF-8")};
    }

    // ---- packets

    private static Packet2 packet(int type, short id) {
        Packet2 p = new Packet2((short) type);
        p.setId(id);
        return p;
    }

    private static Packet2 error(short id, String text) {
        Packet2 p = packet(0, id);
        p.add(new PacketField((short) 2, text));
        return p;
    }

    private static Packet2 ok(short id, String text) {
        Packet2 p = packet(1, id);
        if (text != null) {
            p.add(new PacketField((short) 1, text));
        }
        return p;
    }

    /** Sends a push to every session of the account: at once on a socket, else queued. */
    private void push(Account a, Packet2 p) {
        for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
            Session s = (Session) e.nextElement();
            if (s.loggedIn && s.account == a) {
                if (s.out != null) {
                    Vector one = new Vector();
                    one.addElement(p);
                    write(s, one);
                } else {
                    s.queue.addElement(p);
                }
            }
        }
    }

    private boolean online(Account a) {
        for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
            Session s = (Session) e.nextElement();
            if (s.loggedIn && s.account == a) {
                return true;
            }
        }
        return false;
    }

    /** The accounts whose lists hold a. */
    private Vector holders(Account a) {
        Vector result = new Vector();
        for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
            Account h = (Account) e.nextElement();
            if (h.contacts.get(a.name) != null) {
                result.addElement(h);
            }
        }
        return result;
    }

    private void pushToHolders(Account a, Packet2 p) {
        Vector h = holders(a);
        for (int i = 0; i < h.size(); i++) {
            push((Account) h.elementAt(i), p);
        }
    }

    private int presenceOf(Account a) {
        return online(a) ? a.presence : 0;
    }

    private Packet2 presence(Account a) {
        Packet2 p = packet(404, (short) 0);
        p.add(new PacketField((short) 1, a.id));
        p.add(new PacketField((short) 2, (byte) presenceOf(a)));
        return p;
    }

    private Packet2 contactPacket(Account owner, Account c, short id) {
        Packet2 p = packet(402, id);
        p.add(new PacketField((short) 1, c.id));
        p.add(new PacketField((short) 2, ((Integer) owner.contacts.get(c.name)).intValue()));
        p.add(new PacketField((short) 8, c.name));
        p.add(new PacketField((short) 12, c.name));
        p.add(new PacketField((short) 13, (byte) presenceOf(c)));
        p.add(new PacketField((short) 27, c.statusText));
        if (c.picture != null) {
            p.add(new PacketField((short) 28, c.picture));
        }
        return p;
    }

    /** The list changed: a new version, pushed as 420. */
    private void listChanged(Account a) {
        a.listVersion++;
        a.listTime = System.currentTimeMillis();
        Packet2 p = packet(420, (short) 0);
        p.add(new PacketField((short) 1, a.listVersion));
        p.add(new PacketField((short) 2, a.listTime));
        push(a, p);
    }

    private void endSession(Session s) {
        sessions.remove(s.id);
        boolean wasOn = s.loggedIn && s.account != null;
        s.loggedIn = false;
        if (wasOn && !online(s.account)) {
            pushToHolders(s.account, presence(s.account));
        }
    }

    private static int service(Packet2 r) {
        Byte b = r.getByte((short) 1);
        return b == null ? -1 : b.byteValue() - 85;
    }

    /** The code of a service in push 207. */
    private static final byte[] SERVICE_CODE = {2, 4, 6, 3};
    /** The field of a service's account in 906 and 907. */
    private static final short[] SERVICE_FIELD = {15, 18, 24, 21};

    /** Answers one request; the replies carry its id. */
    Vector handle(Session s, Packet2 r) {
        Vector out;
        try {
            out = handleRequest(s, r);
        } catch (RuntimeException ex) {
            // a request without the fields its type needs
            out = new Vector();
            out.addElement(error(r.getId(), "Bad request " + r.type + ": " + ex));
        }
        if (log) {
            StringBuffer types = new StringBuffer();
            for (int i = 0; i < out.size(); i++) {
                types.append(' ').append(((Packet2) out.elementAt(i)).type);
            }
            System.out.println("gateway: " + (s.user != null ? s.user : "-") + " sent " + r.type + ", answered" + types);
        }
        return out;
    }

    private Vector handleRequest(Session s, Packet2 r) {
        Vector out = new Vector();
        short id = r.getId();
        Account me = s.loggedIn ? s.account : null;
        switch (r.type) {
            case 200: {
                s.user = r.getString((short) 5);
                s.challenge = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                s.configVersion = r.getInt((short) 16) != null ? r.getInt((short) 16).intValue() : 0;
                if (s.id != null) {
                    sessions.remove(s.id);
                }
                s.id = "s" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                sessions.put(s.id, s);
                Packet2 p = packet(201, id);
                p.add(new PacketField((short) 1, s.challenge));
                p.add(new PacketField((short) 2, s.id));
                out.addElement(p);
                break;
            }
            case 202: {
                Account a = account(s.user);
                Integer hash = r.getInt((short) 1);
                if (a == null || s.challenge == null || hash == null
                        || hash.intValue() != (s.challenge + a.password.toLowerCase()).hashCode()) {
                    out.addElement(error(id, "Wrong user name or password"));
                    break;
                }
                for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
                    Session other = (Session) e.nextElement();
                    if (other != s && other.loggedIn && other.account == a) {
                        closeSession(other, "Logged in elsewhere", 5, 0);
                    }
                }
                s.account = a;
                s.loggedIn = true;
                if (s.configVersion < CONFIG_VERSION) {
                    Packet2 config = packet(1000, (short) 0);
                    config.add(new PacketField((short) 1, CONFIG_VERSION));
                    out.addElement(config);
                }
                Packet2 p = packet(203, id);
                p.add(new PacketField((short) 1, a.name));
                p.add(new PacketField((short) 2, (byte) (a.verified ? 1 : 0)));
                for (int i = 0; i < 4; i++) {
                    p.add(new PacketField(new short[]{6, 8, 17, 7}[i],
                        (byte) (a.linked[i] == null ? 0 : a.on[i] ? 2 : 1)));
                }
                p.add(new PacketField((short) 13, "Credit"));
                p.add(new PacketField((short) 14, a.credit));
                p.add(new PacketField((short) 16, a.pictureBytes == null ? 0 : a.pictureBytes.length));
                p.add(new PacketField((short) 20, a.listVersion));
                if (a.notice != null) {
                    p.add(new PacketField((short) 3, a.notice));
                    p.add(new PacketField((short) 4, a.noticeType));
                }
                out.addElement(p);
                pushToHolders(a, presence(a));
                break;
            }
            case 2:
            case 101:
            case 9:
                out.addElement(ok(id, null));
                break;
            case 7:
                out.addElement(packet(3, id));
                break;
            case 300:
                out.addElement(ok(id, null));
                if (s.id != null) {
                    endSession(s);
                }
                break;
            case 100: {
                registrationToken = Long.toString(random.nextLong() & Long.MAX_VALUE, 36).substring(0, 5);
                Packet2 p = packet(102, id);
                p.add(new PacketField((short) 1, registrationToken));
                p.add(new PacketField((short) 3, picture(registrationToken)));
                out.addElement(p);
                break;
            }
            case 103: {
                String name = r.getString((short) 1);
                String password = r.getString((short) 2);
                if (name == null || name.length() == 0 || password == null || password.length() == 0
                        || account(name) != null) {
                    registrationToken = Long.toString(random.nextLong() & Long.MAX_VALUE, 36).substring(0, 5);
                    Packet2 p = packet(104, id);
                    p.add(new PacketField((short) 1, "The user name " + name + " is taken"));
                    p.add(new PacketField((short) 2, registrationToken));
                    p.add(new PacketField((short) 3, picture(registrationToken)));
                    out.addElement(p);
                    break;
                }
                Account a = newAccount(name, password);
                a.credit = 10;
                a.verifyCode = String.valueOf(1000 + random.nextInt(9000));
                out.addElement(ok(id, "Welcome, " + name + ". Your code is " + a.verifyCode));
                break;
            }
            case 204:
                if (me != null && (me.verified || String.valueOf(r.getString((short) 1)).equals(me.verifyCode))) {
                    me.verified = true;
                    out.addElement(ok(id, "Account verified"));
                } else {
                    out.addElement(error(id, "Wrong code"));
                }
                break;
            case 205: {
                String name = r.getString((short) 1);
                if (me == null || name == null || account(name) != null) {
                    out.addElement(error(id, "The user name is taken"));
                } else {
                    accounts.remove(me.name);
                    renamed(me.name, name);
                    me.name = name;
                    accounts.put(name, me);
                    out.addElement(ok(id, null));
                }
                break;
            }
            case 6: {
                int page = r.getInt((short) 1) != null ? r.getInt((short) 1).intValue() : 0;
                Packet2 p = packet(6, id);
                p.add(new PacketField((short) 1, "Information page " + page + ": " + accounts.size()
                    + " accounts, " + rooms.size() + " rooms"));
                out.addElement(p);
                break;
            }
            case 904:
                out.addElement(ok(id, null));
                break;
            default:
                if (me == null) {
                    out.addElement(error(id, "Not logged in"));
                } else {
                    handleSession(s, me, r, out);
                }
                break;
        }
        return out;
    }

    /** Lists, waiting invitations and rooms that hold an account's old name take its new one. */
    private void renamed(String from, String to) {
        for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
            Account a = (Account) e.nextElement();
            Object group = a.contacts.remove(from);
            if (group != null) {
                a.contacts.put(to, group);
            }
            replace(a.invitations, from, to);
        }
        for (int i = 0; i < rooms.size(); i++) {
            replace(((Room) rooms.elementAt(i)).members, from, to);
        }
    }

    private static void replace(Vector names, String from, String to) {
        int i = names.indexOf(from);
        if (i != -1) {
            names.setElementAt(to, i);
        }
    }

    /** The 412 and the notice beside it for an invitation from the named account. */
    private void invitation(String from, Vector out) {
        Packet2 p = packet(412, (short) 0);
        p.add(new PacketField((short) 1, from));
        p.add(new PacketField((short) 2, from + " added you"));
        out.addElement(p);
        Packet2 notice = packet(5, (short) 0);
        notice.add(new PacketField((short) 1, (byte) 1));
        notice.add(new PacketField((short) 2, from));
        notice.add(new PacketField((short) 3, (byte) 1));
        notice.add(new PacketField((short) 4, "contact request"));
        out.addElement(notice);
    }

    /** The invitations that wait for an account, in the order they are kept. */
    private void invitations(Account a, Vector out) {
        for (int i = 0; i < a.invitations.size(); i++) {
            invitation((String) a.invitations.elementAt(i), out);
        }
    }

    /** Requests of a logged-in session. */
    private void handleSession(Session s, Account me, Packet2 r, Vector out) {
        short id = r.getId();
        switch (r.type) {
            case 400: {
                for (Enumeration e = me.groups.keys(); e.hasMoreElements();) {
                    Integer g = (Integer) e.nextElement();
                    Packet2 p = packet(401, id);
                    p.add(new PacketField((short) 1, g.intValue()));
                    p.add(new PacketField((short) 2, (String) me.groups.get(g)));
                    out.addElement(p);
                }
                for (Enumeration e = me.contacts.keys(); e.hasMoreElements();) {
                    Account c = account((String) e.nextElement());
                    if (c != null) {
                        out.addElement(contactPacket(me, c, id));
                    }
                }
                Packet2 version = packet(420, id);
                version.add(new PacketField((short) 1, me.listVersion));
                version.add(new PacketField((short) 2, me.listTime));
                out.addElement(version);
                out.addElement(packet(403, id));
                invitations(me, out);
                break;
            }
            case 419:
                out.addElement(ok(id, null));
                for (Enumeration e = me.contacts.keys(); e.hasMoreElements();) {
                    Account c = account((String) e.nextElement());
                    if (c != null) {
                        out.addElement(presence(c));
                    }
                }
                invitations(me, out);
                break;
            case 600: {
                me.presence = r.getByte((short) 1) != null ? r.getByte((short) 1).byteValue() : 1;
                out.addElement(ok(id, null));
                pushToHolders(me, presence(me));
                break;
            }
            case 405: {
                String status = r.getString((short) 26);
                String pictureName = r.getString((short) 3);
                out.addElement(ok(id, null));
                long now = System.currentTimeMillis();
                if (status != null) {
                    me.statusText = status;
                    Packet2 p = packet(421, (short) 0);
                    p.add(new PacketField((short) 1, me.id));
                    p.add(new PacketField((short) 2, status));
                    p.add(new PacketField((short) 3, now));
                    pushToHolders(me, p);
                    Packet2 feed = packet(422, (short) 0);
                    feed.add(new PacketField((short) 1, me.id));
                    feed.add(new PacketField((short) 2, (byte) 1));
                    feed.add(new PacketField((short) 3, me.name));
                    feed.add(new PacketField((short) 4, status));
                    pushToHolders(me, feed);
                }
                if (pictureName != null) {
                    me.picture = pictureName;
                    Packet2 p = packet(423, (short) 0);
                    p.add(new PacketField((short) 1, me.id));
                    p.add(new PacketField((short) 2, pictureName));
                    p.add(new PacketField((short) 3, now));
                    pushToHolders(me, p);
                }
                break;
            }
            case 407: {
                String name = r.getString((short) 12) != null ? r.getString((short) 12) : r.getString((short) 8);
                Account c = account(name);
                if (c == null || c == me) {
                    out.addElement(error(id, "No such user: " + name));
                    break;
                }
                Integer group = r.getInt((short) 2);
                boolean added = me.contacts.get(c.name) == null;
                me.contacts.put(c.name, new Integer(group != null && me.groups.get(group) != null ? group.intValue() : -1));
                out.addElement(contactPacket(me, c, id));
                listChanged(me);
                if (added && c.contacts.get(me.name) == null && !c.invitations.contains(me.name)) {
                    c.invitations.addElement(me.name);
                    Vector v = new Vector();
                    invitation(me.name, v);
                    for (int i = 0; i < v.size(); i++) {
                        push(c, (Packet2) v.elementAt(i));
                    }
                }
                break;
            }
            case 408: {
                String name = r.getString((short) 2);
                Integer g = new Integer(nextGroupId++);
                me.groups.put(g, name);
                Packet2 p = packet(401, id);
                p.add(new PacketField((short) 1, g.intValue()));
                p.add(new PacketField((short) 2, name));
                out.addElement(p);
                listChanged(me);
                break;
            }
            case 410: {
                int g = groupId(me, r.getString((short) 2));
                if (g == -1) {
                    out.addElement(error(id, "No such group"));
                    break;
                }
                me.groups.remove(new Integer(g));
                for (Enumeration e = me.contacts.keys(); e.hasMoreElements();) {
                    String k = (String) e.nextElement();
                    if (((Integer) me.contacts.get(k)).intValue() == g) {
                        me.contacts.put(k, new Integer(-1));
                    }
                }
                out.addElement(ok(id, null));
                listChanged(me);
                break;
            }
            case 411: {
                Account c = byId(accounts, r.getInt((short) 1).intValue());
                if (c == null || me.contacts.get(c.name) == null) {
                    out.addElement(error(id, "No such contact"));
                    break;
                }
                Integer g = r.getInt((short) 2);
                me.contacts.put(c.name, g != null && me.groups.get(g) != null ? g : new Integer(-1));
                out.addElement(ok(id, null));
                listChanged(me);
                break;
            }
            case 406:
            case 409: {
                Account c = byId(accounts, r.getInt((short) 1).intValue());
                if (c == null || me.contacts.remove(c.name) == null) {
                    out.addElement(error(id, "No such contact"));
                    break;
                }
                out.addElement(ok(id, null));
                listChanged(me);
                if (c.contacts.remove(me.name) != null) {
                    Packet2 p = packet(406, (short) 0);
                    p.add(new PacketField((short) 1, me.id));
                    push(c, p);
                    listChanged(c);
                }
                break;
            }
            case 413:
            case 414: {
                if (me.invitations.isEmpty()) {
                    out.addElement(error(id, "No invitation"));
                    break;
                }
                Account c = account((String) me.invitations.elementAt(0));
                me.invitations.removeElementAt(0);
                if (r.type == 414 || c == null) {
                    out.addElement(ok(id, null));
                    break;
                }
                me.contacts.put(c.name, new Integer(-1));
                out.addElement(contactPacket(me, c, id));
                listChanged(me);
                break;
            }
            case 601: {
                Account c = account(r.getString((short) 1));
                if (c == null) {
                    out.addElement(error(id, "No such user"));
                    break;
                }
                out.addElement(ok(id, null));
                // a contact's presence and status text, as the client shows them
                if (me.contacts.containsKey(c.name)) {
                    out.addElement(presence(c));
                    Packet2 p = packet(421, (short) 0);
                    p.add(new PacketField((short) 1, c.id));
                    p.add(new PacketField((short) 2, c.statusText));
                    out.addElement(p);
                }
                break;
            }
            case 602: {
                String query = String.valueOf(r.getString((short) 1));
                StringBuffer found = new StringBuffer();
                for (Enumeration e = accounts.keys(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    if (name.indexOf(query) != -1) {
                        found.append(name).append(';');
                    }
                }
                Packet2 p = packet(502, (short) 0);
                p.add(new PacketField((short) 1, found.toString()));
                out.addElement(p);
                out.addElement(ok(id, null));
                break;
            }
            case 500:
                message(s, me, r, out);
                break;
            case 751: {
                Account peer = account(r.getString((short) 1));
                if (peer == null || !online(peer)) {
                    out.addElement(error(id, "Not online: " + r.getString((short) 1)));
                    break;
                }
                Packet2 p = packet(750, id);
                p.add(new PacketField((short) 1, peer.name));
                out.addElement(p);
                Packet2 invite = packet(750, (short) 0);
                invite.add(new PacketField((short) 1, me.name));
                invite.add(new PacketField((short) 2, String.valueOf(r.getString((short) 2))));
                push(peer, invite);
                break;
            }
            case 700: {
                int page = r.getByte((short) 2) != null ? r.getByte((short) 2).byteValue() : 0;
                for (int i = page * ROOM_PAGE; i < rooms.size() && i < (page + 1) * ROOM_PAGE; i++) {
                    Room room = (Room) rooms.elementAt(i);
                    Packet2 p = packet(701, id);
                    p.add(new PacketField((short) 1, room.name));
                    p.add(new PacketField((short) 3, room.capacity));
                    p.add(new PacketField((short) 4, room.members.size()));
                    out.addElement(p);
                }
                Packet2 end = packet(702, id);
                end.add(new PacketField((short) 1, (byte) ((rooms.size() + ROOM_PAGE - 1) / ROOM_PAGE)));
                out.addElement(end);
                break;
            }
            case 752: {
                Room room = room(r.getString((short) 1));
                if (room == null) {
                    out.addElement(error(id, "No such room"));
                    break;
                }
                if (!room.members.contains(me.name)) {
                    if (room.members.size() >= room.capacity) {
                        out.addElement(error(id, "The room is full"));
                        break;
                    }
                    room.members.addElement(me.name);
                }
                out.addElement(ok(id, null));
                String text = r.getString((short) 2);
                if (text != null && text.length() > 0) {
                    Packet2 p = packet(500, (short) 0);
                    p.add(new PacketField((short) 1, (byte) 1));
                    p.add(new PacketField((short) 2, me.name));
                    p.add(new PacketField((short) 3, (byte) 3));
                    p.add(new PacketField((short) 4, room.name));
                    p.add(new PacketField((short) 6, (short) 1));
                    p.add(new PacketField((short) 8, text));
                    toRoom(room, me, p);
                }
                break;
            }
            case 704: {
                Room room = room(r.getString((short) 1));
                if (room != null) {
                    room.members.removeElement(me.name);
                }
                out.addElement(ok(id, null));
                break;
            }
            case 417:
            case 703:
            case 705:
            case 706:
            case 709:
            case 710:
            case 753:
                out.addElement(ok(id, null));
                break;
            case 708:
            case 755: {
                Vector all = new Vector();
                Vector admins = new Vector();
                if (r.type == 708) {
                    Room room = room(r.getString((short) 1));
                    if (room != null) {
                        all = room.members;
                        if (!all.isEmpty()) {
                            admins.addElement(all.elementAt(0));
                        }
                    }
                } else {
                    int g = groupId(me, r.getString((short) 1));
                    all.addElement(me.name);
                    admins.addElement(me.name);
                    for (Enumeration e = me.contacts.keys(); e.hasMoreElements();) {
                        String k = (String) e.nextElement();
                        if (g != -1 && ((Integer) me.contacts.get(k)).intValue() == g) {
                            all.addElement(k);
                        }
                    }
                }
                Packet2 p = packet(r.type, id);
                p.add(new PacketField((short) 2, names(all, null)));
                p.add(new PacketField((short) 3, names(admins, null)));
                p.add(new PacketField((short) 4, names(all, admins)));
                out.addElement(p);
                break;
            }
            case 900: {
                Account to = account(r.getString((short) 1));
                int amount;
                try {
                    amount = Integer.parseInt(String.valueOf(r.getString((short) 2)).trim());
                } catch (NumberFormatException ex) {
                    amount = -1;
                }
                if (to == null || to == me) {
                    out.addElement(error(id, "No such user: " + r.getString((short) 1)));
                } else if (amount <= 0 || amount > me.credit) {
                    out.addElement(error(id, "Not enough credit: " + me.credit));
                } else {
                    me.credit -= amount;
                    to.credit += amount;
                    out.addElement(ok(id, "Sent " + amount + " to " + to.name + ", left " + me.credit));
                    push(me, credit(me));
                    push(to, credit(to));
                    Packet2 notice = packet(8, (short) 0);
                    notice.add(new PacketField((short) 1, (byte) 2));
                    notice.add(new PacketField((short) 2, me.name));
                    notice.add(new PacketField((short) 3, "transfer"));
                    notice.add(new PacketField((short) 4, me.name + " sent you " + amount));
                    notice.add(new PacketField((short) 5, amount));
                    push(to, notice);
                }
                break;
            }
            case 800: {
                Account to = account(r.getString((short) 1));
                if (to == null) {
                    out.addElement(error(id, "No such user: " + r.getString((short) 1)));
                } else if (r.getByte((short) 4) != null && r.getByte((short) 4).byteValue() == 1) {
                    out.addElement(ok(id, "Send " + r.getString((short) 2) + " to " + to.name + "?"));
                } else {
                    out.addElement(ok(id, "Sent to " + to.name));
                    Packet2 p = packet(804, (short) 0);
                    p.add(new PacketField((short) 1, me.name));
                    p.add(new PacketField((short) 2, me.name + ": " + r.getString((short) 2)));
                    push(to, p);
                }
                break;
            }
            case 805:
                out.addElement(ok(id, "Sent to " + r.getString((short) 1)));
                break;
            case 807:
                me.settings.put(String.valueOf(r.getString((short) 1)), r.getByte((short) 2) + "," + r.getByte((short) 3)
                    + "," + r.getByte((short) 4));
                out.addElement(ok(id, null));
                break;
            case 910: {
                int category = r.getField((short) 1) != null ? r.getField((short) 1).intValue() : 0;
                out.addElement(ok(id, "http://gateway.example/web/cat" + category + ".html?"));
                break;
            }
            case 504: {
                byte[] data = r.getBytes((short) 2);
                if (data == null || data.length == 0) {
                    out.addElement(error(id, "No picture"));
                    break;
                }
                setPicture(me, data);
                out.addElement(ok(id, "http://gateway.example/web/picture/" + me.name + ".html"));
                Packet2 p = packet(423, (short) 0);
                p.add(new PacketField((short) 1, me.id));
                p.add(new PacketField((short) 2, me.picture));
                pushToHolders(me, p);
                pushToHolders(me, packet(915, (short) 0));
                break;
            }
            case 913: {
                Account c = account(r.getString((short) 1));
                if (c == null || c.pictureBytes == null) {
                    out.addElement(error(id, "No picture"));
                    break;
                }
                Packet2 p = packet(914, id);
                p.add(new PacketField((short) 1, c.name));
                p.add(new PacketField((short) 2, c.picture));
                p.add(new PacketField((short) 3, "png"));
                p.add(new PacketField((short) 4, c.pictureBytes));
                out.addElement(p);
                break;
            }
            case 905: {
                Packet2 p = packet(906, id);
                p.add(new PacketField((short) 1, r.getByte((short) 1) != null ? r.getByte((short) 1).byteValue() : 0));
                for (int i = 0; i < 4; i++) {
                    p.add(new PacketField(SERVICE_FIELD[i], me.linked[i] == null ? "" : me.linked[i]));
                }
                out.addElement(p);
                break;
            }
            case 907:
                for (int i = 0; i < 4; i++) {
                    String name = r.getString(SERVICE_FIELD[i]);
                    me.linked[i] = name == null || name.length() == 0 ? null : name;
                    me.on[i] &= me.linked[i] != null;
                }
                out.addElement(ok(id, null));
                break;
            case 206:
            case 302: {
                int sv = service(r);
                if (sv < 0 || sv > 3 || me.linked[sv] == null) {
                    out.addElement(error(id, "The service is not linked"));
                    break;
                }
                me.on[sv] = r.type == 206;
                out.addElement(ok(id, null));
                if (me.on[sv]) {
                    Packet2 p = packet(207, (short) 0);
                    p.add(new PacketField((short) 1, SERVICE_CODE[sv]));
                    p.add(new PacketField((short) 2, (byte) 1));
                    push(me, p);
                }
                break;
            }
            default:
                out.addElement(error(id, "Unknown request " + r.type));
                break;
        }
    }

    private Room room(String name) {
        for (int i = 0; i < rooms.size(); i++) {
            if (((Room) rooms.elementAt(i)).name.equals(name)) {
                return (Room) rooms.elementAt(i);
            }
        }
        return null;
    }

    private void toRoom(Room room, Account from, Packet2 p) {
        for (int i = 0; i < room.members.size(); i++) {
            Account a = account((String) room.members.elementAt(i));
            if (a != null && a != from) {
                push(a, p);
            }
        }
    }

    /** Names each terminated by ';', leaving out those in except. */
    private static String names(Vector list, Vector except) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (except == null || !except.contains(list.elementAt(i))) {
                b.append(list.elementAt(i)).append(';');
            }
        }
        return b.toString();
    }

    private static Packet2 credit(Account a) {
        Packet2 p = packet(503, (short) 0);
        p.add(new PacketField((short) 1, a.credit));
        return p;
    }

    /** A private message (destination type 1) or a room message (2 or 3). */
    private void message(Session s, Account me, Packet2 r, Vector out) {
        short id = r.getId();
        String dest = r.getString((short) 4);
        byte destType = r.getByte((short) 3) != null ? r.getByte((short) 3).byteValue() : 1;
        Packet2 p = packet(500, (short) 0);
        p.add(new PacketField((short) 1, r.getByte((short) 1) != null ? r.getByte((short) 1).byteValue() : 1));
        p.add(new PacketField((short) 2, me.name));
        p.add(new PacketField((short) 3, destType));
        p.add(new PacketField((short) 6, r.getShort((short) 6) != null ? r.getShort((short) 6).shortValue() : 1));
        if (r.getBytes((short) 8) != null) {
            p.add(new PacketField((short) 8, r.getBytes((short) 8)));
        } else {
            p.add(new PacketField((short) 8, String.valueOf(r.getString((short) 8))));
        }
        if (destType > 1) {
            Room room = room(dest);
            if (room == null || !room.members.contains(me.name)) {
                out.addElement(error(id, "Not in the room " + dest));
                return;
            }
            p.add(new PacketField((short) 4, room.name));
            toRoom(room, me, p);
            out.addElement(ok(id, null));
            return;
        }
        Account to = account(dest);
        if (to == null) {
            out.addElement(error(id, "No such user: " + dest));
            return;
        }
        if (!online(to)) {
            out.addElement(error(id, dest + " is offline"));
            return;
        }
        if (to.contacts.get(me.name) != null) {
            p.add(new PacketField((short) 5, me.id));
        }
        push(to, p);
        out.addElement(ok(id, null));
    }

    /** Ends the account's session with a 301 carrying the retry fields. */
    private void closeSession(Session s, String text, int delay, int count) {
        Packet2 p = packet(301, (short) 0);
        p.add(new PacketField((short) 1, text));
        p.add(new PacketField((short) 2, delay));
        p.add(new PacketField((short) 4, count));
        Account a = s.account;
        if (s.out != null) {
            Vector one = new Vector();
            one.addElement(p);
            write(s, one);
            endSession(s);
            closeSocket(s);
        } else {
            s.queue.addElement(p);
            endSession(s);
            // the waiting 301 still goes out on the session's next poll
            sessions.put(s.id, s);
        }
        s.account = a;
    }

    /** An operator line: push, close, drop or notice. */
    public synchronized String operator(String line) {
        StringTokenizer t = new StringTokenizer(line);
        if (!t.hasMoreTokens()) {
            return "";
        }
        String command = t.nextToken();
        Account a = t.hasMoreTokens() ? account(t.nextToken()) : null;
        if (a == null) {
            return "no such account";
        }
        if (command.equals("push") && t.hasMoreTokens()) {
            Packet2 p = packet(Integer.parseInt(t.nextToken()), (short) 0);
            while (t.hasMoreTokens()) {
                String field = t.nextToken();
                int eq = field.indexOf('=');
                short fid = Short.parseShort(field.substring(0, eq));
                char tag = field.charAt(eq + 1);
                String v = field.substring(eq + 2).replace('_', ' ');
                p.add(tag == 'b' ? new PacketField(fid, Byte.parseByte(v)) : tag == 'h' ? new PacketField(fid,
                    Short.parseShort(v)) : tag == 'i' ? new PacketField(fid, Integer.parseInt(v)) : tag == 'l'
                    ? new PacketField(fid, Long.parseLong(v)) : new PacketField(fid, v));
            }
            push(a, p);
            return "pushed " + p.type + " to " + a.name;
        }
        if (command.equals("close")) {
            int delay = t.hasMoreTokens() ? Integer.parseInt(t.nextToken()) : 5;
            int count = t.hasMoreTokens() ? Integer.parseInt(t.nextToken()) : 3;
            int n = 0;
            for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
                Session s = (Session) e.nextElement();
                if (s.loggedIn && s.account == a) {
                    closeSession(s, "Closed by the gateway", delay, count);
                    n++;
                }
            }
            return "closed " + n + " sessions of " + a.name;
        }
        if (command.equals("notice") && t.hasMoreTokens()) {
            a.noticeType = Byte.parseByte(t.nextToken());
            a.notice = t.hasMoreTokens() ? t.nextToken("").trim() : null;
            return "notice for the next login of " + a.name;
        }
        if (command.equals("drop") && t.hasMoreTokens()) {
            int sv = Integer.parseInt(t.nextToken()) - 85;
            a.on[sv] = false;
            Packet2 p = packet(207, (short) 0);
            p.add(new PacketField((short) 1, SERVICE_CODE[sv]));
            p.add(new PacketField((short) 2, (byte) 0));
            p.add(new PacketField((short) 3, "The service dropped"));
            push(a, p);
            Packet2 notice = packet(5, (short) 0);
            notice.add(new PacketField((short) 1, (byte) 3));
            notice.add(new PacketField((short) 2, "service"));
            notice.add(new PacketField((short) 3, (byte) 1));
            notice.add(new PacketField((short) 4, "dropped"));
            push(a, notice);
            return "dropped service " + (sv + 85) + " of " + a.name;
        }
        return "unknown command";
    }
}
