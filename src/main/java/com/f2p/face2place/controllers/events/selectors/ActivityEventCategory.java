/*
 * Shows a full-screen list of event categories fetched from the server and works in one of two
 * modes, chosen by the "filter" intent extra: picking a category for the event filter screen, or
 * for the event being created. onCreate prepares the edge-to-edge window and reads the mode.
 * initRecyclerView then shows the spinner and calls load, which posts the account token, plus
 * type=filters in filter mode. load keeps retrying until a non-empty list arrives, then hands that
 * list to the adapter together with the target fragment held in DelegateControllers. On back, the
 * target's category label is restored from its saved value.
 */
package com.f2p.face2place.controllers.events.selectors;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.controllers.events.EventCreateFragment;
import com.f2p.face2place.handlers.adapters.event.EventCategoriesAdapter;
import com.f2p.face2place.handlers.jsonformats.GetEventCategories;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONObject;

public class ActivityEventCategory extends UniversalActivity {

    /**
     * Filled in onSuccess only with entries whose title is non-null; once it holds any entry, load
     * is not called again.
     */
    private ArrayList<GetEventCategories.GetEventsCategoriesInfo> categories = new ArrayList<>();

    private RecyclerView recycler_view;
    private EventCategoriesAdapter categoriesAdapter;

    /**
     * Set from the "filter" extra, default false. It decides the extra request parameter, which
     * fragment receives the chosen category, and which label onBackPressed restores.
     */
    public Boolean isFilter = false;

    private ImageView close;

    private AVLoadingIndicatorView activityIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_category);

        // The display-cutout mode exists only from API 28 (P); older devices rely on the
        // fullscreen layout flags alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // The content is laid out under the status bar, so the toolbar is padded down by the top
        // inset to keep its buttons visible.
        findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(this), 0, 0);

        close = findViewById(R.id.close);
        // Close goes through onBackPressed so the target fragment's label is restored exactly as
        // with the system back button.
        close.setOnClickListener(v -> onBackPressed());

        recycler_view = findViewById(R.id.recycler_view);

        Bundle extras = getIntent().getExtras();
        // Without extras the screen stays in event-creation mode.
        if (extras != null) {
            isFilter = extras.getBoolean("filter", false);
        }

        activityIndicator = findViewById(R.id.activityIndicator);

        initRecyclerView();
    }

    private void initRecyclerView(){
        recycler_view.setHasFixedSize(true);
        recycler_view.setItemViewCacheSize(20);
        recycler_view.setDrawingCacheEnabled(true);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is created here but attached only after the first successful load, so the
        // list stays empty behind the spinner.
        categoriesAdapter = new EventCategoriesAdapter();

        // Indicator
        activityIndicator.setVisibility(View.VISIBLE);
        activityIndicator.smoothToShow();

        load();
    }

    /**
     * Every outcome other than a usable list calls load() again immediately, with no limit:
     * network failure, an unparseable body, a null response or category list, an empty list, or
     * only untitled entries.
     */
    private void load(){
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("token", AccountsManager.getToken());
        if(isFilter) formBuilder.add("type", "filters");
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.EventCategories, formBuilder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] response_bytes) {
                try {
                    JSONObject json = new JSONObject(new String(response_bytes));
                    Gson gson = new Gson();
                    GetEventCategories response = gson.fromJson(String.valueOf(json), GetEventCategories.class);

                    if(response == null){
                        load();
                        return;
                    }
                    if(response.getCategories() == null){
                        load();
                        return;
                    }
                    if(response.getCategories().size() > 0){
                        for(GetEventCategories.GetEventsCategoriesInfo category : response.getCategories()){
                            if(category != null && category.getTitle() != null){
                                categories.add(category);
                            }
                        }
                        if(categories.isEmpty()){
                            load();
                        }else{
                            // Show
                            activityIndicator.hide();
                            activityIndicator.setVisibility(View.GONE);
                            // Fades the list to full opacity over 300 ms once data is ready.
                            recycler_view.animate().alpha(1f).setDuration(300);
                            // Attaches the adapter only on the first success.
                            if(recycler_view.getAdapter() == null) recycler_view.setAdapter(categoriesAdapter);
                            // The adapter receives the fragment that should get the chosen
                            // category. In creation mode the tab controller's top fragment is cast
                            // to EventCreateFragment, so that fragment must be on top when this
                            // screen opens.
                            if(isFilter) {
                                categoriesAdapter.setItems(categories, DelegateControllers.mainFiltersFragment.eventFilterFragment);
                            }else{
                                categoriesAdapter.setItems(categories, (EventCreateFragment) DelegateControllers.tabController.getTopFragment());
                            }
                        }
                    }else{
                        load();
                    }
                }catch (Exception e){
                    load();
                }
            }

            @Override
            public void onProgress(double progress) { }

            @Override
            public void onFailure() {
                load();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Filter mode shows the saved category, or a fixed prompt text when none is saved, then
        // asks the filter fragment to update its "category" state. Creation mode shows the saved
        // category, or leaves the field empty.
        if(isFilter){
            if(DelegateControllers.mainFiltersFragment.eventFilterFragment.saved_category != null){
                DelegateControllers.mainFiltersFragment.eventFilterFragment.filter_category.setText(DelegateControllers.mainFiltersFragment.eventFilterFragment.saved_category);
            }else{
                DelegateControllers.mainFiltersFragment.eventFilterFragment.filter_category.setText("Выбрать категорию");
            }
            DelegateControllers.mainFiltersFragment.eventFilterFragment.update("category");
        }else{
            if(!((EventCreateFragment)DelegateControllers.tabController.getTopFragment()).saved_category.equals("")){
                ((EventCreateFragment)DelegateControllers.tabController.getTopFragment()).category.setText(((EventCreateFragment)DelegateControllers.tabController.getTopFragment()).saved_category);
            }else{
                ((EventCreateFragment)DelegateControllers.tabController.getTopFragment()).category.setText("");
            }
        }

        // The fade transition is set before super.onBackPressed finishes the activity.
        Animatoo.animateFade(this);
        super.onBackPressed();
    }
}
