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
            station = new IcyStationServer(0, 3000, Arrays.asList("Artista Um - Canção", "Banda Dois - Outra")).start();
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

    /** The Service's browser, connected as a client app would connect it. */
    static MediaBrowserCompat connect() {
        MediaBrowserCompat browser = new MediaBrowserCompat(RuntimeEnvironment.getApplication(),
                new ComponentName(RuntimeEnvironment.getApplication(), Service.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        runFor(100);
        return browser;
    }

    static MediaControllerCompat controller(MediaBrowserCompat browser) {
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), browser.getSessionToken());
    }

    /** Lets real time pass for the loading threads, and the same time for the main looper. */
    static void runFor(long millis) {
        runFor(millis, 20);
    }

    /** Each 20 ms of real time moves the clock of the main looper and the player by step ms. */
    static void runFor(long millis, long step) {
        for (long passed = 0; passed < millis; passed += step) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        return waitUntil(condition, timeoutMillis, 20);
    }

    static boolean waitUntil(BooleanSupplier condition, long timeoutMillis, long step) {
        for (long passed = 0; passed < timeoutMillis; passed += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            runFor(100, step);
        }
        return condition.getAsBoolean();
    }

    static int state(MediaControllerCompat controller) {
        return controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
    }
}
