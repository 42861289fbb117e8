package br.com.elsatra.megahertz.view.activity;

import br.com.elsatra.megahertz.view.player.BasePlayerFragment;

/**
 * Host base for BasePlayerFragment, which shows an error and never connects unless its activity
 * supplies getServiceClass.
 */
public abstract class BaseRadioActivity extends androidx.appcompat.app.b
        implements BasePlayerFragment.ServiceClassProvider {

}
