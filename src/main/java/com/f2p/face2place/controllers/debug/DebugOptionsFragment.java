/*
 * Builds a debug screen that lists feature options. It reads the option keys held by the parent
 * DebugFragment and turns each known key into a DebugFragment.DebugOptions row with a Russian
 * label. The rows are shown through a DebugOptionsAdapter in a vertical RecyclerView. The toolbar
 * becomes the host's action bar, and its up arrow routes to the navigation controller's back
 * handling.
 */
package com.f2p.face2place.controllers.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.adapters.debug.DebugOptionsAdapter;

import java.util.ArrayList;
import java.util.Objects;

public class DebugOptionsFragment extends UniversalFragment {

    /**
     * Owning debug screen whose options_list decides which rows appear. onCreateView reads it
     * without a null check, so it has to be assigned before the view is created.
     */
    public DebugFragment parent;

    private View view;

    private Toolbar toolbar;

    private RecyclerView recyclerView;

    private DebugOptionsAdapter debugOptionsAdapter;

    /**
     * Rows handed to the adapter, added in the same order as the keys in parent.options_list.
     */
    ArrayList<DebugFragment.DebugOptions> items = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_debug_options,null);

        toolbar = view.findViewById(R.id.toolbar);
        // After this call getSupportActionBar is expected to be non-null, and requireNonNull fails
        // fast if it is not.
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigation_controller.onBackPressed();
            }
        });
        // Shifts the toolbar content down by the top inset that Components reports for the host
        // activity.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        // Maps each key to a label, always with an empty second argument and the key itself as the
        // third. Keys without a case are skipped, so a list of ["nds", "unknown"] yields one row.
        for (String key :parent.options_list){
            switch (key){
                case "cache_video": {
                    items.add(new DebugFragment.DebugOptions("Кеширование видео", "", key));
                } break;
                case "place_nfc": {
                    items.add(new DebugFragment.DebugOptions("Создание NFC меток в заведении", "", key));
                } break;
                case "save_checkin_phone": {
                    items.add(new DebugFragment.DebugOptions("Сохранение фото/видео удержанием в чекине", "", key));
                } break;
                case "gallery_part1": {
                    // Multi-line label: a title line, then a description after the newline.
                    items.add(new DebugFragment.DebugOptions("Галерея пак 1\n" +
                            "Подписка на заведение/автора, просмотр на карте, возможность написать сообщение автору", "", key));
                } break;
                case "gallery_part2": {
                    items.add(new DebugFragment.DebugOptions("Галерея пак 2\n" +
                            "Переходы с чекинов на карте в галерею, открытие фреймов с poi, пуш уведомления о чекине," +
                            " диплинк, возможность поделиться чекином", "", key));
                } break;
                case "gallery_navigation": {
                    items.add(new DebugFragment.DebugOptions("Навигация в галерее", "", key));
                } break;
                case "gallery_zoom": {
                    items.add(new DebugFragment.DebugOptions("Зум в галерее", "", key));
                } break;
                case "nds": {
                    items.add(new DebugFragment.DebugOptions("NDS", "", key));
                } break;
                case "event_repeat": {
                    items.add(new DebugFragment.DebugOptions("Возможность повторить событие", "", key));
                } break;
                case "new_text_editor": {
                    items.add(new DebugFragment.DebugOptions("Новый редактор текста", "", key));
                } break;
                case "download_media_from_gallery": {
                    items.add(new DebugFragment.DebugOptions("Скачивание медиа из галереи", "", key));
                } break;
            }
        }
        
        // Runs after the loop so the adapter receives the complete list.
        initRecyclerView();
        
        return view;
    }

    /**
     * Left empty: this screen does nothing when it becomes active or inactive.
     */
    @Override
    public void active(Boolean isActive) {

    }

    /**
     * Looks up the list in the inflated view, so it must run after view is set. It attaches a
     * vertical layout manager and gives the collected rows to a new adapter.
     */
    private void initRecyclerView() {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        debugOptionsAdapter = new DebugOptionsAdapter();
        recyclerView.setAdapter(debugOptionsAdapter);
        debugOptionsAdapter.setItems(items);
    }
}
