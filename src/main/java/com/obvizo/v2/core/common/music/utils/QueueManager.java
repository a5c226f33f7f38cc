package com.obvizo.v2.core.common.music.utils;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the tracks of the playlist, the session queue made from them (queue ids are positions)
 * and the position of the current track, -1 when none is current.
 */
public class QueueManager {

    private final List<MediaMetadataCompat> mTracks = new ArrayList<>();
    private final List<MediaSessionCompat.QueueItem> mPlayingQueue = new ArrayList<>();
    private int mCurrentIndex = -1;

    public void setTracks(List<MediaMetadataCompat> tracks) {
        mTracks.clear();
        mPlayingQueue.clear();
        mCurrentIndex = -1;
        for (MediaMetadataCompat track : tracks) {
            // The queue id is the track's position, so the second track gets id 1.
            mPlayingQueue.add(new MediaSessionCompat.QueueItem(track.getDescription(),
                    mTracks.size()));
            mTracks.add(track);
        }
    }

    public List<MediaSessionCompat.QueueItem> getPlayingQueue() {
        // The list itself, not a copy; setTracks clears and refills it in place.
        return mPlayingQueue;
    }

    public MediaSessionCompat.QueueItem getCurrentMusic() {
        return mCurrentIndex < 0 ? null : mPlayingQueue.get(mCurrentIndex);
    }

    public MediaMetadataCompat getCurrentTrack() {
        return mCurrentIndex < 0 ? null : mTracks.get(mCurrentIndex);
    }

    /** Replaces the current track's metadata, such as a live stream's new title. */
    public void setCurrentTrack(MediaMetadataCompat track) {
        // Needs a current track: at -1 List.set throws IndexOutOfBoundsException.
        mTracks.set(mCurrentIndex, track);
    }

    /** Makes the track with that media id current; false when the playlist has none. */
    public boolean setCurrentMediaId(String mediaId) {
        for (int i = 0; i < mTracks.size(); i++) {
            // Every track needs a media id. With duplicate ids the first one wins.
            if (mTracks.get(i).getDescription().getMediaId().equals(mediaId)) {
                mCurrentIndex = i;
                return true;
            }
        }
        return false;
    }

    /** Moves by that many tracks; false, and the current track stays, past either end. */
    public boolean skip(int amount) {
        // With 3 tracks and index 2, skip(1) gives 3, which is past the end, so false. With
        // nothing current it is also false.
        int index = mCurrentIndex + amount;
        if (mCurrentIndex < 0 || index < 0 || index >= mTracks.size()) {
            return false;
        }
        mCurrentIndex = index;
        return true;
    }

    public void clearCurrent() {
        mCurrentIndex = -1;
    }
}
