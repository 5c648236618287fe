/*
 * Tests MainActivity under Robolectric: the launcher reaches it, its WebView loads the bundled
 * page, and messages pass both ways with AudioNotificationService. Each test gets a freshly
 * created service controller; startService delivers an intent to it and returns the last
 * foreground notification. Bridge calls only record a started service, so the tests then deliver
 * that recorded intent themselves.
 */
package vn.fenlerel.traquanaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;

    @After
    public void destroyActivity() {
        // One test destroys the activity itself to check dropped actions, so this guard keeps it
        // from being destroyed twice.
        if (!activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
    }

    private WebView launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the manifest's launcher entry resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return activity.get().findViewById(R.id.webview);
    }

    /**
     * JUnit makes a new test object for each test, so every test starts with its own created
     * service.
     */
    private final ServiceController<AudioNotificationService> service =
            Robolectric.buildService(AudioNotificationService.class).create();

    private Notification startService(Intent intent) {
        // Every command here uses start id 1.
        service.withIntent(intent).startCommand(0, 1);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    @Test
    public void launcherShowsWebViewWithBundledPage() throws Exception {
        WebView webView = launch();

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = app.getAssets().open("public/index.html")) {
            // Opens the asset itself to show the page is bundled and holds the expected text.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Trà Quán Audio"));
        }
    }

    @Test
    public void notificationButtonReachesPageAsWindowEvent() {
        WebView webView = launch();
        Notification notification = startService(
                new Intent(app, AudioNotificationService.class).setAction(AudioNotificationService.ACTION_UPDATE));

        // Button index 2 is next, so the page receives a "next" event.
        startService(shadowOf(notification.actions[2].actionIntent).getSavedIntent());
        String event = "window.dispatchEvent(new CustomEvent('audioAction', { detail: 'next' }))";
        assertEquals(event, shadowOf(webView).getLastEvaluatedJavascript());

        // With no MainActivity running, the action is dropped.
        activity.pause().stop().destroy();
        // With the activity destroyed the static instance is null, so "prev" is dropped and the
        // last script is still the "next" event.
        startService(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals(event, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageBridgeUpdatesAndStopsNotification() {
        MainActivity.AudioBridge bridge =
                (MainActivity.AudioBridge) shadowOf(launch()).getJavascriptInterface("AudioNotification");

        bridge.update("Chương 2", "Giọng đọc", true, "ngo-khong", 1000L, 90000L);
        // Robolectric records the started service without running it; the recorded intent shows
        // which extras the bridge passed on.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ngo-khong", started.getStringExtra("novelSlug"));
        assertEquals(1000L, started.getLongExtra("positionMs", -1L));
        assertEquals(90000L, started.getLongExtra("durationMs", -1L));
        Notification notification = startService(started);
        assertEquals("Chương 2", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Giọng đọc", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Tạm dừng", notification.actions[1].title);

        bridge.stop();
        // stop records an ACTION_STOP intent; delivering it makes the service stop itself.
        startService(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
