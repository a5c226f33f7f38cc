package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private Context mContext;
    private MusicService mService;
    private MediaControllerCompat mController;
    private final List<Integer> mStates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mService = Robolectric.setupService(MusicService.class);
        mController = new MediaControllerCompat(mContext, mService.getSessionToken());
        mController.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                mStates.add(state.getState());
            }
        });
    }

    private static MediaMetadataCompat track(String id, String art) {
        String uri = "http://streams.test/" + id + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Title " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist " + id)
                .putString("__UNFORMATTED_ID__", "item-" + id);
        if (art != null) {
            builder.putString("__LARGE_THUMBNAIL__", art);
        }
        return builder.build();
    }

    private void sendPlaylist(String sectionId, String mediaId, MediaMetadataCompat... tracks) {
        Bundle bundle = new Bundle();
        bundle.putString("section_id", sectionId);
        bundle.putString("playlist_id", "playlist-" + sectionId);
        bundle.putString("BUNDLE_MEDIA_ID", mediaId);
        ArrayList<MediaMetadataCompat> list = new ArrayList<>();
        java.util.Collections.addAll(list, tracks);
        bundle.putParcelableArrayList("BUNDLE_PLAYLIST", list);
        mController.getTransportControls().sendCustomAction("ACTION_SEND_PLAYLIST", bundle);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification foregroundNotification() {
        return shadowOf(mService).getLastForegroundNotification();
    }

    @Test
    public void startOpensSessionAndChannelWithoutNotification() {
        assertEquals("Furets", mService.onGetRoot("pkg", 0, null).getRootId());
        NotificationManager manager = mContext.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("media_channel"));
        assertEquals(PlaybackStateCompat.STATE_NONE, mController.getPlaybackState().getState());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertNull(foregroundNotification());
    }

    @Test
    public void playsSoundPlaylist() {
        sendPlaylist("10", "b", track("a", null), track("b", null), track("c", null));
        System.out.println("states " + mStates);
        MediaMetadataCompat metadata = mController.getMetadata();
        System.out.println("meta " + metadata);
        System.out.println("queue " + mController.getQueue());
        System.out.println("notif " + foregroundNotification());
    }
}
