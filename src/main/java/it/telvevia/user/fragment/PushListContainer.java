/*
 * Builds a three-tab pager of push messages stored in the local ActiveAndroid database.
 * onCreateView connects a ViewPager to PushTypesAdapter and binds a tab strip to it. For each tab
 * position, the adapter builds a Callable that queries the Push table with that tab's filter,
 * ordered by ascending start date, and passes it to a new PushListFragment. The adapter never runs
 * the query itself; it only hands the Callable on.
 */
package it.telvevia.user.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.astuetz.PagerSlidingTabStrip;

import it.telvevia.user.R;
import it.telvevia.user.model.Push;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;

import java.util.List;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.EFragment;

/**
 * Tabbed container listing pushes: all, merchant, and Telvevia.
 */
@EFragment
public class PushListContainer extends BaseFragment {

    private ViewPager viewPager;
    private PushTypesAdapter pagerAdapter;
    private PagerSlidingTabStrip pagerTabs;

    public PushListContainer() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so the default font path is set in CalligraphyConfig before
        // this fragment's layout is inflated.
        super.onCreate(savedInstanceState);

        // Font reference
        CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pushcontainer, null);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        pagerTabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

        // Sets the tabs list
        pagerAdapter = new PushTypesAdapter(getChildFragmentManager());
        // The adapter uses the child fragment manager, so the tab fragments follow this fragment's
        // lifecycle. setAdapter must come before the tab strip binding below, because
        // PagerSlidingTabStrip reads the count and titles from the pager's adapter and rejects a
        // pager that has none.
        viewPager.setAdapter(pagerAdapter);

        // Binds the ViewPager to the TabList
        pagerTabs.setViewPager(viewPager);

        return view;


    }

    public class PushTypesAdapter extends FragmentPagerAdapter {

        /**
         * Built when the adapter is constructed, so getActivity() must be non-null at that point;
         * constructing it in onCreateView meets this. The order of entries fixes the tab positions
         * that getItem switches on.
         */
        private final String[] TITLES = {
                PushListContainer.this.getActivity().getString(R.string.tab_push_all),
                PushListContainer.this.getActivity().getString(R.string.tab_push_merchant),
                PushListContainer.this.getActivity().getString(R.string.tab_push_telvevia)};

        public PushTypesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
            return TITLES[position];
        }

        @Override
        public int getCount() {
            // Three tabs, and getItem must return a fragment for each of them.
            return TITLES.length;
        }

        /**
         * FragmentPagerAdapter calls this only when its fragment manager holds no fragment for the
         * position, so each tab's Callable is built once per fragment instance.
         */
        @Override
        public Fragment getItem(int position) {

            // Generates list depending the Tab selected.
            Callable<List<Push>> filter;

            // Positions must match TITLES: 0 is all, 1 is merchant, 2 is Telvevia.
            switch (position) {
                case 1:
                    // Push of Merchant
                    filter = new Callable<List<Push>>() {

                        @Override
                        public List<Push> call() {

                            // Matches rows with non-zero prgAzienda. Under SQL comparison rules,
                            // rows where prgAzienda is NULL are excluded.
                            return new Select()
                                    .from(Push.class)
                                        .where("prgAzienda != 0")
                                    .orderBy("dataInizio ASC")
                                    .execute();

                        }
                    };
                    break;
                case 2:
                    // Push of Telvevia
                    filter = new Callable<List<Push>>() {

                        @Override
                        public List<Push> call() {

                            // SQLite accepts == as equality. Rows with a NULL prgAzienda match
                            // neither this tab nor the merchant tab; they appear only under the
                            // all-push tab.
                            return new Select()
                                    .from(Push.class)
                                        .where("prgAzienda == 0")
                                    .orderBy("dataInizio ASC")
                                    .execute();

                        }
                    };
                    break;
                // Covers position 0 and any out-of-range position, returning every push.
                default:
                    // Default: All Push
                    filter = new Callable<List<Push>>() {

                        @Override
                        public List<Push> call() {

                            return new Select()
                                    .from(Push.class)
                                    .orderBy("dataInizio ASC")
                                    .execute();

                        }
                    };
                    break;
            }

            // Istanzio Fragment qui, cosi la lista viene generata al momento
            return PushListFragment.newInstance(filter);

        }

    }
}
