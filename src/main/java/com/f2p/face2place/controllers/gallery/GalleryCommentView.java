/*
 * Drives the place caption strip on one gallery page: avatar, place name, collapsible comment text
 * and a subscribe button, all looked up from the holder's itemView. Taps on the avatar or name
 * open the place, and a tap on the comment toggles between a three-line truncated form and the
 * full text. The subscribe button flips its icon at once, posts a follow request and settles the
 * author's subscribed flag from the reply. The current author is read through holder.index into
 * the gallery's authors list, and state changes are reported back through
 * holder.galleryHandleComment and holder.galleryRequest.
 */
package com.f2p.face2place.controllers.gallery;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.vanniktech.emoji.EmojiTextView;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * One instance per GalleryViewHolder; it keeps no author data itself, only the full comment text
 * and its line count.
 */
public class GalleryCommentView {
    /* MARK: UI */
    GalleryViewHolder holder;
    ImageView place_avatar;
    EmojiTextView place_name;
    EmojiTextView place_name_end;
    EmojiTextView comment;
    Button place_subscribe;
    ImageView comment_background;
    ImageView comment_full_background;
    RelativeLayout comment_view;

    /* MARK: additional */
    Boolean isInShowComment = false;
    /**
     * Full comment text; expanding shows it and collapsing rebuilds the truncated form from it, so
     * truncation never writes back here.
     */
    String original_text = "";
    /**
     * Rendered line count; handleComment does nothing unless it is above 3, and reset() sets it to
     * 0.
     */
    Integer lines = 0;

