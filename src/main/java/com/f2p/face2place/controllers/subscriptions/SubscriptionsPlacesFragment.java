package com.f2p.face2place.controllers.subscriptions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.CustomRecyclerView;
import com.f2p.face2place.handlers.adapters.subscriptions.SubscriptionsPlacesAdapter;

/**
 * Places tab of SubscriptionsFragment, showing the parent's places_response.
 */
public class SubscriptionsPlacesFragment extends Fragment {

    private View view;

    private CustomRecyclerView recyclerView;
    private SubscriptionsPlacesAdapter placesAdapter;

    private SubscriptionsFragment parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_subscriptions_item, null);
        // Must be hosted as a child of SubscriptionsFragment, otherwise this cast throws.
        parent = (SubscriptionsFragment) getParentFragment();

        initRecyclerView();

        return view;
    }

    private void initRecyclerView(){

        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        placesAdapter = new SubscriptionsPlacesAdapter();
        placesAdapter.parent = parent;
        recyclerView.setAdapter(placesAdapter);
        // The second tab is created last, so both lists exist when the parent shows its cache and starts loading.
        parent.cache_load();

    }

    void update() {
        // Passes the parent's current list and flag. This must run after onCreateView has created
        // the adapter.
        placesAdapter.setItems(parent.places_response, parent.isMySubscribers);
    }

    /**
     * Scrolls to the top. Does nothing until the list and its layout manager exist.
     */
    public void up() {

        if (recyclerView != null && recyclerView.getLayoutManager() != null)
            recyclerView.getLayoutManager().scrollToPosition(0);

    }

}
