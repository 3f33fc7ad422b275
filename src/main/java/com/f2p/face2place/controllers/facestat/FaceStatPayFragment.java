/*
 * Shows a bottom sheet for sending FaceStat to the user or venue described by data, with an amount
 * field, a comment field and a horizontal row of preset hints. Typing, or flipping the sign with
 * the emoji button, runs format. format matches the amount against the hints to choose the emoji
 * label, the projected FaceStat total and selected_pos. isBusy stops format's own setText calls
 * from re-entering it through the text watcher. send posts the token, id, an optional note and an
 * optional count, locking the sheet while the request runs and unlocking it in both callbacks.
 */
package com.f2p.face2place.controllers.facestat;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.handlers.adapters.FaceStatPayAdapter;
import com.f2p.face2place.handlers.jsonformats.GetFaceStat;
import com.f2p.face2place.handlers.jsonformats.GetShortProfile;
import com.f2p.face2place.managers.FaceStatPayManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiButton;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

import okhttp3.FormBody;

import org.json.JSONObject;

public class FaceStatPayFragment extends BottomSheetDialogFragment {

    private View view;

    /**
     * Set by the caller after newInstance. setupDialog reads it without a null check, so it must
     * be non-null by the time the sheet is shown.
     */
    public FaceStatPayManager.GetPayStat data;

    private TextView name;
    public TextView facestat;

    private ImageView avatar;

    private EditText comment;
    public EditText facestat_value;

    public LinearLayout layout;

    public EmojiButton emoji;
    public Button info, send;

    private AVLoadingIndicatorView activityIndicator;

    List<GetShortProfile.GetShortProfileUserFaceStatPayHints> hints;

    public RecyclerView recyclerView;
    public FaceStatPayAdapter faceStatPayAdapter;

    /**
     * True only while format runs; the watcher and the emoji button ignore events while it is set.
     */
    public Boolean isBusy = false;
    /**
     * Blocks a second send while a request is in flight.
     */
    Boolean isSending = false;

    /**
     * Set by format: -1 means empty or rejected input, -2 means a number that matches no hint, and
     * any other value is the index of the exactly matching hint. The adapter is reloaded after
     * each change.
     */
    public Integer selected_pos = -1;

