/*
 * Opens RadioActivitySettings under Robolectric and checks its preference screen. The first test
 * reaches the screen through MainActivity's menu. It checks the title, up navigation, the
 * analytics screen name, the link intents and the headphone switch. The second test passes a
 * Contact extra and checks which link entries are visible. prefs finds the
 * PreferenceFragmentCompat in the R.id.settings container after open has taken the activity
 * through setup.
 */
package br.com.elsatra.radiocomitiva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import br.com.elsatra.megahertz.model.Contact;
import br.com.elsatra.megahertz.view.activity.RadioActivitySettings;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static RadioActivitySettings open(Intent intent) {
        // setup takes the activity through create, start, resume and visible, so the fragment is
        // attached before prefs looks it up.
        return Robolectric.buildActivity(RadioActivitySettings.class, intent).setup().get();
    }

    private static PreferenceFragmentCompat prefs(RadioActivitySettings screen) {
        // The cast assumes the container holds the preference fragment.
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void menuOpensSettingsWithTheLinksAndUpCloses() {
        // The Service is bound before MainActivity is built, the same way ServiceTest does it; the
        // returned controller is not kept.
        RadioTestHost.bindService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_configuracao);
        // The intent MainActivity started is taken from its shadow and used to build the settings
        // screen, so the screen gets whatever extras that intent carries.
        RadioActivitySettings screen = open(shadowOf(main).getNextStartedActivity());
        PreferenceFragmentCompat preferences = prefs(screen);

        assertEquals(main.getString(R.string.radio_configuracao_title), screen.getSupportActionBar().getTitle());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Configuração", FirebaseAnalytics.getInstance(screen).getCurrentScreenName());

        // Each link entry opens through the intent attached to its preference, built from string
        // resources.
        Intent site = preferences.findPreference("site").getIntent();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(main.getString(R.string.configuracao_site), site.getDataString());
        Intent share = preferences.findPreference("compartilhe").getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.configuracao_nome_compartilhar), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.configuracao_mensagem_compartilhar), share.getStringExtra(Intent.EXTRA_TEXT));
        String email = main.getString(R.string.configuracao_contato);
        Intent contato = preferences.findPreference("contato").getIntent();
        assertEquals(Intent.ACTION_SENDTO, contato.getAction());
        // The contact entry opens a mailto: address and shows the same address as its summary.
        assertEquals("mailto:" + email, contato.getDataString());
        assertEquals(email, preferences.findPreference("contato").getSummary());

        // The two reads use opposite defaults, so both pass only if the key is really stored: true
        // before the click, false after it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("pref_fone_ouvido", false));
        preferences.findPreference("pref_fone_ouvido").performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("pref_fone_ouvido", true));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void missingLinksAndLastFmOffAreHidden() {
        // With this Contact, three entries must be hidden and the other four shown.
        Contact contact = new Contact("https://s", "a@b", null, "https://g", "m", "n", false, null);
        PreferenceFragmentCompat preferences = prefs(open(new Intent().putExtra("contact", contact)));
        for (String key : new String[] {"facebook", "privacypolicy", "lastfm"}) {
            // The key is the failure message, so a failing check names the entry.
            assertFalse(key, preferences.findPreference(key).isVisible());
        }
        for (String key : new String[] {"site", "avalie", "compartilhe", "contato"}) {
            assertTrue(key, preferences.findPreference(key).isVisible());
        }
    }
}
