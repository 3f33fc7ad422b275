/*
 * Second page of the rating pager, listing the advice rows that the parent RatingFragment builds.
 * On view creation it looks up its parent, sets up a RecyclerView with a RatingAdvicesAdapter, and
 * starts the parent's first cache pass. The parent then pushes data through update and calls up
 * when the already-selected tab is tapped again.
 */
package com.f2p.face2place.controllers.rating;

import android.os.Bundle;
import android.os.Handler;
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
import com.f2p.face2place.handlers.adapters.rating.RatingAdvicesAdapter;

public class RatingAdvicesFragment extends Fragment {

    private View view;
    private CustomRecyclerView recyclerView;
    private RatingAdvicesAdapter advicesAdapter;
    RatingFragment parent;
    private Handler handler = new Handler();

    @Nullable
    @Override // метод создания фрагмента
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_rating_advices, null);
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

        // The adapter has to exist before cache_load runs, because cache_load calls update on this
        // fragment, which uses the adapter.
        advicesAdapter = new RatingAdvicesAdapter();
        recyclerView.setAdapter(advicesAdapter);

        // выполняем cache load
        parent.cache_load();
        // This is set after cache_load returns but before its 300 ms fade-in ends. When the fade
        // finishes, its listener therefore sees true and schedules a timed refresh instead of
        // loading again immediately.
        parent.isLoading = true;
    }

    void update() {
        if (parent != null) {
            // Hands over the parent's own advices_list, which already interleaves place header
            // rows with their advice rows.
            advicesAdapter.setItems(parent.advices_list);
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
