/*
 * Drives the like control of one gallery item: a button, a reaction counter and a Lottie animation
 * whose frame marks how many reactions, from 0 to 50, the current user has given. A tap steps the
 * animation one segment and sends the new count only after a pause with no further taps. A long
 * press plays the animation forward while a polling loop turns the current frame into a count,
 * which is sent on release. like() posts that count, shows the result at once, dims the animation
 * and sets isInRequest, which makes the tap, long-press, counter and reset-dialog handlers return
 * early until the response commits or restores the state. Every read goes through the holder's
 * author at holder.index and that author's current content position.
 */
package com.f2p.face2place.controllers.gallery;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.OnSwipeTouchListener;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.vanniktech.emoji.EmojiTextView;
import com.varunjohn1990.iosdialogs4android.IOSDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class GalleryLikeView {

    /**
     * Owning view holder; all item data is reached through its adapter's gallery, its author list
     * and holder.index.
     */
    GalleryViewHolder holder;

    RelativeLayout like_view;
    Button like;
    EmojiTextView like_counter;
    LottieAnimationView like_animation;

    /**
     * One-shot debounce timer for taps; replaced on each tap and cancelled in reset().
     */
    Timer request_timer;
    /**
     * Timer behind the long-press polling loop; it always holds the latest poll, which is the one
     * cancelled on release or in reset().
     */
    Timer animation_timer;

    /**
     * Frame table with 51 entries: entry i is the animation frame that stands for a count of i, so
     * valid counts run 0 to 50 and the last frame, 3024, ends every long-press or reset range.
     */
    ArrayList<Integer> like_frames = new ArrayList<Integer>(
            Arrays.asList(   25,   85,  145,  205,  265,  325,  385,  445,  505,  563,
                    625,  685,  743,  805,  865,  925,  985, 1045, 1105, 1165,
                    1225, 1285, 1345, 1405, 1465, 1525, 1585, 1645, 1705, 1765,
                    1825, 1885, 1945, 2005, 2065, 2125, 2185, 2245, 2305, 2365,
                    2425, 2485, 2545, 2605, 2665, 2725, 2785, 2845, 2905, 2965,
                    3024));

    /**
     * Count picked during a long press; it starts at the user's stored count and is raised by
     * iterate() as the animation moves.
     */
    Integer saved_value = 0;
    /**
     * Count shown on the button right now; taps raise it before the server confirms, and update()
     * and like() reload it from the model.
     */
    Integer temp_my_count = 0;
    /**
     * Lock held from the start of like() until its response is handled.
     */
    Boolean isInRequest = false;
    /**
     * Set while a long press is under way, so a release is only acted on if a press was actually
     * started.
     */
    Boolean isLongTapActivated = false;

    /**
     * Looks up the like views in the holder's item view and wires the touch listener on the button
     * and the click listener on the counter.
     */
    GalleryLikeView(GalleryViewHolder holder) {

        this.holder = holder;

        this.like_view = holder.itemView.findViewById(R.id.like_view);

        this.like_animation = holder.itemView.findViewById(R.id.like_animation);

        this.like_counter = holder.itemView.findViewById(R.id.like_counter);

        this.like = holder.itemView.findViewById(R.id.like);
        this.like.setOnTouchListener(new OnSwipeTouchListener(holder.galleryAdapter.gallery.requireContext()) {

            // Receives true when a long press starts and false when it ends; a false call with no
            // active long press is ignored.
            @Override
            public void onLongClick(Boolean isLongPress) {
                super.onLongClick(isLongPress);

                if(isInRequest) { return; }
                else {
                    if(isLongPress) {
                        like_counter.setVisibility(View.INVISIBLE);

                        // Called with true here whenever a like interaction starts and with false
                        // once its request has finished.
                        holder.galleryHandleLike(true);

                        saved_value = 0;
                        // The long press starts from the count the user already has, so with 3
                        // stored the animation plays from frame 205 towards 3024.
                        saved_value = holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
                                .get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition())
                                .getReactionsMyCount();

                        isLongTapActivated = true;
                        // Polling must start before the animation runs so that saved_value follows
                        // the frames as they are played.
                        iterate();
                        try {
                            like_animation.setMinAndMaxFrame(like_frames.get(saved_value), 3024);
                            like_animation.playAnimation();
                        } catch (Exception ignored) {
                            // If the start frame cannot be looked up, the press is dropped so that
                            // the release does nothing.
                            isLongTapActivated = false;
                        }
                    }
                    else {
                        if(!isLongTapActivated) { return; }

                        isLongTapActivated = false;
                        // Stopping the poll before pausing keeps saved_value fixed at the count
                        // the animation had reached.
                        if(animation_timer != null) {
                            animation_timer.cancel();
                            animation_timer = null;
                        }
                        like_animation.pauseAnimation();
                        // Sends the count picked during the press directly, without the tap
                        // debounce.
                        like(saved_value);
                    }
                }
            }

            @Override
            public void onClick() {
                super.onClick();

                if(isInRequest) { return; }
                else {
                    holder.galleryHandleLike(true);

                    like_counter.setVisibility(View.INVISIBLE);
                    // A tap at 50 goes back to 0 and is sent at once instead of being debounced.
                    if(temp_my_count == 50) { // на максимуме сбрасываем реакции
                        like_animation.setMinAndMaxFrame(like_frames.get(0), 3024);
                        like_animation.setFrame(like_frames.get(0));

                        like(0);
                    }
                    else {
                        try {
                            // Plays just one segment, for example from frame 145 to 205 when
                            // moving from 2 to 3, and leaves temp_my_count one higher.
                            like_animation.setMinAndMaxFrame(
                                    like_frames.get(temp_my_count),
                                    like_frames.get(temp_my_count+1));
                            like_animation.setFrame(like_frames.get(temp_my_count));

                            temp_my_count += 1;
                            like_animation.playAnimation();

                            // Each tap restarts the 850 ms timer, so three quick taps from 2
                            // produce one request with count 5.
                            timer_to_like(temp_my_count);
                        } catch (Exception ignored) { }
                    }

                }
            }
        });

        this.like_counter.setOnClickListener(new View.OnClickListener() { // логика под список реакций
            @Override
            public void onClick(View view) {
                if(isInRequest) { return; }
                else {
                    // The same reaction list is what like() edits on success, so it shows the
                    // local user's newest count.
                    if(holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
                            .get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition())
                            .getReactionsUsers().isEmpty()
                    ) { return; } // если пользователей нет, выходим

                    // The liked-list screen reads its parent and its user list from these static
                    // GalleryHandler fields; addAll appends to whatever that list already holds.
                    GalleryHandler.liked_parent = holder.galleryAdapter.gallery.navigation_controller;
                    GalleryHandler.reactions.addAll(
                        holder.galleryAdapter.gallery.authors.get(holder.index)
                            .getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index)
                        .getContentPosition()).getReactionsUsers()
                    );

                    holder.galleryAdapter.gallery.navigation_controller.startActivity(new Intent(
                            holder.galleryAdapter.gallery.navigation_controller, ActivityGalleryLikedController.class));
                    Animatoo.animateFade(holder.galleryAdapter.gallery.navigation_controller);
                }
            }
        });

    }

    /**
     * Each poll runs 100 ms after the last one, does its work on the Handler's thread, then calls
     * itself again, so the loop stops only when isLongTapActivated is cleared or isInRequest is
     * set.
     */
    void iterate() { // определяем количество реакций по текущему кадру анимации при долгом нажатии
        if(isInRequest) { return; }
        else {
            if(!isLongTapActivated) { return; }
            else {
                animation_timer = new Timer(false);
                // The Handler binds to the calling thread's looper; the first call comes from the
                // touch listener and later ones come from inside handler.post, so every frame read
                // happens on that same thread.
                final android.os.Handler handler = new android.os.Handler();
                TimerTask animation_task = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(() -> {
                            final Integer actual_frame = like_animation.getFrame();
                            for(int u = 0; u < like_frames.size(); u++) {
                                // A count of u+1 is taken once the frame is more than 30 past
                                // entry u and still below entry u+1; frame 200 lies between 145
                                // and 205 and is 55 past 145, giving 3, while frame 160 is only 15
                                // past 145 and leaves the previous value unchanged.
                                if(
                                    actual_frame > like_frames.get(u) &&
                                    actual_frame < like_frames.get(u+1) &&
                                    (actual_frame-like_frames.get(u)) > 30 &&
                                    (saved_value != u+1)
                                ) { saved_value = u+1; }
                            }
                            iterate();
                        });
                    }
                };
                animation_timer.schedule(animation_task, 100);
            }
        }
    }

    /**
     * Redraws the counter and button from the model for the item being bound and makes all three
     * views visible.
     */
    void update() {

        final String work_string = String.valueOf(
            holder.galleryAdapter.gallery.authors.get(holder.index)
                .getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index)
            .getContentPosition()).getReactionsTotalCount()
        );

        // The later tests override the earlier ones, and each uses strictly greater than: 1000
        // stays "1000", 1500 becomes "1.5k" and 2500000 becomes "2.5m".
        final String work_string_k = holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
            .get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition())
            .getReactionsTotalCount() > 1000 ?
            String.format("%.1fk", holder.galleryAdapter.gallery.authors.get(holder.index)
                .getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index)
            .getContentPosition()).getReactionsTotalCount() / (double) 1000) : work_string;

        final String work_string_m = holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
            .get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition())
            .getReactionsTotalCount() > 1000000 ?
            String.format("%.1fm", holder.galleryAdapter.gallery.authors.get(holder.index)
                .getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index)
            .getContentPosition()).getReactionsTotalCount() / (double) 1000000) : work_string_k;

        final String work_string_b = holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
            .get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition())
            .getReactionsTotalCount() > 1000000000 ?
            String.format("%.1fb", holder.galleryAdapter.gallery.authors.get(holder.index)
                .getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index)
            .getContentPosition()).getReactionsTotalCount() / (double) 1000000000) : work_string_m;

        // String.format follows the default locale, which may use a decimal comma; with a comma a
        // whole value such as "2,0k" becomes "2k", and "1,5k" becomes "1.5k".
        like_counter.setText(work_string_b.replace(",0","").replace(",","."));

        temp_my_count = holder.galleryAdapter.gallery.authors.get(holder.index)
                .getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index)
                        .getContentPosition()).getReactionsMyCount();

        // The button frame shows the user's stored count, for example frame 85 for 1.
        like_animation.setFrame(like_frames.get(temp_my_count));

        like_counter.setVisibility(View.VISIBLE);
        like_animation.setVisibility(View.VISIBLE);
        like.setVisibility(View.VISIBLE);
    }

    /**
     * Asks whether the user wants to withdraw their reactions, and on yes sends a count of 0.
     */
    void resetRequest() {
        if(isInRequest) return;
        // The dialog is shown only for a visible button on the current, bound, foreground item
        // whose zoom view is activated.
        if(like.getVisibility() == View.INVISIBLE) return;
        if(holder.index == null) { return; }
        if(!holder.galleryAdapter.gallery.current_index.equals(holder.index)) return;
        if(holder.isInBackground) return;
        if(!holder.galleryZoomView.isActivated) return;

        if(holder.galleryAdapter.gallery.authors.get(holder.index).getContent() != null
                && holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
                .get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition())
                .getReactionsMyCount() > 0) { // не вызываем диалог, если юзер не ставил лайк

            new IOSDialog.Builder(holder.galleryAdapter.gallery.navigation_controller)
                    .title("Сброс реакций")
                    .message("Хотите забрать свои реакции?")
                    .cancelable(false)
                    .positiveButtonText("Да")
                    .negativeButtonText("Нет")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog dialog) {
                            dialog.dismiss();
                            holder.galleryHandleLike(true);

                            like_counter.setVisibility(View.INVISIBLE);

                            try {
                                like_animation.setMinAndMaxFrame(like_frames.get(0), 3024);
                            } catch (Exception ignored) { }
                            like_animation.setFrame(like_frames.get(0));

                            // Sending 0 here follows the same path as a tap at the maximum.
                            like(0);
                        }
                    }).negativeClickListener(new IOSDialog.Listener() {
                @Override
                public void onClick(IOSDialog dialog) { dialog.dismiss(); }
            }).build().show();
        }
    }

    /**
     * Puts the control back into its hidden neutral state and stops both timers, clearing any lock
     * and count left from the item shown before.
     */
    void reset() {
        like_counter.setVisibility(View.INVISIBLE);
        like_animation.setVisibility(View.INVISIBLE);
        like.setVisibility(View.INVISIBLE);

        // The lock is cleared here directly, so a response that arrives later finds the view
        // already reset.
        isInRequest = false;
        like_animation.setAlpha(1.0F);

        temp_my_count = 0;

        like_counter.setText("0");

        try {
            like_animation.setMinAndMaxFrame(like_frames.get(0), 3024);
        } catch (Exception ignored) { }
        like_animation.cancelAnimation();
        like_animation.setFrame(like_frames.get(0));

        like.setClickable(true);

        if(request_timer != null) {
            request_timer.cancel();
            request_timer = null;
        }
        if(animation_timer != null) {
            animation_timer.cancel();
            animation_timer = null;
        }
    }

    /**
     * Waits 850 ms, then sends the given count; a new call cancels the pending one, so only the
     * last count in a burst of taps reaches like().
     */
    void timer_to_like(final Integer count) {
        if(isInRequest) { return; }
        else {
            if(request_timer != null) {
                request_timer.cancel();
                request_timer = null;
            }

            request_timer = new Timer(false);
            // TimerTask runs on the timer's own thread, so the call to like() is posted to the
            // main looper, where the views may be touched.
            TimerTask update_task = new TimerTask() {
                @Override
                public void run() {
                    (new Handler(Looper.getMainLooper())).post(() -> {
                        like(count);
                    });
                }
            };
            request_timer.schedule(update_task, 850);
        }
    }

    /**
     * Sends count as the user's reaction count for the current content of the author at
     * holder.index and applies the result to the model and the views.
     */
    void like(Integer count) {
        if(isInRequest) { return; }
        else {
            like_animation.cancelAnimation();
            // The half alpha marks a pending request; every path that clears isInRequest also
            // restores full alpha.
            like_animation.setAlpha(0.5F);

            isInRequest = true;
            // temp_my_count goes back to the stored count here, so a failed request returns the
            // button to the count the server last confirmed rather than the tapped one.
            temp_my_count = holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
                    .get(holder.galleryAdapter.gallery.authors.get(holder.index)
                            .getContentPosition()).getReactionsMyCount();

            final Integer finalCount = count;
            // total_count is the reactions from everyone else; with a total of 10, a stored count
            // of 3 and a new count of 5 it is 7, the counter shows 12, and success stores 12 and
            // 5.
            final Integer total_count = holder.galleryAdapter.gallery.authors.get(holder.index)
                    .getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index)
                            .getContentPosition()).getReactionsTotalCount() - holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
                    .get(holder.galleryAdapter.gallery.authors.get(holder.index)
                            .getContentPosition()).getReactionsMyCount();
            like_counter.setText(
                    String.valueOf(total_count + count)
            );

            like_animation.setFrame(like_frames.get(count));

            // The author index and content position are captured now, so the response updates the
            // item the request was made for even if the holder has moved on by then.
            final Integer temp_index = holder.index;
            final Integer temp_position = holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition();

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("token", AccountsManager.getToken());
            builder.add("action", "react");
            builder.add("type", "like");
            builder.add("id", holder.galleryAdapter.gallery.authors.get(holder.index).getId());
            builder.add("att_id", holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
                    .get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getId());
            builder.add("count", String.valueOf(count));

            // The form carries the account token, the action, the reaction type, the author id,
            // the content id and the new count.
            Connection.getInstance().makePostRequest(Connection.Connection_Flags.Сheckin,
                    builder, new ConnectionListener() {
                        @Override
                        public void onSuccess(byte[] result) {
                            try {
                                final JSONObject response = new JSONObject(new String(result));
                                if (response.has("status")) {
                                    // Only a status of 1 counts as success; any other status, a
                                    // missing status or unparsable body takes one of the restore
                                    // branches.
                                    if (response.getInt("status") == 1) {
                                        // The model is updated before the view check, so the
                                        // stored counts are correct even when the holder now shows
                                        // another item.
                                        holder.galleryAdapter.gallery.authors.get(temp_index).getContent()
                                                .get(temp_position).setReactionsMyCount(finalCount);
                                        holder.galleryAdapter.gallery.authors.get(temp_index).getContent()
                                                .get(temp_position).setReactionsTotalCount(total_count + finalCount);

                                        // View state is touched only when the holder still shows
                                        // the captured author and content position.
                                        if(holder.index.equals(temp_index) && holder.galleryAdapter.gallery.authors.get(holder.index)
                                                .getContentPosition().equals(temp_position)) {

                                            holder.galleryHandleLike(false);

                                            isInRequest = false;
                                            like_animation.setAlpha(1.0F);

                                            like_counter.setVisibility(View.VISIBLE);

                                            // The button now matches the confirmed count, so the
                                            // next tap continues from it.
                                            temp_my_count = finalCount;

                                            // проходимся по локальному списку реакций и проверяем нас ли это
                                            // и если да то удаляем
                                            for (int u = 0; u < holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
                                                    .get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition())
                                                    .getReactionsUsers().size(); u++) {
                                                if (
                                                        holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
                                                                .get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition())
                                                                .getReactionsUsers().get(u)
                                                                .getId().equals(ProfileManager.getID())
                                                ) {
                                                    holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
                                                            .get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition())
                                                            .getReactionsUsers().remove(u);
                                                }
                                            }
                                            // локально добавляем нас в список реакций если наш счетчик был добавлен
                                            if (finalCount != 0) {
                                                holder.galleryAdapter.gallery.authors.get(holder.index).getContent()
                                                        .get(holder.galleryAdapter.gallery.authors.get(holder.index)
                                                                .getContentPosition())
                                                        .setReactionsUser(new GalleryData.AuthorContentReactions(
                                                                ProfileManager.getID(),
                                                                ProfileManager.getAvatar(),
                                                                finalCount));
                                            }
                                        } else {
                                            // The holder shows another item now; only its like
                                            // lock is released.
                                            holder.galleryHandleLike(false);
                                        }
                                    } else {
                                        // On a rejected request the model is left unchanged, so
                                        // the counter and frame below are restored from the stored
                                        // counts.
                                        Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось", "error");

                                        // Restores when either the author index or the content
                                        // position still matches the captured one.
                                        if(holder.index.equals(temp_index) || holder.galleryAdapter.gallery.authors.get(holder.index)
                                                .getContentPosition().equals(temp_position)) {

                                            holder.galleryHandleLike(false);

                                            isInRequest = false;
                                            like_animation.setAlpha(1.0F);

                                            try {
                                                // temp_my_count was reset to the stored count at the
                                                // start of like(), so the frame returns to the count
                                                // that was there before the request.
                                                like_animation.setMinAndMaxFrame(like_frames.get(temp_my_count), 3024);
                                            } catch (Exception ignored) { }
                                            like_counter.setVisibility(View.VISIBLE);
                                            like_animation.setFrame(like_frames.get(temp_my_count));
                                            like_counter.setText( String.valueOf(
                                                    holder.galleryAdapter.gallery.authors.get(
                                                    holder.index).getContent().get(
                                                    holder.galleryAdapter.gallery.authors.get(
                                                    holder.index).getContentPosition()).getReactionsTotalCount() ));
                                        }
                                    }
                                } else {
                                    // A response without a status is handled like a rejected one.
                                    Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось", "error");

                                    if(holder.index.equals(temp_index) || holder.galleryAdapter.gallery.authors.get(holder.index)
                                            .getContentPosition().equals(temp_position)) {

                                        holder.galleryHandleLike(false);

                                        isInRequest = false;
                                        like_animation.setAlpha(1.0F);

                                        try {
                                            like_animation.setMinAndMaxFrame(like_frames.get(temp_my_count), 3024);
                                        } catch (Exception ignored) { }
                                        like_counter.setVisibility(View.VISIBLE);
                                        like_animation.setFrame(like_frames.get(temp_my_count));
                                        like_counter.setText( String.valueOf(
                                                holder.galleryAdapter.gallery.authors.get(
                                                holder.index).getContent().get(
                                                holder.galleryAdapter.gallery.authors.get(
                                                holder.index).getContentPosition()).getReactionsTotalCount() ));
                                    }
                                }
                            } catch (Exception ignored) {
                                // A parsing failure, or any exception while applying the response,
                                // also shows the error toast and restores the stored state.
                                Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось", "error");

                                if(holder.index.equals(temp_index) || holder.galleryAdapter.gallery.authors.get(holder.index)
                                        .getContentPosition().equals(temp_position)) {

                                    holder.galleryHandleLike(false);

                                    isInRequest = false;
                                    like_animation.setAlpha(1.0F);

                                    try {
                                        like_animation.setMinAndMaxFrame(like_frames.get(temp_my_count), 3024);
                                    } catch (Exception ignored2) { }
                                    like_counter.setVisibility(View.VISIBLE);
                                    like_animation.setFrame(like_frames.get(temp_my_count));
                                    like_counter.setText( String.valueOf(
                                            holder.galleryAdapter.gallery.authors.get(
                                            holder.index).getContent().get(
                                            holder.galleryAdapter.gallery.authors.get(
                                            holder.index).getContentPosition()).getReactionsTotalCount() ));
                                }
                            }
                        }

                        @Override
                        public void onProgress(double progress) { }

                        // A failed connection restores the same stored state; the outer try
                        // catches any exception thrown while doing so.
                        @Override
                        public void onFailure() {
                            try {
                                Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось", "error");

                                if(holder.index.equals(temp_index) || holder.galleryAdapter.gallery.authors.get(holder.index)
                                        .getContentPosition().equals(temp_position)) {

                                    holder.galleryHandleLike(false);

                                    try {
                                        like_animation.setMinAndMaxFrame(like_frames.get(temp_my_count), 3024);
                                    } catch (Exception ignored) { }
                                    like_counter.setVisibility(View.VISIBLE);
                                    like_animation.setFrame(like_frames.get(temp_my_count));
                                    like_counter.setText( String.valueOf(
                                            holder.galleryAdapter.gallery.authors.get(
                                            holder.index).getContent().get(
                                            holder.galleryAdapter.gallery.authors.get(
                                            holder.index).getContentPosition()).getReactionsTotalCount() ));

                                    // Here the lock and the alpha are released after the views are
                                    // restored, unlike in the other branches.
                                    isInRequest = false;
                                    like_animation.setAlpha(1.0F);
                                }
                            } catch (Exception ignored2) { }
                        }
                    });
        }
    }

    /**
     * Shows or hides the whole like block; invisible keeps its space in the layout.
     */
    void visible(Boolean is_visible) {
        like_view.setVisibility(is_visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Enables or disables both the button and the counter together.
     */
    void clickable(Boolean is_clickable) {
        like_counter.setClickable(is_clickable);
        like.setClickable(is_clickable);
    }

}
