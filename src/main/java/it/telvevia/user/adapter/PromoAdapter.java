/*
 * Shows a merchant's promotions as list rows and opens their detail dialogs, with lookups in the
 * local ActiveAndroid tables. getView sends each promo, by its type number, to one of three row
 * builders, and each builder reuses a recycled row only when the row's holder was built for the
 * same type. Rows for types 1 and 2 also look up push rows for the merchant to show or hide a push
 * panel. Tapping a row's conditions or extras area opens a dialog built from an HTML asset or from
 * the merchant's type 4, 5 and 6 promos. Title and description text come from PromoType pattern
 * rows and ConfigParam rows.
 */
package it.telvevia.user.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;

import it.telvevia.user.MainActivity;
import it.telvevia.user.MerchantActivity_;
import it.telvevia.user.R;
import it.telvevia.user.model.ConfigParam;
import it.telvevia.user.model.Merchant;
import it.telvevia.user.model.Promo;
import it.telvevia.user.model.PromoType;
import it.telvevia.user.model.Push;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.GeoUtilities;
import it.telvevia.user.util.Phrase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;

public class PromoAdapter extends BaseAdapter {

	private static final String TAG = "PromoAdapter";
    /**
     * Built once in the constructor from the caller's list, so later changes to that list are not
     * seen here.
     */
    List<Promo> data = new ArrayList<Promo>();
    Context context;
    /**
     * Static, so all instances share one inflater, and each new adapter replaces it with one from
     * its own context.
     */
    private static LayoutInflater inflater = null;

    /**
     * Copies every promo whose type is not 8, in order; a null list gives an empty adapter.
     */
    public PromoAdapter(Context context, List<Promo> data) {
        this.context = context;
        if (data != null) {
        	for (int i = 0; i < data.size(); i++) {
        		if (data.get(i).getPrgPromoType() != 8)
        			this.data.add(data.get(i));
        	}
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return (data!=null) ? data.size() : 0;
    }

    @Override
    public Promo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        
        final Promo promo = getItem(position);
        // A null entry gives no view at all for that position.
        if (promo == null)
        	return null;

        // Types 1 to 3 use the merchant row, 8 the invite row, and every other type the type-10
        // row.
        switch (promo.getPrgPromoType()) {
        case 1:
        case 2:
        case 3:
        	vi = createViewPromo1(promo, vi, parent);
        	break;
        case 8:
        	vi = createViewPromoTelveviaToUser8(promo, vi, parent);
            break;
        default:
        	vi = createViewPromoTelveviaToUser10(promo, vi, parent);
            break;
        }

        return vi;
    }

