/*
 * Robolectric tests that play the game's Unity side against WebViewUnityWrapper and the
 * WebViewActivity it launches. The show helper makes HostActivity the current Unity activity and
 * calls the wrapper. It then takes the launch intent that Robolectric recorded and builds the
 * activity from it. Robolectric's WebView loads nothing, so each test feeds page events by calling
 * the view's WebViewClient itself and compares what arrives at a RecordingCallback. HostActivity
 * only records finish requests, so a test that needs the WebViewActivity closed drives its
 * lifecycle by hand. tearDown clears the static UnityPlayer.currentActivity so that no test
 * inherits another test's host.
 */
package alnorex.unitywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    /** Unity's activity, as the game has it, that remembers which request code it was asked to finish. */
    public static class HostActivity extends UnityPlayerActivity {
        /**
         * Stays null until finishActivity is called, which lets a test tell "asked to finish"
         * apart from "never asked".
         */
        public Integer finishedRequestCode;

        @Override
        public void finishActivity(int requestCode) {
            // super is not called, so nothing is finished and the WebViewActivity stays alive
            // until the test destroys it through its controller.
            finishedRequestCode = requestCode;
        }
    }

    /** Writes each event down as the game's callback would receive it. */
    static class RecordingCallback implements WebViewCallback {
        /**
         * Keeps arrival order, so one assertEquals checks both which events came and their
         * sequence; an error is written as "error url code description".
         */
        final List<String> events = new ArrayList<>();

        public void onPageStarted(String url) { events.add("started " + url); }

        public void onPageFinished(String url) { events.add("finished " + url); }

        public void onErrorReceived(String url, int errorCode, String description) {
            events.add("error " + url + " " + errorCode + " " + description);
        }

        public void onClosed() { events.add("closed"); }
    }

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own host that
     * has gone through create, start and resume.
     */
    private final HostActivity unity = Robolectric.setupActivity(HostActivity.class);

    @After
    public void tearDown() {
        // currentActivity is static and outlives this instance; left set, it would give a later
        // test a host, and the show-without-Unity check would no longer throw.
        UnityPlayer.currentActivity = null;
    }

    /** Shows url through the wrapper, as the game does, and launches the activity that it started. */
    private ActivityController<WebViewActivity> show(WebViewUnityWrapper wrapper, String url, WebViewCallback callback) {
        // Set right before show because show takes the Unity activity from this field at call
        // time.
        UnityPlayer.currentActivity = unity;
        wrapper.show(url, callback);
        // Robolectric records startActivityForResult instead of launching, so the request code and
        // target class are checked here, before the intent is used.
        ShadowActivity.IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
        assertEquals(WebViewConsts.ACTIVITY_REQUEST_CODE, started.requestCode);
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup runs create, start and resume on an activity built from the exact intent that show
        // produced.
        return Robolectric.buildActivity(WebViewActivity.class, started.intent).setup();
    }

    private static WebView webView(ActivityController<WebViewActivity> controller) {
        return controller.get().findViewById(R.id.webView);
    }

    private static WebViewClient client(ActivityController<WebViewActivity> controller) {
        // This is the client the activity installed on its view; calling its methods stands in for
        // the engine's page events.
        return shadowOf(webView(controller)).getWebViewClient();
    }

    @Test
    public void showLoadsTheUrlAndReportsPageEventsToItsOwnCallback() {
        WebViewUnityWrapper wrapper = new WebViewUnityWrapper();
        RecordingCallback first = new RecordingCallback();
        ActivityController<WebViewActivity> controller = show(wrapper, "https://example.org/", first);
        WebView view = webView(controller);
        assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());

        WebViewClient client = client(controller);
        client.onPageStarted(view, "https://example.org/", null);
        client.onPageFinished(view, "https://example.org/");
        client.onReceivedError(view, -2, "host lookup", "https://example.org/a");
        client.onReceivedError(view, new Request(), new Error());
        List<String> events = List.of("started https://example.org/", "finished https://example.org/",
                "error https://example.org/a -2 host lookup", "error https://example.org/b.png -8 timeout");
        assertEquals(events, first.events);

        RecordingCallback second = new RecordingCallback();
        // A second show on the same wrapper with a new callback; first.events stays unchanged,
        // which shows that the second activity's events go only to the second callback.
        controller = show(wrapper, "https://two.example/", second);
        client(controller).onPageFinished(webView(controller), "https://two.example/");
        assertEquals(events, first.events);
        assertEquals(List.of("finished https://two.example/"), second.events);
    }

    @Test
    public void hideFinishesTheShownRequestAndDestroyCallsOnClosedOnce() {
        WebViewUnityWrapper wrapper = new WebViewUnityWrapper();
        RecordingCallback callback = new RecordingCallback();
        ActivityController<WebViewActivity> controller = show(wrapper, "https://example.org/", callback);
        wrapper.hide();
        assertEquals(Integer.valueOf(WebViewConsts.ACTIVITY_REQUEST_CODE), unity.finishedRequestCode);

        WebViewClient client = client(controller);
        WebView view = webView(controller);
        // HostActivity.finishActivity finished nothing, so the test runs the lifecycle to destroy
        // itself; the page event sent afterwards must not reach the callback, leaving only one
        // "closed".
        controller.pause().stop().destroy();
        client.onPageFinished(view, "https://example.org/");
        assertEquals(List.of("closed"), callback.events);
    }

    @Test
    public void hideBeforeShowOnlyLogsAndShowWithoutUnityThrows() {
        // hide on a wrapper that never showed anything is expected only to log, not to ask the
        // host to finish.
        new WebViewUnityWrapper().hide();
        assertTrue(ShadowLog.getLogsForTag(WebViewConsts.LOG_TAG).stream()
                .anyMatch(log -> log.msg.equals("You're calling hide when WebView was not shown")));
        assertNull(unity.finishedRequestCode);
        try {
            // No show helper ran in this test, so currentActivity is still null and show is
            // expected to throw a NullPointerException.
            new WebViewUnityWrapper().show("https://example.org/", new RecordingCallback());
            throw new AssertionError("show without a Unity activity returned");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void clearCookiesRemovesEveryCookie() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://example.org/", "session=1");
        new WebViewUnityWrapper().clearCookies();
        assertNull(cookies.getCookie("https://example.org/"));
    }

    @Test
    public void startActivityDropsSharesPathsAndMarketLinks() {
        ActivityController<WebViewActivity> controller = show(new WebViewUnityWrapper(), "https://example.org/", new RecordingCallback());
        WebViewActivity activity = controller.get();
        // Drops any intents recorded so far, so the checks below see only the launches made in
        // this test.
        shadowOf(activity).clearNextStartedActivities();
        activity.startActivity(new Intent(Intent.ACTION_SEND));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=a.b")));
        // The share intent, the https link and the market link must all be swallowed, leaving
        // nothing recorded.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:123")));
        // A tel: link is not in the dropped set and must pass through unchanged.
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** A failed image request below the page, as the engine reports it. */
    private static class Request implements WebResourceRequest {
        public Uri getUrl() { return Uri.parse("https://example.org/b.png"); }

        public boolean isForMainFrame() { return false; }

        public boolean isRedirect() { return false; }

        public boolean hasGesture() { return false; }

        public String getMethod() { return "GET"; }

        public Map<String, String> getRequestHeaders() { return Map.of(); }
    }

    /**
     * Inside this test class the name Error refers to this class instead of java.lang.Error;
     * AssertionError is not affected.
     */
    private static class Error extends WebResourceError {
        public int getErrorCode() { return -8; }

        public CharSequence getDescription() { return "timeout"; }
    }
}
