/*
 * Runs an in-process HTTP server for tests on the loopback address, answering each request from
 * canned responses looked up by its exact path. respond and respondHeader fill two concurrent maps
 * that handle reads on the server's worker threads. handle records every request in the public
 * requests list before answering, so a test thread can poll it while a delayed response is still
 * pending. close stops the server at once.
 */
package net.vallara.ads.common.connection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test HTTP server on 127.0.0.1 with a free port. Each path answers what respond(..) set for it
 * (404 otherwise) and every request is recorded.
 */
public class LocalHttpServer implements AutoCloseable {

    /**
     * Snapshot of one received request; query is the raw, still percent-encoded query and is null
     * when the URI has none.
     */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public Map<String, List<String>> headers;
        public byte[] body;
    }

    private static class Response {
        int status;
        byte[] body;
        long delayMillis;
    }

    /**
     * Copy-on-write so the test thread can read and iterate while handler threads append.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Response> responses = new ConcurrentHashMap<>();
    private final Map<String, Map<String, List<String>>> responseHeaders = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context for "/" sends every path to handle, which does an exact lookup, so "/a/b"
        // never falls back to the response for "/a".
        server.createContext("/", this::handle);
        // A cached pool gives each request its own thread, so one delayed response does not hold
        // up the others.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public LocalHttpServer respond(String path, int status, byte[] body) {
        return respond(path, status, body, 0);
    }

    /**
     * A later call for the same path replaces the earlier response; headers set through
     * respondHeader are kept separately and are not cleared here.
     */
    public LocalHttpServer respond(String path, int status, byte[] body, long delayMillis) {
        Response response = new Response();
        response.status = status;
        response.body = body;
        response.delayMillis = delayMillis;
        responses.put(path, response);
        return this;
    }

    /**
     * Adds a response header for the path; the JDK server sends the name with only its first letter upper case ("X-Test" as "X-test").
     */
    public LocalHttpServer respondHeader(String path, String name, String value) {
        // Values accumulate: adding the same name twice sends both values.
        responseHeaders.computeIfAbsent(path, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(value);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.query = exchange.getRequestURI().getRawQuery();
        request.headers = exchange.getRequestHeaders();
        // The whole body is read before the request is recorded, so a test never sees a partial
        // upload.
        request.body = readAll(exchange.getRequestBody());
        requests.add(request);
        Response response = responses.get(request.path);
        try {
            // The sleep comes after recording, so a test can already see the request while its
            // answer is held back; paths with no response are not delayed.
            if (response != null && response.delayMillis > 0) {
                Thread.sleep(response.delayMillis);
            }
            // Headers are looked up independently of the response, so they are sent even with the
            // 404 for an unregistered path.
            Map<String, List<String>> headers = responseHeaders.get(request.path);
            if (headers != null) {
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    for (String value : header.getValue()) {
                        exchange.getResponseHeaders().add(header.getKey(), value);
                    }
                }
            }
            byte[] body = response == null ? new byte[0] : response.body;
            // A length of -1 tells the JDK server there is no body. An unregistered path therefore
            // gets 404 with no body, and so does any response registered with an empty array.
            exchange.sendResponseHeaders(response == null ? 404 : response.status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (InterruptedException | IOException ignored) {
        } finally {
            // The exchange is closed in finally even when the sleep is interrupted or the client
            // has gone away; such failures are swallowed, so the client only sees the connection
            // end.
            exchange.close();
        }
    }

    /**
     * Copies the stream to its end in 4096-byte chunks and returns the bytes; an empty body gives
     * an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }
}
