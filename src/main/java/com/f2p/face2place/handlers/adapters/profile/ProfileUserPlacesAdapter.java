/*
 * Lists a user's check-ins on a profile, one row per check-in followed by a single footer row, and
 * turns taps and long-presses into place or map navigation, gallery viewing, sharing, reporting
 * and place changes. setItems stores the list together with a ProfileUserFragment. The click
 * handlers read and write that fragment's navigation_controller, profile, hud, timer and
 * isInEditing fields, so setItems must run before any row is used. Each server request below sets
 * isInEditing and shows a spinner in hud. When the result arrives it either dismisses the spinner
 * and calls add_timer, or, on a successful update, calls wait_update. A place change runs through
 * getPlace, then a selection activity, then didSelectPlace.
 */
package com.f2p.face2place.handlers.adapters.profile;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.controllers.cameras.ActivityCheckinSelectPlace;
import com.f2p.face2place.controllers.gallery.ActivityGalleryController;
import com.f2p.face2place.controllers.gallery.GalleryHandler;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;
import com.f2p.face2place.handlers.jsonformats.GetCheckinPlace;
import com.f2p.face2place.handlers.jsonformats.GetProfile;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.ReportManager;
import com.f2p.face2place.managers.checkin.CheckinManager;
import com.f2p.face2place.managers.checkin.CheckinPlacesManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.map.MapObjectLocationManager;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

