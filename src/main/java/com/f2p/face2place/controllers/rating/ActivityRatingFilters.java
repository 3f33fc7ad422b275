/*
 * Shows the rating filter screen as a vertical RecyclerView driven by a RatingFiltersAdapter.
 * Before building the list it seeds the shared RatingFiltersManager.status list with one false
 * entry per entry in FiltersManager.list. It then creates the adapter, attaches it and asks it to
 * load. Both the device back key and the on-screen close handler leave the screen through the
 * normal back navigation.
 */
package com.f2p.face2place.controllers.rating;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.handlers.adapters.rating.RatingFiltersAdapter;
import com.f2p.face2place.managers.FiltersManager;
import com.f2p.face2place.managers.rating.RatingFiltersManager;

public class ActivityRatingFilters extends UniversalActivity {

    private RatingFiltersAdapter ratingFiltersAdapter;

    @Override // основной метод
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating_filters);

        // растягиваем контент под строку состояния
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // заполняем статусы фильтров, если фильтры есть, а статусов ещё нет
        if (!FiltersManager.list.isEmpty() && RatingFiltersManager.status.isEmpty()) {
            // Statuses are seeded only while the status list is empty, so selections survive
            // reopening the screen. For example, 5 filters give five false entries. If the filter
            // list later grows, nothing here extends the status list.
            for(int i = 0; i < FiltersManager.list.size(); i++) {
                RatingFiltersManager.status.add(false);
            }
        }

        // инициализируем наш список
        initRecyclerView();
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen rows bound so they are not rebound while scrolling back.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        ratingFiltersAdapter = new RatingFiltersAdapter();
        recyclerView.setAdapter(ratingFiltersAdapter);
        // load is called only after setAdapter, so the adapter is already attached when it runs.
        ratingFiltersAdapter.load();
    }

    @Override // событие нажатия на кнопку назад на смартфоне
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Takes a View so it can serve as a click handler, and simply delegates to the back
     * navigation.
     */
    public void close(View view) { // событие нажатия на кнопку назад
        onBackPressed();
    }

}
