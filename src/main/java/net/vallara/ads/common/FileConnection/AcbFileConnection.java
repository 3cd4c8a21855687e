/*
 * Wraps a file download as a task: the work is done by an AcbFileCoreConn handed to the
 * superclass, and this class passes its success or failure on to an optional listener. The static
 * factory builds a connection only when the URL is non-empty and its disk-cache file does not
 * exist yet, so callers get null for an empty URL or an already cached file. Two connections count
 * as the same task when both the URL and the target path match.
 */
package net.vallara.ads.common.FileConnection;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.utils.AcbError;

public class AcbFileConnection extends AcbURLConnection {

    /**
     * Error code given to AcbError when the downloaded body could not be written to the target
     * file.
     */
    public static final int SAVE_EXCEPTION = -1000;

    /**
     * Invoked while a AcbFileConnection has been executed successfully or failed.
     */
    public interface AcbFileConnectionListener {
        void onConnectionSuccess();

        void onConnectionFailed(AcbError error);
    }

    private AcbFileConnectionListener connectionListener;

    public AcbFileConnection(Context ctx, String url, String filePath) {
        super(new AcbFileCoreConn(ctx, url, filePath));
    }

    public static AcbFileConnection getDownloadToCacheConnection(Context ctx, String url,
            AcbFileConnectionListener fileConnectionListener) {
        AcbFileConnection connection = null;
        if (!TextUtils.isEmpty(url)) {
            String cachePath = AcbFileUtils.getDiskCachePath(ctx, url);
            if (!new File(cachePath).exists()) {
                connection = new AcbFileConnection(ctx, url, cachePath);
                connection.setFileConnectionListener(fileConnectionListener);
            }
        }
        return connection;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Clearing the listener after cancelling means this class sends no later success or
        // failure callback to the caller.
        connectionListener = null;
    }

    @Override
    protected void executeFailed(AcbError error) {
        super.executeFailed(error);
        if (connectionListener != null) {
            connectionListener.onConnectionFailed(error);
        }
    }

    @Override
    protected void executeSuccess() {
        super.executeSuccess();
        if (connectionListener != null) {
            connectionListener.onConnectionSuccess();
        }
    }

    @Override
    public boolean isEqualToTask(AcbTask task) {
        // The class check comes first so the executor casts below cannot fail, and task itself
        // must not be null.
        if (getClass() == task.getClass()) {
            AcbFileCoreConn oneExecutor = (AcbFileCoreConn) executor;
            AcbFileCoreConn anotherExecutor = (AcbFileCoreConn) ((AcbFileConnection) task).executor;
            return (TextUtils.equals(oneExecutor.url, anotherExecutor.url) && TextUtils.equals(oneExecutor.filePath, anotherExecutor.filePath));
        }
        return false;
    }

    public void setFileConnectionListener(AcbFileConnectionListener fileConnectionListener) {
        connectionListener = fileConnectionListener;
    }
}
