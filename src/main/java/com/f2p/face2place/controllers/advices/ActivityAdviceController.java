/*
 * Runs a stack of UniversalFragment screens in R.id.viewpager, starting with AdviceInfoFragment
 * for the "advice_id" intent extra. push() hides the top screen and adds the new one with slide
 * animations. onBackPressed() hides the top screen, shows the one below it, and removes the hidden
 * screen 350 ms later before reactivating the new top. Window focus changes are passed to the top
 * screen, and the activity registers itself in DelegateControllers.
 */
package com.f2p.face2place.controllers.advices;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;

import java.util.Stack;

public class ActivityAdviceController extends NavigationActivity {
    public String advice_id;
    Stack<UniversalFragment> stacks = new Stack<UniversalFragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams l = getWindow().getAttributes();
            // On API 28 and later the window may draw into the short-edge display cutout.
            l.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        advice_id = getIntent().getStringExtra("advice_id");

        DelegateControllers.activityAdviceController = this;

        AdviceInfoFragment baseFragment = new AdviceInfoFragment();
        baseFragment.advice_id = advice_id;
        baseFragment.navigation_controller = this;
        baseFragment.isActivateStarted = true;
        stacks.push(baseFragment);
        fm
                .beginTransaction()
                .add(R.id.viewpager, stacks.lastElement(), "")
                .commit();


    }

    @Override
    public void push(UniversalFragment fragment, String tag) {
        // A screen whose tag matches the current top is dropped, unless it is a PlaceInfoFragment
        // or ProfileUserFragment with open_fs_pay set. Only the top of the stack is compared.
        if (stacks.lastElement().id.equals(tag)) {

            if (fragment instanceof PlaceInfoFragment) {
                if (!((PlaceInfoFragment) fragment).open_fs_pay) return;
            } else {
                if (fragment instanceof ProfileUserFragment) {
                    if (!((ProfileUserFragment) fragment).open_fs_pay) return;
                } else {
                    return;
                }

            }

        }
        fragment.navigation_controller = this;
        fragment.id = tag;


        FragmentTransaction transaction = fm.beginTransaction();

        // The outgoing screen is deactivated before it is hidden.
        stacks.lastElement().active(false);

        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,
                R.anim.exit_to_right);
        transaction.hide(stacks.lastElement());

        stacks.push(fragment);

        transaction.add(R.id.viewpager, stacks.lastElement(), tag);

        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // With only the base screen left, the default back action runs.
        if (stacks.size() <= 1) {
            super.onBackPressed();
            return;
        }

        if (stacks.lastElement() == null) return;
        // If the top screen cannot be found by its tag, back does nothing.
        if (fm.findFragmentByTag(stacks.lastElement().id) == null) return;

        stacks.lastElement().active(false);

        fm
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.enter_from_left,
                        R.anim.exit_to_right,
                        R.anim.enter_from_right,
                        R.anim.exit_to_left
                )
                .hide(fm.findFragmentByTag(stacks.lastElement().id)).commit();


        // The screen below is shown at once so that it is visible during the exit animation.
        fm.beginTransaction().show(stacks.get(stacks.size() - 2)).commit();

        Handler handler = new Handler();
        final UniversalFragment top = stacks.lastElement();
        // Removal waits 350 ms for the animation. If back is pressed twice within that time, both
        // runnables target the same top screen, and the second returns here because the first has
        // already removed it from the stack.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!stacks.contains(top)) return;
                fm.beginTransaction().remove(top).commitAllowingStateLoss();

                stacks.remove(top);

                stacks.lastElement().active(true);
            }
        }, 350);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus deactivates the top screen and marks it as in the background;
        // regaining focus reverses both.
        stacks.lastElement().active(hasFocus);
        stacks.lastElement().inBackground = !hasFocus;
    }
}
