/*
 * Shows the detail of one push message, in one of two layouts chosen by the push type. A
 * "GameInApp" push gets a row of cards that the user fills step by step (lunch, dinner, shopping)
 * on a map screen, then sends as coordinates with sendCoord. Any other push gets a WebView that
 * loads the promo URL from the detail response, and PushDetailWebClient turns custom-protocol
 * links into merchant, credit-card or invite screens. Map results go to the host
 * PushListActivity's onActivityResult, which stores coordinates and the step type. The next
 * onResume here reads that type to grow the card row.
 */
package it.telvevia.user.activity.messages;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.MerchantActivity_;
import it.telvevia.user.PushInsertInfoMapActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.activity.creditcard.CreditCardMainActivity_;
import it.telvevia.user.activity.invita.InvitaMainActivity_;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.model.Push;
import it.telvevia.user.model.PushDetail;
import it.telvevia.user.ui.BaseFragment;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;

import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

/**
 * Implements ResponseListener so APITelvevia.getPushDetail can hand the PushDetail back through
 * onResponseReceived.
 */
@EFragment
public class PushDetailFragment extends BaseFragment implements APITelvevia.ResponseListener {

    public static final String TAG = "PushDetailFragment";

    /**
     * False until the first onResume, which is skipped; after that each resume refreshes the card
     * row.
     */
    private boolean resumeHasRun = false;

    //keys
    public static final String PUSH_OBJ_KEY = "Push_object";
    /**
     * Push type value that selects the card layout instead of the WebView layout.
     */
    public static final String PUSH_WHERE_IS = "GameInApp";

    //views
    private ImageButton btn_close;
    private WebView webView;
    private LinearLayout layout;
    private LinearLayout selectCard;
    private int countCard = 0;
    private TextSwitcher mTitle;
    private TextView zonaInfo, credits, text_action;

    //push
    private static Push push;
    public static int RECIPIENT_TYPE = 1;

    //urls
    private String urlHtmlPushPromo;
    private String firstUrl;

    //Lat-Lon
    private String lat_Pranzo, lon_Pranzo;
    private String lat_Cena, lon_Cena;
    private String lat_Shopping, lon_Shopping;

    private HorizontalScrollView horizontalCard, horizzontalListView;

    /**
     * Host activity; it holds the coordinates and the last step type from the map screen, read by
     * sendCoord and onResume.
     */
    private PushListActivity pushListActivity;

    private int ParrentMessageId;
    private View view;

    //analytics
    private Tracker tracker;

    public PushDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment must be hosted by PushListActivity; any other host makes this cast throw.
        pushListActivity = (PushListActivity) getActivity();
        // The arguments outlive the process, so a fragment recreated after it died has its push.
        if (getArguments() != null) push = (Push) getArguments().getSerializable(PUSH_OBJ_KEY);

