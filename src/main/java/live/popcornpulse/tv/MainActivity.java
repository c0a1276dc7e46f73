package live.popcornpulse.tv;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

/**
 * Registers TvLauncherPlugin and forwards the remote's media keys to the web page.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native plugin BEFORE the bridge initializes.
        registerPlugin(TvLauncherPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * Catch the TV remote's media keys and hand them to the web app through
     * window.__ppMedia.
     *
     * Every handled key is CONSUMED (we return true) so nothing else acts on it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = "toggle";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                action = "back";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                action = "forward";
                break;
            default:
                return super.dispatchKeyEvent(event);
        }

        // Seek keys also fire on auto-repeat; the others only on the first press.
        boolean seek = (action.equals("back") || action.equals("forward"));
        // Only ACTION_DOWN is forwarded, but the matching ACTION_UP still reaches the return below
        // and is consumed. Holding a seek key sends one action per repeat.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (seek || event.getRepeatCount() == 0)) {
            try {
                final WebView wv = getBridge().getWebView();
                // Queued on the WebView's thread, so the script runs after this key dispatch has
                // returned.
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        // action is always one of the fixed strings above, so quoting it into the
                        // script keeps the literal intact. Without window.__ppMedia the call
                        // yields false, and the result is discarded.
                        wv.evaluateJavascript(
                                "(function(){return window.__ppMedia ? window.__ppMedia('" + action + "') : false;})()",
                                null);
                    }
                });
            } catch (Exception e) {
                // bridge not ready yet — ignore, never block the key
            }
        }
        // Consume everything we map so nothing else double-acts.
        return true;
    }
}
