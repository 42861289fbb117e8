/*
 * Base player fragment that connects to a media browser service, passes its playback state and
 * metadata to subclass hooks, and pauses, resumes or starts the chosen station. onViewCreated asks
 * the hosting activity, which must implement ServiceClassProvider, for the service class and
 * builds the MediaBrowserCompat. onStart connects it, and onStop unregisters the controller
 * callback and disconnects. When the connection is made, ConnectionCallback creates the controller
 * and transport controls, pushes the current state to subclasses and subscribes to the browser
 * root, so that RadioListCallback rebuilds the radio list. syncPlayback reads the saved
 * "radio_default" station to decide what to send.
 */
package br.com.elsatra.megahertz.view.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.com.elsatra.megahertz.R;
import br.com.elsatra.megahertz.model.Radio;
import br.com.elsatra.megahertz.player.extensions.MediaIds;
import br.com.elsatra.megahertz.player.extensions.PlaybackStates;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePlayerFragment extends Fragment implements KeyEvent.Callback {

    private static final String TAG = "b";

    /**
     * The hosting activity implements this to name the service that onViewCreated binds to.
     * Without it no browser is created and the controls stay null.
     */
    public interface ServiceClassProvider {

        Class<?> getServiceClass();
    }

    public interface RadioListListener {
    }

    private final RadioListCallback browserCallback = new RadioListCallback();

    /**
     * Cleared and refilled on each onChildrenLoaded call, so it always holds the latest children
     * of the root.
     */
    private final List<Radio> radios = new ArrayList<>();

    private MediaBrowserCompat mediaBrowser;

    /**
     * Null until onConnected succeeds and null again after a suspension; syncPlayback does nothing
     * while it is null.
     */
    MediaControllerCompat.TransportControls transportControls;

    private MediaControllerCompat mediaController;

    PlaybackStateCompat playbackState;

    private MediaMetadataCompat mediaMetadata;

    private ServiceClassProvider serviceProvider;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses choose the layout through getLayoutId. attachToRoot is false because the
        // fragment manager adds the view itself.
        return inflater
                .inflate(getLayoutId(), container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews runs before the provider check, so subclass views are bound even when the host
        // cannot supply a service.
        initViews(view);

        Activity activity = getActivity();

        if (activity instanceof ServiceClassProvider) {
            serviceProvider = (ServiceClassProvider) activity;
        } else {
            // Without a provider, mediaBrowser stays null, so onStart and onStop skip it and the
            // user sees an error snackbar.
            Snackbar.make(view, R.string.radio_player_erro_iniciar, Snackbar.LENGTH_LONG).show();
            return;
        }

        Class<?> serviceClass = serviceProvider.getServiceClass();

        mediaBrowser = new MediaBrowserCompat(
                getActivity(),
                new ComponentName(getActivity(), serviceClass),
                new ConnectionCallback(), null);
    }

    @Override
    public final void onStart() {
        super.onStart();

        if (mediaBrowser != null) {
            mediaBrowser.connect();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        // The callback is removed before disconnecting so that no state updates reach the fragment
        // while it is stopped.
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
        }

        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the stop, play/pause, play and pause keys go to the session, and only once a
        // controller exists. Returning false for all other keys lets the activity handle them its
        // default way.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                if (mediaController == null) {
                    return false;
                }
                mediaController.dispatchMediaButtonEvent(event);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

    protected abstract String getDefaultStation();

    protected abstract void onPlaybackStateChanged(PlaybackStateCompat state);

    protected abstract void onMetadataChanged(MediaMetadataCompat metadata);

    /**
     * If the session is buffering, playing or paused on the saved station, it either pauses or
     * resumes. For example, state STOPPED, or metadata for another station, leads to
     * playFromMediaId with the saved id.
     */
    final void syncPlayback() {
        if (transportControls == null ||
                playbackState == null ||
                mediaController == null) {
            return;
        }

        SharedPreferences settings = getSettings();
        String selectedMediaId = getDefaultStation();

        // A stored "radio_default" value wins; getDefaultStation is only the fallback when nothing
        // has been saved.
        if (settings != null) {
            selectedMediaId = getSettings()
                    .getString("radio_default", getDefaultStation());
        }

        // buffering, playing or paused
        if ((playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING || playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) &&
                mediaController.getMetadata() != null &&
                selectedMediaId.equals(MediaIds.from(mediaController.getMetadata()))) {

            if (PlaybackStates.from(playbackState)) {
                transportControls.pause();
            } else {
                // play action available, or play/pause while paused
                if ((playbackState.getActions() & PlaybackStateCompat.ACTION_PLAY) != 0L
                        || ((playbackState.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L
                        && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED)) {
                    transportControls.play();
                }
            }

        } else {
            transportControls.playFromMediaId(selectedMediaId, null);
        }
    }

    /**
     * Opens the app-private "megahertz" preferences, where the chosen station is kept under
     * "radio_default".
     */
    private SharedPreferences getSettings() {
        return getContext()
                .getSharedPreferences("megahertz", Context.MODE_PRIVATE);
    }

    public final class RadioListCallback extends MediaBrowserCompat.SubscriptionCallback {

        @Override
        public final void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> mediaItems) {
            // Clearing first keeps duplicates out when the service sends the children again.
            radios.clear();

            for (MediaBrowserCompat.MediaItem item : mediaItems) {
                radios.add(new Radio(item.getDescription().getMediaId(), item.getDescription().getTitle().toString(), item.getDescription().getSubtitle().toString(),
                        item.getDescription().getIconBitmap(), item.getDescription().getIconUri(), item.getDescription().getMediaId()));
            }

            String selectedMediaId = getDefaultStation();
            SharedPreferences settings = getSettings();

            if (settings != null) {
                selectedMediaId = getSettings()
                        .getString("radio_default", getDefaultStation());
            }

            Radio selectedMusic = null;

            if (selectedMediaId != null) {
                for (Radio music : radios) {
                    if (music.mediaId.equals(selectedMediaId)) {
                        selectedMusic = music;
                        break;
                    }
                }
            }

            // An empty list returns before the fallback, so radios.get(0) is never reached with no
            // items.
            if (radios.isEmpty()) {
                return;
            }

            if (selectedMusic == null) {
                selectedMusic = radios.get(0);
            }

            Activity activity = getActivity();

            if (activity instanceof RadioListListener) {
                List<Radio> listOfMusic = radios;
            }
        }
    }

    private final class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {

        @Override
        public final void onConnected() {

            try {
                // Any RuntimeException raised here is swallowed, so the hooks below can receive
                // null state and metadata.
                mediaController = new MediaControllerCompat(getActivity(), mediaBrowser.getSessionToken());
                transportControls = mediaController.getTransportControls();

                mediaController.registerCallback(controllerCallback);

                MediaControllerCompat.setMediaController(getActivity(), mediaController);

                playbackState = mediaController.getPlaybackState();
                mediaMetadata = mediaController.getMetadata();

            } catch (RuntimeException e) {
            }

            // Subclasses get the current state as soon as the connection is made, rather than
            // waiting for the first change.
            onPlaybackStateChanged(playbackState);
            onMetadataChanged(mediaMetadata);

            // Subscribe to the children of the browser's root
            MediaBrowserCompat browser = mediaBrowser;
            String rootId = mediaBrowser.getRoot();
            RadioListCallback callback = browserCallback;

            // Subscribing needs a non-empty root id from the service; an empty one throws here.
            if (TextUtils.isEmpty(rootId)) {
                throw new IllegalArgumentException("parentId is empty");
            }
            if (callback == null) {
                throw new IllegalArgumentException("callback is null");
            }

            browser.subscribe(rootId, callback);
        }

        @Override
        public final void onConnectionSuspended() {
            // Drops the controller and the transport controls, so syncPlayback and key handling do
            // nothing until the next onConnected.
            mediaController.unregisterCallback(controllerCallback);
            transportControls = null;
            mediaController = null;
            MediaControllerCompat.setMediaController(getActivity(), null);
        }

        @Override
        public final void onConnectionFailed() {
        }
    }

    private MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {

                @Override
                public final void onPlaybackStateChanged(PlaybackStateCompat state) {
                    // Null states are ignored, so playbackState keeps its last value and
                    // subclasses never get null through this path.
                    if (state == null) {
                        return;
                    }

                    playbackState = state;
                    BasePlayerFragment.this.onPlaybackStateChanged(state);
                }

                @Override
                public final void onMetadataChanged(MediaMetadataCompat metadata) {
                    BasePlayerFragment.this.onMetadataChanged(metadata);
                }
            };
}
