/*
 * Wraps one request of the http-request library behind the SDK's own types, so callers see Method,
 * UploadProgress and IOException rather than the library's classes. Static factories build the URL
 * with its query parameters and pick the verb; the fluent setters configure the connection before
 * it opens. A raw body is written into the stream from openOutput, and code() closes that stream
 * to send the body before it reads the status; stream(), headers() and message() then give the
 * response, and disconnect() releases the connection.
 */
package net.vallara.ads.common.connection.httplib;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The SDK's view of one HTTP request, carried out by kevinsawicki's http-request library. A raw
 * request body goes through openOutput() and getRequestOutputStream(); multipart bodies go through
 * part(..).
 */
public class HttpRequest {

    public enum Method {
        /**
         * Each name is passed unchanged as the HTTP verb through method.name() in the constructor.
         */
        GET, DELETE, HEAD, PUT, POST
    }

    /**
     * Only HttpURLConnection is used; the type is kept for AcbHttpConnection.setHttpEngine.
     */
    public enum HttpEngineType {
        URL_CONNECTION
    }

    /**
     * Upload progress of multipart file parts: bytes sent so far and the total to send.
     */
    public interface UploadProgress {
        void onUpload(long bytesSent, long totalBytes);
    }

    public static class RequestOutputStream extends BufferedOutputStream {
        RequestOutputStream(OutputStream out, int size) {
            super(out, size);
        }
    }

    private final com.github.kevinsawicki.http.HttpRequest request;
    private RequestOutputStream output;

    public HttpRequest(String url, Method method) {
        this.request = new com.github.kevinsawicki.http.HttpRequest(url, method.name());
    }

    public static URL getValidURL(String url) throws MalformedURLException {
        // Only parses the string; a URL the JDK cannot parse throws MalformedURLException, and
        // nothing more is checked.
        return new URL(url);
    }

    private static String withParams(String url, Map<String, String> params, boolean encode) {
        String full = com.github.kevinsawicki.http.HttpRequest.append(url, params);
        return encode ? com.github.kevinsawicki.http.HttpRequest.encode(full) : full;
    }

    public static HttpRequest get(String url, Map<String, String> params, boolean encode) {
        return new HttpRequest(withParams(url, params, encode), Method.GET);
    }

    public static HttpRequest delete(String url, Map<String, String> params, boolean encode) {
        return new HttpRequest(withParams(url, params, encode), Method.DELETE);
    }

    public static HttpRequest head(String url, Map<String, String> params, boolean encode) {
        return new HttpRequest(withParams(url, params, encode), Method.HEAD);
    }

    public static HttpRequest put(String url, Map<String, String> params, boolean encode) {
        return new HttpRequest(withParams(url, params, encode), Method.PUT);
    }

    public static HttpRequest post(String url, Map<String, String> params, boolean encode) {
        return new HttpRequest(withParams(url, params, encode), Method.POST);
    }

    public HttpRequest followRedirects(boolean followRedirects) {
        request.followRedirects(followRedirects);
        return this;
    }

    public HttpRequest connectTimeout(int timeout) {
        request.connectTimeout(timeout);
        return this;
    }

    public HttpRequest readTimeout(int timeout) {
        request.readTimeout(timeout);
        return this;
    }

    public HttpRequest useCaches(boolean useCaches) {
        request.useCaches(useCaches);
        return this;
    }

    /**
     * A null agent leaves the platform's default in place.
     */
    public HttpRequest userAgent(String userAgent) {
        if (userAgent != null) {
            request.userAgent(userAgent);
        }
        return this;
    }

    public HttpRequest header(String name, String value) {
        request.header(name, value);
        return this;
    }

    /**
     * Only the first call opens the stream. setDoOutput has to come before getOutputStream, and
     * getting that stream connects, so timeouts and headers must be set before this call.
     */
    public HttpRequest openOutput() throws IOException {
        if (output == null) {
            request.getConnection().setDoOutput(true);
            // The buffer size is the wrapped request's bufferSize, so body writes reach the
            // connection in chunks of that size.
            output = new RequestOutputStream(request.getConnection().getOutputStream(), request.bufferSize());
        }
        return this;
    }

    public RequestOutputStream getRequestOutputStream() {
        // Null before openOutput and again after code() has sent the body.
        return output;
    }

    public HttpRequest setProgressCallback(final UploadProgress callback) {
        // The library's callback type is wrapped so callers only ever implement this class's
        // UploadProgress.
        request.progress(new com.github.kevinsawicki.http.HttpRequest.UploadProgress() {
            @Override
            public void onUpload(long uploaded, long total) {
                callback.onUpload(uploaded, total);
            }
        });
        return this;
    }

    public HttpRequest part(String name, String filename, String contentType, InputStream part) throws IOException {
        try {
            request.part(name, filename, contentType, part);
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            // The library wraps IOException in its unchecked HttpRequestException; rethrowing the
            // cause gives callers the original checked IOException.
            throw e.getCause();
        }
        return this;
    }

    public HttpRequest part(String name, String value) throws IOException {
        try {
            request.part(name, value);
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw e.getCause();
        }
        return this;
    }

    /**
     * Sends what was written to the request body, then waits for the response code.
     */
    public int code() throws IOException {
        if (output != null) {
            // Closing flushes what is left in the buffer into the connection, which completes the
            // body before the response is read.
            output.close();
            // Cleared so a second code() call does not close the stream again.
            output = null;
        }
        return request.code();
    }

    public String message() {
        return request.message();
    }

    public Map<String, List<String>> headers() {
        return request.headers();
    }

    public InputStream stream() {
        return request.stream();
    }

    public HttpRequest disconnect() {
        request.disconnect();
        return this;
    }
}
