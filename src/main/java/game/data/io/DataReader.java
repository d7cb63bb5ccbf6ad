/*
 * Reads length-prefixed arrays and matrices from a big-endian stream in the layout DataWriter
 * writes. Each count is a signed 16-bit short read before its elements, so a negative count throws
 * NegativeArraySizeException.
 */
package game.data.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataReader extends DataInputStream {
  public DataReader(InputStream in) {
    super(in);
  }

  public byte[][] readByteMatrix() throws IOException {
    short i, n = readShort();
    // Array dimensions are evaluated left to right, so the row count is read before the row
    // length, and every row has the same length.
    byte[][] bytes = new byte[n][readShort()];
    for (i = 0; i < n; i++) {
      // readFully throws EOFException if the stream ends before a row is filled.
      readFully(bytes[i]);
    }
    return(bytes);
  }

  public short[][] readShortMatrix() throws IOException {
    short i, j;
    short n = readShort();
    short m = readShort();
    short[][] shorts = new short[n][m];
    for (i = 0; i < n; i++) {
      for (j = 0; j < m; j++) {
        shorts[i][j] = readShort();
      }
    }
    return(shorts);
  }

  public String[] readStringArray() throws IOException {
    short i, n = readShort();
    String[] strings = new String[n];
    for (i = 0; i < n; i++) {
      strings[i] = readUTF();
    }
    return(strings);
  }

  public byte[] readRemaining() throws IOException {
    // Sized by available(), so it reads only what the stream reports as ready, which can be fewer
    // than the bytes left.
    byte[] bytes = new byte[available()];
    readFully(bytes);
    return(bytes);
  }

  public byte[] readBytes() throws IOException {
    byte[] bytes = new byte[readShort()];
    readFully(bytes);
    return(bytes);
  }

  public int[] readIntArray() throws IOException {
    short i, n = readShort();
    int[] ints = new int[n];
    for (i = 0; i < n; i++) {
      ints[i] = readInt();
    }
    return(ints);
  }

  public short[] readShortArray() throws IOException {
    short i, n = readShort();
    short[] shorts = new short[n];
    for (i = 0; i < n; i++) {
      shorts[i] = readShort();
    }
    return(shorts);
  }
}
