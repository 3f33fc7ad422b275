/*
 * Drives the overlay of controls on one gallery page: author avatar, timestamp, counter, autoplay
 * button and a "more" menu, plus three sub-views for comments, likes and user comments. Almost
 * every handler reads the current author as
 * holder.galleryAdapter.gallery.authors.get(holder.index) and its current item through
 * getContentPosition(), so holder.index must name a valid author whenever a control fires. The
 * constructor finds the views and attaches their listeners once. After that the holder calls
 * update, reset, the showHide methods, visible and clickable to keep the overlay in step with
 * playback. Report and subscribe requests are wrapped in holder.galleryRequest(true) and
 * galleryRequest(false) calls.
 */
package com.f2p.face2place.controllers.gallery;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.IconPowerMenuItem;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.controllers.webviews.WebViewBottomFragment;
import com.f2p.face2place.managers.ReportManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.map.MapObjectLocationManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.powermenu.CustomPowerMenu;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;

/**
 * Holds no per-author data of its own; all content comes from the holder's adapter, so one
 * instance can serve whichever author the holder is currently bound to.
 */
class GalleryInterfaceView {

    /**
     * Owning holder; it gives access to itemView, the adapter, the current index and the playback
     * callbacks used below.
     */
    GalleryViewHolder holder;

    CardView user_avatar_view;
    ImageView user_avatar;
    EmojiTextView timestamp;
    EmojiTextView counter;
    Button auto_play;
    RelativeLayout more;
    RelativeLayout interface_view;

    /**
     * Sub-views share the same holder, and reset, showHide and clickable pass calls on to them.
     */
    GalleryCommentView galleryCommentView;
    GalleryLikeView galleryLikeView;
    GalleryUserCommentsView galleryUserCommentsView;

    PopupMenu popupMenu;

