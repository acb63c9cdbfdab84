package com.cymefen.yobrowser;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the shared link on to the browser; 14: the link is already handed on, so the system need
 * not restart this service.
 */
public class YoBSBrowser extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Hands the shared link to the browser, which loads an intent's data
        startActivity(new Intent(this, YoBrowser.class).setData(intent.getData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
