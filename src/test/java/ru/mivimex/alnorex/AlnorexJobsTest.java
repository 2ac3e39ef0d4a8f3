/*
 * Robolectric tests of the static helpers in AlnorexUtility and Device, with HostActivity playing
 * Unity's activity. Each test sets UnityPlayer.currentActivity, and in one test the mock activity,
 * then checks what the helpers return or send to Unity. HostActivity records each UnitySendMessage
 * call as "object.method: message", so the game object and method name are checked too. tearDown
 * resets both static slots, because they outlive the test instance.
 */
package ru.mivimex.alnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlnorexJobsTest {
    /** Unity's activity, as the game has it, that writes down each message sent to Unity. */
    public static class HostActivity extends UnityPlayerActivity {
        /**
         * Filled only when this host is the current activity; a test that installs a plain
         * Activity expects it to stay empty.
         */
        public final List<String> messages = new ArrayList<>();

        @Override
        public void UnitySendMessage(String gameObject, String methodName, String message) {
            messages.add(gameObject + "." + methodName + ": " + message);
        }
    }

    private final HostActivity unity = Robolectric.setupActivity(HostActivity.class);

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
        // The mock slot is static as well; left set, it would override currentActivity in every
        // later test.
        AlnorexUtility.SetMockActivity(null);
    }

    @Test
    public void getUnityActivityPrefersTheMockThenUnityThenNull() {
        // With neither slot set, null is expected rather than an exception.
        assertNull(AlnorexUtility.GetUnityActivity());
        UnityPlayer.currentActivity = unity;
        Activity mock = Robolectric.setupActivity(Activity.class);
        AlnorexUtility.SetMockActivity(mock);
        // With both set, the mock wins; once it is cleared, the lookup falls back to
        // currentActivity.
        assertSame(mock, AlnorexUtility.GetUnityActivity());
        AlnorexUtility.SetMockActivity(null);
        assertSame(unity, AlnorexUtility.GetUnityActivity());
    }

    @Test
    public void unitySendMessageReachesTheActivitysLogMethod() {
        UnityPlayer.currentActivity = unity;
        AlnorexUtility.UnitySendMessage("hello");
        // The message is expected at game object AlnorexSDKPlugin, method Log, with the text
        // unchanged.
        assertEquals(List.of("AlnorexSDKPlugin.Log: hello"), unity.messages);
    }

    @Test
    public void unitySendMessageWithoutActivityOrMethodDoesNothing() {
        AlnorexUtility.UnitySendMessage("nobody");
        // A plain Activity has no UnitySendMessage method, so this call, like the one with no
        // activity at all, must do nothing and must not throw.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        AlnorexUtility.UnitySendMessage("no method");
        assertEquals(List.of(), unity.messages);
    }

    @Test
    public void deviceIdIsTheImeiWhenPhoneStateIsGranted() {
        UnityPlayer.currentActivity = unity;
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Slot 0 is the IMEI that Device_id should return once READ_PHONE_STATE is granted.
        shadowOf((TelephonyManager) unity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(0, "356938035643809");
        assertEquals("356938035643809", Device.Device_id());
    }

    @Test
    public void deviceIdFallsBackToAndroidIdThenToFailedIds() {
        // With no current activity, a fixed fallback string is expected.
        assertEquals("000000000_no_activity_000000000", Device.Device_id());
        UnityPlayer.currentActivity = unity;
        Settings.Secure.putString(unity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // With an activity but a null ANDROID_ID and no phone permission, a second fixed fallback
        // is expected.
        assertEquals("0000000000000_wtf_0000000000000", Device.Device_id());

        Settings.Secure.putString(unity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        assertEquals("a1b2c3d4e5f60789", Device.Device_id());
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) unity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(0, "004999010640000");
        // Here ANDROID_ID is expected to win even though the permission is granted and an IMEI is
        // set.
        assertEquals("a1b2c3d4e5f60789", Device.Device_id());

        // Android 10 and newer refuse the IMEI to ordinary apps even with READ_PHONE_STATE granted.
        shadowOf(telephony).setDeviceId(0, "356938035643809");
        // The telephony shadow now refuses the IMEI, and Device_id must still return ANDROID_ID.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals("a1b2c3d4e5f60789", Device.Device_id());
    }
}
