/*
 * Shows the current place's user permissions as a list, with the place image as an avatar over a
 * blurred copy of it. onCreateView builds the toolbar and blur, then keeps only permissions that
 * have both text and an icon from parent.place. If none remain it navigates back. While the
 * fragment is active, load refreshes both images and schedules itself again after five seconds,
 * until active(false) or a stopped AutoUpdate ends the cycle. parent must be set before the view
 * is created.
 */
package com.f2p.face2place.controllers.places;

import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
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
import com.f2p.face2place.handlers.adapters.place.PlaceManagerAdapter;
import com.f2p.face2place.handlers.jsonformats.GetPlace;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class PlaceManagerFragment extends UniversalFragment {
    public PlaceInfoFragment parent;
    private View view;
    private CustomRecyclerView recyclerView;
    /**
     * active(true) resets this to true, and while it stays true, going inactive shows the bottom
     * bar again.
     */
    public boolean isNeedHide = true;
    /**
     * When true, add_timer schedules nothing, so the refresh cycle stops after the current run.
     */
    private Boolean isInBackground = false;
    /**
     * Holds the latest one-shot timer so active(false) can cancel a refresh that is still pending.
     */
    public Timer timer;

    private ImageView avatar;
    private ImageView blure_background;
    private RelativeLayout blure_background_container;
    private BlurView blurView;

    private PlaceManagerAdapter placeManagerAdapter;
    /**
     * Cleared at the start of each onCreateView, so creating the view again does not duplicate
     * entries.
     */
    ArrayList<GetPlace.GetPlaceInfoUserPermission> userPermissions = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_place_manager, null);

        avatar = view.findViewById(R.id.avatar);
        blure_background = view.findViewById(R.id.blure_background);
        blure_background_container = view.findViewById(R.id.blure_background_container);
        blurView = view.findViewById(R.id.blurView);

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

        blurView.setupWith(blure_background_container)
                .setFrameClearDrawable(blure_background_container.getBackground())
                .setBlurAlgorithm(new RenderScriptBlur(requireContext()))
                .setBlurRadius(20.0f)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(210, 0, 0, 0))
                .setHasFixedTransformationMatrix(true);

        userPermissions.clear();
        // Permissions missing text or icon are dropped and never reach the adapter.
        for (GetPlace.GetPlaceInfoUserPermission permission: parent.place.getPlace().getUserPermissions())
            if (permission.getText() != null && permission.getIcon() != null)
                userPermissions.add(permission);

        // With nothing to show, the screen is left at once, though the inflated view is still
        // returned.
        if (userPermissions.isEmpty())
            navigation_controller.onBackPressed();
        else
            initRecyclerView();

        return view;
    }

    private void initRecyclerView(){
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        placeManagerAdapter = new PlaceManagerAdapter();
        placeManagerAdapter.parent = this;
        // getDefaultAdapter returns null on devices without NFC, and the adapter receives that
        // null as is.
        placeManagerAdapter.nfcAdapter = NfcAdapter.getDefaultAdapter(requireContext());
        recyclerView.setAdapter(placeManagerAdapter);
        placeManagerAdapter.setItems(userPermissions);
    }

    /**
     * Created on the thread that constructs the fragment, so timer callbacks are posted back to
     * that thread's looper instead of touching views from the Timer thread.
     */
    final Handler handler = new Handler();

    /**
     * Each call makes a new single-task Timer firing once after 5000 ms, and load calls this
     * again, giving a refresh roughly every five seconds.
     */
    private void add_timer(){
        if (!isInBackground && AutoUpdate.isStarted) {
            timer = new Timer(false);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {

                            load();

                        }
                    });
                }
            };
            timer.schedule(timerTask, 5000);
        }
    }

    public void load() {
        // Returning here skips add_timer, so no further refresh is scheduled.
        if(!AutoUpdate.isStarted)
            return;

        try {
            Glide.with(view).load(parent.place.getPlace().getImage()).priority(Priority.HIGH).encodeQuality(50).into(avatar);
            Glide.with(view).load(parent.place.getPlace().getImage()).priority(Priority.HIGH).encodeQuality(50).into(blure_background);
        }catch (Exception e){}

        add_timer();
    }

    @Override
    public void active(Boolean is_active) {
        // Becoming active hides the bottom bar and restarts the load/timer cycle.
        if(is_active){
            isNeedHide = true;
            DelegateControllers.tabController.setHiddenBottomBar(true);
            isInBackground = false;
            load();
        }else{

            if(isNeedHide)
                DelegateControllers.tabController.setHiddenBottomBar(false);

            isInBackground = true;
            // Only the latest timer is cancelled, which is the one holding the next scheduled
            // refresh.
            if(timer!=null)
                timer.cancel();
        }
    }
}
