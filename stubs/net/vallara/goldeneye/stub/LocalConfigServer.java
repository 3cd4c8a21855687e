package net.vallara.goldeneye.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the GoldenEye remote config server, which this build cannot reach: an HTTP server on
 * 127.0.0.1 (a free port) that answers every request with the file or bytes it is given and the
 * status it is told (200 unless set), and records each request's query parameters once answered.
 * ConfigStore reaches it when the system property goldeneye.remoteConfigUrl is set to url().
 */
public class LocalConfigServer implements AutoCloseable {
    private final HttpServer server;
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private volatile byte[] body = new byte[0];
    private volatile int status = 200;

    public LocalConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/goldeneye/config.json";
    }

    public LocalConfigServer serve(File file) throws IOException {
        return serve(Files.readAllBytes(file.toPath()));
    }

    public LocalConfigServer serve(byte[] body) {
        this.body = body;
        return this;
    }

    public LocalConfigServer setStatus(int status) {
        this.status = status;
        return this;
    }

    /**
     * The query parameters of each answered request, oldest first.
     */
    public List<Map<String, String>> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        byte[] answer = body;
        try {
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
            requests.add(params);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
