// Stand-in for OkHttp's HTTP/2 stream: its id on a session, its outgoing sink and the flow-control
// window for writes.
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;

import okhttp3.internal.Util;

public final class MultiplexedStream {

    // Stand-in for OkHttp's HTTP/2 connection: writes DATA frames (9-byte header, then payload) to an
    // output stream and tracks the streams still open on it.
    public static final class Session {
        private final DataOutputStream out;
        public final Set<Integer> openStreams = new HashSet<>();

        public Session(OutputStream out) {
            this.out = new DataOutputStream(out);
        }

        // Takes byteCount bytes from source (null when byteCount is 0) and sends them in one frame.
        public synchronized void writeData(int streamId, boolean finished, SegmentBuffer source, long byteCount) {
            byte[] payload = byteCount == 0 ? Util.EMPTY_BYTE_ARRAY : source.readBytes(byteCount);
            try {
                out.writeInt(payload.length << 8);
                out.writeByte(finished ? 1 : 0);
                out.writeInt(streamId);
                out.write(payload);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public synchronized void flush() {
            try {
                out.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public final int id;
    public final Session session;
    public final StreamTimeout writeTimeout;
    public final FlowSink sink;
    public long writeBytesTotal;
    public long writeBytesMaximum;
    private int resetCode;

    public MultiplexedStream(int id, Session session, long initialWindow, StreamTimeout writeTimeout) {
        this.id = id;
        this.session = session;
        this.writeBytesMaximum = initialWindow;
        this.writeTimeout = writeTimeout;
        this.sink = new FlowSink(this, false);
        synchronized (session) {
            session.openStreams.add(id);
        }
    }

    // The peer's RST_STREAM code, 0 while the stream is healthy.
    public synchronized int errorCode() {
        return resetCode;
    }

    public synchronized void reset(int code) {
        resetCode = code;
        notifyAll();
    }

    // A WINDOW_UPDATE from the peer: more bytes may be written, and blocked writers wake up.
    public synchronized void addBytesToWriteWindow(long delta) {
        writeBytesMaximum += delta;
        notifyAll();
    }

    public void checkOutNotClosed() {
        if (sink.closed) {
            throw new UncheckedIOException(new IOException("stream closed"));
        } else if (sink.finished) {
            throw new UncheckedIOException(new IOException("stream finished"));
        } else if (resetCode != 0) {
            throw new UncheckedIOException(new IOException("stream was reset: " + resetCode));
        }
    }

    // Once the outgoing side is closed, the session forgets the stream.
    public void cancelStreamIfNecessary() {
        boolean closed;
        synchronized (this) {
            closed = sink.closed;
        }
        if (closed) {
            synchronized (session) {
                session.openStreams.remove(id);
            }
        }
    }
}
