/*
 * Produces a device identifier for the current Unity activity. It returns the telephony device id
 * when READ_PHONE_STATE is granted and the call succeeds, or else the secure ANDROID_ID setting.
 * If neither is available, it returns a zero-padded marker that names the failure.
 */
package ru.mivimex.alnorex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

public final class Device {

    //todo it'd be nice to drop requirements from permissions.
    @SuppressLint("MissingPermission")
    public static String Device_id() {
        Activity activity = AlnorexUtility.GetUnityActivity();
        if (activity == null) {
            return GetFailedId("no_activity");
        }

        String id = null;
        // Without the permission the telephony step is skipped and id stays null.
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and later the id for slot 0 is read.
                        id = telephonyManager.getDeviceId(0);
                    } else {
                        //noinspection deprecation
                        id = telephonyManager.getDeviceId();
                    }
                } catch (SecurityException e) {
                    // Android 10 and newer refuse the IMEI to ordinary apps; ANDROID_ID is used below.
                }
            }
        }

        // Falls back to ANDROID_ID when no id was read or the value equals this fixed string.
        if (id == null || id.equals("004999010640000")) {
            id = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if (id == null) {
            return GetFailedId("wtf");
        }

        return id;
    }

    /**
     * Wraps the prefix in underscores, cuts it to at most 28 characters and pads both sides with
     * equal runs of zeros.
     */
    private static String GetFailedId(String prefix) {
        final int lengthNeeded = 32;
        String paddingString = "00000000000000000000000000000000";
        String message = "_" + ((prefix != null) ? prefix : "") + "_";
        long messageLength = message.length();

        // A 30-character message, for example, is cut to 28, which leaves 2 zeros on each side for
        // 32 in total.
        if (messageLength > lengthNeeded - 4) {
            message = message.substring(0, lengthNeeded - 4);
            messageLength = message.length();
        }

        // Integer division: "_wtf_" is 5 long, so the padding is 13 and the result has 31
        // characters; a null prefix gives "__", padding 15 and exactly 32.
        long paddingLength = (lengthNeeded - messageLength) / 2;
        String padding = paddingString.substring(0, (int) paddingLength);

        return padding + message + padding;
    }
}
