/*
 * Drives one C98SDK flow end to end for manual runs. Every setting comes from a system property
 * with a default. The chosen flow loads its page, and the loaded URL is printed. The page load and
 * an optional reply are then played, and GetMessage is drained to standard output.
 * ShadowLog.stream sends Android log output to the console as well.
 */
package dallarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the Unity game's part under Robolectric: Init, one flow, then GetMessage as each frame
 * would. Its name is not one that surefire picks up, so it runs only when asked for, as in
 * {@code mvn -q test -Dtest=Example -Dflow=SignMessage -Dmessage="hello world"}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static String arg(String name, String value) {
        // Returns the -D property of that name, or the default when it is unset; with no -Dflow,
        // for example, the flow is "Login" with an empty redirect.
        return System.getProperty(name, value);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        C98SDK sdk = new C98SDK();
        // Integer.parseInt throws NumberFormatException for a non-numeric margin property, ending
        // the run before any flow starts.
        sdk.Init(activity, arg("endPoint", "http://localhost:3000/"), arg("partner", "partner"),
                arg("appId", "app"), Integer.parseInt(arg("left", "0")),
                Integer.parseInt(arg("top", "0")), Integer.parseInt(arg("right", "0")),
                Integer.parseInt(arg("bottom", "0")));

        // Boolean.parseBoolean is true only for "true" in any letter case; any other text, such as
        // "yes", is false.
        boolean isSignOut = Boolean.parseBoolean(arg("isSignOut", "false"));
        String flow = arg("flow", "Login");
        switch (flow) {
            case "Login":
                sdk.Login(arg("redirectUrl", ""), isSignOut);
                break;
            case "LoginDirect":
                sdk.LoginDirect(arg("provider", "google"), arg("redirectUrl", ""), isSignOut);
                break;
            case "SignMessage":
                sdk.SignMessage(arg("message", "hello"), arg("domain", "localhost"));
                break;
            case "SignTransaction":
                sdk.SignTransaction(arg("payload", "{}"));
                break;
            default:
                throw new IllegalArgumentException("Unknown flow: " + flow);
        }

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the first child of content, where the flow is expected to have added its web view.
        WebView webView = (WebView) content.getChildAt(0);
        ShadowWebView page = shadowOf(webView);
        String url = page.getLastLoadedUrl();
        System.out.println("Loaded URL: " + url);

        // Robolectric's web view loads nothing, so the page load and reply are played here.
        page.getWebViewClient().onPageStarted(webView, url, null);
        page.getWebViewClient().onPageFinished(webView, url);
        // A -Dreply value is handed to the page's "Unity" interface as if the page had called it;
        // without one, only the SDK's own traffic is printed.
        String reply = System.getProperty("reply");
        if (reply != null) {
            Object unity = page.getJavascriptInterface("Unity");
            Method call = unity.getClass().getMethod("call", String.class);
            call.setAccessible(true);
            call.invoke(unity, reply);
        }

        // Loops until GetMessage returns null, printing each message in queue order, so everything
        // a game would poll frame by frame comes out at once.
        for (String message = sdk.GetMessage(); message != null; message = sdk.GetMessage()) {
            System.out.println("Message: " + message);
        }
    }
}
