/*
 * Downloads a URL into a file. It reuses the parent's HTTP connection but installs its own finish
 * listener, which writes the response body to filePath and reports success only if the write
 * succeeds. If the file already exists when the task starts, it succeeds at once without a
 * request.
 */
package net.vallara.ads.common.FileConnection;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.utils.AcbError;

public class AcbFileCoreConn extends AcbURLCoreConn {
    protected final String filePath;

    public AcbFileCoreConn(Context ctx, String url, String filePath) {
        super(url);
        // An empty path falls back to the disk-cache path derived from the URL, which is the same
        // path the cache factory checks.
        if (TextUtils.isEmpty(filePath)) {
            this.filePath = AcbFileUtils.getDiskCachePath(ctx, url);
        } else {
            this.filePath = filePath;
        }

        connection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection acbHttpConnection) {
                if (acbHttpConnection.isSucceeded()) {
                    byte[] content = acbHttpConnection.getBody();
                    if (AcbFileUtils.writeToFile(AcbFileCoreConn.this.filePath, content))
                    {
                        onSuccess();
                    }
                    else
                    {
                        // A failed write is reported with SAVE_EXCEPTION and an empty message, so
                        // it is kept apart from HTTP errors.
                        onFailed(new AcbError(AcbFileConnection.SAVE_EXCEPTION,""));
                    }
                } else {
                    onFailed(acbHttpConnection.getError());
                }

            }

            @Override
            public void onConnectionFailed(AcbHttpConnection acbHttpConnection, AcbError acbError) {
                onFailed(acbError);
            }
        });
    }

    @Override
    protected void onStart() {
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            onSuccess();
        } else {
            super.onStart();
        }
    }
}
