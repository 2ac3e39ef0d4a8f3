/*
 * Gets Unity's current activity by reflection, or a test activity set with SetMockActivity, and
 * uses it to send log text to a Unity scene object. Every reflection failure is printed and
 * becomes a null result or a silent return, so callers only need to check for null.
 */
package ru.mivimex.alnorex;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AlnorexUtility {

    /**
     * When non-null, it replaces the reflective lookup in GetUnityActivity; setting null brings
     * that lookup back.
     */
    private static Activity _mockActivity;

    public static void SetMockActivity(Activity activity) {
        _mockActivity = activity;
    }

    public static Activity GetUnityActivity() {
        if (_mockActivity != null)
            return _mockActivity;

        Class<?> unityPlayerClass;
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        Field currentActivityField;
        try {
            currentActivityField = unityPlayerClass.getDeclaredField("currentActivity");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // The argument is ignored for a static field; a non-public field, with no
            // setAccessible call, fails here with IllegalAccessException, and null is returned.
            return (Activity) currentActivityField.get(unityPlayerClass);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Forwards the message to the Unity object "AlnorexSDKPlugin", method "Log", through a
     * UnitySendMessage method looked up on the activity; does nothing if the activity or method is
     * missing.
     */
    public static void UnitySendMessage(String message) {
        Activity activity = AlnorexUtility.GetUnityActivity();
        if (activity == null) {
            return;
        }

        Method method;
            try {
                // getMethod finds only a public method, declared on the activity's class or
                // inherited, that takes exactly three String parameters.
                method = activity.getClass().getMethod("UnitySendMessage", String.class, String.class, String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return;
            }

            try {
                method.invoke(activity,
                    "AlnorexSDKPlugin",
                    "Log",
                    message);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
    }

}
