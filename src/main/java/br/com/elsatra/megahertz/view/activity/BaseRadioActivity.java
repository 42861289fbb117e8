package br.com.elsatra.megahertz.view.activity;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import br.com.elsatra.megahertz.view.player.BasePlayerFragment;

/**
 * Host base for BasePlayerFragment, which shows an error and never connects unless its activity
 * supplies getServiceClass.
 */
public abstract class BaseRadioActivity extends androidx.appcompat.app.AppCompatActivity
        implements BasePlayerFragment.ServiceClassProvider {

    /** Media keys go to the hosted player fragments first, which hand them to the session. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BasePlayerFragment && ((BasePlayerFragment) fragment).onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
