/*
 * Tests I/O and TLS helper classes on the plain JVM by driving each one directly. A multiplexed
 * stream's sink is checked by parsing the frames it writes, and an ALPN handler is reached through
 * a dynamic proxy. A trust root index is given a reflected lookup method on a local trust manager.
 * A reader task runs on a dispatcher that only collects runnables, so the test controls when work
 * happens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;

public class LibraryIoTest {

    /**
     * The dynamic proxy implements this, so the handler's select is invoked as a plain call.
     */
    interface Alpn {
        String select(List<String> peerProtocols);
    }

    // Has the platform trust manager's hidden issuer lookup.
    public static final class OneRoot implements X509TrustManager {
        final X509Certificate root;

        OneRoot(X509Certificate root) { this.root = root; }

        /**
         * Matches the signature the index finds by reflection. verify throws for any certificate
         * not signed by root.
         */
        public TrustAnchor findTrustAnchorByIssuerAndSignature(X509Certificate cert) throws Exception {
            cert.verify(root.getPublicKey());
            return new TrustAnchor(root, null);
        }

        /**
         * These checks accept everything; only the issuer lookup is exercised.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType) { }

        public void checkServerTrusted(X509Certificate[] chain, String authType) { }

        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[] {root}; }
    }

    @Test
    public void flowSinkWritesWithinTheWindowAndEndsOnClose() {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        MultiplexedStream.Session session = new MultiplexedStream.Session(wire);
        // With a write window of 20000 bytes, a 30000-byte write can send only 20000 until the
        // window grows.
        MultiplexedStream stream = new MultiplexedStream(3, session, 20000, new StreamTimeout(0));
        SegmentBuffer source = new SegmentBuffer();
        source.write(new byte[30000]);

        stream.sink.write(30000, source);
        assertEquals(20000, stream.writeBytesTotal);
        // Adding 10000 lets the rest go out. The first close sends it with the end flag, and the
        // second close must add no frame.
        stream.addBytesToWriteWindow(10000);
        stream.sink.close();
        stream.sink.close();

        // Frames as "stream:length:flags".
        List<String> frames = new ArrayList<>();
        ByteBuffer bytes = ByteBuffer.wrap(wire.toByteArray());
        while (bytes.hasRemaining()) {
            // Each frame header is a three-byte length plus a type byte, read as one int and
            // shifted to drop the type. Then come one flags byte and a four-byte stream id.
            int length = bytes.getInt() >>> 8;
            int flags = bytes.get();
            frames.add(bytes.getInt() + ":" + length + ":" + flags);
            bytes.position(bytes.position() + length);
        }
        // The first frame holds 20000 bytes with no flags. The second holds the remaining 10000
        // with flag 1, which ends the stream.
        assertEquals(List.of("3:20000:0", "3:10000:1"), frames);
    }

    @Test
    public void alpnSelectsTheFirstSharedProtocolOrFallsBackToItsFirst() {
        AlpnProtocolHandler handler = new AlpnProtocolHandler(new ArrayList<>(List.of("h2", "http/1.1")));
        Alpn alpn = (Alpn) Proxy.newProxyInstance(Alpn.class.getClassLoader(), new Class<?>[] {Alpn.class}, handler);

        // The peer's order decides: http/1.1 appears before h2 in the peer list, so it is chosen.
        assertEquals("http/1.1", alpn.select(List.of("spdy/3", "http/1.1", "h2")));
        // With no shared protocol, the handler falls back to its own first protocol and keeps that
        // choice in selectedProtocol.
        assertEquals("h2", alpn.select(List.of("spdy/3")));
        assertEquals("h2", handler.selectedProtocol);
    }

    @Test
    public void fileNameComparatorBreaksTiesByNameBothWays() {
        // Missing files all have length 0: the size order ties.
        Comparator ignoringCase = new FileNameComparator(new SortComparator(), 0);
        // Chained onto the first comparator. "B" against "a" is already positive ignoring case,
        // while "A" against "a" ties there and then compares exactly, 'A' (65) against 'a' (97),
        // which is negative.
        Comparator exact = new FileNameComparator(ignoringCase, 1);

        assertTrue(ignoringCase.compare(new File("B"), new File("a")) > 0);
        assertTrue(exact.compare(new File("B"), new File("a")) > 0);
        assertTrue(exact.compare(new File("A"), new File("a")) < 0);
    }

    @Test
    public void trustRootIndexFindsTheIssuerThroughTheReflectedMethod() throws Exception {
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).commonName("root").build();
        HeldCertificate leaf = new HeldCertificate.Builder().signedBy(root).commonName("leaf").build();
        CustomTrustRootIndex index = new CustomTrustRootIndex(new OneRoot(root.certificate()),
                OneRoot.class.getMethod("findTrustAnchorByIssuerAndSignature", X509Certificate.class));

        // The leaf was signed by root, so verify passes and the anchor's certificate is returned.
        assertEquals(root.certificate(), index.findByIssuerAndSignature(leaf.certificate()));
        // A self-signed stranger fails verify inside the reflected call, and the index answers
        // null instead of throwing.
        assertNull(index.findByIssuerAndSignature(new HeldCertificate.Builder().commonName("stranger").build().certificate()));
    }

    @Test
    public void readerTaskResumesOnItsDispatcherAndFailsWhenDispatchFails() throws Exception {
        SuspendingBlock block = new SuspendingBlock() {
            @Override
            public JobContinuation create(Object receiver, BlockCallback completion) {
                // The continuation takes the context of the completion it is given, so it resumes
                // on the test's dispatcher.
                return new JobContinuation(completion, ((LazyJob) completion).context) {
                    @Override
                    public Object invokeBlock(Object result) {
                        return "ran after " + result;
                    }
                };
            }
        };
        // The dispatcher only collects runnables, and the test runs them by hand.
        List<Runnable> dispatched = new ArrayList<>();
        ReaderTask task = new ReaderTask(new JobContext(dispatched::add), block);
        // start only dispatches. The block runs when the queued runnable runs, and it resumes with
        // Unit as its result.
        assertTrue(task.start());
        dispatched.get(0).run();
        assertEquals("ran after " + kotlin.Unit.INSTANCE, task.completion.get());

        RejectedExecutionException rejection = new RejectedExecutionException("shut down");
        // When the dispatcher throws, start rethrows that same exception and the completion fails
        // with it as the cause.
        ReaderTask rejected = new ReaderTask(new JobContext(runnable -> { throw rejection; }), block);
        assertSame(rejection, assertThrows(RejectedExecutionException.class, rejected::start));
        assertSame(rejection, assertThrows(ExecutionException.class, rejected.completion::get).getCause());
    }

    @Test
    public void resettableBufferClearsWhenEmptyAndAbortsWhenNot() {
        ResettableBuffer empty = new ResettableBuffer();
        // Clearing an empty buffer is allowed and leaves its size at 0.
        empty.clear();
        assertEquals(0, empty.buffer.size);

        ResettableBuffer full = new ResettableBuffer();
        full.buffer.add("pending");
        // With an item pending, clear throws IllegalStateException instead of dropping the item.
        assertThrows(IllegalStateException.class, full::clear);
    }
}
