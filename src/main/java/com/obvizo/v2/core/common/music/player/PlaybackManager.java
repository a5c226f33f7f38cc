/*
 * Drives playback of a playlist. setPlaylist loads the tracks into the QueueManager; play, the
 * skips and each track's end then choose the current track there, and playCurrentTrack prepares a
 * fresh MediaPlayer for it asynchronously. mState goes from NONE to BUFFERING, then between
 * PLAYING and PAUSED, to STOPPED after stop or after the last track, to ERROR after any failure,
 * and back to NONE after reset. Every change is pushed to the Callback, so setCallback has to run
 * before any method that reports.
 */
package com.obvizo.v2.core.common.music.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.music.utils.QueueManager;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

import java.util.ArrayList;

/**
 * Plays the current track of the QueueManager with one MediaPlayer at a time and reports each
 * change to its Callback, which is MusicService.
 */
public class PlaybackManager {

    /**
     * onUpdateMetadata gets true after a prepare or an art fetch, and false for live title changes
     * and rebroadcasts.
     */
    public interface Callback {
        void onPlaybackStart();

        void onPlaybackStatusChanged();

        void onUpdateMetadata(MediaMetadataCompat metadata, boolean updateDuration);

        void onError(String error);

        void onCompletion();

        void onQueueUpdated();
    }

    private final QueueManager mQueueManager;
    private Callback mCallback;
    private MediaPlayer mMediaPlayer;
    /**
     * PLAYING and PAUSED are the only states in which mMediaPlayer is prepared; hasPreparedPlayer
     * relies on that.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    private String mSectionId;
    private String mPlaylistId;
    private Bundle mExtras;

    public PlaybackManager(Context context, QueueManager queueManager) {
        mQueueManager = queueManager;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Replaces the whole queue and leaves no track current, so nothing plays until play names one
     * of the new media ids.
     */
    public void setPlaylist(Bundle playlist) {
        mSectionId = playlist.getString("section_id");
        mPlaylistId = playlist.getString("playlist_id");
        ArrayList<MediaMetadataCompat> tracks = playlist.getParcelableArrayList("BUNDLE_PLAYLIST");
        mQueueManager.setTracks(tracks);
        mCallback.onQueueUpdated();
    }

    /** The same track, paused, resumes; any other is prepared from the start. */
    public void play(String mediaId, Bundle extras) {
        mExtras = extras;
        // Resuming needs both PAUSED and the same id. After stop the player is released, so the
        // same id takes the next branch and buffers from the start.
        if (mState == PlaybackStateCompat.STATE_PAUSED && mediaId != null
                && mediaId.equals(getCurrentMediaId())) {
            mMediaPlayer.start();
            mState = PlaybackStateCompat.STATE_PLAYING;
            mCallback.onPlaybackStart();
        } else if (mQueueManager.setCurrentMediaId(mediaId)) {
            playCurrentTrack();
        } else {
            // A null or unknown id matches no track, e.g. play("missing", null) reports "Media id
            // missing is not in the playlist".
            fail("Media id " + mediaId + " is not in the playlist");
        }
    }

    public void pause(boolean report) {
        // Only PLAYING pauses; in any other state, BUFFERING included, nothing changes and nothing
        // is reported.
        if (mState == PlaybackStateCompat.STATE_PLAYING) {
            mMediaPlayer.pause();
            mState = PlaybackStateCompat.STATE_PAUSED;
            if (report) {
                mCallback.onPlaybackStatusChanged();
            }
        }
    }

    public void stop(boolean report) {
        // Ends in STOPPED from any state but keeps the queue position, so the current track can be
        // started again.
        releasePlayer();
        mState = PlaybackStateCompat.STATE_STOPPED;
        if (report) {
            mCallback.onPlaybackStatusChanged();
        }
    }

    /** Releases the player and forgets the current track, so nothing stays buffered. */
    public void reset() {
        releasePlayer();
        mQueueManager.clearCurrent();
        mState = PlaybackStateCompat.STATE_NONE;
        mCallback.onPlaybackStatusChanged();
    }

    public void skipToNext() {
        // Fails at either end of the queue or with no track current, and then nothing changes or
        // is reported; e.g. from the first track, skip(-1) would give index -1.
        if (mQueueManager.skip(1)) {
            playCurrentTrack();
        }
    }

    public void skipToPrevious() {
        if (mQueueManager.skip(-1)) {
            playCurrentTrack();
        }
    }

    /** The new position is reported once the player has finished seeking. */
    public void seekTo(int position) {
        if (hasPreparedPlayer()) {
            mMediaPlayer.seekTo(position);
        }
    }

