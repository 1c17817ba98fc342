/*
 * Registers the fragment on the shared bus while it is resumed and unregisters it on pause, so
 * subclasses receive bus events only in that window.
 */
package it.telvevia.user.fragment;

import android.support.v4.app.Fragment;

import it.telvevia.user.bus.TelveviaBusProvider;

import org.androidannotations.annotations.EFragment;

@EFragment
public class BaseFragment extends Fragment {

    public BaseFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        TelveviaBusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
       TelveviaBusProvider.getBus().unregister(this);
       super.onPause();
    }

}
