/*
 * Hosts the rating screen: a two-page ViewPager of places and advices with tabs, a filter button
 * and a loading indicator. load posts the token and chosen filters, writes the raw reply to
 * UrlCacher under "rating" and calls cache_load. cache_load parses that cached JSON, keeps only
 * fully populated entries, fills places_list and advices_list, updates both child pages and fades
 * the pager in. Refreshes are one-shot timers armed by add_timer that call load again on the main
 * thread. active starts or stops this cycle as the screen comes and goes.
 */
package com.f2p.face2place.controllers.rating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.handlers.adapters.CategoriesPagerAdapter;
import com.f2p.face2place.handlers.jsonformats.GetAdvicesList;
import com.f2p.face2place.managers.AdviceManager;
import com.f2p.face2place.managers.FiltersManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.rating.RatingFiltersManager;
import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class RatingFragment extends UniversalFragment {

    private View view;
    private AVLoadingIndicatorView activityIndicator;
    private Button filter;
    private ViewPager viewPager;
    private SmartTabLayout tabLayout;
    private RatingPlacesFragment placesFragment;
    private RatingAdvicesFragment advicesFragment;

    /**
     * Flat list of rows for the advices page: each place header row is followed by the rows of its
     * valid advices.
     */
    ArrayList<AdviceManager.PlaceAdvicesStruct > advices_list = new ArrayList<>();
    /**
     * Null means no advice data has been parsed. loading treats the screen as empty only when this
     * and places_response are both null.
     */
    ArrayList<GetAdvicesList.GetAdvicesListAdvices > advices_response;
    /**
     * Holds indices into places_response of the places that passed validation, not copies of the
     * places themselves.
     */
    ArrayList<Integer> places_list = new ArrayList<>();
    ArrayList<GetAdvicesList.GetAdvicesListPlaces > places_response;

    /**
     * While true, add_timer schedules nothing, so no refresh fires while the screen is hidden.
     */
    private Boolean isInBackground = false;
    /**
     * Set by the advices page once the first cache pass has started. It decides whether
     * active(true) reloads, and whether the end of the fade-in schedules a timer or loads at once.
     */
    public Boolean isLoading = false;

    @Nullable
    @Override // метод создания фрагмента
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_rating, null);

        // создание объектов
        activityIndicator = view.findViewById(R.id.activityIndicator);
        filter = view.findViewById(R.id.filter);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupCategories(viewPager);

        tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override
            public void onTabClicked(int position){
                // isOpenPlaces remembers the last clicked tab, and a tap on that same tab scrolls
                // its list to the top. For example, with places open, tapping position 0 keeps
                // true and calls placesFragment.up().
                Boolean isPreviousOpen = isOpenPlaces;
                isOpenPlaces = position == 0;
                if (isPreviousOpen == isOpenPlaces) { // если страница не изменилась
                    if (isOpenPlaces) {
                        placesFragment.up();
                    }
                    else {
                        advicesFragment.up();
                    }
                }
            }
        });

        // The pager stays invisible and disabled until cache_load fades it in. load uses an alpha
        // of exactly 1 to tell that data is already on screen.
        viewPager.setAlpha(0);
        tabLayout.setEnabled(false);
        viewPager.setEnabled(false);

        // устанавливаем события нажатий
        view.findViewById(R.id.filter).setOnClickListener(this::open_filter);

        // Pads the toolbar by the top inset from Components so its contents start below the system
        // bar area.
        view.findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        return view;
    }

    private void setupCategories(ViewPager viewPager) {
        CategoriesPagerAdapter adapter = new CategoriesPagerAdapter(getChildFragmentManager());

        placesFragment = new RatingPlacesFragment();
        advicesFragment = new RatingAdvicesFragment();

        // Page order matters: places must be page 0, because the tab click handler treats position
        // 0 as places.
        adapter.addFragment(placesFragment, "Места");
        adapter.addFragment(advicesFragment, "Акции");

        viewPager.setAdapter(adapter);
    }

    private Boolean isOpenPlaces = true;
    @Override
    public void active(Boolean start) {
        if (start) {
            DelegateControllers.tabController.isRatingOpen = true;
            DelegateControllers.tabController.changeCenterIndicator("Checkin");
            isInBackground = false;
            if (isLoading) {
                load();
            }
        }
        else {
            DelegateControllers.tabController.isRatingOpen = false;
            isInBackground = true;
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Holds only the most recently created timer, so a cancel here affects that timer alone.
     */
    Timer timer;
    /**
     * A Handler built without a looper binds to the thread that creates the fragment, and it is
     * used here to get timer callbacks back onto that thread.
     */
    final Handler handler = new Handler();

    /**
     * Schedules a single delayed load rather than a repeating one. The cycle continues because
     * each successful load ends in another add_timer call, through the fade-in listener or
     * loading, and each failure calls add_timer directly.
     */
    private void add_timer() {
        if (!isInBackground && !ProfileManager.isSaveMode() && AutoUpdate.isStarted) {
            timer = new Timer(false);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // выполняем загрузку в главном потоке
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The timer task runs on the Timer's own thread, so load, which
                            // touches views, is posted through the handler.
                            load();
                        }
                    });
                }
            };

            // Schedules with a delay only, so the task runs once after
            // Components.getCollectionTime().
            timer.schedule(timerTask, Components.getCollectionTime());
        }
    }

    /**
     * A missing cache entry leads to loading(true), an immediate fetch. Unusable or unparsable
     * data leads to loading(false), a spinner plus a delayed retry.
     */
    void cache_load() {
        byte[] r = UrlCacher.getInstance().get("rating", "");

        if (r != null) {
            try {
                // Passing the bytes through JSONObject first makes any text that is not a JSON
                // object throw. That exception is caught below.
                GetAdvicesList getAdvicesList = new Gson().fromJson(String.valueOf(new JSONObject(new String(r))), GetAdvicesList.class);

                if (getAdvicesList == null) {
                    loading(false);
                    return;
                }

                // isPass1 means the advices section is missing and isPass2 means the places
                // section is missing. Only when both are missing is the whole reply treated as
                // unusable.
                boolean isPass1 = getAdvicesList.getAdvices() == null;
                boolean isPass2 = getAdvicesList.getPlaces() == null;

                if (isPass1 && isPass2) {
                    loading(false);
                    return;
                }

                if (!isPass2) {
                    places_response = getAdvicesList.getPlaces();
                }

                if (!isPass1) {
                    advices_response = getAdvicesList.getAdvices();
                }

                if (!isPass2) {
                    // Cleared before refilling, so each pass rebuilds the index list from scratch
                    // instead of appending.
                    places_list.clear();
                    if (places_response.size() > 0) {
                        for (int i = 0; i < places_response.size(); i++) {
                            // A single null element discards both responses, so loading sees them
                            // as null and hides the pager behind the spinner again.
                            if (places_response.get(i) == null) {
                                places_response = null;
                                advices_response = null;
                                loading(false);
                                return;
                            }

                            // A place counts only if every listed field is non-null, down to the
                            // map location's latitude and longitude. For example, three places
                            // where the second has no image give places_list [0, 2].
                            boolean isValid = places_response.get(i).getId() != null && places_response.get(i).getName() != null &&
                                    places_response.get(i).getImage() != null && places_response.get(i).getFacestat() != null &&
                                    places_response.get(i).getDistance() != null && places_response.get(i).getMapHolder() != null &&
                                    places_response.get(i).getMap() != null && places_response.get(i).getMap().getPointIcon() != null &&
                                    places_response.get(i).getMap().getLocation() != null && places_response.get(i).getMap().getLocation().getLatitude() != null
                                    && places_response.get(i).getMap().getLocation().getLongitude() != null;
                            if (isValid) {
                                places_list.add(i);
                            }
                        }
                    }

                    placesFragment.update();
                }

                if (!isPass1) {
                    advices_list.clear();
                    if (advices_response.size() > 0) {
                        for (int i = 0; i < advices_response.size(); i++) {
                            if (advices_response.get(i) == null) {
                                places_response = null;
                                advices_response = null;
                                loading(false);
                                return;
                            }

                            // An advice group is accepted only if its place fields, its advices
                            // list and its full map location are all present. Its individual
                            // advices are then checked one by one.
                            boolean isValid = advices_response.get(i).getPlaceId() != null && advices_response.get(i).getName() != null &&
                                    advices_response.get(i).getImage() != null && advices_response.get(i).getAdvices() != null &&
                                    advices_response.get(i).getDistance() != null &&
                                    advices_response.get(i).getMap() != null && advices_response.get(i).getMap().getPointIcon() != null &&
                                    advices_response.get(i).getMap().getLocation() != null && advices_response.get(i).getMap().getLocation().getLatitude() != null
                                    && advices_response.get(i).getMap().getLocation().getLongitude() != null;
                            if (isValid) {
                                ArrayList<Integer> lists = new ArrayList<>();
                                for (int k = 0; k < advices_response.get(i).getAdvices().size(); k++) {
                                    boolean isValid1 = advices_response.get(i).getAdvices().get(k).getId() != null && advices_response.get(i).getAdvices().get(k).getTitle() != null &&
                                            advices_response.get(i).getAdvices().get(k).getText() != null && advices_response.get(i).getAdvices().get(k).getImage() != null;
                                    // lists collects the indices of valid advices within this
                                    // place. For example, advices at 0 to 4 where 0 and 2 lack
                                    // text give [1, 3, 4].
                                    if (isValid1) {
                                        lists.add(k);
                                    }
                                }

                                // A place with no valid advice is dropped completely, including
                                // its header row.
                                if (!lists.isEmpty()) {
                                    // The header row carries the place's index i in
                                    // advices_response and the border tag "place". Its text and
                                    // the second-to-last field are left null.
                                    advices_list.add(new AdviceManager.PlaceAdvicesStruct(advices_response.get(i).getPlaceId(), advices_response.get(i).getName(),
                                            null, advices_response.get(i).getDistance(), advices_response.get(i).getImage(), advices_response.get(i).getMap(), i,
                                            null, "place"));

                                    for (int k = 0; k < lists.size(); k++) {
                                        String border; // положение акции внутри группы места

                                        // For valid indices [1, 3, 4] the tags are top, middle and
                                        // bottom; a single valid index gets single. equals
                                        // compares Integer values, where == would compare boxed
                                        // references.
                                        if (lists.size() == 1) {
                                            border = "single";
                                        }
                                        else if (lists.get(0).equals(lists.get(k))) {
                                            border = "top";
                                        }
                                        else if (lists.get(lists.size() - 1).equals(lists.get(k))) {
                                            border = "bottom";
                                        }
                                        else {
                                            border = "middle";
                                        }

                                        // Each advice row stores its own index within the place's
                                        // advice list, and leaves the distance and map fields
                                        // null.
                                        advices_list.add(new AdviceManager.PlaceAdvicesStruct(advices_response.get(i).getAdvices().get(lists.get(k)).getId(), advices_response.get(i).getAdvices().get(lists.get(k)).getTitle(),
                                                advices_response.get(i).getAdvices().get(lists.get(k)).getText(), null, advices_response.get(i).getAdvices().get(lists.get(k)).getImage(),
                                                null, null, lists.get(k), border));
                                    }
                                }

                            }
                        }
                    }

                    advicesFragment.update();
                }

                // отображаем вью
                viewPager.animate()
                        .alpha(1.0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            // If the first load has already run, only the next refresh is
                            // scheduled, and not in save mode. Otherwise the fragment is marked as
                            // loading and fetches fresh data right away, so cached content shows
                            // first and is then refreshed.
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                viewPager.setEnabled(true);

                                if (isLoading) {
                                    if (!ProfileManager.isSaveMode()) {
                                        add_timer();
                                    }
                                }
                                else {
                                    isLoading = true;
                                    load();
                                }
                            }
                        });
                // The tabs are enabled at once, while the pager itself is enabled only when the
                // fade ends.
                tabLayout.setEnabled(true);
            }
            catch (Exception e) {
                // This also catches null or cast errors raised during validation, and falls back
                // to a delayed retry.
                loading(false);
            }
        }
        else {
            loading(true); // кэша ещё нет
        }
    }

    /**
     * When nothing has been parsed, it hides the pager and shows the spinner. isFirst true then
     * fetches immediately, and false waits for the timer. If earlier data exists, that data stays
     * on screen and only a retry is scheduled. For example, a corrupt cache on first open gives
     * the spinner plus a timed load.
     */
    void loading(Boolean isFirst) {
        if (advices_response == null && places_response == null) {
            // включаем индикатор
            viewPager.setAlpha(0);
            tabLayout.setEnabled(false);
            viewPager.setEnabled(false);

            activityIndicator.setVisibility(View.VISIBLE);
            activityIndicator.smoothToShow();

            if (isFirst) {
                load();
            }
            else {
                add_timer();
            }
        }
        else {
            add_timer();
        }
    }

    public void load() { // метод загрузки страницы
        if (!AutoUpdate.isStarted) {
            return;
        }

        // In save mode, data that is already fully shown is not refreshed.
        if (viewPager.getAlpha() == 1 && ProfileManager.isSaveMode()) { // не обновляем показанные данные в режиме экономии
            return;
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        if (!RatingFiltersManager.categories.isEmpty()) {
            // Chosen categories are sent comma-joined, for example 3 and 7 become "3,7". The field
            // is omitted when nothing is chosen.
            builder.add("filters", TextUtils.join(",", RatingFiltersManager.categories));
        }

        // производим запрос подключения
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.GetAdvicesList, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] r) {
                // убираем индикатор
                activityIndicator.hide();
                activityIndicator.setVisibility(View.GONE);

                try {
                    // The reply is cached first because cache_load reads only from the cache, so a
                    // fresh reply and a cached one take the same parsing path.
                    UrlCacher.getInstance().add(r, "rating", "");
                    cache_load();
                } catch (Exception ignored) { }
            }

            @Override
            public void onFailure() {
                // On failure only a retry is scheduled, and the indicator stays as it is.
                add_timer();
            }

            @Override
            public void onProgress(double progress) { }
        });
    }

    private void open_filter(View view) { // событие нажатия на кнопку фильтров
        // Without any loaded filters the filter screen would have nothing to show, so an error
        // toast is shown instead.
        if (FiltersManager.list.isEmpty()) {
            Components.toast(navigation_controller, "Функция в данный момент недоступна. Попробуйте позже", "error");
            return;
        }

        navigation_controller.startActivity(new Intent(navigation_controller, ActivityRatingFilters.class));
        Animatoo.animateFade(navigation_controller);
    }

}
