/*
 * Fills a grid of invited contacts and lets each one be re-invited through a web service. getView
 * picks a silhouette and a label for each cell. A tap on a cell opens a PopupWindow centred over
 * it, with the contact, the invite date and, for people who are not Telvevia users, a resend
 * button. SendInvite builds a JSON request for one contact and posts it with Ion. The hosting
 * InvitaMainActivity supplies connectivity checks, the session token, config texts and headers,
 * and also shows the progress dialog and error croutons for that request.
 */
package it.telvevia.user.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.R;
import it.telvevia.user.activity.invita.InvitaMainActivity;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.model.InvitedFriends;
import it.telvevia.user.util.DebugLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Grid of invited friends. Tapping a cell opens a popup with the contact, the invite date and, for
 * non-Telvevia users, a resend button.
 */
public class InvitedFriendsAdapter extends ArrayAdapter<InvitedFriends> {
	
	/**
	 * Supplies the drawables for the cells.
	 */
	private final Context context;
	/**
	 * The host activity every network step goes through: connectivity check, session token, config
	 * values, header value, dialogs and croutons.
	 */
	private final InvitaMainActivity InvitaActivity;
	
	/**
	 * The same list passed to the ArrayAdapter superclass, read here by position.
	 */
	private final List<InvitedFriends> itemsArrayList;
	
