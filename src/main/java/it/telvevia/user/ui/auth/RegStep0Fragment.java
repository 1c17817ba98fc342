package it.telvevia.user.ui.auth;

import it.telvevia.user.ui.BaseFragment;

import org.androidannotations.annotations.EFragment;

/**
 * The step before the registration form; AuthActivity.setRegFragmentStep0 shows it, but no screen
 * leads there, so it holds nothing of its own.
 */
@EFragment
public class RegStep0Fragment extends BaseFragment {
}
