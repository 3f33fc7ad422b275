/*
 * Keeps one page's comments button and counter in step with the item the page shows. update reads
 * the current author's item at contentPosition and either shows the formatted count or hides both
 * views through reset. All three views share one click listener, which does nothing during a like,
 * while the gallery closes, or when the item has no valid comments URL. visible and clickable
 * switch the views regardless of the data.
 */
package com.f2p.face2place.controllers.gallery;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.controllers.webviews.WebViewBottomFragment;
import com.vanniktech.emoji.EmojiTextView;

import java.util.Locale;

/**
 * Users' comments button of one gallery item, beside the like button: shows the comment count and
 * opens the item's comments page in a bottom sheet. The sheet takes window focus, which pauses the
 * gallery until it is closed. Items without a valid comments URL show no button.
 */
public class GalleryUserCommentsView {

    GalleryViewHolder holder;

    RelativeLayout user_comments_view;
    Button user_comments;
    EmojiTextView user_comments_counter;

    GalleryUserCommentsView(GalleryViewHolder holder) {
        this.holder = holder;

        user_comments_view = holder.itemView.findViewById(R.id.user_comments_view);
        user_comments = holder.itemView.findViewById(R.id.user_comments);
        user_comments_counter = holder.itemView.findViewById(R.id.user_comments_counter);

        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        };
        user_comments_view.setOnClickListener(open);
        user_comments.setOnClickListener(open);
        user_comments_counter.setOnClickListener(open);
    }

    private GalleryData.AuthorContent current() {
        // index is null until the holder is bound to a page.
        if (holder.index == null) return null;
        GalleryData.Author author = holder.galleryAdapter.gallery.authors.get(holder.index);
        if (author.getContent() == null || author.getContent().isEmpty()) return null;
        // Relies on contentPosition being within the list, as the Author rules require.
        return author.getContent().get(author.getContentPosition());
    }

    private static boolean hasComments(GalleryData.AuthorContent content) {
        // The null and empty checks come before Components.isValidURL, so it only ever sees a
        // non-empty string.
        return content != null && content.getCommentsUrl() != null && !content.getCommentsUrl().isEmpty() && Components.isValidURL(content.getCommentsUrl());
    }

    void open() {
        // A tap during a like or while closing is dropped.
        if (holder.isInLike || holder.galleryAdapter.gallery.isNeedClose) return;
        GalleryData.AuthorContent content = current();
        if (!hasComments(content)) return;

        WebViewBottomFragment comments = WebViewBottomFragment.newInstance();
        comments.link = content.getCommentsUrl();
        comments.with_close_button = true;
        // Shown through the activity's fragment manager under the tag "comments".
        comments.show(holder.galleryAdapter.gallery.navigation_controller.getSupportFragmentManager(), "comments");
    }

    void update() {
        GalleryData.AuthorContent content = current();
        if (!hasComments(content)) {
            reset();
            return;
        }
        // A missing count is shown as 0.
        int count = content.getCommentsCount() == null ? 0 : content.getCommentsCount();
        String text = String.valueOf(count);
        // Same short form as the like counter: 1530 -> "1.5k", 2000 -> "2k".
        if (count > 1000000000) text = String.format(Locale.US, "%.1fb", count / 1000000000d);
        else if (count > 1000000) text = String.format(Locale.US, "%.1fm", count / 1000000d);
        else if (count > 1000) text = String.format(Locale.US, "%.1fk", count / 1000d);
        user_comments_counter.setText(text.replace(".0", ""));

        user_comments.setVisibility(View.VISIBLE);
        user_comments_counter.setVisibility(View.VISIBLE);
    }

    void reset() {
        // INVISIBLE keeps the views' layout space. The container itself stays as it is, so taps on
        // it still reach open, where hasComments rejects them.
        user_comments.setVisibility(View.INVISIBLE);
        user_comments_counter.setVisibility(View.INVISIBLE);
        user_comments_counter.setText("0");
    }

    void visible(Boolean is_visible) {
        user_comments_view.setVisibility(is_visible ? View.VISIBLE : View.INVISIBLE);
    }

    void clickable(Boolean is_clickable) {
        user_comments_view.setClickable(is_clickable);
        user_comments.setClickable(is_clickable);
        user_comments_counter.setClickable(is_clickable);
    }
}
