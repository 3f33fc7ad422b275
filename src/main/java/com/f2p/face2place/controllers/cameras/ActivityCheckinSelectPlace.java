/*
 * Shows a list of check-in places to pick from, after a background fade-in on first display. The
 * adapter holds a reference to this activity, and close reports selected_place. When opened from a
 * socket with a checkin_id, close updates the place on the server after a one-second delay;
 * otherwise it hands the choice to CheckinPlacesManager.listener. System back works only for
 * profile levels 2 or 4 and above.
 */
package com.f2p.face2place.controllers.cameras;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.CustomRecyclerView;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.handlers.adapters.checkin.CheckinSelectPlaceAdapter;
import com.f2p.face2place.handlers.jsonformats.GetCheckinPlace;
import com.f2p.face2place.managers.checkin.CheckinPlacesManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityCheckinSelectPlace extends UniversalActivity {

    private CustomRecyclerView recyclerView;
    private CheckinSelectPlaceAdapter checkinSelectPlaceAdapter;
    /**
     * Read by close to report the user's choice.
     */
    public GetCheckinPlace.GetCheckinPlaceList selected_place;
    public Boolean isNeedSaveAnimation = false;
    public String checkin_id = null;
    public Boolean isFromSocket = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_select_place);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // Each extra replaces its default only when present in the intent.
            if(bundle.containsKey("isNeedSaveAnimation")) isNeedSaveAnimation = bundle.getBoolean("isNeedSaveAnimation");
            if(bundle.containsKey("checkin_id")) checkin_id = bundle.getString("checkin_id");
            if(bundle.containsKey("isFromSocket")) isFromSocket = bundle.getBoolean("isFromSocket");
        }
        // Content draws under the status bar, so the toolbar is padded by the top inset instead.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(this), 0, 0);
        // When CheckinPlacesManager.isNeedPlayAnimation is false, the background fades in over 800
        // ms and the list is built afterwards. Otherwise both happen at once.
        if(!CheckinPlacesManager.isNeedPlayAnimation)
            findViewById(R.id.background).animate().alpha(1f).setDuration(800).withEndAction(this::initRecyclerView).start();
        else {
            findViewById(R.id.background).setAlpha(1f);
            initRecyclerView();
        }
    }

    private void initRecyclerView() {
        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(ActivityCheckinSelectPlace.this));
        checkinSelectPlaceAdapter = new CheckinSelectPlaceAdapter();
        checkinSelectPlaceAdapter.activityCheckinSelectPlace = this;
        recyclerView.setAdapter(checkinSelectPlaceAdapter);
        if(!CheckinPlacesManager.isNeedPlayAnimation){
            // One-shot pre-draw hook: it unregisters itself and fades in the rows on screen. Row i
            // starts after i × 100 ms and fades over 650 ms, so row 3 starts at 300 ms and is
            // opaque at 950 ms.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    for(int i = 0; i < recyclerView.getChildCount(); i++){
                        View child = recyclerView.getChildAt(i);
                        child.setAlpha(0);
                        child.animate().alpha(1).setDuration(650).setStartDelay(i * 100).start();
                    }
                    // Later opens skip the entrance animation only if the caller passed
                    // isNeedSaveAnimation true.
                    CheckinPlacesManager.isNeedPlayAnimation = isNeedSaveAnimation;
                    return true;
                }
            });
        }
    }

    public void close() {
        if(isFromSocket){
            if(checkin_id != null) {
                // The Timer runs this task on its own thread 1000 ms later. The task posts to the
                // main looper because the progress HUD is UI work.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> {
                            // The HUD is attached to App.getActivity() because this activity has
                            // already gone through super.onBackPressed by the time the task fires.
                            KProgressHUD hud = KProgressHUD.create(App.getActivity())
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setBackgroundColor(Color.parseColor("#2B2A2A"))
                                    .setCancellable(false)
                                    .setAnimationSpeed(2)
                                    .setDimAmount(0.5f)
                                    .show();
                            CheckinPlacesManager.updatePlace(checkin_id, selected_place.getPlaceid(), result -> {
                                // The HUD is dismissed once the update replies, and an error toast
                                // appears if the result is false.
                                if(hud.isShowing()) hud.dismiss();
                                if(!result) Components.toast(App.getActivity(), "Не удалось", "error");
                            });
                        });
                    }
                };
                Timer timer = new Timer();
                timer.schedule(task, 1000);
            }
        } else {
            if(CheckinPlacesManager.listener != null){
                CheckinPlacesManager.listener.onResult(selected_place);
            }
        }
        // The activity closes immediately on every path, including the delayed server update.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored at level 1 or 3, for example; only level 2 or 4 and above may leave this
        // way.
        if(ProfileManager.getLevel() == 2 || ProfileManager.getLevel() >= 4){
            super.onBackPressed();
        }
    }
}
