/*
 * Receives Firebase token refreshes and stores the new token in CoolgSharedPreferences under
 * fcmid, where MainActivity's JavaScript interface reads it when registering or unregistering the
 * device with the server.
 */
package com.brirovo.littlemillenium;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyAndroidFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "MyAndroidFCMIIDService";


    @Override
    public void onTokenRefresh() {

        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Displaying token in logcat
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        getSharedPreferences("CoolgSharedPreferences", MODE_PRIVATE).edit().putString("fcmid", token).apply();
    }
}
