/*
 * Hosts the push list and its detail: the list container fills content_frame, and onItemClick puts
 * a PushDetailFragment in content_frame_detail on the back stack. The activity also holds the
 * state of the detail's card flow. onActivityResult stores the map screen's coordinates per step
 * and the last step type, which the fragment reads in onResume and sendCoord. Each resume after
 * the first reloads the list through getPushList.
 */
package it.telvevia.user.activity.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.bus.TelveviaBusProvider;
import it.telvevia.user.fragment.PushListContainer;
import it.telvevia.user.model.Push;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity
public class PushListActivity extends BaseFragmentActivity {

    // analytics
    private Tracker tracker;
    private boolean resumeHasRun = false;

    /**
     * Filled per step by onActivityResult; each pair stays null until its step returns a result.
     */
    public String lat_Pranzo, lon_Pranzo;
    public String lat_Cena, lon_Cena;
    public String lat_Shopping, lon_Shopping;

    /**
     * Last step type from the map screen; PushDetailFragment.onResume passes it to insertPhoto.
     */
    public String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

        setContentView(R.layout.activity_pushlist);

        // action bar
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));

        // analytics
        final TelveviaApplication application = (TelveviaApplication) getApplication();
        tracker = application.getTracker(
                TelveviaApplication.TrackerName.APP_TRACKER);

        tracker.setScreenName(this.getClass().getSimpleName());
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // The list container is placed once at creation; details go into a separate frame.
        final FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction().replace(
                        R.id.content_frame,
                        new PushListContainer());
        transaction.commit();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!resumeHasRun) { // skip the first resume, right after creation
            resumeHasRun = true;
            return;
        }

        // action bar
        getActionBar().show();


        // analytics
        tracker.setScreenName(this.getClass().getSimpleName());

        getPushList();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy fonts apply, using the fontPath attribute.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }

    /**
     * Annotated to also run after view injection, besides each later resume.
     */
    @AfterViews
    public void getPushList() {
        if (isConnected(getBaseContext())) {
            final Callable<Void> callable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    getMyPush();
                    return null;
                }
            };

            // Online, getMyPush is passed to the list request as its callable; offline it runs at
            // once, so listeners still get the bus event.
            APITelvevia.getPushList(getActualActivity(), getSessionToken(), getDeviceToken(), callable, true);

        } else {
            getMyPush();
        }
    }

    /**
     * Posts a newly constructed Push on the shared bus for its subscribers.
     */
    void getMyPush() {
        TelveviaBusProvider
                .getBus()
                .post(new Push());
    }

    /**
     * item clicked callback: shows the push detail
     */
    public void onItemClick(Push item) {

            final PushDetailFragment pushDetailFragment = PushDetailFragment.newInstance(item);

            // On the back stack, so the detail's close button and Back pop it and show the list
            // again.
            final FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction().replace(
                            R.id.content_frame_detail,
                            pushDetailFragment).addToBackStack("PushDetailFragment");
            transaction.commit();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only non-canceled results are used. The request code is not checked, so any such result
        // with these extras updates the state.
        if (resultCode != RESULT_CANCELED) {
            String lat = data.getStringExtra("lat");
            String lon = data.getStringExtra("lon");
            String type = data.getStringExtra("type");
            // An unknown type leaves all coordinates unchanged but is still stored in this.type.
            switch (type) {
                case "1":
                    lat_Pranzo = lat;
                    lon_Pranzo = lon;
                    break;
                case "2":
                    lat_Cena = lat;
                    lon_Cena = lon;
                    break;
                case "3":
                    lat_Shopping = lat;
                    lon_Shopping = lon;
                    break;
            }
            // Stored after the coordinates, so the fragment's next onResume advances the gallery
            // to this step.
            this.type = type;
        }
    }
}
