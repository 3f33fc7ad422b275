/*
 * Shows a bottom-sheet dialog with two filter pages, the check-in filter and the event filter, in
 * a ViewPager2 that only the two segment buttons can switch.
 * DelegateControllers.mainFragment.isFirstPlaces sets the page order and the button labels, and
 * isOpenPlaces picks the starting page so it matches the category open behind the sheet. The
 * dialog stores itself in DelegateControllers.mainFiltersFragment, so child screens can reach the
 * filter pages through it. Half a second after setup, a one-shot timer tells the visible page
 * whether the activity has window focus. On dismiss, if isNeedUpdate is true, it starts a progress
 * HUD and a reload on the main fragment.
 */
package com.f2p.face2place.controllers.filters;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.handlers.adapters.MainFilterPagerAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.kaopiz.kprogresshud.KProgressHUD;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Both child fragments get this instance as their parent in setupCategories, and other screens
 * read checkinFilterFragment through DelegateControllers.mainFiltersFragment.
 */
public class MainFiltersFragment extends BottomSheetDialogFragment {
    private BottomSheetBehavior<View> behavior;
    public MainCheckinFilterFragment checkinFilterFragment;
    public MainEventFilterFragment eventFilterFragment;
    private View view;
    private BlurView blurView;
    private ViewPager2 viewPager;
    /**
     * Each segment is a card whose background is set to the highlight color when its page is
     * selected and to transparent otherwise.
     */
    private CardView segment_1;
    private CardView segment_2;
    private Button segment_1_button;
    private Button segment_2_button;
    Timer timer;
    Boolean isNeedUpdate = false;

    public static MainFiltersFragment newInstance() {
        return new MainFiltersFragment();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_main_filter, null);
        dialog.setContentView(view);

        viewPager = (ViewPager2) view.findViewById(R.id.viewpager);
        segment_1 = (CardView) view.findViewById(R.id.segment_1);
        segment_2 = (CardView) view.findViewById(R.id.segment_2);
        segment_1_button = (Button) view.findViewById(R.id.segment_1_button);
        // Each button highlights its own card, clears the other, moves the pager and then keeps
        // the main fragment's pager on the same category.
        segment_1_button.setOnClickListener(v -> {
            segment_1.setCardBackgroundColor(Color.parseColor("#9954586A"));
            segment_2.setCardBackgroundColor(Color.TRANSPARENT);
            viewPager.setCurrentItem(0);
            setupMainCategories(0);
        });
        segment_2_button = (Button) view.findViewById(R.id.segment_2_button);
        segment_2_button.setOnClickListener(v -> {
            segment_1.setCardBackgroundColor(Color.TRANSPARENT);
            segment_2.setCardBackgroundColor(Color.parseColor("#9954586A"));
            viewPager.setCurrentItem(1);
            setupMainCategories(1);
        });

        // Must be set before any child screen reads DelegateControllers.mainFiltersFragment.
        DelegateControllers.mainFiltersFragment = this;
        blurView = view.findViewById(R.id.blurView);

        final View decorView = DelegateControllers.tabController.getWindow().getDecorView();
        final ViewGroup rootView = decorView.findViewById(android.R.id.content);
        final Drawable windowBackground = decorView.getBackground();

