/*
 * Writes arrays and matrices in the layout DataReader reads back: a 16-bit count first, then the
 * elements.
 */
package game.data.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataWriter extends DataOutputStream {
  public DataWriter(OutputStream out) {
    super(out);
  }

  public void writeByteArray(byte[] bytes) throws IOException {
    // writeShort keeps only the low 16 bits, so 40000 elements would read back as a count of
    // -25536.
    writeShort(bytes.length);
    write(bytes);
  }

  public void writeByteMatrix(byte[][] bytes) throws IOException {
    short i;
    writeShort(bytes.length);
    // The header takes its width from row 0, so all rows must share that length, and an empty
    // matrix throws ArrayIndexOutOfBoundsException.
    writeShort(bytes[0].length);
    for (i = 0; i < bytes.length; i++) {
      write(bytes[i]);
    }
  }

  public void writeIntArray(int[] ints) throws IOException {
    short i;
    writeShort(ints.length);
    for (i = 0; i < ints.length; i++) {
      writeInt(ints[i]);
    }
  }

  public void writeShortArray(short[] shorts) throws IOException {
    short i;
    writeShort(shorts.length);
    for (i = 0; i < shorts.length; i++) {
      writeShort(shorts[i]);
    }
  }

  public void writeShortMatrix(short[][] shorts) throws IOException {
    short i, j;
    writeShort(shorts.length);
    writeShort(shorts[0].length);
    for (i = 0; i < shorts.length; i++) {
      for (j = 0; j < shorts[0].length; j++) {
        writeShort(shorts[i][j]);
      }
    }
  }

  public void writeStringArray(String[] strings) throws IOException {
    short i;
    writeShort(strings.length);
    for (i = 0; i < strings.length; i++) {
      // writeUTF adds a two-byte length before each string.
      writeUTF(strings[i]);
    }
  }
}
