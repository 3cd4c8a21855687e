/*
 * Downloads a zip archive from a URL, unpacks it into a temporary directory and renames that
 * directory onto the target path, then reports the outcome to a DownloadListener. startDownload
 * prepares the download file and starts the connection. The connection's finished listener runs
 * unzip and the rename. notifySuccess, notifyError and postError deliver the result, with numeric
 * error codes for the failure cases. Once a connection has been created, later startDownload calls
 * do nothing, so an instance downloads at most once. Call setListener before startDownload,
 * because early errors are posted with the listener held at that moment.
 */
package net.vallara.ads.expressad.download;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class RemoteUiDownloader {
    private String url;
    private String localPath;
    private String logTag = "RemoteUI";
    private AcbHttpConnection connection;
    private DownloadListener listener;

    public RemoteUiDownloader(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
    }

    /**
     * Wipes dstDirectory, recreates it and copies each entry into it. It returns true only when
     * getNextEntry reaches the end with no break and no IOException. mkdir creates just the last
     * directory, so the parent of dstDirectory must already exist. Files in subfolders need their
     * directory entry to come earlier in the archive, since only directory entries create folders.
     */
    private boolean unzip(File zipFile, File dstDirectory) {

        boolean res = false;

        // Clearing first keeps files from an earlier attempt out of the result and lets the mkdir
        // below succeed.
        AcbFileUtils.deleteDirectory(dstDirectory);

        if (!dstDirectory.mkdir()) {
            AcbLog.d("", String.format("mkdir %s for unzip fail", dstDirectory.getPath()));
            return res;
        }

        ZipInputStream in;

        try {
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        } catch (FileNotFoundException e) {
            if (AcbLog.isDebugging()) {
                AcbLog.d(e.toString());
            }
            return res;
        }

        byte[] buffer = new byte[8192];

        try {

            // Every break leaves res false, so the caller treats a partly filled directory as a
            // failure and deletes it.
            for (; ; ) {

                ZipEntry zipEntry = in.getNextEntry();

                if (zipEntry == null) {
                    res = true;
                    break;
                }

                // The existing prefix check appends the separator so a sibling name cannot pass.
                // With dst at /x/tmp, an entry "../tmpX/a" resolves to /x/tmpX/a, which does not
                // start with "/x/tmp/".
                File destFile = new File(dstDirectory, zipEntry.getName());

                // Entries that would land outside the target directory make the unzip fail
                if (!destFile.getCanonicalPath().startsWith(dstDirectory.getCanonicalPath() + File.separator)) {
                    break;
                }

                if (zipEntry.isDirectory()) {
                    if (!destFile.mkdir()) {
                        AcbLog.d(logTag, String.format("mkdir %s for unzipped dir fail", destFile.getPath()));
                        break;
                    }
                } else {
                    FileOutputStream out = new FileOutputStream(destFile);

                    int n = 0;

                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies exactly one entry.
                        while (-1 != (n = in.read(buffer))) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        // Closing in finally releases the output file even when a read fails; that
                        // IOException then ends the loop with res still false.
                        out.close();
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    /**
     * The error is posted through a Handler made on the calling thread, so the listener hears it
     * after startDownload returns, not during it. new Handler() requires that thread to have a
     * Looper.
     */
    private void postError(final int errorCode, final DownloadListener listener) {
        if (listener != null) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyError(errorCode, listener);
                }
            });
        }
    }

    private void notifySuccess(String localPath, DownloadListener listener) {
        if (listener != null) {
            listener.onSuccess(this, localPath);
        }
    }

    private void notifyError(int errorCode, DownloadListener listener) {
        if (listener != null) {
            AcbError error = new AcbError(errorCode, "RemoteZipDownloader");
            listener.onError(this, error);
        }
    }

    public interface DownloadListener {
        void onSuccess(RemoteUiDownloader downloader, String localPath);
        void onError(RemoteUiDownloader downloader, AcbError e);
    }

    public void startDownload() {

        if (connection != null) {
            return;
        }
        AcbLog.d(logTag, String.format("start download RemoteUI(%s) to localPath(%s)", url, localPath));

        final File localFile= new File(localPath);

        // Code 4 means the target already exists. The return comes before a connection is created,
        // so the call can be retried once the path is gone.
        if (localFile.exists()) {
            AcbLog.d(logTag, "Download path is already exists");
            postError(4, listener);
            return;
        }

        // For localPath "/data/ui", the zip goes to "/data/ui.tmp.zip", is unpacked into
        // "/data/ui.tmp" and then renamed to "/data/ui".
        final File tmpFile= new File(localPath+".tmp");

        // The connection is assigned before the file checks, so after a code 3 failure below the
        // instance still counts as started.
        connection = new AcbHttpConnection(url);
        final File zipFile = new File(localPath+".tmp.zip");

        if (zipFile.exists() && !zipFile.delete()) {
            AcbLog.d(logTag, String.format("Remove exiting downloadZipFile(%s) fail", zipFile.getPath()));
            postError(3, listener);
            return;
        }

        boolean zipCreated;
        try {
            zipCreated = zipFile.createNewFile();
        } catch (IOException e) {
            if (AcbLog.isDebugging()) {
                AcbLog.d(logTag, e.toString());
            }
            zipCreated = false;
        }

        if (!zipCreated) {
            AcbLog.d(logTag, String.format("Create downloadZipFile(%s) fail", zipFile.getPath()));
            postError(3, listener);
            return;
        }

        connection.setDownloadFile(zipFile);
        connection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFailed(AcbHttpConnection connection, AcbError acbError) {
                // Connection failures pass the connection's own AcbError to the listener rather
                // than a numeric code, and delete the partial zip.
                if (AcbLog.isEnabled()) {
                    AcbLog.d(logTag, String.format("Download remoteUI(%s) fail : %s", url, acbError.toString()));
                }
                if (listener != null) {
                    listener.onError(RemoteUiDownloader.this, acbError);
                }
                zipFile.delete();
            }

            @Override
            public void onConnectionFinished(AcbHttpConnection connection) {
                // Code 2 means unzip or rename failed, and the temp directory is removed. Code 1
                // means the connection finished without success. The zip is deleted in both
                // branches.
                if (connection.isSucceeded()) {
                    boolean finalSuccess = false;
                    // Because && short-circuits, the rename is only tried after a complete unzip.
                    if(unzip(zipFile, tmpFile) && tmpFile.renameTo(localFile)){
                        finalSuccess = true;
                    }
                    if (finalSuccess) {
                        notifySuccess(localPath, listener);
                    } else {
                        AcbFileUtils.deleteDirectory(tmpFile);
                        notifyError(2, listener);
                    }
                } else {
                    AcbLog.d(logTag, String.format("Download remoteUI(%s) fail", url));
                    notifyError(1, listener);
                }
                zipFile.delete();
            }
        });
        connection.startAsync();

    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Later connection callbacks read the cleared field and report nothing. An error already
     * queued by postError still carries the listener captured when it was posted.
     */
    void cancelDownload() {
        if (connection != null) {
            connection.cancel();
        }
        listener = null;
    }

}
