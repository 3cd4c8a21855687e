/*
 * Checks that a download-to-cache connection, run through the shared FileConnectionQueue, writes
 * the server's bytes to the disk-cache path for its URL. It must report one success and no failure
 * and leave the queue empty, and afterwards no new connection is made for a URL already cached. A
 * second test checks that getFolderSize counts a folder's bytes and gives zero for a folder that
 * does not exist.
 */
package net.vallara.ads.common.FileConnection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import net.vallara.ads.base.FileConnectionQueue;
import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.connection.LocalHttpServer;
import net.vallara.ads.common.utils.AcbError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcbFileConnectionTest {

    @Test
    public void downloadsIntoTheDiskCacheOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.respond("/icon.png", 200, "icon bytes".getBytes());
            String url = server.url("/icon.png");
            // Index 0 counts successes and index 1 failures; both are asserted in one string, so a
            // failure message shows the two counts together.
            final int[] results = new int[2];
            AcbFileConnection connection = AcbFileConnection.getDownloadToCacheConnection(context, url,
                    new AcbFileConnection.AcbFileConnectionListener() {
                        @Override
                        public void onConnectionSuccess() {
                            results[0]++;
                        }

                        @Override
                        public void onConnectionFailed(AcbError error) {
                            results[1]++;
                        }
                    });
            assertNotNull(connection);
            FileConnectionQueue.getInstance().addTask(connection);
            // Polls for about 5 s, draining the main looper where the listener is called.
            for (int i = 0; i < 500 && results[0] + results[1] == 0; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("1 0", results[0] + " " + results[1]);
            File cached = new File(AcbFileUtils.getDiskCachePath(context, url));
            assertArrayEquals("icon bytes".getBytes(), Files.readAllBytes(cached.toPath()));
            assertEquals(0, FileConnectionQueue.getInstance().getTotalCount());
            // Once the file is cached the factory is expected to return null, even with a null
            // listener.
            assertNull(AcbFileConnection.getDownloadToCacheConnection(context, url, null));
            // Removes the cached file so that a later run downloads again instead of getting null.
            cached.delete();
        }
    }

    @Test
    public void folderSizeOfAMissingFolderIsZero() throws Exception {
        File dir = Files.createTempDirectory("size").toFile();
        Files.write(new File(dir, "a").toPath(), new byte[3]);
        // A folder holding one 3-byte file reports 3; the delta of 0 asks for an exact float.
        assertEquals(3f, AcbFileUtils.getFolderSize(dir), 0f);
        assertEquals(0f, AcbFileUtils.getFolderSize(new File(dir, "missing")), 0f);
    }
}
