/*
 * Runs the check-in filter screens as a hand-managed stack of fragments inside one view container.
 * onCreate registers the activity in the shared DelegateControllers state, marks the filter as
 * open and adds the hidden-users selector as the root. push hides the current top and adds the new
 * fragment with slide animations. onBackPressed reverses this, removing the old top after a delay,
 * or closes the activity once only the root is left. The top fragment is told through active()
 * when it gains or loses the foreground, including on window focus changes.
 */
package com.f2p.face2place.controllers.filters;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.filters.selectors.MainCheckinsFilterSelectHiddenUsersFragment;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;

import java.util.Stack;

public class ActivityMainCheckinsFilterNavigation extends NavigationActivity {
    /**
     * The last element is the visible fragment, and its id is also the tag used to look it up in
     * the fragment manager when going back.
     */
    Stack<UniversalFragment> stacks = new Stack<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        // Stays true until the back press that closes this activity resets it.
        DelegateControllers.tabController.isFilterOpen = true;
        DelegateControllers.activityMainCheckinsFilterNavigation = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        View decorView = getWindow().getDecorView();
        // These flags let the content lay out behind the system bars; the cutout mode above
        // extends this into the display cutout on Android P and later.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);


        MainCheckinsFilterSelectHiddenUsersFragment m_fragment = (MainCheckinsFilterSelectHiddenUsersFragment) new MainCheckinsFilterSelectHiddenUsersFragment();
        m_fragment.navigation_controller = ActivityMainCheckinsFilterNavigation.this;
        m_fragment.isActivateStarted = true;
        stacks.push(m_fragment);

        fm.beginTransaction().add(R.id.viewpager, stacks.lastElement(),"").commit();
    }

    @Override
    public void push(UniversalFragment universal_fragment, String name_fragment) {
        // The same fragment is only pushed again when it is opened for payment
         if (stacks.lastElement().id.equals(name_fragment)) {
            // When the new name matches the top's id, PlaceInfoFragment and ProfileUserFragment
            // continue only if open_fs_pay is true, and any other type is dropped.
            if (universal_fragment instanceof PlaceInfoFragment) {
                if (((PlaceInfoFragment) universal_fragment).open_fs_pay == false) {
                    return;
                }
            } else if (universal_fragment instanceof ProfileUserFragment) {
                if (((ProfileUserFragment) universal_fragment).open_fs_pay == false) {
                    return;
                }
            } else {
                return;
            }
        }

        universal_fragment.navigation_controller = ActivityMainCheckinsFilterNavigation.this;
        universal_fragment.id = name_fragment;

        FragmentTransaction tr = fm.beginTransaction();
         // The outgoing top is deactivated before it is hidden, so only one fragment is active at
         // a time.
         stacks.lastElement().active(false);
        // The pop animations in onBackPressed mirror these, so pushing slides left and going back
        // slides right.
        tr.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,R.anim.enter_from_left, R.anim.exit_to_right);

        tr.hide(stacks.lastElement());
        stacks.push(universal_fragment);
        tr.add(R.id.viewpager, stacks.lastElement(), name_fragment);
        tr.commit();
    }

    @Override
    public void onBackPressed() {
        if (stacks.size() > 1) {
            if (stacks.lastElement() == null) {
                return;
            } else if (fm.findFragmentByTag(stacks.lastElement().id) == null) {
                return;
            }
            stacks.lastElement().active(false);
            FragmentTransaction tr = fm.beginTransaction();
            tr.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,R.anim.enter_from_right, R.anim.exit_to_left);
            tr.hide(fm.findFragmentByTag(stacks.lastElement().id)).commit();

            FragmentTransaction tr1 = fm.beginTransaction();
            // The fragment under the top is shown at once, while the top stays in the stack until
            // the delayed removal runs.
            tr1.show(stacks.get(stacks.size() - 2)).commit();

            // Remove the top fragment once the transition animation has finished
            final UniversalFragment top = stacks.lastElement();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Comparing against the captured top means that if another push happened
                    // within the 350 ms, the runnable leaves the new top alone.
                    if (stacks.lastElement() == null || stacks.lastElement() != top) {
                        return;
                    } else if (fm.findFragmentByTag(stacks.lastElement().id) == null) {
                        return;
                    }
                    fm.beginTransaction().remove(fm.findFragmentByTag(stacks.lastElement().id)).commitAllowingStateLoss();
                    stacks.remove(stacks.lastElement());
                    // The revealed fragment is reactivated only after the old top has left the
                    // stack.
                    stacks.lastElement().active(true);
                }
            }, 350);

        } else {
            // Before finishing, the flag is cleared and the check-in list is refreshed so the
            // filter choices take effect.
            DelegateControllers.tabController.isFilterOpen = false;
            DelegateControllers.mainFiltersFragment.checkinFilterFragment.update_list();
            Animatoo.animateFade(this);
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Focus changes reach only the top fragment, and inBackground is always the opposite of
        // hasFocus.
        stacks.lastElement().active(hasFocus);
        stacks.lastElement().inBackground = !hasFocus;
    }

}
