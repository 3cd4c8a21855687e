/*
 * Wraps a RemoteUiDownloader in the AcbTask framework. The task hands a private executor to its
 * base class, and the executor starts the download when the task starts it. The executor reports
 * success or failure back through the base class, and the task then passes the result, with the
 * unpacked path, to its own listener. The executor keeps that path between the downloader's
 * callback and the task's success hook.
 */
package net.vallara.ads.expressad.download;

import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.utils.AcbError;

/**
 * Downloads and unpacks a theme zip with RemoteUiDownloader. The listener is called on the thread
 * that started the task, which needs a Looper; cancel() stops the download.
 */
public class ThemeDownloadTask extends AcbTask {
    private final String remoteUrl;
    private ThemeDownloadListener downloadListener;

    public ThemeDownloadTask(String remoteUrl, String localPath) {
        super(new DownloadExecutor(remoteUrl, localPath));
        this.remoteUrl = remoteUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setDownloadListener(ThemeDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    protected void executeSuccess() {
        super.executeSuccess();
        if (downloadListener != null) {
            // The cast holds because the constructor always passes a DownloadExecutor to super.
            // The path is the one the downloader reported on success.
            downloadListener.onSuccess(this, ((DownloadExecutor) executor).path);
        }
    }

    @Override
    protected void executeFailed(AcbError error) {
        super.executeFailed(error);
        if (downloadListener != null) {
            downloadListener.onError(this, error);
        }
    }

    public interface ThemeDownloadListener {
        void onSuccess(ThemeDownloadTask task, String path);

        void onError(ThemeDownloadTask task, AcbError error);
    }

    private static class DownloadExecutor extends AcbTaskExecutor {
        private final RemoteUiDownloader downloader;
        private String path;

        DownloadExecutor(String remoteUrl, String localPath) {
            downloader = new RemoteUiDownloader(remoteUrl, localPath);
            downloader.setListener(new RemoteUiDownloader.DownloadListener() {
                @Override
                public void onSuccess(RemoteUiDownloader downloader, String localPath) {
                    // The path is stored before success is signalled, so it is in place by the
                    // time the task reports success.
                    path = localPath;
                    DownloadExecutor.this.onSuccess();
                }

                @Override
                public void onError(RemoteUiDownloader downloader, AcbError e) {
                    onFailed(e);
                }
            });
        }

        @Override
        protected void onStart() {
            downloader.startDownload();
        }

        @Override
        protected void cancel() {
            // Base cancellation runs first, then the download itself is stopped.
            super.cancel();
            downloader.cancelDownload();
        }
    }
}
