/*
 * Builds the people tab of the map filter, with five switches: friends, strangers, check-ins,
 * events and points of interest. Each switch starts from whether its key is in
 * MapFilterManager.categories. Every switch shares the single listener changed, which adds or
 * removes that key, so the shared category collection always matches the switch positions the user
 * leaves.
 */
package com.f2p.face2place.controllers.maps.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.f2p.face2place.R;
import com.f2p.face2place.managers.map.MapFilterManager;
import com.suke.widget.SwitchButton;

public class MapFilterUserFragment extends Fragment {

    private SwitchButton friends, strangers, checkins, events, poi;
    private View view;
    ActivityMapFilter parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_map_filter_user, null);
        parent = (ActivityMapFilter) getActivity();

        // Each switch below gets the listener first and then its state from the category keys, so
        // the tab shows the selection saved from earlier.
        friends = view.findViewById(R.id.friends);
        friends.setOnCheckedChangeListener(this::changed);
        friends.setChecked(MapFilterManager.categories.contains("friends"));


        strangers = view.findViewById(R.id.strangers);
        strangers.setOnCheckedChangeListener(this::changed);
        strangers.setChecked(MapFilterManager.categories.contains("strangers"));


        checkins = view.findViewById(R.id.checkins);
        checkins.setOnCheckedChangeListener(this::changed);
        checkins.setChecked(MapFilterManager.categories.contains("checkins"));


        events = view.findViewById(R.id.events);
        events.setOnCheckedChangeListener(this::changed);
        events.setChecked(MapFilterManager.categories.contains("events"));


        poi = view.findViewById(R.id.poi);
        poi.setOnCheckedChangeListener(this::changed);
        poi.setChecked(MapFilterManager.categories.contains("poi"));

        return view;
    }

    /**
     * The switch is identified by reference, not by id. Turning on "events" adds "events", and
     * turning it off removes "events" only if present. A switch not matched by any branch changes
     * nothing.
     */
    private void changed(SwitchButton switchButton, boolean checked){
        // Each branch pairs one switch with the key string also used to restore its state in
        // onCreateView; the two spellings must stay identical.
        if(switchButton == friends){
            if(checked){
                MapFilterManager.categories.add("friends");
            } else{
                if(MapFilterManager.categories.contains("friends")){
                    MapFilterManager.categories.remove("friends");
                }
            }
        } else if(switchButton == strangers){
            if(checked){
                MapFilterManager.categories.add("strangers");
            } else{
                if(MapFilterManager.categories.contains("strangers")){
                    MapFilterManager.categories.remove("strangers");
                }
            }
        } else if(switchButton == checkins){
            if(checked){
                MapFilterManager.categories.add("checkins");
            } else{
                if(MapFilterManager.categories.contains("checkins")){
                    MapFilterManager.categories.remove("checkins");
                }
            }
        } else if(switchButton == events){
            if(checked){
                MapFilterManager.categories.add("events");
            } else{
                if(MapFilterManager.categories.contains("events")){
                    MapFilterManager.categories.remove("events");
                }
            }
        } else if(switchButton == poi){
            if(checked){
                MapFilterManager.categories.add("poi");
            } else{
                if(MapFilterManager.categories.contains("poi")){
                    MapFilterManager.categories.remove("poi");
                }
            }
        }
    }

}
