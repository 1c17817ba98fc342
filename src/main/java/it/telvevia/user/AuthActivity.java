/*
 * Hosts the sign-in and sign-up screens, swapping one fragment at a time into the content
 * container. onCreate picks the login or the registration screen from the MODE extra. The public
 * navigation methods replace the current screen. Most of them push onto the back stack only while
 * the shared AddFragmentToBackStack flag is true, while the credit-card and post-registration
 * steps never push and then clear the stack. Back presses are intercepted so that leaving the last
 * stacked screen returns to the welcome activity. ShowForgotPass runs a dialog that posts an email
 * address to the password-recovery endpoint and reports the HTTP outcome.
 */
package it.telvevia.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.config.Environment;
import it.telvevia.user.ui.auth.AuthLoginFragment;
import it.telvevia.user.ui.auth.AuthLoginFragment_;
import it.telvevia.user.ui.auth.LoginRequestChangePasswordFragment_;
import it.telvevia.user.ui.auth.LoginRequestPasswordFragment;
import it.telvevia.user.ui.auth.LoginRequestPasswordFragment_;
import it.telvevia.user.ui.auth.PostRegistrationFragment;
import it.telvevia.user.ui.auth.PostRegistrationFragment_;
import it.telvevia.user.ui.auth.RegStep0Fragment;
import it.telvevia.user.ui.auth.RegStep0Fragment_;
import it.telvevia.user.ui.auth.RegStep1Fragment;
import it.telvevia.user.ui.auth.RegStep1Fragment_;
import it.telvevia.user.ui.auth.RegStep2Fragment;
import it.telvevia.user.ui.auth.RegStep2Fragment_;
import it.telvevia.user.ui.auth.RegStepCCFragment;
import it.telvevia.user.ui.auth.RegStepCCFragment_;
import it.telvevia.user.ui.auth.RegStepTOSFragment;
import it.telvevia.user.ui.auth.RegStepTOSFragment_;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.SecurePreferences;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.net.HttpURLConnection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity
public class AuthActivity extends BaseFragmentActivity {
	
	/**
	 * Values of the MODE intent extra read in onCreate. Any value other than 0 or MODE_LOGIN,
	 * MODE_REGISTER included, leads to the registration flow.
	 */
	public static final int MODE_REGISTER = 1;
	public static final int MODE_LOGIN = 2;
	
