/*
 * Lists the check-in filter's hidden users and lets the user search other users to add. With an
 * empty search field, the list holds saved_hidden_users from the check-in filter fragment, reached
 * through DelegateControllers.mainFiltersFragment. Typing restarts a one-second debounce, and then
 * a Search POST with type "users" refills the list from the results. Each refill clears and
 * rebuilds the shared list, then passes it to the adapter together with the check-in filter
 * fragment and this fragment. A response is applied only while the field still holds the text it
 * was sent for.
 */
package com.f2p.face2place.controllers.filters.selectors;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.adapters.checkin.CheckinFilterAdapter;
import com.f2p.face2place.handlers.jsonformats.GetEventManagment;
import com.f2p.face2place.handlers.jsonformats.GetSearch;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class MainCheckinsFilterSelectHiddenUsersFragment extends UniversalFragment {
    private View view;
    private RecyclerView recycler_view;
    private CheckinFilterAdapter checkinFilterAdapter;
    private ImageView close_button;
    private TextView title;
    /**
     * The same list instance is passed to the adapter on every setItems call and is cleared and
     * refilled in place.
     */
    public List<GetEventManagment> list = new ArrayList<>();
    /**
     * Holds the pending debounced search, if any; each new keystroke replaces it.
     */
    private Timer timer;
    private AVLoadingIndicatorView activityIndicator;
    private ImageView search_icon;
    public EditText search_field;
    private GetSearch search;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_event_managment, null);

        search_field = view.findViewById(R.id.search_field);
        recycler_view = view.findViewById(R.id.recycler_view);
        title = view.findViewById(R.id.title);
        search_icon = view.findViewById(R.id.search_icon);
        close_button = view.findViewById(R.id.close_button);
        close_button.setVisibility(View.VISIBLE);
        close_button.setOnClickListener(v -> navigation_controller.onBackPressed());
        activityIndicator = view.findViewById(R.id.activityIndicator);

        search_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit hides the spinner first, since the response for the older text will
                // be ignored.
                loading(false);
                // Clearing the field restores the saved hidden users and cancels any pending
                // search for the old text.
                if (search_field.getText().toString().isEmpty()) {
                    list.clear();
                    list.addAll(DelegateControllers.mainFiltersFragment.checkinFilterFragment.saved_hidden_users);
                    checkinFilterAdapter.setItems(list, DelegateControllers.mainFiltersFragment.checkinFilterFragment, MainCheckinsFilterSelectHiddenUsersFragment.this);
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                } else {
                    timer_to_search(search_field.getText().toString());
                }
            }
        });

        title.setText("Скрытые пользователи");
        // Fills the list before initRecyclerView hands it to the adapter, so the first display
        // shows the saved users.
        list.addAll(DelegateControllers.mainFiltersFragment.checkinFilterFragment.saved_hidden_users);
        initRecyclerView();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigation_controller.onBackPressed();
            }
        });
        // Top padding equal to the system inset keeps the toolbar below the status bar.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        return view;
    }

    @Override
    public void active(Boolean isActive) {
        if (isActive) {

        } else {

        }
    }

    /**
     * Shows either the spinner or the search icon in the same place, never both.
     */
    void loading(Boolean start) {
        if (start) {
            search_icon.setVisibility(View.GONE);
            activityIndicator.setVisibility(View.VISIBLE);
            activityIndicator.smoothToShow();
        } else {
            activityIndicator.hide();
            activityIndicator.setVisibility(View.GONE);
            search_icon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Debounce example: typing "a" and then "ab" within a second cancels the first timer, so one
     * request is sent for "ab", one second after the last keystroke.
     */
    public void timer_to_search(String text) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer(false);
        // Created on the calling thread, which is the UI thread when called from the text watcher,
        // so search runs there and can touch views.
        final Handler handler = new Handler();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> search(text));
            }
        };
        timer.schedule(task, 1000);
    }

    private void initRecyclerView() {
        recycler_view.setHasFixedSize(true);
        recycler_view.setItemViewCacheSize(20);
        recycler_view.setDrawingCacheEnabled(true);
        recycler_view.setLayoutManager(new LinearLayoutManager(navigation_controller));
        checkinFilterAdapter = new CheckinFilterAdapter();
        recycler_view.setAdapter(checkinFilterAdapter);
        checkinFilterAdapter.setItems(list, DelegateControllers.mainFiltersFragment.checkinFilterFragment, MainCheckinsFilterSelectHiddenUsersFragment.this);
    }

    /**
     * The token is always sent; text and type are added only when the field is non-empty, and they
     * come from the field at send time, while text is kept for the staleness check.
     */
    private void search(String text) {
        loading(true);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        if (!search_field.getText().toString().isEmpty()) {
            builder.add("text", search_field.getText().toString());
            builder.add("type", "users");
        }
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Search, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                // The response is used only if the field still holds this search's text. A
                // response for older text leaves a newer search's spinner visible.
                if (!text.equals(search_field.getText().toString())) return;
                loading(false);

                // If the field was cleared meanwhile, the saved list that the watcher restored is
                // left in place.
                if (search_field.getText().toString().isEmpty()) {
                    return;
                }
                try {
                    JSONObject jObjResponse = new JSONObject(new String(data));
                    search = new Gson().fromJson(String.valueOf(jObjResponse), GetSearch.class);
                    // A response without results empties the list.
                    if (search.getResults() != null) {
                        list.clear();
                        for(int i = 0; i < search.getResults().size(); i++) {
                            // Results missing an image, title or id are skipped; for example, five
                            // results where one has no title give four rows.
                            if (search.getResults().get(i).getImage() != null &&
                                    search.getResults().get(i).getTitle() != null &&
                                    search.getResults().get(i).getId() != null) {
                                list.add(new GetEventManagment(search.getResults().get(i).getImage(), search.getResults().get(i).getTitle(), search.getResults().get(i).getId(), search.getResults().get(i).getFacestat()));
                            }
                        }
                    } else {
                        list.clear();
                    }
                    checkinFilterAdapter.setItems(list, DelegateControllers.mainFiltersFragment.checkinFilterFragment, MainCheckinsFilterSelectHiddenUsersFragment.this);
                } catch (Exception err) {
                    Components.toast(navigation_controller, "Не удалось произвести поиск", "error");
                }
            }

            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onFailure() {
                // As on success, only a failure for the current text hides the spinner, and no
                // toast is shown when the field is empty.
                if (text.equals(search_field.getText().toString())) {
                    loading(false);
                }

                if (search_field.getText().toString().isEmpty()) {
                    return;
                }

                Components.toast(navigation_controller, "Не удалось произвести поиск", "error");
            }
        });
    }
}
