/*
 * Checks that WebViewController.Update turns each queued plug-in message into a call on the
 * handler registered for its code. Every handler records its code and payload in one list. The
 * controller's private webView field is swapped by reflection for a CWebViewPlugin that only
 * answers GetMessage from a fixed queue. A single Update must then yield the handled messages in
 * queue order.
 */
package dallarex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import net.gree.unitywebview.CWebViewPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {

    @Test
    public void updateRoutesEachCodeToItsHandlerAndDropsTheRest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty Rect is enough, since the test never reads the view's bounds.
        WebViewController controller = new WebViewController(activity, new Rect());
        List<String> calls = new ArrayList<>();
        controller.SetOnJS(p -> calls.add("js " + p));
        controller.SetOnError(p -> calls.add("error " + p));
        controller.SetOnHttpError(p -> calls.add("http " + p));
        controller.SetOnStarted(p -> calls.add("started " + p));
        controller.SetOnLoaded(p -> calls.add("loaded " + p));
        controller.SetOnHooked(p -> calls.add("hooked " + p));

        // The plug-in's queue, as it would hold what the page and the view sent.
        Queue<String> sent = new ArrayDeque<>(Arrays.asList(
                "CallOnStarted:https://sdk.test/a", "no colon", "CallFromJS:k=v:w",
                "SetKeyboardVisible:true", "CallOnError:net::ERR_FAILED", "Unknown:x",
                "CallOnHttpError:404", "CallOnHooked:unity:h", "CallOnLoaded:https://sdk.test/a"));
        Field webView = WebViewController.class.getDeclaredField("webView");
        webView.setAccessible(true);
        // Only GetMessage is overridden; poll returns null once all nine items are read, which is
        // how the queue shows as empty.
        webView.set(controller, new CWebViewPlugin() {
            @Override
            public String GetMessage() {
                return sent.poll();
            }
        });

        controller.Update();

        // The payload is everything after the first colon, so "CallFromJS:k=v:w" gives "k=v:w" and
        // "CallOnHooked:unity:h" gives "unity:h". "no colon", "SetKeyboardVisible:true" and
        // "Unknown:x" must reach no handler, and all nine items must be read in one Update.
        assertEquals(Arrays.asList("started https://sdk.test/a", "js k=v:w",
                "error net::ERR_FAILED", "http 404", "hooked unity:h",
                "loaded https://sdk.test/a"), calls);
    }
}