	public InvitedFriendsAdapter(Context context, InvitaMainActivity InvitaActivity,
			List<InvitedFriends> itemsArrayList) {
		
		super(context, R.layout.gridview_invited_friends, itemsArrayList);
		
		this.InvitaActivity = InvitaActivity;
		
		this.context = context;
		
		this.itemsArrayList = itemsArrayList;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final View cell;
		
		// A recycled cell is reused as is. Every visible field is then reset below, except the
		// label when none of its cases apply.
		if (convertView == null) {
	        LayoutInflater li = LayoutInflater.from(getContext());
	        cell = li.inflate(R.layout.gridview_invited_friends, null);
	    } else {
	        cell = convertView;
	    }
		
		final ImageView imgUser = (ImageView) cell.findViewById(R.id.imgUser);
		final TextView txtInfoUser = (TextView) cell.findViewById(R.id.txtInfoUser);
		final LinearLayout LayoutCell = (LinearLayout) cell.findViewById(R.id.LayoutCell);
		
		// Declared final so the click listeners created below capture the contact for this
		// position.
		final InvitedFriends Data = itemsArrayList.get(position);
		
		// Telvevia users get one silhouette drawable and everyone else gets the other.
		if (Data.getBlnIsTelveviaUser()) {
			imgUser.setImageDrawable(context.getResources().getDrawable(R.drawable.silouetteazzurra));
		}
		else{
			imgUser.setImageDrawable(context.getResources().getDrawable(R.drawable.silouettegrigia));
		}
		
		// Precedence is Facebook ID, then phone, then invited email. With a phone, only Telvevia
		// users show their name. If none applies, the text is not set.
		if (Data.getFacebookID() != 0) {
			txtInfoUser.setText(Data.getName() + " " + Data.getFamilyName());
		}
		else if ((Data.getDesTel() != null) && (!Data.getDesTel().isEmpty())) {
			if (Data.getBlnIsTelveviaUser()) {
				txtInfoUser.setText(Data.getName() + " " + Data.getFamilyName());
			}
			else{
				txtInfoUser.setText(Data.getDesTel());
			}
		}
		else if ((Data.getDesEmailInvitato() != null) && (!Data.getDesEmailInvitato().isEmpty()))
			txtInfoUser.setText(Data.getDesEmailInvitato());
		
		// Every tap inflates and positions a new popup, so nothing is kept between taps.
		LayoutCell.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v_) 
			{
				LayoutInflater layoutInflater = LayoutInflater.from(InvitedFriendsAdapter.this.getContext());
                View popupView = layoutInflater.inflate(R.layout.popup_invita, null);
                
                // Measured with no constraint (UNSPECIFIED), so getMeasuredWidth is
                // known before showing and can be used to center the popup.
                popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // Sized to its content, which matches the measured width used for centring.
                final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                
                // Closes the popup window when touch outside of it - when looses focus
                popupWindow.setContentView(popupView);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                
                int x;
                int y;
                final int[] location = new int[2];
                v_.getLocationOnScreen(location);

                // This centres the popup horizontally on the cell. For example, a cell at x=200
                // with width 100 and a popup 300 wide gives x = 200 - (300-100)/2 = 100.
                x = location[0] - ((popupView.getMeasuredWidth() - v_.getWidth())/2);
                // The popup goes one cell height above the cell's top, moved 10 px down.
                y = location[1] - v_.getHeight() + 10;
        		
        		DebugLog.d("x:" + x + ", y:" + y);
                
                TextView txtDetail = (TextView) popupView.findViewById(R.id.txtDetail);
                TextView txtInviteDate = (TextView) popupView.findViewById(R.id.txtInviteDate);
                Button btnSendInvitiation = (Button) popupView.findViewById(R.id.btnSendInvitiation);
                ImageView view = (ImageView) popupView.findViewById(R.id.imgPointer);
                LinearLayout LayoutSpacePointer = (LinearLayout) popupView.findViewById(R.id.LayoutSpacePointer);
                
                LinearLayout.LayoutParams  params = (LinearLayout.LayoutParams)LayoutSpacePointer.getLayoutParams();
                
                final int[] LocationLayoutCell = new int[2];
                LayoutCell.getLocationOnScreen(LocationLayoutCell);
                
                // The cell's x minus 30 picks one of three fixed left margins for the pointer
                // image. For example, x=80 gives 50, which maps to 110. x=250 gives 220, which
                // maps to 120. x=500 gives 470, which maps to 410.
                int PositionPointer = LocationLayoutCell[0] - 30;
        		        		
        		if (PositionPointer < 100) {
        			PositionPointer = 110;
        		}
        		else if (PositionPointer < 400){
        			PositionPointer = 120;
        		}
        		else {
        			PositionPointer = 410;
        		}
        		
        		DebugLog.d("LayoutCell: x=" + LocationLayoutCell[0] + ", PositionPointer=" + PositionPointer);
        		
                // Only the left margin changes, which shifts the pointer spacer along the popup.
                params.setMargins(PositionPointer, 0, 0, 0);
                LayoutSpacePointer.setLayoutParams(params);
                
                // With an empty invited email the phone is shown, otherwise the email.
                if (Data.getDesEmailInvitato().isEmpty())
                	txtDetail.setText(Data.getDesTel());
                else
                	txtDetail.setText(Data.getDesEmailInvitato());
                // The popup reads "invitato " followed by the invite date as dd/MM/yyyy, or
                // nothing after it if the date can't be parsed.
                txtInviteDate.setText("invitato " + getFormattedDate(Data.getDataInvito()));
                
                // INVISIBLE rather than GONE, so the button's space stays in the popup layout.
                if (Data.getBlnIsTelveviaUser())
                	btnSendInvitiation.setVisibility(View.INVISIBLE);
                else
                	btnSendInvitiation.setVisibility(View.VISIBLE);
                
                btnSendInvitiation.setOnClickListener(new View.OnClickListener() 
                {
					
					@Override
					public void onClick(View v) 
					{
						// An empty email resends by phone as type 3; otherwise it resends by email
						// as type 1.
						try {
							
							if (Data.getDesEmailInvitato().isEmpty())
								SendInvite(Data.getDesTel(), 3);
							else SendInvite(Data.getDesEmailInvitato(), 1);
							
						} catch (JSONException e) {
							e.printStackTrace();
							
							// Hides the progress dialog if building the request throws.
							InvitaActivity.hideLoadindProgressDlg();
						}
					}
				});
                
                // The popup is placed at the x and y computed above, with no gravity applied.
                popupWindow.showAtLocation(v_, Gravity.NO_GRAVITY, x, y);
                
			}
		});
 
		return cell;
		
	}
	
	/**
	 * Turns a yyyy-MM-dd'T'HH:mm:ss timestamp into dd/MM/yyyy. A string that doesn't parse gives
	 * an empty result.
	 */
	private String getFormattedDate(String inputDate)
	{
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date;
        String formattedDate = "";
        
		try {
			date = date_format.parse(inputDate);
			SimpleDateFormat postFormater = new SimpleDateFormat("dd/MM/yyyy"); 
	        formattedDate = postFormater.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return formattedDate;
	}
	
	/**
	 * Sends one invite. If the device is offline it only shows the no-connectivity dialog.
	 * Otherwise it posts SessionToken, InviteType, a Contacts array holding one ContactID, and
	 * InvitationText, then reports the HTTP status through croutons or a toast.
	 */
	private void SendInvite(String Contact, final int InviteType) throws JSONException
	{
		if (!InvitaActivity.isConnected(getContext())) {
			InvitaActivity.showDlgNoConnectivity();
		}
		else{
			// Invio la richiesta al WS
			String session_token = InvitaActivity.getSessionToken();
			JsonArray jsonArrContacts = new JsonArray();
			JsonObject obj = new JsonObject();
			obj.addProperty("ContactID", Contact);
			jsonArrContacts.add(obj);
			DebugLog.d("ContactIDs:" + jsonArrContacts.toString());
			
			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", session_token);
			json.addProperty("InviteType", InviteType); 
			json.add("Contacts", jsonArrContacts);
			
			String InviteBody = "";
			
			// The invitation text is read from config with a key chosen by type. Any type other
			// than 1 or 3 would send an empty text.
			if (InviteType == 1) {
				InviteBody = InvitaActivity.getConfigValue(512);
			}
			else if (InviteType == 3) {
				InviteBody = InvitaActivity.getConfigValue(523);
			}
			
			json.addProperty("InvitationText", InviteBody);
			
			// The endpoint is the API domain resource with the invite path appended.
			String api_url = InvitaActivity.getResources().getString(R.string.api_domain) + 
					InvitaActivity.getResources().getString(R.string.api_user_invite_friends);
			
			DebugLog.d(json.toString());
			// Shown before the request starts.
			InvitaActivity.showLoadindProgressDlg();
			// The X-Telvevia header carries the version value. withResponse keeps the HTTP status so
			// the switch below can read it.
			Ion.with(InvitaActivity, api_url)
			   .setHeader("X-Telvevia", InvitaActivity.getVersionHTTPHeader())
			   .setJsonObjectBody(json).asJsonObject().withResponse()
			   .setCallback(new FutureCallback<Response<JsonObject>>() {
			       
				   @Override
				   public void onCompleted(Exception e, Response<JsonObject> result) {
			        
					   String error_code = "";
					   String error_message = "";
					   
					   // A null result means no HTTP response came back, so the switch is skipped.
					   if (result != null) {
						   
						   DebugLog.d("Header: " + result.getHeaders().getResponseCode());
						   switch(result.getHeaders().getResponseCode())
						   {
						   	case HttpResponseCode.STATUS_OK: // Request is successfull
						   		// A 200 status that still carries an exception is treated as a
						   		// failure and shows the default error.
						   		if (e != null) {
						   			
						   			InvitaActivity.showCrouton(InvitaActivity.getResources().getString(R.string.error_ws_default));
						   			DebugLog.e(e.getMessage());
						   			e.printStackTrace();
						   		}
						   		else {
						   			// The toast wording depends on the type: email for 1, message
						   			// otherwise.
						   			Toast.makeText(InvitaActivity.getBaseContext(), (InviteType == 1) ? "Email inviata" : "Messaggio inviato", Toast.LENGTH_SHORT).show();
						   			InvitaActivity.hideLoadindProgressDlg();
						   		}
						   		break;
						   	case HttpResponseCode.STATUS_BAD_REQUEST: // Request is bad
						   		// A 400 response shows the server's Message field when there is a
						   		// body, otherwise the default error.
						   		if(result.getResult() == null) {
							   
						   			InvitaActivity.showCrouton(InvitaActivity.getResources().getString(R.string.error_ws_default));
						   		}
						   		else {
							   
						   			String error_generic_string = result.getResult().get("Message").getAsString();
						   			InvitaActivity.showCrouton(error_generic_string);
						   			DebugLog.e("Error Message: " + error_generic_string);
						   		}
						   		break;
						   	// 401 falls through to share the 403 handling.
						   	case HttpResponseCode.STATUS_UNAUTHORIZED: // Request is unothorized 
						   	case HttpResponseCode.STATUS_FORBIDDEN: // Request is forbidden
						   		if(result.getResult() == null) {
							   
						   			InvitaActivity.showCrouton(InvitaActivity.getResources().getString(R.string.error_ws_default));
						   		}
						   		else {
							   
						   			error_code = result.getResult().get("Message").getAsString();
						   			// The Message value becomes the suffix of a string resource
						   			// name. For example, Message "12" looks up "error_api_12".
						   			error_message = InvitaActivity.getStringResourceByName("error_api_" + error_code);
							 
						   			InvitaActivity.showCrouton(error_message);
						   			DebugLog.e("Error Message: " + error_message);
						   		}
						   		break;
						   	// Any other status, including 5xx, shows the default error.
						   	default:
						   		InvitaActivity.showCrouton(InvitaActivity.getResources().getString(R.string.error_ws_default));
						   		DebugLog.e("SendInvite: Errore interno nel server");
						   		break;
						   }
					   }
					   else {
						   // No answer, e.g. a network failure: the error also hides the progress dialog.
						   InvitaActivity.showCrouton(InvitaActivity.getResources().getString(R.string.error_ws_default));
					   }
				   }
			});
		}
	}
	
}
