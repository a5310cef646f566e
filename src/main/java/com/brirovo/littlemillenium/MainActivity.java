/*
 * Hosts the Cordova web app and bridges its pages to native Android features. onCreate initializes
 * Cordova and a PubNub client, warns when location providers are off, asks for location, phone and
 * storage permissions, makes sure a local notification table exists, and picks the first page from
 * intent extras before exposing MyJavaScriptInterface to page scripts as activity. onNewIntent
 * keeps the latest intent so onResume can route it again with its own category labels, removing
 * extras it has consumed. Page scripts use the interface to register or unregister the token saved
 * under fcmid, open PassengerActivity, and download files and show them through showPdf.html.
 */
package com.brirovo.littlemillenium;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;

public class MainActivity extends CordovaActivity
{
    /**
     * Register sets userid and fcmid and SendFcmToken reads them when building its URL; UnRegister
     * sets getfcmid for RemoveFcmToken, so each value must be set before its task starts.
     */
    String userid = "";
    String fcmid = "";
    String getfcmid = "";
    /**
     * Assigned in onCreate before the JavaScript interface is attached, so interface calls find it
     * already set.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    ProgressDialog progress;
    private static final String DATABASE_NAME = "NotificationDB";
    /**
     * Joined below with File.separator and the .db suffix; the doubled slashes collapse into
     * single ones in the resulting file system path.
     */
    private static final String DATABASE_PATH = "//data//data//com.brirovo.littlemillenium//app_database//";
    /**
     * Static, so one client is shared by every instance of this activity, and each onCreate
     * replaces it through initPubnub.
     */
    public static PubNub pubnub = null;
    /**
     * wv is assigned at the end of onCreate and read by onKeyDown.
     */
    LocationManager locationManager;WebView wv;

    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false ;

    /**
     * Used for the single combined request for all three permissions and matched in
     * onRequestPermissionsResult.
     */
    private static final int GET_PHONE_REQUEST_CODE = 1;
    private static final int GET_GPS_REQUEST_CODE = 2;
    int result;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // init builds the Cordova web view (appView) that loadUrl and the WebView setup at the end
        // of onCreate rely on, so it must come before them.
        super.init();
        //Pubnub initialisation
        initPubnub();

//************************************location checking GPS,network ****************************************
        LocationManager lm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being off is enough: with GPS on but network location off, the dialog is
        // still shown.
        if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Location Services Not Active");
            builder.setMessage("Please enable Location Services and GPS");
            // OK is the only button; pressing it dismisses the dialog and opens the system
            // location settings screen.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Show location settings when the user acknowledges the alert dialog
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });

            Dialog alertDialog = builder.create();
            // Touches outside no longer dismiss the dialog, but the back key still can, since the
            // dialog stays cancelable.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }

        //************************************location checking GPS,network end ****************************************
//************************************permissions required for location, phone and storage****************************************

        if ( !checkPermission()){
            // The request is asynchronous: onCreate continues at once and the answer arrives later
            // in onRequestPermissionsResult.
            requestPermission();
        }

