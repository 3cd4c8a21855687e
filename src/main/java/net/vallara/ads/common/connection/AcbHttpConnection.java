/*
 * Runs one HTTP exchange. A caller configures it through chained setters and starts it once,
 * either synchronously on the calling thread or asynchronously on a new thread, with callbacks
 * posted to a Handler. The worker checks the URL and builds the request from the config. It writes
 * an optional upload body or multipart form, reads the status and headers, then streams the body
 * into memory or into a download file. A shared cancel flag is checked between stages and again
 * before each dispatched callback runs, so a canceled connection stops delivering events. Status
 * starts at Init and moves to Running, then to Finished, Failed or Canceled, and a second start is
 * refused with an already-run error.
 */
package net.vallara.ads.common.connection;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AcbHttpConnection {
    /**
     * Error codes carried by AcbError to the failure listener; each failure stage of
     * performRequest uses its own code, and exceptions caught by the outer catch fall back to -1.
     */
    public static final int ACB_CONNECTION_ERROR_UNKNOWN = -1;
    public static final int ACB_CONNECTION_ERROR_ALREADY_RUN = -101;
    public static final int ACB_CONNECTION_ERROR_FILE_NOT_FOUND = -102;
    public static final int ACB_CONNECTION_ERROR_URL_INVALID = -103;
    public static final int ACB_CONNECTION_ERROR_CANCELED = -104;
    public static final int ACB_CONNECTION_ERROR_IO_EXCEPTION = -105;
    public static final int ACB_CONNECTION_ERROR_HASH_KEY_INVALID = -106;
    public static final int ACB_CONNECTION_ERROR_TIMEOUT = -107;
    protected String tag;
    /**
     * True when started with startSync; then callbacks run inline on the calling thread instead of
     * being posted to handler, and execute schedules no timeout runnable.
     */
    private boolean sync = false;
    //cancel request flag
    private volatile boolean canceled = false;
    /**
     * Listener fields are set by the chained setters and nulled by abort, so callbacks already
     * queued before a cancel find nothing to call.
     */
    protected OnConnectionFinishedListener connectionFinishedListener;
    protected OnDataSentListener dataSentListener;
    protected OnHeaderReceivedListener headerReceivedListener;
    protected OnDataReceivedListener dataReceivedListener;
    /**
     * Last failure recorded by execute or performRequest; execute resets it to null first, and
     * isSucceeded requires it to stay null.
     */
    protected AcbError error = null;
    /**
     * Read by execute to allow a single start; written from the worker path, the handler thread
     * and cancel.
     */
    protected HSConnectionStatus status = HSConnectionStatus.Init;
    //timeout runnable, removed when the request ends
    private Runnable timeoutRunnable;
    //request configuration
    protected RequestConfig config;
    //invoke request
    private HttpRequest request;
    //receive response data
    private int responseCode = -1;
    /**
     * Empty until the response is read; kept as is when the run fails before the status code.
     */
    private String responseMessage = "";
    /**
     * Response headers with each name's values joined by commas; a fresh map replaces this one
     * once the status code is read, so lookups before then see no headers.
     */
    private Map<String, String> flatHeaders = new HashMap<String, String>();
    /**
     * In-memory response bytes; it stays empty when the body went to a download file or reading
     * failed.
     */
    private byte[] body = new byte[0];
    /**
     * Parse result cached by getBodyJSON on first successful use.
     */
    private JSONObject bodyJson = null;
    //handler for callbacks in async mode
    private Handler handler;

    /**
     * Defaults the method to GET.
     */
    public AcbHttpConnection(String url) {
        this(url, HttpRequest.Method.GET);
    }

    /**
     * Status starts at Init so execute accepts one start; URL and method go into a fresh
     * RequestConfig, which the setters later change.
     */
    public AcbHttpConnection(String url, HttpRequest.Method method) {
        status = HSConnectionStatus.Init;
        config = new RequestConfig(url);
        config.setMethod(method);
    }

    /**
     * Runs a callback in the thread model chosen at start: inline in sync mode, or posted to
     * handler in async mode, and dropped when async mode has no handler. The cancel flag is
     * checked now and again when the posted task actually runs, because cancel may happen while
     * the task waits in the handler's queue.
     */
    private void dispatchToCallback(final Runnable task) {
        if (!canceled) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        task.run();
                    }
                }
            };
            if (sync) {
                runnable.run();
            } else if (handler != null) {
                handler.post(runnable);
            }
        }
    }

    /**
     * Sets the volatile cancel flag, which stops performRequest at its next check and makes
     * pending dispatched tasks skip. It then detaches listeners and removes any pending timeout.
     */
    private void abort() {
        canceled = true;
        //remove all listener
        clearListeners();
        //remove timeout
        if (timeoutRunnable != null) {
            // Only async runs create a timeout runnable, and those runs always set handler first.
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Posted with connectTimeout as its delay in milliseconds and runs if the worker has not
     * removed it first. Because it already runs on the handler thread, it calls the failure
     * listener directly instead of going through dispatchToCallback. It then aborts, so the
     * worker's later events are suppressed.
     */
    private void onTimeout() {
        status = HSConnectionStatus.Failed;
        if (this.connectionFinishedListener != null) {
            this.connectionFinishedListener.onConnectionFailed(this, new AcbError(ACB_CONNECTION_ERROR_TIMEOUT, "Connect timeout"));
        }
        abort();
    }

    /**
     * Starts the single allowed run. In sync mode it returns the result of performRequest. In
     * async mode it returns null at once after arming the timeout and starting a worker thread,
     * whose outcome reaches the caller only through the listeners and getError.
     */
    private AcbError execute() {
        AcbError acbError = null;
        error = null;
        // A connection that has left Init, for example one already started or canceled, fails with
        // the already-run code instead of sending a second request.
        if (status != HSConnectionStatus.Init) {//step 001
            error = new AcbError(ACB_CONNECTION_ERROR_ALREADY_RUN, "Connection has run!");
            notifyFailure(error);
            acbError = error;
        } else {
            status = HSConnectionStatus.Running;
            if (sync) {
                acbError = performRequest();
            } else {
                timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                };
                // The timer covers the whole worker run and not only connecting: it is removed
                // only after performRequest returns, so a download that lasts longer than
                // connectTimeout is aborted.
                handler.postDelayed(timeoutRunnable, config.connectTimeout);
                //run in other thread
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Its return value is dropped here; each outcome is reported through the
                        // listeners and the error field.
                        performRequest();
                        //remove timeout if necessary
                        handler.removeCallbacks(timeoutRunnable);
                    }
                }).start();
            }
        }
        return acbError;
    }

    /**
     * Only nulls the four listener fields; tasks already posted still run but find null listeners.
     */
    private void clearListeners() {
        AcbLog.d("SharpLog", "cleanListener");
        this.connectionFinishedListener = null;
        this.dataSentListener = null;
        this.headerReceivedListener = null;
        this.dataReceivedListener = null;
    }

    /**
     * Performs the whole request on the current thread and returns null on success or the error it
     * recorded. Each failure stage stores error, reports it through notifyFailure and returns
     * early. The outer finally then disconnects and closes any config streams that are still open.
     */
    protected AcbError performRequest() {
        AcbError acbError = null;
        // When the connection is canceled before the thread gets here, nothing is sent. The
        // canceled error is recorded without notifying, since abort has already removed the
        // listeners.
        if (canceled) {
            this.error = new AcbError(ACB_CONNECTION_ERROR_CANCELED, "connection is canceled");
            acbError = this.error;
            return acbError;
        }

        //step 002 : check url valid
        try {
            // Called only to check the URL: the parsed result is discarded and the request is
            // built from config.url again below.
            HttpRequest.getValidURL(config.url);
        } catch (Exception e) {
            this.error = new AcbError(ACB_CONNECTION_ERROR_URL_INVALID, "URL is invalid:" + e.getMessage());
            notifyFailure(this.error);
            acbError = this.error;
            return acbError;
        }

        //step 003 : reset file stream if necessary
        if (config.uploadFile != null) {
            try {
                config.uploadStream = new BufferedInputStream(new FileInputStream(config.uploadFile));
            } catch (FileNotFoundException e) {
                this.error = new AcbError(ACB_CONNECTION_ERROR_FILE_NOT_FOUND, "upload file not found");
                notifyFailure(this.error);
                acbError = this.error;
                return acbError;
            }
        }

        // prepare connections
        try {
            //step 003 create connection
            //have request params ?
            if (config.requestParams != null && config.requestParams.size() > 0) {
                // With request parameters the static factory matching the method is used, passing
                // the parameter map and a true flag through unchanged; without parameters the
                // plain constructor is used below.
                switch (config.method) {
                    case GET:
                        request = HttpRequest.get(config.url, config.requestParams, true);
                        break;
                    case DELETE:
                        request = HttpRequest.delete(config.url, config.requestParams, true);
                        break;
                    case HEAD:
                        request = HttpRequest.head(config.url, config.requestParams, true);
                        break;
                    case PUT:
                        request = HttpRequest.put(config.url, config.requestParams, true);
                        break;
                    case POST:
                        request = HttpRequest.post(config.url, config.requestParams, true);
                        break;
                    default:
                        break;
                }
            } else {//no params
                request = new HttpRequest(config.url, config.method);
            }
            //step 004 set props
            request.followRedirects(config.followRedirects).connectTimeout(config.connectTimeout).readTimeout(config.readTimeout).useCaches(config.useCaches);

            //step 005 set headers
            request.userAgent(config.userAgent);
            // User-Agent comes from config.userAgent just above, so a User-Agent entry in the
            // header map is skipped rather than sent twice.
            Map<String, ArrayList<String>> allHeaders = config.headers.getAll();
            if (!(allHeaders == null || allHeaders.isEmpty())) {
                for (Map.Entry<String, ArrayList<String>> entry : allHeaders.entrySet()) {
                    List<String> headers = entry.getValue();
                    // Names with a null or empty value list are not sent at all.
                    if (headers == null || headers.size() <= 0) {
                        continue;
                    }
                    String headerKey = entry.getKey();
                    if (headerKey.equalsIgnoreCase("User-Agent")) {
                        continue;
                    }
                    // Several values for one name are sent as a single header joined by
                    // semicolons, so values a and b become a;b.
                    StringBuilder sb = new StringBuilder(headers.get(0));
                    for (int i = 1; i < headers.size(); i++) {
                        sb.append(";").append(headers.get(i));
                    }
                    request.header(headerKey, sb.toString());
                }
            }
            //step 006 upload file
            if (config.method == HttpRequest.Method.POST || config.method == HttpRequest.Method.PUT) {
                if (config.uploadStream != null) {//upload binary file
                    // Each chunk read is written and then reported by its own sent callback, so
                    // sentBytes here is a per-chunk count, not a running total. The loop also
                    // stops early once canceled is set.
                    final InputStream requestBodyStream = new BufferedInputStream(config.uploadStream, config.writeBufferSize);
                    int count = 0;
                    try {
                        this.request.openOutput();
                        HttpRequest.RequestOutputStream uploadStream = this.request.getRequestOutputStream();
                        byte[] buffer = new byte[config.writeBufferSize];
                        while ((count = requestBodyStream.read(buffer)) != -1 && !canceled) {
                            uploadStream.write(buffer, 0, count);
                            // Copied into a final local so each posted callback keeps its own
                            // chunk size after count is overwritten by the next read.
                            final int uploadCount = count;
                            dispatchToCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if (dataSentListener != null) {
                                        dataSentListener.onDataSent(AcbHttpConnection.this, uploadCount);
                                    }
                                }
                            });
                        }
                    } catch (IOException e) {
                        this.error = new AcbError(ACB_CONNECTION_ERROR_IO_EXCEPTION, "Upload File Exception:" + e.getMessage());
                        notifyFailure(this.error);
                        acbError = this.error;
                        return acbError;
                    } finally {
                        // Closes the wrapper and the underlying stream; the outer finally closes
                        // config.uploadStream again, which has no further effect.
                        try {
                            requestBodyStream.close();
                            config.uploadStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                } else if (config.method == HttpRequest.Method.POST && config.multiParts != null && config.multiParts.size() > 0) {
                    try {
                        for (AcbHttpMultiPart part : config.multiParts) {
                            if (part.isFilePart()) {//File part
                                // File parts report progress through a callback installed on the
                                // request, and the bytesSent it reports is passed to the listener
                                // as given.
                                request.setProgressCallback(new HttpRequest.UploadProgress() {
                                    @Override
                                    public void onUpload(final long bytesSent, long totalBytes) {
                                        dispatchToCallback(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (dataSentListener != null) {
                                                    dataSentListener.onDataSent(AcbHttpConnection.this, bytesSent);
                                                }
                                            }
                                        });
                                    }
                                });
                                // The part's own stream is used when it has one; otherwise its
                                // file is opened, and a missing file fails the whole request with
                                // the file-not-found code.
                                InputStream inputStream = part.getInputStream();
                                if (inputStream == null) {
                                    try {
                                        inputStream = new BufferedInputStream(new FileInputStream(part.getUploadFile()));
                                    } catch (FileNotFoundException e) {
                                        this.error = new AcbError(ACB_CONNECTION_ERROR_FILE_NOT_FOUND, "upload file not found");
                                        notifyFailure(this.error);
                                        acbError = this.error;
                                        return acbError;
                                    }
                                }
                                request.part(part.getName(), part.getFilename(), part.getContentType(), inputStream);
                            } else {
                                request.part(part.getName(), part.getValue());
                            }
                        }
                    } catch (IOException e) {
                        this.error = new AcbError(ACB_CONNECTION_ERROR_IO_EXCEPTION, "Upload Multi Parts IO Exception:" + e.getMessage());
                        notifyFailure(this.error);
                        acbError = this.error;
                        return acbError;
                    }
                }
            }

            // Checked before the response is read, because a cancel during upload only ends the
            // write loop; a canceled run returns here without notifying.
            if (canceled) {//step 006 : connection is canceled
                this.error = new AcbError(ACB_CONNECTION_ERROR_CANCELED, "connection is canceled");
                acbError = this.error;
                return acbError;
            }

            //step 007 : read HTTP code
            responseCode = request.code();
            responseMessage = request.message();

            //step0080 : http headers received,
            Map<String, List<String>> allResponseHeaders = request.headers();
            flatHeaders = new HashMap<String, String>();
            // Each header's value list is joined with commas, so two lines of the same header
            // become one string in flatHeaders.
            for (Map.Entry<String, List<String>> entry : allResponseHeaders.entrySet()) {
                String headerValue = TextUtils.join(",", entry.getValue());
                flatHeaders.put(entry.getKey(), headerValue);
            }
            // The header callback is dispatched before the body is read, so a listener can inspect
            // the code and headers, such as Content-Length, before data arrives.
            dispatchToCallback(new Runnable() {
                @Override
                public void run() {
                    if (headerReceivedListener != null) {
                        headerReceivedListener.onHeaderReceived(AcbHttpConnection.this);
                    }
                }
            });
            //step 008 : create download stream if necessary
            // An error code leaves the file untouched; its body is kept in memory instead.
            if (config.downloadFile != null && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                try {
                    // A 206 response continues a partial download, so the existing file is kept
                    // and appended to. Any other 2xx or 3xx code starts the file fresh.
                    if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        //delete old file
                        config.downloadFile.delete();
                    }
                    //create new file stream, append if support resume
                    FileOutputStream fos = new FileOutputStream(
                            config.downloadFile, responseCode == HttpURLConnection.HTTP_PARTIAL);
                    // Setting config.downloadStream switches the read loop below from the memory
                    // buffer to the file.
                    config.downloadStream = new BufferedOutputStream(fos);
                } catch (Exception e) {
                    this.error = new AcbError(ACB_CONNECTION_ERROR_FILE_NOT_FOUND,
                            "download file can't access");
                    notifyFailure(this.error);
                    acbError = this.error;
                    return acbError;
                }
            }

            //step 009 : receive response data stream
            final InputStream responseStream = new BufferedInputStream(request.stream(), config.readBufferSize);
            byte[] buffer = new byte[config.readBufferSize];
            long totalBytes = 0;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Taken from the flattened headers; it is 0 when the header is absent or not a number,
            // and listeners get that 0 as the total.
            final long contentLength = getContentLength();
            try {
                while (true) {
                    int recvBytes = responseStream.read(buffer);
                    // A cancel ends the loop like end of stream. The partial data is still kept,
                    // but the success task dispatched afterwards is skipped.
                    if (recvBytes == -1 || canceled) {
                        break;
                    }
                    // Each chunk gets its own array because buffer is reused by the next read
                    // while a posted callback may still hold the previous chunk.
                    final byte[] chunk = new byte[recvBytes];
                    System.arraycopy(buffer, 0, chunk, 0, recvBytes);
                    totalBytes += recvBytes;
                    //write and callback
                    if (config.downloadStream == null) {
                        byteStream.write(chunk);
                    } else {
                        config.downloadStream.write(chunk);
                    }
                    //bytes received,just for callback downLoadedData
                    final long downLoadedData = totalBytes;
                    dispatchToCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (dataReceivedListener != null) {
                                dataReceivedListener.onDataReceived(AcbHttpConnection.this, chunk, downLoadedData, contentLength);
                            }
                        }
                    });
                }
                //save response bytes to Memory
                if (config.downloadStream == null) {
                    // save response data to memory
                    this.body = byteStream.toByteArray();
                }
            } catch (IOException e) {
                this.error = new AcbError(ACB_CONNECTION_ERROR_IO_EXCEPTION, "Get Response Data Bytes, Exception:" + e.getMessage());
                notifyFailure(this.error);
                acbError = this.error;
                return acbError;
            } finally {
                try {
                    responseStream.close();
                    byteStream.close();
                    if (config.downloadStream != null) {
                        config.downloadStream.flush();
                        config.downloadStream.close();
                    }
                } catch (IOException e) {
                    //ignore
                }
            }
            //step 010 : connection succeed
            dispatchToCallback(new Runnable() {
                @Override
                public void run() {
                    // Status becomes Finished only when this task runs, so in async mode getStatus
                    // reads Running until the handler gets to it, and a cancel before then leaves
                    // it Canceled.
                    status = HSConnectionStatus.Finished;
                    if (connectionFinishedListener != null) {
                        connectionFinishedListener.onConnectionFinished(AcbHttpConnection.this);
                    }
                }
            });
        } catch (Exception e) {
            // Catches every other exception, including one raised while building the request or
            // reading the code and headers, and reports it with the unknown code.
            this.error = new AcbError(ACB_CONNECTION_ERROR_UNKNOWN, "Exception:" + e.getMessage());
            notifyFailure(this.error);
            acbError = this.error;
            return acbError;
        } finally {
            try {
                // Runs on every return path, including early failures, so the connection is
                // released whichever stage ended the run.
                if (request != null) {
                    request.disconnect();
                }
            } catch (Exception ignored) {
            }
            // Streams an early return or exception left open; closing a closed one does nothing.
            try {
                if (config.uploadStream != null) {
                    config.uploadStream.close();
                }
                if (config.downloadStream != null) {
                    config.downloadStream.close();
                }
            } catch (IOException ignored) {
            }
        }
        return acbError;
    }

    /**
     * Decodes the bytes with the platform default charset; text that is not a JSON object gives
     * null, logged only when AcbLog is enabled.
     */
    protected JSONObject parseJson(byte[] data) {
        JSONObject json = null;
        try {
            json = new JSONObject(new String(data));
        } catch (JSONException e) {
            if (AcbLog.isEnabled()) {
                AcbLog.d(e.toString());
            }
        }
        return json;
    }

    /**
     * Status becomes Failed inside the dispatched task. A canceled connection therefore keeps
     * Canceled, since the task is skipped, and in async mode the change happens on the handler
     * thread.
     */
    protected void notifyFailure(final AcbError error) {
        dispatchToCallback(new Runnable() {
            @Override
            public void run() {
                status = HSConnectionStatus.Failed;
                if (connectionFinishedListener != null) {
                    connectionFinishedListener
                            .onConnectionFailed(AcbHttpConnection.this, error);
                }
            }
        });
    }

    public AcbHttpConnection addFilePart(String name, String filename, String contentType, File file) {
        config.addFilePart(name, filename, contentType, file);
        return this;
    }

    public AcbHttpConnection addHeader(String key, String value) {
        config.headers.add(key, value);
        return this;
    }

    public AcbHttpConnection addParamPart(String name, String value) {
        config.addParamPart(name, value);
        return this;
    }

    /**
     * Status is set before abort. The worker sees the volatile flag at its next check and still
     * runs its own cleanup in performRequest's finally.
     */
    public void cancel() {
        AcbLog.d("SharpLog", "cancel has been invoked");
        status = HSConnectionStatus.Canceled;
        abort();
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Parses once and caches the result; a failed parse leaves the cache null, so the next call
     * parses again.
     */
    public JSONObject getBodyJSON() {
        if (this.bodyJson == null && body != null) {
            this.bodyJson = parseJson(body);
        }
        return bodyJson;
    }

    /**
     * Decodes with the platform default charset; it gives an empty string when the body went to a
     * file.
     */
    public String getBodyString() {
        return new String(this.body);
    }

    /**
     * The lookup matches the header name exactly, so a header stored as content-length, or a call
     * made before headers arrive, gives 0.
     */
    public long getContentLength() {
        long contentLen = 0;
        try {
            contentLen = Long.parseLong(getHeaderField("Content-Length"));
        } catch (Exception ignored) {
        }
        return contentLen;
    }

    public AcbError getError() {
        return error;
    }

    public Map<String, String> getFlatHeaderFields() {
        return flatHeaders;
    }

    /**
     * Exact-case lookup in the flattened map; returns null for an absent header or when called
     * before the response headers are stored.
     */
    public String getHeaderField(String headerName) {
        return flatHeaders.get(headerName);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public HSConnectionStatus getStatus() {
        return status;
    }

    public String getTag() {
        return tag;
    }

    public String getURL() {
        return config.url;
    }

    /**
     * The non-short-circuit & works on plain booleans, so the result equals the && form. It is
     * true only when the finish task ran, no error was recorded and the code is 2xx or 3xx, so a
     * 304 counts and a 404 does not.
     */
    public boolean isSucceeded() {
        return status == HSConnectionStatus.Finished
                & error == null
                & (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST);
    }

    public AcbHttpConnection putRequestParam(String key, String value) {
        config.putRequestParam(key, value);
        return this;
    }

    public AcbHttpConnection setConnectTimeout(int timeout) {
        config.setConnectTimeout(timeout);
        return this;
    }

    public AcbHttpConnection setConnectionFinishedListener(
            OnConnectionFinishedListener connectionFinishedListener) {
        this.connectionFinishedListener = connectionFinishedListener;
        return this;
    }

    public AcbHttpConnection setDataReceivedListener(OnDataReceivedListener listener) {
        this.dataReceivedListener = listener;
        return this;
    }

    public AcbHttpConnection setDataSentListener(OnDataSentListener listener) {
        this.dataSentListener = listener;
        return this;
    }

    public AcbHttpConnection setDownloadFile(File file) {
        config.setDownloadFile(file);
        return this;
    }

    public AcbHttpConnection setHeaderReceivedListener(OnHeaderReceivedListener listener) {
        this.headerReceivedListener = listener;
        return this;
    }

    public AcbHttpConnection setHeaders(Map<String, String> params) {
        config.headers.set(params);
        return this;
    }

    /**
     * Accepts and ignores the engine type, returning this for chaining.
     */
    @Deprecated
    public AcbHttpConnection setHttpEngine(HttpRequest.HttpEngineType engineType) {
        return this;
    }

    public AcbHttpConnection setInstanceFollowRedirects(boolean followRedirects) {
        config.setFollowRedirects(followRedirects);
        return this;
    }

    public AcbHttpConnection setMethod(HttpRequest.Method method) {
        config.setMethod(method);
        return this;
    }

    public AcbHttpConnection setMultiParts(List<AcbHttpMultiPart> multiParts) {
        config.setMultiParts(multiParts);
        return this;
    }

    public AcbHttpConnection setReadTimeout(int timeout) {
        config.setReadTimeout(timeout);
        return this;
    }

    /**
     * Encoded with the platform default charset before being stored in the config.
     */
    public AcbHttpConnection setRequestBody(String body) {
        config.setRequestBody(body.getBytes());
        return this;
    }

    public AcbHttpConnection setRequestParams(Map<String, String> params) {
        config.setRequestParams(params);
        return this;
    }

    public AcbHttpConnection setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public AcbHttpConnection setUploadFile(File file) {
        config.setUploadFile(file);
        return this;
    }

    public AcbHttpConnection setUseCaches(boolean useCaches) {
        config.setUseCaches(useCaches);
        return this;
    }

    public AcbHttpConnection setUserAgent(String userAgent) {
        config.setUserAgent(userAgent);
        return this;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one, and all callbacks then run on that thread.
     */
    public void startAsync() {
        startAsync(new Handler());
    }

    /**
     * Returns at once without a result; a failure arrives through onConnectionFailed.
     */
    public void startAsync(Handler handler) {
        this.sync = false;
        this.handler = handler;
        execute();
    }

    /**
     * Runs on the calling thread with callbacks invoked inline and no timer besides the configured
     * connect and read timeouts; afterwards getError and getStatus give the outcome.
     */
    public void startSync() {
        this.sync = true;
        execute();
    }

    /**
     * Init is the only state from which execute starts a run.
     */
    public enum HSConnectionStatus {
        Init,
        Running,
        Finished,
        Failed,
        Canceled
    }

    /**
     * In async mode both methods are called on the handler's thread, whether from a dispatched
     * task or from the timeout runnable.
     */
    public interface OnConnectionFinishedListener {
        void onConnectionFailed(AcbHttpConnection acbHttpConnection, AcbError error);

        void onConnectionFinished(AcbHttpConnection acbHttpConnection);
    }

    /**
     * data holds only the newest chunk; receivedBytes is the running total and totalBytes is
     * Content-Length, or 0 when it is unknown.
     */
    public interface OnDataReceivedListener {
        void onDataReceived(AcbHttpConnection acbHttpConnection, byte[] data, long receivedBytes, long totalBytes);
    }

    /**
     * sentBytes is a per-chunk count for raw uploads and the request's reported bytesSent for
     * multipart file parts.
     */
    public interface OnDataSentListener {
        void onDataSent(AcbHttpConnection acbHttpConnection, long sentBytes);
    }

    public interface OnHeaderReceivedListener {
        void onHeaderReceived(AcbHttpConnection acbHttpConnection);
    }
}
