/*
 * Media service for this app: it supplies the ComitivaRadioSource catalog and an explicit intent
 * that targets this class.
 */
package br.com.elsatra.radiocomitiva;

import android.content.Intent;

import br.com.elsatra.megahertz.player.RadioService;
import br.com.elsatra.megahertz.player.RadioCatalog;

public final class Service extends RadioService {

    @Override
    public final RadioCatalog createRadioCatalog() {
        return new ComitivaRadioSource(this);
    }

    @Override
    public final Intent createServiceIntent() {
        return new Intent(this, Service.class);
    }
}
