/*
 * A welcome fragment that sets up an image slideshow with a page indicator and offers two actions.
 * Both actions open the auth activity, one in register mode and one in login mode. Each one
 * finishes the host activity, so Back does not return to the welcome screen.
 */
package it.telvevia.user;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import it.telvevia.user.adapter.ImageWelcomeAdapter;
import it.telvevia.user.ui.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_welcome)
public class WelcomeFragment extends BaseFragment {

    @ViewById(R.id.txt_welcome_phrase)
    TextView txt_welcome_phrase;

    private String[] phrases;

    PageIndicator mIndicator;

    @AfterViews
    public void startPrefs(){
    }

    /**
     * The pager and the indicator are looked up through the host activity, not the fragment's own
     * view. The indicator must be bound after the adapter is set so that it knows how many pages
     * there are.
     */
    @AfterViews
    public void setSlideShow(){

        ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.view_pager);
        ImageWelcomeAdapter adapter = new ImageWelcomeAdapter(getActivity());
        viewPager.setAdapter(adapter);
        mIndicator = (CirclePageIndicator) getActivity().findViewById(R.id.indicator);
        mIndicator.setViewPager(viewPager);
    }

    /**
     * The "MODE" extra tells AuthActivity which form to show. Finishing the host right after
     * startActivity takes the welcome screen off the back stack.
     */
    @Click(R.id.txt_welcome_reg)
    public void startRegister(){
        Intent i = new Intent(getActivity(), AuthActivity_.class);
        i.putExtra("MODE", AuthActivity.MODE_REGISTER);
        startActivity(i);
        getActivity().finish();
    }

    @Click(R.id.txt_welcome_log)
    public void startLogin(){

        Intent i = new Intent(getActivity(), AuthActivity_.class);
        i.putExtra("MODE", AuthActivity.MODE_LOGIN);
        startActivity(i);
        getActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
