/*
 * Builds the pages of a swipeable credit-card carousel from the list of CreditCard objects. Each
 * page inflates one card layout, then picks what to show from two checks: whether the card is the
 * default, and whether its PrgCard is -1. A PrgCard of -1 makes the page an add-new slot. Taps are
 * passed back to the hosting CreditCardMainActivity: activeCard, AddCreditCard, or setCardDefault
 * once a dialog confirms it. The page's root view is also the key object the ViewPager keeps, so
 * instantiateItem, isViewFromObject and destroyItem all rely on that root being a RelativeLayout.
 */
package it.telvevia.user.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import it.telvevia.user.R;
import it.telvevia.user.activity.creditcard.CreditCardMainActivity;
import it.telvevia.user.model.CreditCard;
import it.telvevia.user.model.CreditCardData;

import java.util.List;

public class CreditCardSwipeAdapter extends PagerAdapter {

	/**
	 * Supplies the inflater service, string resources and colors for every page.
	 */
	Context context;
	/**
	 * Stored by reference, not copied, so getCount and getItem read the caller's list as it is at
	 * call time.
	 */
	List<CreditCard> data;
    /**
     * Receives all card actions and is the owner of the confirmation dialog.
     */
    CreditCardMainActivity activity;
	
	public CreditCardSwipeAdapter(Context context, List<CreditCard> data, CreditCardMainActivity activity){
		
		this.context = context;
		this.data = data;
        this.activity = activity;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so an identity check is enough
		// to match them. The cast fails unless the layout root is a RelativeLayout.
		return view==((RelativeLayout)object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent. The view is attached to the pager further down with addView.
		View v = inflater.inflate(R.layout.credit_card_single, null, false);

		ImageView img_cc_bg = (ImageView)v.findViewById(R.id.img_cc_bg);
        ImageView img_cc_overlay = (ImageView)v.findViewById(R.id.img_cc_overlay);
		ImageView img_cc_flag_use = (ImageView)v.findViewById(R.id.img_cc_flag_use);
		ImageView img_cc_type = (ImageView)v.findViewById(R.id.img_cc_type);

		TextView txt_cc_active_it = (TextView)v.findViewById(R.id.txt_cc_active_it);
		TextView txt_cc_default_it = (TextView)v.findViewById(R.id.txt_cc_default_it);

		TextView lbl_cc_holder = (TextView)v.findViewById(R.id.label_cc_holder);
		TextView lbl_cc_expire = (TextView)v.findViewById(R.id.label_cc_expire);

		TextView txt_cc_number = (TextView)v.findViewById(R.id.txt_cc_number);
		TextView txt_cc_holder = (TextView)v.findViewById(R.id.txt_cc_holder);
		TextView txt_cc_expire = (TextView)v.findViewById(R.id.txt_cc_expire);

		// getItem indexes the list directly, so position must be in 0..getCount()-1.
		CreditCard card = getItem(position);

        //Overlay & Active BTN & I'm Default BTN
        if(!card.isDefault()) {

            // A non-default card hides the background, shows the overlay and offers the
            // make-default text. The default card keeps its background and the in-use flag, and
            // hides both action texts.
            img_cc_bg.setVisibility(View.INVISIBLE);
            img_cc_overlay.setVisibility(View.VISIBLE);
            img_cc_flag_use.setVisibility(View.GONE);

            txt_cc_active_it.setVisibility(View.GONE);
            txt_cc_default_it.setVisibility(View.VISIBLE);
        } else {
            img_cc_bg.setVisibility(View.VISIBLE);
            img_cc_overlay.setVisibility(View.GONE);
            img_cc_flag_use.setVisibility(View.VISIBLE);

            txt_cc_active_it.setVisibility(View.GONE);
            txt_cc_default_it.setVisibility(View.GONE);
        }

        //Card Valida
        if(card.getPrgCard() != -1){
            // Any PrgCard other than -1 is a stored card. Its number, its uppercased holder name
            // and its expiry (month and year joined by a slash) are shown.
            lbl_cc_holder.setVisibility(View.VISIBLE);
            lbl_cc_expire.setVisibility(View.VISIBLE);

            txt_cc_number.setVisibility(View.VISIBLE);
            txt_cc_holder.setVisibility(View.VISIBLE);
            txt_cc_expire.setVisibility(View.VISIBLE);

            txt_cc_number.setText(card.getNumFinaleCartaCustom());
            txt_cc_holder.setText(card.getHolderName().toUpperCase());
            txt_cc_expire.setText(card.getExpirationMonth() + "/" + card.getExpirationYear());

            //Type
            img_cc_type.setVisibility(View.VISIBLE);

            // The lowercased type is checked against each type string resource, and a match sets
            // that brand logo. If nothing matches, the layout's own image stays. A resource value
            // containing uppercase letters can never match.
            String cardType = card.getTipoCarta().toLowerCase();

            if(cardType.equals(context.getResources().getString(R.string.credit_card_type_visa)))
                img_cc_type.setImageResource(R.drawable.visa);
            if(cardType.equals(context.getResources().getString(R.string.credit_card_type_postepay)))
                img_cc_type.setImageResource(R.drawable.postepay);
            if(cardType.equals(context.getResources().getString(R.string.credit_card_type_mastercard)))
                img_cc_type.setImageResource(R.drawable.mastercard);

            txt_cc_active_it.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.activeCard();
				}
			});

