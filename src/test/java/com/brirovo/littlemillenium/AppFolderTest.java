/*
 * Test base class that creates the app's data folder on the host file system before each test and
 * afterwards deletes only the folders it had to create. It also offers helpers shared by the
 * subclasses: starting MainActivity under Robolectric, reading its WebView's last loaded URL and
 * its JavaScript bridge, and running a small local HTTP server. That server records each request
 * path in a queue and answers with a fixed body.
 */
package com.brirovo.littlemillenium;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import com.sun.net.httpserver.HttpServer;

/** Makes the app folder that a device has (the start opens its database there) and removes what was written. */
abstract class AppFolderTest {
    static final File APP_FOLDER = new File("/data/data/com.brirovo.littlemillenium");
    private File made;

    @Before
    public void makeAppFolder() {
        // The loop walks up from APP_FOLDER while the folder is missing, leaving made as the
        // topmost missing folder. For example, if /data exists but /data/data does not, made
        // becomes /data/data. If APP_FOLDER already exists, made stays null and nothing is deleted
        // afterwards.
        made = null;
        for (File folder = APP_FOLDER; !folder.exists(); folder = folder.getParentFile()) {
            made = folder;
        }
        APP_FOLDER.mkdirs();
    }

    @After
    public void removeAppFolder() throws IOException {
        if (made != null) {
            try (Stream<Path> paths = Files.walk(made.toPath())) {
                // Reverse order lists children before their parents, so each folder is already
                // emptied when File.delete reaches it. That matters because delete fails on a
                // non-empty folder.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    static MainActivity startMain(Intent intent) {
        // setup() drives the activity through creation until it is resumed and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String lastLoadedUrl(MainActivity activity) {
        return shadowOf(activity.wv).getLastLoadedUrl();
    }

    static MainActivity.MyJavaScriptInterface bridge(MainActivity activity) {
        // "activity" is the name the page reaches the bridge by. The cast fails if an object of
        // another type is registered under that name.
        return (MainActivity.MyJavaScriptInterface) shadowOf(activity.wv).getJavascriptInterface("activity");
    }

    /** Starts a local server on 127.0.0.1 that puts each request's path in paths and answers with body. */
    static HttpServer serve(BlockingQueue<String> paths, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
        return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), paths, body);
    }

    static <S extends HttpServer> S serve(S server, BlockingQueue<String> paths, byte[] body) {
        server.createContext("/", exchange -> {
            // The path is recorded before the answer is sent, so a test polling the queue sees the
            // request once the server has received it.
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
