// Stand-in for okio's Sink: takes bytes from a buffer, flushes, closes, and has a timeout.
package unnamed;

public interface OutputSink {
    void write(long byteCount, SegmentBuffer source);

    void flush();

    void close();

    StreamTimeout timeout();
}
