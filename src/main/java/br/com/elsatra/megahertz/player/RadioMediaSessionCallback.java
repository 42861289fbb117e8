/*
 * Answers media session requests to prepare or play, either by media id or by voice search. Each
 * request rebuilds the player's source from the whole radio list, then seeks to the chosen radio's
 * index and applies playWhenReady, relying on RadioCatalog's list order matching its map order.
 * Plain prepare, uri and custom commands are not handled here.
 */
package br.com.elsatra.megahertz.player;

import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.PlaybackStateCompat;

import br.com.elsatra.megahertz.model.Radio;
import br.com.elsatra.megahertz.player.source.MediaIds;

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RadioMediaSessionCallback implements MediaSessionConnector.PlaybackPreparer {
    private final RadioCatalog radioCatalog;
    private final ExoPlayer exoPlayer;
    private final com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;

    public void onPrepareFromMediaId(String id, boolean playWhenReady, Bundle extras) {
        // A non-null id is stored as the new default before it is resolved; an unknown or null id
        // resolves to a fallback radio, and that radio's own id is used for the seek.
        Radio radio = this.radioCatalog.getRadio(id);
        this.exoPlayer.prepare(MediaIds.buildMediaSource(this.radioCatalog.getRadioList(), this.dataSourceFactory));
        this.exoPlayer.seekTo(this.radioCatalog.indexOf(radio.mediaId), 0L);
        this.exoPlayer.setPlayWhenReady(playWhenReady);
    }

    // Plays the radio named in an audio search, or the default radio otherwise
    public void onPrepareFromSearch(String query, boolean playWhenReady, Bundle extras) {
        // Read before preparing, through getDefaultRadio, so a search never changes the stored
        // default.
        String defaultMediaId = RadioCatalog.getDefaultRadio(this.radioCatalog).mediaId;
        this.exoPlayer.prepare(MediaIds.buildMediaSource(this.radioCatalog.getRadioList(), this.dataSourceFactory));
        String mediaId;
        // The search is honoured only when query is non-blank and the focus extra marks an audio
        // item; the station is then looked up by the title extra, not by the query text.
        if (query != null && !StringsKt.isBlank(query)
                && Intrinsics.areEqual(extras != null ? (Object) extras.getString("android.intent.extra.focus") : null, (Object) "vnd.android.cursor.item/audio")) {
            String title = extras.getString("android.intent.extra.title");
            mediaId = this.radioCatalog.findMediaId(title);
            // For example, a title that matches no radio name makes findMediaId return null, and
            // the default radio plays instead.
            if (mediaId == null || mediaId.length() == 0) {
                mediaId = defaultMediaId;
            }
        } else {
            mediaId = defaultMediaId;
        }

        this.exoPlayer.seekTo(this.radioCatalog.indexOf(mediaId), 0L);
        this.exoPlayer.setPlayWhenReady(playWhenReady);
    }

    /**
     * Advertises only the media id and search forms, which the two methods above serve; prepare
     * from uri is not included.
     */
    public long getSupportedPrepareActions() {
        return PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
    }

    // Playing without an id goes through PlaybackListener, and uris are not offered.
    public void onPrepare(boolean playWhenReady) {
    }

    public void onPrepareFromUri(Uri uri, boolean playWhenReady, Bundle extras) {
    }

    /**
     * Returning false reports every custom command as unhandled.
     */
    public boolean onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
        return false;
    }

    public RadioMediaSessionCallback(RadioCatalog radios, ExoPlayer exoPlayer, com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory) {
        Intrinsics.checkParameterIsNotNull(radios, "radios");
        Intrinsics.checkParameterIsNotNull(exoPlayer, "exoPlayer");
        Intrinsics.checkParameterIsNotNull(dataSourceFactory, "dataSourceFactory");

        this.radioCatalog = radios;
        this.exoPlayer = exoPlayer;
        this.dataSourceFactory = dataSourceFactory;
    }
}
