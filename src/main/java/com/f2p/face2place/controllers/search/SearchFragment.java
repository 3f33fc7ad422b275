/*
 * Provides the search screen: typing is debounced, then a POST carrying the account token and the
 * text goes to the Search endpoint, and the parsed results fill a RecyclerView. The query text,
 * result list and scroll position live in static fields of SearchManager, so a recreated fragment
 * restores them. Each request carries the query it was made for, and responses that no longer
 * match SearchManager.search_text are dropped. A BlurView darkens and blurs the tab controller's
 * window content behind the screen.
 */
package com.f2p.face2place.controllers.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.adapters.SearchAdapter;
import com.f2p.face2place.handlers.jsonformats.GetSearch;
import com.f2p.face2place.managers.SearchManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class SearchFragment extends UniversalFragment {
    private BlurView blurView;
    private Button close;
    EditText search_field;
    private AVLoadingIndicatorView activityIndicator;
    private ImageView search_icon;
    private RecyclerView recycler_view;
    /**
     * Pending debounce timer; null when no search is scheduled, replaced on every non-empty edit.
     */
    Timer timer;
    private View view;
    private SearchAdapter searchAdapter;


    /**
     * Deliberately ignores activation; the screen keeps its state whether or not it is on top.
     */
    @Override
    public void active(Boolean act) {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, null);
        search_field = view.findViewById(R.id.search_field);
        search_icon = view.findViewById(R.id.search_icon);
        activityIndicator = view.findViewById(R.id.activityIndicator);
        recycler_view = view.findViewById(R.id.recycler_view);
        blurView = view.findViewById(R.id.blurView);
        close = view.findViewById(R.id.close);
        // Close goes through the host's back handling, which closes the activity when this is the
        // only screen.
        close.setOnClickListener(v -> {
            navigation_controller.onBackPressed();
        });
        // Restored before the text listener is attached, so refilling the field does not start a
        // new search.
        search_field.setText(SearchManager.search_text);
        search_field.requestFocus();
        InputMethodManager imm = (InputMethodManager) navigation_controller.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        }
        // Must run before the listener is added, because afterTextChanged uses searchAdapter.
        initRecyclerView();
        search_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit hides the spinner; a debounced search shows it again when it starts.
                loading(false);
                SearchManager.search_text = search_field.getText().toString();
                // An empty field clears the results and cancels any pending search instead of
                // sending a request.
                if (search_field.getText().toString().isEmpty()) {
                    SearchManager.search.clear();
                    searchAdapter.setItems(SearchManager.search, search_field);
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                } else {
                    timer_to_search(SearchManager.search_text);
                }
            }
        });


        // The blur source is the tab controller's window, not this activity's, so the blurred
        // content is that window's content view.
        View decorView = DelegateControllers.tabController.getWindow().getDecorView();
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();

        // Radius 20 with auto-update off keeps the blur from re-rendering every frame; overlay
        // alpha 140 of 255 black darkens it.
        blurView.setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new RenderScriptBlur(requireContext()))
                .setBlurRadius(20f)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(140, 0, 0, 0))
                .setHasFixedTransformationMatrix(true);

        return view;
    }

    /**
     * Swaps the search icon and the spinner so only one is visible at a time.
     */
    void loading(Boolean is_loading) {
        if (is_loading) {
            search_icon.setVisibility(View.GONE);
            activityIndicator.setVisibility(View.VISIBLE);
            activityIndicator.smoothToShow();
        } else {
            activityIndicator.hide();
            activityIndicator.setVisibility(View.GONE);
            search_icon.setVisibility(View.VISIBLE);
        }
    }

    // Debounces typing: the search runs one second after the last change
    public void timer_to_search(String unit) {
        // Cancelling the earlier timer means only the last edit fires: typing "ca" then "cat"
        // within a second searches only "cat".
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer(false);

        // Created on the thread running afterTextChanged; the TimerTask runs on the timer's
        // thread, so posting through this handler brings search() back to that thread, where the
        // views can be touched.
        final Handler handler = new Handler();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        search(unit);
                    }
                });
            }
        };
        // One-shot delay of 1000 ms from the latest keystroke.
        timer.schedule(timerTask, 1000);
    }

    private void initRecyclerView() {
        recycler_view.setHasFixedSize(true);
        recycler_view.setItemViewCacheSize(20);
        recycler_view.setDrawingCacheEnabled(true);
        LinearLayoutManager llm = new LinearLayoutManager(navigation_controller);
        recycler_view.setLayoutManager(llm);
        searchAdapter = new SearchAdapter();
        recycler_view.setAdapter(searchAdapter);
        searchAdapter.setItems(SearchManager.search, search_field);
        // Returns to the position saved by the scroll listener while the screen was last open.
        recycler_view.scrollToPosition(SearchManager.position);

        recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Both callbacks store the first fully visible row so the position survives
                // recreation.
                SearchManager.position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                SearchManager.position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
        });
    }

    private void search(final String unit) {
        loading(true);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("token", AccountsManager.getToken());
        // The text field is sent only when the box is non-empty; the token is always sent.
        if (!search_field.getText().toString().isEmpty())
            formBuilder.add("text", search_field.getText().toString());

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Search, formBuilder, new ConnectionListener() {
            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onSuccess(byte[] body) {
                // A response is used only if it belongs to the latest query. If the
                // field was emptied meanwhile, the response is ignored so the cleared list stays
                // empty.
                if (!unit.equals(SearchManager.search_text)) return;
                loading(false);
                if (search_field.getText().toString().isEmpty()) return;
                try {
                    Gson gson = new Gson();
                    JSONObject object = new JSONObject(new String(body));
                    // The body is parsed as a JSON object, turned back into a string and mapped by
                    // Gson into GetSearch.
                    GetSearch getSearch = gson.fromJson(String.valueOf(object), GetSearch.class);

                    // A null results list clears the shown results instead of keeping the previous
                    // query's rows.
                    if (getSearch.getResults() != null) {

                        SearchManager.search.clear();
                        if (getSearch.getResults().size() > 0) {
                            for (GetSearch.GetSearchResult result : getSearch.getResults()) {
                                // Entries with any null field are skipped, so the adapter gets
                                // only complete rows; five results with one missing subtitle show
                                // four.
                                if (result.getImage() == null || result.getTitle() == null ||
                                        result.getSubtitle() == null || result.getDistance() == null ||
                                        result.getType() == null || result.getId() == null) continue;
                                SearchManager.search.add(result);
                            }
                        }
                    } else SearchManager.search.clear();
                    // The adapter is handed the shared SearchManager list, which a later fragment
                    // reuses.
                    searchAdapter.setItems(SearchManager.search, search_field);
                } catch (Exception exception) {
                    // A malformed body shows an error toast; the list may already be cleared or
                    // partly filled.
                    Components.toast(navigation_controller, "Не удалось произвести поиск", "error");
                }
            }

            @Override
            public void onFailure() {
                // The spinner is hidden only for the latest query, leaving a newer request's
                // spinner alone.
                if (unit.equals(SearchManager.search_text)) loading(false);
                // No error toast once the field has been emptied, since there is no longer a
                // search to report.
                if (search_field.getText().toString().isEmpty()) return;
                Components.toast(navigation_controller, "Не удалось произвести поиск", "error");
            }
        });

    }


}
