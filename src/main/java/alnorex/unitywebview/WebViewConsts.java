/*
 * Holds the log tag, the intent extra keys that the wrapper and the activity share, and the
 * request code used to start and finish the activity.
 */
package alnorex.unitywebview;

public class WebViewConsts {
    public final static String LOG_TAG = "UnityWebView";

    public final static String URL_NAME = "Url";
    public final static String CALLBACK_INDEX = "CallbackIndex";

    public final static int ACTIVITY_REQUEST_CODE = 1;
}
