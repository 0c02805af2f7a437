/*
 * Static helpers for the bytes package: range comparison, bounds checks, unchecked rethrow and
 * byte-order reversal.
 */
package bytes;

import java.nio.charset.Charset;

final class Util {

  public static final Charset UTF_8 = Charset.forName("UTF-8");

  public static boolean arrayRangeEquals(
      byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
    for (int i = 0; i < byteCount; i++) {
      if (a[i + aOffset] != b[i + bOffset]) return false;
    }
    return true;
  }

  public static void checkOffsetAndCount(long size, long offset, long byteCount) {
    // OR-ing the two values is negative if either is, and size - offset < byteCount avoids the
    // overflow that offset + byteCount could cause.
    if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
      throw new ArrayIndexOutOfBoundsException(
          String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
    }
  }

  public static void sneakyRethrow(Throwable t) {
    // The type parameter is erased, so a checked exception is thrown without being declared.
    Util.<Error>sneakyThrow2(t);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void sneakyThrow2(Throwable t) throws T {
    throw (T) t;
  }

  public static int reverseBytesInt(int i) {
    // For example, 0x11223344 becomes 0x44332211.
    return (i & 0xff) << 24
        | (i & 0xff_00_00_00) >>> 24
        | (i & 0x00_ff_00_00) >>> 8
        | (i & 0x00_00_ff_00) << 8;
  }

  public static short reverseBytesShort(short s) {
    int i = s & 0xffff;
    return (short) ((i & 0xff) << 8 | (i & 0xff00) >>> 8);
  }

}
