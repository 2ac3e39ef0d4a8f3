// The start: plays Unity's part for the library under Robolectric, which is Android here.
// Run: mvn -q test -Dtest=UnityHostExample -Durl=https://example.org/
package alnorex.unitywebview;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.mivimex.alnorex.AlnorexUtility;
import ru.mivimex.alnorex.Device;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** Unity's activity; finishing a request code finishes and destroys what it started, as Android does. */
    public static class Host extends UnityPlayerActivity {
        /**
         * The controller of the WebViewActivity built from the intent that show started; null
         * until then and again once it has been finished.
         */
        ActivityController<WebViewActivity> started;

        @Override
        public void finishActivity(int requestCode) {
            // Other request codes are ignored, and the null check makes a second finish, or one
            // before the activity is built, do nothing.
            if (started != null && requestCode == WebViewConsts.ACTIVITY_REQUEST_CODE) {
                started.get().finish();
                // Destroying the activity is what sends onClosed to the callback, as the jobs test
                // checks.
                started.pause().stop().destroy();
                started = null;
            }
        }
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        String url = System.getProperty("url", "https://example.org/");
        Host unity = Robolectric.setupActivity(Host.class);
        // The wrapper finds Unity's activity only through this static field; show throws
        // NullPointerException while it is null.
        UnityPlayer.currentActivity = unity;

        WebViewUnityWrapper wrapper = new WebViewUnityWrapper();
        wrapper.show(url, new WebViewCallback() {
            public void onPageStarted(String url) { System.out.println("callback: started " + url); }

            public void onPageFinished(String url) { System.out.println("callback: finished " + url); }

            public void onErrorReceived(String url, int errorCode, String description) {
                System.out.println("callback: error " + url + " " + errorCode + " " + description);
            }

            public void onClosed() { System.out.println("callback: closed"); }
        });
        // Under Robolectric, show only records the intent for result, so the activity has to be
        // built and set up from it here.
        unity.started = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(unity).getNextStartedActivityForResult().intent).setup();
        // Robolectric's WebView loads nothing: report the page load that the engine would.
        WebView webView = unity.started.get().findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The URL the activity actually loaded, not the one passed to show.
        String loaded = shadowOf(webView).getLastLoadedUrl();
        client.onPageStarted(webView, loaded, null);
        client.onPageFinished(webView, loaded);

        System.out.println("Device_id: " + Device.Device_id());
        AlnorexUtility.UnitySendMessage("hello from the example");
        // Hide reaches Host.finishActivity with the request code, so "callback: closed" is printed
        // here.
        wrapper.hide();
        wrapper.clearCookies();
    }
}
