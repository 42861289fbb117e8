/*
 * Draws one station from the media session. getLayoutId names the layout whose views initViews
 * looks up, the play/pause button calls the inherited syncPlayback, and the two overridden
 * callbacks keep the label, title, subtitle and artwork in step with the session's playback state
 * and metadata.
 */
package br.com.elsatra.megahertz.view.player;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.elsatra.megahertz.R;
import br.com.elsatra.megahertz.player.extensions.PlaybackStates;

/**
 * Player screen: the station's artwork, title and subtitle, a play/pause button and a link to the
 * station's site. Subclasses give the default station and the site address.
 */
public abstract class RadioFragment extends BasePlayerFragment {

    private Button playPauseButton;

    private TextView titleView;

    private TextView subtitleView;

    private ImageView artworkView;

    public abstract String getSiteUrl();

    @Override
    protected int getLayoutId() {
        return R.layout.radio_fragment_player;
    }

    @Override
    protected void initViews(View view) {
        // All four ids must exist in radio_fragment_player, or the later setText and listener
        // calls fail.
        playPauseButton = view.findViewById(R.id.radio_play_pause);
        titleView = view.findViewById(R.id.radio_title);
        subtitleView = view.findViewById(R.id.radio_subtitle);
        artworkView = view.findViewById(R.id.radio_artwork);

        playPauseButton.setOnClickListener(button -> syncPlayback());
        // getSiteUrl is read again on every click and opened as a VIEW intent, so the system picks
        // the handling app.
        view.findViewById(R.id.radio_site).setOnClickListener(link ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getSiteUrl()))));
    }

    // Both callbacks may get null before the session has a state or metadata.
    @Override
    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
        // The label names the action a press would take: pause while playing or buffering, play
        // otherwise, including for a null, stopped or error state.
        playPauseButton.setText(state != null && PlaybackStates.from(state)
                ? R.string.radio_notificacao_acao_pause : R.string.radio_notificacao_acao_play);
    }

    @Override
    protected void onMetadataChanged(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }
        // A missing key gives null, which empties the text or clears the image instead of leaving
        // the previous station's values.
        titleView.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        subtitleView.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        artworkView.setImageBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
    }
}
