/*
 * Wraps a CWebViewPlugin sized from a rectangle and turns its queued string messages into calls on
 * six optional callbacks. The constructor creates and shows the view, and the setters store
 * callbacks. Update must be called repeatedly by the owner: it drains the plugin's messages,
 * splits each at its first colon into a code and a payload, and passes the payload to the matching
 * Call method. Each Call method does nothing when its callback is unset, so a message can arrive
 * before or without a handler.
 */
package dallarex;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;

import java.util.function.Consumer;

import net.gree.unitywebview.CWebViewPlugin;

public class WebViewController {

    private CWebViewPlugin webView;

    private Consumer<String> onJS;

    private Consumer<String> onError;

    private Consumer<String> onHttpError;

    private Consumer<String> onStarted;

    private Consumer<String> onLoaded;

    private Consumer<String> onHooked;

    public CWebViewPlugin GetWebView(){
        return webView;
    }

    private final String ua = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118.0.5993.111 Mobile Safari/537.36";
    public WebViewController(Activity activity, Rect rect){
        // The system http.agent property is what gets passed to Init as the user agent.
        String ua = System.getProperty("http.agent");
        webView = new CWebViewPlugin();
        webView.SetActivity(activity);
        webView.Init(false, true, 0, ua, 0);
        // The Rect's four values go straight to SetMargins, so the numbers given to C98SDK.Init
        // act as margins from each edge.
        webView.SetMargins(rect.left,rect.top,rect.right,rect.bottom);
        // A fixed 100 text zoom keeps page text at its own size.
        webView.SetTextZoom(100);
        webView.SetVisibility(true);
    }

    public void SetOnJS(Consumer<String> onJS){
        this.onJS = onJS;
    }

    public void SetOnError(Consumer<String> onError){
        this.onError = onError;
    }

    public void SetOnHttpError(Consumer<String> onHttpError){
        this.onHttpError = onHttpError;
    }

    public void SetOnStarted(Consumer<String> onStarted){
        this.onStarted = onStarted;
    }

    public void SetOnLoaded(Consumer<String> onLoaded){
        this.onLoaded = onLoaded;
    }

    public void SetOnHooked(Consumer<String> onHooked){
        this.onHooked = onHooked;
    }

    public void Update() {
        if(webView == null) {
            return;
        }

        // Loops until the plugin reports no message, so a single Update empties the backlog.
        while (true) {
            String message = webView.GetMessage();
            if (message == null) {
                break;
            }
            // Only the first colon splits: "CallFromJS:ua=x:y" gives code "CallFromJS" and payload
            // "ua=x:y".
            int chIdx = message.indexOf(':', 0);
            // Messages without a colon are skipped.
            if (chIdx == -1) {
                continue;
            }
            String msgCode = message.substring(0, chIdx);
            Log.println(Log.INFO, "[C98SDK]", "Call: " + msgCode);
            switch (msgCode) {
                case "CallFromJS":
                    CallFromJS(message.substring(chIdx + 1));
                    break;
                case "CallOnError":
                    CallOnError(message.substring(chIdx + 1));
                    break;
                case "CallOnHttpError":
                    CallOnHttpError(message.substring(chIdx + 1));
                    break;
                case "CallOnLoaded":
                    CallOnLoaded(message.substring(chIdx + 1));
                    break;
                case "CallOnStarted":
                    CallOnStarted(message.substring(chIdx + 1));
                    break;
                case "CallOnHooked":
                    CallOnHooked(message.substring(chIdx + 1));
                    break;
                // Keyboard visibility messages and unknown codes are consumed without action.
                case "SetKeyboardVisible":
                    break;
            }
        }
    }

    public void CallOnError(String url) {
        if(onError != null){
            onError.accept(url);
        }
    }

    /**
     * The payload is passed through unparsed, as a string.
     */
    public void CallOnHttpError(String statusCode) {
        if(onHttpError != null) {
            onHttpError.accept(statusCode);
        }
    }

    public void CallOnStarted(String url) {
        if(onStarted != null) {
            onStarted.accept(url);
        }
    }

    public void CallOnLoaded(String url) {
        if(onLoaded != null) {
            onLoaded.accept(url);
        }
    }

    public void CallFromJS(String message) {
        if(onJS != null) {
            onJS.accept(message);
        }
    }

    public void CallOnHooked(String message) {
        if(onHooked != null) {
            onHooked.accept(message);
        }
    }
}
