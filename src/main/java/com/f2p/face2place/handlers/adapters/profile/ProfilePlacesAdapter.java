/*
 * Renders a user's check-ins as rows followed by one trailing footer, whose text is visible only
 * when there are no check-ins. Each row loads its icon and thumbnail with Glide, opens place info
 * or a map location on tap, and opens an action dialog on long press. Every server action sets the
 * parent fragment's isInEditing flag and shows a non-cancellable progress HUD. On success the
 * callback hands over to parent.wait_update() without dismissing the HUD. On failure it dismisses
 * the HUD, clears the flag and calls parent.add_timer().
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
import com.f2p.face2place.controllers.profiles.ProfileFragment;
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

public class ProfilePlacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This owning fragment supplies the activity for dialogs, toasts and activity starts, and it
     * holds the hud, timer and isInEditing state that the actions change. It must be assigned
     * before any click or long press fires.
     */
    public ProfileFragment parent;

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private EmojiTextView place_name;
        private EmojiTextView address;
        private EmojiTextView city;
        private EmojiTextView date;

        private ImageView place_icon;
        private ImageView gallery_preview;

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
         * index is the adapter position. Because the footer always comes last, item positions
         * equal placesList indices, and open_gallery passes that value on as the gallery's start
         * index.
         */
        void bind(final GetProfile.GetProfileUserCheckin model, Integer index) {

            Glide.with(itemView).load(model.getIcon()).into(place_icon);
            place_name.setText(model.getName());
            address.setText(model.getAddress());
            city.setText(model.getCity());
            date.setText(model.getTimestamp());

            Glide.with(itemView).load(model.getThumbnail()).into(gallery_preview);
            // Color.parseColor throws on a string it cannot parse. The catch keeps binding going
            // and leaves the view's current background unchanged, as also happens when the colour
            // is null or empty.
            if (model.getPrimaryColor() != null && !model.getPrimaryColor().isEmpty()) {
                try {
                    gallery_preview.setBackgroundColor(Color.parseColor(model.getPrimaryColor()));
                } catch (Exception ignored) {}
            }

            // Returning true consumes the long press, so the view's ordinary click does not also
            // fire when the finger lifts.
            address.setOnLongClickListener(v -> {
                open_actions(itemView, model);
                return true;
            });
            city.setOnLongClickListener(v -> {
                open_actions(itemView, model);
                return true;
            });
            place_name.setOnLongClickListener(v -> {
                open_actions(itemView, model);
                return true;
            });
            place_icon.setOnLongClickListener(v -> {
                open_actions(itemView, model);
                return true;
            });
            gallery_preview.setOnLongClickListener(v -> {
                open_actions(itemView, model);
                return true;
            });

            // Icon and name open place info by place id. Address and city open the map at the
            // check-in's latitude and longitude with its point icon.
            place_icon.setOnClickListener(v -> {
                PlaceInfoManager.open(parent.navigation_controller, model.getPlaceId());
            });
            place_name.setOnClickListener(v -> {
                PlaceInfoManager.open(parent.navigation_controller, model.getPlaceId());
            });
            address.setOnClickListener(v -> {
                MapObjectLocationManager.open(parent.navigation_controller, model.getMap().getLocation().getLatitude(), model.getMap().getLocation().getLongitude(), model.getMap().getPointIcon());
            });
            city.setOnClickListener(v -> {
                MapObjectLocationManager.open(parent.navigation_controller, model.getMap().getLocation().getLatitude(), model.getMap().getLocation().getLongitude(), model.getMap().getPointIcon());
            });

            // getContentType() must not be null, since switching on a null String throws
            // NullPointerException. Only "gallery" and "map" set a preview click. Other types
            // clear any listener from a previous binding.
            switch (model.getContentType()) {
                case "gallery":
                    gallery_preview.setOnClickListener(v -> {
                        open_gallery(index);
                    });
                    break;
                case "map":
                    gallery_preview.setOnClickListener(v -> {
                        MapObjectLocationManager.open(parent.navigation_controller, model.getMap().getLocation().getLatitude(), model.getMap().getLocation().getLongitude(), model.getMap().getPointIcon());
                    });
                    break;
                default:
                    gallery_preview.setOnClickListener(null);
                    break;
            }

            // This listener makes the row itself long-clickable for presses outside the child
            // views. It returns false, so the event is not reported as consumed.
            itemView.setOnLongClickListener(v -> {
                open_actions(itemView, model);
                return false;
            });
        }
    }

    /**
     * Holds the single footer row, whose text is set in onBindViewHolder.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.footer_text);
        }
    }

    /**
     * getItemViewType picks the footer type for the position just past the last check-in and the
     * item type for every other position.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 0;

    /**
     * Builds the dialog in a fixed order: share and change place appear only under their
     * conditions, while report and delete always appear. v supplies the Context for the progress
     * HUD and is passed on to the delete and change-place steps.
     */
    public void open_actions(View v, GetProfile.GetProfileUserCheckin place) {

        AlertView alertView = new AlertView("Выберите действие:", place.getName() + ", " + place.getTimestamp(), AlertStyle.IOS);
        alertView.setTheme(AlertTheme.DARK);

        // Share appears only when the check-in has a link and the debug option "gallery_part2" is
        // on. Any exception from starting the chooser is swallowed, so the action then does
        // nothing.
        if (place.getLink() != null && DebugOptionsManager.contains("gallery_part2")) {
            alertView.addAction(new AlertAction("Поделиться", AlertActionStyle.DEFAULT, action -> {
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, place.getLink());
                    parent.navigation_controller.startActivity(Intent.createChooser(sendIntent, "Поделиться ссылкой"));
                }
                catch (Exception ignored) {}
            }));
        }

        alertView.addAction(new AlertAction("Сообщить о неточности", AlertActionStyle.DEFAULT, action -> {
            ActivityInput activityInput = ActivityInput.newInstance();
            activityInput.title = "Сообщить о неточности";
            activityInput.text = "Расскажите, что не так с этим чекином";
            // An empty message leaves the input dialog open and does nothing. Otherwise it locks
            // the parent, shows the HUD, sends a "checkin" report for this id, and dismisses the
            // input at once without waiting for the result.
            activityInput.doneClickListener = new View.OnClickListener() {
                @Override public void onClick(View view) {
                    String message = activityInput.input.getText().toString();
                    if (!message.isEmpty()) {
                        parent.isInEditing = true;
                        parent.hud = KProgressHUD.create(view.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
                        ReportManager.send("checkin", message, place.getId(), new ReportManager.OnResultReportListener() {
                            // Every outcome dismisses the HUD, clears isInEditing and restarts the
                            // timer. On success a non-null err is shown as a plain toast in place
                            // of the default text. On failure err is shown as an error toast, or a
                            // default error text if err is null.
                            @Override public void onResult(Boolean success, String err) {
                                if (parent.hud.isShowing()) parent.hud.dismiss();
                                parent.isInEditing = false;
                                parent.add_timer();
                                if (success) {
                                    if (err != null) {
                                        Components.toast(parent.navigation_controller, err);
                                    }
                                    else {
                                        Components.toast(parent.navigation_controller, "Обращение отправлено");
                                    }
                                }
                                else {
                                    if (err != null) {
                                        Components.toast(parent.navigation_controller, err, "error");
                                    }
                                    else {
                                        Components.toast(parent.navigation_controller, "Не удалось отправить обращение", "error");
                                    }
                                }
                            }
                        });
                        activityInput.dismiss();
                    }
                }
            };
            activityInput.exitClickListener = new View.OnClickListener() {
                @Override public void onClick(View view) {
                    activityInput.dismiss();
                }
            };
            activityInput.show(parent.navigation_controller.getSupportFragmentManager(), "input");
        }));

        // Changing the place is offered only when the check-in's allowed actions include
        // "place_update".
        if (place.getAllowedActions() != null && place.getAllowedActions().contains("place_update")) {
            alertView.addAction(new AlertAction("Изменить место", AlertActionStyle.DEFAULT, action -> {

                parent.isInEditing = true;

                parent.hud = KProgressHUD.create(v.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

                // Fetches candidate places for this check-in id. Entries missing a name or placeid
                // are skipped, and the rest are appended to the static CheckinPlacesManager.places
                // list, which the checks below count.
                CheckinPlacesManager.getPlace(place.getId(), new CheckinPlacesManager.OnResultGetPlacesListener() {
                    @Override public void onResult(GetCheckinPlace result) {

                        if (parent.hud.isShowing()) parent.hud.dismiss();

                        parent.isInEditing = false;

                        parent.add_timer();

                        if (result != null) {
                            if (result.getList() != null) {
                                if (!result.getList().isEmpty()) {
                                    for (GetCheckinPlace.GetCheckinPlaceList item : result.getList()) {
                                        if (item.getName() != null && item.getPlaceid() != null) {
                                            CheckinPlacesManager.places.add(item);
                                        }
                                    }

                                    if (!CheckinPlacesManager.places.isEmpty()) {
                                        // The selector opens only when there are two or more
                                        // candidates. Exactly one shows an error toast, since
                                        // there is nothing to switch to. The result listener is
                                        // registered before the activity starts, so that the
                                        // chosen place goes to didSelectPlace together with this
                                        // check-in's id and view.
                                        if (CheckinPlacesManager.places.size() > 1) {

                                            CheckinPlacesManager.setResultListener(new CheckinPlacesManager.OnResultListener() {
                                                @Override public void onResult(GetCheckinPlace.GetCheckinPlaceList result) {
                                                    didSelectPlace(place.getId(), result, v);
                                                }
                                            });

                                            Intent intent = new Intent(parent.navigation_controller, ActivityCheckinSelectPlace.class);
                                            parent.navigation_controller.startActivity(intent);
                                            Animatoo.animateFade(parent.navigation_controller);
                                        }
                                        else {
                                            Components.toast(parent.navigation_controller, "Это единственное место", "error");
                                        }
                                    }
                                    else {
                                        Components.toast(parent.navigation_controller, "Не найдено мест для выбора", "error");
                                    }
                                }
                                else {
                                    Components.toast(parent.navigation_controller, "Не найдено мест для выбора", "error");
                                }
                            }
                            else {
                                Components.toast(parent.navigation_controller, "Не удалось", "error");
                            }
                        }
                        else {
                            Components.toast(parent.navigation_controller, "Не удалось", "error");
                        }
                    }
                });
            }));
        }

        // Delete sends the "remove" action straight away, with no confirmation step in this code.
        alertView.addAction(new AlertAction("Удалить", AlertActionStyle.NEGATIVE, action -> {
            checkin_actions("remove", place.getId(), v);
        }));
        alertView.show(parent.navigation_controller);
    }

    /**
     * On success the HUD is left showing, isInEditing is cleared, and the refresh is left to
     * parent.wait_update(). On failure the HUD is dismissed, the flag is cleared and the timer is
     * restarted, with no toast.
     */
    private void checkin_actions(String handle, String checkin_id, View view) {

        parent.isInEditing = true;

        parent.hud = KProgressHUD.create(view.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

        CheckinManager.sendAction(handle, checkin_id, new CheckinManager.OnResultCheckinActionListener() {
            @Override public void onResult(Boolean success) {
                if (success) {
                    parent.isInEditing = false;
                    parent.wait_update();
                }
                else {
                    if (parent.hud.isShowing()) parent.hud.dismiss();
                    parent.isInEditing = false;
                    parent.add_timer();
                }
            }
        });
    }

    /**
     * Passes its inputs through GalleryHandler's static fields rather than intent extras. Both
     * fields must be set before startActivity, because the intent carries nothing.
     */
    void open_gallery(Integer start_index) {
        GalleryHandler.array_controller = parent;
        GalleryHandler.start_index = start_index;
        parent.navigation_controller.startActivity(new Intent(parent.navigation_controller, ActivityGalleryController.class));
    }

    /**
     * Holds the adapter's own copy of the check-ins. The footer is not stored here but added
     * through getItemCount and getItemViewType.
     */
    private List<GetProfile.GetProfileUserCheckin> placesList = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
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
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(placesList.get(position), position);
        }
        // The footer text is set on every bind. It is VISIBLE only for an empty list and INVISIBLE
        // otherwise, so the row keeps its space.
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.footerText.setText("Посещенные места не найдены");
            if (placesList.size() == 0) {
                footerHolder.footerText.setVisibility(View.VISIBLE);
            }
            else {
                footerHolder.footerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the footer. An empty list gives a count of 1, showing only the footer,
        // and three check-ins give 4.
        return placesList.size() + 1;
    }

    /**
     * Copies the given items, so later changes to itemsList by the caller don't show until this is
     * called again. Passing null throws from addAll.
     */
    public void setItems(List<GetProfile.GetProfileUserCheckin> itemsList) {
        placesList.clear();
        placesList.addAll(itemsList);
        notifyDataSetChanged();
    }

    public void clearItems() {
        placesList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with three check-ins, positions 0 to 2 are items and position 3 is the
        // footer.
        if (position == placesList.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    /**
     * Unlike the other actions, this cancels and clears the parent's timer before sending the
     * update. On success it leaves the HUD to wait_update(). On failure it dismisses the HUD,
     * shows an error toast and restarts the timer with add_timer().
     */
    private void didSelectPlace(String checkin_id, GetCheckinPlace.GetCheckinPlaceList result, View view) {
        parent.isInEditing = true;
        if (parent.timer != null) {
            parent.timer.cancel();
            parent.timer = null;
        }
        parent.hud = KProgressHUD.create(view.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
        CheckinPlacesManager.updatePlace(checkin_id, result.getPlaceid(), new CheckinPlacesManager.OnResultUpdatePlaceListener() {
            @Override
            public void onResult(Boolean success) {
                if (success) {
                    parent.isInEditing = false;
                    parent.wait_update();
                }
                else {
                    if (parent.hud.isShowing()) {
                        parent.hud.dismiss();
                    }
                    Components.toast(parent.navigation_controller, "Не удалось", "error");
                    parent.isInEditing = false;
                    parent.add_timer();
                }
            }
        });
    }
}
