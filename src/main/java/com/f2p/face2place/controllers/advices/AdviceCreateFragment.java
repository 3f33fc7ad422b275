/*
 * Builds the screen for creating or editing an advice of a place, and for removing it. The result
 * goes to the server, and the owning place screen is then refreshed. onCreateView fills the form
 * from advice when isEdit is set, otherwise it shows a placeholder cover, and change_avatar
 * replaces the cover through the image picker. save validates the form and posts a multipart body,
 * remove posts a plain form, and both pass a successful reply to update_place, which reloads the
 * place, stores it in the URL cache, asks the parent to reload and navigates back. The caller must
 * set parent, and for editing advice and isEdit, before the view is created.
 */
package com.f2p.face2place.controllers.advices;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.CustomScrollView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.controllers.facestat.InfoAlertFragment;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.handlers.jsonformats.GetPlace;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.ImagePickerManager;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.suke.widget.SwitchButton;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class AdviceCreateFragment extends UniversalFragment {
    /**
     * Owning place screen. Its place_id goes into every request, its place image is the blurred
     * backdrop in edit mode, and its cache_load is called after a successful refresh.
     */
    public PlaceInfoFragment parent;
    private ImageView avatar;
    private ImageView avatar_shadow;
    private EditText name;
    private EditText advice_description;
    private EditText price;
    private Button save_button;
    private Button change_avatar;
    private ImageView blure_background;
    private BlurView blurView;
    private RelativeLayout blure_background_container;
    private CustomScrollView scrollView;
    private SwitchButton fs_switch;
    private ImageView remove_button;

    /**
     * Advice being edited, read only when isEdit is true. It supplies the initial form values, the
     * baseline save compares against so that only changed fields are sent, and the id used by save
     * and remove.
     */
    public GetPlace.GetPlaceInfoAdvices advice;

    private View view;
    /**
     * Number of place refresh requests started in the current update_place chain. It is reset to 0
     * on success or after the third failed attempt.
     */
    int wait_update_counter =0;
    /**
     * Shared progress overlay, created by save or remove. It is dismissed by whichever callback
     * ends the flow, so it stays on screen through update_place retries.
     */
    KProgressHUD hud = null;

    /**
     * Chooses edit mode in both onCreateView and save, so it must be set before the view is
     * created.
     */
    public Boolean isEdit = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_advice_create, null);

        // The avatar tag records where the cover came from: 0 means only the placeholder is shown,
        // 1 means the advice's stored cover was loaded, 2 means the user picked a new one. save
        // refuses tag 0 and uploads the cover only when the tag is not 1.
        this.avatar = view.findViewById(R.id.avatar); this.avatar.setTag(0);
        this.avatar_shadow = view.findViewById(R.id.avatar_shadow);
        this.name = view.findViewById(R.id.name);
        this.advice_description = view.findViewById(R.id.advice_description);
        this.price = view.findViewById(R.id.price);
        this.save_button = view.findViewById(R.id.save_button);
        this.change_avatar = view.findViewById(R.id.change_avatar);
        this.blure_background = view.findViewById(R.id.blure_background);
        this.blurView = view.findViewById(R.id.blurView);
        this.blure_background_container = view.findViewById(R.id.blure_background_container);
        this.scrollView = view.findViewById(R.id.scrollView);
        fs_switch = view.findViewById(R.id.fs_switch);
        remove_button = view.findViewById(R.id.remove_button);

        this.save_button.setOnClickListener(this::save);
        this.change_avatar.setOnClickListener(this::change_avatar);
        this.remove_button.setOnClickListener(this::remove);
        view.findViewById(R.id.info).setOnClickListener(this::info);

        // Keeps the ruble sign at the end of the price while it is being edited
        this.price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Detaching the watcher around setText keeps this handler from re-entering itself.
                // Removing every ruble sign here means a sign typed into the middle does not
                // survive.
                price.removeTextChangedListener(this);
                price.setText(price.getText().toString().replace("₽",""));
                price.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-appends a single sign once the digits are in place and puts the cursor just
                // before it. For example, typing 1 then 2 leaves "12₽" with the cursor at index 2
                // (length 3 minus 1). An empty field stays empty, which save rejects.
                if(!price.getText().toString().isEmpty()) {
                    price.removeTextChangedListener(this);
                    price.setText(String.format("%s₽", price.getText().toString()));
                    price.addTextChangedListener(this);
                    price.setSelection(price.getText().length() - 1);
                }
            }
        });

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Makes this fragment's toolbar the activity's action bar so the up arrow appears. Its
        // click goes through the activity's back handling.
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdviceCreateFragment.this.navigation_controller.onBackPressed();
            }
        });
        // Pushes the toolbar content below the top inset reported by Components.getTopInset.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller),0,0);

        // Blurs the content of blure_background_container, which in edit mode is the place image,
        // under a black overlay with alpha 210 of 255. Automatic blur updates are turned off.
        blurView.setupWith(blure_background_container)
                .setFrameClearDrawable(blure_background_container.getBackground())
                .setBlurAlgorithm(new RenderScriptBlur(requireContext()))
                .setBlurRadius(20f)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(210, 0,0,0))
                .setHasFixedTransformationMatrix(true);

        if(isEdit) {
            Glide.with(view).load(parent.place.getPlace().getImage()).priority(Priority.HIGH).into(blure_background);

            // The stored cover is fetched as a Bitmap so save can re-encode it. avatar_bitmap
            // stays null until this load completes, and save rejects the form until then.
            Glide.with(view).asBitmap().priority(Priority.HIGH).load(advice.getCover()).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    avatar_bitmap = resource;
                    Glide.with(view).load(resource).into(avatar);
                }
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
            // Marks the cover as the stored one, so an edit that keeps it does not upload it
            // again.
            this.avatar.setTag(1);

            this.name.setText(advice.getTitle());
            this.advice_description.setText(advice.getText());

            // Price falls back to "0₽" and is replaced by the stored price only when that is
            // non-empty and numeric. These setText calls also pass through the price watcher.
            this.price.setText("0₽");
            if(advice.getPrice() != null && !advice.getPrice().isEmpty() && Components.isNumber(advice.getPrice())) {
                this.price.setText(String.format("%s₽", advice.getPrice()));
            }
            // A null stored flag leaves the switch in its layout default.
            if(advice.getFacestat() != null) {
                fs_switch.setChecked(advice.getFacestat());
            }
        }
        else {
            // In create mode there is nothing to remove, so the button is hidden. As a result,
            // remove only runs when advice is set.
            remove_button.setVisibility(View.GONE);
            Glide.with(view).load(R.drawable.advice_placeholder).into(this.avatar);
        }

        return this.view;
    }

    private Bitmap avatar_bitmap = null;
    public void change_avatar(View view) {
        // Offers camera, gallery, paste and URL sources with a 4/3 crop. Only the cropped bitmap
        // is kept and shown.
        ImagePickerManager.getInstance().pickImage(new ArrayList<>(Arrays.asList("camera", "gallery", "paste", "url")), "4/3", new ImagePickerManager.OnImagePickedListener() {
            @Override
            public void onPicked(Bitmap original, Bitmap cropped) {
                avatar_bitmap = cropped;
                Glide.with(AdviceCreateFragment.this.view).load(avatar_bitmap).into(avatar);
                // Tag 2 makes save upload the new cover, in both modes.
                AdviceCreateFragment.this.avatar.setTag(2);
            }
            @Override
            public void onPickedReset() {}
        });
    }

    public void save(View view) {
        // Both checks are needed. Tag 0 catches the placeholder, and a null bitmap catches an
        // edit-mode cover whose load has not finished.
        if(((int) this.avatar.getTag()) == 0) {
            save_error(this.avatar,"Не заполнена обложка акции");
            return;
        }
        if(avatar_bitmap == null) {
            save_error(this.avatar,"Не заполнена обложка акции");
            return;
        }
        // The cover is encoded as JPEG at quality 100 before the text checks run, even when it
        // will not be uploaded.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        avatar_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] imageInByte = stream.toByteArray();

        if(this.name.getText().toString().isEmpty()) {
            save_error(this.name,"Не заполнено название акции");
            return;
        }
        if(this.advice_description.getText().toString().isEmpty()) {
            save_error(this.advice_description,"Не заполнено описание акции");
            return;
        }
        if(this.price.getText().toString().isEmpty()) {
            save_error(this.price,"Не заполнена стоимость акции");
            return;
        }

        // In edit mode only fields that differ from advice are added. If nothing differs, the
        // method returns without a request or progress overlay.
        MultipartBody.Builder formBody = new MultipartBody.Builder();
        formBody.setType(MultipartBody.FORM);
        if(this.isEdit) {
            boolean updated = false;
            if(((int) this.avatar.getTag()) != 1) {
                formBody.addFormDataPart("cover", "cover.jpg", RequestBody.create(imageInByte, MediaType.parse("image/jpg")));
                updated = true;
            }
            if(!this.name.getText().toString().equals(this.advice.getTitle())) {
                formBody.addFormDataPart("title", this.name.getText().toString());
                updated = true;
            }
            if(!this.advice_description.getText().toString().equals(this.advice.getText())) {
                formBody.addFormDataPart("text", this.advice_description.getText().toString());
                updated = true;
            }
            // When the stored flag is null, the switch value is always sent, so such an edit
            // always counts as updated and always makes a request.
            if(this.advice.getFacestat() != null) {
                if(fs_switch.isChecked() != this.advice.getFacestat()) {
                    formBody.addFormDataPart("facestat", String.valueOf(fs_switch.isChecked()));
                    updated = true;
                }
            }
            else {
                formBody.addFormDataPart("facestat", String.valueOf(fs_switch.isChecked()));
                updated = true;
            }
            // The comparison uses the price without the sign. For example, a stored "150" and a
            // field showing "150₽" match, so no price part is sent.
            String price = this.price.getText().toString().replace("₽","");
            if(!price.equals(this.advice.getPrice())) {
                formBody.addFormDataPart("price", price);
                updated = true;
            }
            if(!updated) return;
        }
        else {
            // In create mode the tag is never 1, so after the checks above the cover is always
            // added here.
            if(((int) this.avatar.getTag()) != 1) {
                formBody.addFormDataPart("cover", "cover.jpg", RequestBody.create(imageInByte, MediaType.parse("image/jpg")));
            }
            formBody.addFormDataPart("title", this.name.getText().toString());
            formBody.addFormDataPart("text", this.advice_description.getText().toString());
            formBody.addFormDataPart("facestat", String.valueOf(fs_switch.isChecked()));
            formBody.addFormDataPart("price", this.price.getText().toString().replace("₽",""));
        }
        // Token and place id are appended after the field parts in both modes. advice_id selects
        // the record to change and is left out when creating.
        formBody.addFormDataPart("token", AccountsManager.getToken());
        formBody.addFormDataPart("place_id", parent.place_id);
        if(this.isEdit) formBody.addFormDataPart("advice_id", this.advice.getId());

        // The user cannot cancel the overlay. It is dismissed on every error path below, or later
        // by update_place.
        hud = KProgressHUD.create(requireContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(.5f).show();

        String error_text = this.isEdit ? "Не удалось изменить информацию об акции" : "Не удалось создать акцию";
        Connection.Connection_Flags flag = this.isEdit ? Connection.Connection_Flags.EditAdvice : Connection.Connection_Flags.CreateAdvice;
        // Status 1 starts the place refresh. Any other status shows the server's "error" text when
        // it is present and non-empty. A missing status, an unparsable reply or a network failure
        // shows the generic error_text for the current mode.
        Connection.getInstance().makePostRequest(flag, formBody, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    JSONObject json = new JSONObject(new String(data));

                    if(json.has("status")) {
                        if (json.getInt("status") == 1) {
                            update_place();
                        }
                        else {
                            if(hud.isShowing()) hud.dismiss();
                            if(json.has("error")) {
                                if(!json.getString("error").isEmpty()) {
                                    Components.toast(navigation_controller, json.getString("error"),"error");
                                }
                                else {
                                    Components.toast(navigation_controller, error_text,"error");
                                }
                            }
                            else {
                                Components.toast(navigation_controller, error_text,"error");
                            }
                        }
                    }
                    else {
                        if(hud.isShowing()) hud.dismiss();
                        Components.toast(navigation_controller, error_text,"error");
                    }
                }
                catch (Exception e) {
                    if(hud.isShowing()) hud.dismiss();
                    Components.toast(navigation_controller, error_text,"error");
                }
            }
            @Override
            public void onFailure() {
                if(hud.isShowing()) hud.dismiss(); Components.toast(navigation_controller, error_text,"error");
            }
            @Override
            public void onProgress(double v) {}
        });

    }

    public void info(View view) {
        // Explains the facestat switch in a dialog and sends nothing.
        InfoAlertFragment alert = InfoAlertFragment.newInstance();
        alert.a_title = "\uD83E\uDD29";
        alert.a_text = "Если эта акция предусматривает специальные условия для пользователей FaceToPlace, то включите этот пункт.\nТакие акции будут продвигаться приложением активнее";
        alert.b_text = "Понятно";
        alert.show(navigation_controller.getSupportFragmentManager(), "fs_alert");
    }

    public void remove(View view) {
        // Removal sends a URL-encoded form with only the token, place id and advice id. Reply
        // handling mirrors save, including the refresh through update_place on status 1.
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("token", AccountsManager.getToken());
        formBody.add("place_id", parent.place_id);
        formBody.add("advice_id", this.advice.getId());

        hud = KProgressHUD.create(requireContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(.5f).show();
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.RemoveAdvice, formBody, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    JSONObject json = new JSONObject(new String(data));

                    if(json.has("status")) {
                        if (json.getInt("status") == 1) {
                            update_place();
                        }
                        else {
                            if(hud.isShowing()) hud.dismiss();
                            if(json.has("error")) {
                                if(!json.getString("error").isEmpty()) {
                                    Components.toast(navigation_controller, json.getString("error"),"error");
                                }
                                else {
                                    Components.toast(navigation_controller, "Не удалось удалить акциию.","error");
                                }
                            }
                            else {
                                Components.toast(navigation_controller, "Не удалось удалить акциию.","error");
                            }
                        }
                    }
                    else {
                        if(hud.isShowing()) hud.dismiss();
                        Components.toast(navigation_controller, "Не удалось удалить акциию.","error");
                    }
                }
                catch (Exception e) {
                    if(hud.isShowing()) hud.dismiss();
                    Components.toast(navigation_controller, "Не удалось удалить акциию.","error");
                }
            }
            @Override
            public void onFailure() {
                if(hud.isShowing()) hud.dismiss(); Components.toast(navigation_controller, "Не удалось удалить акциию.","error");
            }
            @Override
            public void onProgress(double v) {}
        });
    }

    /**
     * Posting the scroll lets it run after pending layout passes. getTop is measured within the
     * field's own parent, and that offset is the scroll target.
     */
    void save_error(View view, String error) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, view.getTop());
            }
        });
        Components.toast(navigation_controller, error, "warning");
    }

    @Override
    public void active(Boolean isOpenNow) {
        if(isOpenNow) {
            DelegateControllers.tabController.setHiddenBottomBar(true);
            navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        else {
            DelegateControllers.tabController.setHiddenBottomBar(false);
            navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Retries the place fetch for at most three requests. With the counter at 0 a request runs and
     * the counter becomes 1, and failures repeat this at 1 and 2. The fourth call finds 3, resets
     * the counter, closes the overlay and shows the error.
     */
    void update_place() {
        if(wait_update_counter == 3) {
            wait_update_counter = 0;
            if(hud.isShowing()) hud.dismiss();
            Components.toast(navigation_controller, "Не удалось обновить страницу","error"); return;
        }
        wait_update_counter++;
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("token", AccountsManager.getToken());
        formBody.add("place_id", parent.place_id);
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.GetPlace, formBody, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                GetPlace get_place;
                try {
                    JSONObject json = new JSONObject(new String(data));
                    Gson g = new Gson();
                    get_place = g.fromJson(String.valueOf(json), GetPlace.class);

                    // A missing or non-1 status counts as a failed attempt and recurses, as do an
                    // unparsable body and onFailure.
                    if (get_place.getStatus() == null) {
                        update_place();
                        return;
                    }
                    if (get_place.getStatus() != 1) {
                        update_place();
                        return;
                    }
                }
                catch (Exception e) {
                    update_place(); return;
                }
                // Resetting the counter here gives a later save or remove a fresh three-attempt
                // budget.
                wait_update_counter = 0;

                try {
                    // The raw response is stored in UrlCacher under "place" and the place id
                    // before parent.cache_load is called.
                    UrlCacher.getInstance().add(data,"place", parent.place_id);
                    if(hud.isShowing()) hud.dismiss();
                    parent.cache_load();

                    // Navigation back and the success toast are posted to the main looper, and any
                    // exception thrown there is ignored.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            navigation_controller.onBackPressed();
                            Components.toast(navigation_controller, "Готово");
                        }
                        catch (Exception ignored) { }
                    });
                }
                catch (Exception e) {
                    // If caching or the parent reload throws, the overlay is still closed, and the
                    // screen still navigates back with the same success toast.
                    if(hud.isShowing()) hud.dismiss();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            navigation_controller.onBackPressed();
                            Components.toast(navigation_controller, "Готово");
                        }
                        catch (Exception ignored) { }
                    });
                }
            }
            @Override
            public void onFailure() {
                update_place();
            }
            @Override
            public void onProgress(double v) {}
        });
    }
}
