/*
 * Shows a place's reviews as cards, each with the reviewer's avatar, name, optional rating text,
 * optional numeric rating and review body. Each card's inner layout is sized once, when its holder
 * is created, to a fixed fraction of the screen width. Tapping an avatar opens the reviewer's
 * profile unless the review's uid is "0". setItems and clearItems replace or empty the adapter's
 * own list and rebind all rows. The parent fragment must be set before an avatar is tapped, since
 * it provides the navigation controller.
 */
package com.f2p.face2place.handlers.adapters.place;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.jsonformats.GetPlace;
import com.f2p.face2place.managers.profile.UserProfileManager;

import java.util.ArrayList;
import java.util.List;

public class PlaceReviewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = TYPE_ITEM;

    /**
     * Owned by the adapter; setItems copies entries in, so the caller's list can change without
     * affecting what is shown.
     */
    private List<GetPlace.GetPlaceInfoReviews> reviewsList = new ArrayList<GetPlace.GetPlaceInfoReviews>();

    public UniversalFragment parent;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Every position reports TYPE_ITEM, so each row inflates place_review_view.
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_review_view, parent, false);
            return new ItemViewHolder(v);
        }

        return null;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ItemViewHolder holder1 = (ItemViewHolder) holder;
        holder1.bind(reviewsList.get(position));

    }

    @Override
    public int getItemCount() {
        return reviewsList.size();
    }

    public void setItems(List<GetPlace.GetPlaceInfoReviews> reviews) {

        // Clear then addAll, so repeated calls replace rows instead of appending them.
        this.reviewsList.clear();
        this.reviewsList.addAll(reviews);
        notifyDataSetChanged();

    }

    public void clearItems()
    {

        reviewsList.clear();
        notifyDataSetChanged();

    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private TextView name, facestat, rating, text;
        private LinearLayout layout, rating_layout;

        ItemViewHolder(View view) {
            super(view);

            this.avatar = (ImageView)view.findViewById(R.id.avatar);
            this.name = (TextView)view.findViewById(R.id.name);
            this.facestat = (TextView)view.findViewById(R.id.facestat);
            this.rating = (TextView)view.findViewById(R.id.rating);
            this.text = (TextView)view.findViewById(R.id.text);
            this.layout = (LinearLayout) view.findViewById(R.id.layout);
            this.rating_layout = (LinearLayout) view.findViewById(R.id.rating_layout);

            ViewGroup.LayoutParams layoutParams = this.layout.getLayoutParams();
            // Done once per holder, because the screen width does not depend on the bound review.
            // For example, on a 1080 px wide screen, 1080 × 0.8987 = 970.596, which truncates to
            // 970 px.
            layoutParams.width = (int) (view.getResources().getDisplayMetrics().widthPixels * 0.8987);
            this.layout.setLayoutParams(layoutParams);

        }

        void bind(GetPlace.GetPlaceInfoReviews review) {

            Glide.with(this.itemView).load(review.getAvatar()).priority(Priority.NORMAL).into(this.avatar);
            this.name.setText(review.getName());
            // Both branches set visibility explicitly because holders are recycled: a view hidden
            // for an earlier review would otherwise stay hidden for one that has a rating text.
            if (review.getRatext() == null) {

                this.facestat.setVisibility(View.GONE);

            } else {

                this.facestat.setVisibility(View.VISIBLE);
                this.facestat.setText(review.getRatext());

            }
            // The rating row follows the same rule: it is hidden as a whole when there is no
            // rating and shown again when there is one.
            if (review.getRating() == null) {

                this.rating_layout.setVisibility(View.GONE);

            } else {

                this.rating_layout.setVisibility(View.VISIBLE);
                // String.valueOf turns the non-null rating into its text form for the TextView.
                this.rating.setText(String.valueOf(review.getRating()));

            }
            this.text.setText(review.getText());

            // The lambda captures this bind's review, so a recycled card opens the profile of the
            // reviewer it currently shows.
            this.avatar.setOnClickListener((View _v) -> {

                this.open_profile(review.getUid());

            });

        }

        void open_profile(String id) {

            // A uid of "0" makes the tap do nothing. The uid must not be null, since equals is
            // called on it.
            if (id.equals("0")) {
                return;
            }
            UserProfileManager.open(parent.navigation_controller, id);

        }

    }

}
