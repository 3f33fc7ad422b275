/*
 * Lists map search results, each with an icon, a title, a subtitle and an optional distance, and
 * hands the tapped result to the owning search fragment's listener. After a tap it also moves the
 * fragment's bottom sheet to half-expanded. If the keyboard is showing, the result is delivered
 * only once the keyboard-hide request reports back, and a 500 ms timer re-checks the sheet state
 * as a backup. If the keyboard is not showing, the result is posted to the main thread straight
 * away. setItems and clearItems replace the list contents and redraw.
 */
package com.f2p.face2place.handlers.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.controllers.maps.MapSearchFragment;
import com.f2p.face2place.handlers.jsonformats.GetMapSearch;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Changed only through setItems and clearItems.
     */
    private List<GetMapSearch.GetMapSearchResult> searchList = new ArrayList<>();

    /**
     * Must be set before any tap, because the click handler reads listener, isKeyboardAppear, view
     * and behavior from it.
     */
    public MapSearchFragment mapSearchFragment;

    private static final int TYPE_ITEM = 0;

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType always returns TYPE_ITEM, so the first case is the one taken.
        switch (viewType) {
            case TYPE_ITEM:
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.map_search_view, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(searchList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return searchList.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView avatar;
        private TextView title;
        private TextView subtitle;
        private TextView distance;

        ItemViewHolder(View v) {
            super(v);

            layout = v.findViewById(R.id.layout);
            avatar = v.findViewById(R.id.avatar);
            title = v.findViewById(R.id.title);
            subtitle = v.findViewById(R.id.subtitle);
            distance = v.findViewById(R.id.distance);
        }

        @SuppressLint("SetTextI18n")
        void bind(GetMapSearch.GetMapSearchResult searchResult) {
            Glide.with(itemView).load(searchResult.getSIcon()).into(avatar);

            title.setText(searchResult.getTitle());
            subtitle.setText(searchResult.getSubTitle());
            // A null distance sets empty text, so a recycled row does not show the previous
            // result's distance.
            if(searchResult.getDistance() != null) {
                distance.setText(searchResult.getDistance());
            } else {
                distance.setText("");
            }

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a listener a tap does nothing at all, and the keyboard and sheet are
                    // left as they are.
                    if(mapSearchFragment.listener != null) {
                        if(mapSearchFragment.isKeyboardAppear) {
                            InputMethodManager imm = (InputMethodManager) mapSearchFragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The receiver is called once the hide request has been handled. Only
                            // then is the result delivered and the sheet set to half-expanded,
                            // both posted to the main looper.
                            imm.hideSoftInputFromWindow(mapSearchFragment.view.getWindowToken(), 0, new ResultReceiver(new Handler()) {
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData) {
                                    super.onReceiveResult(resultCode, resultData);

                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(() -> {
                                        mapSearchFragment.listener.onResult(searchResult);
                                        mapSearchFragment.behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                                    });
                                }
                            });

                            // This backup only touches the sheet and never calls the listener.
                            // Timer runs its task on a background thread, which is why the sheet
                            // change is posted to the main looper.
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(() -> {
                                        if (mapSearchFragment.behavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED) {
                                            mapSearchFragment.behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                                        }
                                    });
                                }
                            };

                            new Timer().schedule(task, 500);
                        } else {
                            // With no keyboard showing, the result is delivered at once. The sheet
                            // is lowered to half-expanded only from fully expanded, and any other
                            // state is left alone.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(() -> {
                                mapSearchFragment.listener.onResult(searchResult);
                                if(mapSearchFragment.behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                    mapSearchFragment.behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies the results into the private list and rebinds every row.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<GetMapSearch.GetMapSearchResult> items) {
        searchList.clear();
        searchList.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        searchList.clear();
        notifyDataSetChanged();
    }
}