    GalleryCommentView(GalleryViewHolder mHolder) {
        holder = mHolder;
        /* MARK: UI */
        place_avatar = holder.itemView.findViewById(R.id.place_avatar);
        place_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // open place
                // Navigation works only while the gallery_navigation debug option is set;
                // otherwise the tap is ignored.
                if (!DebugOptionsManager.contains("gallery_navigation")) return;

                // Index is read at tap time, so a recycled holder opens the place of the page it
                // currently shows.
                int index = holder.index;

                PlaceInfoManager.open(holder.galleryAdapter.gallery.navigation_controller, holder.galleryAdapter.gallery.authors.get(index).getPlaceId());
            }
        });
        place_name = holder.itemView.findViewById(R.id.place_name);
        place_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DebugOptionsManager.contains("gallery_navigation")) return;

                int index = holder.index;

                PlaceInfoManager.open(holder.galleryAdapter.gallery.navigation_controller, holder.galleryAdapter.gallery.authors.get(index).getPlaceId());
            }
        });
        place_name_end = holder.itemView.findViewById(R.id.place_name_end);
        comment = holder.itemView.findViewById(R.id.comment);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleComment();
            }
        });
        place_subscribe = holder.itemView.findViewById(R.id.place_subscribe);
        place_subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // subscription
                subscription();
            }
        });
        comment_background = holder.itemView.findViewById(R.id.comment_background);
        comment_full_background = holder.itemView.findViewById(R.id.comment_full_background);
        comment_view = holder.itemView.findViewById(R.id.comment_view);

        // Alpha 0 only hides these views; they keep their space and still receive taps, but
        // subscription() checks gallery_part1 again, so such taps do nothing.
        if (!DebugOptionsManager.contains("gallery_part1")) {
            /**
             * Hide subscribe button and place name end
             */
            place_subscribe.setAlpha(0f);
            place_name_end.setAlpha(0f);
        }
    }

    void handleComment() {
        if (comment.getText().toString().isEmpty()) return;

        // Comments of three lines or fewer are already shown in full, so there is nothing to
        // toggle.
        if (lines <= 3) return;
        if (!isInShowComment) { // SHOW COMMENT BACKGROUND
            // Expand: the short strip's background is hidden, the dimmed full background fades to
            // 0.65 over 250 ms, and the text becomes the full text with no line limit.
            comment_background.setAlpha(0f);

            holder.galleryHandleComment(true);
            isInShowComment = true;

            comment.setText(original_text);
            comment.setMaxLines(Integer.MAX_VALUE);
            comment_full_background.setVisibility(View.VISIBLE);
            comment_full_background.animate().alpha(0.65f).setDuration(250);

            LayoutTransition transition = comment_view.getLayoutTransition();
            transition.setDuration(250);
            // Enabling CHANGING makes the container's height change to MATCH_PARENT animate over
            // the transition duration instead of jumping.
            transition.enableTransitionType(LayoutTransition.CHANGING);
            comment_view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            comment_view.requestLayout();
        } else { // HIDE COMMENT BACKGROUND
            // Collapse runs in two stages: the full background fades out first, and only in its
            // end action does the strip shrink back to 135 dp over 150 ms.
            comment_full_background.animate().alpha(0).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    comment_full_background.setVisibility(View.GONE);

                    LayoutTransition transition = comment_view.getLayoutTransition();
                    transition.setDuration(150);
                    transition.enableTransitionType(LayoutTransition.CHANGING);
                    comment_view.getLayoutParams().height = convertDpToPixel(135f);
                    comment_view.requestLayout();
                    comment_background.animate().alpha(1).setDuration(150);

                    // The full text is set again so the layout read in the posted runnable covers
                    // all lines; post waits for that layout, since getLayout() can be null before
                    // it.
                    comment.setText(original_text);

                    comment.post(new Runnable() {
                        @Override
                        public void run() {
                            int first_line_index_end = comment.getLayout().getLineVisibleEnd(2);
                            comment.setMaxLines(3);
                            // truncate to three lines
                            String suffix = " " + "еще";

                            // Leaves room for the ellipsis and suffix so the result ends where
                            // line three did: if line three ends at 120 and the suffix is 4
                            // characters, 113 are kept and 113 + 3 + 4 = 120.
                            String string = original_text.substring(0, first_line_index_end - suffix.length() - 3) + "..." + suffix;
                            SpannableString spannable = new SpannableString(string);
                            // lastIndexOf finds the appended word even if the kept text also
                            // contains it; its three characters are coloured.
                            int start = string.lastIndexOf("еще");
                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#39A5DA")), start, start + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            comment.setText(spannable);
                        }
                    });

                    // The holder is told and the flag cleared only when the fade ends, so
                    // isInShowComment stays true during the fade.
                    holder.galleryHandleComment(false);
                    isInShowComment = false;
                }
            });
        }
    }

    void update_size() {
        // Sets the collapsed 135 dp height, unlike reset(), which uses 90 dp.
        comment_view.getLayoutParams().height = convertDpToPixel(135f);
        comment_view.requestLayout();
    }

    void update() {
        // Icon follows the stored subscribed flag of the author this page currently shows.
        if (holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceSubscribed()) {
            place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribed);
        } else {
            place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribe);
        }
    }

    void subscription() {
        if (!DebugOptionsManager.contains("gallery_part1")) return;

        // The icon flips before the request is sent; the stored flag stays unchanged until the
        // server confirms.
        if (holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceSubscribed()) {
            place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribe);
        } else {
            place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribed);
        }

        // Paired with galleryRequest(false) on each completion path below: success, parse
        // exception and failure.
        holder.galleryRequest(true);

        FormBody.Builder requestBody  = new FormBody.Builder();
        requestBody.add("token", AccountsManager.getToken());
        requestBody.add("id", holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceId());
        requestBody.add("subact", "true");
        // Action comes from the still-unchanged flag: add when not subscribed, remove when
        // subscribed.
        if (!holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceSubscribed()) requestBody.add("action", "add");
        else requestBody.add("action", "remove");
        // The success callback updates the author captured when the request was sent; the error
        // paths read holder.index when they fire.
        final int index = holder.index;
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Follow, requestBody, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // Only JSON with status 1 counts as success; a missing status, any other value
                    // or a parse error goes to the error handling.
                    JSONObject response = new JSONObject(new String(data));
                    if (response.has("status")) {
                        if (response.getInt("status") == 1) {
                            /* SUBSCRIBED SUCCESS */
                            if (!holder.galleryAdapter.gallery.authors.get(index).getPlaceSubscribed()) {
                                // The flag is toggled only here, at the captured index, so it now
                                // matches the icon flipped before sending.
                                holder.galleryAdapter.gallery.authors.get(index).setPlaceSubscribed(true);
                            } else {
                                holder.galleryAdapter.gallery.authors.get(index).setPlaceSubscribed(false);
                            }
                        } else {
                            /* SUBSCRIBED ERROR */
                            if (!holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceSubscribed()) Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось подписаться", "error");
                            else Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось отписаться", "error");
                            // On error the stored flag was never changed, so it both picks the
                            // toast and restores the icon to its state before the tap.
                            if (holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceSubscribed()) place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribed);
                            else place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribe);
                        }
                    } else {
                        /* SUBSCRIBED ERROR */
                        if (!holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceSubscribed()) Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось подписаться", "error");
                        else Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось отписаться", "error");
                        if (holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceSubscribed()) place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribed);
                        else place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribe);
                    }
                    holder.galleryRequest(false);
                } catch (Exception e) {
                    /* SUBSCRIBED ERROR */
                    if (!holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceSubscribed()) Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось подписаться", "error");
                    else Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось отписаться", "error");
                    if (holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceSubscribed()) place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribed);
                    else place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribe);
                    holder.galleryRequest(false);
                }
            }

            // Progress reports are ignored.
            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onFailure() {
                /* SUBSCRIBED ERROR */
                if (!holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceSubscribed()) Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось подписаться", "error");
                else Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось отписаться", "error");
                if (holder.galleryAdapter.gallery.authors.get(holder.index).getPlaceSubscribed()) place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribed);
                else place_subscribe.setBackgroundResource(R.drawable.icon_gallery_subscribe);
                holder.galleryRequest(false);
            }
        });
    }

    void reset() {
        // Clears content for reuse and sets the strip to 90 dp; with lines back at 0,
        // handleComment stays inert.
        place_avatar.setImageDrawable(null);
        place_name.setText("");
        comment_view.getLayoutParams().height = convertDpToPixel(90f);
        comment_view.requestLayout();
        original_text = "";
        comment.setText("");
        lines = 0;
    }

    void visible(Boolean currentVisibility) {
        // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE hides the strip but keeps its
        // layout space.
        int visibility = 0;
        if(!currentVisibility) visibility = 4;
        comment_view.setVisibility(visibility);
    }

    void clickable(Boolean isClickable) {
        // Toggles every tap target together, including those made transparent in the constructor.
        place_avatar.setClickable(isClickable);
        place_name.setClickable(isClickable);
        comment.setClickable(isClickable);
        place_subscribe.setClickable(isClickable);
    }

    public int convertDpToPixel(float dp){
        // Scales by densityDpi / 160 (DENSITY_DEFAULT) and truncates to int: at 480 dpi, 135 dp
        // gives 135 * 3 = 405 px; it reads metrics through DelegateControllers.tabController.
        return (int) (dp * ((float) DelegateControllers.tabController.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