        // Blurs the tab controller's content view behind the sheet, using the window background to
        // clear each frame; with auto update off, the blur does not redraw on every frame.
        blurView.setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new RenderScriptBlur(requireContext()))
                .setBlurRadius(20)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(190, 0, 0, 0))
                .setHasFixedTransformationMatrix(true);


        // The sheet container is the parent of the content view, so it only exists after
        // setContentView above.
        behavior = BottomSheetBehavior.from((View) view.getParent());
        // Peek height is 90% of the screen height; on a 2000 px display that gives 1800 px.
        int height = (int) (requireActivity().getResources().getDisplayMetrics().heightPixels * 0.9);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // A negative offset means the sheet is being dragged below its peek height, so any
                // such drag closes the dialog instead of letting it settle lower.
                if (slideOffset < 0) {
                    dismiss();
                }
            }
        });
        behavior.setPeekHeight(height);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));

        setupCategories();
        // Called last because the timer task reads viewPager and both child fragments, which
        // setupCategories creates.
        check_focus();
    }

    private void check_focus() {
        // Runs once, 500 ms after setup; onDismiss cancels it if the dialog closes first.
        timer = new Timer(false);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the work is posted to the main
                // looper before it touches fragments or views.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Pages are ordered as in setupCategories: with isFirstPlaces true, page 0 is
                    // the check-in filter, otherwise page 0 is the event filter, so only the
                    // visible page gets active().
                    if (DelegateControllers.mainFragment.isFirstPlaces) {
                        if(viewPager.getCurrentItem() == 0) {
                            checkinFilterFragment.active(requireActivity().hasWindowFocus());
                        } else {
                            eventFilterFragment.active(requireActivity().hasWindowFocus());
                        }
                    } else {
                        if(viewPager.getCurrentItem() == 0) {
                            eventFilterFragment.active(requireActivity().hasWindowFocus());
                        } else {
                            checkinFilterFragment.active(requireActivity().hasWindowFocus());
                        }
                    }
                });
            }
        };
        timer.schedule(task, 500);
    }

    /**
     * Keeps the main fragment's pager index equal to the chosen filter page, changing it only when
     * isOpenPlaces shows the main fragment is on the other category.
     */
    private void setupMainCategories(int page) {
        if (DelegateControllers.mainFragment.isFirstPlaces) {
            // Example with isFirstPlaces true: picking page 0 while isOpenPlaces is false moves
            // the main pager to item 0; if isOpenPlaces is already true, nothing changes.
            if (page == 0) {
                if (!DelegateControllers.mainFragment.isOpenPlaces) {
                    DelegateControllers.mainFragment.viewPager.setCurrentItem(0);
                }
            } else {
                if (DelegateControllers.mainFragment.isOpenPlaces) {
                    DelegateControllers.mainFragment.viewPager.setCurrentItem(1);
                }
            }
        } else {
            if (page == 0) {
                if (DelegateControllers.mainFragment.isOpenPlaces) {
                    DelegateControllers.mainFragment.viewPager.setCurrentItem(0);
                }
            } else {
                if (!DelegateControllers.mainFragment.isOpenPlaces) {
                    DelegateControllers.mainFragment.viewPager.setCurrentItem(1);
                }
            }
        }
    }

    private void setupCategories() {
        // Swiping is turned off so the page only changes through the buttons, which also update
        // the highlight and the main pager.
        viewPager.setUserInputEnabled(false);

        MainFilterPagerAdapter adapter = new MainFilterPagerAdapter(requireActivity());

        eventFilterFragment = new MainEventFilterFragment();
        eventFilterFragment.parent = this;
        checkinFilterFragment = new MainCheckinFilterFragment();
        checkinFilterFragment.parent = this;
        if (DelegateControllers.mainFragment.isFirstPlaces) {
            adapter.addFragment(checkinFilterFragment); // 0
            adapter.addFragment(eventFilterFragment); // 1
            segment_1_button.setText("Места");
            segment_2_button.setText("События");
        } else {
            adapter.addFragment(eventFilterFragment); // 0
            adapter.addFragment(checkinFilterFragment); // 1
            segment_1_button.setText("События");
            segment_2_button.setText("Места");
        }

        viewPager.setAdapter(adapter);
        // Chooses the filter page that matches the open category: for example, isOpenPlaces true
        // with isFirstPlaces false gives 1, where the check-in filter sits in that order.
        int number;
        if(DelegateControllers.mainFragment.isOpenPlaces) {
            number = DelegateControllers.mainFragment.isFirstPlaces ? 0 : 1;
        } else {
            number = DelegateControllers.mainFragment.isFirstPlaces ? 1 : 0;
        }
        viewPager.setCurrentItem(number);
        // The highlight follows the pager's actual current item after the move.
        if (viewPager.getCurrentItem() == 0) {
            segment_1.setCardBackgroundColor(Color.parseColor("#9954586A"));
            segment_2.setCardBackgroundColor(Color.TRANSPARENT);
        } else {
            segment_1.setCardBackgroundColor(Color.TRANSPARENT);
            segment_2.setCardBackgroundColor(Color.parseColor("#9954586A"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the sheet is resumed, the window pans to keep a focused field above the keyboard;
        // onPause switches this back to no adjustment.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        super.onPause();
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Stops the focus check so it cannot run after the dialog is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (isNeedUpdate) {
            // The non-cancellable HUD is stored in mainFragment.hud, where the main fragment can
            // reach it.
            DelegateControllers.mainFragment.hud = KProgressHUD.create(DelegateControllers.mainFragment.requireContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setBackgroundColor(Color.parseColor("#2B2A2A"))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            // Stops the main fragment's pending timer before the filtered reload starts.
            if (DelegateControllers.mainFragment.timer != null) {
                DelegateControllers.mainFragment.timer.cancel();
                DelegateControllers.mainFragment.timer = null;
            }

            // Set before either call below so the main fragment treats the reload as
            // filter-driven.
            DelegateControllers.mainFragment.isFilterUpdate = true;
            if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces)) {
                DelegateControllers.mainFragment.wait_update(DelegateControllers.mainFragment.isOpenPlaces);
            } else {
                DelegateControllers.mainFragment.up();
            }
        }
    }
}
