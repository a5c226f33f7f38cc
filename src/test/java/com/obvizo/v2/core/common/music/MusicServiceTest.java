/*
 * Checks the music service the way a client of its media session sees it. Each test sends a
 * playlist by custom action and drives it with transport controls, broadcasts, start commands and
 * the main looper's clock. It then asserts the playback states, metadata, queue and the
 * notification posted under id 5. The shadow player knows a stream only when track() or the test
 * registers its URI. idle() has to run after each command so that session callbacks, prepares and
 * notification updates arrive before the asserts.
 */
package com.obvizo.v2.core.common.music;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.obvizo.furets.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private Context mContext;
    private MusicService mService;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mControls;
    /**
     * Every playback state the controller reported, in order, for tests that check the sequence.
     */
    private final List<Integer> mStates = new ArrayList<>();
    /**
     * Counts metadata reports, so a test can see that exactly one more arrived.
     */
    private int mMetadataChanges;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mService = Robolectric.setupService(MusicService.class);
        mController = new MediaControllerCompat(mContext, mService.getSessionToken());
        mControls = mController.getTransportControls();
        // Registered before any command, so no report is missed.
        mController.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                mStates.add(state.getState());
            }

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                mMetadataChanges++;
            }
        });
    }

    /** A track of one minute, whose stream the player knows, unless its URI is given. */
    private static MediaMetadataCompat track(String id, String uri, String art) {
        // A URI passed in is left unregistered so the test decides how the player treats it; a
        // generated one gets 60 s of media with no preparation delay.
        if (uri == null) {
            uri = "http://streams.test/" + id + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // "__LARGE_THUMBNAIL__" carries the art URL that PlaybackManager fetches; a null art puts
        // none.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Title " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist " + id)
                .putString("__UNFORMATTED_ID__", "item-" + id)
                .putString("__LARGE_THUMBNAIL__", art)
                .build();
    }

    private void sendPlaylist(String sectionId, String mediaId, MediaMetadataCompat... tracks) {
        Bundle bundle = new Bundle();
        bundle.putString("section_id", sectionId);
        bundle.putString("playlist_id", "playlist-" + sectionId);
        bundle.putString("BUNDLE_MEDIA_ID", mediaId);
        bundle.putParcelableArrayList("BUNDLE_PLAYLIST", new ArrayList<>(Arrays.asList(tracks)));
        mControls.sendCustomAction("ACTION_SEND_PLAYLIST", bundle);
        // Idling lets the zero-delay prepare complete, so the track is PLAYING when this returns.
        idle();
    }

    private void play(String sectionId, String... ids) {
        List<MediaMetadataCompat> tracks = new ArrayList<>();
        for (String id : ids) {
            tracks.add(track(id, null, null));
        }
        // The first id is the one that starts.
        sendPlaylist(sectionId, ids[0], tracks.toArray(new MediaMetadataCompat[0]));
    }

    /**
     * Sends a section-scoped custom action carrying a title and a fixed artist, as a live metadata
     * update does.
     */
    private void sendSectionAction(String action, String sectionId, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("section_id", sectionId);
        bundle.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        bundle.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Host");
        mControls.sendCustomAction(action, bundle);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Advancing the looper's clock drives the shadow player's playback position and any
        // delayed messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void broadcast(String action) {
        // setPackage keeps the broadcast to this app's package.
        mContext.sendBroadcast(new Intent(action).setPackage(mContext.getPackageName()));
        idle();
    }

    private void startCommand(Intent intent) {
        mService.onStartCommand(intent, 0, 1);
        idle();
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    private String mediaId() {
        return mController.getMetadata().getDescription().getMediaId();
    }

    private Notification notification() {
        return shadowOf(mContext.getSystemService(NotificationManager.class)).getNotification(5);
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            labels.add(action.title.toString());
        }
        return labels;
    }

    private String shownTitle() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private Bitmap largeIcon() {
        return notification().getLargeIcon().getBitmap();
    }

    @Test
    public void startOpensSessionAndChannelWithoutNotification() {
        // The browser root id is fixed, and the channel exists right after onCreate, yet nothing
        // is posted before playback.
        assertEquals("Furets", mService.onGetRoot("pkg", 0, null).getRootId());
        NotificationManager manager = mContext.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("media_channel"));
        assertEquals(STATE_NONE, state());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void playsSoundPlaylistWithForegroundNotification() {
        sendPlaylist("10", "b", track("a", null, null), track("b", null, null),
                track("c", null, null));

        // Exactly two reports: buffering, then playing.
        assertEquals(Arrays.asList(STATE_BUFFERING, STATE_PLAYING), mStates);
        MediaMetadataCompat metadata = mController.getMetadata();
        assertEquals("b", mediaId());
        // The service adds the section and playlist ids to the metadata under its own keys.
        assertEquals("10", metadata.getString("__SECTION_ID__"));
        assertEquals("playlist-10", metadata.getString("__PLAYLIST_ID__"));
        // The duration comes from the shadow player's 60 s media info, reported once the track was
        // prepared.
        assertEquals(60000, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(3, mController.getQueue().size());
        // Queue ids are positions, so b, the second track, is item 1.
        assertEquals(1, mController.getPlaybackState().getActiveQueueItemId());
        // The posted notification is the same one the service runs in the foreground with.
        assertSame(notification(), shadowOf(mService).getLastForegroundNotification());
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), labels());
        assertEquals("Title b", shownTitle());
        assertEquals("Artist b", notification().extras.getCharSequence(Notification.EXTRA_TEXT)
                .toString());
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        // The deep link joins the app's scheme with the media id as section and
        // "__UNFORMATTED_ID__" as item.
        assertEquals("furets://#!section=b&item=item-b", open.getDataString());
    }

    @Test
    public void pausesAndResumesFromControllerNotificationAndCommands() {
        play("10", "a");
        mControls.pause();
        idle();
        assertEquals(STATE_PAUSED, state());
        // Only the middle button changes, from Pause to Play.
        assertEquals(Arrays.asList("Previous", "Play", "Next"), labels());
        mControls.play();
        idle();
        assertEquals(STATE_PLAYING, state());
        broadcast("com.obvizo.furets.pause");
        assertEquals(STATE_PAUSED, state());
        broadcast("com.obvizo.furets.play");
        assertEquals(STATE_PLAYING, state());
        // A media-button key event in a start command pauses just as the controller does.
        startCommand(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertEquals(STATE_PAUSED, state());
        // Playing the paused track's own id resumes it instead of buffering again, as
        // PlaybackManager.play does.
        mControls.playFromMediaId("a", null);
        idle();
        assertEquals(STATE_PLAYING, state());
        // The CMD_NAME extra of an ACTION_CMD intent selects the command.
        startCommand(new Intent("ACTION_CMD").putExtra("CMD_NAME", "CMD_PAUSE"));
        assertEquals(STATE_PAUSED, state());
        // Each resume went on with the prepared track instead of buffering it again.
        assertEquals(1, mStates.stream().filter(s -> s == STATE_BUFFERING).count());
    }

    @Test
    public void skipsBothWaysAndSeeks() {
        play("10", "a", "b");
        mControls.skipToNext();
        idle();
        assertEquals("b", mediaId());
        assertEquals("Title b", shownTitle());
        broadcast("com.obvizo.furets.prev");
        assertEquals("a", mediaId());
        broadcast("com.obvizo.furets.next");
        assertEquals("b", mediaId());
        mControls.seekTo(4000);
        idle();
        // Read after idling, once the seek has completed and been reported.
        assertEquals(4000, mController.getPlaybackState().getPosition());
    }

    @Test
    public void skipKeepsTheTrackAtEitherEndOfTheQueue() {
        // Worked case: at a, index 0, skip(-1) would give -1 and is refused. From b at index 1,
        // the second skipToNext would give 2, past the two tracks, so b stays and keeps playing.
        play("10", "a", "b");
        mControls.skipToPrevious();
        idle();
        assertEquals("a", mediaId());
        mControls.skipToNext();
        mControls.skipToNext();
        idle();
        assertEquals("b", mediaId());
        assertEquals(STATE_PLAYING, state());
    }

    @Test
    public void stopKeepsNotificationOutOfForegroundAndStopCommandRemovesIt() {
        play("10", "a", "b", "c");
        mControls.stop();
        idle();
        assertEquals(STATE_STOPPED, state());
        assertNotNull(notification());
        assertTrue(shadowOf(mService).isForegroundStopped());

        // Play after stop buffers the track again, since PlaybackManager released its player on
        // stop.
        mControls.play();
        idle();
        assertEquals(STATE_PLAYING, state());
        // The buttons still act once each after the stop.
        broadcast("com.obvizo.furets.next");
        assertEquals("b", mediaId());
        startCommand(new Intent("ACTION_CMD").putExtra("CMD_NAME", "CMD_STOP"));
        assertNull(notification());

        mControls.play();
        idle();
        mControls.stop();
        idle();
        mService.onDestroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent("com.obvizo.furets.play")));
    }

    @Test
    public void liveSectionShowsStopResetsOnPauseAndUpdatesMetadata() {
        play("20", "live");
        // A live section offers only play, play from URI and pause, so no skip or seek actions.
        assertEquals(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_URI
                | PlaybackStateCompat.ACTION_PAUSE, mController.getPlaybackState().getActions());
        // Its single button is labelled Pause but sends the stop action.
        assertEquals(Arrays.asList("Pause"), labels());
        assertEquals("com.obvizo.furets.stop",
                shadowOf(notification().actions[0].actionIntent).getSavedIntent().getAction());

        sendSectionAction("ACTION_UPDATE_LIVE_METADATA", "20", "Morning show");
        assertEquals("Morning show", shownTitle());
        // An update for another section is ignored, since PlaybackManager matches the section id
        // first.
        sendSectionAction("ACTION_UPDATE_LIVE_METADATA", "21", "Other section");
        assertEquals("Morning show", shownTitle());
        int changes = mMetadataChanges;
        // A request for the playing section reports the metadata once more, even though nothing
        // changed.
        sendSectionAction("ACTION_REQUEST_METADATA", "20", null);
        assertEquals(changes + 1, mMetadataChanges);

        mControls.pause();
        idle();
        // Pausing this live stream ends in NONE, the state PlaybackManager.reset leaves, not
        // PAUSED.
        assertEquals(STATE_NONE, state());
    }

    @Test
    public void liveStopButtonStopsWhenTheSectionKeepsItsBuffer() {
        // For section 21 the same stop button ends in STOPPED instead of the NONE that section
        // 20's pause gives.
        play("21", "live");
        broadcast("com.obvizo.furets.stop");
        assertEquals(STATE_STOPPED, state());
    }

    @Test
    public void unknownMediaIdAndUnplayableStreamsGiveErrors() {
        play("10", "a");
        // An id missing from the queue ends in ERROR, with the id in the message.
        mControls.playFromMediaId("missing", null);
        idle();
        assertEquals(STATE_ERROR, state());
        assertTrue(mController.getPlaybackState().getErrorMessage().toString().contains("missing"));

        // No media info is registered for this URI, so opening it fails, and the error names the
        // URI.
        sendPlaylist("10", "x", track("x", "http://streams.test/unknown.mp3", null));
        assertEquals(STATE_ERROR, state());
        assertTrue(mController.getPlaybackState().getErrorMessage().toString()
                .contains("unknown.mp3"));

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The error is scheduled 1000 ms into playback, so the track first reaches PLAYING and
        // fails only once the clock passes that offset.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://streams.test/cut.mp3"),
                failing);
        sendPlaylist("10", "y", track("y", "http://streams.test/cut.mp3", null));
        assertEquals(STATE_PLAYING, state());
        idleFor(2);
        assertEquals(STATE_ERROR, state());
    }

    @Test
    public void notificationGoesAwayAfterTheLastTrackEnds() {
        play("10", "a", "b");
        // 61 s passes the end of the 60 s first track, which moves on to b and keeps the
        // notification.
        idleFor(61);
        assertEquals("b", mediaId());
        assertNotNull(notification());
        // At b's end there is no next track, so playback stops and the notification is removed.
        idleFor(61);
        assertEquals(STATE_STOPPED, state());
        assertNull(notification());
    }

    @Test
    public void stopsItselfThirtySecondsAfterTheLastCommandUnlessPlaying() {
        play("10", "a");
        // The countdown runs from the last start command; while playing, 30 s pass without a
        // self-stop.
        startCommand(null);
        idleFor(30);
        assertFalse(shadowOf(mService).isStoppedBySelf());
        // After a pause, the countdown from the new command fires at exactly 30 s: not at 29, but
        // at 30.
        mControls.pause();
        startCommand(null);
        idleFor(29);
        assertFalse(shadowOf(mService).isStoppedBySelf());
        idleFor(1);
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void stopsItselfThirtySecondsAfterAPauseWithoutCommands() {
        play("10", "a");
        mControls.pause();
        // A pause alone, with no start command, also leads to a self-stop after 30 s.
        idleFor(30);
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void sectionWithNotificationPlayerDisabledPlaysWithoutNotification() {
        // Section 30 plays normally but never posts a notification or enters the foreground.
        play("30", "a");
        assertEquals(STATE_PLAYING, state());
        assertNull(notification());
        assertNull(shadowOf(mService).getLastForegroundNotification());
    }

    @Test
    public void largeIconIsTheFetchedArtElseTheTrackIconElseTheAppIcon() throws Exception {
        // A real PNG from the project's resources, so the fetch can decode it; the path is
        // relative to the directory the test runs in.
        String art = new File("src/main/res/drawable/ic_skip_next_white_24dp.png").toURI()
                .toString();
        // Three cases in order: art whose URL cannot be read, no art at all, and readable art.
        sendPlaylist("10", "none", track("none", null, "file:/nothing/here.png"),
                track("bare", null, null), track("art", null, art));
        // Art that cannot be fetched gives ic_audiotrack_white_24dp; no art at all gives the app's
        // icon below.
        assertTrue(largeIcon().sameAs(BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_audiotrack_white_24dp)));
        mControls.skipToNext();
        idle();
        assertTrue(largeIcon().sameAs(BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.icon)));
        mControls.skipToNext();
        // The fetch runs on AlbumArtCache's worker thread and caches on the main thread, so this
        // waits up to 100 × 20 ms = 2 s, idling the looper each time, until the bitmap is cached.
        for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage(art) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // The notification keeps its own copy of the art.
        assertTrue(AlbumArtCache.getInstance().getBigImage(art).sameAs(largeIcon()));
    }
}