	/**
	 * Shared by the navigation methods: while it is true, each of them except the credit-card and
	 * post-registration steps adds its transaction to the back stack. It starts true and changes
	 * only through showRegistrationStep(boolean), and the new value then holds for all later
	 * navigation.
	 */
	private Boolean AddFragmentToBackStack = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.activity_auth);
		
		// A missing extra gives 0, which is treated like MODE_LOGIN below. For example, MODE=1
		// goes to showRegistrationStep, while 0 or 2 opens the login screen.
		int mode=getIntent().getIntExtra("MODE", 0);
		// Turns on debug-level Ion logging under the tag MyLogs for the default instance, which
		// the forgot-password request below goes through via Ion.with.
		Ion.getDefault(this).configure().setLogging("MyLogs", Log.DEBUG);
	
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_bg_activity)));
		// Recreated (e.g. after a rotation), the activity keeps the screens the system restored.
		if (savedInstanceState != null)
			return;
		// Starts from an empty back stack, so the first screen pushed becomes entry one, which
		// onKeyDown treats as the last screen before the welcome activity.
		ClearBackStack();
		
		if (mode==0 || mode==MODE_LOGIN)
			setLoginFragment();
		else
			showRegistrationStep();
	}
	
	/**
	 * popBackStack only queues a pop that runs later on the main thread, so the count in the loop
	 * condition stays fixed and one pop is queued per entry; three entries give three queued pops.
	 */
	public void ClearBackStack() {
        DebugLog.d("Clear BackStack");
        FragmentManager fm = getSupportFragmentManager();
        for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }		
	}
	
	@Override
	@AfterViews
	public void initPrefs() {
		mSecurePrefs = new SecurePreferences(this);
		// The setter is static, so logging is switched on for every SecurePreferences use, not
		// only this instance.
		SecurePreferences.setLoggingEnabled(true);

		mInSecurePrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}
	
	private SharedPreferences mInSecurePrefs;
	private SecurePreferences mSecurePrefs;
	
	public void showRegistrationStep()
	{
		showRegistrationStep(true);		
	}
	
	/**
	 * Stores the flag before navigating, so it governs this step and every later navigation call
	 * until it is changed again. The screen opened is always registration step one with isFacebook
	 * false.
	 */
	public void showRegistrationStep(boolean addToBackStack)
	{
		AddFragmentToBackStack=addToBackStack;
		mSecurePrefs.getInt("REG_STEP_DONE", 0);
		
		setRegFragmentStep1(false);

	}
	
	public void setLoginFragment()
	{
		// Creates the generated underscore subclass while the variable keeps the base type; every
		// fragment below follows the same pattern.
		AuthLoginFragment login_fragment = new AuthLoginFragment_();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		// With the flag false, the new screen simply replaces the old one, and back cannot return
		// to it.
		if (AddFragmentToBackStack)
			ft.replace(R.id.content, login_fragment).addToBackStack(null);
		else
			ft.replace(R.id.content, login_fragment);
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		
		// commit is asynchronous, so the fragment is attached on a later main-thread pass rather
		// than before this method returns.
		ft.commit();
	}
	
	public void setRegFragmentStep0()
	{
		RegStep0Fragment regstep_fragment = new RegStep0Fragment_();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		if (AddFragmentToBackStack)
			ft.replace(R.id.content, regstep_fragment).addToBackStack(null);
		else
			ft.replace(R.id.content, regstep_fragment);
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		
		ft.commit();
	}
	
	public void setRegFragmentStep1(boolean isFacebook)
	{
		RegStep1Fragment regstep_fragment = new RegStep1Fragment_();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		if (AddFragmentToBackStack)
			ft.replace(R.id.content, regstep_fragment).addToBackStack(null);
		else
			ft.replace(R.id.content, regstep_fragment);

        // isFacebook reaches the fragment as a Bundle argument. Setting it after replace works
        // because nothing is attached until the commit executes.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFacebook", isFacebook);
        regstep_fragment.setArguments(bundle);
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		
		ft.commit();
	}
	
	public void setRegFragmentStep2()
	{
		RegStep2Fragment regstep_fragment = new RegStep2Fragment_();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		if (AddFragmentToBackStack)
			ft.replace(R.id.content, regstep_fragment).addToBackStack(null);
		else
			ft.replace(R.id.content, regstep_fragment);
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);	
		
		ft.commit();
	}
	
	/**
	 * Never stacked. The pops queued after the commit remove every earlier entry, so back cannot
	 * step into previous registration screens, and with an empty stack onKeyDown returns false.
	 */
	public void setRegFragmentStepCC()
	{
		RegStepCCFragment regstep_fragment = new RegStepCCFragment_();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		ft.replace(R.id.content, regstep_fragment);
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		
		ft.commit();
		ClearBackStack();
	}
	
	public void setRegFragmentStepTOS()
	{
		RegStepTOSFragment regstep_fragment = new RegStepTOSFragment_();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		if (AddFragmentToBackStack)
			ft.replace(R.id.content, regstep_fragment).addToBackStack(null);
		else
			ft.replace(R.id.content, regstep_fragment);
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		ft.commit();
	}
	
	/**
	 * Same pattern as the credit-card step: the screen is replaced without stacking and the back
	 * stack is cleared.
	 */
	public void setFragmentPostRegistration()
	{
		PostRegistrationFragment regstep_fragment = new PostRegistrationFragment_();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		ft.replace(R.id.content, regstep_fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
		ClearBackStack();
	}

    /**
     * Argument keys under which the Facebook token, mail and id are passed to both
     * password-request fragments.
     */
    public static final String BUNDLE_FB_TOKEN = "bundle_fb_token";
    public static final String BUNDLE_FB_MAIL = "bundle_fb_mail";
    public static final String BUNDLE_FB_ID = "bundle_fb_id";

    /**
     * Any of the three values may be null; Bundle stores null strings as given.
     */
    public void setAuthFragmentLoginRequestPassword(String facebook_token, String facebook_mail, String facebook_id)
    {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_FB_TOKEN, facebook_token);
        bundle.putString(BUNDLE_FB_MAIL, facebook_mail);
        bundle.putString(BUNDLE_FB_ID, facebook_id);


        LoginRequestPasswordFragment login_request_password_fragment = new LoginRequestPasswordFragment_();
        login_request_password_fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (AddFragmentToBackStack)
            ft.replace(R.id.content, login_request_password_fragment).addToBackStack(null);
        else
            ft.replace(R.id.content, login_request_password_fragment);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        ft.commit();
    }

    /**
     * Same as setAuthFragmentLoginRequestPassword, but opens the change-password request fragment,
     * typed here as the generated subclass itself.
     */
    public void setAuthFragmentLoginChangePasswordRequest(String facebook_token, String facebook_mail, String facebook_id)
    {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_FB_TOKEN, facebook_token);
        bundle.putString(BUNDLE_FB_MAIL, facebook_mail);
        bundle.putString(BUNDLE_FB_ID, facebook_id);


        LoginRequestChangePasswordFragment_ login_request_change_password_fragment = new LoginRequestChangePasswordFragment_();
        login_request_change_password_fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (AddFragmentToBackStack)
            ft.replace(R.id.content, login_request_change_password_fragment).addToBackStack(null);
        else
            ft.replace(R.id.content, login_request_change_password_fragment);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        ft.commit();
    }


	/**
	 * Runs before onCreate. It wraps the base context so views inflated later resolve fonts
	 * through the fontPath attribute, alongside the default font set in onCreate.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Forwards every result, whatever its requestCode, to the active Facebook session so the
    	// SDK can finish any flow it started.
    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);    	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	//Back button handling
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	DebugLog.d("onKeyDown -> BACK BUTTON");
        	
        	DebugLog.d("BackStack: "+getSupportFragmentManager().getBackStackEntryCount());
        	
        	// With no stacked screens it returns false without calling super, leaving the event
        	// unhandled here.
        	if (getSupportFragmentManager().getBackStackEntryCount()==0)
        	{
        		return false;
        	}
        	// One entry means only the first pushed screen remains, for example the login screen
        	// after onCreate. Back then leaves for the welcome activity instead of emptying the
        	// container.
        	if (getSupportFragmentManager().getBackStackEntryCount()==1)
        	{

				Intent i = new Intent(this, WelcomeActivity_.class);
				startActivity(i);
				finish();
        		return false;
        	}
        	else
        		return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The builder's positive listener is a placeholder, and the real handler is attached to the
     * button after show(). A listener set on the button itself does not auto-dismiss the dialog,
     * so it stays open when there is no connection or the email is blank.
     */
    public void ShowForgotPass()
    {
    	LayoutInflater li = LayoutInflater.from(this);
		View promptView = li.inflate(R.layout.dialog_forgot_password, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
		
		// set the inflated layout as the dialog view
		alertDialogBuilder.setView(promptView);

		final EditText txtEmail = (EditText) promptView.findViewById(R.id.txt_email);

		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok,
			  new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,int id) {
			    	
			    }
			  })
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
		
		alertDialogBuilder.setTitle(R.string.dialog_forgot_pass_title);
		
		final AlertDialog alertD = alertDialogBuilder.create();
		
		alertD.show();
		// getButton returns null until the dialog is shown, which is why this comes after show().
		alertD.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Blank or whitespace-only input does nothing. The text that is sent is
						// the untrimmed one.
						if (!isConnected(getApplicationContext()))
							showDlgNoConnectivity();
						else if (!txtEmail.getText().toString().trim().isEmpty())
						{							
							JsonObject json = new JsonObject();

							json.addProperty("Email", txtEmail.getText().toString());
							
							DebugLog.i("json: " + json);
							
							// The endpoint is the environment's API domain followed by the
							// recovery path string resource.
							String api_url=Environment.getApiDomain(getApplicationContext())+getResources().getString(R.string.api_rec_recoverpassword);
							
							// withResponse keeps the headers so that the status code can be
							// checked, rather than receiving only the parsed JSON.
							Ion.with(getApplicationContext())
								.load(api_url)
								.setHeader("X-Telvevia", getVersionHTTPHeader())
								.setJsonObjectBody(json)
								.asJsonObject()
								.withResponse()
								.setCallback(new FutureCallback<Response<JsonObject>>() { 
									@Override
									public void onCompleted(Exception e, Response<JsonObject> result) {
										// A null result (no answer) shows the generic error.
										if (result == null)
											showCrouton(getResources().getString(R.string.error_ws_default));
										else {
											DebugLog.d("Header: "+result.getHeaders().getResponseCode());
											
											// 200 and 204 count as success unless Ion also
											// reported an exception. 401 and 403 show the specific
											// failure message; for example, a 403 reply shows
											// alert_forgot_pass_failed. Any other status shows the
											// generic error.
											switch(result.getHeaders().getResponseCode())
											{
												case HttpURLConnection.HTTP_OK:
													if (e != null) {
														DebugLog.e(e.getMessage());
														e.printStackTrace();
														showCrouton(getResources().getString(R.string.error_ws_default));
													}
													else
													{
														DebugLog.d("Forgot password successfully done.");
														alertD.dismiss();
														showAlertDialog(getResources().getString(R.string.dialog_forgot_pass_title), getResources().getString(R.string.alert_forgot_pass_send));
													}
													break;
												case HttpURLConnection.HTTP_UNAUTHORIZED:
												case HttpURLConnection.HTTP_FORBIDDEN:
													showCrouton(getResources().getString(R.string.alert_forgot_pass_failed));
													break;
												case HttpURLConnection.HTTP_NO_CONTENT:
													if (e != null) {
														DebugLog.e(e.getMessage());
														e.printStackTrace();
														showCrouton(getResources().getString(R.string.error_ws_default));
													}
													else
													{
														DebugLog.d("Forgot password successfully done.");
														alertD.dismiss();														
														showAlertDialog(getResources().getString(R.string.dialog_forgot_pass_title), getResources().getString(R.string.alert_forgot_pass_send));													
													}
													break;
												default:
													showCrouton(getResources().getString(R.string.error_ws_default));
													break;                	
											}
										}
									}
								});
					
							// Closes the dialog right after the request starts, without waiting
							// for the callback, which later reports through croutons or an alert
							// dialog.
							alertD.dismiss();
						}
					}
				});
    }
}
