/*
 * Calls the TvLauncher plugin's open method through the real bridge of a Robolectric MainActivity,
 * then checks which intent it starts and what it replies to the page. open feeds a JSON call into
 * the bridge's androidBridge JavaScript interface and waits on the bridge. It then drains the main
 * looper and returns the last evaluated script, which carries the callback reply. install
 * registers fake activities in the shadow package manager to choose which apps seem installed, and
 * getNextStartedActivity shows the intent each call started.
 */
package live.popcornpulse.tv;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvLauncherPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();

    /** Calls TvLauncher.open({url}) as native-bridge.js does and returns the reply script. */
    private String open(String url) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The url is pasted into the JSON unchanged, and callbackId 7 identifies the reply to this
        // call.
        handler.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"TvLauncher\",\"methodName\":\"open\",\"options\":{\"url\":\"" + url + "\"}}");
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is handed to the bridge after the message is posted, and the wait gives up
        // after ten seconds.
        bridge.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        // Drains the main looper so the reply script is recorded in the WebView before it is read.
        shadowOf(app.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    private void install(String pkg, String activity, String category) throws Exception {
        // The class name is the package plus the suffix, so ".Tv" under "com.hulu.plus" gives
        // "com.hulu.plus.Tv", the name the launch test expects.
        ComponentName component = new ComponentName(pkg, pkg + activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void linkWithoutInstalledAppOpensInBrowser() throws Exception {
        // With no matching app installed, the link goes out as a plain ACTION_VIEW intent and the
        // reply reports browser.
        assertThat(open("https://www.hulu.com/watch/42"), containsString("\"data\":{\"how\":\"browser\"}"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://www.hulu.com/watch/42"), started.getData());
    }

    @Test
    public void installedAppLaunchesItsLeanbackElseItsRegularActivity() throws Exception {
        install("com.hulu.plus", ".Phone", Intent.CATEGORY_LAUNCHER);
        install("com.hulu.plus", ".Tv", Intent.CATEGORY_LEANBACK_LAUNCHER);
        install("com.disney.disneyplus", ".Main", Intent.CATEGORY_LAUNCHER);

        // The first package has both a regular and a leanback activity, and the leanback one is
        // started. The second package has only a regular activity, which is used instead.
        assertThat(open("https://www.hulu.com/watch/42"), containsString("\"how\":\"app\""));
        assertEquals("com.hulu.plus.Tv", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertThat(open("https://www.disneyplus.com/movies/x"), containsString("\"how\":\"app\""));
        assertEquals("com.disney.disneyplus.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void netflixSearchOpensTheAppLink() throws Exception {
        // The encoded query, including %20 and %26, passes through unchanged. Only the scheme
        // becomes nflx, and the intent is limited to one package.
        assertThat(open("https://www.netflix.com/search?q=the%20crown%26co"), containsString("\"how\":\"app-link\""));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.netflix.ninja", started.getPackage());
        assertEquals("nflx://www.netflix.com/search?q=the%20crown%26co", started.getDataString());
    }

    @Test
    public void nonHttpUrlIsRejected() throws Exception {
        // An ftp link gets an error reply and starts no activity.
        assertThat(open("ftp://example.com/file"), containsString("\"message\":\"bad url\""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void linkThatNothingCanOpenIsRejected() throws Exception {
        // This makes starting an intent that no installed component resolves fail, so even the
        // plain view intent cannot be started and the plugin replies with an error.
        shadowOf(app).checkActivities(true);
        assertThat(open("https://example.com/"), containsString("\"message\":\"nothing can open this link\""));
    }
}
