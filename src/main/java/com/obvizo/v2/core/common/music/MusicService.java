/*
 * Media browser service that owns the media session, forwards session and start commands to
 * PlaybackManager, and publishes its state and metadata to the session and to
 * MusicNotificationManager. onCreate builds the session and token before the notification manager,
 * which reads that token, and then the queue and playback managers. PlaybackManager reports back
 * through the Callback methods, and each report updates the session and may start or remove the
 * notification. DelayedStopHandler stops the service 30 seconds after the last start command or
 * status change if nothing is playing by then.
 */
package com.obvizo.v2.core.common.music;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.furets.R;
import com.obvizo.v2.core.common.music.player.PlaybackManager;
import com.obvizo.v2.core.common.music.utils.QueueManager;
import com.obvizo.v2.core.notifications.utils.NotificationUtils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

import java.lang.ref.WeakReference;
import java.util.List;

public class MusicService extends MediaBrowserServiceCompat implements PlaybackManager.Callback {

    public static final String TAG = "MusicService";

    private PlaybackManager mPlaybackManager;
    private MediaSessionCompat mMediaSession;
    private QueueManager mQueueManager;
    private MusicNotificationManager mMusicNotificationManager;
    /**
     * Holds the service only through a WeakReference, so a queued message does not keep the
     * service reachable.
     */
    private DelayedStopHandler mDelayedStopHandler = new DelayedStopHandler(this);

    /**
     * True after onPlaybackStart has called startService; the delayed stop clears it, so the next
     * playback start calls startService again.
     */
    private boolean mServiceStarted;

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel id matches the one MusicNotificationManager uses for its builder.
        NotificationUtils.checkNotificationChannels("media_channel");

