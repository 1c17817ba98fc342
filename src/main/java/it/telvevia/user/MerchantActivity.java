/*
 * Shows one merchant, read from the local ActiveAndroid database by the id_merchant extra.
 * updateMerchantInfo runs after view injection: it fills the text, logo and GPS distance, hides
 * contact icons whose data is empty, and then appends promo and push rows to listview_promos.
 * Click handlers start a phone call, a browser, a contact insert or a bookmark toggle through
 * APITelvevia. Each of them reads the merchant field that updateMerchantInfo set. Leaving the
 * screen returns RESULT_OK with force_map and id_merchant, unless origin is "P", in which case the
 * normal back navigation runs.
 */
package it.telvevia.user;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;

import it.telvevia.user.activity.messages.PushDetailActivity_;
import it.telvevia.user.data.Dike;
import it.telvevia.user.model.Merchant;
import it.telvevia.user.model.Promo;
import it.telvevia.user.model.PromoType;
import it.telvevia.user.model.Push;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.GPSTracker;
import it.telvevia.user.util.GeoUtilities;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.Days;

@EActivity
public class MerchantActivity extends BaseFragmentActivity {

    /**
     * Used as the prgAzienda key for every database lookup here, and sent back to the caller in
     * the result intent.
     */
    @Extra @InstanceState int id_merchant;

    @ViewById ImageView img_merchant_photo;
    @ViewById(R.id.txt_name_merchant) TextView txt_name_merchant;
    @ViewById(R.id.txt_address) TextView txt_address;
    @ViewById(R.id.txt_info_merchant) TextView txt_info_merchant;
    @ViewById(R.id.txt_timetable_merchant) TextView txt_timetable_merchant;
    @ViewById(R.id.txt_distance) TextView txt_distance;
    @ViewById(R.id.merchant_layout_map) LinearLayout merchant_layout_map;
    @ViewById(R.id.txt_description) TextView txt_description;
    @ViewById(R.id.img_cuore) ImageView img_cuore;
    @ViewById(R.id.listview_promos) LinearLayout listview_promos;
    @ViewById(R.id.txt_not_included) TextView txt_not_included;
    @ViewById(R.id.img_not_included) ImageView img_not_included;
    @ViewById ImageView img_facebook;
    @ViewById ImageView img_phone;
    @ViewById ImageView img_www;
    @ViewById LinearLayout layout_not_included;

    /**
     * Controls how back behaves: "P" does a plain back, "M" returns a result that forces the map,
     * and anything else (including null) returns a result without forcing it.
     */
    @Extra @InstanceState String origin;
    /**
     * An optional push passed in by the caller. When present, it is appended as the last row and
     * is not clickable.
     */
    @Extra @InstanceState Push push;

    // GPSTracker class
    GPSTracker objGPSTracker;

    /**
     * Set once in updateMerchantInfo. The click handlers and the getMerchantPromos queries read
     * it, so they depend on that method having run first.
     */
    Merchant merchant;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

        //setting layout
        setContentView(R.layout.activity_merchant);

        // Show the up arrow and any configured Actionbar options
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setTitle("TELVEVIA");

        // updateMerchantInfo may already have made it during setContentView.
        if(objGPSTracker == null) objGPSTracker = new GPSTracker(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The tracker may never have been created, hence the null check before stopping GPS use.
        if(objGPSTracker != null)
            objGPSTracker.stopUsingGPS();
    }

