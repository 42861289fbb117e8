package br.com.elsatra.megahertz.player.extensions;

import android.support.v4.media.session.PlaybackStateCompat;

public final class PlaybackStates {

    /** True while the stream plays or buffers, the states that a pause acts on. */
    public static boolean from(PlaybackStateCompat state) {
        return state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING;
    }
}
