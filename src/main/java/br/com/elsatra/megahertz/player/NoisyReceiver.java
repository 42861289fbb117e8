/*
 * Pauses the media session when Android reports that audio is becoming noisy, for example when
 * headphones are disconnected, unless the "pref_fone_ouvido" preference is off. It holds its own
 * MediaControllerCompat built from the session token and exposes intentFilter and registered so
 * its owner can register it. unregister does nothing once registered is false.
 */
package br.com.elsatra.megahertz.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

final class NoisyReceiver extends BroadcastReceiver {
        final IntentFilter intentFilter;
        /**
         * Never set to true here: the code that registers the receiver with intentFilter must set
         * it, or unregister will skip unregistering.
         */
        boolean registered;
        final Context context;
        private final MediaControllerCompat controller;

        public NoisyReceiver(Context context, MediaSessionCompat.Token sessionToken) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(sessionToken, "sessionToken");

            this.context = context;
            this.intentFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
            this.controller = new MediaControllerCompat(this.context, sessionToken);
        }

        /**
         * The flag is cleared in finally, so even when the system reports that the receiver was
         * not registered, the next call returns at once.
         */
        public final void unregister() {
            if (this.registered) {
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException ignored) {
                    // the receiver was not registered
                } finally {
                    this.registered = false;
                }

            }
        }

        public final void onReceive(Context context, Intent intent) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(intent, "intent");

            if (Intrinsics.areEqual(intent.getAction(), "android.media.AUDIO_BECOMING_NOISY")) {
                // The preference defaults to true, so playback pauses when the key has never been
                // saved.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_fone_ouvido", true)) {
                    this.controller.getTransportControls().pause();
                }
            }

        }
    }
