package game.data.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bytes from a stream of lowercase hexadecimal digit pairs.
 */
public class HexInputStream extends InputStream {
  private InputStream in;
  private static String HEX_DIGITS = "0123456789abcdef";

  public HexInputStream(InputStream in) {
    this.in = in;
  }

  /**
   * Two characters make one byte, so the underlying count is halved and rounded down.
   */
  public int available() throws IOException{
    return in.available() >> 1;
  }

  public void close() throws IOException{
    if (in != null) in.close();
    in = null;
  }

  public synchronized void mark(int readLimit){
    in.mark(readLimit << 1);
  }

  public boolean markSupported(){
    return in.markSupported();
  }

  /**
   * Returns the number of bytes read, fewer than len at the end of the data, or -1 when none are
   * left.
   */
  public int read(byte[] buf, int off, int len) throws IOException {
    for (int k = 0; k < len; k++) {
      int i = read();
      if (i == -1)
        return k == 0 ? -1 : k;
      else
        buf[off+k] = (byte)(i & 0xFF);
    }
    return len;
  }

  public int read(byte[] buf) throws IOException {
    int len = buf.length;
    for (int k = 0; k < len; k++) {
      int i = read();
      if (i == -1)
        return k == 0 ? -1 : k;
      else
        buf[k] = (byte)(i & 0xFF);
    }
    return len;
  }

  /**
   * High digit first, for example "3f" gives 63. If either character is missing it returns -1, so
   * a lone trailing digit is dropped.
   */
  public int read() throws IOException {
    int v = in.read();
    if (v == -1) return -1;
    v = HEX_DIGITS.indexOf(v) << 4;
    int i2 = in.read();
    if (i2 == -1) return -1;
    v |= HEX_DIGITS.indexOf(i2);
    return v;
  }

  public synchronized void reset() throws IOException{
    in.reset();
  }

  /**
   * Skips two characters per byte, and the returned count is in bytes.
   */
  public long skip(long n) throws IOException{
    return in.skip(n << 1) >> 1;
  }
}
