/*
 * Builds the debug menu as a flat list of rows for DebugAdapter. Option names come from
 * ProfileManager.getDebugOptions(). Level 4 or higher replaces them with a fixed full list, and
 * the unauthorized path replaces everything with two names. The names are sorted into four
 * buckets, then turned into section, switch and navigation rows in a fixed section order.
 */
package com.f2p.face2place.controllers.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.adapters.debug.DebugAdapter;
import com.f2p.face2place.managers.debug.DebugManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.ProfileManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DebugFragment extends UniversalFragment {

    private DebugAdapter debugAdapter;
    private RecyclerView recyclerView;
    private View view;
    private Toolbar toolbar;

    /**
     * The buckets are filled in onCreateView. Only names listed in its switch cases are kept, and
     * any other name is dropped.
     */
    List<String> settings = new ArrayList<>();
    List<String> tests = new ArrayList<>();
    /**
     * Unlike the other buckets, options_list is not expanded row by row; a single navigation row
     * stands for the whole list.
     */
    public List<String> options_list = new ArrayList<>();
    List<String> others = new ArrayList<>();

    /**
     * ActivityDebug sets this before the fragment is added. onCreateView reads it and then clears
     * it.
     */
    Boolean isNotAuthorized = false;

    /**
     * Rows in display order; the adapter receives this list once in initRecyclerView.
     */
    ArrayList<DebugOptions> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout's root params are not resolved against a
        // parent.
        view = inflater.inflate(R.layout.fragment_debug, null);

        toolbar = view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigation_controller.onBackPressed();
            }
        });

        // The activity lays out fullscreen, so the toolbar is pushed below the status bar by the
        // top inset.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        List<String> filters;

        filters = ProfileManager.getDebugOptions();

        if (!isNotAuthorized) {
            DebugOptionsManager.update();
        }

        // Later assignments win. The profile list is replaced by the full list for level 4 and
        // above, and the unauthorized check comes last, so it overrides both.
        if (ProfileManager.getLevel() >= 4) {
            filters = Arrays.asList("gallery_zoom", "gallery_navigation", "gallery_part1", "gallery_part2", "cache_video", "place_nfc", "event_repeat", "new_text_editor", "save_checkin_phone", "test_node", "nfc_lock", "scanner_conditions", "nds", "nds_test", "app_review", "console_log", "download_media_from_gallery");
        }

        if (isNotAuthorized) {
            DebugManager.isNeedReset = true;
            filters = Arrays.asList("test_node", "console_log");
            // Clearing the flag means a later onCreateView call on this instance takes the
            // authorized path.
            isNotAuthorized = false;
        }

        // Example: filters ["test_node", "nds_test", "foo"] give settings [test_node] and tests
        // [nds_test], and "foo" is dropped because it matches no case.
        for (String option : filters) {
            switch (option) {
                case "test_node":
                case "scanner_conditions":
                case "nfc_lock":
                    settings.add(option);
                    break;

                case "gallery_zoom":
                case "gallery_part1":
                case "gallery_part2":
                case "gallery_navigation":
                case "cache_video":
                case "save_checkin_phone":
                case "place_nfc":
                case "nds":
                case "new_text_editor":
                case "download_media_from_gallery":
                case "event_repeat":
                    options_list.add(option);
                    break;
                case "console_log":
                    others.add(option);
                    break;

                case "nds_test":
                case "app_review":
                    tests.add(option);
                    break;
            }
        }

        // The first section and the "log" switch are always added, whatever the filters contain;
        // even the unauthorized menu gets them.
        items.add(new DebugOptions("Настройки", "section",""));

        items.add(new DebugOptions("Логирование", "switch","log"));

        // Switch rows follow the order of names in filters, not the case order.
        if (!settings.isEmpty()) {
            for (String name : settings) {
                switch (name) {
                    case "test_node":
                        items.add(new DebugOptions("Тестовая нода","switch", name));
                        break;

                    case "scanner_conditions":
                        items.add(new DebugOptions("Игнорировать условия сканирования","switch", name));
                        break;

                    case "nfc_lock":
                        items.add(new DebugOptions("Не блокировать перезапись NFC","switch", name));
                        break;
                }
            }
        }

        if (!tests.isEmpty()) {

            items.add(new DebugOptions("Тесты", "section",""));

            for (String name : tests) {
                switch (name) {
                    case "nds_test":
                        items.add(new DebugOptions("Near Device Search", "navigation",name));
                        break;

                    case "app_review":
                        items.add(new DebugOptions("Запросить оценку приложения", "navigation",name));
                        break;
                }
            }

        }

        // The closing section is shown if either bucket has entries. The options row, with an
        // empty identifier, comes before the console row.
        if (!others.isEmpty() || !options_list.isEmpty()) {

            items.add(new DebugOptions("Прочее", "section",""));

            if (!options_list.isEmpty()) {
                items.add(new DebugOptions("Управление опциями","navigation",""));
            }

            if (!others.isEmpty()) {

                for (String another : others) {
                    switch (another) {
                        case "console_log":
                            items.add(new DebugOptions("Консоль логирования","navigation", another));
                            break;
                    }
                }
            }



        }

        initRecyclerView();

        return view;
    }


    private void initRecyclerView() {
        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        debugAdapter = new DebugAdapter();
        // The adapter keeps a reference back to this fragment.
        debugAdapter.parent = this;
        recyclerView.setAdapter(debugAdapter);

        debugAdapter.setItems(items);

    }

    /**
     * Nothing on this screen runs in the background, so there is nothing to pause or resume.
     */
    @Override
    public void active(Boolean bool) {

    }

    /**
     * One menu row. In this file, type is "section", "switch" or "navigation", and section rows
     * carry an empty identifier.
     */
    public static class DebugOptions implements Serializable {

        private String name, type, identifier;

        public DebugOptions(String name, String type, String identifier) {
            super();
            this.name = name;
            this.type = type;
            this.identifier = identifier;
        }


        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getIdentifier() {
            return identifier;
        }

    }

}
