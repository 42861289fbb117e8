package br.com.elsatra.megahertz.player;

import com.google.android.exoplayer2.c.a.b;
import com.google.android.exoplayer2.v;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Preparing and stopping are delegated to the supplied functions. The callbacks with empty bodies
 * do nothing.
 */
public final class PlaybackListener implements b.g {
    private final Function0<Unit> preparer;
    private final Function0<Unit> stopper;

    public final long f(v player) {
        return 7L;
    }

    public final void a(v player) {
    }

    public final void b(v player) {
        if (player != null) {
            player.a(false);
        }
    }

    public final void c(v player) {
    }

    public final void d(v player) {
        this.preparer.invoke();
    }

    /**
     * The stopper runs even when player is null. When a player is given, the stopper runs after
     * the player call.
     */
    public final void e(v player) {
        if (player != null) {
            player.c();
        }

        this.stopper.invoke();
    }

    public final void a(v player, int windowIndex) {
    }

    public final void a(v player, long position) {
    }

    public final void b(v player, int windowIndex) {
    }

    public PlaybackListener(Function0<Unit> preparer, Function0<Unit> stopper) {
        Intrinsics.checkParameterIsNotNull(preparer, "preparer");
        Intrinsics.checkParameterIsNotNull(stopper, "stop");

        this.preparer = preparer;
        this.stopper = stopper;
    }
}
