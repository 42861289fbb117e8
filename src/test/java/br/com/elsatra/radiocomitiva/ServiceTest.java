/*
 * Runs the app's media Service end to end under Robolectric. Before each test, a new Service is
 * bound, a MediaBrowserCompat connects to it, and a MediaControllerCompat is built from the
 * browser's session token. Each test then acts through transport controls, broadcasts or lifecycle
 * calls, while RadioTestHost lets real time and main-looper time pass. Assertions read back
 * playback state, metadata, the queue, the stored default station, the wake lock, the foreground
 * notification and the player threads. startStandIns runs before every test and resets the station
 * address property, so a test that changes it does not affect the next one.
 */
package br.com.elsatra.radiocomitiva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.preference.PreferenceManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The same application object that RadioTestHost binds and connects through.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<Service> service;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;

    @Before
    public void start() throws Exception {
        // The servers start only on the first call in the JVM; later calls only reset the system
        // properties.
        RadioTestHost.startStandIns();
        bind();
    }

    /**
     * The order matters: connect relies on the bind mapping that bindService registers for the
     * Service component. Calling this again replaces all three fields without destroying the
     * earlier Service.
     */
    private void bind() {
        service = RadioTestHost.bindService();
        browser = RadioTestHost.connect();
        controller = RadioTestHost.controller(browser);
    }

    private void playStation() {
        controller.getTransportControls().playFromMediaId("ip_comitiva_su", null);
        // Polls for up to 15 s, each poll letting 100 ms of real and looper time pass; this needs
        // the station server to answer.
        assertTrue(RadioTestHost.waitUntil(() -> RadioTestHost.state(controller) == PlaybackStateCompat.STATE_PLAYING, 15000));
    }

    private static long playbackThreads() {
        // Counts matching threads across the whole JVM, so players from earlier tests may be
        // included. For that reason callers compare before and after rather than against a fixed
        // number.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("ExoPlayer:Playback")).count();
    }

    private String storedStation() {
        // Returns null when the Service has not stored a default station.
        return context.getSharedPreferences("megahertz", Context.MODE_PRIVATE).getString("radio_default", null);
    }

    @Test
    public void rootListsTheStationAsPlayable() {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        // Children are delivered on the main looper, so the list stays empty until runFor below
        // lets the looper run.
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
            }
        });
        RadioTestHost.runFor(200);
        assertEquals("RADIOS", browser.getRoot());
        assertEquals(1, children.size());
        assertEquals("ip_comitiva_su", children.get(0).getMediaId());
        assertEquals("Estação Aurora", children.get(0).getDescription().getTitle().toString());
        assertTrue(children.get(0).isPlayable());
    }

    @Test
    public void playFromMediaIdPlaysStoresNotifiesAndQueues() {
        // Records each metadata title in the order the controller hears it.
        List<String> titles = new ArrayList<>();
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                titles.add(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            }
        });
        playStation();
        assertEquals("ip_comitiva_su", storedStation());
        // Playing holds the wake lock, and the Service runs in the foreground with this exact
        // notification id and channel.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(45881, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("br.com.elsatra.megahertz.RADIO_PLAYER", notification.getChannelId());
        assertEquals("Pausar", notification.actions[0].title.toString());
        assertEquals("Estação Aurora", controller.getQueue().get(0).getDescription().getTitle().toString());
        // Waits until the latest title is an "artist - song" line from the station.
        assertTrue(RadioTestHost.waitUntil(() -> titles.get(titles.size() - 1).contains(" - "), 5000));
        int buffering = titles.indexOf("Carregando…");
        // "Carregando…" must appear, and the entry before it must not yet be a station line. If it
        // is at index 0, the check reads index 0 itself, which has no " - " and passes. A missing
        // entry gives -1 and fails before any get.
        assertTrue(buffering >= 0 && !titles.get(buffering - 1 < 0 ? 0 : buffering - 1).contains(" - "));
        assertEquals("Estação Aurora",
                controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
    }

    @Test
    public void artistPictureBecomesTheAlbumArt() {
        // The station changes title every 3000 ms over two titles, so a 6 s cycle fits in each 10
        // s wait. Only "Artista Um" is known to the Last.fm server, so only that title should get
        // art wider than 96.
        playStation();
        assertTrue(RadioTestHost.waitUntil(() -> {
            MediaMetadataCompat metadata = controller.getMetadata();
            return metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE).startsWith("Artista Um")
                    && metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth() != 96;
        }, 10000));
        // An artist the stand-in doesn't know keeps the station logo.
        assertTrue(RadioTestHost.waitUntil(() -> {
            MediaMetadataCompat metadata = controller.getMetadata();
            return metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE).startsWith("Banda Dois")
                    && metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth() == 96;
        }, 10000));
    }

    @Test
    public void searchPlaysTheNamedStationWithoutStoringIt() {
        Bundle extras = new Bundle();
        // The audio-entry focus plus a title names the station, so the search text itself does not
        // need to match it.
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE);
        extras.putString(MediaStore.EXTRA_MEDIA_TITLE, "Estação Aurora");
        controller.getTransportControls().playFromSearch("aurora", extras);
        assertTrue(RadioTestHost.waitUntil(() -> RadioTestHost.state(controller) == PlaybackStateCompat.STATE_PLAYING, 15000));
        assertEquals(null, storedStation());
    }

    @Test
    public void stopEndsPlaybackReleasesTheLocksAndStopsTheService() {
        playStation();
        controller.getTransportControls().stop();
        RadioTestHost.runFor(500);
        assertNotEquals(PlaybackStateCompat.STATE_PLAYING, RadioTestHost.state(controller));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The count is taken before destroy, because the player thread is expected to end there
        // and not at stop. The wait then expects exactly one fewer thread.
        long players = playbackThreads();
        service.destroy();
        assertTrue(RadioTestHost.waitUntil(() -> playbackThreads() == players - 1, 3000));
    }

    @Test
    public void swipingTheTaskAwayStopsEverything() {
        playStation();
        // Called directly, as the system would when the task is removed. The same checks as for
        // stop follow.
        service.get().onTaskRemoved(new Intent());
        RadioTestHost.runFor(500);
        assertNotEquals(PlaybackStateCompat.STATE_PLAYING, RadioTestHost.state(controller));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void unreachableStreamGivesTheConnectionErrorCode() throws Exception {
        // The port was free a moment ago and is closed again before use, so connecting to it is
        // expected to be refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ip_comitiva_su", "http://127.0.0.1:" + closed.getLocalPort() + "/app");
        }
        // A fresh Service, browser and controller are bound after the address changed.
        bind();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The real network info is saved before being cleared, so it can be restored for the
        // second half.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.getTransportControls().playFromMediaId("ip_comitiva_su", null);
        // With step 1000, each 100 ms poll sleeps 20 ms and advances the looper by 1000 ms, so 600
        // polls allow up to 600 s of looper time in about 12 s of sleeping.
        assertTrue(RadioTestHost.waitUntil(() -> RadioTestHost.state(controller) == PlaybackStateCompat.STATE_ERROR, 60000, 1000));
        assertEquals(100, controller.getPlaybackState().getErrorCode());
        assertEquals(context.getString(R.string.radio_service_sem_conexao), controller.getPlaybackState().getErrorMessage().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.getTransportControls().playFromMediaId("ip_comitiva_su", null);
        // With the network back but the port still refused, a different error code and the general
        // error message are expected.
        assertTrue(RadioTestHost.waitUntil(() -> controller.getPlaybackState().getErrorCode() == 101, 60000, 1000));
        assertEquals(context.getString(R.string.radio_service_erro), controller.getPlaybackState().getErrorMessage().toString());
    }

    @Test
    public void fetchedRemoteConfigReplacesTheStationAddress() {
        // nanoTime makes the address unique, so it cannot match a value left over from the default
        // or from an earlier test.
        String fetched = "http://127.0.0.1:8/app-" + System.nanoTime();
        System.setProperty("ip_comitiva_su", fetched);
        ComitivaRadioSource source = new ComitivaRadioSource(context);
        // Right after construction the source does not list the new address; it does only after
        // 100 ms of real and looper time, so the change arrives asynchronously.
        assertNotEquals(fetched, source.getRadioList().get(0).streaming);
        RadioTestHost.runFor(100);
        assertEquals(fetched, source.getRadioList().get(0).streaming);
    }

    @Test
    public void headphonesUnpluggedPauseUnlessTheSettingIsOff() {
        playStation();
        // commit writes the setting synchronously, so it is in place before the broadcast is
        // handled.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_fone_ouvido", false).commit();
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        RadioTestHost.runFor(300);
        // With the setting off, the noisy broadcast must leave playback running after 300 ms.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, RadioTestHost.state(controller));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_fone_ouvido", true).commit();
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(RadioTestHost.waitUntil(() -> RadioTestHost.state(controller) == PlaybackStateCompat.STATE_PAUSED, 3000));
    }
}
