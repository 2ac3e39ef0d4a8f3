/*
 * Shows one web page in a full-screen WebView and reports its page-start, page-finish, error and
 * close events to a callback picked by index. Callers register a WebViewCallback with AddCallback
 * and pass the returned index and the URL in the launching intent; onCreate reads both. The
 * WebViewClient built there looks the callback up in the shared static map on every event.
 * onDestroy fires onClosed and removes the entry, so events that arrive later find nothing and are
 * dropped.
 */
package alnorex.unitywebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends Activity {
    public static WebViewActivity sInstance;
    /**
     * Shared by all instances; keys are the indexes handed out by AddCallback, and each entry
     * lives until the activity holding that index is destroyed.
     */
    private static Map<Integer, WebViewCallback> sCallbackDictionary = new HashMap<>();
    /**
     * Starts at -1 so the first index handed out is 0, which means -1, the default read from an
     * intent without the extra, never matches a registered callback.
     */
    private static Integer sLastCallbackIndex = -1;
    private Integer mCallbackIndex = -1;
    private WebViewClient mWebViewClient;

    @Override
    public void startActivity(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        String action = intent.getAction();
        // An intent with no data and a non-send action, for example, fails every test here and
        // reaches super.startActivity.
        if ((TextUtils.equals(action, Intent.ACTION_SEND)) || (data != null && !TextUtils.isEmpty(data.getPath()) || (data != null && !TextUtils.isEmpty(data.getScheme()) && data.getScheme().contains("market")))) {
            // share intents, links with a path and market links are not opened
        } else {
            Log.e("WWW", "intent:" + intent);
            super.startActivity(intent);
        }
    }

    /**
     * Increments before storing, so calls return 0, 1, 2 and so on; registering the same callback
     * twice gives two separate indexes.
     */
    public static int AddCallback(WebViewCallback callback) {
        sLastCallbackIndex++;
        sCallbackDictionary.put(
                sLastCallbackIndex,
                callback
        );
        return sLastCallbackIndex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;

        Intent intent = getIntent();
        final String url = intent.getStringExtra(WebViewConsts.URL_NAME);
        // A missing extra yields -1, which matches no map key, so every event lookup below returns
        // null and is skipped.
        mCallbackIndex = intent.getIntExtra(
                WebViewConsts.CALLBACK_INDEX,
                -1
        );
        // Final copy so the anonymous client below can capture it.
        final Integer callbackIndex = mCallbackIndex;

        Log.d(WebViewConsts.LOG_TAG, "WebViewActivity.onCreate. Url: " + url);

        setContentView(R.layout.layout);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置webview不保存明文密码，保证安全性
        webView.getSettings().setSavePassword(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // createInstance has to run before getInstance, which throws if no instance has been
        // created yet.
        CookieSyncManager.createInstance(webView.getContext());
        CookieSyncManager.getInstance().startSync();
        CookieSyncManager.getInstance().sync();

        try {
            // Blocks the UI thread for half a second before the page load starts; an interrupt
            // only ends the wait early, and loading continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        // The field starts null in each new activity, so the client is built once per instance.
        if (mWebViewClient == null) {
            mWebViewClient = new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d(WebViewConsts.LOG_TAG, "onPageFinished. Url: " + url);
                    // Each handler reads the map again, so a callback removed in onDestroy stops
                    // getting events even if the WebView still reports them.
                    if (sCallbackDictionary.get(callbackIndex) == null) {
                        return;
                    }
                    sCallbackDictionary.get(callbackIndex).onPageFinished(url);
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Log.d(WebViewConsts.LOG_TAG, "onPageStarted. Url: " + url);
                    if (sCallbackDictionary.get(callbackIndex) == null) {
                        return;
                    }
                    sCallbackDictionary.get(callbackIndex).onPageStarted(url);
                }

                // Older entry point, which gives a numeric code and a description instead of
                // request and error objects.
                @SuppressWarnings("deprecation")
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.d(WebViewConsts.LOG_TAG, "onReceivedError. Url: " + failingUrl + ". Error : " + description);
                    if (sCallbackDictionary.get(callbackIndex) == null) {
                        return;
                    }
                    sCallbackDictionary.get(callbackIndex).onErrorReceived(failingUrl, errorCode, description);
                }

                // API 23 entry point; it unpacks the request URL, error code and description into
                // the same onErrorReceived call as the older overload.
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    super.onReceivedError(view, req, rerr);
                    Log.d(WebViewConsts.LOG_TAG, "onReceivedError. Url: " + req.getUrl().toString() + ". Error : " + rerr.getDescription().toString());
                    if (sCallbackDictionary.get(callbackIndex) == null) {
                        return;
                    }
                    sCallbackDictionary.get(callbackIndex).onErrorReceived(req.getUrl().toString(), rerr.getErrorCode(), rerr.getDescription().toString());
                }
            };
        }
        webView.setWebViewClient(mWebViewClient);
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        Log.d(WebViewConsts.LOG_TAG, "WebViewActivity.onDestroy");
        // onClosed runs before the entry is removed, so a callback hears of the close once, from
        // the activity that holds its index.
        if (sCallbackDictionary.get(mCallbackIndex) != null) {
            sCallbackDictionary.get(mCallbackIndex).onClosed();
            sCallbackDictionary.remove(mCallbackIndex);
        }
        // hide() closes this activity with finishActivity, which skips finish() below.
        if (sInstance == this) sInstance = null;

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Cleared without a check here, while onDestroy only clears it when it still refers to
        // this activity.
        sInstance = null;
        super.finish();
    }
}
