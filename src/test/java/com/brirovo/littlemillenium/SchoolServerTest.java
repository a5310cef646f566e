package com.brirovo.littlemillenium;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The school server is a local server that the JVM's proxy setting reaches; the app's URLs stay as they are. */
@RunWith(RobolectricTestRunner.class)
public class SchoolServerTest extends AppFolderTest {
    private final BlockingQueue<String> paths = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = serve(paths, "<html>not a JSON array</html>".getBytes(StandardCharsets.UTF_8));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** The push service, as the manifest declares it, is told that the token was made. */
    private static String refreshToken() {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(getApplication().getPackageName());
        assertEquals(MyAndroidFirebaseInstanceIdService.class.getName(),
                getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name);
        Robolectric.buildService(MyAndroidFirebaseInstanceIdService.class, event).create().get().onTokenRefresh();
        return getApplication().getSharedPreferences("CoolgSharedPreferences", Context.MODE_PRIVATE).getString("fcmid", null);
    }

    @Test
    public void tokenRefreshKeepsTheTokenWhereTheBridgeReadsIt() {
        String token = refreshToken();
        assertNotNull(token);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
    }

    @Test
    public void registerSendsTheUserIdAndToken() throws InterruptedException {
        String token = refreshToken();
        bridge(startMain(null)).Register("42");
        assertEquals("/mobileapp/device_registration/42/" + token, paths.poll(10, SECONDS));
    }

    @Test
    public void unRegisterSendsTheToken() throws InterruptedException {
        String token = refreshToken();
        bridge(startMain(null)).UnRegister();
        assertEquals("/mobileapp/device_unregistration/" + token, paths.poll(10, SECONDS));
    }

    @Test
    public void answerThatIsNoJsonArrayOrNoServerEndsTheTaskQuietly() throws Exception {
        MainActivity activity = startMain(null);
        assertNull(activity.new SendFcmToken().execute().get(10, SECONDS));
        assertNotNull(paths.poll(10, SECONDS));

        server.stop(0);
        assertNull(activity.new RemoveFcmToken().execute().get(10, SECONDS));
    }
}
