/*
 * Presents bytes held in a chain of buffer segments as one ByteString without copying them. The
 * constructor records each segment's array plus a directory of cumulative end offsets and start
 * positions, and reads map a logical index to a segment through segmentIndex. getByte,
 * rangeEquals, hashCode, toByteArray and write walk the segments directly; the other methods copy
 * into a contiguous ByteString and delegate.
 */
package bytes;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  final transient byte[][] segments;
  /**
   * The first half holds each segment's cumulative logical end offset, the second half its start
   * position in the array. Segments with 3 and 5 readable bytes and a byteCount of 6 give [3, 6,
   * pos0, pos1].
   */
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null);
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    int offset = 0;
    int segmentCount = 0;

    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += (s.limit - s.pos);
      segmentCount++;
    }

    this.segments = new byte[segmentCount][];
    this.directory = new int[segmentCount * 2];

    offset = 0;
    segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount] = s.data;
      offset += (s.limit - s.pos);
      if (offset > byteCount) {
        // The last segment may hold more bytes than requested, so its end is clamped to byteCount.
        offset = byteCount;
      }
      directory[segmentCount] = offset;
      directory[segments.length + segmentCount] = s.pos;
      // Marks the segment shared, since its array is now also referenced here.
      s.shared = true;
      segmentCount++;
    }
  }

  private int segmentIndex(int pos) {
    // Searches the cumulative ends for pos + 1. With ends [3, 6], pos 2 finds 3 at index 0, while
    // pos 3 misses and gets insertion point 1 through ~i.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  /**
   * Returns a copy as a non-segmented byte string.
   */
  private ByteString toByteString() {
    // utf8, base64, hex, toString, substring, md5 and the case conversions go through this copy,
    // so each such call allocates an array of the full size.
    return new ByteString(toByteArray());
  }

  @Override public String utf8() {
    return toByteString().utf8();
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof ByteString) {
      ByteString that = (ByteString) o;
      return that.size() == size() && rangeEquals(0, that, 0, size());
    } else {
      return false;
    }
  }

  @Override public int hashCode() {
    int result = cachedHashCode;
    // Zero means not yet computed, so content whose hash really is 0 is recomputed on each call.
    if (result != 0) return result;

    result = 1;
    int segmentCount = segments.length;
    int s = 0;
    int segmentEnd = 0;
    while (s < segmentCount) {
      byte[] segment = segments[s];
      int segmentOffset = directory[segmentCount + s];
      int end = directory[s];
      // Turns this segment's logical end into an index in its array: the segment length plus its
      // start position.
      segmentEnd = end - segmentEnd + segmentOffset;
      for (int i = segmentOffset; i < segmentEnd; i++) {
        result = 31 * result + segment[i];
      }
      s++;
      segmentEnd = end;
    }
    this.cachedHashCode = result;
    return result;
  }

  @Override public byte getByte(int pos) {
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    // With ends [3, 6] and pos 4, the byte is in segment 1, whose logical start is 3, so it is
    // read at index pos1 + 1 of the second array.
    int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
    int segmentPos = directory[segments.length + segment];
    return segments[segment][(pos - segmentOffset) + segmentPos];
  }

  @Override public String base64() {
    return toByteString().base64();
  }

  @Override public boolean rangeEquals(
      int offset, ByteString other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount) return false;

    int segmentIndex = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = (segmentIndex == 0) ? 0 : directory[segmentIndex - 1];
      int segmentSize = directory[segmentIndex] - segmentOffset;
      // Compares at most up to the end of the current segment, then continues in the next one.
      int stepSize = Math.min(byteCount, (segmentOffset + segmentSize) - offset);
      int segmentPos = directory[segments.length + segmentIndex];
      int segmentByteOffset = (offset - segmentOffset) + segmentPos;
      if (!other.rangeEquals(otherOffset, segments[segmentIndex], segmentByteOffset, stepSize)) {
        return false;
      }
      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      segmentIndex++;
    }

    return true;
  }

  @Override public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    int segmentIndex = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = (segmentIndex == 0) ? 0 : directory[segmentIndex - 1];
      int segmentSize = directory[segmentIndex] - segmentOffset;
      int stepSize = Math.min(byteCount, (segmentOffset + segmentSize) - offset);
      int segmentPos = directory[segments.length + segmentIndex];
      int segmentByteOffset = (offset - segmentOffset) + segmentPos;
      if (!Util.arrayRangeEquals(
          segments[segmentIndex], segmentByteOffset, other, otherOffset, stepSize)) {
        return false;
      }
      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      segmentIndex++;
    }

    return true;
  }

  @Override public ByteString toAsciiLowercase() {
    return toByteString().toAsciiLowercase();
  }

  @Override public ByteString toAsciiUppercase() {
    return toByteString().toAsciiUppercase();
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public ByteString md5() {
    return toByteString().md5();
  }

  @Override public byte[] toByteArray() {
    byte[] result = new byte[directory[segments.length - 1]];
    int segmentCount = segments.length;
    int s = 0;
    int segmentOffset = 0;
    while (s < segmentCount) {
      int segmentPos = directory[segmentCount + s];
      int end = directory[s];
      int stepSize = end - segmentOffset;
      // Copies each segment's slice to its logical offset in the result.
      System.arraycopy(segments[s], segmentPos, result, segmentOffset, stepSize);
      s++;
      segmentOffset = end;
    }
    return result;
  }

  @Override public String hex() {
    return toByteString().hex();
  }

  @Override public String toString() {
    return toByteString().toString();
  }

  @Override void write(Buffer buffer) {
    int segmentCount = segments.length;
    int s = 0;
    int offset = 0;
    while (s < segmentCount) {
      int pos = directory[segmentCount + s];
      int limit = directory[s];
      // Wraps the existing arrays as shared, non-owning segments; pos + limit - offset is the
      // start plus this segment's length.
      Segment segment = new Segment(segments[s], pos, pos + limit - offset,
          true /* shareToken */, false /* owner */);
      if (buffer.head == null) {
        // An empty buffer gets a one-segment ring that points to itself; otherwise the segment is
        // pushed after the tail, head.prev.
        segment.prev = segment.next = segment;
        buffer.head = segment;
      } else {
        buffer.head.prev.push(segment);
      }
      s++;
      offset = limit;
    }
    buffer.size += offset;
  }
}
