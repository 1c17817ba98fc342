/*
 * Shows the user's credit account: the credits earned and the number of transactions in a header,
 * and below it a list of transactions for the chosen month. The header is read from secure prefs,
 * and the list is read from the local TelveviaTransaction table. When views are ready and the
 * device is online, the balance and transaction calls are started, and each one re-renders its
 * part through a callback. When offline, only the stored header is shown and the list is hidden.
 * dateTimeFilter is the shared month state: the picker's onDateChanged writes it, loadMonthFilter
 * labels it and records it as monthShown, and loadTransactionList filters by its year and month.
 */
package it.telvevia.user.activity.contouollet;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.adapter.TransactionListAdapter;
import it.telvevia.user.model.TelveviaTransaction;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;


@EActivity
public class ContoTelveviaActivity extends BaseFragmentActivity {


    @ViewById(R.id.lblMonth)
    TextView lblMonth;
    @ViewById(R.id.lblNoTransactionValue)
    TextView lblNoTransactionValue;
    @ViewById(R.id.lblGuadagnatoValue)
    TextView lblGuadagnatoValue;

    MyDatePickerDialog datePickDlg;
    /**
     * This holds the month being filtered. After any picker change it is moved to day 1 at
     * midnight, and only its year and month are compared.
     */
    MutableDateTime dateTimeFilter;
    /**
     * The oldest transaction date seen across every load. It only moves earlier and sets the
     * picker's minimum.
     */
    DateTime dateTimeMINTransaction;
    /**
     * True only while getTransactionData runs. onDateChanged ignores picker changes while it is
     * true.
     */
    Boolean afterView;
    /** The month the label and the list show; Cancel in the picker goes back to it. */
    LocalDate monthShown;

    @ViewById(R.id.list_Transaction)
    ListView lstTransactions;


    private Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

