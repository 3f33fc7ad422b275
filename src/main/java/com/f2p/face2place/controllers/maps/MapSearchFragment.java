/*
 * Shows a bottom-sheet dialog where the user searches places near a coordinate over a socket
 * connection, and lists the results in a RecyclerView. setupDialog inflates the layout and opens
 * the sheet half-expanded. It also registers a keyboard-height listener and a "search_results"
 * socket listener, then calls initRecyclerView, which restores or resets the search state shared
 * through MapGlobalManager. Typing is debounced by timer_to_search before search emits a request
 * and starts a delayed spinner. The reply handler filters the results and fills the adapter;
 * loading and empty each hide the other's animation. onDismiss removes both listeners and notifies
 * OnResultListener.
 */
package com.f2p.face2place.controllers.maps;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.handlers.adapters.MapSearchAdapter;
import com.f2p.face2place.handlers.jsonformats.GetMapSearch;
import com.f2p.face2place.managers.map.MapGlobalManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;

import io.socket.emitter.Emitter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapSearchFragment extends BottomSheetDialogFragment {

    /**
     * Created in initRecyclerView, so setupDialog must call initRecyclerView before any socket
     * reply can reach the handler that uses it.
     */
    private MapSearchAdapter mapSearchAdapter;
    public View view;

    public EditText search_field;
    public RecyclerView recyclerView;
    public CardView window_background;

    /**
     * Pending 1500 ms delay before the spinner appears; null when nothing is pending, and
     * cancelled by every loading call and by empty(true).
     */
    public Timer loadingStartTimer;
    /**
     * Debounce timer for typing; only the latest pending search survives.
     */
    public Timer searchTimer;

    /**
     * Origin of every search request, starting at 0,0; initRecyclerView compares it with the
     * coordinates stored with the last search.
     */
    Double latitude = 0d;
    Double longitude = 0d;

    /**
     * Timeout armed once the spinner becomes visible; if no reply cancels it within 15000 ms, the
     * empty animation is shown instead.
     */
    public Timer requestTimer;

    private LottieAnimationView loading_view;
    private LottieAnimationView empty_view;

    /**
     * Touches outside the sheet are re-dispatched to this fragment's view so the map behind stays
     * usable.
     */
    MapGlobalFragment mapGlobalFragment;

    Dialog dialog;
    /**
     * Keyboard height is the screen height minus the bottom of the visible frame. For example, a
     * 2000 px screen with the visible frame ending at 1200 gives 800 px. That value becomes bottom
     * padding so both animations sit above the keyboard, and the sheet is expanded; 0 or less
     * means the keyboard is closed and the padding resets.
     */
    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            //Checking the current height of keyboard
            final View decorView = dialog.getWindow().getDecorView();
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);

            int screenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
            int keypadHeight = screenHeight - r.bottom;
            //keypadHeight > 0 == keyboard opened.
            if(keypadHeight > 0) {
                loading_view.setPadding(0,0,0,keypadHeight);
                empty_view.setPadding(0,0,0,keypadHeight);
                isKeyboardAppear = true;
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                loading_view.setPadding(0,0,0,0);
                empty_view.setPadding(0,0,0,0);
                isKeyboardAppear = false;
            }
        }
    };

    public BottomSheetBehavior<View> behavior;
    /**
     * Written only by the layout listener; the touch handlers read it to decide whether to hide
     * the keyboard.
     */
    public Boolean isKeyboardAppear = false;
    public Boolean isScrollingCollection = false;

    public CardView recyclerBackground;

    public OnResultListener listener;

    /**
     * The listener instance is kept so onDismiss can unregister exactly this one from the socket.
     */
    private Emitter.Listener searchResultsListener;

    public static MapSearchFragment newInstance(){
        return new MapSearchFragment();
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {

        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_map_search, null);
        dialog.setContentView(view);

        this.dialog = dialog;
        // The dialog is made non-cancelable so outside touches pass through to the map instead of
        // dismissing the sheet.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Removing the dim leaves the map behind fully visible.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getDecorView().findViewById(R.id.touch_outside).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Shifts the y coordinate by the height difference between the map view and the
                // touch area before dispatching. For example, a 2000 px map, a 1000 px touch area
                // and y 300 give 1300. Returning false leaves the event unconsumed.
                event.setLocation(event.getX(), event.getY()+(mapGlobalFragment.view.getHeight()-view.getHeight()));
                mapGlobalFragment.view.dispatchTouchEvent(event);
                return false;
            }
        });

        recyclerBackground = (CardView) view.findViewById(R.id.recyclerBackground);
        window_background = view.findViewById(R.id.window_background);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                // Heights are set in onShow because the view has been measured by then; max and
                // peek height are both half the view height.
                behavior.setMaxHeight(view.getHeight()/2);
                behavior.setPeekHeight(view.getHeight()/2);
                recyclerBackground.requestLayout();
            }

        });

        behavior = BottomSheetBehavior.from(((View) view.getParent()));
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Half-expanded caps the sheet at half height; any state other than collapsed
                // lifts the cap to Integer.MAX_VALUE so the sheet can expand fully, for example
                // when the keyboard opens.
                if(newState == BottomSheetBehavior.STATE_HALF_EXPANDED)
                {
                    behavior.setMaxHeight(view.getHeight()/2);
                    recyclerBackground.requestLayout();
                } else if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    recyclerBackground.requestLayout();
                } else {
                    behavior.setMaxHeight(Integer.MAX_VALUE);
                    recyclerBackground.requestLayout();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        // fitToContents must be false for the half-expanded state and ratio to apply;
        // skipCollapsed makes a downward drag skip the collapsed state.
        behavior.setFitToContents(false);
        behavior.setHalfExpandedRatio(0.5f);
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));

        search_field = (EditText) view.findViewById(R.id.search_field);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        loading_view = (LottieAnimationView) view.findViewById(R.id.loading_view);
        empty_view = (LottieAnimationView) view.findViewById(R.id.empty_view);
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        // Socket callbacks arrive off the main thread, so all view and adapter work is posted to
        // the main Looper.
        SocketConnection.getInstance().socket.on("search_results", searchResultsListener = new Emitter.Listener() {
            public void call(Object... objects) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    // Any reply first cancels a pending spinner start and the 15 s timeout.
                    loading(false,false);
                    try {
                        JSONObject data = (JSONObject) objects[0];

                        GetMapSearch getMapSearch = new Gson().fromJson(String.valueOf(data), GetMapSearch.class);
                        if(getMapSearch.getResults() != null)
                        {
                            MapGlobalManager.search.clear();
                            if(getMapSearch.getResults().size() > 0)
                            {
                                for(GetMapSearch.GetMapSearchResult item : getMapSearch.getResults())
                                {
                                    // Only results with every title, icon, id and map location
                                    // field present are kept; incomplete items are silently
                                    // dropped.
                                    if(item.getTitle() != null && item.getSubTitle() != null && item.getSIcon() != null && item.getId() != null && item.getMap() != null && item.getMap().getPointIcon() != null && item.getMap().getLocation() != null && item.getMap().getLocation().getLatitude() != null && item.getMap().getLocation().getLongitude() != null )
                                    {
                                        MapGlobalManager.search.add(item);
                                    }
                                }
                            } else {
                                MapGlobalManager.search.clear();
                                empty(true);
                            }
                        } else {
                            MapGlobalManager.search.clear();
                            empty(true);
                        }
                    } catch (Exception e) {
                        MapGlobalManager.search.clear();
                        empty(true);
                    }

                    if(!MapGlobalManager.search.isEmpty())
                    {
                        empty(false);
                    }

                    // Scrolls back to the top because a new result set replaces the old list.
                    recyclerView.scrollTo(0,0);
                    mapSearchAdapter.setItems(MapGlobalManager.search);
                    loading(false,false);
                });
            }
        });

        initRecyclerView();

    }

    /**
     * item selects show or hide; isScheduled marks the delayed second call. Any call cancels a
     * pending start. A show is delayed 1500 ms, so replies that arrive sooner never show the
     * spinner. Alpha serves as the visible flag.
     */
    void loading(Boolean item, Boolean isScheduled)
    {
        if(loadingStartTimer != null)
        {
            loadingStartTimer.cancel();
            loadingStartTimer = null;
        }

        // The first call schedules itself again with isScheduled true. A reply within 1500 ms
        // cancels that call, so the spinner never appears.
        if(item && !isScheduled)
        {
            loadingStartTimer = new Timer(false);
            loadingStartTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        loading(item,true);
                    });
                }
            }, 1500L);
        } else {
            // Showing the spinner hides the empty animation first, but only once that animation is
            // fully visible.
            if(item && empty_view.getAlpha() == 1.0f)
            {
                empty(false);
            }

            if(item)
            {
                // Alpha 0 means the spinner is not shown; the check keeps repeated calls from
                // restarting the animation and arming extra timeouts.
                if(loading_view.getAlpha() == 0.0f)
                {
                    MapGlobalManager.search.clear();
                    mapSearchAdapter.setItems(MapGlobalManager.search);

                    loading_view.setAlpha(0.0f);
                    loading_view.setVisibility(View.VISIBLE);
                    loading_view.playAnimation();

                    // Armed 1500 ms after search, so the empty state appears about 16.5 s after
                    // the request if nothing arrives.
                    requestTimer = new Timer(false);
                    requestTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                MapGlobalManager.search.clear();
                                empty(true);
                                mapSearchAdapter.setItems(MapGlobalManager.search);
                            });
                        }
                    }, 15000L);

                    loading_view.animate()
                            .alpha(1.0f)
                            .setDuration(500L)
                            .start();
                }
            } else {
                // Hides the spinner if it is partly faded in or a timeout is still armed.
                if(loading_view.getAlpha() > 0.0f || requestTimer != null)
                {
                    if(requestTimer != null)
                    {
                        requestTimer.cancel();
                        requestTimer = null;
                    }

                    // The running fade is cancelled before alpha is reset, or it would keep
                    // raising alpha after the hide.
                    loading_view.animate().cancel();
                    loading_view.setAlpha(0.0f);
                    loading_view.cancelAnimation();
                    loading_view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * true shows the empty animation and false hides it. Showing cancels a pending spinner start,
     * clears the shared results and fades the view in over 500 ms. Hiding acts only once alpha has
     * reached 1.0.
     */
    void empty(Boolean item)
    {
        if(item && loadingStartTimer != null)
        {
            loadingStartTimer.cancel();
            loadingStartTimer = null;
        }

        // The fully visible spinner is hidden through loading, which also cancels the timeout.
        if(item && loading_view.getAlpha() == 1.0f)
        {
            loading(false,false);
        }

        if(item)
        {
            if(empty_view.getAlpha() == 0.0f)
            {
                MapGlobalManager.search.clear();
                mapSearchAdapter.setItems(MapGlobalManager.search);

                empty_view.setVisibility(View.VISIBLE);
                empty_view.animate().alpha(1.0f).setDuration(500L).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The Lottie animation plays only after the fade ends, and stops at frame
                        // 153.
                        empty_view.setMaxFrame(153);
                        empty_view.playAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
            }
        } else {
            if(empty_view.getAlpha() == 1.0f)
            {
                empty_view.setAlpha(0.0f);
                empty_view.cancelAnimation();
                empty_view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each text change cancels the previous timer, so search runs 1200 ms after the last change.
     * For example, typing four letters within 600 ms sends one request.
     */
    public void timer_to_search(String text)
    {
        if(searchTimer != null)
        {
            searchTimer.cancel();
            searchTimer = null;
        }
        searchTimer = new Timer(false);
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    search(text);
                });
            }
        }, 1200L);
    }

    /**
     * Must run after the views and behavior are set up in setupDialog, because it uses
     * search_field, recyclerView and behavior.
     */
    private void initRecyclerView() {

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        mapSearchAdapter = new MapSearchAdapter();
        mapSearchAdapter.mapSearchFragment = this;

        recyclerView.setAdapter(mapSearchAdapter);
        // While a finger is on the list the keyboard is hidden and sheet dragging is disabled, so
        // scrolling doesn't move the sheet. Returning false lets the list still scroll.
        recyclerView.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if(isKeyboardAppear)
                    {
                        final InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
                    }
                    behavior.setDraggable(false);
                    // On each ACTION_UP or ACTION_CANCEL the sheet becomes draggable again and the
                    // dialog cancelable, through a fresh Timer that fires 1000 ms later.
                    dialog.setCancelable(false);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    isScrollingCollection = false;

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                behavior.setDraggable(true);
                                dialog.setCancelable(true);
                            });
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 1000L);
                }
            }

            return false;
        });

        // Touching the sheet background hides the keyboard without consuming the touch.
        window_background.setOnTouchListener((view, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if(isKeyboardAppear)
                {
                    final InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
                }
            }
            return false;
        });

        Location loc1 = new Location("gps");
        loc1.setLatitude(latitude);
        loc1.setLongitude(longitude);

        Location loc2 = new Location("gps");
        loc2.setLatitude(MapGlobalManager.latitude);
        loc2.setLongitude(MapGlobalManager.longitude);

        reset_list:
        {
            if(loc1.distanceTo(loc2) > 100) //Reset the search if the location moved more than 100 metres
            {
                // The new origin is stored, and the text and results are cleared; search("") then
                // sends a request with no text field.
                MapGlobalManager.latitude = latitude;
                MapGlobalManager.longitude = longitude;

                MapGlobalManager.search.clear();
                MapGlobalManager.search_text = "";
                search_field.setText("");

                mapSearchAdapter.setItems(MapGlobalManager.search);
                search("");
                // Skips the restore below, which applies only when the origin moved 100 metres or
                // less.
                break reset_list;
            }

            // The TextWatcher is added later in this method, so restoring the text here, or
            // clearing it above, doesn't trigger a search.
            search_field.setText(MapGlobalManager.search_text);
            mapSearchAdapter.setItems(MapGlobalManager.search);

            if(MapGlobalManager.search.isEmpty())
            {
                empty(true);
            }

            // Restores the scroll position recorded by the scroll listener during the previous
            // session.
            recyclerView.scrollToPosition(MapGlobalManager.position);

        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Records the first completely visible item; RecyclerView reports NO_POSITION (-1)
                // when no item is fully visible.
                MapGlobalManager.position = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                MapGlobalManager.position = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
        });

        search_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(listener != null)
                {
                    listener.onSearchCheckMarker();
                }

                // The text is saved so the next open of the sheet can restore it.
                MapGlobalManager.search_text = search_field.getText().toString();
                timer_to_search(search_field.getText().toString());
            }
        });
    }

    /**
     * Calls loading first, so the spinner delay starts before the request is sent. The request
     * holds text only when it is non-empty, plus source "app_map" and a [latitude, longitude]
     * location array. Errors are only printed.
     */
    private void search(String text) {

        loading(true, false);

        try {
            JSONObject request = new JSONObject();

            if(!text.isEmpty())
            {
                request.put("text", text);
            }

            request.put("source", "app_map");

            JSONArray coords = new JSONArray();
            coords.put(latitude);
            coords.put(longitude);

            request.put("location", coords);

            SocketConnection.getInstance().emit("search", request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard, then removes the layout listener and the socket listener before
     * notifying the host and calling the superclass. The socket listener must be removed so a late
     * reply can't touch this fragment's views.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        final InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        try {
            if(this.dialog != null)
            {
                this.dialog.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }
        } catch (Exception e) {

        }

        if(searchResultsListener != null)
        {
            SocketConnection.getInstance().socket.off("search_results", searchResultsListener);
            searchResultsListener = null;
        }

        if(listener != null)
        {
            listener.onSearchClose();
        }

        super.onDismiss(dialog);
    }

    /**
     * Callbacks to the host: onSearchCheckMarker fires on every text change and onSearchClose on
     * dismiss.
     */
    public interface OnResultListener {
        void onResult(GetMapSearch.GetMapSearchResult result);
        void onSearchCheckMarker();
        void onSearchClose();
    }
}
