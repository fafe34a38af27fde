/*
 * One typed field of a Packet2: a field id and a String, byte, short, int, long or byte[] value.
 */
package unnamed;

public final class PacketField {
    public static final byte STRING = 1;
    public static final byte BYTE = 2;
    public static final byte SHORT = 3;
    public static final byte INT = 4;
    public static final byte LONG = 5;
    public static final byte BYTES = 6;

    public short id;
    public byte tag;
    public Object value;

    public PacketField(short id, String v) {
        this(id, STRING, v);
    }

    public PacketField(short id, byte v) {
        this(id, BYTE, new Byte(v));
    }

    public PacketField(short id, short v) {
        this(id, SHORT, new Short(v));
    }

    public PacketField(short id, int v) {
        this(id, INT, new Integer(v));
    }

    public PacketField(short id, long v) {
        this(id, LONG, new Long(v));
    }

    public PacketField(short id, byte[] v) {
        this(id, BYTES, v);
    }

    /**
     * Used by Packet2.readFrom, which already holds the value boxed to match the tag.
     */
    PacketField(short id, byte tag, Object value) {
        this.id = id;
        this.tag = tag;
        this.value = value;
    }

    /**
     * Widens byte and short values and truncates long values to their low 32 bits, so a LONG of
     * 4294967297 gives 1; any other tag is parsed as a decimal string and throws
     * NumberFormatException if the text is not a number.
     */
    public final int intValue() {
        switch (tag) {
            case BYTE:
                return ((Byte) value).byteValue();
            case SHORT:
                return ((Short) value).shortValue();
            case INT:
                return ((Integer) value).intValue();
            case LONG:
                return (int) ((Long) value).longValue();
            default:
                return Integer.parseInt((String) value);
        }
    }
}
