/*
 * Robolectric tests for how MainActivity starts and navigates. On launch it loads index.html with
 * JavaScript and the bridge enabled, creates an empty notification database in the app folder,
 * sets up the shared PubNub client and requests three permissions. Other tests cover the location
 * alert, which appears when either provider is off, and the pages chosen from notification extras,
 * both at launch and from a new intent while running. They also check that a later resume does not
 * reload that page. The rest cover the answers to the permission request and the handling of the
 * back key and back button.
 */
package com.brirovo.littlemillenium;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppFolderTest {
    /**
     * assertArrayEquals compares order, so this must list the permissions in the order
     * MainActivity requests them.
     */
    private static final String[] PERMISSIONS = {ACCESS_FINE_LOCATION, CALL_PHONE, WRITE_EXTERNAL_STORAGE};
    private static final String PAGES = "file:///android_asset/www/";

    /**
     * Builds the extras a notification launch carries. The category picks the page, and the child
     * id and name become query parameters.
     */
    private static Intent notification(String category) {
        return new Intent().putExtra("category", category).putExtra("child_nid", "7").putExtra("child_name", "Asha");
    }

    private static void setLocation(boolean gps, boolean network) {
        LocationManager locationManager = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    /**
     * Robolectric records a runtime permission request as a started activity with
     * ACTION_REQUEST_PERMISSIONS, with the permission names as an extra.
     */
    private static void assertRequested(MainActivity activity) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(PERMISSIONS, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    @Test
    public void launcherStartLoadsLaunchPageWithBridgeStoreAndPubnubAndAsksPermissions() {
        // The launcher intent makes the start look like one from the home screen.
        Intent launcher = getApplication().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        MainActivity activity = startMain(launcher);

        assertEquals(PAGES + "index.html", lastLoadedUrl(activity));
        assertNotNull(MainActivity.pubnub);
        assertTrue(activity.wv.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(activity));
        // The database is opened read-only from the app folder. A count of 0 shows the start
        // created the notification table there and left it empty.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(APP_FOLDER + "/app_database/NotificationDB.db", null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(0, db.rawQuery("SELECT * FROM notification", null).getCount());
        db.close();
        // No permission is granted in this test, so the start must request all three.
        assertRequested(activity);
    }

    @Test
    public void locationAlertShowsOnlyWithAProviderOffAndItsOkOpensLocationSettings() {
        // Granting every permission first stops any permission request or dialog from interfering
        // with the location check.
        shadowOf(getApplication()).grantPermissions(PERMISSIONS);
        setLocation(true, true);
        startMain(null);
        // With both providers on, no alert is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One provider off is enough for the alert.
        setLocation(true, false);
        MainActivity activity = startMain(null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Services Not Active", shadowOf(alert).getTitle());
        // The positive button's handling is posted, so the looper is idled before checking that
        // the location settings screen was started.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void launchFromNotificationOpensItsCategoryPage() {
        // The category picks the page. "diary" adds the tab name Diary; "class_work" maps to
        // classwork.html with the tab name "Class Work", whose space stays unencoded.
        assertEquals(PAGES + "diary.html?child_nid=7&child_name=Asha&diary_tab_name=Diary", lastLoadedUrl(startMain(notification("diary"))));
        assertEquals(PAGES + "classwork.html?child_nid=7&child_name=Asha&diary_tab_name=Class Work", lastLoadedUrl(startMain(notification("class_work"))));
        // A myurl extra is appended as given to mmalbums.html.
        ActivityController<MainActivity> album = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("myurl", "?album=3")).setup();
        assertEquals(PAGES + "mmalbums.html?album=3", lastLoadedUrl(album.get()));
        album.get().wv.loadUrl(PAGES + "calendar.html");
        // After another page is loaded, pausing and resuming must not reload the page from the
        // launch extras.
        album.pause().resume();
        assertEquals(PAGES + "calendar.html", lastLoadedUrl(album.get()));
        // A myurl value that climbs out of the asset folder falls back to index.html.
        assertEquals(PAGES + "index.html", lastLoadedUrl(startMain(new Intent().putExtra("myurl", "/../../../data/data/com.brirovo.littlemillenium/x.html"))));
    }

    @Test
    public void newNotificationWhileRunningOpensItsPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A notification intent delivered while paused is acted on at resume. "Notice" maps to
        // notice.html, with no tab name.
        controller.pause().newIntent(notification("Notice")).resume();
        assertEquals(PAGES + "notice.html?child_nid=7&child_name=Asha", lastLoadedUrl(controller.get()));
        controller.get().wv.loadUrl(PAGES + "calendar.html");
        // As after a launch, a later resume must not reload the notification page.
        controller.pause().resume();
        assertEquals(PAGES + "calendar.html", lastLoadedUrl(controller.get()));
    }

    @Test
    public void permissionAnswerShowsToastOrAsksAgainAfterRationale() {
        shadowOf(getApplication()).grantPermissions(PERMISSIONS);
        MainActivity activity = startMain(null);
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;

        // When all three are granted, only a toast is shown.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{granted, granted, granted});
        assertEquals("Now You Can Access the Phone and Location Permission", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        // Location is denied and the rationale for it is set to true, so an explanation dialog
        // appears instead of a new request.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{denied, granted, granted});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to allow access to both the permissions", shadowOf(dialog).getMessage());
        // Nothing may be started until the user confirms the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Confirming posts the new request, so the looper is idled before checking it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertRequested(activity);
    }

    @Test
    public void keyPressGoesBackInWebViewAndBackButtonEndsApp() {
        MainActivity activity = startMain(null);
        shadowOf(activity.wv).pushEntryToHistory(PAGES + "index.html");
        shadowOf(activity.wv).pushEntryToHistory(PAGES + "notice.html");
        // A key other than back must not move the WebView back.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, shadowOf(activity.wv).getGoBackInvocations());
        // The back key with history behind the current page goes back exactly once.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity.wv).getGoBackInvocations());

        // onBackPressed finishes the activity even though the WebView still has history.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
