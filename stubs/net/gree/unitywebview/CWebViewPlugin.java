/*
 * Stand-in for the Unity web view plug-in's CWebViewPlugin, which ships only inside that
 * plug-in's own package. In a Unity build the real plug-in supplies this class and this file is
 * left out of the jar. It holds only the members that this library calls, and does their work on
 * android.webkit.WebView; under Robolectric, its ShadowWebView stands in for the renderer.
 */
package net.gree.unitywebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CWebViewPlugin {
    private static final String SCHEME = "unity:";

    private Activity mActivity;
    private WebView mWebView;
    // The page's JavaScript interface is called on another thread than the game's.
    private final Queue<String> mMessages = new ConcurrentLinkedQueue<>();

    public void SetActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Creates the web view in the activity's content. Only the user agent is read of the options;
     * a null or empty one keeps the web view's own.
     */
    public void Init(boolean transparent, boolean zoom, int darkMode, String ua, int radius) {
        WebView webView = new WebView(mActivity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (ua != null && !ua.isEmpty()) {
            settings.setUserAgentString(ua);
        }
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void call(String message) {
                mMessages.add("CallFromJS:" + message);
            }
        }, "Unity");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mMessages.add("CallOnStarted:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mMessages.add("CallOnLoaded:" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                mMessages.add("CallOnError:" + description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response) {
                mMessages.add("CallOnHttpError:" + response.getStatusCode());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(SCHEME)) {
                    return false;
                }
                mMessages.add("CallFromJS:" + url.substring(SCHEME.length()));
                return true;
            }
        });
        mActivity.addContentView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView = webView;
    }

    public void SetMargins(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        mWebView.setLayoutParams(params);
    }

    public void SetTextZoom(int textZoom) {
        mWebView.getSettings().setTextZoom(textZoom);
    }

    public void SetVisibility(boolean visibility) {
        mWebView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void LoadURL(String url) {
        mWebView.loadUrl(url);
    }

    public void EvaluateJS(String js) {
        mWebView.evaluateJavascript(js, null);
    }

    public void ClearCache(boolean includeDiskFiles) {
        mWebView.clearCache(includeDiskFiles);
    }

    public void Destroy() {
        ViewGroup parent = (ViewGroup) mWebView.getParent();
        if (parent != null) {
            parent.removeView(mWebView);
        }
        mWebView.destroy();
        mWebView = null;
    }

    /** The next message from the page, or null when none is queued. */
    public String GetMessage() {
        return mMessages.poll();
    }
}
