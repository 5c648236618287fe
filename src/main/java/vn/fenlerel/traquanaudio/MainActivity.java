/*
 * Shows the bundled page in a WebView and links it both ways with AudioNotificationService. The
 * page's calls on AudioBridge become ACTION_UPDATE or ACTION_STOP intents for the service.
 * Commands travel back through the static sendAudioAction, which reaches the activity through the
 * static instance field and dispatches an audioAction event into the page. That field is set at
 * the end of onCreate and cleared in onDestroy, so actions outside that span are dropped.
 */
package vn.fenlerel.traquanaudio;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The app's start. Its screen is the bundled web page in a WebView.
 * The page asks for notification updates through the "AudioNotification" object, and receives the
 * notification's commands as "audioAction" window events.
 */
public class MainActivity extends Activity {

    private static final String PAGE_URL = "file:///android_asset/public/index.html";

    // The running instance, which sendAudioAction reaches. Null when no MainActivity runs.
    private static MainActivity instance;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AudioBridge(), "AudioNotification");
        webView.loadUrl(PAGE_URL);
        // Set only after webView is assigned and loading has begun, so sendAudioAction never finds
        // an instance whose webView is null.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer MainActivity created before this one is
        // destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Hands an action ("play", "pause", "next", "prev" or "seekto:<seconds>") to the page as a
     * window event. When no MainActivity is running, the action is dropped.
     */
    public static void sendAudioAction(String action) {
        // Reading the static once into a local keeps a concurrent onDestroy from nulling it
        // between the check and the use.
        MainActivity activity = instance;
        if (activity == null) {
            return;
        }
        // The action goes between single quotes as it is, so "seekto:90" gives detail:
        // 'seekto:90'.
        String script = "window.dispatchEvent(new CustomEvent('audioAction', { detail: '" + action + "' }))";
        // WebView calls must run on the UI thread; runOnUiThread runs at once when the caller is
        // already on it and posts otherwise.
        activity.runOnUiThread(() -> activity.webView.evaluateJavascript(script, null));
    }

    /**
     * The object that the page calls as window.AudioNotification.
     */
    class AudioBridge {

        /**
         * WebView calls interface methods on its own background thread; this only starts a service
         * and touches no view.
         */
        @JavascriptInterface
        public void update(String title, String artist, boolean isPlaying, String novelSlug,
                long positionMs, long durationMs) {
            Intent intent = new Intent(MainActivity.this, AudioNotificationService.class)
                    .setAction(AudioNotificationService.ACTION_UPDATE)
                    .putExtra("title", title)
                    .putExtra("artist", artist)
                    .putExtra("isPlaying", isPlaying)
                    .putExtra("novelSlug", novelSlug)
                    .putExtra("positionMs", positionMs)
                    .putExtra("durationMs", durationMs);
            // The service calls startForeground for every update, as startForegroundService asks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }

        @JavascriptInterface
        public void stop() {
            // A plain start: the stop command never calls startForeground.
            startService(new Intent(MainActivity.this, AudioNotificationService.class)
                    .setAction(AudioNotificationService.ACTION_STOP));
        }
    }
}