//************************************permissions end****************************************

        sharedPreferences = getSharedPreferences("CoolgSharedPreferences", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();


        // Create the local notification table for offline view
        SQLiteDatabase db = openOrCreateDatabase(DATABASE_PATH+ File.separator+DATABASE_NAME+".db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS lets this run on every launch without error or data loss. The table lives
        // in a file separate from DatabaseHelper's Notification_db, and the handle is closed at
        // once because only the schema is ensured here.
        String query = "CREATE TABLE IF NOT EXISTS notification (id INTEGER PRIMARY KEY , not_id TEXT , category TEXT, title TEXT, message TEXT, child_nid TEXT, child_name TEXT, messagecount INTEGER )";
        db.execSQL(query);
        db.close();

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // The flag defaults to false, so a missing extra or an absent bundle leaves the activity
        // in front.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false))
        {
            moveTaskToBack(true);
        }

        // Open the page for the notification category passed in the intent
        String category = getIntent().getStringExtra("category");
        // Concatenating an absent extra yields the text null, so without child_nid the query reads
        // child_nid=null; the same holds for every URL built from extras below.
        String url = "file:///android_asset/www/diary.html?child_nid=" + getIntent().getStringExtra("child_nid") + "&child_name=" + getIntent().getStringExtra("child_name");

        Log.e("Intent==", "category=====" + category + getIntent().getStringExtra("child_nid") + getIntent().getStringExtra("child_name"));
        Log.e("loadUrl", "category=====" + url);

        String myUrl = getIntent().getStringExtra("myurl");
        // myurl must be a query string starting with ?, so ?album=3 loads mmalbums.html?album=3.
        // This load is not exclusive: the category branch below, or launchUrl when category is
        // absent, is requested afterwards as well.
        if (myUrl != null && myUrl.startsWith("?")) {

            loadUrl("file:///android_asset/www/mmalbums.html" + myUrl);
        }

        // onCreate matches lower-case keys and adds a diary_tab_name label; an unknown value,
        // including a title-case label such as Diary, loads nothing here and does not fall back to
        // launchUrl.
        if (category != null) {
            if (category.equals("diary")) {
                loadUrl("file:///android_asset/www/diary.html?child_nid=" + getIntent().getStringExtra("child_nid") + "&child_name=" + getIntent().getStringExtra("child_name") + "&diary_tab_name=Diary");
            } else if (category.equals("notice")) {
                loadUrl("file:///android_asset/www/notice.html?child_nid=" + getIntent().getStringExtra("child_nid") + "&child_name=" + getIntent().getStringExtra("child_name") + "&diary_tab_name=Notice");
            } else if (category.equals("daily_report_sheet")) {
                loadUrl("file:///android_asset/www/drs.html?child_nid=" + getIntent().getStringExtra("child_nid") + "&child_name=" + getIntent().getStringExtra("child_name") + "&diary_tab_name=Daily Report");
            } else if (category.equals("magical_moments")) {
                loadUrl("file:///android_asset/www/mmalbums.html?child_nid=" + getIntent().getStringExtra("child_nid") + "&child_name=" + getIntent().getStringExtra("child_name") + "&diary_tab_name=Magical Moment");
            } else if (category.equals("field_institute_event")) {
                loadUrl("file:///android_asset/www/calendar.html?child_nid=" + getIntent().getStringExtra("child_nid") + "&child_name=" + getIntent().getStringExtra("child_name") + "&diary_tab_name=Calender Event");
            } else if (category.equals("curriculum")) {
                loadUrl("file:///android_asset/www/learningplan.html?child_nid=" + getIntent().getStringExtra("child_nid") + "&child_name=" + getIntent().getStringExtra("child_name") + "&diary_tab_name=Learning Plan");
            } else if (category.equals("class_work")) {
                loadUrl("file:///android_asset/www/classwork.html?child_nid=" + getIntent().getStringExtra("child_nid") + "&child_name=" + getIntent().getStringExtra("child_name") + "&diary_tab_name=Class Work");
            }
        } else {
            // launchUrl is the start page Cordova reads from its configuration during init.
            loadUrl(launchUrl);
        }

        // The cast holds only when Cordova uses the system WebView engine, whose view is an
        // android.webkit.WebView; any other view type throws ClassCastException here.
        wv = (WebView)appView.getEngine().getView();
        WebSettings wSettings = wv.getSettings();
        wSettings.setJavaScriptEnabled(true);
        wSettings.setBuiltInZoomControls(true);
        MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(this);
        // Page scripts reach the interface as window.activity, and only its methods annotated with
        // @JavascriptInterface are exposed.
        wv.addJavascriptInterface(myJavaScriptInterface, "activity");
    }


    //******************************************************permission**********************************
    private boolean checkPermission() {
        // All three must be granted; if any one is missing, requestPermission asks for all three
        // again, and the system grants the already-granted ones without prompting.
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_FINE_LOCATION);
        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), CALL_PHONE);
        int result3 = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);

        return result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED &&
                result3 == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // The order of this array fixes the indexes read from grantResults in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION, CALL_PHONE, WRITE_EXTERNAL_STORAGE},
                GET_PHONE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checking the request code of our request
        if (requestCode == GET_PHONE_REQUEST_CODE) {
            // Results are empty if the request was cancelled
            if (grantResults.length > 0) {
                // Checking whether each requested permission is granted
                boolean locationPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // Indexes 0, 1 and 2 follow the order location, phone, storage used in both
                // request calls; the length check above only rules out an empty result from a
                // cancelled request.
                boolean callPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean storagePermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;


                if (locationPermission && callPermission && storagePermission) {
                    // Perform action when permission granted
                    Toast.makeText(getApplicationContext(), "Now You Can Access the Phone and Location Permission", Toast.LENGTH_SHORT).show();
                } else {

                    // Only location is checked for a rationale. If location is granted but phone
                    // or storage is denied, the check returns false and no dialog appears; it also
                    // returns false once the user has chosen not to be asked again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)) {
                            showMessageOKCancel("You need to allow access to both the permissions",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK repeats the same three-permission request with
                                            // the same code, so the answer comes back through this
                                            // method again.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                requestPermissions(new String[]{ACCESS_FINE_LOCATION, CALL_PHONE, WRITE_EXTERNAL_STORAGE},
                                                        GET_PHONE_REQUEST_CODE);
                                            }
                                        }
                                    });
                            return;
                        }
                    }
                }
            }


        }
    }

    //******************************************************permission finished**********************************
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // Cancel has no listener, so it only closes the dialog and leaves the permissions as they
        // are.
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    private void initPubnub() {

        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
        pnConfiguration.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY");
        // setSecure(true) makes the client connect over TLS.
        pnConfiguration.setSecure(true);

        // Called from onCreate, so each new activity instance builds a fresh client and overwrites
        // the static reference.
        pubnub = new PubNub(pnConfiguration);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Keep the new intent so onResume reads its extras
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate. On a first launch with category diary, onCreate
        // loads the diary page, then this method reads diary, removes it and matches none of the
        // title-case labels, so nothing loads twice; with myurl set, the album page is requested
        // again here before that extra is removed.
        String category = this.getIntent().getStringExtra("category");

        String myUrl = getIntent().getStringExtra("myurl");
        if (myUrl != null && myUrl.startsWith("?")) {

            loadUrl("file:///android_asset/www/mmalbums.html" + myUrl);
            // Removing the extra means later resumes, such as returning from PassengerActivity, do
            // not reload the album page.
            getIntent().removeExtra("myurl");
        }

        if (category != null) {
            // The category is cleared before routing; child_nid and child_name stay in the intent.
            getIntent().removeExtra("category");
            // These title-case labels match the diary_tab_name values that onCreate appends, not
            // the lower-case keys onCreate routes on.
            if (category.equals("Diary")) {
                loadUrl("file:///android_asset/www/diary.html?child_nid=" + this.getIntent().getStringExtra("child_nid") + "&child_name=" + this.getIntent().getStringExtra("child_name"));
            } else if (category.equals("Notice")) {
                loadUrl("file:///android_asset/www/notice.html?child_nid=" + this.getIntent().getStringExtra("child_nid") + "&child_name=" + this.getIntent().getStringExtra("child_name"));
            } else if (category.equals("Daily Report")) {
                loadUrl("file:///android_asset/www/drs.html?child_nid=" + this.getIntent().getStringExtra("child_nid") + "&child_name=" + this.getIntent().getStringExtra("child_name"));
            } else if (category.equals("Magical Moment")) {
                loadUrl("file:///android_asset/www/mmalbums.html?child_nid=" + this.getIntent().getStringExtra("child_nid") + "&child_name=" + this.getIntent().getStringExtra("child_name"));
            } else if (category.equals("Calender Event")) {
                loadUrl("file:///android_asset/www/calendar.html?child_nid=" + this.getIntent().getStringExtra("child_nid") + "&child_name=" + this.getIntent().getStringExtra("child_name"));
            } else if (category.equals("Learning Plan")) {
                loadUrl("file:///android_asset/www/learningplan.html?child_nid=" + this.getIntent().getStringExtra("child_nid") + "&child_name=" + this.getIntent().getStringExtra("child_name"));
            } else if (category.equals("Class Work")) {
                loadUrl("file:///android_asset/www/classwork.html?child_nid=" + this.getIntent().getStringExtra("child_nid") + "&child_name=" + this.getIntent().getStringExtra("child_name"));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // When there is history, the web view steps back one page; in both branches the key event
        // is still passed to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack())
        {
            wv.goBack();
            return super.onKeyDown(keyCode, event);
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed()
    {
        // finishAffinity closes this activity and every activity below it in the task that shares
        // its affinity, instead of stepping back.
        finishAffinity();
    }


    // Remove Fcm Token
    public class RemoveFcmToken extends AsyncTask<Void,Void,Void>
    {
        String response;
        JSONArray responseArray;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends a GET on a background thread to the unregistration endpoint with the saved token
         * appended, then reads the body into response. A body that is not a JSON array throws
         * JSONException, which is caught below.
         */
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL("https://app.school-portal.example/mobileapp/device_unregistration/"+getfcmid);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                try {
                    // getInputStream throws IOException for HTTP error statuses, so error bodies
                    // are never read here.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        builder.append(line).append("\n");
                    }
                    reader.close();


                    response = builder.toString();
                    responseArray = new JSONArray(response);

                } finally {
                    // Runs even when reading or parsing fails, so the connection is released.
                    conn.disconnect();
                }
            } catch(Exception e) {
                // Failures are only logged, and null is returned on every path, so the caller gets
                // no signal of success or failure.
                try {
                    Log.e("ERROR", e.getMessage(), e);
                    return null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
        }
    }

    //Sending FCM Token
    public class SendFcmToken extends AsyncTask<Void,Void,Void>
    {
        String response;
        JSONArray responseArray;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            try {
                // userid comes from the page's Register call and fcmid from shared preferences;
                // both become segments of the path.
                URL url = new URL("https://app.school-portal.example/mobileapp/device_registration/"+userid+"/"+fcmid);
                // Only the host is logged; the path carries the user id and token
                Log.e("fcmurl","URL===="+url.getHost());
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    reader.close();


                    response = builder.toString();
                    // Handled as in RemoveFcmToken: HTTP errors and parse failures are only
                    // logged.
                    responseArray = new JSONArray(response);

                } finally {
                    conn.disconnect();
                }
            } catch(Exception e) {
                try {
                    Log.e("ERROR", e.getMessage(), e);
                    return null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Bridge object exposed to page scripts. It starts tasks and activities through the enclosing
     * MainActivity and uses mContext, which is that same activity, for dialogs and intents.
     */
    class MyJavaScriptInterface {

        public static final int progress_bar_type = 0;
        /**
         * Created in the download task's onPreExecute, then updated and dismissed by that same
         * task.
         */
        private ProgressDialog pDialog;
        Context mContext;

        MyJavaScriptInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void UnRegister()
        {
            // Reads the token the Firebase service stored at the time of the call, falling back to
            // an empty string when none was saved.
            getfcmid = sharedPreferences.getString("fcmid","");
            new RemoveFcmToken().execute();
        }

        @JavascriptInterface
        public void Register(String uid)
        {
            userid = uid;
            fcmid = sharedPreferences.getString("fcmid","");
            new SendFcmToken().execute();
        }

        @JavascriptInterface
        public void nativeAndroid(String dropid, String pickupid, String pickup_driver_phone, String pickup_driver_name,String drop_route_name, String pickup_lat, String pickup_long)
        {
            // The drop route is checked first, so when both ids are null only the drop-route
            // message is shown.
            if (dropid == null)
            {
                Toast.makeText(MainActivity.this,"There is no Drop Route assign for your child",Toast.LENGTH_SHORT).show();
            }
            else if (pickupid == null)
            {
                Toast.makeText(MainActivity.this,"There is no Pickup Route assign for your child",Toast.LENGTH_SHORT).show();
            }
            else
            {
                Log.e("nativeAndroid==" , "Callingg===" +"PassengerActivity"+dropid+"uid====="+pickupid+ "pickup_driver_phone==="+ pickup_driver_phone  + "pickup_driver_name===="+drop_route_name );
                // Extras are renamed on the way, for example dropid becomes drop_route_id and
                // pickup_lat becomes pickup_latitude, so PassengerActivity must read these keys.
                Intent intent = new Intent(mContext, PassengerActivity.class);
                intent.putExtra("drop_route_id",dropid);
                intent.putExtra("pickup_route_id",pickupid);
                intent.putExtra("pickup_driver_phone",pickup_driver_phone);
                intent.putExtra("pickup_driver_name",pickup_driver_name);
                intent.putExtra("drop_route_name",drop_route_name);
                intent.putExtra("pickup_latitude",pickup_lat);
                intent.putExtra("pickup_longitude",pickup_long);
                startActivity(intent);
            }
        }
        @JavascriptInterface
        public void TestMethod(String download_path,String extn){

            // Takes the text between the last slash and the last dot: for /docs/term1.pdf it
            // yields term1. The last dot must come after the last slash, or substring throws
            // StringIndexOutOfBoundsException.
            String fileName = download_path.substring( download_path.lastIndexOf('/')+1, download_path.lastIndexOf(".") ).trim();

            // extn is appended as given and supplies the extension, so .pdf gives term1.pdf in the
            // app's data folder.
            File localFile = new File("/data/data/com.brirovo.littlemillenium/"+fileName+extn);
            // The canonical path resolves .. segments, so an extn such as /../../other that leaves
            // the app folder is rejected before any file access.
            if (!isInsideAppFolder(localFile)) {
                Log.e("TestMethod", "Invalid file name");
                return;
            }
            if (localFile.exists()) {
                // An existing file is shown at once, and only its name is passed to the viewer
                // page.
                loadUrl("file:///android_asset/www/showPdf.html?"+fileName+extn);
                final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setMessage("Loading..");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                final Timer timer = new Timer();
                // The spinner is dismissed after a fixed 4000 ms regardless of page loading, and
                // cancel ends the Timer thread after this single task.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        timer.cancel();
                    }
                }, 4000);
            } else {
                // Otherwise the task fetches the full URL and saves it under the same name, so the
                // next call for that name takes the branch above.
                new DownloadFileFromURL().execute(download_path, fileName+extn);
            }
        }

        private boolean isInsideAppFolder(File file) {
            try {
                // The trailing separator stops a sibling such as
                // /data/data/com.brirovo.littlemilleniumX from passing the prefix test. If a
                // canonical path cannot be resolved, the file is rejected.
                String base = new File("/data/data/com.brirovo.littlemillenium/").getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Background Async Task to download file
         * */
        class DownloadFileFromURL extends AsyncTask<String, String, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // mContext is the activity, which the dialog needs for its window.
                pDialog = new ProgressDialog(mContext);
                pDialog.setMessage("Downloading file. Please wait...");
                pDialog.setIndeterminate(false);
                // A maximum of 100 matches the percentage that doInBackground computes.
                pDialog.setMax(100);
                pDialog.setCancelable(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.show();
            }

            @Override
            protected String doInBackground(String... f_url) {
                try {
                    URL url = new URL(f_url[0]);
                    // Holds only a name; it is joined to the app folder when written, not resolved
                    // against the working directory.
                    File file = new File(f_url[1]);
                    URLConnection connection = url.openConnection();

                    // getContentLength returns -1 when the server sends no length, and progress
                    // then stays at 0.
                    int fileLength = connection.getContentLength();

                    // download the file
                    InputStream input = connection.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(input);
                    // 50 is only the initial capacity. The buffer grows as needed, and the whole
                    // file is held in memory before anything is written.
                    ByteArrayBuffer buffer = new ByteArrayBuffer(50);

                    int current = 0;
                    int percent = 0;
                    // Bytes are read one at a time through the buffered stream.
                    while ((current = bis.read()) != -1) {
                        buffer.append(current);
                        // 100L keeps the product in long arithmetic, since 30,000,000 bytes times
                        // 100 exceeds int range. For example, 500 of 2000 bytes gives 25. A value
                        // is published only when the percentage changes, so there are at most 100
                        // updates.
                        int now = fileLength > 0 ? (int) (buffer.length() * 100L / fileLength) : 0;
                        if (now != percent) {
                            percent = now;
                            publishProgress("" + percent);
                        }
                    }
                    bis.close();

                    // Nothing is written until the whole body has been read, so a read failure
                    // leaves no new file; try-with-resources closes the stream even if the write
                    // fails.
                    try (FileOutputStream fos = new FileOutputStream("/data/data/com.brirovo.littlemillenium/" + file)) {
                        fos.write(buffer.toByteArray());
                    }
                } catch (IOException e) {
                    Log.d("DownloadManager", "Error: " + e);
                    return null;
                }
                // Returns the bare file name, which onPostExecute puts into the viewer URL.
                return f_url[1];
            }

            /**
             * Updating progress bar
             */
            protected void onProgressUpdate(String... progress) {
                // setting progress percentage
                super.onProgressUpdate(progress);
                // Values arrive as strings from publishProgress and are parsed back into the 0–100
                // range.
                pDialog.setProgress(Integer.parseInt(progress[0]));
            }

            /**
             * After completing background task
             * Dismiss the progress dialog
             * **/
            @Override
            protected void onPostExecute(String fileName) {
                // dismiss the dialog after the file was downloaded
                pDialog.dismiss();
                if (fileName == null) {
                    Toast.makeText(mContext, "Download failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Uses the same viewer URL form that TestMethod builds for a file that already
                // exists.
                String pdfUrl = "file:///android_asset/www/showPdf.html?"+fileName;
                Log.e("PdfViewer====","PDF==: " + pdfUrl);
                loadUrl(pdfUrl);
            }
        }
    }
}
