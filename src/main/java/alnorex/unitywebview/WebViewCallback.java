package alnorex.unitywebview;

/**
 * Page events of one shown WebViewActivity; the game's Unity side implements it and hands it to
 * WebViewUnityWrapper.show.
 */
public interface WebViewCallback {
    void onPageStarted(String url);

    void onPageFinished(String url);

    /**
     * The error code and description reach here unchanged from the WebViewClient, for example -2
     * "host lookup".
     */
    void onErrorReceived(String url, int errorCode, String description);

    void onClosed();
}
