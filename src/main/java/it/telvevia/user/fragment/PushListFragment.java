/*
 * Shows one filtered list of stored pushes. The host passes a Callable to newInstance, and
 * loadPushes calls it on the main thread when the view is created and again for each Push event
 * this subscriber receives, replacing the adapter every time. A tapped row is handed to the host
 * PushListActivity.
 */
package it.telvevia.user.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import it.telvevia.user.activity.messages.PushListActivity;
import it.telvevia.user.adapter.PushListAdapter;
import it.telvevia.user.model.Push;
import it.telvevia.user.util.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One tab of the push list: the stored pushes that its filter selects, read again whenever the
 * list is refreshed.
 */
public class PushListFragment extends BaseFragment {

    private Callable<List<Push>> filter;
    private ListView listView;

    public static PushListFragment newInstance(Callable<List<Push>> filter) {
        PushListFragment fragment = new PushListFragment();
        fragment.filter = filter;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        // The host activity must be a PushListActivity, or the cast in this handler fails.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((PushListActivity) getActivity()).onItemClick((Push) parent.getItemAtPosition(position));
            }
        });
        loadPushes();
        return listView;
    }

    /**
     * The push list was fetched again.
     */
    @Subscribe
    public void onPushListUpdated(Push event) {
        // onCreateView must have run before this, since loadPushes writes into listView.
        loadPushes();
    }

    private void loadPushes() {
        List<Push> pushes = new ArrayList<Push>();
        // A null filter, or a filter that throws and is logged, leaves the empty list, so the
        // screen shows no rows rather than failing.
        try {
            if (filter != null) {
                pushes = filter.call();
            }
        } catch (Exception e) {
            DebugLog.e("Push list: " + e.getMessage());
        }
        listView.setAdapter(new PushListAdapter(getActivity(), pushes));
    }
}
