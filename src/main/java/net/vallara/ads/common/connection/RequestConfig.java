/*
 * Collects the settings of one HTTP request in package-level fields that callers fill through the
 * setters and then read directly. A fresh config is a GET with 15-second connect and read
 * timeouts, redirects followed, caches off and 8 KB read and write buffers. Headers keep the order
 * in which names were first added and may hold several values per name.
 */
package net.vallara.ads.common.connection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.connection.httplib.HttpRequest;

/**
 * Everything one AcbHttpConnection sends: method, timeouts, headers, parameters and body, and where
 * the response goes.
 */
class RequestConfig {
    String url;
    HttpRequest.Method method = HttpRequest.Method.GET;
    int connectTimeout = 15000;
    int readTimeout = 15000;
    boolean followRedirects = true;
    boolean useCaches = false;
    String userAgent;
    /**
     * setRequestParams puts the caller's own map here, so later putRequestParam calls write into
     * that map.
     */
    Map<String, String> requestParams = new HashMap<>();
    File uploadFile;
    InputStream uploadStream;
    int writeBufferSize = 8192;
    int readBufferSize = 8192;
    /**
     * setMultiParts likewise swaps in the caller's list; addFilePart and addParamPart then append
     * to it.
     */
    List<AcbHttpMultiPart> multiParts = new ArrayList<>();
    File downloadFile;
    OutputStream downloadStream;
    /**
     * Final, so every header change goes through this one object's add and set.
     */
    final Headers headers = new Headers();

    static class Headers {
        /**
         * Each name maps to all of its values in call order: add("Accept", "a") then add("Accept",
         * "b") gives Accept=[a, b].
         */
        private final Map<String, ArrayList<String>> all = new LinkedHashMap<>();

        Map<String, ArrayList<String>> getAll() {
            return all;
        }

        void add(String key, String value) {
            ArrayList<String> values = all.get(key);
            if (values == null) {
                values = new ArrayList<>();
                all.put(key, values);
            }
            values.add(value);
        }

        /**
         * Replaces every header with the given ones.
         */
        void set(Map<String, String> headers) {
            // Clearing first means an empty map leaves the request with no headers at all.
            all.clear();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    RequestConfig(String url) {
        this.url = url;
    }

    void setMethod(HttpRequest.Method method) {
        this.method = method;
    }

    void addFilePart(String name, String filename, String contentType, File file) {
        multiParts.add(new AcbHttpMultiPart(name, filename, contentType, file));
    }

    void addParamPart(String name, String value) {
        multiParts.add(new AcbHttpMultiPart(name, value));
    }

    void putRequestParam(String key, String value) {
        requestParams.put(key, value);
    }

    void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    void setDownloadFile(File downloadFile) {
        this.downloadFile = downloadFile;
    }

    void setUploadFile(File uploadFile) {
        this.uploadFile = uploadFile;
    }

    void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    void setMultiParts(List<AcbHttpMultiPart> multiParts) {
        this.multiParts = multiParts;
    }

    /**
     * The body is sent as the upload stream of a POST or PUT.
     */
    void setRequestBody(byte[] body) {
        // Each call makes a new stream that reads the array from its start, replacing any earlier
        // body stream.
        this.uploadStream = new ByteArrayInputStream(body);
    }

    void setRequestParams(Map<String, String> requestParams) {
        this.requestParams = requestParams;
    }
}
