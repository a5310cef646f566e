// Stand-in for Firebase's FirebaseInstanceIdService, which no served firebase-iid has: an android Service
// that the push service calls with onTokenRefresh() when this install's token is made or changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