        mMediaSession = new MediaSessionCompat(this, TAG);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                               MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaSessionCallback());
        // Must come before the notification manager is built, because its constructor reads
        // getSessionToken.
        setSessionToken(mMediaSession.getSessionToken());
        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a MusicNotificationManager", e);
        }


        mQueueManager = new QueueManager();
        mPlaybackManager = new PlaybackManager(this, mQueueManager);
        mPlaybackManager.setCallback(this);

        // Runs last because updatePlaybackState reads mPlaybackManager and mQueueManager directly.
        updatePlaybackState(null);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            final String action = startIntent.getAction();
            final String command = startIntent.getStringExtra("CMD_NAME");
            // "ACTION_CMD" carries a "CMD_NAME" extra; any other action is treated as a media
            // button event.
            if ("ACTION_CMD".equals(action)) {
                if ("CMD_PAUSE".equals(command)) {
                    mPlaybackManager.pause(true);
                } else if ("CMD_STOP".equals(command)) {
                    // A stop command pauses, stops and then removes the notification and its
                    // registrations.
                    mPlaybackManager.pause(false);
                    mPlaybackManager.stop(false);
                    mMusicNotificationManager.stopNotification();
                }
            } else {
                // Try to handle the intent as a media button event wrapped by MediaButtonReceiver
                MediaButtonReceiver.handleIntent(mMediaSession, startIntent);
            }
        }

        // Every start command, even a null one, restarts the 30 second countdown to a possible
        // stopSelf.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mDelayedStopHandler.sendEmptyMessageDelayed(0, 30000);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the session first, then stops playback and removes the notification and
        // receiver registrations.
        mMediaSession.release();
        mPlaybackManager.stop(false);
        mMusicNotificationManager.stopNotification();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(getString(R.string.app_name), null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detaches the result without sending any children, so browsing returns nothing here.
        result.detach();
    }

    @Override
    public void onPlaybackStart() {
        // Cancels any pending delayed stop; startService runs only once per started period, as
        // tracked by mServiceStarted.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        if (!mServiceStarted) {
            startService(new Intent(getApplicationContext(), MusicService.class));
            mServiceStarted = true;
        }

        updatePlaybackState(null);
    }

    @Override
    public void onPlaybackStatusChanged() {
        // A pause or stop sends no start command, so the countdown that onPlaybackStart cancelled
        // starts again here.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mDelayedStopHandler.sendEmptyMessageDelayed(0, 30000);
        updatePlaybackState(null);
    }

    @Override
    public void onUpdateMetadata(MediaMetadataCompat metadata, boolean updateDuration) {
        MediaMetadataCompat.Builder metaBuilder;
        if (metadata != null) {
            metaBuilder = new MediaMetadataCompat.Builder(metadata);
        } else {
            metaBuilder = new MediaMetadataCompat.Builder();
        }

        metaBuilder.putString("__SECTION_ID__", mPlaybackManager.getSectionId());
        metaBuilder.putString("__PLAYLIST_ID__", mPlaybackManager.getPlaylistId());

        if (updateDuration) {
            long duration = mPlaybackManager.getDuration();
            // -1 means the duration is unknown, and the key is left unset then.
            if (duration != -1L) {
                metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            }
        }

        mMediaSession.setMetadata(metaBuilder.build());

        PlaybackStateCompat playbackState = mMediaSession.getController().getPlaybackState();

        // The notification is started only while the session is playing or paused.
        if (playbackState != null &&
                (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING ||
                        playbackState.getState() == PlaybackStateCompat.STATE_PAUSED)) {
            mMusicNotificationManager.startNotification(mPlaybackManager.getSectionId(),
                    mPlaybackManager.getPlaylistId());
        }
    }

    /**
     * Called when we're unable to play the requested audioplayer (for any reason)
     */
    @Override
    public void onError(String error) {
        // Passing the message makes updatePlaybackState publish STATE_ERROR.
        updatePlaybackState(error);
    }

    @Override
    public void onCompletion() {
        mMusicNotificationManager.stopNotification();
    }

    @Override
    public void onQueueUpdated() {
        mMediaSession.setQueue(mQueueManager.getPlayingQueue());
    }

    private void handlePlayRequest(String mediaId, Bundle extras) {
        mPlaybackManager.play(mediaId, extras);
    }

    private void handlePauseRequest() {
        mPlaybackManager.pause(true);
    }

    private void handleStopRequest() {
        // mStarted is cleared before stop, so a later startNotification rebuilds and reposts the
        // notification instead of returning early.
        mPlaybackManager.pause(false);
        mMusicNotificationManager.setStarted(false);
        mPlaybackManager.stop(true);
    }

    private void handleSkipToPreviousRequest() {
        mPlaybackManager.skipToPrevious();
    }

    private void handleSkipToNextRequest() {
        mPlaybackManager.skipToNext();
    }

    private void handleSeekTo(int position) {
        mPlaybackManager.seekTo(position);
    }

    /**
     * Same sequence as a stop request, but reset runs first and stop receives false.
     */
    public void handleResetRequest() {
        mPlaybackManager.reset();
        mMusicNotificationManager.setStarted(false);
        mPlaybackManager.stop(false);
    }

    /**
     * Update the current media player state, optionally showing an error message.
     *
     * @param error if not null, error message to present to the user.
     */
    private void updatePlaybackState(String error) {
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        if (mPlaybackManager != null) {
            position = mPlaybackManager.getCurrentStreamPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

        // -1 means no actions are set; getAvailableActions returns it for section "-1" or for a
        // type that is neither sound nor live.
        long availableActions = getAvailableActions();
        if (availableActions != -1) {
            stateBuilder.setActions(availableActions);
        }

        // An error message replaces the manager's state with STATE_ERROR.
        int state = mPlaybackManager.getState();
        if (error != null) {
            stateBuilder.setErrorMessage(error);
            state = PlaybackStateCompat.STATE_ERROR;
        }

        MediaSessionCompat.QueueItem currentMusic = mQueueManager.getCurrentMusic();
        if (currentMusic != null) {
            stateBuilder.setActiveQueueItemId(currentMusic.getQueueId());
        }

        // Speed 1.0 with the elapsedRealtime update time lets controllers extrapolate the current
        // position from this snapshot.
        stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());

        mMediaSession.setPlaybackState(stateBuilder.build());

        // Playing or paused shows the notification and activates the session the first time.
        if (state == PlaybackStateCompat.STATE_PLAYING ||
                state == PlaybackStateCompat.STATE_PAUSED) {
            mMusicNotificationManager.startNotification(mPlaybackManager.getSectionId(),
                    mPlaybackManager.getPlaylistId());
            if (!mMediaSession.isActive()) {
                mMediaSession.setActive(true);
            }
        }

        // Paused or stopped leaves the foreground but keeps the notification shown.
        if (state == PlaybackStateCompat.STATE_PAUSED ||
                state == PlaybackStateCompat.STATE_STOPPED) {
            stopForeground(false);
        }

        // With mStarted cleared by a stop request, this rebuilds and reposts the notification for
        // the stopped state, unless the section disables the player.
        if (state == PlaybackStateCompat.STATE_STOPPED) {
            mMusicNotificationManager.startNotification(mPlaybackManager.getSectionId(),
                    mPlaybackManager.getPlaylistId());
        }
    }

    /**
     * Example: a sound section while playing gives play, previous, next, seek, play-from-media-id
     * and pause; a live section gives play and play-from-URI, plus pause while playing.
     */
    private long getAvailableActions() {
        String sectionId = mPlaybackManager.getSectionId();
        if (sectionId != null && sectionId.equals("-1")) {
            return -1;
        }

        // A null section id is looked up as the text "null".
        SettingsConstants.ModuleType type = Settings.getGbsettingsSectionsType(String.valueOf(sectionId));

        long actions = -1;
        if (type == SettingsConstants.ModuleType.SOUND) {
            actions = PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SEEK_TO |
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        } else if (type == SettingsConstants.ModuleType.LIVE) {
            actions = PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PLAY_FROM_URI;
        }

        if (actions != -1 && mPlaybackManager.isPlaying()) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        }

        return actions;
    }

    /**
     * Implementation of the Media Session Callbacks
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onCustomAction(String action, Bundle bundle) {
            // Send-playlist loads the playlist and plays the bundle's media id. Send-playlist and
            // request-metadata read from the bundle, so it must not be null for them.
            switch (action) {
                case "ACTION_SEND_PLAYLIST":
                    mPlaybackManager.setPlaylist(bundle);

                    String mediaId = bundle.getString("BUNDLE_MEDIA_ID");
                    mPlaybackManager.play(mediaId, bundle);
                    break;
                case "ACTION_UPDATE_LIVE_METADATA":
                    mPlaybackManager.updateLiveMetadata(bundle);
                    break;
                case "ACTION_RESET":
                    handleResetRequest();
                    break;
                case "ACTION_REQUEST_METADATA":
                    String sectionId = bundle.getString("section_id");
                    mPlaybackManager.broadcastLastestMetadata(sectionId);
                    break;
                default:
            }
        }

        @Override
        public void onPlay() {
            // Resumes the current media id with its saved extras; nothing happens when there is no
            // current id.
            String mediaId = mPlaybackManager.getCurrentMediaId();
            if (mediaId != null) {
                handlePlayRequest(mediaId, mPlaybackManager.getExtras());
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            handlePlayRequest(mediaId, extras);
        }

        @Override
        public void onPause() {
            // Live streams are never paused: depending on the same setting the notification uses,
            // they are reset or stopped.
            if (mPlaybackManager.isLiveStream()) {
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mPlaybackManager.getSectionId())) {
                    handleResetRequest();
                } else {
                    handleStopRequest();
                }
            } else {
                handlePauseRequest();
            }
        }

        @Override
        public void onStop() {
            handleStopRequest();
        }

        @Override
        public void onSkipToPrevious() {
            handleSkipToPreviousRequest();
        }

        @Override
        public void onSkipToNext() {
            handleSkipToNextRequest();
        }

        @Override
        public void onSeekTo(long position) {
            // The position is narrowed to int, so values above Integer.MAX_VALUE milliseconds wrap
            // around.
            handleSeekTo((int) position);
        }
    }

    private static class DelayedStopHandler extends Handler {
        private final WeakReference<MusicService> mWeakReference;

        private DelayedStopHandler(MusicService service) {
            mWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the service is gone or still has no playback manager, the message is ignored.
            MusicService service = mWeakReference.get();
            if (service != null && service.mPlaybackManager != null) {
                // Stops only when nothing is playing, and clears mServiceStarted so a later
                // onPlaybackStart calls startService again.
                if (!service.mPlaybackManager.isPlaying()) {
                    service.stopSelf();
                    service.mServiceStarted = false;
                }
            }
        }
    }
}
