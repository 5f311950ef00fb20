/*
 * Stand-in: no served Firebase release has FirebaseInstanceIdService (firebase-iid dropped it at
 * 19.0.0). A plain Service that, started for the token-refresh event, calls the onTokenRefresh()
 * hook that subclasses override.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
