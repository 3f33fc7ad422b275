/*
 * Builds the place tab of the map filter: a switch for the open_places category and a list of
 * filters shown by MapSearchFiltersAdapter. The switch reads its starting state from
 * MapFilterManager.categories and writes changes back to it. Before the list loads,
 * MapFilterManager.status is given one false flag per entry of FiltersManager.list.
 */
package com.f2p.face2place.controllers.maps.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.handlers.adapters.MapSearchFiltersAdapter;
import com.f2p.face2place.managers.FiltersManager;
import com.f2p.face2place.managers.map.MapFilterManager;
import com.suke.widget.SwitchButton;

public class MapFilterPlaceFragment extends Fragment {

    private SwitchButton open_places;

    private View view;
    ActivityMapFilter parent;
    private MapSearchFiltersAdapter mapSearchFiltersAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_map_filter_place, null);
        parent = (ActivityMapFilter) getActivity();

        open_places = view.findViewById(R.id.open_places);
        open_places.setOnCheckedChangeListener(this::changed);
        open_places.setChecked(MapFilterManager.categories.contains("open_places"));

        // The flags are filled only when status is empty, so they are added once and keep their
        // positions across later openings. For example, with three filters, status becomes [false,
        // false, false]; the next time the tab is created nothing is added.
        if(!FiltersManager.list.isEmpty() && MapFilterManager.status.isEmpty()){
            for(int i = 0; i < FiltersManager.list.size(); i++){
                MapFilterManager.status.add(false);
            }
        }

        initRecyclerView();

        return view;
    }

    /**
     * Adds the key when the switch is turned on and removes it, if present, when turned off.
     */
    private void changed(SwitchButton switchButton, boolean checked){
        if(checked){
            MapFilterManager.categories.add("open_places");
        } else{
            if(MapFilterManager.categories.contains("open_places")){
                MapFilterManager.categories.remove("open_places");
            }
        }
    }

    private void initRecyclerView(){
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Up to 20 off-screen rows are kept ready in the cache, and fixed size means changes to
        // the adapter do not re-measure the list.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

        mapSearchFiltersAdapter = new MapSearchFiltersAdapter();
        recyclerView.setAdapter(mapSearchFiltersAdapter);

        mapSearchFiltersAdapter.load();
    }

}
