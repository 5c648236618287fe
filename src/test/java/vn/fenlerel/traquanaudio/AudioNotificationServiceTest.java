/*
 * Drives AudioNotificationService through onStartCommand with Robolectric, then checks the
 * foreground notification, the media session state and the last JavaScript that MainActivity's
 * WebView evaluated. Each test first sets up a MainActivity, so the service's actions have a page
 * to reach. start creates the service once and delivers every later intent to that same instance,
 * so state carries from one command to the next. tap replays the intent saved in a notification
 * button's PendingIntent, as a press would. Reflection reads the private mediaSession field and
 * support-library internals that Robolectric does not expose.
 */
package vn.fenlerel.traquanaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.fenlerel.traquanaudio.AudioNotificationService.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioNotificationServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private ServiceController<AudioNotificationService> service;
    /**
     * Incremented for each command so every startCommand gets a new start id, as the system hands
     * out.
     */
    private int startId;

    @Before
    public void startActivity() {
        // setup runs create, start and resume, so MainActivity.instance is set before any service
        // command tries to reach the page.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void destroyActivity() {
        // Destroying the activity clears the static instance, so no later test sees a stale one.
        activity.pause().stop().destroy();
    }

    private Intent intent(String action) {
        return new Intent(context, AudioNotificationService.class).setAction(action);
    }

    /**
     * A full update: the title and artist, the slug, and a position of 5000 ms in 60000 ms. Later
     * tests check that these values survive partial updates.
     */
    private Intent update(boolean playing, String slug) {
        return intent(ACTION_UPDATE).putExtra("title", "Chương 1").putExtra("artist", "Giọng đọc")
                .putExtra("isPlaying", playing).putExtra("novelSlug", slug)
                .putExtra("positionMs", 5000L).putExtra("durationMs", 60000L);
    }

    private void start(Intent intent) {
        // Built with the first intent only; later calls reuse the controller, so the service stays
        // the same object.
        if (service == null) {
            service = Robolectric.buildService(AudioNotificationService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private Notification shown() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private void tap(int button) {
        // The saved intent is the one the button would send; starting it runs the service's own
        // command handling.
        start(shadowOf(shown().actions[button].actionIntent).getSavedIntent());
    }

    private MediaSessionCompat session() {
        // Reads the service's private field by the name mediaSession, so renaming that field
        // breaks these tests.
        return ReflectionHelpers.getField(service.get(), "mediaSession");
    }

    private PlaybackStateCompat playbackState() {
        return session().getController().getPlaybackState();
    }

    private long duration() {
        // Robolectric's MediaController returns no metadata; read what the session was given.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mMetadata");
        return metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
    }

    private static int cover(Notification notification) {
        Bitmap bitmap = notification.getLargeIcon().getBitmap();
        // The large icon may be a scaled copy of a bitmap decoded from a resource;
        // getCreatedFromBitmap gives that source bitmap, and its resource id is what gets
        // compared.
        Bitmap original = shadowOf(bitmap).getCreatedFromBitmap();
        return shadowOf(original != null ? original : bitmap).getCreatedFromResId();
    }

    private void assertPageGot(String action) {
        WebView webView = activity.get().findViewById(R.id.webview);
        // Checks only the last evaluated script, so each call must come right after the step that
        // should have dispatched that action.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("detail: '" + action + "'"));
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null", so a failure shows as a mismatch
        // rather than an exception.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void updateShowsMediaNotificationAndSessionState() {
        start(update(true, "ke-hoang-hau"));

        Notification notification = shown();
        assertEquals(NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(CHANNEL_ID, notification.getChannelId());
        assertEquals("Chương 1", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Giọng đọc", text(notification, Notification.EXTRA_TEXT));
        assertEquals(R.drawable.cover_ke_hoang_hau, cover(notification));
        // While playing, the notification carries the ongoing flag.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(3, notification.actions.length);
        assertEquals("Trước", notification.actions[0].title);
        assertEquals("Tạm dừng", notification.actions[1].title);
        assertEquals("Kế tiếp", notification.actions[2].title);
        // The notification's media extras must carry the session's own token, which links the
        // notification to the session.
        assertEquals(session().getSessionToken().getToken(),
                notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class));

        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().getState());
        assertEquals(5000L, playbackState().getPosition());
        assertEquals(60000L, duration());
    }

    @Test
    public void emptyOrMissingExtrasKeepEarlierValues() {
        start(update(true, "ngo-khong"));
        // The second update sends an empty title and a zero duration and leaves out the other
        // extras. The title, artist, cover, duration and position keep their earlier values, but
        // playing falls back to paused.
        start(intent(ACTION_UPDATE).putExtra("title", "").putExtra("durationMs", 0L));

        Notification notification = shown();
        assertEquals("Chương 1", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Giọng đọc", text(notification, Notification.EXTRA_TEXT));
        assertEquals(R.drawable.cover_ngo_khong, cover(notification));
        assertEquals(60000L, duration());
        assertEquals(5000L, playbackState().getPosition());
        // A missing isPlaying means paused.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState().getState());
        assertEquals("Phát", notification.actions[1].title);
        // Paused means not ongoing, so the notification loses the ongoing flag.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        // Each update replaces the one notification.
        assertEquals(1, context.getSystemService(NotificationManager.class).getActiveNotifications().length);

        // A zero position is taken as given, unlike the zero duration above: the position becomes
        // 0 rather than keeping 5000.
        start(intent(ACTION_UPDATE).putExtra("positionMs", 0L));
        assertEquals(0L, playbackState().getPosition());
    }

    @Test
    public void slugPicksCoverByFirstMatch() {
        // This slug holds two known names and gets cover_thinh_mac_lan, so the order of matching
        // decides. The next slugs show a slug's cover need not follow the text it contains, and an
        // unmatched slug falls back to the launcher icon.
        start(update(false, "thinh-mac-lan-ke-hoang-hau"));
        assertEquals(R.drawable.cover_thinh_mac_lan, cover(shown()));
        start(update(false, "phong-than-ngo-khong"));
        assertEquals(R.drawable.cover_to_dat_ky, cover(shown()));
        start(update(false, "hac-than-thoai"));
        assertEquals(R.drawable.cover_ngo_khong, cover(shown()));
        start(update(false, "truyen-khac"));
        assertEquals(R.mipmap.ic_launcher, cover(shown()));
    }

    @Test
    public void notificationButtonsHandActionsAndMiddleButtonFollowsState() {
        start(update(false, "ke-hoang-hau"));

        // Tapping the middle button while paused hands "play" to the page, and the service
        // switches at once to the playing state and a pause button.
        tap(1);
        assertPageGot("play");
        assertEquals("Tạm dừng", shown().actions[1].title);
        assertEquals(ACTION_CMD_PAUSE, shadowOf(shown().actions[1].actionIntent).getSavedIntent().getAction());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().getState());

        tap(1);
        assertPageGot("pause");
        assertEquals("Phát", shown().actions[1].title);
        assertEquals(ACTION_CMD_PLAY, shadowOf(shown().actions[1].actionIntent).getSavedIntent().getAction());

        Notification beforeSkip = shown();
        tap(2);
        assertPageGot("next");
        tap(0);
        assertPageGot("prev");
        // Next and previous hand their action on but post no new notification: the same object is
        // still the last one shown.
        assertSame(beforeSkip, shown());
    }

    @Test
    public void sessionCallbackHandsLockScreenControls() {
        start(update(false, "ke-hoang-hau"));
        // Robolectric's transport controls don't reach the session: call the callback that the
        // service gave it, as the system does.
        MediaSession.Callback callback = ReflectionHelpers.getField(
                ReflectionHelpers.getField(session().getMediaSession(), "mCallback"), "mCallback");

        callback.onPlay();
        assertPageGot("play");
        assertEquals("Tạm dừng", shown().actions[1].title);
        callback.onPause();
        assertPageGot("pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState().getState());
        callback.onSkipToNext();
        assertPageGot("next");
        callback.onSkipToPrevious();
        assertPageGot("prev");
        // 90500 ms is handed on as "seekto:90", with seconds rounded down. The session position
        // becomes 90500 and the state stays paused.
        callback.onSeekTo(90500L);
        assertPageGot("seekto:90");
        assertEquals(90500L, playbackState().getPosition());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState().getState());
    }

    @Test
    public void stopRemovesNotificationAndStopsService() {
        start(update(true, "ke-hoang-hau"));
        start(intent(ACTION_STOP));

        assertEquals(0, context.getSystemService(NotificationManager.class).getActiveNotifications().length);
        // After a stop the notification is gone and the service has stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void notificationTapOpensRunningMainActivity() {
        start(update(true, "ke-hoang-hau"));

        Intent open = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The flags must be exactly these two, so a tap brings back the running MainActivity
        // rather than stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
    }

    @Test
    public void nullIntentPostsNothingAndStaysSticky() {
        // Only created, never started: creating alone must register the notification channel.
        AudioNotificationService created = Robolectric.buildService(AudioNotificationService.class).create().get();

        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL_ID));
        // A null intent, as in a sticky restart, posts nothing and still returns START_STICKY.
        assertEquals(Service.START_STICKY, created.onStartCommand(null, 0, 1));
        assertNull(shadowOf(created).getLastForegroundNotification());
    }
}
