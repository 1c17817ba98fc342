/*
 * Runs a swipeable coach-mark tutorial in a ViewPager and, from its exit button or its last page,
 * either closes or hands off to the main screen. onCreate reads an optional "name" extra into one
 * of two mode flags. loadCoach then picks the adapter variant from those flags and wires the page
 * listener and the exit button. onCoachMarkItemClick and the exit button both read the flags to
 * choose between finish() and startMainActivity(). onStart, onResume and onStop feed the screen to
 * Google Analytics.
 */
package it.telvevia.user;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvevia.user.adapter.CoachMarkMainAdapter;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class CoachMarkMainActivity extends BaseFragmentActivity {
    @ViewById(R.id.view_pager)
    ViewPager viewPager;
    @ViewById(R.id.btnExit)
    ImageButton btnExit;

    // Google Analytics
    Tracker tracker;
    /**
     * Mode flags that choose the adapter variant and decide whether leaving the tutorial calls
     * finish() or startMainActivity(). If both were true, the merchant mode would win.
     */
    Boolean isOnlyMarchant;
    Boolean isOnlyQr;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
        setContentView(R.layout.coachmark_main);
        getActionBar().hide();
        // Obtain the shared Tracker instance
        // Google Analytics
        TelveviaApplication application = (TelveviaApplication) getApplication();
        tracker = application.getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.AppViewBuilder().build());
        // Both flags are reset before the extras are read, so loadCoach never unboxes a null
        // Boolean.
        isOnlyMarchant = false;
        isOnlyQr = false;

        // With no extras, or a "name" that matches neither mode, both flags stay false and the
        // full tutorial (null variant) is shown.
        Bundle extrasReceiver = getIntent().getExtras();
        if (extrasReceiver != null) {
            String name = getIntent().getStringExtra("name");
            if("OnlyQr".equals(name))
            {
                isOnlyQr = getIntent().getExtras().getBoolean("OnlyQr");
                isOnlyQr = true;
            }
            else if("OnlyMerchant".equals(name))
            {
                isOnlyMarchant = getIntent().getExtras().getBoolean("OnlyMerchant");
                isOnlyMarchant = true;
            }

        }

        loadCoach();

    }

    /**
     * Must run after setContentView, because it dereferences the injected viewPager and btnExit.
     */
    protected  void loadCoach ()
    {
        final CoachMarkMainAdapter adapter;

        // In the two single-mode variants the exit button is visible from the start. In the full
        // tutorial it only appears on the last page.
        if(isOnlyMarchant)
        {
            adapter = new CoachMarkMainAdapter(this, "OnlyMerchant");
            btnExit.setVisibility(View.VISIBLE);
        }
        else if (isOnlyQr)
        {
            adapter = new CoachMarkMainAdapter(this, "OnlyQr");
            btnExit.setVisibility(View.VISIBLE);
        }
        else
        {
            adapter = new CoachMarkMainAdapter(this, null);
        }

        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The check reads the pager's current item rather than the position argument. With
                // 4 pages, selecting index 3 gives 3 + 1 == 4, so the button is shown. Once shown,
                // no path here hides it again.
                if(CoachMarkMainActivity.this.viewPager.getCurrentItem() +1 == adapter.getCount())
                {
                    btnExit.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOnlyMarchant){
                    finish();
                }
                else {
                    startMainActivity();
                }
            }
        });

        // Called as soon as the pager is set up, not when the user reaches the last page or exits.
        setCoachMarkMainDone();
    }

    /**
     * Advances one page with a smooth scroll. On the last page it leaves the tutorial instead. For
     * example, with 3 pages and current item 2, next_item is 3, which equals the count, so the
     * screen is left.
     */
    public void onCoachMarkItemClick ()
    {
        int next_item = viewPager.getCurrentItem() + 1;
        if (next_item == viewPager.getAdapter().getCount()) {
            if(isOnlyMarchant){
                finish();
            }
            else {
                startMainActivity();
            }
        }
        else
        {
            viewPager.setCurrentItem(next_item,true);
        }
    }

    /**
     * reportActivityStart here and reportActivityStop in onStop must stay paired for Google
     * Analytics to measure the visible session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // tracker is set in onCreate, which always runs before onResume. The screen name sent is
        // the simple class name.
        tracker.setScreenName(this.getClass().getSimpleName());

    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