    /**
     * All lookups use holder.itemView, so the item layout must contain every id used here or the
     * later listener calls will throw.
     */
    GalleryInterfaceView(GalleryViewHolder new_holder) {
        holder = new_holder;

        galleryCommentView = new GalleryCommentView(new_holder);
        galleryLikeView = new GalleryLikeView(new_holder);
        galleryUserCommentsView = new GalleryUserCommentsView(new_holder);

        user_avatar_view = holder.itemView.findViewById(R.id.user_avatar_view);
        user_avatar = holder.itemView.findViewById(R.id.user_avatar);
        user_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation to the author's profile only works when the "gallery_navigation"
                // debug option is set; otherwise the tap does nothing.
                if (!DebugOptionsManager.contains("gallery_navigation")) return;
                UserProfileManager.open(holder.galleryAdapter.gallery.navigation_controller, holder.galleryAdapter.gallery.authors.get(holder.index).getUserId());
            }
        });

        timestamp = holder.itemView.findViewById(R.id.timestamp);
        timestamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the full timestamp of the item being shown right now, so the tooltip
                // follows content changes made after binding.
                Components.tooltip(holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getTimestampFull(), v, ArrowOrientation.END);
            }
        });
        counter = holder.itemView.findViewById(R.id.counter);
        interface_view = holder.itemView.findViewById(R.id.interface_view);

        auto_play = holder.itemView.findViewById(R.id.auto_play);
        auto_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder owns the autoplay state; this button only passes the toggle on, and
                // update later repaints its icon.
                holder.galleryDidChangeAutoPlayMode();
            }
        });

        more = holder.itemView.findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });
        // Also registers the button for the gallery's context menu, on top of the click listener
        // that opens the custom popup.
        holder.galleryAdapter.gallery.registerForContextMenu(more);
    }

    /**
     * Builds a new menu each time it opens, so labels and the set of items always match the
     * author's current state and debug options. All seven items are created, but only the ones
     * that pass the checks at the end are added.
     */
    private void showPopup(View anchorView) {
        // A null subscription flag counts as not subscribed, so the menu offers to subscribe.
        Boolean subscribe = false;
        if(holder.galleryAdapter.gallery.authors.get(holder.index).getUserSubscribed() != null && holder.galleryAdapter.gallery.authors.get(holder.index).getUserSubscribed())
            subscribe = true;
        IconPowerMenuItem content_mode = new IconPowerMenuItem("Сменить вид", R.drawable.icon_gallery_menu_content_mode);
        IconPowerMenuItem share = new IconPowerMenuItem("Поделиться", R.drawable.icon_profile_menu_share);
        IconPowerMenuItem map = new IconPowerMenuItem("Показать на карте", R.drawable.icon_gallery_menu_map);
        // The report wording depends on whether the author is the signed-in user, and the report
        // dialog reuses this item's title.
        IconPowerMenuItem report = new IconPowerMenuItem(ProfileManager.isMy(holder.galleryAdapter.gallery.authors.get(holder.index).getUserId()) ? "Сообщить о неточности" : "Пожаловаться", R.drawable.icon_gallery_menu_report);
        // Label and icon show the action the tap will perform: unsubscribe when the flag is true,
        // subscribe otherwise.
        IconPowerMenuItem subscription = new IconPowerMenuItem(subscribe ? "Отписаться" : "Подписаться", subscribe ? R.drawable.icon_gallery_menu_unsubscribe : R.drawable.icon_gallery_menu_subscribe);
        IconPowerMenuItem chat = new IconPowerMenuItem("Написать сообщение", R.drawable.icon_gallery_menu_chat);
        IconPowerMenuItem download = new IconPowerMenuItem("Скачать на устройство", R.drawable.icloud_and_arrow_down);
        // Menu width is 65% of screen width, cut to int; on a 1080 px wide screen that is 702 px.
        CustomPowerMenu powerMenu = new CustomPowerMenu.Builder<>(anchorView.getContext(), new IconPowerMenuItem.IconMenuAdapter())
                .setMenuRadius(25f)
                .setMenuShadow(10f)
                .setAutoDismiss(true)
                .setDivider(new ColorDrawable(Color.parseColor("#1Affffff")))
                .setDividerHeight(1)
                .setBackgroundColor(Color.TRANSPARENT)
                .setWidth((int)(Components.getScreenWidth(holder.galleryAdapter.gallery.navigation_controller) * 0.65))
                .setAnimation(MenuAnimation.DROP_DOWN)
                .setOnMenuItemClickListener(new OnMenuItemClickListener<IconPowerMenuItem>() {
                    // Finds the tapped action by comparing the item with the local instances by
                    // equals, so each branch depends on those objects being the ones that were
                    // added.
                    @Override
                    public void onItemClick(int position, IconPowerMenuItem item) {
                        if(content_mode.equals(item)) {
                            holder.galleryDidChangeContentMode();
                        }
                        else if(share.equals(item)) {
                            // Share does nothing when the current item has no link, and any
                            // exception while starting the chooser is swallowed without a message.
                            if(holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getLink() != null) {
                                try {
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getLink());
                                    holder.galleryAdapter.gallery.navigation_controller.startActivity(Intent.createChooser(sendIntent,"Поделиться ссылкой"));
                                } catch (Exception ignored) {}
                            }
                        }
                        else if(map.equals(item)) {
                            // Map, report and chat all run the same navigation-bar step before
                            // opening their screen: on Android R and newer the bars are shown when
                            // the window has an insets controller, and older versions get the
                            // listed system UI flags.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                                if(holder.galleryAdapter.gallery.navigation_controller.getWindow().getInsetsController() != null) {
                                    holder.galleryAdapter.gallery.navigation_controller.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.navigationBars());
                                }
                            }
                            else {
                                holder.galleryAdapter.gallery.navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                            }
                            // Uses the author's location, not the location of the single content
                            // item.
                            MapObjectLocationManager.open(holder.galleryAdapter.gallery.navigation_controller, holder.galleryAdapter.gallery.authors.get(holder.index).getLocation().getLatitude(), holder.galleryAdapter.gallery.authors.get(holder.index).getLocation().getLongitude(), holder.galleryAdapter.gallery.authors.get(holder.index).getLocation().getPointIcon());
                        }
                        else if(report.equals(item)) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                                if(holder.galleryAdapter.gallery.navigation_controller.getWindow().getInsetsController() != null) {
                                    holder.galleryAdapter.gallery.navigation_controller.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.navigationBars());
                                }
                            }
                            else {
                                holder.galleryAdapter.gallery.navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                            }
                            // Opens a text input dialog; the done and exit listeners below are set
                            // before show so the dialog has them from the start.
                            ActivityInput activityInput = ActivityInput.newInstance();
                            activityInput.title = item.getTitle().toString();
                            activityInput.text = "Расскажите, что не так с этим чекином";
                            activityInput.doneClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String text =  activityInput.input.getText().toString();
                                    // Empty input is ignored and the dialog stays open, so a
                                    // report is never sent with empty text.
                                    if(!text.isEmpty()) {
                                        // Marks the request as busy before sending; the result
                                        // callback clears it on success and on failure alike.
                                        holder.galleryRequest(true);
                                        // The report names both the author entry id and the id of
                                        // the item being viewed, under the "checkin" category.
                                        ReportManager.send("checkin", text, holder.galleryAdapter.gallery.authors.get(holder.index).getId(), holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getId(), new ReportManager.OnResultReportListener() {
                                            @Override
                                            public void onResult(Boolean success, String message) {
                                                holder.galleryRequest(false);
                                                if(success) {
                                                    // A message from the server takes priority; the
                                                    // fixed text is only a fallback when it is null.
                                                    if (message != null) Components.toast(holder.galleryAdapter.gallery.navigation_controller, message);
                                                    else Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Обращение отправлено");
                                                }
                                                else {
                                                    if (message != null) Components.toast(holder.galleryAdapter.gallery.navigation_controller, message, "error");
                                                    else Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось отправить обращиение", "error");
                                                }
                                            }
                                        });
                                        // Closes the dialog straight after sending, without
                                        // waiting for the result; the toast from the callback
                                        // gives the outcome.
                                        activityInput.dismiss();
                                    }
                                }
                            };
                            activityInput.exitClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activityInput.dismiss();
                                }
                            };
                            activityInput.show(holder.galleryAdapter.gallery.navigation_controller.getSupportFragmentManager(), "input");
                        }
                        else if(subscription.equals(item)) {
                            // Reuses the same follow or unfollow path as other callers; the label
                            // chosen above is not passed on, because subscription() reads the flag
                            // again.
                            subscription();
                        }
                        else if(chat.equals(item)) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                                if(holder.galleryAdapter.gallery.navigation_controller.getWindow().getInsetsController() != null) {
                                    holder.galleryAdapter.gallery.navigation_controller.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.navigationBars());
                                }
                            }
                            else {
                                holder.galleryAdapter.gallery.navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                            }
                            WebViewBottomFragment webViewBottomFragment = WebViewBottomFragment.newInstance();
                            // Only offered when the chat link passed the non-empty and URL checks
                            // below.
                            webViewBottomFragment.link = holder.galleryAdapter.gallery.authors.get(holder.index).getChatLink();
                            webViewBottomFragment.show(holder.galleryAdapter.gallery.navigation_controller.getSupportFragmentManager(), "chat");
                        }
                        else if(download.equals(item)) {
                            try {
                                // A random UUID serves as both the download title and the file
                                // name, so repeated downloads of the same item never clash.
                                String name = java.util.UUID.randomUUID().toString();

                                String type = "image/jpeg";
                                String extension = ".jpeg";
                                // Content counts as an image unless its type is video; for video
                                // the file becomes <uuid>.mp4 with MIME type video/mp4.
                                if(holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getType() == GalleryData.ContentType.video) {
                                    type = "video/mp4";
                                    extension = ".mp4";
                                }
                                // DownloadManager owns the transfer once it is enqueued: it may
                                // use Wi-Fi or mobile data but not roaming, and it posts a
                                // notification when the download finishes.
                                DownloadManager downloadmanager = (DownloadManager) holder.galleryAdapter.gallery.navigation_controller.getSystemService(android.app.Activity.DOWNLOAD_SERVICE);
                                Uri uri = Uri.parse(holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getDownloadUrl());
                                DownloadManager.Request request = new DownloadManager.Request(uri);
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                        .setAllowedOverRoaming(false)
                                        .setVisibleInDownloadsUi(true)
                                        .setTitle(name)
                                        .setMimeType(type)
                                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, File.separator + name + extension);
                                downloadmanager.enqueue(request);
                            } catch (Exception ignored) {
                                // Any failure while building or queuing the request, such as a
                                // malformed URL, ends here with a single toast instead of a crash.
                                Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось сохранить");
                            }
                        }
                    }
                }).build();
        // The view-mode switch is hidden for map content.
        if(holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getType() != GalleryData.ContentType.map) {
            powerMenu.addItem(content_mode);
        }
        // Sharing needs the "gallery_part2" debug option, while map, subscribe and chat need
        // "gallery_part1".
        if(DebugOptionsManager.contains("gallery_part2")) powerMenu.addItem(share);
        if(DebugOptionsManager.contains("gallery_part1")) powerMenu.addItem(map);
        // Report is the one item added without conditions, so the menu is never empty.
        powerMenu.addItem(report);
        // Subscribe is never offered for the user's own content.
        if(DebugOptionsManager.contains("gallery_part1") && !ProfileManager.isMy(holder.galleryAdapter.gallery.authors.get(holder.index).getUserId())) powerMenu.addItem(subscription);
        // Chat also needs a chat link that is non-null, non-empty and accepted by
        // Components.isValidURL, checked in that order so the later checks never see null.
        if(DebugOptionsManager.contains("gallery_part1") && !ProfileManager.isMy(holder.galleryAdapter.gallery.authors.get(holder.index).getUserId()) && holder.galleryAdapter.gallery.authors.get(holder.index).getChatLink() != null && !holder.galleryAdapter.gallery.authors.get(holder.index).getChatLink().isEmpty() && Components.isValidURL(holder.galleryAdapter.gallery.authors.get(holder.index).getChatLink())) powerMenu.addItem(chat);
        // Download needs both a download URL on the current item and the
        // "download_media_from_gallery" debug option.
        if(holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getDownloadUrl() != null && DebugOptionsManager.contains("download_media_from_gallery")) powerMenu.addItem(download);
        // Anchors the menu to the more_view element rather than to the tapped view passed in.
        powerMenu.showAsDropDown(holder.itemView.findViewById(R.id.more_view));
    }

    /**
     * The icon shows the action a tap will take: pause while autoplay is on, play while it is off.
     * A null argument throws NullPointerException when it is unboxed.
     */
    void update(Boolean autoplay) {
        if(autoplay) {
            auto_play.setBackgroundResource(R.drawable.icon_gallery_pause);
        }
        else {
            auto_play.setBackgroundResource(R.drawable.icon_gallery_play);
        }
    }

    /**
     * Prepares the overlay for reuse with another author: clears the avatar and texts, resets the
     * sub-views, then leaves everything but the autoplay button invisible and clickable again.
     */
    void reset() {
        if(popupMenu != null) {
            try {
                popupMenu.dismiss();
            } catch (Exception ignored) {
            }
        }
        user_avatar.setImageDrawable(null);
        timestamp.setText("");
        counter.setText("");
        galleryCommentView.reset();
        galleryLikeView.reset();
        galleryUserCommentsView.reset();
        // Hiding here means callers have to show the overlay explicitly after binding new data.
        showHideWithoutAutoPlay(true);
        clickable(true);
    }

    /**
     * Sends follow when the stored flag is not true and unfollow when it is, with the holder
     * marked busy for the whole request.
     */
    void subscription() {
        holder.galleryRequest(true);
        // The success callback updates the author captured when the request was sent.
        final int index = holder.index;
        // an unknown subscription state counts as not subscribed
        UserProfileManager.sendAction(!Boolean.TRUE.equals(holder.galleryAdapter.gallery.authors.get(holder.index).getUserSubscribed()) ? "follow" : "unfollow", holder.galleryAdapter.gallery.authors.get(holder.index).getUserId(), new UserProfileManager.OnResultProfileListener() {
            @Override
            public void onResult(Boolean success) {
                // On success the stored flag is flipped locally instead of reloaded, so the next
                // menu shows the opposite action.
                if(success) {
                    Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Готово");
                    holder.galleryAdapter.gallery.authors.get(index).setUserSubscribed(!Boolean.TRUE.equals(holder.galleryAdapter.gallery.authors.get(index).getUserSubscribed()));
                }
                else {
                    // The failure text is picked from the unchanged flag: if it is not true, the
                    // failed action was a subscribe.
                    if(!Boolean.TRUE.equals(holder.galleryAdapter.gallery.authors.get(holder.index).getUserSubscribed())) Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось подписаться", "error");
                    else  Components.toast(holder.galleryAdapter.gallery.navigation_controller, "Не удалось отписаться", "error");
                }
                // Clears the busy state after both outcomes, once the toast has been shown.
                holder.galleryRequest(false);
            }
        });
    }

    /**
     * Hides or shows every control including autoplay, but leaves galleryCommentView alone.
     * INVISIBLE keeps each view's layout space, so nothing shifts when it comes back.
     */
    void showHideWithoutComment(Boolean hide) {
        int visibility = View.VISIBLE;
        if(hide) visibility = View.INVISIBLE;

        user_avatar_view.setVisibility(visibility);
        timestamp.setVisibility(visibility);
        more.setVisibility(visibility);
        counter.setVisibility(visibility);
        auto_play.setVisibility(visibility);

        galleryLikeView.visible(!hide);
        galleryUserCommentsView.visible(!hide);
    }

    /**
     * Reverse of showHideWithoutComment: toggles the comment view with the rest and leaves the
     * autoplay button as it is.
     */
    void showHideWithoutAutoPlay(Boolean hide) {
        int visibility = View.VISIBLE;
        if(hide) visibility = View.INVISIBLE;

        user_avatar_view.setVisibility(visibility);
        timestamp.setVisibility(visibility);
        more.setVisibility(visibility);
        counter.setVisibility(visibility);

        galleryCommentView.visible(!hide);
        galleryLikeView.visible(!hide);
        galleryUserCommentsView.visible(!hide);
    }

    /**
     * Switches the whole container at once, on top of any visibility set on single controls; a
     * control inside shows only when both are visible.
     */
    void visible(Boolean visible) {
        int v = View.INVISIBLE;
        if(visible) v = View.VISIBLE;
        interface_view.setVisibility(v);
    }

    /**
     * Turning clickability off stops taps on the views that have listeners (timestamp, more,
     * autoplay) and passes the same state to all three sub-views.
     */
    void clickable(Boolean clickable) {
        user_avatar_view.setClickable(clickable);
        timestamp.setClickable(clickable);
        more.setClickable(clickable);
        counter.setClickable(clickable);
        auto_play.setClickable(clickable);
        galleryLikeView.clickable(clickable);
        galleryUserCommentsView.clickable(clickable);
        galleryCommentView.clickable(clickable);
    }
}
