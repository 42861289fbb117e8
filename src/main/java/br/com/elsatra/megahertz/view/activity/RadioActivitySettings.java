package br.com.elsatra.megahertz.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.g;
import androidx.preference.j;

import br.com.elsatra.megahertz.R;
import br.com.elsatra.megahertz.model.Contact;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Settings screen built from the "contact" extra that MainActivity puts in its intent.
 */
public class RadioActivitySettings extends androidx.appcompat.app.b {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_activity_configuracao);

        c()
                .a()
                .a(true);
        c()
                .a()
                .a(R.string.radio_configuracao_title);

        // Added only on first creation. After recreation the earlier fragment is restored, and
        // adding another would stack a duplicate.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // The activity's extras are handed to the fragment through newInstance, so the
            // "contact" parcel reaches b().
            RadioActivitySettings.SettingsFragment fragment =
                    SettingsFragment.newInstance(extras);

            d()
                    .a()
                    .a(R.id.settings, fragment)
                    .b();
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics
                .getInstance(this);

        firebaseAnalytics.setCurrentScreen(this, "Configuração", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes this screen and reports the item as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Preference fragment that inflates radio_preferences and attaches an Intent to each link
     * preference.
     */
    public static final class SettingsFragment extends g {

        public static RadioActivitySettings.SettingsFragment newInstance(Bundle bundle) {
            RadioActivitySettings.SettingsFragment fragment = new SettingsFragment();
            fragment.e(bundle);
            return fragment;
        }

        @Override
        public final void b(String rootKey) {
            int xmlId = R.xml.radio_preferences;
            // Inflation needs the preference manager, which exists only once super.onCreate has
            // run.
            if (a == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            }
            PreferenceScreen inflatedScreen = a.a(e, xmlId);
            Preference rootPreference = inflatedScreen;
            // A non-null rootKey must name a nested PreferenceScreen. Any other preference type is
            // rejected with IllegalArgumentException.
            if (rootKey != null) {
                rootPreference = inflatedScreen.c(rootKey);
                if (!(rootPreference instanceof PreferenceScreen)) {
                    throw new IllegalArgumentException("Preference object with key " + rootKey
                            + " is not a PreferenceScreen");
                }
            }
            PreferenceScreen rootScreen = (PreferenceScreen) rootPreference;

            // Swap in the new screen and ask for a rebind once the fragment is ready
            j preferenceManager = a;
            boolean screenChanged;
            // The old screen gets r() before it is replaced. Setting the same screen again changes
            // nothing and posts nothing.
            if (rootScreen != preferenceManager.c) {
                if (preferenceManager.c != null) {
                    preferenceManager.c.r();
                }
                preferenceManager.c = rootScreen;
                screenChanged = true;
            } else {
                screenChanged = false;
            }
            if (screenChanged && rootScreen != null) {
                c_3 = true;
                // The hasMessages check keeps at most one rebind message queued, however often the
                // screen is swapped.
                if (this.d_3 && !f_3.hasMessages(1)) {
                    f_3.obtainMessage(1).sendToTarget();
                }
            }

            Bundle extras = this.q;

            // With no extras, the preferences keep only what the XML defines.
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

                Preference personalizar = a("site");
                Intent intentPersonalizar = new Intent(Intent.ACTION_VIEW);
                intentPersonalizar.setData(Uri.parse(site));
                personalizar.q = intentPersonalizar;

                Preference facebookPreference = a("facebook");
                // A null link takes the other branch and gets no Intent. The privacy policy
                // preference follows the same rule.
                if (facebook != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(facebook));
                    facebookPreference.q = intent;

                } else {
                    facebookPreference.l();
                }

                Preference avaliar = a("avalie");
                Intent intentAvaliar = new Intent(Intent.ACTION_VIEW);
                intentAvaliar.setData(Uri.parse(googlePlayLink));
                avaliar.q = intentAvaliar;

                Preference compartilhar = a("compartilhe");
                // Plain-text share that carries shareName as the subject and shareMessage as the
                // body.
                Intent intentCompartilhar = new Intent(Intent.ACTION_SEND);
                intentCompartilhar.setType("text/plain");
                intentCompartilhar.putExtra(Intent.EXTRA_SUBJECT, shareName);
                intentCompartilhar.putExtra(Intent.EXTRA_TEXT, shareMessage);
                compartilhar.q = intentCompartilhar;

                Preference contato = a("contato");
                contato.a(email);

                Intent intentContato = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a mailto: URI targets apps that handle that scheme.
                intentContato.setData(Uri.parse("mailto:" + email));
                intentContato.putExtra(Intent.EXTRA_SUBJECT, shareName);
                contato.q = intentContato;

                Preference lastFMPreference = a("lastfm");
                // Driven only by the flag in the contact parcel.
                if (useApiLastFM) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.last.fm/pt/home"));
                    lastFMPreference.q = intent;

                } else {
                    lastFMPreference.l();
                }

                Preference privacyPolicyPreference = a("privacypolicy");
                if (privacyPolicy != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(privacyPolicy));
                    privacyPolicyPreference.q = intent;

                } else {
                    privacyPolicyPreference.l();
                }
            }
        }
    }
}
