/*
 * A gateway packet: type, request id and typed fields, kept in the order they were added.
 * Wire format (big-endian): short type, short id, short fieldCount, then per field
 * short fieldId, byte tag, value (1 writeUTF, 2 byte, 3 short, 4 int, 5 long, 6 int length + bytes).
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Packet2 {
    public short type;
    /**
     * Stays 0 until setId is called, and toBytes writes it as is.
     */
    private short id = 0;
    public Vector fields = new Vector();

    public Packet2() {
    }

    public Packet2(short type) {
        this.type = type;
    }

    public final short getId() {
        return id;
    }

    public final void setId(short id) {
        this.id = id;
    }

    public final void add(PacketField f) {
        fields.addElement(f);
    }

    /**
     * Searches from the end, so when a field id was added more than once the latest one wins; a
     * packet with field 1 added for "gif" and then "png" answers the "png" one.
     */
    public final PacketField getField(short fieldId) {
        for (int i = fields.size() - 1; i >= 0; i--) {
            PacketField f = (PacketField) fields.elementAt(i);
            if (f.id == fieldId) {
                return f;
            }
        }
        return null;
    }

    /**
     * A field that exists but has another tag counts as absent, so getInt on a string field gives
     * null and does no conversion.
     */
    private Object valueOf(short fieldId, byte tag) {
        PacketField f = getField(fieldId);
        return f != null && f.tag == tag ? f.value : null;
    }

    /**
     * Any field except a byte array is turned into text, so an int field holding 5 reads as "5".
     */
    public final String getString(short fieldId) {
        PacketField f = getField(fieldId);
        if (f == null || f.value == null || f.tag == PacketField.BYTES) {
            return null;
        }
        return f.value.toString();
    }

    public final Byte getByte(short fieldId) {
        return (Byte) valueOf(fieldId, PacketField.BYTE);
    }

    public final Short getShort(short fieldId) {
        return (Short) valueOf(fieldId, PacketField.SHORT);
    }

    public final Integer getInt(short fieldId) {
        return (Integer) valueOf(fieldId, PacketField.INT);
    }

    public final Long getLong(short fieldId) {
        return (Long) valueOf(fieldId, PacketField.LONG);
    }

    public final byte[] getBytes(short fieldId) {
        return (byte[]) valueOf(fieldId, PacketField.BYTES);
    }

    /**
     * Writes into an in-memory buffer, so the catch is needed only because DataOutputStream
     * declares IOException.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeShort(type);
            out.writeShort(id);
            // The field count is written as a short, before the fields, in the order they were
            // added.
            out.writeShort(fields.size());
            for (int i = 0; i < fields.size(); i++) {
                PacketField f = (PacketField) fields.elementAt(i);
                out.writeShort(f.id);
                out.writeByte(f.tag);
                switch (f.tag) {
                    case PacketField.STRING:
                        // A null string goes out as an empty one, so reading it back gives "" and
                        // not null.
                        out.writeUTF(f.value == null ? "" : (String) f.value);
                        break;
                    case PacketField.BYTE:
                        out.writeByte(((Byte) f.value).byteValue());
                        break;
                    case PacketField.SHORT:
                        out.writeShort(((Short) f.value).shortValue());
                        break;
                    case PacketField.INT:
                        out.writeInt(((Integer) f.value).intValue());
                        break;
                    case PacketField.LONG:
                        out.writeLong(((Long) f.value).longValue());
                        break;
                    default:
                        // A null byte array is sent as length 0 followed by no bytes.
                        byte[] data = f.value == null ? new byte[0] : (byte[]) f.value;
                        out.writeInt(data.length);
                        out.write(data);
                        break;
                }
            }
            out.flush();
        } catch (IOException ex) {
        }
        return buffer.toByteArray();
    }

    /**
     * Reads exactly one packet; a stream that ends first throws EOFException.
     */
    public final void readFrom(InputStream stream) throws IOException {
        // Wraps the given stream without buffering, so it consumes exactly one packet's bytes and
        // leaves the rest for the next call.
        DataInputStream in = new DataInputStream(stream);
        type = in.readShort();
        id = in.readShort();
        int count = in.readShort();
        // Replaces the field list, so a reused Packet2 drops every field it had before.
        fields = new Vector();
        for (int i = 0; i < count; i++) {
            short fieldId = in.readShort();
            byte tag = in.readByte();
            Object value;
            switch (tag) {
                case PacketField.STRING:
                    value = in.readUTF();
                    break;
                case PacketField.BYTE:
                    value = new Byte(in.readByte());
                    break;
                case PacketField.SHORT:
                    value = new Short(in.readShort());
                    break;
                case PacketField.INT:
                    value = new Integer(in.readInt());
                    break;
                case PacketField.LONG:
                    value = new Long(in.readLong());
                    break;
                case PacketField.BYTES:
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    value = data;
                    break;
                default:
                    // An unknown tag stops the read, because the length of its value cannot be
                    // known.
                    throw new IOException("bad field tag " + tag);
            }
            fields.addElement(new PacketField(fieldId, tag, value));
        }
    }

    /**
     * Reads packets until the bytes run out: an HTTP reply may hold several.
     */
    public static Packet2[] fromBytes(byte[] body) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        Vector packets = new Vector();
        // On a ByteArrayInputStream, available() is the count of bytes left, so the loop ends
        // exactly at the end of the body; an empty body gives an empty array, and a cut-off packet
        // at the end throws.
        while (in.available() > 0) {
            Packet2 p = new Packet2();
            p.readFrom(in);
            packets.addElement(p);
        }
        // Copies the packets into an array sized to match, in the order they were read.
        Packet2[] result = new Packet2[packets.size()];
        packets.copyInto(result);
        return result;
    }
}
