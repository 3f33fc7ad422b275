/*
 * Runs a single-activity stack of debug screens, starting with a DebugFragment. The stack's top
 * element is always the visible screen. push hides the current top and adds the new fragment. Back
 * hides the top, shows the one below and removes the old top after a delay. Window focus changes
 * are forwarded to the top fragment through active() and inBackground. An "isNotAuthorized" intent
 * extra reaches the first fragment as a flag.
 */
package com.f2p.face2place.controllers.debug;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.classes.UniversalFragment;

import java.util.Stack;

public class ActivityDebug extends NavigationActivity {

    /**
     * Every handler reads lastElement(), so the stack must never be empty; onCreate seeds it with
     * one fragment and onBackPressed pops only while more than one remains.
     */
    Stack<UniversalFragment> stacks = new Stack<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navigation);
        // The cutout mode field exists only from API 28 (P). Together with the fullscreen layout
        // flags below, content is drawn behind the status bar, which is why the fragments pad
        // their toolbars by the top inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        Bundle extras = getIntent().getExtras();

        DebugFragment fragment = new DebugFragment();

        if (extras != null) {
            if (extras.size() > 0) {
                // Only the key's presence matters; any non-null value sets the flag.
                if (extras.get("isNotAuthorized") != null) {
                    fragment.isNotAuthorized = true;
                }
            }
        }

        // The controller must be set before the fragment is added, because its onCreateView uses
        // navigation_controller to install the toolbar.
        fragment.navigation_controller = this;
        fragment.isActivateStarted = true;
        stacks.push(fragment);
        fm.beginTransaction().add(R.id.viewpager,stacks.lastElement(),"").commit();
    }

    @Override
    public void push(UniversalFragment fragment, String id) {

        // Повторное открытие того же экрана игнорируется
        if (stacks.lastElement().id.equals(id)) {
            return;
        }

        fragment.navigation_controller = this;
        fragment.id = id;
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The outgoing screen is deactivated before it is hidden, so it can pause its work; for
        // example, DebugLogFragment cancels its refresh timer in active(false).
        stacks.lastElement().active(false);

        // The first pair animates this add; the second pair is the pop animation used if the
        // transaction is reversed.
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,
                R.anim.enter_from_left,R.anim.exit_to_right);
        fragmentTransaction.hide(stacks.lastElement());

        stacks.push(fragment);
        // The id becomes the fragment tag, which onBackPressed later passes to findFragmentByTag
        // to hide this screen.
        fragmentTransaction.add(R.id.viewpager,stacks.lastElement(),id);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed(){

        // With more than one screen, the top is hidden and the one below is shown at once. The
        // stack is popped at once; removing the fragment waits for the delayed task.
        if (stacks.size() > 1) {
            stacks.lastElement().active(false);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_left,R.anim.exit_to_right,
                    R.anim.enter_from_right,R.anim.exit_to_left);

            fragmentTransaction.hide(fm.findFragmentByTag(stacks.lastElement().id)).commit();
            fragmentTransaction = fm.beginTransaction();

            // size()-2 is the screen just below the top; with three screens that is index 1.
            fragmentTransaction.show(stacks.get(stacks.size()-2)).commit();
            final UniversalFragment top = stacks.pop();
            Handler handler = new Handler();
            // The 350 ms delay lets the exit animation finish before removal. The old top leaves
            // the stack at once, and the screen below is reactivated only after the removal.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fm.beginTransaction().remove(top).commitAllowingStateLoss();
                    // After the pop, lastElement() is the screen that was revealed, so it is
                    // reactivated here and not the removed one.
                    stacks.lastElement().active(true);
                }
            }, 350);

        }else{
            // With only the root screen left, back closes the activity using a slide-right
            // transition.
            Animatoo.animateSlideRight(ActivityDebug.this);
            super.onBackPressed();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus deactivates the top screen, and regaining it reactivates it, so a
        // DebugLogFragment stops and restarts polling along with the window.
        stacks.lastElement().active(hasFocus);
        stacks.lastElement().inBackground = !hasFocus;
    }

}
