/*
 * Drives MainActivity under Robolectric, launched through its leanback launcher intent, and checks
 * the bridge setup and how remote media keys reach the page. Every key test goes through send,
 * which leaves a sentinel script in the WebView, dispatches one key, drains the main looper and
 * reads back the last evaluated script, so "none" means the key handed nothing to the page.
 */
package live.popcornpulse.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is null unless some activity declares the leanback launcher category, and the first
     * test checks that it resolves to MainActivity.
     */
    private final Intent launch = app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
    /**
     * JUnit builds a new test instance for each method, so each test gets its own freshly set-up
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    private static String script(String action) {
        // The call is guarded, so on a page without window.__ppMedia the script yields false
        // instead of throwing.
        return "(function(){return window.__ppMedia ? window.__ppMedia('" + action + "') : false;})()";
    }

    /** Sends a key and returns the script that the page was handed, or "none". */
    private String send(int action, int code, int repeat, boolean consumed) {
        WebView webView = activity.getBridge().getWebView();
        // Leaves the sentinel as the last evaluated script, so a key that sends nothing still
        // reads back as "none".
        webView.evaluateJavascript("none", null);
        assertEquals(consumed, activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat)));
        // Runs work posted to the main looper, so a script queued by the key handler is recorded
        // before it is read.
        shadowOf(activity.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void leanbackLauncherStartsBridgeWithPluginAndPage() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(activity.getBridge().getPlugin("TvLauncher"));
        assertEquals("http://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()), activity.getString(R.string.app_name));
    }

    @Test
    public void firstPressOfEachMediaKeyHandsItsActionToThePage() {
        int[] codes = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD};
        // These are paired with codes by index: previous and rewind both give back, and next and
        // fast forward both give forward.
        String[] actions = {"toggle", "play", "pause", "back", "back", "forward", "forward"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(script(actions[i]), send(KeyEvent.ACTION_DOWN, codes[i], 0, true));
        }
    }

    @Test
    public void heldSeekKeysRepeatAndHeldPlayKeysDoNot() {
        // A held rewind with repeat count 3 still sends back, while a held play with repeat count
        // 1 is consumed but sends nothing.
        assertEquals(script("back"), send(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND, 3, true));
        assertEquals("none", send(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 1, true));
    }

    @Test
    public void keyUpOfMediaKeyIsConsumedWithoutScript() {
        assertEquals("none", send(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0, true));
    }

    @Test
    public void otherKeysGoToTheWindow() {
        assertEquals("none", send(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, false));
    }
}
