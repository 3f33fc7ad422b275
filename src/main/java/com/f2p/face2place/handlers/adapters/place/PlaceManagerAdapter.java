/*
 * Lists the management actions a user may perform on a place, each shown as an icon and a title,
 * and runs the chosen action when a row is tapped. Rows whose permission has a non-null status are
 * shown half-transparent. The "nfc_tool" row stays dimmed and has no click handler unless its
 * debug option is on, an NfcAdapter is present and the place link is valid. On tap, the string
 * actions "edit_advices", "edit_place" and "nfc_tool" are handled locally by pushing fragments or
 * starting ActivityNFCWriter. Any other action is sent over SocketConnection as "user_action". The
 * owner sets parent and nfcAdapter before rows are bound.
 */
package com.f2p.face2place.handlers.adapters.place;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.controllers.advices.AdvicesPlaceListFragment;
import com.f2p.face2place.controllers.places.ActivityNFCWriter;
import com.f2p.face2place.controllers.places.PlaceCreateFragment;
import com.f2p.face2place.controllers.places.PlaceManagerFragment;
import com.f2p.face2place.handlers.jsonformats.GetPlace;
import com.f2p.face2place.managers.debug.DebugOptionsManager;

import java.util.ArrayList;

public class PlaceManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;

    /**
     * Owned by the adapter and replaced as a whole by setItems.
     */
    private ArrayList<GetPlace.GetPlaceInfoUserPermission> userPermissions = new ArrayList<GetPlace.GetPlaceInfoUserPermission>();

    /**
     * The click handlers read parent.parent.place for the place data and use
     * parent.navigation_controller to push fragments or start activities.
     */
    public PlaceManagerFragment parent;

    /**
     * A null value means NFC is unavailable: the "nfc_tool" row is then dimmed and gets no click
     * listener.
     */
    public NfcAdapter nfcAdapter;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // No viewType check is made here; getItemViewType always reports TYPE_ITEM.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_manager_view, parent, false);
        return new PlaceManagerAdapter.ItemViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemViewHolder) {

            PlaceManagerAdapter.ItemViewHolder holder1 = (PlaceManagerAdapter.ItemViewHolder) holder;
            holder1.bind(this.userPermissions.get(position));

        }

    }

    @Override
    public int getItemCount() {
        return this.userPermissions.size();
    }

    public void setItems(ArrayList<GetPlace.GetPlaceInfoUserPermission> items) {

        this.userPermissions.clear();
        this.userPermissions.addAll(items);
        notifyDataSetChanged();

    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView title;

        ItemViewHolder(View view) {
            super(view);

            this.icon = (ImageView)view.findViewById(R.id.icon);
            this.title = (TextView)view.findViewById(R.id.title);

        }

        void bind(GetPlace.GetPlaceInfoUserPermission userPermission) {

            Glide.with(this.itemView).load(userPermission.getIcon()).into(this.icon);
            this.title.setText(userPermission.getText());

            // Clearing the listener first matters because of the early returns below: without it,
            // a recycled holder would keep the previous item's handler on a disabled NFC row.
            this.itemView.setOnClickListener(null);

            // Dimming by status only changes appearance; the listener below is still attached to
            // these rows unless the NFC rule returns early.
            if (userPermission.getStatus() != null) {

                this.itemView.setAlpha(.5f);

            } else {

                this.itemView.setAlpha(1f);

            }

            // The NFC tool stays dimmed and inactive unless it is enabled, NFC is available and the place link is valid
            if (userPermission.getAction() != null && userPermission.getAction().equals("nfc_tool")) {

                // With the "place_nfc" debug option off, the row is dimmed and left without a
                // click handler.
                if (!DebugOptionsManager.contains("place_nfc")) {

                    this.itemView.setAlpha(.5f);
                    return;

                } else {

                    if (nfcAdapter == null) {

                        this.itemView.setAlpha(.5f);
                        return;

                    } else {

                        // The row is disabled only when a link exists and is invalid after every
                        // "test." is removed and "?fs=1" is appended. If the place or its link is
                        // null, the row stays active, and the tap handler's own null checks then
                        // make the tap do nothing.
                        if (parent.parent.place != null && parent.parent.place.getPlace() != null && parent.parent.place.getPlace().getLink() != null && !Components.isValidURL(parent.parent.place.getPlace().getLink().replace("test.", "") + "?fs=1")) {

                            this.itemView.setAlpha(.5f);
                            return;

                        }

                    }

                }

            }

            this.itemView.setOnClickListener((View _v) -> {

                // An action is either a String command or some other object; a null action makes
                // the tap do nothing.
                if (userPermission.getAction() != null) {

                    if (userPermission.getAction() instanceof String) {

                        String command = (String) userPermission.getAction();
                        switch (command) {

                            case "edit_advices":

                                // Both local navigation cases clear isNeedHide on the manager
                                // fragment before pushing; the NFC and socket paths leave it
                                // unchanged.
                                parent.isNeedHide = false;
                                AdvicesPlaceListFragment controller2 = new AdvicesPlaceListFragment();
                                controller2.parent = parent.parent;
                                parent.navigation_controller.push(controller2, "place_edit");

                                break;

                            case "edit_place":

                                // Editing opens only when the last edit's time-ago text is present
                                // and non-empty; otherwise the tap does nothing. This check
                                // assumes place and getPlace() are non-null.
                                if (parent.parent.place.getPlace().getInternalData() != null && parent.parent.place.getPlace().getInternalData().getLastPlaceEdit() != null && parent.parent.place.getPlace().getInternalData().getLastPlaceEdit().getTimeAgo() != null && !parent.parent.place.getPlace().getInternalData().getLastPlaceEdit().getTimeAgo().isEmpty()) {

                                    parent.isNeedHide = false;
                                    PlaceCreateFragment controller1 = new PlaceCreateFragment();
                                    controller1.isEdit = true;
                                    controller1.parent = parent.parent;
                                    parent.navigation_controller.push(controller1, "place_edit");

                                }

                                break;

                            case "nfc_tool":

                                if (parent.parent.place != null && parent.parent.place.getPlace() != null && parent.parent.place.getPlace().getLink() != null) {

                                    // Builds the same link that bind validated, and checks it
                                    // again at tap time before handing it to the NFC writer as
                                    // "nfc_text".
                                    String link = parent.parent.place.getPlace().getLink().replace("test.", "") + "?fs=1";
                                    if (Components.isValidURL(link)) {

                                        Intent nfcIntent = new Intent(parent.navigation_controller, ActivityNFCWriter.class);
                                        nfcIntent.putExtra("nfc_text", link);
                                        parent.navigation_controller.startActivity(nfcIntent);

                                    }

                                }

                                break;

                            default:

                                // Unrecognised string commands are emitted to the server as they
                                // are, under "user_action".
                                SocketConnection.getInstance().emit("user_action", userPermission.getAction());

                                break;

                        }

                        // Returning here keeps a String action from also being sent through
                        // emitWithConvert below.
                        return;

                    }

                    // Non-String actions go through emitWithConvert rather than a plain emit.
                    SocketConnection.getInstance().emitWithConvert("user_action", userPermission.getAction());

                }

            });

        }

    }

}
