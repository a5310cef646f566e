/*
 * Tests the app's HTTPS calls to the school server and the storing of the push token. Before each
 * test, a self-signed key pair is made once into target if missing and loaded into a TLS context.
 * That context becomes HttpsURLConnection's default socket factory and also serves a local HTTPS
 * server that records request paths and answers with a body that is not a JSON array. A proxy
 * thread records each CONNECT request and tunnels it to that server, with the JVM proxy properties
 * pointing at it. The tests check that a token refresh stores the token in shared preferences,
 * that Register and UnRegister send the token in their paths, and that both tasks end with null
 * when the answer is bad or no server is reachable. After each test, the defaults are restored and
 * everything is closed.
 */
package com.brirovo.littlemillenium;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The school server is a local HTTPS server for app.school-portal.example, reached through a local proxy that the JVM's
 * https.proxyHost setting names and that tunnels each CONNECT to it; the app's URLs stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolServerTest extends AppFolderTest {
    /**
     * The key store is kept across runs and made by keytool only if it is missing.
     */
    private static final File KEYS = new File("target/school-server.p12");
    private static final char[] PASSWORD = "school".toCharArray();
    private final BlockingQueue<String> paths = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> proxied = new LinkedBlockingQueue<>();
    /**
     * The default socket factory is captured when the test object is built, so stopServer can put
     * it back.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private HttpsServer server;
    private ServerSocket proxy;

    @Before
    public void startServer() throws Exception {
        if (!KEYS.exists()) {
            // keytool from the running JDK makes a self-signed RSA certificate. The host name is
            // given as a subject alternative name so that HttpsURLConnection's host name check
            // passes. waitFor makes sure the file exists before it is loaded below.
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYS.getPath(),
                    "-storetype", "PKCS12", "-storepass", "school", "-alias", "school", "-keyalg", "RSA", "-validity", "365",
                    "-dname", "CN=app.school-portal.example", "-ext", "SAN=dns:app.school-portal.example").inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same store lets the client accept the server's self-signed certificate.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This applies to HTTPS connections opened afterwards, so the app's calls use this TLS
        // setup.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        server = serve(https, paths, "<html>not a JSON array</html>".getBytes(StandardCharsets.UTF_8));
        // A backlog of 50, bound to loopback only, on a free port.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(this::tunnel).start();
        // The proxy properties are set after the proxy is bound, so its port is known.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** Keeps each request line that the proxy is sent and tunnels the connection to the server. */
    private void tunnel() {
        try {
            while (true) {
                // The loop runs until accept throws, which happens once stopServer or a test
                // closes the proxy socket.
                Socket app = proxy.accept();
                BufferedReader request = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.ISO_8859_1));
                // The proxy reads header lines up to the blank line that ends the request and
                // records each one. The first is the CONNECT line, for example "CONNECT host:443
                // HTTP/1.1".
                for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    proxied.add(line);
                }
                // Whatever host is requested, the tunnel always connects to the local HTTPS
                // server.
                Socket school = new Socket("127.0.0.1", server.getAddress().getPort());
                // The 200 reply tells the client that the tunnel is open, after which the TLS
                // handshake passes through it.
                app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // One thread copies each direction, so reading and writing never block each other.
                new Thread(() -> pipe(school, app)).start();
                new Thread(() -> pipe(app, school)).start();
            }
        } catch (IOException closed) {
            // the proxy was closed after the test
        }
    }

    private static void pipe(Socket from, Socket to) {
        // Try-with-resources on the existing sockets closes both when either direction ends, which
        // also ends the opposite copy.
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
            // the other side ended the connection
        }
    }

    @After
    public void stopServer() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        // Closing the proxy makes accept throw, which ends the tunnel thread.
        proxy.close();
        server.stop(0);
    }

    /** The push service, as the manifest declares it, is told that the token was made. */
    private static String refreshToken() {
        // The event is addressed to this package. resolveService confirms that the manifest
        // declares MyAndroidFirebaseInstanceIdService for that action.
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(getApplication().getPackageName());
        assertEquals(MyAndroidFirebaseInstanceIdService.class.getName(),
                getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name);
        // The service is created and onTokenRefresh is called directly, as the push service would.
        Robolectric.buildService(MyAndroidFirebaseInstanceIdService.class, event).create().get().onTokenRefresh();
        // The token is read from the preference key that the bridge reads it from.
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
        // The request runs in the background, so poll waits up to 10 seconds. The path holds the
        // user id and then the token.
        assertEquals("/mobileapp/device_registration/42/" + token, paths.poll(10, SECONDS));
        // poll does not wait here, because the proxy records the CONNECT line before it tunnels.
        // The line is therefore already queued once the server has seen the request.
        assertEquals("CONNECT app.school-portal.example:443 HTTP/1.1", proxied.poll());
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
        // get waits for the task to finish. A null result with a recorded path shows that the
        // request reached the server and the non-JSON answer ended the task without a value.
        assertNull(activity.new SendFcmToken().execute().get(10, SECONDS));
        assertNotNull(paths.poll(10, SECONDS));

        // With both the server and the proxy gone, the connection fails, and the task must still
        // end with null rather than throw.
        server.stop(0);
        proxy.close();
        assertNull(activity.new RemoveFcmToken().execute().get(10, SECONDS));
    }
}
