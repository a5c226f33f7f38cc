/*
 * Shows a media-style notification for the playback service and turns taps on its buttons into
 * transport commands on the service's media session. The constructor takes a controller from the
 * service's session token and builds one package-bound broadcast PendingIntent per button.
 * startNotification reads the controller's current metadata and state, builds the notification,
 * then registers the controller callback and this receiver before making the service foreground.
 * After that the callback rebuilds and reposts the notification on each state or metadata change.
 * mStarted is shared with the service through setStarted and decides whether startNotification
 * rebuilds and re-registers.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.obvizo.furets.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

public class MusicNotificationManager extends BroadcastReceiver{

    /**
     * The same id is used by startForeground, notify and cancel, so all three act on one
     * notification.
     */
    private static final int NOTIFICATION_ID = 5;

    private MusicService mMusicService;
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private NotificationManagerCompat mNotificationManager;

    /**
     * All five button intents use request code 100, but their actions differ, so the system keeps
     * them as separate PendingIntents.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    /**
     * Set only after startForeground succeeds. Cleared by stopNotification, by setStarted(false)
     * and by the callback on a stopped or empty state; while it is false the next
     * startNotification rebuilds everything.
     */
    private boolean mStarted;
    /**
     * Recomputed on every createNotification from the section type. It picks a stop or a pause
     * button, the receiver's filter and whether a chronometer is shown.
     */
    private boolean mIsLiveStream;

    /**
     * Both ids are copied from metadata extras in createNotification; startNotification compares
     * mPlaylistId to decide whether a different playlist needs a rebuild.
     */
    private String mSectionId;
    private String mPlaylistId;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        this.mMusicService = service;

        // Runs first because the constructor needs mController and mTransportControls; a
        // RemoteException from creating the controller is passed to the caller.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.furets.pause").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.furets.play").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.furets.stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.furets.prev").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.furets.next").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // NotificationManagerCompat.cancelAll removes every notification this app has posted,
        // including any player notification left from an earlier run.
        mNotificationManager.cancelAll();
    }

    public void startNotification(String sectionId, String playlistId) {
        // When the section's setting disables the player, nothing is shown and nothing is
        // registered.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            return;
        }

        // playlistId is dereferenced here, so it must not be null. Example: already started on
        // playlist "A", a call with "A" does nothing, while "B" rebuilds.
        if (!mStarted || !playlistId.equals(mPlaylistId)) {
            // The callback is not registered yet, so the current metadata and state are read
            // directly from the controller.
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();

            Notification notification = createNotification();
            // A null result means metadata or state is missing. mStarted then stays false, so a
            // later call tries again.
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.furets.next");
                // createNotification has just set mIsLiveStream, so the filter matches the button
                // that is shown: stop for live sections, pause otherwise.
                filter.addAction(mIsLiveStream ? "com.obvizo.furets.stop" : "com.obvizo.furets.pause");
                filter.addAction("com.obvizo.furets.play");
                filter.addAction("com.obvizo.furets.prev");
                // A stop or a new playlist rebuilds while the earlier registration stands, so it is
                // dropped first and each button's broadcast is received once.
                try {
                    mMusicService.unregisterReceiver(this);
                } catch (IllegalArgumentException ex) {
                    // ignore if the receiver is not registered.
                }
                mMusicService.registerReceiver(this, filter);

                // Posts the notification under NOTIFICATION_ID and ties it to the service as its
                // foreground notification.
                mMusicService.startForeground(NOTIFICATION_ID, notification);
                mStarted = true;
            }
        }
    }

    /**
     * stopForeground(true) removes the foreground notification, and cancel also removes one posted
     * through notify. unregisterReceiver throws IllegalArgumentException when this receiver is not
     * registered. This runs even when mStarted is false, as it is after a stop, which keeps the
     * notification and both registrations.
     */
    public void stopNotification() {
        mStarted = false;
        mController.unregisterCallback(mCb);
        mMusicService.stopForeground(true);
        try {
            mNotificationManager.cancel(NOTIFICATION_ID);
            mMusicService.unregisterReceiver(this);
        } catch (IllegalArgumentException ex) {
            // ignore if the receiver is not registered.
        }
    }

    /**
     * Lets the service clear the flag before a stop, so the next startNotification rebuilds
     * instead of returning early.
     */
    public void setStarted(boolean started) {
        mStarted = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each action maps to one transport command; the play case replays the media id from the
        // latest metadata, which createNotification required to be non-null.
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.obvizo.furets.pause":
                    mTransportControls.pause();
                    break;
                case "com.obvizo.furets.play":
                    mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                    break;
                case "com.obvizo.furets.stop":
                    // The same per-section setting as the service's onPause chooses between the
                    // reset custom action and a plain stop.
                    if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                        mTransportControls.sendCustomAction("ACTION_RESET", null);
                    } else {
                        mTransportControls.stop();
                    }
                    break;
                case "com.obvizo.furets.next":
                    mTransportControls.skipToNext();
                    break;
                case "com.obvizo.furets.prev":
                    mTransportControls.skipToPrevious();
                    break;
                default:
            }
        }
    }

    /**
     * The controller is replaced only when the token has changed. The callback moves to the new
     * controller only while started. If the fresh token is null, the token becomes null but no
     * controller is created, so mController keeps the old instance.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mStarted) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Opens the splash activity with the deep link as data; FLAG_ACTIVITY_SINGLE_TOP reuses an
     * instance already on top of the task.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Example: media id "12" and unformatted id "abc" give the custom scheme followed by
     * "#!section=12&item=abc". If either value is empty, an empty string is returned.
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        String mediaId = description.getMediaId();
        String unformattedId = mMetadata.getString("__UNFORMATTED_ID__");

        if (!TextUtils.isEmpty(mediaId) && !TextUtils.isEmpty(unformattedId)) {
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s",
                                 mediaId, unformattedId);
        }

        return "";
    }

    private Notification createNotification() {
        // Setting mSectionId, mPlaylistId and mIsLiveStream below happens only when both values
        // exist.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a null section id into the text "null" before the settings lookup.
        mIsLiveStream = (Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) ==
                SettingsConstants.ModuleType.LIVE);

        // Notification channels are only supported on Android O+.
        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mMusicService, "media_channel");

        final MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap bigIcon;
        // Fallbacks: a cached image for the URL, else the track icon when the cache has nothing,
        // else the app icon when there is no URL.
        String thumbUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            bigIcon = AlbumArtCache.getInstance().getBigImage(thumbUrl);

            if (bigIcon == null) {
                bigIcon = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            bigIcon = BitmapFactory.decodeResource(mMusicService.getResources(),
                    R.drawable.icon);
        }

        // Index of the play/pause action, the only one shown in the compact view
        int playPauseActionIndex = 0;
        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseActionIndex++;
        }

        addPlayPauseAction(notificationBuilder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        // Linking the session token lets system media controls attach to the session; the cancel
        // button sends createActionIntent.
        notificationBuilder
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(playPauseActionIndex)
                        .setMediaSession(mSessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(createActionIntent()))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(bigIcon);

        // setNotificationPlaybackState may turn the chronometer off again when the state is not
        // playing.
        if (!mIsLiveStream) {
            notificationBuilder.setUsesChronometer(true);
        }

        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    /**
     * The cancel button sends a media-button broadcast to this package, carrying a key-down event
     * with an unknown key code.
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        // Request code 0 and no flags, so a matching existing PendingIntent is reused rather than
        // replaced.
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // Only STATE_PLAYING shows the pause label; a live stream gets the stop icon and stop
        // intent in its place. Every other state shows play.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp
                                 : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent
                                   : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // On the first build from startNotification mStarted is still false, so this drops
        // foreground status while keeping the notification and returns. That first notification
        // then carries no time and no ongoing flag until the callback rebuilds it.
        if (mPlaybackState == null || !mStarted) {
            mMusicService.stopForeground(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Setting when to now minus the position makes the chronometer show elapsed time.
            // Example: position 90000 ms starts it at 1:30.
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);

            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Registered on the controller only while the notification is started; it keeps mPlaybackState
     * and mMetadata current for the button handlers.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                // The notification stays visible but is no longer tied to the foreground, and the
                // cleared flag makes the next startNotification rebuild it.
                mStarted = false;
                mMusicService.stopForeground(false);
            } else {
                final Notification notification = createNotification();
                if (notification != null) {
                    // createNotification returns null if metadata is still missing, and nothing is
                    // posted then.
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            final Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // Re-reads the service token and moves the callback to a new controller if one is
                // available; a RemoteException is ignored, leaving the old controller in place.
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };
}
