/*
 * Hosts the ComitivaFragment player, names Service as the media service that BasePlayerFragment
 * binds to, and opens the settings screen from the options menu. The settings item packs seven
 * string resources and a true Last.fm flag into a Contact, which RadioActivitySettings reads under
 * the "contact" key.
 */
package br.com.elsatra.radiocomitiva;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import br.com.elsatra.megahertz.model.Contact;
import br.com.elsatra.megahertz.view.activity.BaseRadioActivity;
import br.com.elsatra.megahertz.view.activity.RadioActivitySettings;

public final class MainActivity extends BaseRadioActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Adding only on a fresh start keeps a second player out after recreation, and commitNow
    // attaches it before onCreate returns.
    if (savedInstanceState == null) {
      ComitivaFragment fragment = new ComitivaFragment();

      getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.fragment_player, fragment)
        .commitNow();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater()
      .inflate(R.menu.radio_menu_principal, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_configuracao:

        Context context = this;
        Intent intent = new Intent(context, RadioActivitySettings.class);

        String string = getString(R.string.configuracao_site);
        String string1 = getString(R.string.configuracao_contato);
        String string2 = getString(R.string.configuracao_facebook);
        String string3 = getString(R.string.configuracao_link_google_play);
        String string4 = getString(R.string.configuracao_mensagem_compartilhar);
        String string5 = getString(R.string.configuracao_nome_compartilhar);
        String string6 = getString(R.string.configuracao_politica_privacidade);
        // The arguments must follow the order of the Contact constructor, since
        // RadioActivitySettings reads each value back by field name.
        Contact extra =
          new Contact(string, string1, string2, string3, string4, string5, true, string6);

        // The cast selects the Parcelable overload of putExtra, which matches getParcelable in the
        // settings fragment.
        intent.putExtra("contact", (Parcelable) extra);
        startActivity(intent);
        return true;
      default:
        // Other items return false so that the default menu handling still runs.
        return false;
    }
  }

  @Override
  public Class<?> getServiceClass() {
    return Service.class;
  }
}
