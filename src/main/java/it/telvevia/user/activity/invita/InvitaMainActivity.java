/*
 * Shows the invite screen: a bonus message built from a config value, three tappable rows that
 * open the invite-sending screens, and a summary and grid of friends already invited. The friends
 * come from a local ActiveAndroid table of InvitedFriends. When online, LoadInvitedFriends posts
 * the session token to the server, replaces the table with the returned array, and then redraws
 * from the table whatever the outcome, so offline or failed requests show the cached rows.
 * setActivityData and onResume both call LoadInvitedFriends, and a 403 refreshes the session token
 * and calls it again.
 */
package it.telvevia.user.activity.invita;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.adapter.InvitedFriendsAdapter;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.model.InvitedFriends;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.ExpandableHeightGridView;
import it.telvevia.user.util.JsonUtil;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.List;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class InvitaMainActivity extends BaseFragmentActivity {

	@ViewById(R.id.LayoutEmail) RelativeLayout LayoutEmail;
	@ViewById(R.id.LayoutFacebook) RelativeLayout LayoutFacebook;
	@ViewById(R.id.LayoutSms) RelativeLayout LayoutSms;
	@ViewById(R.id.GridInvitedFriends) ExpandableHeightGridView GridInvitedFriends;
	@ViewById(R.id.txtFacebookDetail) TextView txtFacebookDetail;
	@ViewById(R.id.LayoutFriendsList) RelativeLayout LayoutFriendsList;
	@ViewById(R.id.LayoutFriendsInfo) LinearLayout LayoutFriendsInfo;
	@ViewById(R.id.txtFriendsInfo) TextView txtFriendsInfo;
	@ViewById(R.id.txtInviteBonus) TextView txtInviteBonus;
	
	/**
	 * Assigned in onCreate and used in onResume, which always runs after onCreate, so it is set by
	 * then.
	 */
	private Tracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		
		// Set before setContentView, so the default font is in place when the layout inflates.
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.activity_invita_main);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));
		
		// This relies on the application object being a TelveviaApplication. The tracker set here is
		// used again in onResume.
		tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Only stores the screen name on the tracker; hits sent later carry it.
		tracker.set("screen_name", getClass().getSimpleName());
		
		// Runs on every resume, so coming back from a send screen reloads the list.
		LoadInvitedFriends();
	}

	@Override
	  protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	  }
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home closes the screen; any other item falls through to the base class, whose result is
	    // returned.
	    boolean bReturn = true;

	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            bReturn = super.onOptionsItemSelected(item);
	            break;
	    }

	    return bReturn;
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
	    // Every view inflated by this activity goes through this wrapper, which reads the font
	    // from the fontPath attribute.
	    super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}
	
	/**
	 * Called once, after the views are bound; the fields above are null before this point.
	 */
	@AfterViews
	public void setActivityData(){
		LoadInviteBonus();
		LoadLabelFacebookDetail();
		SetEvents();
		LoadInvitedFriends();
	}
	
	private void LoadInviteBonus(){
		// A missing or non-numeric value shows 0.
		int bonusCrediti = 0;
		try {
			// Config key 508 is read as text and parsed; for example "2" shows "2 crediti".
			bonusCrediti = Integer.valueOf(getConfigValue(508));
		}catch(Exception e){
		}
		// Only exactly 1 takes the singular "credito"; 0 and every other value take "crediti".
		if (bonusCrediti==1) {
			txtInviteBonus.setText(Html.fromHtml("Invita tuoi amici, <b><font color='#0BB9D9'>" + bonusCrediti +  " credito</font></b> in regalo<br>per te e per loro che si iscrivono!"));
		} else {
			txtInviteBonus.setText(Html.fromHtml("Invita tuoi amici, <b><font color='#0BB9D9'>" + bonusCrediti +  " crediti</font></b> in regalo<br>per te e per loro che si iscrivono!"));
		}
		
	}
	private void LoadLabelFacebookDetail(){
		
		// Fixed text; Html.fromHtml decodes the &egrave; entity into the accented letter.
		String txt = "Nessuno dei tuoi amici &egrave; su Kivoro";		
		txtFacebookDetail.setText(Html.fromHtml(txt));
	}
	/**
	 * Email and SMS open the same send screen, told apart by the "Type" extra (1 for email, 3 for
	 * SMS); Facebook opens its own screen with no extra.
	 */
	private void SetEvents(){
		
		LayoutEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(InvitaMainActivity.this, InvitaSendActivity_.class);
				i.putExtra("Type", 1);
				startActivity(i);
			}
		});
		LayoutSms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(InvitaMainActivity.this, InvitaSendActivity_.class);
				i.putExtra("Type", 3);
				startActivity(i);
			}
		});
		LayoutFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				
				i.setClass(InvitaMainActivity.this, FacebookFriendsListActivity_.class);
				
				startActivity(i);
			}
		});
	}
	
	private void LoadInvitedFriends(){
		// Offline, the cached rows are drawn at once, with no request and no progress dialog.
		if (!isConnected(getBaseContext())) {
			
			LoadInvitedFriendsList(getInvitedFriends());
			
		}else{
		
			final String session_token = getSessionToken();
		
			DebugLog.i("###GetTelveviaFriends");
			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", session_token); 
			
			// Hidden again in the callback for every outcome, including a null result.
			showLoadindProgressDlg();
			
			String api_url = Environment.getApiDomain(this) + getResources().getString(R.string.api_user_get_telvevia_friends);
			
			Builders.Any.F f = Ion.with(this, api_url)
			 					  .setHeader("X-Telvevia", getVersionHTTPHeader())
			 					  .setJsonObjectBody(json);

		    f.asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {
		        @Override
		        public void onCompleted(Exception e, Response<JsonArray> result) {
		        	// A null result skips the status checks entirely; the dialog is still hidden
		        	// and the cached rows drawn.
		        	if(result!=null){
		        		DebugLog.d("Header: " + result.getHeaders().getResponseCode());
		        		switch (result.getHeaders().getResponseCode()) {
					    	case HttpResponseCode.STATUS_OK:
					    		// A 200 whose body failed to parse as a JSON array arrives with e
					    		// set and goes to the error message instead.
					    		if(e == null){
					    		JsonArray parsed_result = result.getResult();
					    	    
							    // The table is emptied and refilled in one transaction. If any
							    // item fails to parse, the rethrow skips setTransactionSuccessful,
							    // so endTransaction rolls back the delete and the earlier inserts,
							    // and the previous cached rows remain.
							    ActiveAndroid.beginTransaction();
								try {
									DebugLog.i(parsed_result.toString());
									// The old rows are deleted first so the table holds only what
									// the server just sent; inside the transaction this delete is
									// undone if any insert fails.
									new Delete().from(InvitedFriends.class).execute();			
									// Insert order does not matter, because getInvitedFriends
									// sorts by DataInvito when reading.
									for(int i=0, size = parsed_result.size(); i < size; i++){
										try {
			                            	JsonObject object_json = parsed_result.get(i).getAsJsonObject();
			                            	
			                            	InvitedFriends Invite = new InvitedFriends();
			                            	Invite.setBlnIsTelveviaUser(JsonUtil.getJsonIntField(object_json, "BlnIsTelveviaUser"));
			                            	Invite.setName(JsonUtil.getJsonStringField(object_json, "Nome"));
			                            	Invite.setFamilyName(JsonUtil.getJsonStringField(object_json, "Cognome"));
			                            	Invite.setDesTel(JsonUtil.getJsonStringField(object_json, "DesTel"));
			                            	Invite.setDesEmailInvitato(JsonUtil.getJsonStringField(object_json, "DesEmailInvitato"));
			                            	Invite.setFacebookID(JsonUtil.getJsonIntField(object_json, "FacebookID"));
			                            	Invite.setDataInvito(JsonUtil.getJsonStringField(object_json, "DataInvito"));
			                            	Invite.setValCreditiDare(JsonUtil.getJsonFloatField(object_json, "ValCreditiDare"));
			                        		Invite.save();

			                            	
			                            } catch (Exception exp) {
			                            	DebugLog.e("Error on parsing");
			                                exp.printStackTrace();
			                                // The outer catch takes it, so the dialog is still hidden
			                                // and the list below drawn from the rows kept.
			                                throw exp;
			                            } 
									}
									// Reached only when every item has been saved.
									ActiveAndroid.setTransactionSuccessful();
									
								} catch(Exception ex){
									
									ex.printStackTrace();
								}
								finally
								{
								    ActiveAndroid.endTransaction();
								}
							
					    		}else{
									showCrouton(getResources().getString(R.string.error_ws_default));
									DebugLog.e(e.getMessage());
									e.printStackTrace();
									break;
								}
					    		
						        break;
						        
					    	// The table is left as it is, so the list is redrawn from the earlier
					    	// rows.
					    	case HttpResponseCode.STATUS_NO_CONTENT:// 204 no update
					    		DebugLog.d("No invited friends!");
					    		
					    		break;
					    	
					    	case HttpResponseCode.STATUS_UNAUTHORIZED:
					    		showCrouton("Errore di accesso"); 
					    		
					    		break;
					    		
					    	// The callback calls LoadInvitedFriends again after the refresh, which
					    	// shows the dialog and sends a new request; meanwhile this callback
					    	// goes on to hide the dialog and draw the cached rows.
					    	case HttpResponseCode.STATUS_FORBIDDEN:
					    		//renew session token refresh token
					            
					    		Callable<Void> callback = new Callable<Void>() {
					    			@Override
					    		     public Void call() {
					    				LoadInvitedFriends();
					    				return null;
					    		     }
					    		  };
					    		  
					    		APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), callback);
					    		
					    		break;
					    		
					    	
					    	default:
					    		showCrouton(getResources().getString(R.string.error_ws_default));
					    		break;
				    	}
		        		
		        		
		        	}	
		        	// Runs after every branch, so the list always reflects the table as it now
		        	// stands.
		        	hideLoadindProgressDlg();
		        	
		        	LoadInvitedFriendsList(getInvitedFriends());
		        }
		    });
		}
	}
	
	List<InvitedFriends> getInvitedFriends(){
				
		// Newest first, by the values stored in the DataInvito column, sorted in descending order.
		return new Select().from(InvitedFriends.class).orderBy("DataInvito DESC").execute();
				
	}
	
	private void LoadInvitedFriendsList(List<InvitedFriends> list){
		// With no rows both layouts are hidden; the grid keeps any earlier adapter but is not
		// shown.
		if (list.size()==0) {
			LayoutFriendsInfo.setVisibility(View.GONE);
			LayoutFriendsList.setVisibility(View.GONE);
		} else {
			LayoutFriendsInfo.setVisibility(View.VISIBLE);
			LayoutFriendsList.setVisibility(View.VISIBLE);
			int FriendsTot = 0;
			int FriendsTelveviaUserTot = 0;
			float SumCredit = 0;
			// Example: three rows, two of them users, with credits 1.5, 2 and 0, give "3 amici",
			// "2 iscritti" and a sum of 3.5; FriendsTot always ends equal to list.size().
			for (int i=0;i<list.size();i++) {
				FriendsTot++;
				if (list.get(i).getBlnIsTelveviaUser()) {
					FriendsTelveviaUserTot++;
				}
				SumCredit+= list.get(i).getValCreditiDare();
			}
			
			// The three %s slots all take BlueColor; %.0f rounds the credit sum half up, so 3.5
			// shows as 4.
			String FriendsInfoFormat = "Hai invitato <b><font color='%s'>%d amici</font></b> di cui <b><font color='%s'>%d iscritti</font></b> e hai<br>guadagnato <b><font color='%s'>%.0f crediti</b></font>";
			String BlueColor = "#0BB9D9";
			String FriendsInfo = String.format(FriendsInfoFormat, BlueColor, FriendsTot, BlueColor, FriendsTelveviaUserTot, BlueColor, SumCredit);
	        
			txtFriendsInfo.setText((Html.fromHtml(FriendsInfo)));
			
			// A new adapter is built over the freshly read list on every load, with both the base
			// context and this activity passed to it.
			GridInvitedFriends.setAdapter(new InvitedFriendsAdapter(getBaseContext(),this,list));
			GridInvitedFriends.setExpanded(true);
		}
		
		
		
		
	}
	
	
}
