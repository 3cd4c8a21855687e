/*
 * Covers the remote-theme path against a LocalHttpServer created before each test and closed after
 * it. The first test zips the same two theme files AcbDynamicViewTest stages and serves them over
 * HTTP. ThemeManager then fetches and unpacks the archive and builds a bound view from it. The
 * other tests run ThemeDownloadTask directly and check that a failed request reports an error,
 * that a cancelled task reports nothing, and that neither leaves the target directory behind.
 * Listener results go into results, which idle polls.
 */
package net.vallara.ads.expressad.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.vallara.ads.common.Task.AcbTaskDispatcher;
import net.vallara.ads.common.connection.LocalHttpServer;
import net.vallara.ads.common.json2view.AcbDynamicViewTest;
import net.vallara.ads.common.json2view.AcbDynamicViewTest.Holder;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
    private final List<Object> results = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The download target; the task tests assert it does not exist after a failure or a cancel.
     */
    private final String localPath = new File(app.getCacheDir(), "theme").getPath();
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        AcbApplicationHelper.init(app);
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadsUnpacksAndUsesRemoteTheme() throws Exception {
        File dir = new File(app.getCacheDir(), "theme-src");
        AcbDynamicViewTest.copyTheme(dir);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The archive is built in memory with flat entry names taken from the staged files.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (File file : dir.listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        server.respond("/theme.zip", 200, zip.toByteArray());
        ThemeManager manager = ThemeManager.getInstance();
        manager.init(app);
        manager.registerThemeInfo("express", new ThemeManager.NativeThemeInfo(server.url("/theme.zip")));

        View view = null;
        long deadline = System.currentTimeMillis() + 10000;
        // createThemeView gives null until the theme is usable, so it is polled for up to 10 s.
        while (view == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            view = manager.createThemeView(app, "express", null, null, Holder.class);
        }
        // If the deadline passes, view is still null and getTag throws, failing the test.
        Holder holder = (Holder) view.getTag();
        assertEquals("Title", ((TextView) holder.titleView).getText().toString());
        assertTrue(holder.iconView.getDrawable() instanceof BitmapDrawable);
    }

    private ThemeDownloadTask startTask(String path) {
        // Each task runs on its own new dispatcher; success adds the path and failure adds the
        // AcbError.
        ThemeDownloadTask task = new ThemeDownloadTask(server.url(path), localPath);
        task.setDownloadListener(new ThemeDownloadTask.ThemeDownloadListener() {
            @Override
            public void onSuccess(ThemeDownloadTask task, String path) {
                results.add(path);
            }

            @Override
            public void onError(ThemeDownloadTask task, AcbError error) {
                results.add(error);
            }
        });
        new AcbTaskDispatcher().addTask(task);
        return task;
    }

    /**
     * Returns as soon as any result has arrived, or when the time runs out, without failing; the
     * callers make the assertions.
     */
    private void idle(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void taskReportsFailedRequest() throws Exception {
        startTask("/missing.zip");
        idle(5000);
        // A 404 from the server is reported as error code 1.
        assertEquals(1, ((AcbError) results.get(0)).getCode());
        assertFalse(new File(localPath).exists());
    }

    @Test
    public void taskCancelStopsTheDownload() throws Exception {
        // The 300 ms delay keeps the response pending, so the cancel lands before any data
        // arrives.
        server.respond("/theme.zip", 200, "PK".getBytes(), 300);
        startTask("/theme.zip").cancel();
        // results stays empty here, so the whole second is waited out, well past the server delay;
        // a late success or error would have been seen.
        idle(1000);
        assertTrue(results.isEmpty());
        assertFalse(new File(localPath).exists());
    }
}
