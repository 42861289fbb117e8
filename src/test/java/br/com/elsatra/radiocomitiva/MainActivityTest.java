/*
 * Runs MainActivity against RadioTestHost's local servers. Before each test the servers start, the
 * service is bound, the activity is launched from the package's launch intent, and the main looper
 * runs 300 ms so the browser can connect and attach its controller. Tests then act through views
 * and key events, and waitFor gives the session up to 15 s to reach the expected state.
 */
package br.com.elsatra.radiocomitiva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private MediaControllerCompat controller;

    @Before
    public void start() throws Exception {
        RadioTestHost.startStandIns();
        RadioTestHost.bindService();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RadioTestHost.runFor(300);
        controller = MediaControllerCompat.getMediaController(activity);
    }

    private void waitFor(int state) {
        // The state is read again on every poll; waitUntil returns false on timeout, which fails
        // the assertion.
        assertTrue(RadioTestHost.waitUntil(() -> RadioTestHost.state(controller) == state, 15000));
    }

    @Test
    public void startShowsThePlayerConnectedToTheService() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_player) instanceof ComitivaFragment);
        assertNotNull(controller);
    }

    @Test
    public void anEmptyStationListIsIgnored() {
        ComitivaFragment player = (ComitivaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_player);
        // An inner class needs its outer fragment, hence player.new; the test passes if the empty
        // list is handled without throwing.
        player.new RadioListCallback().onChildrenLoaded("RADIOS", new ArrayList<>());
    }

    /** A host that gives no service class: Robolectric builds it although the manifest lacks it. */
    public static class HostWithoutService extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // commitNow attaches the fragment before onCreate returns, so its start-up error shows
            // by the end of setup().
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_player, new ComitivaFragment()).commitNow();
        }
    }

    @Test
    public void hostWithoutServiceClassShowsTheErrorSnackbar() {
        AppCompatActivity host = Robolectric.buildActivity(HostWithoutService.class).setup().get();
        TextView message = host.findViewById(R.id.snackbar_text);
        // snackbar_text is the Material Snackbar's text view, so this checks the message shown
        // when no service class is given.
        assertEquals(host.getString(R.string.radio_player_erro_iniciar), message.getText().toString());
    }

    @Test
    public void playButtonPlaysPausesAndResumesShowingTheStreamTitle() {
        activity.findViewById(R.id.radio_play_pause).performClick();
        waitFor(PlaybackStateCompat.STATE_PLAYING);
        TextView title = activity.findViewById(R.id.radio_title);
        // " - " marks a stream title shown in the title view; the second wait needs a different
        // title, proving titles keep updating during playback.
        assertTrue(RadioTestHost.waitUntil(() -> title.getText().toString().contains(" - "), 10000));
        String first = title.getText().toString();
        assertTrue(RadioTestHost.waitUntil(() -> title.getText().toString().contains(" - ")
                && !title.getText().toString().equals(first), 10000));
        // While playing, the button's press pauses; the third press must resume from paused.
        activity.findViewById(R.id.radio_play_pause).performClick();
        waitFor(PlaybackStateCompat.STATE_PAUSED);
        activity.findViewById(R.id.radio_play_pause).performClick();
        waitFor(PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void mediaKeysReachTheSession() {
        // onKeyDown returning true means the activity handled the key rather than passing it on.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        waitFor(PlaybackStateCompat.STATE_PLAYING);
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        waitFor(PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void siteLinkOpensTheStationSite() {
        activity.findViewById(R.id.radio_site).performClick();
        // Robolectric records the intent instead of starting an activity, so its action and data
        // can be checked.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The site link must open exactly the principal_site string.
        assertEquals(activity.getString(R.string.principal_site), intent.getDataString());
    }
}
