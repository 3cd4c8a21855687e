/*
 * Runs AcbHttpConnection against a LocalHttpServer that each test instance creates and tearDown
 * closes. Covered are a GET with params, repeated headers and a user agent, a 404, a POST with a
 * raw body or multipart parts, a download into a file, a connect timeout and a cancel. The run
 * helper starts a connection, drains the main looper until the listener fires, and expects exactly
 * one callback and no error. The listener's callbacks therefore arrive through the main looper.
 */
package net.vallara.ads.common.connection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AcbHttpConnectionTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server; the
     * constructor declares Exception because this initializer can throw.
     */
    private final LocalHttpServer server = new LocalHttpServer();

    public AcbHttpConnectionTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Both callbacks add to one counter, so a connection that reports twice shows calls of 2;
     * error keeps the last failure passed in.
     */
    static class Result implements AcbHttpConnection.OnConnectionFinishedListener {
        int calls;
        AcbError error;

        @Override
        public void onConnectionFailed(AcbHttpConnection connection, AcbError error) {
            calls++;
            this.error = error;
        }

        @Override
        public void onConnectionFinished(AcbHttpConnection connection) {
            calls++;
        }
    }

    /** Starts the connection, runs the main looper until it reports, and checks that it finished. */
    static void run(AcbHttpConnection connection) throws InterruptedException {
        Result result = new Result();
        connection.setConnectionFinishedListener(result).startAsync();
        for (int i = 0; i < 500 && result.calls == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one report is expected, and it must be onConnectionFinished, not a failure.
        assertEquals(1, result.calls);
        assertEquals(null, result.error);
    }

    @Test
    public void getSendsParamsAndHeadersAndReadsTheResponse() throws Exception {
        server.respond("/get", 200, "hello".getBytes()).respondHeader("/get", "X-test", "a");
        AcbHttpConnection connection = new AcbHttpConnection(server.url("/get"));
        run(connection.putRequestParam("q", "v").addHeader("X-Req", "1").addHeader("X-Req", "2").setUserAgent("agent"));
        assertTrue(connection.isSucceeded());
        assertEquals("hello", connection.getBodyString());
        assertEquals("a", connection.getHeaderField("X-test"));
        LocalHttpServer.Request request = server.requests.get(0);
        assertEquals("GET q=v", request.method + " " + request.query);
        // The server records header names in its own letter case; both X-Req values are expected,
        // as the server records them, and the user agent arrives as its own header.
        assertEquals("[1;2]", String.valueOf(request.headers.get("X-req")));
        assertEquals("[agent]", String.valueOf(request.headers.get("User-agent")));

        AcbHttpConnection missing = new AcbHttpConnection(server.url("/missing"));
        // A 404 still goes through run, so it counts as finished with no AcbError; only
        // isSucceeded and the response code show the failure.
        run(missing);
        assertFalse(missing.isSucceeded());
        assertEquals(404, missing.getResponseCode());
    }

    @Test
    public void postSendsBodyOrMultipartParts() throws Exception {
        server.respond("/post", 200, "ok".getBytes());
        run(new AcbHttpConnection(server.url("/post"), HttpRequest.Method.POST).setRequestBody("{\"a\":1}"));
        // The raw body must reach the server unchanged.
        assertEquals("POST {\"a\":1}", server.requests.get(0).method + " " + new String(server.requests.get(0).body));

        File file = File.createTempFile("part", ".txt");
        Files.write(file.toPath(), "file content".getBytes());
        run(new AcbHttpConnection(server.url("/post"), HttpRequest.Method.POST)
                .addParamPart("name", "value").addFilePart("upload", "f.txt", "text/plain", file));
        LocalHttpServer.Request request = server.requests.get(1);
        // Each part is checked with its CRLF framing: headers, a blank line, the content, then
        // CRLF.
        assertTrue(request.headers.get("Content-type").get(0).startsWith("multipart/form-data"));
        String sent = new String(request.body);
        assertTrue(sent, sent.contains("name=\"name\"\r\n\r\nvalue\r\n"));
        assertTrue(sent, sent.contains("name=\"upload\"; filename=\"f.txt\"\r\nContent-Type: text/plain\r\n\r\nfile content\r\n"));
    }

    @Test
    public void downloadsToFile() throws Exception {
        byte[] data = new byte[20000];
        // 20000 bytes with a nonzero last byte, so a file cut short or padded would fail the
        // comparison.
        data[19999] = 7;
        server.respond("/file", 200, data);
        File file = File.createTempFile("download", ".bin");
        AcbHttpConnection connection = new AcbHttpConnection(server.url("/file")).setDownloadFile(file);
        run(connection);
        assertTrue(connection.isSucceeded());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // When the body goes to a file, none of it is kept in memory.
        assertEquals(0, connection.getBody().length);

        // an error answer leaves the downloaded file as it was
        run(new AcbHttpConnection(server.url("/missing")).setDownloadFile(file));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void slowServerTimesOutAndCanceledConnectionReportsNothing() throws Exception {
        // /slow is set up to answer late, 300 against the 200 ms connect timeout set below.
        server.respond("/slow", 200, "late".getBytes(), 300);
        Result timedOut = new Result();
        new AcbHttpConnection(server.url("/slow")).setConnectTimeout(200).setConnectionFinishedListener(timedOut).startAsync();
        // The timeout runs on the main looper's clock: nothing is reported after 199 ms of looper
        // time, and the error comes at 200 ms.
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertEquals(0, timedOut.calls);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(AcbHttpConnection.ACB_CONNECTION_ERROR_TIMEOUT, timedOut.error.getCode());

        Result canceled = new Result();
        AcbHttpConnection connection = new AcbHttpConnection(server.url("/slow")).setConnectionFinishedListener(canceled);
        connection.startAsync();
        // Waits until the server has seen this second request, so the cancel lands while the
        // request is still in flight.
        for (int i = 0; i < 500 && server.requests.size() < 2; i++) {
            Thread.sleep(10);
        }
        connection.cancel();
        // 700 ms is long past the late answer, so any report it would cause is already posted when
        // the looper runs.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        // The timed-out connection must not report a second time when its late answer arrives.
        assertEquals(1, timedOut.calls);
        assertEquals(0, canceled.calls);
        assertEquals(AcbHttpConnection.HSConnectionStatus.Canceled, connection.getStatus());
    }
}
