package br.com.elsatra.megahertz.player;

import android.os.Bundle;

import br.com.elsatra.megahertz.model.Radio;
import br.com.elsatra.megahertz.player.source.MediaIds;

import com.google.android.exoplayer2.c.a.b;
import com.google.android.exoplayer2.i;
import com.google.android.exoplayer2.source.m;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Each request rebuilds the media source from the full radio list and then seeks by index.
 * getRadioList order must therefore match indexOf.
 */
public final class RadioMediaSessionCallback implements b.h {
    private final RadioCatalog radioCatalog;
    private final i exoPlayer;
    private final com.google.android.exoplayer2.upstream.f.a_2 dataSourceFactory;

    public void a(String id) {
        // A non-null id is also saved as the new default. An unknown id resolves to the first
        // radio.
        Radio radio = this.radioCatalog.getRadio(id);
        this.exoPlayer.a((m) MediaIds.buildMediaSource((List)this.radioCatalog.getRadioList(), this.dataSourceFactory));
        // Seeks to that radio's window at position 0.
        this.exoPlayer.a(this.radioCatalog.indexOf(radio.mediaId), 0L);
    }

    // Plays the radio named in an audio search, or the default radio otherwise
    public void a(String query, Bundle extras) {
        // Resolved through a null id, so it does not overwrite the stored default.
        String defaultMediaId = RadioCatalog.getDefaultRadio(this.radioCatalog).mediaId;
        this.exoPlayer.a((m) MediaIds.buildMediaSource((List)this.radioCatalog.getRadioList(), this.dataSourceFactory));
        String mediaId;
        // Only a non-blank query with the audio focus extra is treated as a search. Any other
        // request plays the default.
        if (query != null && !StringsKt.isBlank(query)
                && Intrinsics.areEqual(extras != null ? (Object) extras.getString("android.intent.extra.focus") : null, (Object) "vnd.android.cursor.item/audio")) {
            String title = extras.getString("android.intent.extra.title");
            // The lookup uses the title extra, not the query text, and matches by exact name. A
            // search never stores the played radio as the new default.
            mediaId = this.radioCatalog.findMediaId(title);
            if (mediaId == null || mediaId.length() == 0) {
                mediaId = defaultMediaId;
            }
        } else {
            mediaId = defaultMediaId;
        }

        this.exoPlayer.a(this.radioCatalog.indexOf(mediaId), 0L);
    }

    public RadioMediaSessionCallback(RadioCatalog radios, i exoPlayer, com.google.android.exoplayer2.upstream.f.a_2 dataSourceFactory) {
        Intrinsics.checkParameterIsNotNull(radios, "radios");
        Intrinsics.checkParameterIsNotNull(exoPlayer, "exoPlayer");
        Intrinsics.checkParameterIsNotNull(dataSourceFactory, "dataSourceFactory");

        this.radioCatalog = radios;
        this.exoPlayer = exoPlayer;
        this.dataSourceFactory = dataSourceFactory;
    }
}