    /**
     * Builds or refreshes a merchant promo row: a reused holder keeps its view references, and
     * every field is then set again for this promo. Recycled rows keep the last promo's text,
     * visibility and listeners otherwise.
     */
    private View createViewPromo1(final Promo promo, View vi, ViewGroup parent) {
    	PromoViewHolder holder;

    	// A recycled row is reused only if its holder was made for the same promo type, since
    	// types 1/2 and 3 use different layouts.
    	if (vi != null && ((PromoViewHolder) vi.getTag()).prgPromoType == promo.getPrgPromoType()) {
    		holder = (PromoViewHolder) vi.getTag();
    		switch (promo.getPrgPromoType()) {
            case 1:
            case 2:
            	// Run again on reuse, because the recycled row may still show the push panel of
            	// the promo it held before.
            	checkPromoAndViewForPush(promo, vi);
            	break;
            case 3:
            	break;
            }
        } else {
        	DebugLog.d("###view INIT");
        	switch (promo.getPrgPromoType()) {
            case 1:
            case 2:
	        	// Types 1 and 2 share the layout that holds the push panel; type 3 gets its own
	        	// layout, and the push check is skipped for it.
	        	vi = inflater.inflate(R.layout.listview_single_promo_1, parent, false);// inits the view from xml.
	        	checkPromoAndViewForPush(promo, vi);
	        	break;
            case 3:
	        	vi = inflater.inflate(R.layout.listview_single_promo_2, parent, false);// inits the view from xml.
	        	break;
            }
        	holder = new PromoAdapter.PromoViewHolder();
            holder.prgPromoType = promo.getPrgPromoType();
        	holder.img_background = (ImageView) vi.findViewById(R.id.imageView1);
        	holder.txt_merchant = (TextView)vi.findViewById(R.id.txt_merchant);
        	holder.txt_category = (TextView)vi.findViewById(R.id.txt_category);
        	holder.txt_days = (TextView)vi.findViewById(R.id.txt_num_days);
        	holder.txt_days_desc = (TextView)vi.findViewById(R.id.txt_days_desc);
        	holder.txt_perc_promo = (TextView)vi.findViewById(R.id.txt_perc_promo);
        	holder.txt_num_credits = (TextView)vi.findViewById(R.id.txt_num_credits);
        	holder.layout_map = (LinearLayout)vi.findViewById(R.id.layout_map);
        	holder.txt_distance = (TextView)vi.findViewById(R.id.txt_distance);
            holder.img_time = (ImageView)vi.findViewById(R.id.img_time);

            holder.img_whitegift = (ImageView)vi.findViewById(R.id.img_whitegift);
            holder.img_whitecoppa = (ImageView)vi.findViewById(R.id.img_whitecoppa);
            holder.img_whitebonus = (ImageView)vi.findViewById(R.id.img_whitebonus);
        	holder.layout_conditions = (LinearLayout)vi.findViewById(R.id.layout_conditions);
        	holder.layout_promo_plus = (LinearLayout)vi.findViewById(R.id.layout_promo_plus);
        	
        	// The holder stored as tag is what the reuse test reads on the next bind.
        	vi.setTag(holder);
        }
        
    	// Loads the merchant logo, falling back to the sfondoblu drawable if loading fails; with
    	// no merchant or an empty URL the image is left untouched.
    	if (promo.getAzienda() != null && !promo.getAzienda().getUrlLogo().isEmpty()) {
    		Picasso.with(context).load(promo.getAzienda().getUrlLogo()).error(R.drawable.sfondoblu).into(holder.img_background);
        }

        // A time slot number above zero shows the clock icon; zero or less hides it.
        if (promo.getPrgSlotOrario().intValue() > 0) {
        	holder.img_time.setVisibility(View.VISIBLE);
        } else {
        	holder.img_time.setVisibility(View.GONE);
        }

        if (promo.getAzienda() != null) {
	        holder.txt_merchant.setText(promo.getAzienda().getDesRagSoc());
	        if (promo.getAzienda().getTipoAzienda() != null) {
		        holder.txt_category.setText(promo.getAzienda().getTipoAzienda().getDesTipoAzienda());
	        }
	
	        if (promo.getAzienda().showPromoBirthday()) {
	        	holder.img_whitegift.setVisibility(View.VISIBLE);
	        } else {
	        	holder.img_whitegift.setVisibility(View.GONE);
	        }
	
	        if (promo.getAzienda().showPromoFirstVisit()) {
	        	holder.img_whitecoppa.setVisibility(View.VISIBLE);
	        } else {
	        	holder.img_whitecoppa.setVisibility(View.GONE);
	        }
	
	        if (promo.getAzienda().showPromoBonus()) {
	        	holder.img_whitebonus.setVisibility(View.VISIBLE);
	        } else {
	        	holder.img_whitebonus.setVisibility(View.GONE);
	        }
        }
        holder.txt_days_desc.setText(promo.getDesGiorniValiditaCondizioni());
        
        // A distance of -1 means unknown: the map link is hidden and the text reads "n.d."
        // instead.
        if (promo.getDistance() != -1) {
	        holder.layout_map.setVisibility(View.VISIBLE);
	        holder.txt_distance.setText(GeoUtilities.formatDistanceV1(promo.getDistance()));
	        // Tapping the distance opens the map in the hosting MainActivity focused on this
	        // promo's merchant, so the context must be a MainActivity.
	        holder.layout_map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) context).setMapFragment(false, promo.getPrgAzienda());
				}
			});
        } else {
        	holder.layout_map.setVisibility(View.GONE);
        	holder.txt_distance.setText("n.d.");
        }
        
        holder.txt_perc_promo.setText(promo.getValPercCreditsGift().toString());
        holder.txt_num_credits.setText(promo.getTxtNumCredits(true));
        
        // Whole days left until the promo's end time, truncated toward zero: 36 hours left shows
        // 1, 20 hours left shows 0, and a past end time gives a negative number.
        DateTime today = new DateTime();
		Duration dur = new Duration(today, (promo.getDatetimeDataA()));
		holder.txt_days.setText(String.valueOf(dur.getStandardDays()));

		holder.layout_conditions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogConditions(promo);
			}
        });
		// The extras area is shown and tappable only while the merchant shows a birthday,
		// first-visit or bonus promo. Otherwise, or without a merchant, it is hidden.
		if (promo.getAzienda() != null && (promo.getAzienda().showPromoBirthday() || promo.getAzienda().showPromoBonus() || promo.getAzienda().showPromoFirstVisit())) {
			holder.layout_promo_plus.setVisibility(View.VISIBLE);
			holder.layout_promo_plus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialogPromoPlus(promo);
				}
	        });
		} else {
			holder.layout_promo_plus.setVisibility(View.GONE);
		}
    	
		Merchant azienda = promo.getAzienda();

		// The credit-card label is in only some layouts, hence the null check; it is shown when
		// the merchant has credit cards disabled and made invisible when they are enabled.
		View label = vi.findViewById(R.id.layout_cc_enabled);

    	if (azienda != null && label != null) {
    		if (azienda.isBlnEnableCC()) {
    			label.setVisibility(View.INVISIBLE);
    		} else {
    			label.setVisibility(View.VISIBLE);
    		}
    	}

    	return vi;
    }

    /**
     * Shows the push panel when the merchant has stored push rows and hides it otherwise. The
     * container's weight sum goes to 2 or 1 so the promo half fills the row when the panel is
     * hidden.
     */
    private void checkPromoAndViewForPush(final Promo promo, View vi) {
    	List<Push> push_list = null;
    	boolean _hide_push_layout = true;
    	if (promo != null) {
    		if (promo.getPrgAzienda() > 0) {
    			int prgAzienda = promo.getPrgAzienda();
    			try {
    				// Query failures are only logged; push_list then stays null and the panel is
    				// hidden.
    				push_list = new Select()
        			.from(Push.class)
        			.where("prgAzienda = "+prgAzienda)
        			.execute();
    			} catch (SQLiteException ex) {
    				Log.e(TAG, "SqlError: "+ex.getMessage());
    			}
    			if (push_list != null && push_list.size() > 0) {
    				// Only the first matching push row is shown, even when several exist.
    				Push push = push_list.get(0);
    				// attiva la visualizzazione push
    	        	LinearLayout layout_promo_container = (LinearLayout) vi.findViewById(R.id.layout_promo_container);
    	        	if (layout_promo_container != null) {
    	        		_hide_push_layout = false;
    	            	layout_promo_container.setWeightSum(2);
    	            	
    	            	View layout_push = vi.findViewById(R.id.layout_push);
    	            	layout_push.setVisibility(View.VISIBLE);
    	    			
    	                TextView txt_perc_push = (TextView) layout_promo_container.findViewById(R.id.txt_perc_push);
    	                TextView txt_perc_push_perc = (TextView) layout_promo_container.findViewById(R.id.pushtTextView);
    	                TextView txt_num_push = (TextView) layout_promo_container.findViewById(R.id.txt_num_push);
    	                TextView txt_perc_push2 = (TextView) layout_promo_container.findViewById(R.id.txt_perc_push2);
    	                
    	                // With 5 gift credits the panel shows "5" with its percent label and "IN
    	                // REGALO"; with 0 it shows the alternative text and "PER TE".
    	                if (push.getNumCreditiInRegalo() != 0) {
    	                	txt_perc_push.setText(push.getNumCreditiInRegalo().toString());
    	                	txt_perc_push2.setVisibility(View.GONE);
    	                	txt_perc_push.setVisibility(View.VISIBLE);
    	                	txt_perc_push_perc.setVisibility(View.VISIBLE);
    	                	txt_num_push.setText("IN REGALO");
    	                } else {
    	                	txt_perc_push2.setVisibility(View.VISIBLE);
    	                	txt_perc_push.setVisibility(View.GONE);
    	                	txt_perc_push_perc.setVisibility(View.GONE);
    	                	txt_num_push.setText("  PER TE  ");
    	                }
    	        	}
    			}
    		} 
    	}
    	// Also reached when the promo has no merchant number, no push rows exist or the container
    	// is missing from the layout.
    	if (_hide_push_layout) {
    		LinearLayout layout_promo_container = (LinearLayout) vi.findViewById(R.id.layout_promo_container);
        	if (layout_promo_container != null) {
        		layout_promo_container.setWeightSum(1);
    			
    			View layout_push = vi.findViewById(R.id.layout_push);
    			layout_push.setVisibility(View.GONE);
        	}
    	}
	}

	/**
	 * Builds the row for every type not handled elsewhere: only the days left and a conditions tap
	 * area.
	 */
	private View createViewPromoTelveviaToUser10(final Promo promo, View vi, ViewGroup parent) {
    	PromoViewHolder holder;

    	if (vi != null && ((PromoViewHolder) vi.getTag()).prgPromoType == promo.getPrgPromoType()) {
    		holder = (PromoViewHolder) vi.getTag();
        } else {
        	vi = inflater.inflate(R.layout.listview_single_promo_4, parent, false);// inits the view from xml.
        	holder = new PromoAdapter.PromoViewHolder();
            holder.prgPromoType = promo.getPrgPromoType();
        	holder.txt_day_promo = (TextView) vi.findViewById(R.id.txt_day_promo);
        	holder.layout_conditions = (LinearLayout)vi.findViewById(R.id.layout_conditions);
        	vi.setTag(holder);
        }

        DateTime today = new DateTime();
		Duration dur = new Duration(today, (promo.getDatetimeDataA()));
		// The days text is set only when the layout has that view.
		if (holder.txt_day_promo != null)
			holder.txt_day_promo.setText(String.valueOf(dur.getStandardDays()));

		// Opens the conditions layout as a bare dialog, without the HTML text or merchant link
		// that showDialogConditions adds.
		holder.layout_conditions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(R.layout.dialog_conditions);
				dialog.show();
			}
        });

    	return vi;
    }
    
    /**
     * Builds the invite-a-friend row: the title is pattern type 4 of promo type 8, and the
     * description is pattern type 16 of type 8 with its sysinvite placeholder filled from config
     * parameter 508.
     */
    private View createViewPromoTelveviaToUser8(final Promo promo, View vi, ViewGroup parent) {
    	PromoViewHolder holder;

    	if (vi != null && ((PromoViewHolder) vi.getTag()).prgPromoType == promo.getPrgPromoType()) {
    		holder = (PromoViewHolder) vi.getTag();
        } else {
        	vi = inflater.inflate(R.layout.listview_single_promo_4_8, parent, false);// inits the view from xml.
        	holder = new PromoAdapter.PromoViewHolder();
            holder.prgPromoType = promo.getPrgPromoType();
        	holder.txt_title_promo = (TextView) vi.findViewById(R.id.txt_title_promo);
        	vi.setTag(holder);
        }

        holder.txt_title_promo.setText(getPromoPatternValue(8, 4));
        
        try {
	        String sysinvite = getConfigValue(508);
	        // Any failure while building or setting the description is swallowed, leaving the row
	        // without it.
	        CharSequence formatted_promo_desc = "INVITA UN AMICO!\n" + Phrase.from(getPromoPatternValue(8, 16)).put("sysinvite", sysinvite).format();
	        holder.txt_desc_promo.setText(formatted_promo_desc);
        } catch (Exception ex) {
        }

    	return vi;
    }

    /**
     * Caches a row's child views so rebinding skips findViewById. One class serves all layouts,
     * and fields missing from a layout stay null.
     */
    static class PromoViewHolder {
        TextView txt_merchant;
        TextView txt_category;
        TextView txt_days;
        TextView txt_days_desc;
        TextView txt_perc_promo;
        TextView txt_num_credits;
        ImageView img_background;
        ImageView img_whitegift;
        ImageView img_whitecoppa;
        ImageView img_whitebonus;
        LinearLayout layout_map;
        ImageView img_time;
        TextView txt_distance;
        TextView txt_day_promo;
        LinearLayout layout_conditions;
        LinearLayout layout_promo_plus;
        /**
         * The promo type the row was inflated for, compared in each builder before reusing a
         * recycled row.
         */
        int prgPromoType;
        
        TextView txt_title_promo;
        Button btn_invite;
        public TextView textView5;
        TextView txt_desc_promo;
    }

    /**
     * Opens the conditions dialog: a tap on its outer layout closes it, and an underlined link
     * closes it and opens the merchant screen with the promo's merchant number as "id_merchant".
     */
    protected void showDialogConditions(Promo promo) {
    	Dialog dialog = new Dialog(context);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_conditions);
        
		LinearLayout dialog_layout = (LinearLayout)dialog.findViewById(R.id.dialog_conditions_layout);
		dialog_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
        });
        
	    TextView txt_products = (TextView) dialog.findViewById(R.id.txt_link);
	    SpannableString content = new SpannableString(context.getString(R.string.conditions_products));
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    txt_products.setText(content);
	    txt_products.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(context.getApplicationContext(), MerchantActivity_.class);
				intent.putExtra("id_merchant", promo.getPrgAzienda());
				context.startActivity(intent);
			}
	    });
    	
    	String prompt = "";
		try {
			// Reads the whole condizioni.html asset into memory; if it cannot be opened the
			// WebView gets an empty page instead.
			InputStream is = context.getAssets().open("condizioni.html");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			prompt = new String(buffer);
			// Fills the two template placeholders with the promo's credit and validity condition
			// texts.
			prompt = prompt.replace("%DesValCreditsCondizioni%", promo.getDesValCreditsCondizioni());
			prompt = prompt.replace("%DesValiditaCondizioni%", promo.getDesValiditaCondizioni());
		} catch (IOException ex) {
			DebugLog.e("Couldn't open html template");
		}
		final WebView html = (WebView)dialog.findViewById(R.id.webView);
		// With the assets folder as base URL, relative links in the template resolve against the
		// app's assets.
		html.loadDataWithBaseURL("file:///android_asset/", prompt, "text/html", "utf-8", null);
		// Any touch on the page closes the dialog; returning false leaves the event to the
		// WebView.
		html.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dialog.dismiss();
				return false;
			}
		});
		// Long clicks are consumed and long clicking is disabled, so a long press starts no text
		// selection.
		html.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		html.setLongClickable(false);
		html.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Lists the merchant's promos of types 4, 5 and 6 in a dialog, one inflated entry per promo,
	 * each with its icon, upper-cased title and condition text; tapping the outer layout closes
	 * it.
	 */
	protected void showDialogPromoPlus(Promo promo) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_promo_plus);
        
        LinearLayout dialog_layout = (LinearLayout)dialog.findViewById(R.id.dialog_promo_plus_layout);
        dialog_layout.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	dialog.dismiss();
	        }
        });
        LinearLayout listview_promos = (LinearLayout) dialog.findViewById(R.id.listview_promos);
        
        // Uses the merchant's own number, so the promo must have a merchant here.
        List<Promo> promos_plus = getPromoPlus(promo.getAzienda().getPrgAzienda());
        
        for (Promo promoP : promos_plus) {
        	View promo_entry = inflater.inflate(R.layout.listview_single_promo_plus, null, false);
        	
        	ImageView img_promo = (ImageView) promo_entry.findViewById(R.id.img_promo);
        	TextView txt_promo_title = (TextView) promo_entry.findViewById(R.id.txt_promo_title);
        	TextView txt_promo_desc = (TextView) promo_entry.findViewById(R.id.txt_promo_desc);
        	RelativeLayout layout_bonus = (RelativeLayout) promo_entry.findViewById(R.id.layout_bonus);
        	
        	// Type 4 gets the gift icon, 5 the first-visit icon and 6 the bonus icon; any other
        	// type hides the icon.
        	int img_res = 0;
        	switch (promoP.getPrgPromoType()) {
        	case 4:
        		img_res = R.drawable.promogift;
        		break;
        	case 5:
        		img_res = R.drawable.promofirst;
        		break;
        	case 6:
        		img_res = R.drawable.promobonus;
        		break;
        	default:
        		break;
        	}
        	if (img_res > 0)
        		img_promo.setImageResource(img_res);
        	else
        		img_promo.setVisibility(View.GONE);

        	// Entry titles come from pattern type 4 of the entry's own promo type, or "" when no
        	// pattern row exists.
        	String title = getPromoPatternValue(promoP.getPrgPromoType(), 4);

        	if (promoP.getPrgPromoType() == 6) {
        		layout_bonus.setVisibility(View.VISIBLE);
        		
        		TextView txt_bonus_mid = (TextView) promo_entry.findViewById(R.id.txt_bonus_mid);
        		TextView txt_bonus_max = (TextView) promo_entry.findViewById(R.id.txt_bonus_max);
        		ImageView img_barra_vuota = (ImageView) promo_entry.findViewById(R.id.img_barra_vuota);
        		ImageView img_barra_piena = (ImageView) promo_entry.findViewById(R.id.img_barra_piena);
            	
            	// For bonus promos the filled bar is scaled to spending: with an empty bar 200
            	// wide, 30 spent and a 120 threshold, the filled bar is 200 * 30 / 120 = 50 wide,
            	// and the labels read 120 and 60.
            	int width_barra_vuota = layout_bonus.getLayoutParams().width;
            	img_barra_vuota.getLayoutParams().width = width_barra_vuota;

            	float width_barra_piena = 0;
            	
            	float valSogliaSpesaMinima = promoP.getValSogliaSpesaMinima();
            	float valSpesaEffettuata = promoP.getValSpesaEffettuata();
                // A threshold of zero or less leaves both labels as inflated and the filled bar at
                // width 0, which also avoids dividing by zero.
                if (valSogliaSpesaMinima > 0) {
                	txt_bonus_max.setText(String.valueOf(Math.round(valSogliaSpesaMinima)));
                	txt_bonus_mid.setText(String.valueOf(Math.round(valSogliaSpesaMinima / 2)));
                	
                	width_barra_piena = width_barra_vuota * valSpesaEffettuata / valSogliaSpesaMinima;
                }
	            
	            img_barra_piena.getLayoutParams().width = Math.round(width_barra_piena);
        	} else
        		layout_bonus.setVisibility(View.GONE);
        	
        	txt_promo_title.setText(title.toUpperCase());
        	String desCondizioni = promoP.getDesCondizioni();
        	if (promoP.getPrgPromoType() == 5 || promoP.getPrgPromoType() == 6) {	// valore dinamico per i promo plus
        		// Whole days from now to the promo's end replace {numggout}: 1 gives "1 giorno", 3
        		// gives "3 giorni", and 0 gives "0 giorni".
        		int days = Days.daysBetween(DateTime.now(), promoP.getDatetimeDataA()).getDays();
        		desCondizioni = desCondizioni.replace("{numggout}", String.valueOf(days) + ((days == 1) ? " giorno" : " giorni"));
        	}
        	txt_promo_desc.setText(desCondizioni);
        	listview_promos.addView(promo_entry);
        }

		dialog.show();
	}

	/**
	 * Loads the merchant's promos of types 4, 5 and 6, sorted by type, so the dialog lists them as
	 * gift, first visit, bonus.
	 */
	private List<Promo> getPromoPlus(int prgAzienda) {
    	List<Promo> promos = new Select()
		.from(Promo.class)
		.where("prgAzienda = "+prgAzienda+" AND (prgPromoType = 4 OR prgPromoType = 5 OR prgPromoType = 6)")
		.orderBy("prgPromoType ASC")
		.execute();
    	
    	return promos;
	}
	
    /**
     * Returns the value of the config row with the given key, or null when no such row exists.
     */
    protected String getConfigValue(int config_key) {
		ConfigParam config_param = new Select()
		.from(ConfigParam.class)
		.where("PrgSysParametro = " + config_key)
		.executeSingle();
    	String valueSysParametro = null;
		if (config_param != null) {
			DebugLog.d("ConfigParam: "+config_param.getPrgSysParametro()+" : "+config_param.getValueSysParametro());
    		valueSysParametro = config_param.getValueSysParametro();
    	} else {
    		DebugLog.e("ConfigParam: "+config_key+" nullo o non trovato!");
    	}
		return valueSysParametro;
	}

	/**
	 * Returns the pattern text stored for a promo type and pattern type, or "" when none exists,
	 * so callers can set it as text without a null check.
	 */
	protected String getPromoPatternValue(int PrgPromoType, int PrgPatternType) {
    	PromoType pattern_promo = new Select()
		.from(PromoType.class)
		.where("PrgPromoType = " + PrgPromoType + " AND PrgPatternType = " + PrgPatternType)
		.executeSingle();
    	String desPattern = "";
		if (pattern_promo != null) {
    		desPattern = pattern_promo.getDesPattern();
    	} else {
    		DebugLog.e("Pattern nullo o non trovato!");
    	}
		return desPattern;
	}
}
