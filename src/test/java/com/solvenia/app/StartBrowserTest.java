/*
 * Runs the host's startBrowser, stopBrowser and getStatus calls through helpers inherited from
 * BrowserHarness, with the ticket backend served by an HTTPS MockWebServer on loopback.
 * withTicketBackend makes that server the JVM's HTTPS proxy and trusts its certificate through the
 * default socket factory, runs the test body, and then restores both. The start test follows the
 * whole path: a session cookie exists, a ticket is fetched, the started service intent is captured
 * and run, and the ticket's controlUrl receives the ticket as a bearer token. The other tests
 * cover a missing sign-in, a refused ticket, and stopping.
 */
package com.solvenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Test;

/** getStatus, startBrowser and stopBrowser through the host, with the ticket backend on loopback. */
public class StartBrowserTest extends BrowserHarness {
    /**
     * Started and closed inside withTicketBackend.
     */
    private final MockWebServer ticketServer = new MockWebServer();

    @Test
    public void startBrowserFetchesATicketAndStartsTheService() throws Exception {
        String controlUrl = controlUrl();
        // A session cookie on one of the sign-in origins lets startBrowser go ahead. The ticket
        // request is expected to carry this cookie.
        CookieManager.getInstance().setCookie("https://app-one.example", "session=abc");
        JSONObject ticket = new JSONObject().put("controlUrl", controlUrl).put("ticket", "ticket-1");
        JSONObject status = withTicketBackend(new MockResponse().setBody(ticket.toString()), () -> {
            String callId = call("startBrowser", new JSONObject().put("initialUrl", "https://news.example/"));
            AtomicReference<Intent> started = new AtomicReference<>();
            // updateAndGet keeps the first intent it finds, so later polls do not take further
            // intents from the queue.
            waitFor(() -> started.updateAndGet(intent -> intent != null ? intent : shadowOf(app).getNextStartedService()) != null);
            // Robolectric records started services without running them, so the test delivers the
            // intent to the service itself.
            runService(started.get());
            return resolved(callId);
        });

        assertTrue(status.getBoolean("running"));
        assertTrue(status.getString("deviceId").startsWith("android-browser-"));
        assertTrue(status.isNull("lastError"));
        // The first recorded request is the proxy CONNECT tunnel, and the ticket POST is the
        // second.
        ticketServer.takeRequest();
        RecordedRequest request = ticketServer.takeRequest();
        assertEquals("POST /api/android-browser/device-ticket HTTP/1.1", request.getRequestLine());
        assertEquals("session=abc", request.getHeader("Cookie"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals(status.getString("deviceId"), body.getString("deviceId"));
        // The device name sent is expected to be the platform's Build.MODEL.
        assertEquals(Build.MODEL, body.getString("deviceName"));
        assertTrue(service.browserSession.isShowing());
        assertEquals("https://news.example/", shadowOf(activeTab()).getLastLoadedUrl());
        // Waits up to five seconds for the first request at the ticket's controlUrl, which must
        // carry the ticket as a bearer token.
        RecordedRequest upgrade = controlServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("Bearer ticket-1", upgrade.getHeader("Authorization"));
    }

    @Test
    public void startBrowserNeedsASignedInOrigin() {
        CookieManager.getInstance().removeAllCookies(null);
        // With no cookies at all, the call is rejected with the sign-in message and no service is
        // started.
        String message = rejected(call("startBrowser", new JSONObject()));
        assertEquals("Sign in to app-one.example, app-two.example, or app-three.example before opening Agent Browser.",
                message);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aRefusedTicketIsKeptAsLastError() throws Exception {
        CookieManager.getInstance().setCookie("https://app-two.example", "session=abc");
        // A 403 answer becomes a rejection whose message joins the status code and the response
        // body.
        String message = withTicketBackend(new MockResponse().setResponseCode(403).setBody("Signed out"),
                () -> rejected(call("startBrowser", new JSONObject())));
        assertEquals("HTTP 403: Signed out", message);
        // The same message then stays visible through getStatus as lastError.
        assertEquals(message, resolved(call("getStatus", new JSONObject())).getString("lastError"));
    }

    @Test
    public void stopBrowserClosesTheSession() throws Exception {
        runBrowser();
        // Waits for the control connection, so the stop acts on a fully running session.
        waitFor(() -> controlSocket != null);
        WebView tab = activeTab();
        JSONObject status = resolved(call("stopBrowser", new JSONObject()));
        assertFalse(status.getBoolean("running"));
        // stopBrowser only sends a stop intent. The test delivers it by hand, after which the
        // session is dropped, the tab is destroyed and the service stops itself.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.solvenia.app.action.STOP_AGENT_BROWSER", stop.getAction());
        service.onStartCommand(stop, 0, 2);
        assertNull(service.browserSession);
        assertTrue(shadowOf(tab).wasDestroyCalled());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * A body for withTicketBackend that returns the test's result and may throw checked
     * exceptions.
     */
    private interface Body<T> {
        T run() throws Exception;
    }

    /** The backend on https://app-one.example, reached through the JVM's proxy settings. */
    private <T> T withTicketBackend(MockResponse answer, Body<T> body) throws Exception {
        // One certificate is valid for both host names these tests reach through the proxy.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("app-one.example")
                .addSubjectAlternativeName("app-two.example").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        // true turns on tunnel-proxy mode: the server first answers a CONNECT, then speaks TLS on
        // the same socket.
        ticketServer.useHttps(serverCertificates.sslSocketFactory(), true);
        // Answers the CONNECT and switches that connection to TLS. The real answer is queued next.
        ticketServer.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders());
        ticketServer.enqueue(answer);
        ticketServer.start();
        // Saved so the finally block can put back the JVM-wide default.
        SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            // HttpsURLConnection reads these properties, so every HTTPS request in the body
            // reaches the loopback server whatever its host.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(ticketServer.getPort()));
            HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());
            return body.run();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
            ticketServer.close();
        }
    }
}