            txt_cc_default_it.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the positive button reaches setCardDefault, through
                    // dialogClickListener_defaultCard. The negative button just closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
                    builder.setMessage(context.getResources().getString(R.string.credit_card_default_message)).setPositiveButton(context.getResources().getString(R.string.dialog_confirm_conferma), dialogClickListener_defaultCard)
                            .setNegativeButton(context.getResources().getString(R.string.dialog_confirm_annulla), dialogClickListener_defaultCard).show();
                }
            });
		} else {
            // PrgCard -1 turns the page into an add-new slot. The logo, holder and expiry are
            // hidden, and the active text is relabelled with the uppercased add-new string and
            // opens AddCreditCard.
            img_cc_bg.setVisibility(View.INVISIBLE);
            txt_cc_default_it.setVisibility(View.INVISIBLE);
			txt_cc_active_it.setVisibility(View.VISIBLE);

			img_cc_type.setVisibility(View.INVISIBLE);

            txt_cc_holder.setVisibility(View.INVISIBLE);
            txt_cc_expire.setVisibility(View.INVISIBLE);

            txt_cc_active_it.setText(context.getResources().getString(R.string.credit_card_main_add_new).toUpperCase());

			txt_cc_active_it.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.AddCreditCard();
				}
			});
        }

        // This runs after both branches so it sees the final overlay state. The overlay is shown
        // only for non-default cards, and in that case the card texts switch to black.
        if(img_cc_overlay.getVisibility() == View.VISIBLE){
            lbl_cc_holder.setTextColor(context.getResources().getColor(R.color.telvevia_txt_black));
            lbl_cc_expire.setTextColor(context.getResources().getColor(R.color.telvevia_txt_black));
            txt_cc_number.setTextColor(context.getResources().getColor(R.color.telvevia_txt_black));
            txt_cc_holder.setTextColor(context.getResources().getColor(R.color.telvevia_txt_black));
            txt_cc_expire.setTextColor(context.getResources().getColor(R.color.telvevia_txt_black));
        }

		((ViewPager) container).addView(v, 0);
		// The returned view is the key object later handed to isViewFromObject and destroyItem.
		return v;
		
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}
	
	public CreditCard getItem(int position) {
		return data.get(position);
	}

    //Dialog Click Default Credit Card
    DialogInterface.OnClickListener dialogClickListener_defaultCard = new DialogInterface.OnClickListener() {
        // Any other button value falls through the switch and does nothing.
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    activity.setCardDefault();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    //Credit Card Data DB
    CreditCardData getCreditCardData(int prg){

        // Uses an ActiveAndroid query to load the single CreditCardData row whose PrgCard column
        // equals prg.
        return new Select()
                .from(CreditCardData.class)
                .where("PrgCard = ?", prg)
                .executeSingle();
    }
}
