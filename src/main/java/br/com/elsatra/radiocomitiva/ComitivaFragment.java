/*
 * Gives RadioFragment a fixed default station id and a site URL taken from string resources;
 * onDestroyView clears the view cache when there is one.
 */
package br.com.elsatra.radiocomitiva;

import br.com.elsatra.megahertz.view.player.RadioFragment;

import java.util.HashMap;

public final class ComitivaFragment extends RadioFragment {

    private HashMap viewCache;

    @Override
    public String getDefaultStation() {
        return "ip_comitiva_su";
    }

    @Override
    public String getSiteUrl() {
        String string = getString(R.string.principal_site);
        return string;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
