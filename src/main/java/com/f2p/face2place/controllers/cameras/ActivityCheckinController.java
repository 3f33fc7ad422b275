/*
 * Runs the check-in camera flow as a stack of UniversalFragment screens shown in R.id.viewpager,
 * starting with CheckinPhotoFragment. push hides the current top and adds the new screen.
 * onBackPressed hides the top, reveals the one below, and removes the old top 350 ms later. Key
 * and sensor events go to the top CheckinPhotoFragment, and activity results go to the top
 * CheckinCommentFragment. onCreate sets DelegateControllers.tabController.isCameraOpen to true and
 * close sets it back to false.
 */
package com.f2p.face2place.controllers.cameras;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;

import java.util.Stack;

public class ActivityCheckinController extends NavigationActivity implements SensorEventListener {

    /**
     * The last element is the visible screen. Every method calls lastElement(), which throws on an
     * empty stack. That cannot happen here: onCreate pushes the root first, and onBackPressed only
     * pops when more than one entry remains.
     */
    Stack<UniversalFragment> stacks = new Stack<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        Boolean activateStarted = true;
        DelegateControllers.tabController.isCameraOpen = activateStarted;
        // API 30 and up hide the system bars through the insets controller, so they reappear only
        // briefly on a swipe. Older versions get the equivalent sticky-immersive flags.
        if(Build.VERSION.SDK_INT >= 30){
            if(getWindow().getInsetsController() != null){
                getWindow().setDecorFitsSystemWindows(false);
                getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.systemBars());
                getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            // Lets the layout extend into the display cutout area on short edges.
            getWindow().getAttributes().layoutInDisplayCutoutMode =  WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The root is pushed before its transaction is committed, so lastElement() already returns
        // it.
        UniversalFragment CheckinPhotoFragment = new CheckinPhotoFragment();
        CheckinPhotoFragment.navigation_controller = this;
        CheckinPhotoFragment.isActivateStarted = activateStarted;
        stacks.push(CheckinPhotoFragment);
        fm.beginTransaction().add(R.id.viewpager, stacks.lastElement(), "").commit();
    }

    @Override
    public void push(UniversalFragment CurrentFragment, String uniq_id) {
        // A push whose id equals the top's id is dropped. The exception is a PlaceInfoFragment or
        // ProfileUserFragment with open_fs_pay set. For example, pushing id "a" over top "a" with
        // a plain fragment returns without any change.
        if(stacks.lastElement().id.equals(uniq_id)){
            if(CurrentFragment instanceof PlaceInfoFragment) {
                if(!((PlaceInfoFragment)CurrentFragment).open_fs_pay) return;
            } else if(CurrentFragment instanceof ProfileUserFragment) {
                if(!((ProfileUserFragment)CurrentFragment).open_fs_pay) return;
            } else return;
        }
        CurrentFragment.navigation_controller = this;
        CurrentFragment.id = uniq_id;
        FragmentTransaction transaction = fm.beginTransaction();
        // The outgoing screen is deactivated before it is hidden, so only the new top is active.
        stacks.lastElement().active(false);

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.hide(stacks.lastElement());
        stacks.push(CurrentFragment);
        // The fragment is tagged with uniq_id so onBackPressed can find it again with
        // findFragmentByTag.
        transaction.add(R.id.viewpager, stacks.lastElement(), uniq_id);
        transaction.commit();

    }

    @Override
    public void onBackPressed() {
        // With only the root left, back falls through to the inherited handling instead of
        // popping.
        if(stacks.size() > 1) {
            if(stacks.lastElement() == null) return;
            Fragment first = fm.findFragmentByTag(stacks.lastElement().id);
            // Back does nothing if no fragment is tagged with the top's id.
            if(first == null) return;
            stacks.lastElement().active(false);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.enter_from_left,
                    R.anim.exit_to_right,
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
            );
            // The top is hidden with a slide-out to the right in one transaction, and the screen
            // below it is shown in a second one. Both stay in the stack until the delayed removal
            // runs.
            transaction.hide(fm.findFragmentByTag(stacks.lastElement().id)).commit();
            FragmentTransaction transaction2 = fm.beginTransaction();
            transaction2.show(stacks.get(stacks.size() - 2)).commit();
            final UniversalFragment top = stacks.lastElement();
            // Removal waits 350 ms, after the hide animation has had time to play.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If a push or pop changed the top during the delay, this run does nothing.
                    if(stacks.lastElement() != top) return;
                    Fragment second = fm.findFragmentByTag(stacks.lastElement().id);
                    if(second == null) return;
                    // commitAllowingStateLoss lets the removal proceed even if the activity state
                    // was saved during the delay.
                    fm.beginTransaction().remove(fm.findFragmentByTag(stacks.lastElement().id)).commitAllowingStateLoss();
                    stacks.remove(stacks.lastElement());
                    // The revealed screen is reactivated only after the old top is gone from the
                    // stack.
                    stacks.lastElement().active(true);
                }
            }, 350);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware keys go to the photo screen only while it is on top, otherwise to default
        // handling.
        if(stacks.lastElement() instanceof CheckinPhotoFragment) {
            return ((CheckinPhotoFragment)stacks.lastElement()).onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor readings are dropped unless the photo screen is on top.
        if(stacks.lastElement() instanceof CheckinPhotoFragment) {
            ((CheckinPhotoFragment)stacks.lastElement()).onSensorChanged(event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes toggle only the top screen's active state and inBackground flag.
        stacks.lastElement().active(hasFocus);
        stacks.lastElement().inBackground = !hasFocus;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The comment screen sees results only while on top. The activity's own handling still
        // runs afterwards.
        if(stacks.lastElement() instanceof CheckinCommentFragment) {
            ((CheckinCommentFragment)stacks.lastElement()).onResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void close() {
        // With several screens, every one is deactivated, otherwise just the root. Both paths then
        // call the inherited onBackPressed, skipping the popping logic above.
        if(stacks.size() > 1){
            for(UniversalFragment fragment : stacks) {
                fragment.active(false);
            }
            super.onBackPressed();
        } else {
            stacks.lastElement().active(false);
            super.onBackPressed();
        }
        DelegateControllers.tabController.isCameraOpen = false;
    }
}
