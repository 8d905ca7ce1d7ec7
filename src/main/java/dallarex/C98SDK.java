/*
 * Builds sign-in, message-signing and transaction-signing page URLs from the settings stored by
 * Init, and loads them into a single web view that is created on first use. Init must run before
 * any load method, because the endpoint, the query fragments and the view rectangle all come from
 * it. Each load method calls InitWebView, which builds the controller once and wires its
 * callbacks. GetMessage pumps the controller so that page messages land in mMessages, then returns
 * them one at a time. PostMessage destroys the view and drops queued messages, so the next load
 * builds a fresh one.
 */
package dallarex;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

public class C98SDK {
    public static final String TAG = "[C98SDK]";
    private WebViewController controller;
    private Activity activity;
    private String endPoint;
    private String partnerParam;
    private String appIdParam;
    private Rect rect;
    /**
     * FIFO of payloads from the page; filled only by the onJS callback, which runs inside
     * controller.Update, so messages arrive only while GetMessage is being polled.
     */
    private Queue<String> mMessages = new ArrayDeque<>();

    public void Init(Activity _activity, String _endPoint, String _partner, String _appId,
                     int _left, int _top, int _right, int _bottom) {
        activity = _activity;
        endPoint = _endPoint;
        // Stored with the leading separator so it can follow an existing query; partner "P" gives
        // "&partner=P", inserted as given without escaping.
        partnerParam = "&partner=" + _partner;
        appIdParam = "&appId=" + _appId;
        rect = new Rect(_left, _top, _right, _bottom);
    }

    private void InitWebView() {
        // Guard keeps callbacks wired once; after PostMessage nulls the controller, the next load
        // creates a new view.
        if (controller != null) {
            Log.println(Log.WARN, TAG, "WebView is already initialized");
            return;
        }

        controller = new WebViewController(activity, rect);
        controller.SetOnJS(new Consumer<String>() {
            @Override
            public void accept(String params) {
                Log.println(Log.INFO, TAG, String.format("CallFromJS[%s]", params));
                mMessages.add(params);
            }
        });
        controller.SetOnStarted(new Consumer<String>() {
            @Override
            public void accept(String params) {
                Log.println(Log.INFO, TAG, String.format("CallOnStarted[%s]", params));
            }
        });
        controller.SetOnLoaded(new Consumer<String>() {
            @Override
            public void accept(String params) {
                Log.println(Log.INFO, TAG, String.format("CallOnLoaded[%s]", params));
                // Once a page finishes loading, asks it to send navigator.userAgent back through
                // Unity.call.
                EvaluateJS("Unity.call('ua=' + navigator.userAgent);");
            }
        });
        controller.SetOnHooked(new Consumer<String>() {
            @Override
            public void accept(String params) {
                Log.println(Log.INFO, TAG, String.format("CallOnHooked[%s]", params));
            }
        });
        controller.SetOnError(new Consumer<String>() {
            @Override
            public void accept(String params) {
                Log.println(Log.INFO, TAG, String.format("CallOnError[%s]", params));
            }
        });
        controller.SetOnHttpError(new Consumer<String>() {
            @Override
            public void accept(String params) {
                Log.println(Log.INFO, TAG, String.format("CallOnHttpError[%s]", params));
            }
        });
    }

    public String GetMessage() {
        if (controller != null) {
            controller.Update();
        }
        // Returns null when nothing is queued.
        return mMessages.size() > 0 ? mMessages.poll() : null;
    }

    public void LoginDirect(String _provider, String _redirectUrl, boolean _isSignOut) {
        Log.println(Log.INFO, TAG, "[C98SDK] <Start Direct> " + _isSignOut);
        InitWebView();
        // endPoint is joined directly to the path, so it needs its own trailing slash; with "E/",
        // partner P, appId A and provider G this yields
        // "E/signin/direct?chainName=tomo&partner=P&appId=A&isSignOut=false&provider=G".
        String url = endPoint + "signin/direct";
        url += "?chainName=" + Constant.DEFAULT_CHAIN_NAME + partnerParam + appIdParam +
                "&isSignOut=" + _isSignOut;
        url += "&provider=" + _provider;
        // A null or whitespace-only redirect omits the message parameter; otherwise it is
        // URL-encoded.
        if(!Utils.IsNullOrEmptyStr(_redirectUrl)){
            url += "&message=" + Utils.EscapeURL(_redirectUrl);
        }
        controller.GetWebView().LoadURL(url);
    }

    public void Login(String _redirectUrl, boolean _isSignOut) {
        Log.println(Log.INFO, TAG, "[C98SDK] <Start> " + _isSignOut);
        InitWebView();
        // Same query as LoginDirect but without a provider.
        String url = endPoint + Constant.SIGNIN_ENDPOINT;
        url += "?chainName=" + Constant.DEFAULT_CHAIN_NAME + partnerParam + appIdParam +
                "&isSignOut=" + _isSignOut;
        if(!Utils.IsNullOrEmptyStr(_redirectUrl)){
            url += "&message=" + Utils.EscapeURL(_redirectUrl);
        }
        controller.GetWebView().LoadURL(url);
    }

    public void SignMessage(String _message, String _domain) {
        InitWebView();
        // SIGN_MESSAGE_ENDPOINT already ends in "?message=", so the encoded message is the first
        // query value and every later parameter starts with '&'.
        String url =
                endPoint + Constant.SIGN_MESSAGE_ENDPOINT + Utils.EscapeURL(_message) +
                        partnerParam + "&chainName=" + Constant.DEFAULT_CHAIN_NAME + appIdParam +
                        "&config="+_domain;
        controller.GetWebView().LoadURL(url);
    }

    public void SignTransaction(String payload) {
        // Built before InitWebView; the order does not matter because only fields set by Init are
        // read.
        String url =
                endPoint + Constant.SIGN_TRANSACTION_ENDPOINT + "?payload=" + Utils.EscapeURL(payload) + partnerParam +
                        appIdParam;
        InitWebView();
        controller.GetWebView().LoadURL(url);
    }

    private void PostMessage() {
        if (this.controller != null)
           {
               this.controller.GetWebView().Destroy();
               mMessages.clear();
               this.controller = null;
           }
    }

    public void EvaluateJS(String js) {
        // Without a controller the script is dropped, so JavaScript sent before the first load
        // never runs.
        if(this.controller != null){
            controller.GetWebView().EvaluateJS(js);
        }
    }

    private void ClearCache(){
        // Defines a window.Unity fallback that navigates to 'unity:' URLs only when webkit message
        // handlers are absent, then clears localStorage.
        String clearCacheJs = "if (!(window.webkit && window.webkit.messageHandlers)) {\n" +
                "  window.Unity = {\n" +
                "    call: function(msg) {\n" +
                "      window.location = 'unity:' + msg;\n" +
                "    }\n" +
                "  };\n" + "}\n" +
                "window.localStorage.clear();";
        if(this.controller != null){
            // Plugin cache is cleared before the script runs; the script itself is skipped when no
            // controller exists.
            controller.GetWebView().ClearCache(true);
        }
        EvaluateJS(clearCacheJs);
    }

}
