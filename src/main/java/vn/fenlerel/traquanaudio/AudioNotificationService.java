/*
 * Runs a started (not bound) service that mirrors audio playback from the main activity into a
 * media session and a foreground media notification, and turns taps on that notification's buttons
 * back into command strings for MainActivity.sendAudioAction. ACTION_UPDATE intents copy title,
 * artist, novel slug, position, duration and play state into the fields, and updateNotification
 * then pushes them to the session and reposts the notification. Both the session callback and the
 * notification buttons go through the same paths. ACTION_STOP leaves the foreground state, removes
 * the notification and stops the service.
 */
package vn.fenlerel.traquanaudio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Audio notification service.
 * Shows audio icon, title, artist, prev/play/pause/next buttons.
 * Uses MediaStyle for lock screen + notification shade controls.
 */
public class AudioNotificationService extends Service {

    /**
     * Each action string is matched exactly in onStartCommand. The four CMD actions come back from
     * the notification's own PendingIntents, while UPDATE and STOP are sent by callers starting
     * the service.
     */
    public static final String ACTION_UPDATE = "vn.fenlerel.traquanaudio.ACTION_UPDATE";
    public static final String ACTION_STOP = "vn.fenlerel.traquanaudio.ACTION_STOP";
    public static final String ACTION_CMD_PLAY = "vn.fenlerel.traquanaudio.CMD_PLAY";
    public static final String ACTION_CMD_PAUSE = "vn.fenlerel.traquanaudio.CMD_PAUSE";
    public static final String ACTION_CMD_NEXT = "vn.fenlerel.traquanaudio.CMD_NEXT";
    public static final String ACTION_CMD_PREV = "vn.fenlerel.traquanaudio.CMD_PREV";
    public static final String CHANNEL_ID = "traquan_audio_playback_channel";
    /**
     * Every startForeground call uses this one id, so each update replaces the notification rather
     * than adding another.
     */
    public static final int NOTIFICATION_ID = 2026;

