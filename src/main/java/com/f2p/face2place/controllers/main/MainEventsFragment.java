/*
 * Lists events in a RecyclerView nested in MainFragment. update() copies the parent's
 * events_response into the adapter. On creation the fragment asks the parent for cached data only
 * when the places tab is not the open one. up() and loadingIndicatorEnable() let callers scroll
 * the list to the top and toggle the adapter's loading row.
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
import com.f2p.face2place.handlers.adapters.main.EventsAdapter;

public class MainEventsFragment extends Fragment {
    MainFragment parent;

    CustomRecyclerView recyclerView;
    private EventsAdapter eventsAdapter;

    private View view;

    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_events, null);

        // This must be assigned before initRecyclerView, which reads parent.isOpenPlaces.
        parent = (MainFragment) getParentFragment();

        initRecyclerView();

        return view;
    }

    private void initRecyclerView() {
        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views ready for reuse.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        eventsAdapter = new EventsAdapter();
        recyclerView.setAdapter(eventsAdapter);

        // Events load only when places are not open, and MainPlacesFragment loads only when they
        // are, so just one tab loads here.
        if(!parent.isOpenPlaces) {
            parent.cache_load(parent.isOpenPlaces, null);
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
            eventsAdapter.setItems(parent.events_response);
        }
    }

    void loadingIndicatorEnable(Boolean status) {
        if (parent != null) {
            // Posted to the view's queue, so the adapter changes on the main thread whichever
            // thread makes the call.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    eventsAdapter.loadingIndicatorEnable(status);
                }
            });
        }
    }
}