public class ProfileUserPlacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * TYPE_ITEM marks each check-in row and TYPE_FOOTER the single extra last position.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 0;

    /**
     * Assigned only by setItems. The footer bind null-checks it, but the click and action handlers
     * dereference it directly.
     */
    private ProfileUserFragment userFragment;

    private List<GetProfile.GetProfileUserCheckin> placesList;

    public ProfileUserPlacesAdapter() {
        placesList = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only these two values ever come from getItemViewType.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_places_view, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {

        // The footer sits at index size, one past the last check-in. With 3 check-ins, positions 0
        // to 2 are items and 3 is the footer; with none, position 0 is the footer.
        if (position == placesList.size()) {
            return TYPE_FOOTER;
        }

        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder item_holder = (ItemViewHolder) holder;
            item_holder.bind(placesList.get(position), position);
        }

        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footer_holder = (FooterViewHolder) holder;
            // The text is set on every bind; visibility alone decides whether it shows.
            footer_holder.footerText.setText("Посещенные места не найдены");

            // The message shows only when the list is empty and the profile user has no check-ins
            // note. A null anywhere in the userFragment, profile, user chain counts as no note.
            // INVISIBLE keeps the footer's space in the layout.
            if (placesList.size() == 0) {
                footer_holder.footerText.setVisibility(View.VISIBLE);

                if (userFragment != null && userFragment.profile != null && userFragment.profile.getUser() != null && userFragment.profile.getUser().getCheakinsNote() != null) {
                    footer_holder.footerText.setVisibility(View.INVISIBLE);
                }

            } else {
                footer_holder.footerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra position is the footer, so the count is never zero and the footer is bound
        // even for an empty list.
        return placesList.size() + 1;
    }

    /**
     * Items
     */

    public void setItems(List<GetProfile.GetProfileUserCheckin> items, ProfileUserFragment fragment) {
        // The fragment reference is replaced on each call, and the items are copied rather than
        // aliased.
        userFragment = fragment;
        placesList.clear();
        placesList.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Keeps userFragment; the footer then rebinds as an empty list.
     */
    public void clearItems() {
        placesList.clear();
        notifyDataSetChanged();
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView footerText;

        FooterViewHolder(View itemView) {
            super(itemView);

            footerText = itemView.findViewById(R.id.footer_text);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView place_icon;

        private ImageView gallery_preview;

        private EmojiTextView place_name;

        private EmojiTextView address;
        private EmojiTextView city;

        private EmojiTextView date;

        ItemViewHolder(View itemView) {
            super(itemView);

            place_icon = itemView.findViewById(R.id.place_icon);

            place_name = itemView.findViewById(R.id.place_name);

            address = itemView.findViewById(R.id.address);
            city = itemView.findViewById(R.id.city);

            date = itemView.findViewById(R.id.date);

            gallery_preview = itemView.findViewById(R.id.gallery_preview);
        }

        /**
         * index is the adapter position at bind time. It is captured in the gallery click handler
         * and used there as the gallery's start index.
         */
        void bind(GetProfile.GetProfileUserCheckin item, Integer index) {
            Glide.with(itemView).load(item.getIcon()).into(place_icon);

            place_name.setText(item.getName());

            address.setText(item.getAddress());
            city.setText(item.getCity());

            date.setText(item.getTimestamp());

            Glide.with(itemView).load(item.getThumbnail()).into(gallery_preview);

            // Color.parseColor accepts forms such as "#RRGGBB". A malformed value throws
            // IllegalArgumentException, which is swallowed, so the preview keeps whatever
            // background it already had.
            if (item.getPrimaryColor() != null && !item.getPrimaryColor().isEmpty()) {
                try {
                    gallery_preview.setBackgroundColor(Color.parseColor(item.getPrimaryColor()));
                } catch (Exception ignore) {}
            }

            // The child long-press handlers return true, so the click does not also fire on release.
            address.setOnLongClickListener(view -> {
                open_actions(itemView, item);
                return true;
            });

            city.setOnLongClickListener(view -> {
                open_actions(itemView, item);
                return true;
            });

            place_name.setOnLongClickListener(view -> {
                open_actions(itemView, item);
                return true;
            });

            place_icon.setOnLongClickListener(view -> {
                open_actions(itemView, item);
                return true;
            });

            gallery_preview.setOnLongClickListener(view -> {
                open_actions(itemView, item);
                return true;
            });

            // Icon and name open the place info for the place id. Address and city open the map at
            // the check-in's latitude and longitude with its point icon, which needs getMap() and
            // its location to be non-null at tap time.
            place_icon.setOnClickListener(view -> PlaceInfoManager.open(userFragment.navigation_controller, item.getPlaceId()));
            place_name.setOnClickListener(view -> PlaceInfoManager.open(userFragment.navigation_controller, item.getPlaceId()));

            address.setOnClickListener(view -> MapObjectLocationManager.open(userFragment.navigation_controller, item.getMap().getLocation().getLatitude(), item.getMap().getLocation().getLongitude(), item.getMap().getPointIcon()));
            city.setOnClickListener(view -> MapObjectLocationManager.open(userFragment.navigation_controller, item.getMap().getLocation().getLatitude(), item.getMap().getLocation().getLongitude(), item.getMap().getPointIcon()));

            // getContentType must not be null, because a switch on a null string throws. For
            // content types other than gallery and map, the preview gets no listener.
            gallery_preview.setOnClickListener(null);
            switch (item.getContentType()) {
                case "gallery":
                    gallery_preview.setOnClickListener(view -> open_gallery(index));
                    break;

                case "map":
                    gallery_preview.setOnClickListener(view -> MapObjectLocationManager.open(userFragment.navigation_controller, item.getMap().getLocation().getLatitude(), item.getMap().getLocation().getLongitude(), item.getMap().getPointIcon()));

                default:
                    break;
            }

            // Long-pressing the row outside the child views also opens the action sheet.
            itemView.setOnLongClickListener(view -> {
                open_actions(itemView, item);
                return false;
            });
        }
    }

    /**
     * Builds a dark, iOS-style action sheet titled with the profile user's name, the check-in name
     * and its timestamp. Share is added only when the check-in has a link and the debug options
     * contain "gallery_part2". Report is always added. Change place is added only when the allowed
     * actions contain "place_update". v supplies the context for the spinner and is passed on to
     * didSelectPlace.
     */
    public void open_actions(View v, GetProfile.GetProfileUserCheckin item) {
        AlertView alert = new AlertView("Выберите действие:", userFragment.profile.getUser().getName() + ": " + item.getName() + ", " + item.getTimestamp(), AlertStyle.IOS);
        alert.setTheme(AlertTheme.DARK);

        if (item.getLink() != null && DebugOptionsManager.contains("gallery_part2")) {
            alert.addAction(new AlertAction("Поделиться", AlertActionStyle.DEFAULT, action -> {
                // Any exception while building or starting the share chooser is swallowed, so a
                // failure shows nothing.
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, item.getLink());
                    sendIntent.setType("text/plain");
                    Intent shareIntent = Intent.createChooser(sendIntent, "Поделиться ссылкой");
                    userFragment.navigation_controller.startActivity(shareIntent);
                } catch (Exception ignore) {
                }
            }));
        }

        alert.addAction(new AlertAction("Пожаловаться", AlertActionStyle.DEFAULT, action -> {
            ActivityInput input = ActivityInput.newInstance();
            input.title = "Пожаловаться";
            input.text = "Расскажите, что не так с этим чекином";
            input.doneClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = input.input.getText().toString();
                    // Empty text sends nothing and leaves the input open. Otherwise it marks the
                    // fragment as editing, shows the spinner, and sends a "checkin" report with
                    // the check-in id. The input is dismissed right away, without waiting for the
                    // result.
                    if (!text.isEmpty()) {
                        userFragment.isInEditing = true;

                        userFragment.hud = KProgressHUD.create(v.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

                        ReportManager.send("checkin", text, item.getId(), new ReportManager.OnResultReportListener() {
                            public void onResult(Boolean success, String message) {
                                // The spinner is hidden only if it is still showing. Then editing
                                // is cleared and add_timer runs. The toast uses the server's
                                // message when there is one, and otherwise a fixed success or
                                // error text.
                                if (userFragment.hud.isShowing()) {
                                    userFragment.hud.dismiss();
                                }
                                userFragment.isInEditing = false;
                                userFragment.add_timer();

                                if (success) {
                                    if (message != null) {
                                        Components.toast(userFragment.navigation_controller, message);
                                    } else {
                                        Components.toast(userFragment.navigation_controller, "Обращение отправлено");
                                    }
                                } else {
                                    if (message != null) {
                                        Components.toast(userFragment.navigation_controller, message, "error");
                                    } else {
                                        Components.toast(userFragment.navigation_controller, "Не удалось отправить обращение", "error");
                                    }
                                }
                            }
                        });
                        input.dismiss();
                    }
                }
            };
            input.exitClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.dismiss();
                }
            };
            input.show(userFragment.navigation_controller.getSupportFragmentManager(), "input");
        }));

        if (item.getAllowedActions() != null && item.getAllowedActions().contains("place_update")) {
            alert.addAction(new AlertAction("Изменить место", AlertActionStyle.DEFAULT, action -> {
                userFragment.isInEditing = true;

                userFragment.hud = KProgressHUD.create(v.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

                // Requests the candidate places for this check-in id; every outcome first hides
                // the spinner and restarts the timer.
                CheckinPlacesManager.getPlace(item.getId(), new CheckinPlacesManager.OnResultGetPlacesListener() {
                    @Override
                    public void onResult(GetCheckinPlace response) {
                        if (userFragment.hud.isShowing()) {
                            userFragment.hud.dismiss();
                        }
                        userFragment.isInEditing = false;
                        userFragment.add_timer();

                        if (response != null) {
                            if (response.getList() != null) {
                                if (!response.getList().isEmpty()) {

                                    // Entries with both a name and a place id are appended to the
                                    // static CheckinPlacesManager.places list, which the selection
                                    // activity reads. This loop variable shadows the check-in only
                                    // inside the loop.
                                    for (GetCheckinPlace.GetCheckinPlaceList item : response.getList()) {
                                        if (item.getName() != null && item.getPlaceid() != null) {
                                            CheckinPlacesManager.places.add(item);
                                        }
                                    }

                                    if (!CheckinPlacesManager.places.isEmpty()) {
                                        // A change needs at least two places to choose from. For
                                        // example, one valid entry gives the single-place error
                                        // toast, and zero valid entries give the no-places toast.
                                        if (CheckinPlacesManager.places.size() > 1) {
                                            // The listener is registered before the selection
                                            // activity starts, so the chosen place can come back
                                            // through it. item here is again the tapped check-in,
                                            // so didSelectPlace gets that check-in's id.
                                            CheckinPlacesManager.setResultListener(new CheckinPlacesManager.OnResultListener() {
                                                @Override
                                                public void onResult(GetCheckinPlace.GetCheckinPlaceList place) {
                                                    didSelectPlace(item.getId(), place, v);
                                                }
                                            });

                                            Intent intent = new Intent(userFragment.navigation_controller, ActivityCheckinSelectPlace.class);
                                            userFragment.navigation_controller.startActivity(intent);
                                            Animatoo.animateFade(userFragment.navigation_controller);
                                        } else {
                                            Components.toast(userFragment.navigation_controller, "Это единственное место", "error");
                                        }
                                    } else {
                                        Components.toast(userFragment.navigation_controller, "Не найдено мест для выбора", "error");
                                    }

                                } else {
                                    Components.toast(userFragment.navigation_controller, "Не найдено мест для выбора", "error");
                                }
                            } else {
                                Components.toast(userFragment.navigation_controller, "Не удалось", "error");
                            }
                        } else {
                            Components.toast(userFragment.navigation_controller, "Не удалось", "error");
                        }
                    }
                });
            }));
        }

        // Shown on the navigation_controller of the fragment stored by setItems.
        alert.show(userFragment.navigation_controller);
    }

    /**
     * Sends an action for the given id pair while the spinner is up. On success it clears editing
     * and calls wait_update without dismissing the spinner here. On failure it hides the spinner
     * and restarts the timer.
     */
    private void checkin_actions(String userFragment_id, String checkin_id, View v) {
        userFragment.isInEditing = true;

        userFragment.hud = KProgressHUD.create(v.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

        CheckinManager.sendAction(userFragment_id, checkin_id, new CheckinManager.OnResultCheckinActionListener() {
            @Override
            public void onResult(Boolean response) {
                if (response) {
                    userFragment.isInEditing = false;
                    userFragment.wait_update();
                } else {
                    if (userFragment.hud.isShowing()) {
                        userFragment.hud.dismiss();
                    }
                    userFragment.isInEditing = false;
                    userFragment.add_timer();
                }
            }
        });
    }

    /**
     * The gallery activity receives its data through static GalleryHandler fields, so they are set
     * before startActivity. index is the row position captured in bind.
     */
    void open_gallery(Integer index) {
        GalleryHandler.array_controller = userFragment;
        GalleryHandler.start_index = index;

        Intent intent = new Intent(userFragment.navigation_controller, ActivityGalleryController.class);
        userFragment.navigation_controller.startActivity(intent);
    }

    /**
     * Updates the check-in's place to the chosen one. The fragment's timer is cancelled and
     * cleared for the duration of the request, and the failure path starts it again with
     * add_timer.
     */
    private void didSelectPlace(String checkinId, GetCheckinPlace.GetCheckinPlaceList place, View v) {

        userFragment.isInEditing = true;

        if (userFragment.timer != null) {
            userFragment.timer.cancel();
            userFragment.timer = null;
        }

        userFragment.hud = KProgressHUD.create(v.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

        CheckinPlacesManager.updatePlace(checkinId, place.getPlaceid(), new CheckinPlacesManager.OnResultUpdatePlaceListener() {
            @Override
            public void onResult(Boolean response) {
                // On success the spinner is left to wait_update. On failure it is hidden, an error
                // toast appears, and editing is cleared.
                if (response) {
                    userFragment.isInEditing = false;
                    userFragment.wait_update();
                } else {
                    if (userFragment.hud.isShowing()) {
                        userFragment.hud.dismiss();
                    }

                    Components.toast(userFragment.navigation_controller, "Не удалось", "error");

                    userFragment.isInEditing = false;
                    userFragment.add_timer();
                }
            }
        });
    }
}