    private MediaSessionCompat mediaSession;
    /**
     * These defaults show until an ACTION_UPDATE supplies a non-empty title or artist. The
     * position and duration are in milliseconds and feed the session's playback state and
     * metadata.
     */
    private String currentTitle = "Trà Quán Audio";
    private String currentArtist = "Không gian đọc & nghe truyện cổ phong";
    private String currentNovelSlug = "";
    private long currentPositionMs = 0L;
    private long currentDurationMs = 0L;
    private boolean currentIsPlaying = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        // The session exists before any onStartCommand runs, so updateNotification can always take
        // its token. The callback handles commands from system media controls such as the lock
        // screen.
        mediaSession = new MediaSessionCompat(this, "TraQuanAudioSession");
        mediaSession.setActive(true);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                MainActivity.sendAudioAction("play");
                currentIsPlaying = true;
                updateNotification(currentTitle, currentArtist, true);
            }

            @Override
            public void onPause() {
                MainActivity.sendAudioAction("pause");
                currentIsPlaying = false;
                updateNotification(currentTitle, currentArtist, false);
            }

            @Override
            public void onSkipToNext() {
                // Next and previous only forward the command. The notification stays as it is
                // until the next ACTION_UPDATE brings in the new track.
                MainActivity.sendAudioAction("next");
            }

            @Override
            public void onSkipToPrevious() {
                MainActivity.sendAudioAction("prev");
            }

            @Override
            public void onSeekTo(long pos) {
                currentPositionMs = pos;
                // The command carries whole seconds, rounded down by integer division: a pos of
                // 90500 ms becomes "seekto:90". The stored position keeps the full milliseconds.
                MainActivity.sendAudioAction("seekto:" + (pos / 1000));
                updatePlaybackState(currentIsPlaying);
            }
        });
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O. Creating the channel in onCreate ensures it exists
        // before the first notification is posted to CHANNEL_ID. Low importance posts the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Trà Quán Audio - Trình phát âm thanh",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Hiển thị điều khiển audio đang nghe tại thanh thông báo và màn hình khóa");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no action, changes nothing and returns START_STICKY. Every
        // handled action returns START_NOT_STICKY.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        String action = intent.getAction();

        // Handle notification button clicks and update/stop requests
        if (ACTION_CMD_PLAY.equals(action)) {
            MainActivity.sendAudioAction("play");
            currentIsPlaying = true;
            updateNotification(currentTitle, currentArtist, true);
        } else if (ACTION_CMD_PAUSE.equals(action)) {
            MainActivity.sendAudioAction("pause");
            currentIsPlaying = false;
            updateNotification(currentTitle, currentArtist, false);
        } else if (ACTION_CMD_NEXT.equals(action)) {
            MainActivity.sendAudioAction("next");
        } else if (ACTION_CMD_PREV.equals(action)) {
            MainActivity.sendAudioAction("prev");
        } else if (ACTION_UPDATE.equals(action)) {
            String t = intent.getStringExtra("title");
            String a = intent.getStringExtra("artist");
            boolean playing = intent.getBooleanExtra("isPlaying", false);
            String slug = intent.getStringExtra("novelSlug");
            // The -1 defaults mark extras that were not sent. A position below zero or a duration
            // of zero or less leaves the stored value unchanged. A null or empty title, artist or
            // slug also keeps the earlier value. isPlaying is the exception and is always
            // overwritten, falling back to false when it is missing.
            long pos = intent.getLongExtra("positionMs", -1L);
            long dur = intent.getLongExtra("durationMs", -1L);

            if (t != null && !t.isEmpty())
                currentTitle = t;
            if (a != null && !a.isEmpty())
                currentArtist = a;
            if (slug != null && !slug.isEmpty())
                currentNovelSlug = slug;
            if (pos >= 0)
                currentPositionMs = pos;
            if (dur > 0)
                currentDurationMs = dur;
            currentIsPlaying = playing;

            updateNotification(currentTitle, currentArtist, playing);
        } else if (ACTION_STOP.equals(action)) {
            // STOP_FOREGROUND_REMOVE exists only from API N. Older versions use the boolean
            // overload, where true also removes the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    /**
     * Picks the cover by substring match on the slug, and the first matching branch wins. A null
     * slug, an empty slug, a slug with no match, or an exception falls through to the launcher
     * icon.
     */
    private Bitmap getPosterBitmap(String slug) {
        try {
            if (slug != null) {
                if (slug.contains("thinh-mac-lan")) {
                    return BitmapFactory.decodeResource(getResources(), R.drawable.cover_thinh_mac_lan);
                } else if (slug.contains("ke-hoang-hau")) {
                    return BitmapFactory.decodeResource(getResources(), R.drawable.cover_ke_hoang_hau);
                } else if (slug.contains("phong-than") || slug.contains("dat-ky")) {
                    return BitmapFactory.decodeResource(getResources(), R.drawable.cover_to_dat_ky);
                } else if (slug.contains("ngo-khong") || slug.contains("hac-than-thoai")) {
                    return BitmapFactory.decodeResource(getResources(), R.drawable.cover_ngo_khong);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // default fallback logo
        return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    }

    private void updatePlaybackState(boolean isPlaying) {
        long actions = PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SEEK_TO;

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(actions);

        // A speed of 1.0 with the elapsedRealtime timestamp lets controllers advance the displayed
        // position on their own while playing. A speed of 0.0 freezes it at currentPositionMs.
        if (isPlaying) {
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, currentPositionMs, 1.0f, SystemClock.elapsedRealtime());
        } else {
            stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, currentPositionMs, 0.0f, SystemClock.elapsedRealtime());
        }
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Metadata and playback state are pushed to the session before the notification is built,
     * because MediaStyle reads them through the session token. The title and artist come in as
     * parameters, but the cover and duration come from the fields.
     */
    private void updateNotification(String title, String artist, boolean isPlaying) {
        Bitmap largeIcon = getPosterBitmap(currentNovelSlug);

        // Update MediaSession metadata
        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Trà Quán Audio")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentDurationMs);

        // decodeResource can return null. In that case no artwork keys are set, and the
        // notification gets no large icon.
        if (largeIcon != null) {
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, largeIcon);
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, largeIcon);
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, largeIcon);
        }
        mediaSession.setMetadata(metaBuilder.build());
        updatePlaybackState(isPlaying);

        // Open app intent
        Intent openIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Build actions
        PendingIntent prevPending = getServicePendingIntent(ACTION_CMD_PREV, 1);
        // Each button uses its own request code. The middle button sends PAUSE while playing and
        // PLAY while paused, so a tap flips the state shown.
        PendingIntent playPausePending = getServicePendingIntent(isPlaying ? ACTION_CMD_PAUSE : ACTION_CMD_PLAY, 2);
        PendingIntent nextPending = getServicePendingIntent(ACTION_CMD_NEXT, 3);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this,
                CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(artist)
                .setSubText("Trà Quán Audio")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW)
                .setOngoing(isPlaying)
                .addAction(android.R.drawable.ic_media_previous, "Trước", prevPending)
                .addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        isPlaying ? "Tạm dừng" : "Phát", playPausePending)
                .addAction(android.R.drawable.ic_media_next, "Kế tiếp", nextPending)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));

        android.app.Notification notification = builder.build();

        // From API Q the foreground service type is passed as media playback. startForeground runs
        // on every update, so the first update also makes the service a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * The intent targets this service, so a tap comes back through onStartCommand with the given
     * action. FLAG_IMMUTABLE is added only where API M or later supports it.
     */
    private PendingIntent getServicePendingIntent(String action, int requestCode) {
        Intent intent = new Intent(this, AudioNotificationService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The session is deactivated first and then released, which frees its resources when the
        // service ends.
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
    }
}