        setContentView(R.layout.activity_contouollet);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));

        tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.AppViewBuilder().build());

    }
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.set("screen_name", this.getClass().getSimpleName());
    }




    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and reports the item as handled. Other items are passed to
        // the superclass.
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }


        return res;
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }

    @AfterViews
    public void getTransactionData() {

        afterView = true;
        // Inizializzo le Prefs
        initPrefs();

        // ############# DATEPICKER #############
        dateTimeFilter = MutableDateTime.now();
        // This has to run after dateTimeFilter is set. It labels the current month and sets
        // monthShown, so a Cancel has a month to return to.
        loadMonthFilter();
        // DatePickerDialog months are zero-based
        datePickDlg = new MyDatePickerDialog(ContoTelveviaActivity.this, null, dateTimeFilter.getYear(), dateTimeFilter.getMonthOfYear() - 1, dateTimeFilter.getDayOfMonth());
        // The maximum date is now, so months in the future cannot be picked.
        datePickDlg.getDatePicker().setMaxDate(new Date().getTime());
        // An empty permanent title is stored, and onClick restores it after every button press.
        datePickDlg.setPermanentTitle("");

        //
        // ###################################### NO CONNESSIONE -> messaggio di errore, carico dati da DB
        //
        if (!isConnected(this)) {
            loadTransactionHeader();
            showDlgNoConnectivity();
            // Offline, the month label stops responding to clicks and the list is hidden, so only
            // the header from prefs is visible.
            lblMonth.setClickable(false);

            lstTransactions.setVisibility(View.INVISIBLE);
        } else {
            // Online: each callback re-renders from local storage, the header from prefs and the
            // list from the TelveviaTransaction table.
            getTransactionHeader();
            getTransactionsList();
        }

        afterView = false;
    }

    private void getTransactionHeader() {

        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                loadTransactionHeader();
                return null;
            }
        };

        // The callback re-renders the header from the prefs keys, so it shows whatever values are
        // stored there once the call has run.
        APITelvevia.getCreditBalance(getActualActivity(), getSessionToken(), getDeviceToken(), callable);
    }

    private void loadTransactionHeader() {
        // ######## TRANSACTIONS HEADER #########
        float credits_guadagnati = mSecurePrefs.getFloat("prefs_credits_guadagnati", 0);
        int no_transactions = mSecurePrefs.getInt("prefs_no_transactions", 0);

        // An exact zero prints "0". Any other value gets two decimals in the default locale, for
        // example 12.5 becomes "12.50".
        if (credits_guadagnati == 0) {
            lblGuadagnatoValue.setText("0");
        } else
            lblGuadagnatoValue.setText(String.format("%.2f", credits_guadagnati));
        lblNoTransactionValue.setText(String.valueOf(no_transactions));
    }

    private void loadMonthFilter() {
        // The day is kept in monthShown. The label is the month's short name in the default locale
        // followed by the year.
        LocalDate date = new LocalDate(dateTimeFilter.getYear(), dateTimeFilter.getMonthOfYear(), dateTimeFilter.getDayOfMonth());
        lblMonth.setText(date.toString("MMM") + " " + dateTimeFilter.getYear());
        monthShown = date;
        Log.v("ContoTelvevia", "Month Filter Completed");
    }

    private void getTransactionsList() {

        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                loadTransactionList();
                return null;
            }
        };

        APITelvevia.getTelveviaAccountTransaction(getActualActivity(), getSessionToken(), getDeviceToken(), callable, 0);
    }

    private void loadTransactionList() {

        // Rows are sorted by prgTransazione in descending order, and the filter below keeps that
        // order.
        List<TelveviaTransaction> transactions = new Select().from(TelveviaTransaction.class).orderBy("prgTransazione DESC").execute();

        List<TelveviaTransaction> transactionsFiltered = new ArrayList<>();
        for (TelveviaTransaction transaction : transactions) {

            // recupero la data
            DateTime dtDatTr = transaction.getDatetimeDataTransazione();
            DebugLog.i("####dtDatTr: " + dtDatTr);

            // The minimum is taken over all transactions, not just the ones that pass the filter.
            if (dateTimeMINTransaction == null || dtDatTr.isBefore(dateTimeMINTransaction))
                dateTimeMINTransaction = dtDatTr;

            if (dateTimeFilter != null) {
                // Both the year and the month must match, so the same month in another year is
                // left out.
                if (dtDatTr.getYear() == dateTimeFilter.getYear() && dtDatTr.getMonthOfYear() == dateTimeFilter.getMonthOfYear()) {
                    transactionsFiltered.add(transaction);
                }
            }
        }

        DebugLog.i("####dateTimeMINTransaction: " + dateTimeMINTransaction);
        if (dateTimeMINTransaction != null) {
            // allow picking the whole month of the oldest transaction
            dateTimeMINTransaction = dateTimeMINTransaction.withDayOfMonth(1);
            datePickDlg.getDatePicker().setMinDate(dateTimeMINTransaction.getMillis());
        }

        // A null filter shows every transaction. Otherwise only the current month's transactions
        // are shown.
        final List<TelveviaTransaction> transactionsAdp = dateTimeFilter != null ? transactionsFiltered : transactions;
        ArrayAdapter<TelveviaTransaction> adapter = new TransactionListAdapter(getBaseContext(), transactionsAdp);
        lstTransactions.setAdapter(adapter);

        lstTransactions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The index goes into the same list given to the adapter, so the positions match
                // the rows on screen.
                TelveviaTransaction transaction = transactionsAdp.get(position);
                Intent i = new Intent();
                i.setClass(ContoTelveviaActivity.this, TransactionDetailActivity_.class);
                i.putExtra("PrgTransazione", transaction.getPrgTransazione());
                startActivity(i);
            }
        });
    }

    @Click(R.id.rl_calendar)
    void showDateDialog() {
        datePickDlg.show();
    }

    class MyDatePickerDialog extends DatePickerDialog {
        private CharSequence title;

        /**
         * The caller passes a null callBack. Date changes are handled through the onDateChanged
         * override instead.
         */
        public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // hide the day spinner in datepicker
            int day = getContext().getResources().getIdentifier("android:id/day", null, null);
            if (day != 0) {
                View dayPicker = findViewById(day);
                if (dayPicker != null) {
                    dayPicker.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Do not call this method after setTitle
         */
        public void setPermanentTitle(CharSequence title) {
            this.title = title;
            setTitle(title);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Runs for every button. dateTimeFilter was already changed in onDateChanged: OK reloads
            // the last month scrolled to, Cancel first puts the picker and the filter back on the
            // month shown.
            super.onClick(dialog, which);
            // Cancel and any other button except positive first move the picker back to day 1 of
            // monthShown. The month is reduced by one because picker months are zero-based. That
            // call also resets dateTimeFilter, and the reload below then shows the month that was
            // shown before.
            if (which != BUTTON_POSITIVE)
                onDateChanged(getDatePicker(), monthShown.getYear(), monthShown.getMonthOfYear() - 1, 1);
            loadMonthFilter();
            loadTransactionList();
            // This puts the stored title back once the picker's own date handling has run.
            setTitle(title);
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {
            super.onDateChanged(view, year, month, day);

            // Outside setup, the filter moves to midnight on day 1 of the chosen month. month + 1
            // converts from the picker's zero-based months, so picker month 2 becomes month 3.
            if (!afterView) {
                dateTimeFilter.setYear(year);
                dateTimeFilter.setMonthOfYear(month + 1);
                dateTimeFilter.setDayOfMonth(1);
                dateTimeFilter.setMillisOfDay(0);
            }

        }
    }

}
