package br.com.elsatra.megahertz.player.extensions;

import android.support.v4.media.MediaMetadataCompat;

public final class MediaIds {

    /** The media id of the radio the metadata describes. */
    public static String from(MediaMetadataCompat metadata) {
        return metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }
}
