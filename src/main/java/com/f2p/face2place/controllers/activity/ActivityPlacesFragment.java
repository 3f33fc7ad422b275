/*
 * Shows one tab's list of places inside ActivityFragment. When its view is created, it builds a
 * vertical list, gives the adapter a link to the parent fragment, and asks the parent to load its
 * cache. update() copies the parent's current places_response into the adapter, and up() jumps
 * back to the first row.
 */
package com.f2p.face2place.controllers.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.CustomRecyclerView;
import com.f2p.face2place.handlers.adapters.activity.ActivityPlacesAdapter;

public class ActivityPlacesFragment extends Fragment {
    private View view;
    private ActivityPlacesAdapter placesAdapter;
    private CustomRecyclerView recyclerView;
    private ActivityFragment parent;

    public ActivityPlacesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout's own root layout params are not applied; the parent that
        // hosts the returned view sets them.
        view = inflater.inflate(R.layout.fragment_activity_item, null);
        // This fragment must be a child of ActivityFragment, or the cast throws.
        parent = (ActivityFragment) getParentFragment();
        initRecyclerView();
        return view;
    }

    private void initRecyclerView() {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen rows bound, so scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        placesAdapter = new ActivityPlacesAdapter();
        // The adapter needs the parent before it binds any rows.
        placesAdapter.parent = parent;
        recyclerView.setAdapter(placesAdapter);
        // The second tab is created last, so both lists exist when the parent shows its cache and starts loading.
        parent.cache_load();
    }

    void update(){
        // Callable only after onCreateView; before that placesAdapter is null.
        placesAdapter.setItems(parent.places_response);
    }

    public void up() {
        // No-op when the view has not been created yet.
        if(recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Jumps without animation.
            recyclerView.getLayoutManager().scrollToPosition(0);

        }
    }
}
