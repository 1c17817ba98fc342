/*
 * Shows a splash screen for a time read from resources, then sends the user to one of three
 * places. If a device token is stored and the device is online, the session token is refreshed and
 * the main screen starts from that call's callback. With a token but no connection, the main
 * screen starts directly. Without a token, the welcome screen opens and the splash closes. The
 * splash also sets the default font and hides the system bars.
 */
package it.telvevia.user;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.concurrent.Callable;

public class SplashScreenActivity extends BaseFragmentActivity {

    /**
     * The value 1000 is only a placeholder, because onCreate replaces it from
     * R.integer.splashscreen_time before the delayed task is posted.
     */
    private int SPLASH_TIME_OUT = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

        setContentView(R.layout.activity_splashscreen);

        View decorView = getWindow().getDecorView();
        // SDK 14 and above hide both the navigation bar and the status bar. SDK 11 to 13 only hide
        // the status bar, and older versions keep the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            decorView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
        }

        SPLASH_TIME_OUT = getResources().getInteger(R.integer.splashscreen_time);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // A token that is null or empty is treated as not registered, and both cases go to
                // the welcome branch.
                if (getDeviceToken() != null && !getDeviceToken().isEmpty()) {
                    // gia registrato
                    if (isConnected(getActualActivity())) {
                        // con connessione: chiamo controllo sessionToken su server
                        Callable<Void> callable = new Callable<Void>() {
                            @Override
                            public Void call() {

                                startMainActivity();

                                return null;
                            }
                        };

                        // startMainActivity is wrapped in the callable, so the main screen is
                        // reached through the refresh call and not started straight away.
                        APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), callable);

                    } else {
                        // senza connessione: faccio partire la main
                        startMainActivity();

                    }

                } else {


                    // This is the only branch in which the splash finishes itself here.
                    Intent i = new Intent(SplashScreenActivity.this, WelcomeActivity_.class);
                    startActivity(i);
                    // close this activity
                    finish();
                }
            }
        }, SPLASH_TIME_OUT);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapper makes views inflated from this context read their font from the
        // R.attr.fontPath attribute.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


}
