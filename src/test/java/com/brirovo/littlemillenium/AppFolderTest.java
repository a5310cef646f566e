package com.brirovo.littlemillenium;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Makes the app folder that a device has (the start opens its database there) and removes what was written. */
abstract class AppFolderTest {
    static final File APP_FOLDER = new File("/data/data/com.brirovo.littlemillenium");
    private boolean madeAppFolder;

    @Before
    public void makeAppFolder() {
        madeAppFolder = APP_FOLDER.mkdirs();
    }

    @After
    public void removeAppFolder() throws IOException {
        if (madeAppFolder) {
            try (Stream<Path> paths = Files.walk(APP_FOLDER.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    static MainActivity startMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String lastLoadedUrl(MainActivity activity) {
        return shadowOf(activity.wv).getLastLoadedUrl();
    }

    static MainActivity.MyJavaScriptInterface bridge(MainActivity activity) {
        return (MainActivity.MyJavaScriptInterface) shadowOf(activity.wv).getJavascriptInterface("activity");
    }
}
