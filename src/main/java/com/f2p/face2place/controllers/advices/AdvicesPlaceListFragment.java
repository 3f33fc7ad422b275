/*
 * Shows the advices of a place without fetching them itself: load takes the place and advice list
 * from the parent PlaceInfoFragment, sets the blurred background from the place picture and hands
 * the list to the adapter. A 5-second one-shot timer calls load again, so changes to the parent's
 * list appear here while the screen is active. active hides the bottom tab bar while the screen is
 * shown and stops polling when it goes to the background.
 */
package com.f2p.face2place.controllers.advices;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.CustomRecyclerView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.handlers.adapters.AdvicesPlaceListAdapter;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class AdvicesPlaceListFragment extends UniversalFragment {
    private AdvicesPlaceListAdapter advicesPlaceListAdapter;
    private CustomRecyclerView recycler_view;
    private View view;
    private ImageView blure_background;
    /**
     * Must be assigned before the view is created; load reads its place and advices, and the
     * create screen receives the same reference.
     */
    public PlaceInfoFragment parent;
    /**
     * If this is false when the fragment goes to the background, the bottom bar stays hidden;
     * active(true) resets it to true.
     */
    public boolean isNeedHide = true;
    private BlurView blurView;
    private RelativeLayout blure_background_container;

    Timer timer;
    private Boolean isInBackground = false;
    final Handler handler = new Handler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_advices_place_list, null);

        recycler_view = view.findViewById(R.id.recycler_view);

        blure_background = view.findViewById(R.id.blure_background);
        blurView = view.findViewById(R.id.blurView);
        blure_background_container = view.findViewById(R.id.blure_background_container);


        view.findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdviceCreateFragment adviceCreateFragment = new AdviceCreateFragment();
                // The create screen gets the same parent that this list reads from.
                adviceCreateFragment.parent = parent;
                navigation_controller.push(adviceCreateFragment, "advices_create");
            }
        });

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigation_controller.onBackPressed();
            }
        });

        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        // Blurs the background container under a dark overlay with alpha 210 of 255; with auto
        // update off, the blur is not recomputed on every frame.
        blurView.setupWith(blure_background_container)
                .setFrameClearDrawable(blure_background_container.getBackground())
                .setBlurAlgorithm(new RenderScriptBlur(requireContext()))
                .setBlurRadius(20f)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(210, 0, 0, 0))
                .setHasFixedTransformationMatrix(true);



        initRecyclerView();

        return view;
    }

    private void initRecyclerView() {
        recycler_view.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views ready for reuse.
        recycler_view.setItemViewCacheSize(20);
        recycler_view.setDrawingCacheEnabled(true);
        recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        advicesPlaceListAdapter = new AdvicesPlaceListAdapter();
        recycler_view.setAdapter(advicesPlaceListAdapter);
        load();
    }

    private void add_timer() {
        // No new poll while in the background or when AutoUpdate is stopped.
        if (isInBackground || !AutoUpdate.isStarted) return;
        timer = new Timer(false);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                });
            }
        };
        // Fixed 5000 ms delay; polling repeats only because load calls add_timer again.
        timer.schedule(task, 5000);
    }

    public void load() {
        if (!AutoUpdate.isStarted) return;
        // Any exception, such as parent or its place not being set yet, skips both the update and
        // add_timer, so polling stops until active(true) calls load again.
        try {

            Glide.with(view)
                    .load(parent.place.getPlace().getImage())
                    .priority(Priority.HIGH)
                    .encodeQuality(50)
                    .into(blure_background);

            // On each poll the adapter gets the parent's current list, together with the parent
            // and this fragment.
            advicesPlaceListAdapter.setItems(parent.advices, parent, this);
                add_timer();
        } catch (Exception e) {

        }
    }

    @Override
    public void active(Boolean state) {
        if (state) {
            // Showing the screen re-arms isNeedHide, hides the bottom bar and reloads immediately
            // instead of waiting for the timer.
            isNeedHide = true;
            DelegateControllers.tabController.setHiddenBottomBar(true);
            isInBackground = false;
            load();
        } else {
            // The bar comes back on leaving unless isNeedHide was cleared first.
            if (isNeedHide) DelegateControllers.tabController.setHiddenBottomBar(false);
            isInBackground = true;
            if (timer != null) timer.cancel();
        }
    }

}
