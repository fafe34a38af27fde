/*
 * These tests round-trip Packet2 through toBytes, readFrom and fromBytes using one field of each
 * value kind: string, byte, short, int, long and bytes. They also check the packet's type and id.
 * A stream cut short must throw EOFException. Typed getters must answer only for their own kind, a
 * repeated field id must resolve to its last field, and a missing field must give null.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class Packet2Test {

    private static Packet2 everyTag() {
        Packet2 p = new Packet2((short) 500);
        p.setId((short) 77);
        // The non-ASCII letter checks that string text keeps its characters in both directions.
        p.add(new PacketField((short) 1, "text é"));
        p.add(new PacketField((short) 2, (byte) -3));
        p.add(new PacketField((short) 3, (short) 1234));
        p.add(new PacketField((short) 4, 123456789));
        p.add(new PacketField((short) 5, 1234567890123L));
        p.add(new PacketField((short) 6, new byte[]{1, 2, 3}));
        return p;
    }

    private static void assertEveryTag(Packet2 p) {
        assertEquals(500, p.type);
        assertEquals(77, p.getId());
        assertEquals("text é", p.getString((short) 1));
        assertEquals(-3, p.getByte((short) 2).byteValue());
        assertEquals(1234, p.getShort((short) 3).shortValue());
        assertEquals(123456789, p.getInt((short) 4).intValue());
        assertEquals(1234567890123L, p.getLong((short) 5).longValue());
        assertArrayEquals(new byte[]{1, 2, 3}, p.getBytes((short) 6));
    }

    @Test
    public void everyTagSurvivesStreamAndBody() throws Exception {
        Packet2 read = new Packet2();
        read.readFrom(new ByteArrayInputStream(everyTag().toBytes()));
        assertEveryTag(read);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(everyTag().toBytes());
        // A packet with no fields between two full ones checks that fromBytes splits a body of
        // back-to-back packets into each one, in order.
        body.write(new Packet2((short) 3).toBytes());
        body.write(everyTag().toBytes());
        Packet2[] packets = Packet2.fromBytes(body.toByteArray());
        assertEquals(3, packets.length);
        assertEveryTag(packets[0]);
        assertEquals(3, packets[1].type);
        assertEveryTag(packets[2]);
        // An empty body gives an empty array, not an error.
        assertEquals(0, Packet2.fromBytes(new byte[0]).length);
    }

    @Test
    public void endOfStreamThrows() throws Exception {
        byte[] bytes = everyTag().toBytes();
        // Dropping the last two bytes leaves the packet ending inside a field, so readFrom must
        // throw EOFException, just as it must for an empty stream.
        byte[] cut = new byte[bytes.length - 2];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        try {
            new Packet2().readFrom(new ByteArrayInputStream(cut));
            fail();
        } catch (EOFException expected) {
        }
        try {
            new Packet2().readFrom(new ByteArrayInputStream(new byte[0]));
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void gettersFollowTheFieldsRules() {
        Packet2 p = new Packet2((short) 910);
        // A packet with no id set reports 0.
        assertEquals(0, p.getId());
        p.add(new PacketField((short) 1, (byte) 10));
        p.add(new PacketField((short) 3, 42L));
        p.add(new PacketField((short) 4, "a"));
        p.add(new PacketField((short) 4, "b"));
        // the last field with an id wins, on the wire too
        assertEquals("b", p.getString((short) 4));
        // getField gives the byte field as a number, and getString turns both the long 42 and the
        // byte 10 into text.
        assertEquals(10, p.getField((short) 1).intValue());
        assertEquals("42", p.getString((short) 3));
        assertEquals("10", p.getString((short) 1));
        // typed getters answer only for their own tag, and null for a missing field
        assertNull(p.getInt((short) 1));
        assertNull(p.getByte((short) 3));
        assertNull(p.getString((short) 9));
        assertNull(p.getField((short) 9));
        // The array starts as {null} so that `again` is assigned before the try. The catch turns
        // any exception into a failure that carries its text.
        Packet2[] again = {null};
        try {
            again = Packet2.fromBytes(p.toBytes());
        } catch (Exception ex) {
            fail(ex.toString());
        }
        assertEquals("b", again[0].getString((short) 4));
        // Both tag-4 fields travel on the wire, so four fields come back even though getString
        // answers with only the last one.
        assertEquals(4, again[0].fields.size());
    }
}