    /** Takes the bundle's title and artist for the current track when it names its section. */
    public void updateLiveMetadata(Bundle bundle) {
        MediaMetadataCompat track = mQueueManager.getCurrentTrack();
        // TextUtils.equals treats two nulls as equal; a bundle for section "21" while "20" plays
        // changes nothing.
        if (track != null && TextUtils.equals(bundle.getString("section_id"), mSectionId)) {
            track = new MediaMetadataCompat.Builder(track)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                            bundle.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                            bundle.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    .build();
            mQueueManager.setCurrentTrack(track);
            mCallback.onUpdateMetadata(track, false);
        }
    }

    /** Reports the current track's metadata again when the section is the current one. */
    public void broadcastLastestMetadata(String sectionId) {
        MediaMetadataCompat track = mQueueManager.getCurrentTrack();
        if (track != null && TextUtils.equals(sectionId, mSectionId)) {
            mCallback.onUpdateMetadata(track, false);
        }
    }

    public int getState() {
        return mState;
    }

    public boolean isPlaying() {
        return mState == PlaybackStateCompat.STATE_PLAYING
                || mState == PlaybackStateCompat.STATE_BUFFERING;
    }

    /** In milliseconds, -1 when unknown. */
    public long getDuration() {
        return hasPreparedPlayer() ? mMediaPlayer.getDuration() : -1L;
    }

    public long getCurrentStreamPosition() {
        return hasPreparedPlayer() ? mMediaPlayer.getCurrentPosition()
                : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    }

    public String getCurrentMediaId() {
        MediaMetadataCompat track = mQueueManager.getCurrentTrack();
        return track == null ? null : track.getDescription().getMediaId();
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public String getSectionId() {
        return mSectionId;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public boolean isLiveStream() {
        // String.valueOf makes a null section id the key "null"; an id the settings lack gives a
        // null type and so false.
        return Settings.getGbsettingsSectionsType(String.valueOf(mSectionId))
                == SettingsConstants.ModuleType.LIVE;
    }

    private boolean hasPreparedPlayer() {
        return mState == PlaybackStateCompat.STATE_PLAYING
                || mState == PlaybackStateCompat.STATE_PAUSED;
    }

    private void playCurrentTrack() {
        releasePlayer();
        final MediaMetadataCompat track = mQueueManager.getCurrentTrack();
        final String uri = track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        final MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnPreparedListener(mp -> onPrepared(track));
        player.setOnCompletionListener(mp -> onTrackEnded());
        player.setOnSeekCompleteListener(mp -> mCallback.onPlaybackStatusChanged());
        player.setOnErrorListener((mp, what, extra) -> {
            fail("Could not play " + uri + " (error " + what + ", " + extra + ")");
            // Returning true marks the error handled, so MediaPlayer does not go on to call the
            // completion listener and skip to the next track.
            return true;
        });
        // BUFFERING is reported before the data source is set, so a failure below reads as
        // BUFFERING then ERROR.
        mState = PlaybackStateCompat.STATE_BUFFERING;
        mCallback.onPlaybackStatusChanged();
        try {
            player.setDataSource(uri);
            player.prepareAsync();
        } catch (Exception e) {
            // Any exception from setDataSource or prepareAsync, such as a URI the player cannot
            // open, becomes an error that names the URI.
            fail("Could not open " + uri + ": " + e.getMessage());
        }
    }

    private void onPrepared(MediaMetadataCompat track) {
        mMediaPlayer.start();
        mState = PlaybackStateCompat.STATE_PLAYING;
        mCallback.onPlaybackStart();
        mCallback.onUpdateMetadata(track, true);

        String artUrl = track.getString("__LARGE_THUMBNAIL__");
        // Fetched only when the track names art and the cache lacks it; cached art was already
        // available to the report above.
        if (!TextUtils.isEmpty(artUrl) && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            AlbumArtCache.getInstance().fetch(artUrl, (url, bitmap) -> {
                // Reported again only while that track is still the current one.
                if (track == mQueueManager.getCurrentTrack()) {
                    mCallback.onUpdateMetadata(track, true);
                }
            });
        }
    }

    private void onTrackEnded() {
        // Worked case: with tracks a and b of 60 s each, a's end skips to b. At b's end the skip
        // fails, so the player is released, STOPPED is reported and onCompletion follows.
        if (mQueueManager.skip(1)) {
            playCurrentTrack();
        } else {
            stop(true);
            mCallback.onCompletion();
        }
    }

    private void fail(String error) {
        // Releasing first and setting ERROR leaves hasPreparedPlayer false, so getters and seeks
        // stop touching the player.
        releasePlayer();
        mState = PlaybackStateCompat.STATE_ERROR;
        mCallback.onError(error);
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