        // Card flow: credits are shown with a euro sign, then insertPhoto("0") adds the first card
        // because the gallery starts with no children.
        if (push != null && push.getDesTipo().equals(PUSH_WHERE_IS)) {
            view = inflater.inflate(R.layout.activity_push_details_where_is, container, false);
            text_action = (TextView) view.findViewById(R.id.zonaInfo);
            credits = (TextView) view.findViewById(R.id.credits);
            credits.setText(push.getNumCreditiInRegalo() + " \u20ac");
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.otf");
            credits.setTypeface(typeface);
            insertPhoto("0", view);
        } else if (push != null && !push.getDesTipo().equals(PUSH_WHERE_IS)) {
            // WebView flow: JavaScript is enabled and PushDetailWebClient intercepts navigation
            // and load errors.
            view = inflater.inflate(R.layout.activity_push_details, container, false);
            webView = (WebView) view.findViewById(R.id.webView);
            webView.setWebViewClient(new PushDetailWebClient());
            webView.getSettings().setJavaScriptEnabled(true);
            btn_close = (ImageButton) view.findViewById(R.id.close_push);
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        horizzontalListView = (HorizontalScrollView) view.findViewById(R.id.horizontalCard);
        // With a non-null type this replaces the earlier close listener, so the button pops this
        // fragment off the back stack instead of calling onBackPressed.
        if (push != null && push.getDesTipo() != null) {
            btn_close = (ImageButton) view.findViewById(R.id.close_push);
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.popBackStack();

                }
            });
        }

        // Hidden while the detail is visible; onDestroy shows it again.
        getActivity().getActionBar().hide();


        // analytics
        TelveviaApplication application = (TelveviaApplication) getActivity().getApplication();
        tracker = application.getTracker(
                TelveviaApplication.TrackerName.APP_TRACKER);

        tracker.send(new HitBuilders.AppViewBuilder().build());

        // The detail is requested for both layouts; the answer arrives in onResponseReceived.
        getPushDetails();

        return view;
    }

    /**
     * get push details
     */
    public void getPushDetails() {

        // Offline or without a push nothing is requested, so the WebView stays blank.
        if (isConnected(getActivity())) {
            if (push != null) {
                APITelvevia.getPushDetail(getActivity(), getSessionToken(), getDeviceToken(), push, this, true);
            }
        }
    }

    /**
     * Grows the gallery one step at a time from the step type the map screen returned: "0" starts
     * it, "1" and "2" add cards, "3" marks shopping as edited and scrolls to it. Example: after
     * type "1" the gallery has 1 child, which equals i, so the dinner card is added. A null type
     * does nothing; a non-numeric one makes valueOf throw.
     */
    private void insertPhoto(String type, View view) {
        if (type != null) {
            layout = (LinearLayout) view.findViewById(R.id.mygallery);

            int i = Integer.valueOf(type);
            if (type.equals("3")) {
                // Type "3" touches the third card (index 2) and scrolls the row to its left edge.
                LinearLayout cardShopping = (LinearLayout) layout.getChildAt(i - 1);
                cardShopping.findViewById(R.id.image).setBackgroundResource(R.drawable.shopping_modifica);
                horizzontalListView.scrollTo(cardShopping.getLeft() + 3, cardShopping.getTop());
            }
            // After the dinner step (2 cards so far), two cards are added at once: shopping and
            // completed. That gives 4 cards, so neither check adds more on a repeated step.
            if (type.equals("2") && layout.getChildCount() == 2) {
                View.inflate(getActivity(), R.layout.item_coverflow, layout);
                loadCard(layout);
                View.inflate(getActivity(), R.layout.item_coverflow, layout);
                loadCard(layout);
            }
            // A card is added only when the child count equals the step number, so the same step
            // repeated adds nothing more.
            if (layout.getChildCount() == 0 || layout.getChildCount() == i) {
                View.inflate(getActivity(), R.layout.item_coverflow, layout);
                loadCard(layout);
            }

        }
    }

    /**
     * Restyles every card from the first on each call, so the caption ends as the one for the last
     * card. Each earlier card switches to its edit image and hides its view1 and view2 markers.
     * Cards 0 to 2 open the map screen with type "1", "2" or "3"; card 3 sends the coordinates.
     */
    private void loadCard(LinearLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            LinearLayout card = (LinearLayout) layout.getChildAt(i);
            switch (i) {
                case 0:
                    final ImageView imagePranzo = (ImageView) card.findViewById(R.id.image);
                    imagePranzo.setBackgroundResource(R.drawable.pranzo_vai);
                    text_action.setText(R.string.cardPranzo);
                    imagePranzo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setClass(pushListActivity, PushInsertInfoMapActivity.class);
                            i.putExtra("type", "1");
                            // Request code 1; the result lands in the host's onActivityResult,
                            // which records the coordinates and the step, and then onResume here
                            // advances the gallery.
                            startActivityForResult(i, 1);
                        }
                    });
                    break;
                case 1:
                    LinearLayout cardPranzo = (LinearLayout) layout.getChildAt(i - 1);
                    cardPranzo.findViewById(R.id.image).setBackgroundResource(R.drawable.pranzo_modifica);
                    cardPranzo.findViewById(R.id.view1).setVisibility(View.INVISIBLE);
                    cardPranzo.findViewById(R.id.view2).setVisibility(View.INVISIBLE);
                    final ImageView imageCena = (ImageView) card.findViewById(R.id.image);
                    text_action.setText(R.string.cardCena);
                    imageCena.setBackgroundResource(R.drawable.cena_vai);
                    imageCena.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setClass(pushListActivity, PushInsertInfoMapActivity.class);
                            i.putExtra("type", "2");
                            startActivityForResult(i, 1);
                        }
                    });
                    break;
                case 2:
                    LinearLayout cardCena = (LinearLayout) layout.getChildAt(i - 1);
                    final ImageView imageShopping = (ImageView) card.findViewById(R.id.image);
                    text_action.setText(R.string.cardShopping);
                    cardCena.findViewById(R.id.image).setBackgroundResource(R.drawable.cena_modifica);
                    cardCena.findViewById(R.id.view1).setVisibility(View.INVISIBLE);
                    cardCena.findViewById(R.id.view2).setVisibility(View.INVISIBLE);
                    imageShopping.setBackgroundResource(R.drawable.shopping_vai);
                    imageShopping.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setClass(pushListActivity, PushInsertInfoMapActivity.class);
                            i.putExtra("type", "3");
                            startActivityForResult(i, 1);
                        }
                    });
                    break;
                case 3:
                    LinearLayout cardShopping = (LinearLayout) layout.getChildAt(i - 1);
                    text_action.setText(R.string.cardCompletato);
                    ImageView imageCompletato = (ImageView) card.findViewById(R.id.image);
                    cardShopping.findViewById(R.id.view1).setVisibility(View.INVISIBLE);
                    cardShopping.findViewById(R.id.view2).setVisibility(View.INVISIBLE);
                    // Loading four cards sets the shopping card back to its go image; a later type
                    // "3" step swaps it to the edit image.
                    cardShopping.findViewById(R.id.image).setBackgroundResource(R.drawable.shopping_vai);
                    imageCompletato.setBackgroundResource(R.drawable.completato_card);
                    selectCard = (LinearLayout) layout.getChildAt(i);
                    selectCard.findViewById(R.id.view1).setVisibility(View.INVISIBLE);
                    selectCard.findViewById(R.id.view2).setVisibility(View.INVISIBLE);

                    imageCompletato.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The completed card submits everything collected in the earlier
                            // steps.
                            sendCoord();
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sends the push id and the three chosen coordinate pairs. A null result, as on a network
     * failure, shows the default error.
     */
    private void sendCoord() {
        // Offline, tapping the completed card does nothing.
        if (isConnected(getActivity())) {
            String session_token = getSessionToken();
            final JsonObject json = new JsonObject();
            json.addProperty("SessionToken", session_token);
            json.addProperty("PrgPush", push.getPrgPush());
            json.addProperty("BInNonProporloPiu", false);
            // Coordinates come from the host activity; a step that never returned a result leaves
            // its pair null there.
            json.addProperty("Lat_Pranzo", pushListActivity.lat_Pranzo);
            json.addProperty("Lon_Pranzo", pushListActivity.lon_Pranzo);
            json.addProperty("Lat_Cena", pushListActivity.lat_Cena);
            json.addProperty("Lon_Cena", pushListActivity.lon_Cena);
            json.addProperty("Lan_Shopping", pushListActivity.lat_Shopping);
            json.addProperty("Lon_Shopping", pushListActivity.lon_Shopping);

            // The endpoint is the environment's API domain followed by a path from the string
            // resources.
            final String api_url = Environment.getApiDomain(getActivity())
                    + getResources().getString(
                    R.string.api_push_setpushdetails_uolletdovesei);

            DebugLog.d(json.toString());

            Ion.with(getActivity(), api_url)
                    .setHeader("X-Telvevia", getVersionHTTPHeader())
                    .setJsonObjectBody(json).asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(final Exception e,
                                                final Response<JsonObject> result) {

                            if (result != null) {

                                DebugLog.d("Header: " + result.getHeaders().getResponseCode());

                                // A 200 without an exception finishes the host activity and ends
                                // the flow. A 401 shows an access error, and a 403 refreshes the
                                // session token with a retry. Any other code shows the default
                                // error.
                                switch (result.getHeaders().getResponseCode()) {

                                    case HttpResponseCode.STATUS_OK:
                                        if (e != null) {
                                            showCrouton(getResources().getString(R.string.error_ws_default));
                                            DebugLog.e(e.getMessage());
                                            e.printStackTrace();

                                        } else {
                                            getActivity().finish();
                                        }
                                        break;

                                    case HttpResponseCode.STATUS_UNAUTHORIZED:
                                        showCrouton("Errore di accesso");
                                        break;

                                    case HttpResponseCode.STATUS_FORBIDDEN:
                                        // The retry passed to refreshSessionToken; running it
                                        // rebuilds the JSON, so it reads whatever session token is
                                        // current at that moment.
                                        final Callable<Void> callable = new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                sendCoord();
                                                return null;
                                            }
                                        };
                                        APITelvevia.refreshSessionToken(getActivity(), getDeviceToken(), callable);
                                        break;

                                    default:
                                        showCrouton(getResources().getString(R.string.error_ws_default));
                                        break;
                                }
                            } else {
                                showCrouton(getResources().getString(R.string.error_ws_default));
                            }
                        }
                    });
        }
    }

    @AfterViews
    public void setUI() {
    }

    /**
     * when receive response
     */
    @Override
    public void onResponseReceived(Object object) {

        // The card layout has no WebView: its detail is requested, but there is nothing to show.
        if (object != null && webView != null) {
            PushDetail event = (PushDetail) object;

            if (!TextUtils.isEmpty(event.getUrlHtmlPushPromo())) {

                urlHtmlPushPromo = event.getUrlHtmlPushPromo();

                // Example: a template ending "?t=%SessionToken%&p=%PrgPush%" with push number 7
                // becomes "?t=" plus the session token and "&p=7"; urlHtmlPushPromo keeps the raw
                // template.
                firstUrl = event.getUrlHtmlPushPromo()
                        .replace("%SessionToken%", getSessionToken())
                        .replace("%PrgPush%", "" + push.getPrgPush());

                webView.loadUrl(firstUrl);

                Log.i(TAG, "firstUrl: "+firstUrl);

            } else {

                // With no promo URL, a minimal ERROR page is loaded from an inline string, with
                // the asset folder as base URL.
                String errorHtml = "<html>\n\t<head>\n\t</head>\n\t<body>\n\t<h1>ERROR</h1>\t</body>\n</html>";
                webView.loadDataWithBaseURL("file:///android_asset", errorHtml, "text/html", "utf-8", null);

            }
        }
    }

    /**
     * static method to receive push object
     */
    public static PushDetailFragment newInstance(Push push) {
        // The push goes into the static field and the fragment arguments; onCreateView reads it
        // back from the arguments.
        PushDetailFragment myFragment = new PushDetailFragment();
        setPush(push);
        Bundle args = new Bundle();
        args.putSerializable(PUSH_OBJ_KEY, push);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Static accessors; because the field is shared, the last push set applies to every instance.
     */
    public static Push getPush() {
        return push;
    }

    public static void setPush(Push push) {
        PushDetailFragment.push = push;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Google Analytics
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!resumeHasRun) { // skip the first resume, right after creation
            resumeHasRun = true;
            return;
        }

        // Runs when returning from the map screen, after onActivityResult has stored the step
        // type. Before any map result the type is null and insertPhoto does nothing.
        insertPhoto(pushListActivity.type, view);
        getActivity().getActionBar().hide();

        tracker.set("screen_name", this.getClass().getSimpleName());

    }

    @Override
    public void onStop() {
        super.onStop();
        // Google Analytics
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    @Override
    public void onDestroy() {
        // Undoes the hide from onCreateView and onResume before the fragment goes away.
        getActivity().getActionBar().show();
        super.onDestroy();
    }


    /**
     * intercept url request in webview
     *
     */
    class PushDetailWebClient extends WebViewClient {

        Boolean loadingError = false;

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            //intercept specific urls
            String[] protocols = getActivity().getResources().getStringArray(R.array.custom_protocols);
            // A failed load whose URL contains the first custom protocol is read as a merchant
            // link. The id is the text after the first "id" with "=" removed, so "...id=42" gives
            // "42". The WebView's parent is hidden on every error.
            if (failingUrl != null && failingUrl.contains(protocols[0])) {
                String idMerchant = failingUrl.split("id")[1].replace("=", "");
                showMerchant(idMerchant, push);
            }
            loadingError = true;
            ((View) view.getParent()).setVisibility(View.GONE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * Returns true for every URL, so the WebView never navigates by itself; only links
         * starting with a custom protocol lead anywhere.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.e("URL", url);

            // intercept specific urls
            if (null != url && url.length() > 0) {

                final String[] protocols = getActivity().getResources().getStringArray(R.array.custom_protocols);
                // protocolIndex ends as the index of the first matching protocol, or as the array length
                // when none matches. No match goes to default.
                int protocolIndex = 0;
                String tail = null;

                for (final String protocol : protocols) {
                    if (url.startsWith(protocol)) {
                        tail = url.substring(protocol.length());
                        break;
                    } else {
                        // Runs once for each protocol tried before a match, so any URL not
                        // starting with the first protocol hides the close button.
                        btn_close.setVisibility(View.GONE);
                    }
                    protocolIndex++;
                }

                switch (protocolIndex) {
                    case 0: //merchant
                        if (tail != null && tail.length() > 0) {
                            // The merchant tail must end with "?": "42?" yields id "42", while a
                            // tail without it opens nothing.
                            if (tail.endsWith("?")) {
                                String idMerchant = tail.substring(0, tail.length() - 1);
                                showMerchant(idMerchant, push);
                            }
                        }
                        return true;
                    case 1:
                        showAddCreditCard();
                        return true;
                    case 2:
                        showInviteFriends();
                        return true;
                    default:
                        return true;
                }
            }
            return true;
        }

        /**
         * A non-numeric id makes parseInt throw; the catch logs it, so neither the merchant screen
         * opens nor the detail is popped.
         */
        private void showMerchant(String id, Push push) {
            if (id != null) {
                String prgAzienda = id;
                try {
                    Intent intent = new Intent(getActivity(), MerchantActivity_.class);
                    intent.putExtra("id_merchant", Integer.parseInt(prgAzienda));
                    intent.putExtra("origin", "P");
                    intent.putExtra("push", push);
                    // Started from the activity with code 1, so its result also reaches
                    // PushListActivity.onActivityResult.
                    getActivity().startActivityForResult(intent, 1);
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception oex) {
                    DebugLog.e(oex.getLocalizedMessage());
                }
            }

        }

        private void showAddCreditCard() {
            CreditCardMainActivity_.intent(getActivity()).start();
            // Each exit starts the target screen, then pops this detail off the back stack.
            getActivity().getSupportFragmentManager().popBackStack();
        }

        private void showInviteFriends() {
            Intent i = new Intent(getActivity(), InvitaMainActivity_.class);
            startActivity(i);
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }
}
