/*
 * Round-trip tests for DataWriter and DataReader, which must read each array, matrix and string
 * layout back in the order it was written, plus tests for HexInputStream turning pairs of hex
 * characters into bytes.
 */
package game.data.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DataIoTest {
    @Test
    public void everyLayoutReadsBackAsWritten() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter out = new DataWriter(bytes);
        out.writeByteArray(new byte[] { 1, 2, 3 });
        out.writeByteMatrix(new byte[][] { { 1, 2 }, { 3, 4 }, { 5, 6 } });
        out.writeShortMatrix(new short[][] { { 1, 2, 3 }, { -4, 5, 6 } });
        out.writeIntArray(new int[] { 7, -8 });
        out.writeShortArray(new short[] { 9 });
        out.writeStringArray(new String[] { "\u7b80\u5355", "" });
        out.writeByte(42);
        // Reads follow the write order exactly, since each read consumes the next value from one
        // shared byte stream.
        DataReader in = new DataReader(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new byte[] { 1, 2, 3 }, in.readBytes());
        assertArrayEquals(new byte[][] { { 1, 2 }, { 3, 4 }, { 5, 6 } }, in.readByteMatrix());
        assertArrayEquals(new short[][] { { 1, 2, 3 }, { -4, 5, 6 } }, in.readShortMatrix());
        assertArrayEquals(new int[] { 7, -8 }, in.readIntArray());
        assertArrayEquals(new short[] { 9 }, in.readShortArray());
        assertArrayEquals(new String[] { "\u7b80\u5355", "" }, in.readStringArray());
        // writeByte left one trailing byte after the structured values, so readRemaining returns
        // just 42.
        assertArrayEquals(new byte[] { 42 }, in.readRemaining());
    }

    @Test(expected = NegativeArraySizeException.class)
    public void aNegativeCountFails() throws IOException {
        // The two 0xff bytes form an element count that reads as negative, so allocating the array
        // throws.
        new DataReader(new ByteArrayInputStream(new byte[] { (byte) 0xff, (byte) 0xff })).readShortArray();
    }

    @Test
    public void hexDigitPairsMakeBytes() throws IOException {
        HexInputStream in = new HexInputStream(new ByteArrayInputStream("3f00ff1".getBytes()));
        // The seven digits make three full pairs, and the seventh digit cannot form a byte on its
        // own.
        assertEquals(3, in.available());
        assertEquals(0x3f, in.read());
        byte[] two = new byte[2];
        assertEquals(2, in.read(two));
        assertArrayEquals(new byte[] { 0, (byte) 0xff }, two);
        assertEquals("a lone last digit is dropped", -1, in.read());
        in = new HexInputStream(new ByteArrayInputStream("ab".getBytes()));
        // Only one pair remains, so a two-byte request gets one byte.
        assertEquals("a short read at the end", 1, in.read(two, 0, 2));
        assertEquals(-1, in.read(two));
    }
}
