package br.com.elsatra.radiocomitiva;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.media.MediaBrowserServiceCompat;

import br.com.elsatra.stubs.IcyStationServer;
import br.com.elsatra.stubs.LastFmServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part under Robolectric: the station and Last.fm stand-ins on this machine, the app's
 * real Service bound where Android would bind it, and time that passes for the player's threads.
 */
final class RadioTestHost {
    static IcyStationServer station;
    static LastFmServer lastFm;

    /** Starts the stand-ins once and points the app's settings at them. */
    static void startStandIns() throws Exception {
        if (station == null) {
            station = new IcyStationServer(0, 1500, Arrays.asList("Artista Um - Canção", "Banda Dois - Outra")).start();
            lastFm = new LastFmServer(0, Arrays.asList("Artista Um")).start();
        }
        System.setProperty("ip_comitiva_su", station.getUrl());
        System.setProperty("lastfm.url", lastFm.getUrl());
        System.setProperty("lastfm.key", "test");
    }

    static ServiceController<Service> bindService() {
        ServiceController<Service> controller = Robolectric.buildService(Service.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), Service.class),
                controller.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        runFor(100);
        return controller;
    }

    /** A media controller connected to the Service through a MediaBrowserCompat, as a client app would. */
    static MediaControllerCompat connect() {
        MediaBrowserCompat browser = new MediaBrowserCompat(RuntimeEnvironment.getApplication(),
                new ComponentName(RuntimeEnvironment.getApplication(), Service.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        runFor(100);
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), browser.getSessionToken());
    }

    /** Lets real time pass for the loading threads and the same time for the main looper. */
    static void runFor(long millis) {
        for (long passed = 0; passed < millis; passed += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        for (long passed = 0; passed < timeoutMillis; passed += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            runFor(100);
        }
        return condition.getAsBoolean();
    }

    static int state(MediaControllerCompat controller) {
        return controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
    }
}
