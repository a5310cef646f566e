/*
 * Robolectric tests for the bridge's TestMethod, which takes a document URL and a name suffix. A
 * fresh local HTTP server is started on a free port before each test and stopped after it; it
 * answers every path with the same PDF-like bytes. The tests cover four cases: a download stored
 * in the app folder and then shown through showPdf.html; a failed download that shows a toast and
 * leaves the page as it was; a file already present that is shown at once without any request; and
 * a name that would climb out of the app folder, which is refused.
 */
package com.brirovo.littlemillenium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest extends AppFolderTest {
    /**
     * The shown page's URL is this prefix followed by the stored file's name, for example
     * showPdf.html?circular.pdf.
     */
    private static final String SHOW = "file:///android_asset/www/showPdf.html?";
    /**
     * The file's contents are read back and compared byte for byte with these bytes.
     */
    private final byte[] document = "%PDF-1.4 a school circular".getBytes();
    private final BlockingQueue<String> paths = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        server = serve(paths, document);
        // The URL ends in /docs/ so each test can append a file name.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void documentIsDownloadedIntoTheAppFolderThenShown() throws Exception {
        MainActivity activity = startMain(null);
        bridge(activity).TestMethod(url + "circular.pdf", ".pdf");
        // The download runs in the background, so the test waits for the progress dialog to close
        // before checking the result.
        awaitDownload();
        assertEquals(SHOW + "circular.pdf", lastLoadedUrl(activity));
        assertArrayEquals(document, Files.readAllBytes(new File(APP_FOLDER, "circular.pdf").toPath()));
        // A progress of 100 in the latest dialog shows the download counted up to completion.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
    }

    @Test
    public void failedDownloadIsToldAndNothingIsShown() throws Exception {
        MainActivity activity = startMain(null);
        String shown = lastLoadedUrl(activity);
        // Stopping the server before the call makes the connection fail.
        server.stop(0);
        bridge(activity).TestMethod(url + "notes.pdf", ".pdf");
        awaitDownload();
        assertEquals(shown, lastLoadedUrl(activity));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the download's progress dialog is dismissed, as it is when the download ends. */
    private static void awaitDownload() throws InterruptedException {
        // Each round idles the main looper, so posted results run, then sleeps 50 ms. The loop
        // stops when the dialog closes or 10 seconds pass. A timeout does not fail by itself; the
        // assertions that follow do.
        for (long end = System.currentTimeMillis() + 10000; ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void documentAlreadyThereIsShownAtOnceWhileLoading() throws Exception {
        // The file is written before launch, so the app finds it already in its folder.
        Files.write(new File(APP_FOLDER, "timetable.pdf").toPath(), document);
        MainActivity activity = startMain(null);
        bridge(activity).TestMethod(url + "timetable.pdf", ".pdf");
        assertEquals(SHOW + "timetable.pdf", lastLoadedUrl(activity));
        assertEquals("Loading..", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // An empty queue shows that no request reached the server.
        assertTrue(paths.isEmpty());
    }

    @Test
    public void nameLeavingTheAppFolderIsRefused() throws Exception {
        MainActivity activity = startMain(null);
        String shown = lastLoadedUrl(activity);
        // The suffix "/../../x" points above the app folder.
        bridge(activity).TestMethod(url + "x.pdf", "/../../x");
        // There is no dialog to wait for here. A fixed pause plus an idle gives any background
        // work and posted results time to happen before checking that nothing changed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, lastLoadedUrl(activity));
        assertTrue(paths.isEmpty());
        // The path above the app folder that the climbing name points at must not have been
        // created.
        assertFalse(new File("/data/data/x").exists());
    }
}