    public static FaceStatPayFragment newInstance() {
        return new FaceStatPayFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated through its no-arg constructor loses the public field, so data is
        // restored from the JSON stored in onSaveInstanceState, unless it was already set.
        if (data == null && savedInstanceState != null && savedInstanceState.getString("data") != null) {
            data = new Gson().fromJson(savedInstanceState.getString("data"), FaceStatPayManager.GetPayStat.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (data != null) outState.putString("data", new Gson().toJson(data));
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        view = LayoutInflater.from(requireActivity()).inflate(R.layout.fragment_facestat_pay, null);
        dialog.setContentView(view);

        // Background transparent
        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));

        name = view.findViewById(R.id.name);
        facestat = view.findViewById(R.id.facestat);
        avatar = view.findViewById(R.id.avatar);
        comment = view.findViewById(R.id.comment);
        facestat_value = view.findViewById(R.id.facestat_value);
        layout = view.findViewById(R.id.layout);

        emoji = view.findViewById(R.id.emoji);
        emoji.setOnClickListener(click -> {
            // Flips the sign, so "25" becomes "-25". That setText fires the watcher, which runs
            // format(true) first; the explicit format(false) then runs again so an exact hint
            // match also scrolls the row. Nothing happens while the field is empty, non-numeric or
            // busy.
            if(!facestat_value.getText().toString().isEmpty()) {
                if (Components.isNumber(facestat_value.getText().toString()) && !isBusy) {
                    facestat_value.setText(String.valueOf(-1 * Integer.parseInt(facestat_value.getText().toString())));
                    format(false);
                }
            }
        });

        info = view.findViewById(R.id.info);
        info.setOnClickListener(click -> {
            InfoAlertFragment infoAlertFragment = InfoAlertFragment.newInstance();
            infoAlertFragment.a_title = "⭐";
            infoAlertFragment.a_text = "Ты можешь влиять на FaceStat других пользователей и заведений.\n" +
                    "Чтобы перевести человеку или заведению FaceStat — введи количество и нажми «Отправить»";
            infoAlertFragment.show(requireActivity().getSupportFragmentManager(), "fs_alert");
        });

        send = view.findViewById(R.id.send);
        send.setOnClickListener(click -> {
            send();
        });

        activityIndicator = view.findViewById(R.id.activityIndicator);

        name.setText(data.getName());
        // Before any input, the total shows the recipient's current FaceStat unchanged.
        facestat.setText(String.format("%s FaceStat", data.getFaseStat()));

        Glide.with(this).load(data.getAvatar()).into(avatar);

        facestat_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(isBusy) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(isBusy) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(isBusy) return;
                // A lone minus sign is cleared. The nested setText re-enters the watcher with
                // empty text, and this pass then also reaches format(true), which resets the
                // display.
                if(facestat_value.getText().toString().equals("-")){
                    facestat_value.setText("");
                }
                // A single "0" is cleared too, so the field never keeps zero; the reset again goes
                // through format's empty-input branch.
                if(facestat_value.getText().toString().equals("0") && facestat_value.getText().toString().length() == 1){
                    facestat_value.setText("");
                }else{
                    format(true);
                }
            }
        });

        // initRecyclerView and format iterate this list, so it must be non-null here.
        hints = ProfileManager.getFaceStatHints();

        initRecyclerView();
    }

    /**
     * Recursively sets the enabled state on a view and every descendant; send uses it to lock and
     * unlock the whole form.
     */
    private static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                setViewAndChildrenEnabled(viewGroup.getChildAt(idx), enabled);
            }
        }
    }

    private void initRecyclerView(){
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        faceStatPayAdapter = new FaceStatPayAdapter();
        recyclerView.setAdapter(faceStatPayAdapter);
        faceStatPayAdapter.setItems(hints, this);

        // Scrolls to three positions before the zero-value hint; if several hints have value 0,
        // the last one decides the position.
        for(int i = 0; i < hints.size(); i++){
            if(hints.get(i).getValue() == 0){
                recyclerView.scrollToPosition(i-3);
            }
        }
    }

    /**
     * First looks for a hint whose value equals the amount exactly. A match sets the emoji, the
     * total (current FaceStat plus the hint value) and selected_pos. The row scrolls only when not
     * called from typing, so it does not jump under the user's input.
     */
    private void format(Boolean is_from_input){
        isBusy = true;
        if(!facestat_value.getText().toString().isEmpty()) {
            if (Components.isNumber(facestat_value.getText().toString())) {
                Boolean isSelected = false;
                Integer old_value = 0;
                for(int i = 0; i < hints.size(); i++){
                    if(hints.get(i).getValue() == Integer.parseInt(facestat_value.getText().toString())){
                        isSelected = true;
                        emoji.setText(hints.get(i).getTitle());
                        facestat.setText(String.format("%s FaceStat", String.valueOf(Integer.parseInt(data.getFaseStat()) + hints.get(i).getValue())));
                        selected_pos = i;
                        faceStatPayAdapter.reload();
                        if(!is_from_input) recyclerView.scrollToPosition(i - 3);
                    }
                }
                // Without an exact match, the hint chosen is the same-sign one closest to the
                // amount without passing it. With hints -10,-5,0,5,10 and amount 7, hint 5 passes
                // (7>5, 5>0) and 10 fails, so the total shows base+5. For -7, -5 passes and -10
                // fails. The zero hint applies only while old_value is still 0.
                if(!isSelected){
                    selected_pos = -2;
                    faceStatPayAdapter.reload();
                    for(int i = 0; i < hints.size(); i++){
                        if(hints.get(i).getValue() < 0 && Integer.parseInt(facestat_value.getText().toString()) < 0){
                            if(hints.get(i).getValue() < old_value){
                                if(Integer.parseInt(facestat_value.getText().toString()) < hints.get(i).getValue()){
                                    old_value = hints.get(i).getValue();
                                    emoji.setText(hints.get(i).getTitle());
                                    facestat.setText(String.format("%s FaceStat", String.valueOf(Integer.parseInt(data.getFaseStat()) + hints.get(i).getValue())));
                                }
                            }
                        }else if(hints.get(i).getValue() > 0 && Integer.parseInt(facestat_value.getText().toString()) > 0){
                            // The total shows the current FaceStat plus the chosen hint's value,
                            // not plus the typed amount.
                            if(Integer.parseInt(facestat_value.getText().toString()) > hints.get(i).getValue()){
                                if(hints.get(i).getValue() > old_value){
                                    old_value = hints.get(i).getValue();
                                    emoji.setText(hints.get(i).getTitle());
                                    facestat.setText(String.format("%s FaceStat", String.valueOf(Integer.parseInt(data.getFaseStat()) + hints.get(i).getValue())));
                                }
                            }
                        }else if(hints.get(i).getValue() == 0){
                            if(old_value == 0){
                                emoji.setText(hints.get(i).getTitle());
                                facestat.setText(String.format("%s FaceStat", String.valueOf(Integer.parseInt(data.getFaseStat()) + hints.get(i).getValue())));
                            }
                        }
                    }
                }
            } else {
                facestat_value.setText("");
                facestat.setText(String.format("%s FaceStat", data.getFaseStat()));
                selected_pos = -1;
                faceStatPayAdapter.reload();
            }
        }else{
            facestat_value.setText("");
            facestat.setText(String.format("%s FaceStat", data.getFaseStat()));
            selected_pos = -1;
            faceStatPayAdapter.reload();
        }
        // Released only at the end, so each setText above returns from the watcher at once instead
        // of recursing into format.
        isBusy = false;
    }

    private void send(){
        if(isSending) return;
        isSending = true;
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("token", AccountsManager.getToken())
                .add("id", data.getId());
        // At least one of amount or comment is required. isSending is reset before returning so
        // the user can correct the form and try again.
        if(facestat_value.getText().toString().isEmpty() && comment.getText().toString().isEmpty()){
            isSending = false;
            Components.toast(requireActivity(), "Заполните комментарий или количество FaceStat", "warning", Gravity.TOP);
            return;
        }
        if(!comment.getText().toString().isEmpty()) formBuilder.add("note", comment.getText().toString());
        // count is added only when the amount passes isNumber; otherwise the request goes out
        // without it.
        if(!facestat_value.getText().toString().isEmpty()){
            if(Components.isNumber(facestat_value.getText().toString())) {
                formBuilder.add("count", facestat_value.getText().toString());
            }
        }

        // Block
        layout.setAlpha((float) 0.6);
        setViewAndChildrenEnabled(layout, false);
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        // Load
        activityIndicator.setVisibility(View.VISIBLE);
        activityIndicator.smoothToShow();

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.FaceStat, formBuilder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] response_bytes) {

                // Unblock
                isSending = false;
                layout.setAlpha(1);
                setViewAndChildrenEnabled(layout, true);
                setCancelable(true);
                getDialog().setCanceledOnTouchOutside(true);

                // Hide indicator
                activityIndicator.hide();
                activityIndicator.setVisibility(View.GONE);

                try {

                    JSONObject json = new JSONObject(new String(response_bytes));
                    Gson gson = new Gson();
                    GetFaceStat response = gson.fromJson(String.valueOf(json), GetFaceStat.class);
                    // Status 1 dismisses the sheet with a success toast. Status 0 with an alert
                    // title and text shows them in InfoAlertFragment. Every other case gives the
                    // generic error toast, including parse errors or a missing response caught
                    // below.
                    if(response.getStatus() != null){
                        if(response.getStatus() == 1){
                            dismiss();
                            Components.toast(requireActivity(), "Успешно выполнено");
                        }else if(response.getStatus() == 0){
                            if(response.getAlert() != null){
                                if(response.getAlert().getTitle() != null && response.getAlert().getText() != null) {
                                    InfoAlertFragment infoAlertFragment = InfoAlertFragment.newInstance();
                                    infoAlertFragment.a_title = response.getAlert().getTitle();
                                    infoAlertFragment.a_text = response.getAlert().getText();
                                    infoAlertFragment.show(requireActivity().getSupportFragmentManager(), "fs_alert");
                                }else{
                                    Components.toast(requireActivity(), "Не удалось", "error", Gravity.TOP);
                                }
                            }else{
                                Components.toast(requireActivity(), "Не удалось", "error", Gravity.TOP);
                            }
                        }else{
                            Components.toast(requireActivity(), "Не удалось", "error", Gravity.TOP);
                        }
                    }else{
                        Components.toast(requireActivity(), "Не удалось", "error", Gravity.TOP);
                    }
                }catch (Exception e){
                    Components.toast(requireActivity(), "Не удалось", "error", Gravity.TOP);
                }
            }

            @Override
            public void onProgress(double progress) { }

            @Override
            public void onFailure() {

                // Unblock
                isSending = false;
                layout.setAlpha(1);
                setViewAndChildrenEnabled(layout, true);
                setCancelable(true);
                getDialog().setCanceledOnTouchOutside(true);

                // Hide indicator
                activityIndicator.hide();
                activityIndicator.setVisibility(View.GONE);

                Components.toast(requireActivity(), "Не удалось", "error", Gravity.TOP);
            }
        });
    }
}
