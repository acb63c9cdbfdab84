/*
 * Takes shared text, parses it as a URI and starts the YoBSBrowser service with it as the intent
 * data, then gives the SDK's toast and vibration and calls turnScreenOffIfRotated(0).
 */
package com.cymefen.yobrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.yotadevices.sdk.utils.RotationAlgorithm;

public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without shared text nothing is started; errors are ignored, and the activity finishes in
        // every case without showing a screen.
        if (getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
            try {
                startService(new Intent(this, YoBSBrowser.class).setData(Uri.parse(getIntent().getStringExtra(Intent.EXTRA_TEXT))));
                RotationAlgorithm.getInstance(getApplicationContext()).issueStandardToastAndVibration();
                RotationAlgorithm.getInstance(getApplicationContext()).turnScreenOffIfRotated(0);
            }
            catch (Exception e) {
                ;
            }
         }
        finish();
    }
}
