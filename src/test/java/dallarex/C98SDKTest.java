/*
 * Checks C98SDK's flows under Robolectric. setUp initialises it on a fresh activity with a fixed
 * end point, partner, app id and four margins. Each test then starts one flow and inspects the
 * single web view that ends up in the activity's content. The helpers read the URL that the view
 * last loaded and act as the page or the game by reflection: one sends text through the page's
 * "Unity" interface, the other calls a private C98SDK method by name. Replies come back through
 * GetMessage, one per call, until it returns null.
 */
package dallarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class C98SDKTest {
    /**
     * The trailing slash means each expected URL is this prefix plus a path with no leading slash,
     * as in END_POINT + "wallet/signin?...".
     */
    private static final String END_POINT = "https://sdk.test/";

    private Activity activity;
    private C98SDK sdk;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new C98SDK();
        // The login test expects "p1" and "a1" back as the partner and appId query values, and 10,
        // 20, 30, 40 back as the left, top, right and bottom margins.
        sdk.Init(activity, END_POINT, "p1", "a1", 10, 20, 30, 40);
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private WebView webView() {
        // Fails unless content holds exactly one child, so a flow that made no web view or left an
        // old one behind is caught before the cast.
        assertEquals(1, content().getChildCount());
        return (WebView) content().getChildAt(0);
    }

    private String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Sends a message the way the page does, through its "Unity" JavaScript interface. */
    private void pageCalls(String message) throws Exception {
        Object unity = shadowOf(webView()).getJavascriptInterface("Unity");
        Method call = unity.getClass().getMethod("call", String.class);
        // The interface object is an anonymous class, so reflection from another package needs
        // setAccessible even for its public method.
        call.setAccessible(true);
        call.invoke(unity, message);
    }

    /** The game reaches private methods too, by reflection, as Unity's AndroidJavaObject does. */
    private void callPrivate(String name) throws Exception {
        // getDeclaredMethod with no parameter types finds only a no-argument method of that name,
        // private ones included.
        Method method = C98SDK.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(sdk);
    }

    @Test
    public void loginOpensSignInPageOverTheGame() {
        // The redirect is expected form-encoded into the message parameter: ':' becomes %3A, '/'
        // %2F, '?' %3F, '=' %3D, '&' %26 and the space '+', so "b=2 3" arrives as "b%3D2+3".
        sdk.Login("https://game.test/done?a=1&b=2 3", false);

        WebView webView = webView();
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(10, margins.leftMargin);
        assertEquals(20, margins.topMargin);
        assertEquals(30, margins.rightMargin);
        assertEquals(40, margins.bottomMargin);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(END_POINT + "wallet/signin?chainName=tomo&partner=p1&appId=a1&isSignOut=false"
                + "&message=https%3A%2F%2Fgame.test%2Fdone%3Fa%3D1%26b%3D2+3", loadedUrl());
    }

    @Test
    public void loginDirectSendsRedirectOnlyWhenNotBlankInTheSameWebView() {
        // A blank redirect such as "  " is expected to leave out the message parameter entirely;
        // the second call must reuse the same web view and add message.
        sdk.LoginDirect("google", "  ", true);
        WebView first = webView();
        assertEquals(END_POINT + "signin/direct?chainName=tomo&partner=p1&appId=a1&isSignOut=true"
                + "&provider=google", loadedUrl());

        sdk.LoginDirect("apple", "https://game.test/", false);
        assertSame(first, webView());
        assertEquals(END_POINT + "signin/direct?chainName=tomo&partner=p1&appId=a1&isSignOut=false"
                + "&provider=apple&message=https%3A%2F%2Fgame.test%2F", loadedUrl());
    }

    @Test
    public void signMessageLoadsSignMessagePage() {
        // The domain is expected in the config parameter, after message, partner, chainName and
        // appId in that order.
        sdk.SignMessage("hello world & a=b", "game.test");

        assertEquals(END_POINT + "unity/sign-message?message=hello+world+%26+a%3Db&partner=p1"
                + "&chainName=tomo&appId=a1&config=game.test", loadedUrl());
    }

    @Test
    public void signTransactionLoadsSignTransactionPage() {
        // Unlike the other flows, the sign-transaction URL is expected without chainName, carrying
        // only payload, partner and appId.
        sdk.SignTransaction("to=0x1&value=2 eth");

        assertEquals(END_POINT + "unity/sign-transaction?payload=to%3D0x1%26value%3D2+eth"
                + "&partner=p1&appId=a1", loadedUrl());
    }

    @Test
    public void getMessageHandsPageMessagesOnePerCallAfterAskingForUserAgent() throws Exception {
        sdk.Login(null, false);
        ShadowWebView page = shadowOf(webView());
        String url = page.getLastLoadedUrl();
        // Robolectric loads nothing, so page start and finish are played by hand; GetMessage still
        // returns null afterwards, so these notices are not passed on, and the SDK is expected to
        // ask the page for its user agent.
        page.getWebViewClient().onPageStarted(webView(), url, null);
        page.getWebViewClient().onPageFinished(webView(), url);

        assertNull(sdk.GetMessage());
        assertEquals("Unity.call('ua=' + navigator.userAgent);", page.getLastEvaluatedJavascript());

        pageCalls("ua=Mozilla");
        pageCalls("{\"address\":\"0x1\"}");
        // Replies come out in the order the page sent them, the "ua=" one unchanged.
        assertEquals("ua=Mozilla", sdk.GetMessage());
        assertEquals("{\"address\":\"0x1\"}", sdk.GetMessage());
        assertNull(sdk.GetMessage());
    }

    @Test
    public void evaluateJSRunsInTheOpenPageAndDoesNothingBeforeAnyFlow() {
        // Before any flow there is no web view, so EvaluateJS must add nothing to content.
        sdk.EvaluateJS("document.title");
        assertEquals(0, content().getChildCount());

        sdk.SignTransaction("{}");
        sdk.EvaluateJS("document.title");
        assertEquals("document.title", shadowOf(webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void postMessageDestroysWebViewAndDropsMessages() throws Exception {
        sdk.Login(null, false);
        WebView first = webView();
        pageCalls("one");
        pageCalls("two");
        assertEquals("one", sdk.GetMessage());

        // PostMessage is expected to destroy and remove the web view and drop the still-queued
        // "two".
        callPrivate("PostMessage");
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertEquals(0, content().getChildCount());
        assertNull(sdk.GetMessage());

        sdk.SignMessage("hi", "game.test");
        // The next flow must build a new web view rather than revive the destroyed one.
        assertNotSame(first, webView());
        assertTrue(loadedUrl().startsWith(END_POINT + "unity/sign-message?message=hi"));
    }

    @Test
    public void clearCacheClearsDiskCacheAndInstallsUnityUrlBridge() throws Exception {
        sdk.Login(null, false);
        // ClearCache is expected to clear disk files as well and inject script that sends each msg
        // as a navigation to 'unity:' + msg.
        callPrivate("ClearCache");

        ShadowWebView page = shadowOf(webView());
        assertTrue(page.didClearCacheIncludeDiskFiles());
        assertTrue(page.getLastEvaluatedJavascript().contains("window.location = 'unity:' + msg"));
        // The client intercepts any "unity:" URL, returns true, and queues the text after the
        // scheme, so "unity:signed" reaches the game as "signed".
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView(), "unity:signed"));
        assertEquals("signed", sdk.GetMessage());
    }
}
