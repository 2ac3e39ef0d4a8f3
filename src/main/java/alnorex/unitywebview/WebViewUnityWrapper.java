/*
 * Lets Unity open and close the WebView activity and clear cookies. show registers the callback,
 * finds Unity's current activity by reflection and starts WebViewActivity for a result. It
 * remembers that activity so hide can later close the launched one by its request code. hide
 * therefore only has an effect after show has run on the same wrapper object.
 */
package alnorex.unitywebview;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;

public class WebViewUnityWrapper {
    private Activity baseActivity;
    private static Class<?> unityPlayer;

    public WebViewUnityWrapper() { }

    public void show(String url, WebViewCallback callback) {
        Log.d(WebViewConsts.LOG_TAG, "WebViewUnityWrapper.show. Url: " + url + ". callback: " + callback);

        // Registered before the launch so the returned index can go into the intent extras.
        int callbackIndex = WebViewActivity.AddCallback(callback);

        baseActivity = getUnityActivity();
        Intent intent = new Intent(baseActivity, WebViewActivity.class);
        intent.putExtra(WebViewConsts.URL_NAME, url);
        intent.putExtra(WebViewConsts.CALLBACK_INDEX, callbackIndex);
        baseActivity.startActivityForResult(intent, WebViewConsts.ACTIVITY_REQUEST_CODE);
    }

    public void hide() {
        Log.d(WebViewConsts.LOG_TAG, "WebViewUnityWrapper.hide");
        if (null == baseActivity) {
            Log.e(WebViewConsts.LOG_TAG, "You're calling hide when WebView was not shown");
            return;
        }
        // finishActivity has to be called on the activity that made the startActivityForResult
        // request, which is why show keeps baseActivity.
        baseActivity.finishActivity(WebViewConsts.ACTIVITY_REQUEST_CODE);
    }

    public void clearCookies() {
        Log.d(WebViewConsts.LOG_TAG, "WebViewUnityWrapper.clearCookies");
        // Removes every cookie in the process-wide cookie store, which the WebView activity also
        // uses.
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.removeAllCookie();
        }
    }

    private static Activity getUnityActivity() {
        Activity currentActivity;
        try {
            // The class lookup is cached in a static field after it first succeeds; any reflection
            // failure is logged and turned into a null result.
            if (unityPlayer == null) {
                unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            }
            // getField needs the field to be public, unlike getDeclaredField in AlnorexUtility.
            currentActivity = (Activity)unityPlayer.getField("currentActivity").get(null);
            if (currentActivity == null) {
                Log.d(WebViewConsts.LOG_TAG, "Current unity activity is null");
            }
        } catch (Exception e) {
            currentActivity = null;
            Log.d(WebViewConsts.LOG_TAG, e.toString());
        }
        return currentActivity;
    }
}
