/*
 * Shows a settings screen whose entries open links, share text or compose mail, using a Contact
 * passed in the launching intent's "contact" extra. onCreate adds SettingsFragment only on a fresh
 * start and passes it the intent extras as arguments. onCreatePreferences then inflates the
 * preference XML, picks the screen named by rootKey and attaches an intent to each entry from the
 * Contact fields. Entries whose value is null or switched off are hidden, so the user never sees
 * an entry that does nothing. The up arrow in the action bar closes the activity.
 */
package br.com.elsatra.megahertz.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

import br.com.elsatra.megahertz.R;
import br.com.elsatra.megahertz.model.Contact;

import com.google.firebase.analytics.FirebaseAnalytics;

public class RadioActivitySettings extends androidx.appcompat.app.AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_activity_configuracao);

        getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
        getSupportActionBar()
                .setTitle(R.string.radio_configuracao_title);

        // On recreation the fragment manager restores the existing fragment, so adding it only
        // when there is no saved state keeps a second copy out of R.id.settings.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            RadioActivitySettings.SettingsFragment fragment =
                    SettingsFragment.newInstance(extras);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.settings, fragment)
                    .commit();
        }

        // Logs this screen under a fixed screen name each time onCreate runs, including after
        // recreation.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics
                .getInstance(this);

        firebaseAnalytics.setCurrentScreen(this, "Configuração", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled above ends up here and finishes the activity rather than navigating
        // to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static final class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * The bundle is stored as fragment arguments so it survives recreation, and
         * onCreatePreferences reads it back through getArguments.
         */
        public static RadioActivitySettings.SettingsFragment newInstance(Bundle bundle) {
            RadioActivitySettings.SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            int xmlId = R.xml.radio_preferences;
            // inflateFromResource needs the preference manager that PreferenceFragmentCompat sets
            // up in its own onCreate, so a call made before that fails here.
            if (getPreferenceManager() == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            }
            PreferenceScreen inflatedScreen = getPreferenceManager().inflateFromResource(getPreferenceManager().getContext(), xmlId, null);
            Preference rootPreference = inflatedScreen;
            // A null rootKey shows the whole inflated screen. Otherwise the key must name a nested
            // PreferenceScreen: a key that names a plain entry throws IllegalArgumentException.
            if (rootKey != null) {
                rootPreference = inflatedScreen.findPreference(rootKey);
                if (!(rootPreference instanceof PreferenceScreen)) {
                    throw new IllegalArgumentException("Preference object with key " + rootKey
                            + " is not a PreferenceScreen");
                }
            }
            PreferenceScreen rootScreen = (PreferenceScreen) rootPreference;

            // Swap in the new screen and ask for a rebind once the fragment is ready
            setPreferenceScreen(rootScreen);

            // With no arguments the XML entries are shown with no intents attached.
            Bundle extras = getArguments();

            if (extras != null) {
                Contact contact = extras.getParcelable("contact");

                final String site = contact.site;
                final String email = contact.email;
                final String facebook = contact.facebook;
                final String googlePlayLink = contact.googlePlayLink;
                final String shareMessage = contact.shareMessage;
                final String shareName = contact.shareName;
                final boolean useApiLastFM = contact.useApiLastFM;
                final String privacyPolicy = contact.privacyPolicyLink;

                // The site, rating, share and contact entries always get intents. The facebook,
                // lastfm and privacy policy entries are hidden when their value is null or false.
                Preference personalizar = findPreference("site");
                Intent intentPersonalizar = new Intent(Intent.ACTION_VIEW);
                intentPersonalizar.setData(Uri.parse(site));
                personalizar.setIntent(intentPersonalizar);

                Preference facebookPreference = findPreference("facebook");
                if (facebook != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(facebook));
                    facebookPreference.setIntent(intent);

                } else {
                    facebookPreference.setVisible(false);
                }

                Preference avaliar = findPreference("avalie");
                Intent intentAvaliar = new Intent(Intent.ACTION_VIEW);
                intentAvaliar.setData(Uri.parse(googlePlayLink));
                avaliar.setIntent(intentAvaliar);

                Preference compartilhar = findPreference("compartilhe");
                // ACTION_SEND with text/plain offers every app that can share text; shareName
                // becomes the subject and shareMessage the body.
                Intent intentCompartilhar = new Intent(Intent.ACTION_SEND);
                intentCompartilhar.setType("text/plain");
                intentCompartilhar.putExtra(Intent.EXTRA_SUBJECT, shareName);
                intentCompartilhar.putExtra(Intent.EXTRA_TEXT, shareMessage);
                compartilhar.setIntent(intentCompartilhar);

                Preference contato = findPreference("contato");
                contato.setSummary(email);

                Intent intentContato = new Intent(Intent.ACTION_SENDTO);
                intentContato.setData(Uri.parse("mailto:" + email));
                intentContato.putExtra(Intent.EXTRA_SUBJECT, shareName);
                contato.setIntent(intentContato);

                // This entry shows only when useApiLastFM is true, and it opens a fixed link
                // rather than a value from the Contact.
                Preference lastFMPreference = findPreference("lastfm");
                if (useApiLastFM) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.last.fm/pt/home"));
                    lastFMPreference.setIntent(intent);

                } else {
                    lastFMPreference.setVisible(false);
                }

                Preference privacyPolicyPreference = findPreference("privacypolicy");
                if (privacyPolicy != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(privacyPolicy));
                    privacyPolicyPreference.setIntent(intent);

                } else {
                    privacyPolicyPreference.setVisible(false);
                }
            }
        }
    }
}
