/*
 * First page of the rating pager, listing places from the parent RatingFragment. On view creation
 * it looks up its parent and sets up a RecyclerView with a RatingPlacesAdapter. The parent later
 * calls update to push data into it, and up to scroll it back to the top. Unlike the advices page,
 * it does not start the parent's cache pass.
 */
package com.f2p.face2place.controllers.rating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.CustomRecyclerView;
import com.f2p.face2place.handlers.adapters.rating.RatingPlacesAdapter;

public class RatingPlacesFragment extends Fragment {

    private View view;
    private CustomRecyclerView recyclerView;
    private RatingPlacesAdapter placesAdapter;
    RatingFragment parent;

    @Nullable
    @Override // метод создания фрагмента
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_rating_places, null);
        // The fragment must be hosted as a child of RatingFragment, otherwise this cast throws.
        parent = (RatingFragment) getParentFragment();

        // инициализируем список
        initRecyclerView();

        return view;
    }

    private void initRecyclerView() {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);

        placesAdapter = new RatingPlacesAdapter();
        recyclerView.setAdapter(placesAdapter);
    }

    void update() {
        if (parent != null) {
            // The adapter gets the full places_response together with the places_list indices of
            // the entries that passed validation, rather than a filtered copy.
            placesAdapter.setItems(parent.places_response, parent.places_list);
        }
    }

    public void up() {
        // Guards against a call made before the view exists, or before a layout manager has been
        // set.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) { // наверх
            recyclerView.getLayoutManager().scrollToPosition(0);
        }
    }

}
