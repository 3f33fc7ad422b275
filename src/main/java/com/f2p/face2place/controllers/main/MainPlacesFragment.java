/*
 * Lists places in a RecyclerView nested in MainFragment, which update() fills from the parent's
 * advices_response and feeds_response. On creation, if the places tab is open, it either loads
 * cached data through the parent or shows placeholder rows and opens LocationManualFragment. up()
 * and loadingIndicatorEnable() let callers scroll to the top and toggle loading.
 */
package com.f2p.face2place.controllers.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.CustomRecyclerView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.handlers.adapters.main.PlacesAdapter;

public class MainPlacesFragment extends Fragment {
    MainFragment parent;

    public CustomRecyclerView recyclerView;
    public PlacesAdapter placesAdapter;

    private View view;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_places, null);

        parent = (MainFragment) getParentFragment();

        initRecyclerView();

        return view;
    }

    private void initRecyclerView() {
        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        placesAdapter = new PlacesAdapter();
        recyclerView.setAdapter(placesAdapter);

        if(parent.isOpenPlaces) {
            // Without manual location nothing is loaded here. Placeholder rows are shown and the
            // sheet opens on tabController's fragment manager. The sheet's button only sets
            // isNeedActionLocationManualAccepted on the main fragment.
            if (!parent.isLocationManualAccepted) {
                placesAdapter.setManualItems();

                LocationManualFragment.newInstance().show(DelegateControllers.tabController.getSupportFragmentManager(), "location_manual");
            } else {
                parent.cache_load(parent.isOpenPlaces, null);
            }
        }
    }

    public void up() {
        if(recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().scrollToPosition(0);
        }
    }

    void update() {
        // parent is null until onCreateView runs, so calls made earlier do nothing.
        if (parent != null) {
            placesAdapter.setItems(parent.advices_response, parent.feeds_response);
        }
    }

    void loadingIndicatorEnable(Boolean status) {
        if (parent != null) {
            // Posted to the view's queue, so the adapter changes on the main thread whichever
            // thread makes the call.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    placesAdapter.loadingIndicatorEnable(status);
                }
            });
        }
    }
}
