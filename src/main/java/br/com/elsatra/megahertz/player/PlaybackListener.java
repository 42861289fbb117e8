/*
 * Handles transport commands for the player. Play and stop are passed on to the preparer and
 * stopper functions given at construction. Pause keeps the player prepared and only clears
 * play-when-ready, while fast forward, rewind, seek, shuffle and repeat are ignored.
 */
package br.com.elsatra.megahertz.player;

import com.google.android.exoplayer2.Player;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PlaybackListener {
    private final Function0<Unit> preparer;
    private final Function0<Unit> stopper;

    public final long getSupportedPlaybackActions(Player player) {
        return 7L;
    }

    public final void onFastForward(Player player) {
    }

    /**
     * Unlike onStop, this leaves the player prepared and runs no callback; a null player is
     * ignored.
     */
    public final void onPause(Player player) {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public final void onRewind(Player player) {
    }

    /**
     * Play ignores the given player and leaves everything to the preparer function.
     */
    public final void onPlay(Player player) {
        this.preparer.invoke();
    }

    /**
     * The player is stopped before stopper runs, and stopper runs even when player is null.
     */
    public final void onStop(Player player) {
        if (player != null) {
            player.stop();
        }

        this.stopper.invoke();
    }

    public final void onSetShuffleMode(Player player, int shuffleMode) {
    }

    public final void onSeekTo(Player player, long position) {
    }

    public final void onSetRepeatMode(Player player, int repeatMode) {
    }

    public PlaybackListener(Function0<Unit> preparer, Function0<Unit> stopper) {
        Intrinsics.checkParameterIsNotNull(preparer, "preparer");
        Intrinsics.checkParameterIsNotNull(stopper, "stop");

        this.preparer = preparer;
        this.stopper = stopper;
    }
}
