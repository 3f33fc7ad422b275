/*
 * Shows the join requests for an event and lets the user filter them by name. The full set lives
 * in the parent EventInfoFragment's saved_event_requests. It is copied into list and shown through
 * an EventInvitesAdapter, and every edit of the search field rebuilds list from that saved set.
 * While this screen is active, the tab controller's bottom bar is hidden.
 */
package com.f2p.face2place.controllers.events;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.CustomRecyclerView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.adapters.event.EventInvitesAdapter;
import com.f2p.face2place.handlers.jsonformats.GetEventInvites;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EventInvitesFragment extends UniversalFragment {

    private View view;

    private TextView title;

    private CustomRecyclerView recycler_view;
    
    public EditText search_field;

    /**
     * Must be an EventInfoFragment and must be set before the view is created. It is cast without
     * a check in onCreateView and on every search edit, and is also passed to the adapter.
     */
    public Fragment parent_fragment;

    /**
     * Rows on screen. Each search clears and refills this list in place, then hands it to the
     * adapter again.
     */
    public List<GetEventInvites> list = new ArrayList<>();
    
    private EventInvitesAdapter eventInvitesAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_event_managment, null);

        search_field = view.findViewById(R.id.search_field);

        recycler_view = view.findViewById(R.id.recycler_view);
        title = view.findViewById(R.id.title);

        
        search_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty query restores every saved request. Otherwise only names that begin
                // with the query are kept, case-sensitive: "An" keeps "Anna" but not "anna" or
                // "Joan".
                if (search_field.getText().toString().isEmpty()){
                    list.clear();
                    list.addAll(((EventInfoFragment)parent_fragment).saved_event_requests);
                    eventInvitesAdapter.setItems(list, parent_fragment, EventInvitesFragment.this);
                } else {
                    List<GetEventInvites> check_list = new ArrayList<>();
                    for (GetEventInvites view : ((EventInfoFragment)parent_fragment).saved_event_requests) {
                        if (view.getName().startsWith(search_field.getText().toString())) {
                            check_list.add(view);
                        }
                    }

                    list.clear();
                    list.addAll(check_list);
                    eventInvitesAdapter.setItems(list, parent_fragment, EventInvitesFragment.this);
                }
            }
        });

        
        title.setText("Заявки на участие в событии");

        // Starts with the full saved list, filled before initRecyclerView so the adapter's first
        // items include it.
        list.addAll(((EventInfoFragment)parent_fragment).saved_event_requests);
        initRecyclerView();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigation_controller.onBackPressed();
            }
        });
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        return view;
    }

    @Override
    public void active(Boolean isActive) {
        // Hides the bottom bar while this screen is active and shows it again when it is not.
        if (isActive) {
            DelegateControllers.tabController.setHiddenBottomBar(true);
        } else {
            DelegateControllers.tabController.setHiddenBottomBar(false);
        }

    }

    private void initRecyclerView() {
        recycler_view.setHasFixedSize(true);
        recycler_view.setItemViewCacheSize(20);
        recycler_view.setDrawingCacheEnabled(true);

        recycler_view.setLayoutManager(new LinearLayoutManager(navigation_controller));
        eventInvitesAdapter = new EventInvitesAdapter();
        recycler_view.setAdapter(eventInvitesAdapter);
        // Passes parent_fragment and this fragment along with the rows, the same call the search
        // listener repeats.
        eventInvitesAdapter.setItems(list, parent_fragment, this);
    }
}