    /** Wraps the base context so that Calligraphy fonts are applied. */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }

    /**
     * The "P" match ignores case, but the "M" match does not, so an origin of "m" returns without
     * forcing the map.
     */
    public void onBackPressed() {

        if(origin != null && origin.equalsIgnoreCase("P"))
        {
            super.onBackPressed();
        }
        else {
            set_Map_List_Fragment("M".equals(origin));
        }
    }

    /**
     * Every exit path other than origin "P" ends here. The caller receives RESULT_OK with the map
     * flag and the merchant id, and the activity finishes.
     */
    void set_Map_List_Fragment(boolean force)
    {
        Intent returnIntent = new Intent();
        // force map fragment
        returnIntent.putExtra("force_map", force);
        returnIntent.putExtra("id_merchant", id_merchant);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /** Click listener for the Call Me button**/
    @Click(R.id.merchant_layout_call)
    void callMerchant() {
        // Builds a tel: URI from desTel1. ACTION_CALL dials at once, rather than opening the
        // dialer for confirmation.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + merchant.getDesTel1()));
        startActivity(intent);
    }

    /** Click listener for the Not Included button**/
    @Click(R.id.merchant_layout_not_included)
    void showNotIncluded() {
        // Both branches run the same 0 to 180 degree, 300 ms rotation of the arrow around its
        // centre. Only the visibility set on the text differs.
        if (txt_not_included.getVisibility() == View.GONE) {
            RotateAnimation rAnim = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rAnim.setInterpolator(new LinearInterpolator());
            rAnim.setDuration(300);
            img_not_included.startAnimation(rAnim);
            txt_not_included.setVisibility(View.VISIBLE);
        } else {
            RotateAnimation rAnim = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rAnim.setInterpolator(new LinearInterpolator());
            rAnim.setDuration(300);
            img_not_included.startAnimation(rAnim);
            txt_not_included.setVisibility(View.GONE);
        }

    }

    /** Click listener for the WWW Site button**/
    @Click(R.id.merchant_layout_www)
    void openSiteMerchant() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(merchant.getDesWeb()));
        startActivity(browserIntent);
    }

    /** Click listener for the Facebook button**/
    @Click(R.id.merchant_layout_facebook)
    void openFBMerchant() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(merchant.getDesFacebookUrl()));
        startActivity(browserIntent);
    }

    /** Click listener for the Set Bookmark button**/
    @Click(R.id.merchant_layout_cuore)
    void setBookmark() {
        // Does nothing when offline. The callable refreshes the icon once the API call completes.
        if (isConnected(getBaseContext())) {
            Callable<Void> mCallable = new Callable<Void>() {
                @Override
                public Void call() {
                    updateMerchantIsPreferred();
                    return null;
                }
            };

            // Passes the preferred flag as it is currently stored, re-read from the database
            // rather than taken from the cached merchant field.
            APITelvevia.setPreferredMerchant(getActualActivity(), getSessionToken(), getDeviceToken(), mCallable, id_merchant, getMerchant(id_merchant).isBlnPreferred());
        }
    }

    /** Click listener for the MAP button**/
    @Click(R.id.merchant_layout_map)
    void openMap() {
        set_Map_List_Fragment(true);
    }

    /**
     * Re-queries the row instead of using the merchant field, which holds the value from when the
     * screen was filled, so the icon follows the stored flag at callback time.
     */
    void updateMerchantIsPreferred() {
        if (getMerchant(id_merchant).isBlnPreferred()) {
            img_cuore.setImageResource(R.drawable.cuoreblue);
        } else {
            img_cuore.setImageResource(R.drawable.cuore);
        }
    }

    /** Set All info Merchant on Activity **/
    @AfterViews
    void updateMerchantInfo() {
        merchant = getMerchant(id_merchant);

        // The logo is fetched only for a non-empty URL. If the load fails, the sfondoblu drawable
        // is shown instead.
        if(!merchant.getUrlLogo().isEmpty()) {
            Picasso.with(this)
                    .load(merchant.getUrlLogo())
                    .error(R.drawable.sfondoblu)
                    .into(img_merchant_photo);
        }
        //set Text View
        txt_name_merchant.setText(merchant.getDesRagSoc());
        // Joins street, postal code and locality with single spaces. The same string is reused for
        // the contact insert.
        txt_address.setText(merchant.getDesIndirizzo() + " " + merchant.getSigCap() + " " + merchant.getDesLocalita());
        txt_info_merchant.setText("telefono " + merchant.getDesTel1());
        txt_timetable_merchant.setText(merchant.getDesDescriptionOrari());
        txt_description.setText(merchant.getDesDescriptionInfo());

        // Creates the tracker only if onCreate has not done so yet, so a single instance is shared
        // and later stopped in onDestroy.
        if(objGPSTracker == null) objGPSTracker = new GPSTracker(this);

        // Only the preferred case is set here. Otherwise the layout's default image stays.
        if(merchant.isBlnPreferred())
            img_cuore.setImageResource(R.drawable.cuoreblue);

        // distanceTo returns metres, which formatDistance turns into text. With no fix, the view
        // is made INVISIBLE rather than GONE, so it keeps its space.
        Location actual_location = objGPSTracker.getLocation();
        if(actual_location != null) {
            txt_distance.setVisibility(View.VISIBLE);
            txt_distance.setText(GeoUtilities.formatDistance( merchant.getLocation().distanceTo(actual_location) ));
        }
        else
        {
            txt_distance.setVisibility(View.INVISIBLE);
        }

        txt_not_included.setText(merchant.getDesProdServNonInclusi());

        // View State for merchant info not found
        if(merchant.getDesFacebookUrl().isEmpty()) {
            img_facebook.setVisibility(View.GONE);
        }
        if(merchant.getDesTel1().isEmpty()) {
            img_phone.setVisibility(View.GONE);
        }
        if(merchant.getDesWeb().isEmpty()) {
            img_www.setVisibility(View.GONE);
        }
        if(merchant.getDesProdServNonInclusi().isEmpty()) {
            layout_not_included.setVisibility(View.GONE);
        }

        // Rows are appended in this order: one list promo (blnLista = 1) chosen by selectPromo, if
        // it returns non-null; then every non-list promo sorted by prgPromoType; then the
        // merchant's stored pushes, which are clickable; and finally the push extra.
        Dike selector_promo = new Dike(this);
        List<Promo> promoslista = getMerchantPromosLista();
        Promo promo = selector_promo.selectPromo(promoslista, 0);
        if(promo != null)
        {
            addViewPromo(promo);
        }
        List<Promo> promosplus = getMerchantPromosPlus();
        for (Promo promoplus : promosplus) {
            addViewPromo(promoplus);
        }

        // Load Promo Push and Push received
        List<Push> pushpromos = getMerchantPromosPush();
        // A null result means the push query threw an SQLiteException.
        if(pushpromos != null) {
            for (Push push : pushpromos) {
                addViewPush(push,true);
            }
        }

        if (push != null) {
            addViewPush(push,false);
        }

    }

    /**
     * Inflates one promo row, styles it according to prgPromoType and appends it to
     * listview_promos.
     */
    void addViewPromo(Promo promo) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promo_entry = inflater.inflate(R.layout.listview_merchant_single_promo, null, false);
        // Set All Component Promo
        ImageView img_promo = (ImageView) promo_entry.findViewById(R.id.img_promo);
        TextView txt_promo_title = (TextView) promo_entry.findViewById(R.id.txt_promo_title);
        TextView txt_credits_perc = (TextView) promo_entry.findViewById(R.id.txt_credits_perc);
        TextView txt_credits_des = (TextView) promo_entry.findViewById(R.id.txt_credits_des);
        TextView txt_promo_desc = (TextView) promo_entry.findViewById(R.id.txt_promo_desc);
        RelativeLayout layout_bonus = (RelativeLayout) promo_entry.findViewById(R.id.layout_bonus);

        // Set Image
        int img_res = 0;
        switch (promo.getPrgPromoType()) {
            case 1:
            case 2:
                img_res = R.drawable.badge_crediti;
                break;
            case 3:
                img_res = R.drawable.badgesaldi;
                break;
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
        // img_res stays 0 for types outside 1 to 6, and in that case the icon is hidden.
        if(img_res > 0) {
            img_promo.setImageResource(img_res);
        }
        else {
            img_promo.setVisibility(View.GONE);
        }
        // Set Tags View
        String credits_perc = "";
        String credits_des = "";
        String title = "";
        // Types 1 to 3 show a percentage, a credit text and the promo's own title. Types 4 to 6
        // take their title from the PromoType pattern with PrgPatternType 4. For any other type,
        // both credit views are hidden and the title is empty.
        switch (promo.getPrgPromoType()) {
            case 1:
            case 2:
            case 3:
                credits_perc = promo.getValPercCreditsGift().toString() + "%";
                credits_des = promo.getTxtNumCredits(true);
                title = promo.getDesTitoloPromozione();
                break;
            case 4:
            case 5:
            case 6:
                title = getPromoPatternValue(promo.getPrgPromoType(), 4);
                break;
            default:
                break;
        }
        // Check if Promo type = 6
        if(promo.getPrgPromoType().intValue() == 6)
        {
            layout_bonus.setVisibility(View.VISIBLE);
            TextView txt_bonus_mid =  (TextView) promo_entry.findViewById(R.id.txt_bonus_mid);
            TextView txt_bonus_max =  (TextView) promo_entry.findViewById(R.id.txt_bonus_max);
            ImageView img_barra_vuota =  (ImageView) promo_entry.findViewById(R.id.img_barra_vuota);
            ImageView img_barra_piena =  (ImageView) promo_entry.findViewById(R.id.img_barra_piena);
            int width_barra_vuota = layout_bonus.getLayoutParams().width;
            img_barra_vuota.getLayoutParams().width = width_barra_vuota;
            float width_barra_piena = 0;

            float valSogliaSpesaMinima = promo.getValSogliaSpesaMinima();
            float valSogliaSpesaEffettuata = promo.getValSpesaEffettuata();
            if(valSogliaSpesaMinima > 0) {
                txt_bonus_max.setText(String.valueOf(Math.round(valSogliaSpesaMinima)));
                txt_bonus_mid.setText(String.valueOf(Math.round(valSogliaSpesaMinima / 2)));
                width_barra_piena = (width_barra_vuota * valSogliaSpesaEffettuata) / valSogliaSpesaMinima;
            }
            img_barra_piena.getLayoutParams().width =  Math.round(width_barra_piena);

        }
        else
        {
            layout_bonus.setVisibility(View.GONE);
        }

        if(!credits_perc.isEmpty()) {
            txt_credits_perc.setText(credits_perc);
            // A length above 1 guarantees at least one character before the trailing "%". For
            // "10%", only the "%" is drawn at 60% size.
            if(credits_perc.length()>1) {
                // Shrink the trailing symbol
                Spannable span = new SpannableString(txt_credits_perc.getText());
                span.setSpan(new RelativeSizeSpan(0.6f), txt_credits_perc.getText().length() - 1, txt_credits_perc.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt_credits_perc.setText(span);
            }
        }
        else {
            txt_credits_perc.setVisibility(View.GONE);
        }
        if(!credits_des.isEmpty()) {
            txt_credits_des.setText(credits_des);
        }
        else {
            txt_credits_des.setVisibility(View.GONE);
        }
        txt_promo_title.setText(title);

        String desCondizioni = promo.getDesCondizioni();

        // Only types 5 and 6 replace the {numggout} placeholder. daysBetween counts whole days
        // from now to the end date, so an end 30 hours away gives 1, which appends " giorno"; any
        // other count appends " giorni".
        if(promo.getPrgPromoType().intValue() == 5 || promo.getPrgPromoType().intValue() == 6) {
            int days = Days.daysBetween(DateTime.now(), promo.getDatetimeDataA()).getDays();
            desCondizioni = desCondizioni.replace("{numggout}", String.valueOf(days) + ((days == 1) ? " giorno" : " giorni"));
        }

        txt_promo_desc.setText(desCondizioni);

        // The 2 px bottom margin separates stacked rows.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 2);
        promo_entry.setLayoutParams(params);
        listview_promos.addView(promo_entry);

    }

    /**
     * Inflates one push row showing the credit amount with a euro sign, a date-range title and the
     * description. The Push is stored as the view tag for the click handler.
     */
    void addViewPush(Push push, boolean isMerchant) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View promo_entry = inflater.inflate(R.layout.listview_merchant_single_push, null, false);

        // Set All Component Push Promo
        TextView txt_promo_cash = (TextView) promo_entry.findViewById(R.id.txt_promo_cash);
        TextView txt_promo_title = (TextView) promo_entry.findViewById(R.id.txt_promo_title);
        TextView txt_promo_desc = (TextView) promo_entry.findViewById(R.id.txt_promo_desc);

        String credits = push.getNumCreditiInRegalo().toString();
        if(!credits.isEmpty()) {
            txt_promo_cash.setText(push.getNumCreditiInRegalo().toString() + "\u20ac");
            // TextView.length() is the text length. For "5€", only the euro sign is shrunk to 60%.
            if(txt_promo_cash.length()>1) {
                // Shrink the trailing currency symbol
                Spannable span = new SpannableString(txt_promo_cash.getText());
                span.setSpan(new RelativeSizeSpan(0.6f), txt_promo_cash.getText().length() - 1, txt_promo_cash.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt_promo_cash.setText(span);
            }
        }

        txt_promo_title.setText(getPushPromoDateTitle(push));
        txt_promo_desc.setText(push.getDesPushPromo());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 2);
        promo_entry.setLayoutParams(params);
        promo_entry.setTag(push);
        // Only the merchant's stored pushes open PushDetailActivity_, with the PushMerchant flag
        // set. The push extra row gets no listener.
        if(isMerchant) {
            promo_entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag check guards the cast in case the row's tag was replaced.
                    if (v.getTag() != null && v.getTag().getClass().isAssignableFrom(Push.class)) {
                        Push pushTag = (Push) v.getTag();
                        Intent i = new Intent();
                        i.setClass(MerchantActivity.this, PushDetailActivity_.class);
                        i.putExtra("Push_object", pushTag);
                        i.putExtra("PushMerchant", true);
                        MerchantActivity.this.startActivity(i);
                    }
                }
            });
        }
        listview_promos.addView(promo_entry);

    }

    /** Long click listener for the address: adds the merchant to the contacts **/
    @LongClick(R.id.merchant_layout_address)
    void showAddMerchantAddressBook() {

        // Opens the contact editor prefilled with the company name and the work postal address.
        // Phone and email are added only when they are non-empty.
        Intent intent = new Intent(android.content.Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, merchant.getDesRagSoc());
        if(!merchant.getDesTel1().isEmpty())
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, merchant.getDesTel1());
        if(!merchant.getDesEmail().isEmpty())
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, merchant.getDesEmail());

        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, merchant.getDesIndirizzo() + " " + merchant.getSigCap() + " " + merchant.getDesLocalita());
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);

        startActivity(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar up arrow follows the same result-returning path as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * executeSingle yields the first row whose prgAzienda matches, or null if there is none.
     */
    private Merchant getMerchant(int prgAzienda)
    {
        return new Select()
                .from(Merchant.class)
                .where("prgAzienda = ?", prgAzienda)
                .executeSingle();
    }

    /**
     * Returns the promos flagged blnLista = 1 in storage order. selectPromo later picks one of
     * them.
     */
    public List<Promo> getMerchantPromosLista()
    {
        List<Promo> promos = new Select()
                .from(Promo.class)
                .where("prgAzienda = " + merchant.getPrgAzienda() + " AND blnLista = 1")
                .execute();
        return promos;
    }

    public List<Promo> getMerchantPromosPlus()
    {
        // Non-list promos come back sorted by ascending prgPromoType, so rows of lower types
        // appear first.
        List<Promo> promos = new Select()
                .from(Promo.class)
                .where("prgAzienda = " + merchant.getPrgAzienda() + " AND blnLista = 0")
                .orderBy("prgPromoType ASC")
                .execute();
        return promos;
    }

    /**
     * Any SQLiteException is swallowed and null is returned, which is why updateMerchantInfo
     * checks for null.
     */
    public List<Push> getMerchantPromosPush() {
        List<Push> pushes = null;
        try {
            pushes = new Select()
                    .from(Push.class)
                    .where("prgAzienda = "
                            + merchant.getPrgAzienda())
                    .execute();
        }
        catch (SQLiteException e)
        {

        }
        return pushes;
    }

    /**
     * Returns the pattern text for the given type and pattern pair. When no row matches, it logs
     * and returns an empty string, which leaves the title blank.
     */
    private String getPromoPatternValue(int PrgPromoType, int PrgPatternType) {
        String desPattern;

        PromoType pattern_promo = new Select()
                .from(PromoType.class)
                .where("PrgPromoType = " + PrgPromoType + " AND PrgPatternType = " + PrgPatternType)
                .executeSingle();

        if(pattern_promo != null)
        {
            desPattern= pattern_promo.getDesPattern();
        }
        else
        {
            DebugLog.e("Pattern nullo o non trovato!");
            desPattern = "";
        }

        return desPattern;
    }

    /**
     * Formats dates as "dd MMMM" in the default locale. Both dates give "Dal X al Y", only the
     * start gives "Dal X", and only the end gives "Fino al Y". If neither is set, or formatting
     * throws, the logged result is null.
     */
    private CharSequence getPushPromoDateTitle(Push push) {
        String title = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
            if (push.getDataInizio() != null && push.getDataFine() != null) {
                title = "Dal " + dateFormat.format(push.getDataInizio()) + " al " + dateFormat.format(push.getDataFine());
            } else if (push.getDataInizio() != null) {
                title = "Dal " + dateFormat.format(push.getDataInizio());
            } else if (push.getDataFine() != null) {
                title = "Fino al " + dateFormat.format(push.getDataFine());
            }
        }
        catch (Exception oex)
        {DebugLog.e(oex.getLocalizedMessage());}
        finally {
            return title;
        }
    }

}
