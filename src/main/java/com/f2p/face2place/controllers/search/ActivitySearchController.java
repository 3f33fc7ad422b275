/*
 * Hosts the search flow as a full-screen activity whose screens are fragments kept on a stack,
 * with a SearchFragment at the bottom. onCreate registers the instance in DelegateControllers, and
 * push stacks new screens on top with slide animations. onBackPressed unwinds the stack, and at
 * the bottom it clears the tab controller's search flag and closes the activity. Window focus
 * changes go to whichever fragment is on top.
 */
package com.f2p.face2place.controllers.search;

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

/**
 * Keeps its own fragment stack whose top entry is the one shown. Push hides the top and adds the
 * new fragment. Back hides the top, shows the one below, takes the top off the stack at once and
 * removes its fragment after a delay.
 */
public class ActivitySearchController extends NavigationActivity {
    /**
     * Bottom entry is the SearchFragment pushed in onCreate; entries are popped only while the
     * size is above one, so lastElement() always has an entry after onCreate.
     */
    Stack<UniversalFragment> stacks = new Stack<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // Publishes this instance in a static field so code outside this activity can reach it.
        DelegateControllers.activitySearchController = this;

        // The cutout mode field exists only from API 28 (P), so older devices skip it and draw
        // below the cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        View decorView = getWindow().getDecorView();
        // Lets content lay out behind the status bar while keeping the layout stable when bars
        // change.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        UniversalFragment fragment = new SearchFragment();
        // The root fragment gets no id here, so its stack entry keeps whatever id
        // UniversalFragment gives it by default.
        fragment.navigation_controller = this;
        fragment.isActivateStarted = true;
        stacks.push(fragment);
        fm.beginTransaction()
                .add(R.id.viewpager, stacks.lastElement(), "")
                .commit();

    }

    @Override
    public void push(UniversalFragment fragment, String id) {
        // A push with the same id as the top is ignored, except for PlaceInfoFragment or
        // ProfileUserFragment with open_fs_pay set, which can stack over an equal id.
        if (stacks.lastElement().id.equals(id)) {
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
        fragment.id = id;

        FragmentTransaction trans = fm.beginTransaction();
        // The outgoing top is deactivated before it is hidden; onBackPressed reactivates it when
        // it becomes the top again.
        stacks.lastElement().active(false);
        // Arguments are enter, exit, pop-enter and pop-exit, so the new screen slides in from the
        // right.
        trans.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        trans.hide(stacks.lastElement());
        stacks.push(fragment);
        // The id doubles as the fragment tag, which onBackPressed uses to find the fragment again.
        trans.add(R.id.viewpager, stacks.lastElement(), id);
        trans.commit();

    }

    @Override
    public void onBackPressed() {
        if (stacks.size() > 1) {
            if (stacks.lastElement() == null) return;
            // Back is ignored if the fragment manager has no fragment under the top's tag.
            if (fm.findFragmentByTag(stacks.lastElement().id) == null) return;
            stacks.lastElement().active(false);

            FragmentTransaction t = fm.beginTransaction();
            // Animations are mirrored from push so the top slides out to the right.
            t.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            t.hide(fm.findFragmentByTag(stacks.lastElement().id)).commit();

            FragmentTransaction tr = fm.beginTransaction();
            // A second transaction reveals the entry just below the top.
            tr.show(stacks.get(stacks.size() - 2)).commit();
            // Popping now rather than after the delay means a second back press inside 350 ms acts
            // on the next entry down.
            final UniversalFragment outgoing = stacks.pop();
            final UniversalFragment below = stacks.lastElement();


            // Remove the top fragment once the hide animation has finished
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The hidden outgoing fragment has already left the stack; only its removal remains.
                    if (!outgoing.isAdded()) return;
                    FragmentTransaction trans = fm.beginTransaction();
                    // State-loss commit lets the delayed removal proceed even if the activity
                    // saved its state during the delay.
                    trans.remove(outgoing).commitAllowingStateLoss();
                    // Reactivates the revealed fragment only if it is still on top, so a push
                    // during the delay doesn't wake a hidden screen.
                    if (stacks.lastElement() == below) below.active(true);
                }
            }, 350);
        } else {
            // Only the root search screen is left, so the tab controller is told search is closed
            // before the activity finishes.
            DelegateControllers.tabController.isSearchOpen = false;
            super.onBackPressed();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the top fragment hears focus changes; covered fragments keep the state they had
        // when hidden.
        stacks.lastElement().active(hasFocus);
        stacks.lastElement().inBackground = !hasFocus;
    }

}
