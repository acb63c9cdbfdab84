/*
 * Stand-in for the phone maker's rotation SDK, which watches the phone being turned between its
 * front and back screens. Here there is no second screen to turn to: a wait for the turn answers
 * at once with the turn to the front screen, and there is no front screen to turn off.
 */
package com.yotadevices.sdk.utils;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

public class RotationAlgorithm {
    public interface OnPhoneRotatedListener {
        void onPhoneRotatedToFS();
        void onPhoneRotatedToBS();
        void onRotationCancelled();
    }

    private final Context context;

    private RotationAlgorithm(Context context) {
        this.context = context;
    }

    public static RotationAlgorithm getInstance(Context context) {
        return new RotationAlgorithm(context);
    }

    public static RotationAlgorithm createInstance(Context context) {
        return new RotationAlgorithm(context);
    }

    public void turnScreenOffIfRotated(int flags) {
    }

    public void turnScreenOffIfRotated(int flags, OnPhoneRotatedListener listener) {
        listener.onPhoneRotatedToFS();
    }

    public void issueStandardToastAndVibration() {
        Toast.makeText(context, "Turn the phone", Toast.LENGTH_SHORT).show();
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
    }
}
