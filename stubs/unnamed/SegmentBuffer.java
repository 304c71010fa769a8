// Stand-in for okio's Buffer: a byte queue written at the end and read from the front.
package unnamed;

import java.util.Arrays;

import okhttp3.internal.Util;

public final class SegmentBuffer {
    private byte[] data = Util.EMPTY_BYTE_ARRAY;
    public long size;

    public void write(byte[] bytes) {
        byte[] grown = Arrays.copyOf(data, data.length + bytes.length);
        System.arraycopy(bytes, 0, grown, data.length, bytes.length);
        data = grown;
        size = data.length;
    }

    // Moves byteCount bytes from the front of source to the end of this buffer.
    public void write(long byteCount, SegmentBuffer source) {
        write(source.readBytes(byteCount));
    }

    public byte[] readBytes(long byteCount) {
        if (byteCount < 0 || byteCount > size) {
            throw new IllegalArgumentException("byteCount " + byteCount + " of " + size);
        }
        byte[] head = Arrays.copyOf(data, (int) byteCount);
        data = Arrays.copyOfRange(data, (int) byteCount, data.length);
        size = data.length;
        return head;
    }
}
