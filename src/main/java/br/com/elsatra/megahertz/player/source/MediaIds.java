package br.com.elsatra.megahertz.player.source;

import br.com.elsatra.megahertz.model.Radio;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;

/**
 * One window per radio, in list order, each tagged with its Radio so that the window index read
 * back from the player gives the radio.
 */
public final class MediaIds {

    public static ConcatenatingMediaSource buildMediaSource(List<Radio> radios, DataSource.Factory dataSourceFactory) {
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        MediaSource[] sources = new MediaSource[radios.size()];
        for (int index = 0; index < sources.length; index++) {
            Radio radio = radios.get(index);
            sources[index] = factory.createMediaSource(new MediaItem.Builder()
                    .setMediaId(radio.mediaId)
                    .setUri(radio.streaming)
                    .setTag(radio)
                    .build());
        }
        return new ConcatenatingMediaSource(sources);
    }
}
