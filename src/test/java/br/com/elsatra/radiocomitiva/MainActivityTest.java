package br.com.elsatra.radiocomitiva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        RadioTestHost.startStandIns();
        RadioTestHost.bindService();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RadioTestHost.runFor(300);
    }

    @Test
    public void startShowsThePlayerConnectedToTheService() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_player) instanceof ComitivaFragment);
        assertNotNull(MediaControllerCompat.getMediaController(activity));
    }

    @Test
    public void playButtonPlaysPausesAndResumes() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        activity.findViewById(R.id.radio_play_pause).performClick();
        assertTrue(RadioTestHost.waitUntil(() -> RadioTestHost.state(controller) == PlaybackStateCompat.STATE_PLAYING, 15000));
        TextView title = activity.findViewById(R.id.radio_title);
        assertTrue(RadioTestHost.waitUntil(() -> title.getText().toString().contains(" - "), 10000));
        activity.findViewById(R.id.radio_play_pause).performClick();
        assertTrue(RadioTestHost.waitUntil(() -> RadioTestHost.state(controller) == PlaybackStateCompat.STATE_PAUSED, 5000));
    }
}
