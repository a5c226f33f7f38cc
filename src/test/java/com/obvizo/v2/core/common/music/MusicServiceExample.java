/*
 * Runs the music service end to end under Robolectric. It builds a three-track playlist whose
 * streams the shadow player knows and sends it with the ACTION_SEND_PLAYLIST custom action. It
 * then skips and pauses through a MediaControllerCompat, printing the playback state, title and
 * notification buttons after each step.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/**
 * Starts the music service in Robolectric, its host here, and plays a sound section's playlist
 * the way a screen of the app does: mvn -B test -Dtest=MusicServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setupService runs the service's onCreate; the controller then talks to the session
        // through the token the service exposes.
        MusicService service = Robolectric.setupService(MusicService.class);
        MediaControllerCompat controller =
                new MediaControllerCompat(context, service.getSessionToken());

        ArrayList<MediaMetadataCompat> playlist = new ArrayList<>();
        String[] titles = {"Morning", "Noon", "Evening"};
        for (int i = 0; i < titles.length; i++) {
            String uri = "https://media.example/sound/" + i + ".mp3";
            // The device's decoder: it tells the player how long each stream lasts.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
            // MusicServiceTest expects "__UNFORMATTED_ID__" to come back as the item of the
            // notification's deep link.
            playlist.add(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "track-" + i)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, titles[i])
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "The Furets")
                    .putString("__UNFORMATTED_ID__", "item-" + i)
                    .build());
        }
        Bundle bundle = new Bundle();
        bundle.putString("section_id", "10");
        bundle.putString("playlist_id", "morning-playlist");
        // BUNDLE_MEDIA_ID picks the track that starts; MusicServiceTest plays section "10" as a
        // sound section with a notification.
        bundle.putString("BUNDLE_MEDIA_ID", "track-0");
        bundle.putParcelableArrayList("BUNDLE_PLAYLIST", playlist);

        // Sending the playlist also starts it, so the first print already shows the track playing.
        controller.getTransportControls().sendCustomAction("ACTION_SEND_PLAYLIST", bundle);
        print("send playlist", controller, context);
        controller.getTransportControls().skipToNext();
        print("skip to next", controller, context);
        controller.getTransportControls().pause();
        print("pause", controller, context);
    }

    private static void print(String step, MediaControllerCompat controller, Context context) {
        // Idling the main looper first lets queued prepares, session callbacks and notification
        // updates land before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder labels = new StringBuilder();
        // Reads the notification under the same id that MusicServiceTest reads.
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(5);
        for (Notification.Action action : notification.actions) {
            labels.append('[').append(action.title).append(']');
        }
        // The state is printed as its PlaybackStateCompat int constant, e.g. 3 for playing and 2
        // for paused.
        System.out.println(step + ": state " + controller.getPlaybackState().getState()
                + ", title " + controller.getMetadata().getDescription().getTitle()
                + ", notification " + labels);
    }
}
