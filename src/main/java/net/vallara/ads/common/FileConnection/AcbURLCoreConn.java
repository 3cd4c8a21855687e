/*
 * Runs one HTTP request as a task, turning the connection's callbacks into the executor's
 * progress, success and failure calls. Both listeners are registered in the constructor, and
 * AcbFileCoreConn sets its own finish listener after this constructor runs. Starting fails at once
 * for an empty URL, and cancelling stops both the task and the request.
 */
package net.vallara.ads.common.FileConnection;

import android.text.TextUtils;

import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

import java.net.HttpURLConnection;

public class AcbURLCoreConn extends AcbTaskExecutor {
    protected final String url;
    protected final AcbHttpConnection connection;

    AcbURLCoreConn(String url) {
        this(new AcbHttpConnection(url));
    }

    protected AcbURLCoreConn(AcbHttpConnection connection) {
        url = connection.getURL();
        this.connection = connection;

        this.connection.setDataReceivedListener(new AcbHttpConnection.OnDataReceivedListener() {
            @Override
            public void onDataReceived(AcbHttpConnection acbHttpConnection, byte[] bytes, long current, long total) {
                // Progress is a fraction from 0 to 1: an unknown or zero total gives 0, and a
                // current value past the total is clamped to 1. For example, 512 of 2048 bytes
                // gives 0.25.
                float percent = 0.0f;
                if (total <= 0) {
                    percent = 0.0f;
                } else if (current >= total) {
                    percent = 1.0f;
                } else {
                    percent = 1.0f * current / total;
                }
                onProgress(percent);
            }
        });
        this.connection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection acbHttpConnection) {
                AcbURLCoreConn.this.completed = true;

                int responseCode = acbHttpConnection.getResponseCode();
                if (acbHttpConnection.isSucceeded()) {
                    onSuccess();
                } else {
                    // Responses that do not succeed carry the HTTP status code as the error code,
                    // with an empty message.
                    onFailed(new AcbError(responseCode, ""));
                }
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection acbHttpConnection, AcbError acbError) {
                onFailed(acbError);
            }
        });
    }

    @Override
    protected void cancel() {
        super.cancel();
        connection.cancel();
    }

    @Override
    protected void onStart() {
        AcbLog.d(url);
        if (TextUtils.isEmpty(url)) {
            // An empty URL is reported as 404 without opening any connection.
            onFailed(new AcbError(HttpURLConnection.HTTP_NOT_FOUND, "url empty"));
        } else {
            connection.startAsync();
        }
    }
}
