/*
 * Runs a form screen that creates a new place or edits an existing one, collecting a cover image,
 * a name and a description. onCreateView wires the widgets and, when isEdit is true, fills them
 * from parent.place. The avatar view's integer tag records the cover state, and save reads that
 * tag to decide what to check and what to send. save posts a multipart form to the EditPlace
 * request; on success a create closes the screen, while an edit calls update_place, which fetches
 * the place again, caches the response and asks the parent to reload. isEdit and parent must be
 * set before the view is created.
 */
package com.f2p.face2place.controllers.places;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.controllers.other.EditTextFragment;
import com.f2p.face2place.controllers.webviews.WebViewPlaceMetadataFragment;
import com.f2p.face2place.handlers.jsonformats.GetPlace;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.ImagePickerManager;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * The fields hold views plus the state shared by the touch handler, the image picker, save and
 * update_place. avatar_bitmap is the bitmap that save compresses, and hud is kept in a field so
 * every network callback can dismiss the same progress dialog.
 */
public class PlaceCreateFragment extends UniversalFragment {

    private EditText name;
    private TextView place_description;
    private View view;
    private Button save_button, change_avatar;
    private TextView last_edit;
    private ScrollView scrollView;
    private RelativeLayout blure_background_container;
    private BlurView blurView;
    private ImageView avatar, avatar_shadow, blure_background;
    private LinearLayout metadata_layout;
    /**
     * Read in onCreateView when isEdit is true, and in save in both modes, because place_id always
     * comes from it.
     */
    public PlaceInfoFragment parent;
    /**
     * Counts reload attempts in update_place; it goes back to 0 after a successful reload or after
     * giving up at 3.
     */
    int wait_update_counter = 0;
    KProgressHUD hud = null;
    private Bitmap avatar_bitmap = null;
    /**
     * Controls prefilling, the button label, and whether save sends only the fields that changed.
     */
    public Boolean isEdit = false;
    /**
     * Holds the description exactly as the editor returned it; in new_text_editor mode the
     * TextView shows rendered HTML while this keeps the markup, so save compares and sends this
     * string rather than the displayed text.
     */
    public String editor_result = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_place_create, null);

        avatar = (ImageView) view.findViewById(R.id.avatar);
        // Cover state tag: 0 - none, 1 - current cover, 2 - newly picked, 3 - reset
        avatar.setTag(0);

        avatar_shadow = (ImageView) view.findViewById(R.id.avatar_shadow);
        blure_background = view.findViewById(R.id.blure_background);

        name = (EditText) view.findViewById(R.id.name);

        place_description = (TextView) view.findViewById(R.id.place_description);
        place_description.setMovementMethod(new ScrollingMovementMethod());
        // A one-element array so the anonymous listener can write to it; it stores the scroll
        // offset seen at ACTION_DOWN so ACTION_UP can tell a tap from a scroll.
        final float[] scrollY = {0f};
        place_description.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops the outer ScrollView from taking the gesture, so the description
                        // can scroll inside its own bounds.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        scrollY[0] = place_description.getScrollY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Handing interception back on release lets the outer ScrollView handle
                        // later gestures.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        // Open the editor only on a tap, not after scrolling
                        if (scrollY[0] == place_description.getScrollY()) {
                            EditTextFragment editTextFragment = EditTextFragment.newInstance();
                            editTextFragment.title = "Описание";
                            editTextFragment.placeholder = "Введите описание...";
                            // The editor starts from the raw stored text, not from the rendered
                            // TextView content.
                            editTextFragment.text = editor_result;
                            editTextFragment.exitClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Stored before display, so save sends exactly what the editor
                                    // produced.
                                    editor_result = editTextFragment.getResult();

                                    if (DebugOptionsManager.contains("new_text_editor")) {
                                        Spanned t = HtmlCompat.fromHtml(editor_result, HtmlCompat.FROM_HTML_MODE_LEGACY);
                                        SpannableStringBuilder s = new SpannableStringBuilder(t);
                                        place_description.setText(s);
                                    } else {
                                        place_description.setText(editor_result);
                                    }

                                    // Any exception from dismiss is swallowed, so the text update
                                    // above stays in place.
                                    try {
                                        editTextFragment.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            };
                            editTextFragment.show(navigation_controller.getSupportFragmentManager(), "edit_text");
                        }
                        break;
                }
                // Returning false leaves the event to the TextView, so its ScrollingMovementMethod
                // still scrolls.
                return false;
            }
        });


        save_button = (Button) view.findViewById(R.id.save_button);
        change_avatar = view.findViewById(R.id.change_avatar);

        last_edit = (TextView) view.findViewById(R.id.last_edit);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        blure_background_container = view.findViewById(R.id.blure_background_container);
        blurView = view.findViewById(R.id.blurView);

        metadata_layout = view.findViewById(R.id.metadata_layout);
        // Opens the metadata link from parent.place in a pushed web view, using the link as the
        // title argument as well.
        metadata_layout.setOnClickListener(v -> {
            WebViewPlaceMetadataFragment webViewPlaceMetadataFragment = new WebViewPlaceMetadataFragment();
            webViewPlaceMetadataFragment.link = parent.place.getPlace().getInternalData().getMetaLink();
            navigation_controller.push(webViewPlaceMetadataFragment, parent.place.getPlace().getInternalData().getMetaLink());
        });

        save_button.setOnClickListener(this::save);

        change_avatar.setOnClickListener(this::change_avatar);

        Toolbar toolbar = (Toolbar) this.view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);
        navigation_controller.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        navigation_controller.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigation_controller.onBackPressed();
            }
        });
        // Pads the toolbar's top by the inset from Components.getTopInset so its content sits
        // below that inset.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);


        float radius = 20f;
        Drawable windowBackground = blure_background_container.getBackground();
        // Auto-update is off, so the blur is not redrawn every frame; the overlay is black at
        // alpha 210 out of 255, which darkens the blurred cover.
        blurView.setupWith(blure_background_container)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new RenderScriptBlur(requireContext()))
                .setBlurRadius(radius)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(210, 0, 0, 0))
                .setHasFixedTransformationMatrix(true);


        if (isEdit) {
            // A cover that points at the placeholder image counts as no cover: the tag stays 0 and
            // save will ask for a new one.
            if (!parent.place.getPlace().getImage().contains("place_placeholder_dark.png")) {
                avatar_shadow.setVisibility(View.VISIBLE);
                // The cover is loaded as a Bitmap first so save can compress it again even when it
                // is unchanged; the same bitmap feeds both the avatar and the blurred background.
                Glide.with(view)
                        .asBitmap()
                        .priority(Priority.HIGH)
                        .load(parent.place.getPlace().getImage())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                avatar_bitmap = resource;

                                Glide.with(view)
                                        .load(resource)
                                        .into(avatar);

                                Glide.with(view)
                                        .load(resource)
                                        .into(blure_background);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
                // The tag becomes 1 as soon as the request starts; if save runs before
                // onResourceReady, avatar_bitmap is still null and save reports the cover as
                // missing.
                avatar.setTag(1);
            }

            name.setText(parent.place.getPlace().getName());

            // Seeding editor_result from the server means an untouched description compares equal
            // in save and is not sent again.
            editor_result = parent.place.getPlace().getDescription();
            if (DebugOptionsManager.contains("new_text_editor")) {
                Spanned t = HtmlCompat.fromHtml(editor_result, HtmlCompat.FROM_HTML_MODE_LEGACY);
                SpannableStringBuilder s = new SpannableStringBuilder(t);
                place_description.setText(s);
            } else {
                place_description.setText(editor_result);
            }

            last_edit.setText("");
            // Shows how long ago the place was last edited, as given by getTimeAgo.
            last_edit.setText(String.format("Изменения сохранены %s", parent.place.getPlace().getInternalData().getLastPlaceEdit().getTimeAgo()));

            save_button.setText("Сохранить");
        } else {
            last_edit.setText("Как будете готовы, нажмите кнопку");
            save_button.setText("Создать");
        }

        return view;
    }

    public void change_avatar(View v) {
        // The picker offers camera, gallery, paste, url and reset as sources, and the string "4/3"
        // is passed on with them.
        ImagePickerManager.getInstance().pickImage(new ArrayList<>(Arrays.asList("camera", "gallery", "paste", "url", "reset")), "4/3", new ImagePickerManager.OnImagePickedListener() {
            @Override
            public void onPicked(Bitmap imageBitmap, Bitmap originBitmap) {
                // The origin bitmap is the one kept and later uploaded; imageBitmap is not used
                // here.
                avatar_bitmap = originBitmap;
                Glide.with(view)
                        .load(avatar_bitmap)
                        .into(avatar);

                Glide.with(view)
                        .load(avatar_bitmap)
                        .into(blure_background);

                avatar_shadow.setVisibility(View.VISIBLE);
                // Tag 2 marks a newly picked cover, which save uploads in both modes.
                avatar.setTag(2);
            }

            @Override
            public void onPickedReset() {
                // Reset saves at once through save with tag 3, which skips compression and, in
                // edit mode, sends cover=reset.
                avatar.setTag(3);
                PlaceCreateFragment.this.save(v);
            }
        });
    }

    @Override
    public void active(Boolean active) {
        // While active, the bottom bar is hidden and the window pans for the keyboard; both are
        // restored when the fragment becomes inactive.
        if (active) {
            DelegateControllers.tabController.setHiddenBottomBar(true);
            navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // Tag 1 is only set in edit mode, so in create mode the blurred background is set to
            // the placeholder image each time the screen becomes active.
            if (!isEdit && (int) avatar.getTag() != 1) {
                Glide.with(view)
                        .load("https://app.example/img/place_placeholder_dark.png")
                        .into(blure_background);
            }
        } else {
            DelegateControllers.tabController.setHiddenBottomBar(false);
            navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Checks run in order (cover, then name), and the first failure scrolls to that field and
     * stops. For example, tag 2 with a bitmap and an empty name still compresses the image, then
     * stops with the name warning.
     */
    public void save(View view) {
        byte[] avatar_data = null;
        // Tag 0 means no cover has been chosen or loaded.
        if ((int) avatar.getTag() == 0) {
            save_error(avatar, "Не заполнена обложка места");
            return;
        }

        // Tags 1 and 2 need a bitmap; tag 3 is allowed without one because nothing is uploaded.
        if (avatar_bitmap == null && (int) avatar.getTag() != 3) {
            save_error(avatar, "Не заполнена обложка места");
            return;
        }

        if ((int) avatar.getTag() != 3) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 100 for tags 1 and 2, including an unchanged tag-1 cover in edit
            // mode that is never sent.
            avatar_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            avatar_data = baos.toByteArray();
        }

        if (name.getText().toString().isEmpty()) {
            save_error(name, "Не заполнено название места");
            return;
        }

        boolean is_send = false;
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        // In edit mode only changed fields are added, and is_send records whether at least one
        // was.
        if (isEdit) {
            if ((int) avatar.getTag() == 3) {
                is_send = true;
                multipartBuilder.addFormDataPart("cover", "reset");
            }

            // Tag 1 means the current cover is unchanged and is skipped; tag 3 leaves avatar_data
            // null, so only the reset part above is sent.
            if ((int) avatar.getTag() != 1 && avatar_data != null) {
                is_send = true;
                multipartBuilder.addFormDataPart("cover", "cover.jpg", RequestBody.create(avatar_data, MediaType.parse("image/jpg")));
            }

            // For example, with the name unchanged and the description edited, the form carries
            // only description plus token and place_id.
            if (!name.getText().toString().equals(parent.place.getPlace().getName())) {
                is_send = true;
                multipartBuilder.addFormDataPart("name", name.getText().toString());
            }

            if (!editor_result.equals(parent.place.getPlace().getDescription())) {
                is_send = true;
                multipartBuilder.addFormDataPart("description", editor_result);
            }

            // Nothing changed, nothing to send
            if (!is_send) {
                // Returns with no progress dialog, request or toast.
                return;
            }
        } else {
            // A create uploads the cover only for a picked image (tag 2), and always sends name
            // and description, even when the description is empty.
            if ((int) avatar.getTag() != 1 && avatar_data != null) {
                multipartBuilder.addFormDataPart("cover", "cover.jpg", RequestBody.create(avatar_data, MediaType.parse("image/jpg")));
            }

            multipartBuilder.addFormDataPart("name", name.getText().toString());
            multipartBuilder.addFormDataPart("description", editor_result);
        }

        // Both modes send token and place_id to the same EditPlace request.
        multipartBuilder.addFormDataPart("token", AccountsManager.getToken());
        multipartBuilder.addFormDataPart("place_id", parent.place_id);

        // The dialog cannot be cancelled, so it stays up until one of the callbacks below
        // dismisses it.
        hud = KProgressHUD.create(requireContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(Color.parseColor("#2B2A2A"))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        String error_text = "Не удалось создать место.";
        if (isEdit) {
            error_text = "Не удалось изменить информацию о месте.";
        }
        // Copied to an effectively final variable so the anonymous listener can read it.
        String finalError_text = error_text;
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.EditPlace, multipartBuilder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // A response that fails to parse, or that has no status field, ends in the
                    // generic error for the current mode.
                    JSONObject jsonObject = new JSONObject(new String(data));
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") == 1) {
                            // An edit triggers the reload, and a create dismisses the HUD and
                            // closes the screen. On any other outcome the HUD is dismissed and an
                            // error is shown.
                            if (isEdit) {
                                update_place();
                            } else {
                                if (hud.isShowing())
                                    hud.dismiss();
                                close_with_toast();
                            }
                        } else {
                            if (hud.isShowing())
                                hud.dismiss();
                            // The server's error text is preferred when it is present and not
                            // empty.
                            if (jsonObject.has("error")) {
                                if (!jsonObject.getString("error").isEmpty()) {
                                    Components.toast(navigation_controller, jsonObject.getString("error"), "error");
                                } else {
                                    Components.toast(navigation_controller, finalError_text, "error");
                                }
                            } else {
                                Components.toast(navigation_controller, finalError_text, "error");
                            }
                        }
                    } else {
                        if (hud.isShowing())
                            hud.dismiss();
                        Components.toast(navigation_controller, finalError_text, "error");
                    }
                } catch (Exception e) {
                    if (hud.isShowing())
                        hud.dismiss();
                    Components.toast(navigation_controller, finalError_text, "error");
                }
            }

            @Override
            public void onFailure() {
                if (hud.isShowing())
                    hud.dismiss();
                Components.toast(navigation_controller, finalError_text, "error");
            }

            @Override
            public void onProgress(double progress) {
            }
        });
    }

    /**
     * Posting the scroll lets it run after pending layout; view.getTop() is the offset within the
     * view's direct parent.
     */
    void save_error(View view, String msg) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, view.getTop());
            }
        });

        Components.toast(navigation_controller, msg, "warning");
    }

    /**
     * Goes back and says "Готово". Posted to the main looper so navigation and the toast run on
     * the UI thread whichever thread delivered the response.
     */
    private void close_with_toast() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                navigation_controller.onBackPressed();
                Components.toast(navigation_controller, "Готово");
            } catch (Exception ex) {
            }
        });
    }

    // Reloads the place after editing, retrying up to 3 times
    void update_place() {

        // The counter is checked before each attempt: calls one to three raise it from 1 to 3 and
        // send requests, and a fourth call sees 3, resets it and gives up, so at most three
        // fetches are made.
        if (wait_update_counter == 3) {
            wait_update_counter = 0;
            if (hud.isShowing())
                hud.dismiss();
            Components.toast(navigation_controller, "Не удалось обновить страницу", "error");
            return;
        }

        wait_update_counter++;

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("token", AccountsManager.getToken());
        formBuilder.add("place_id", parent.place_id);
        // The reload sends the same token and place_id as a plain form to the GetPlace request.
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.GetPlace, formBuilder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    Gson gson = new Gson();
                    JSONObject dataJsonObject = new JSONObject(new String(data));
                    GetPlace getPlace = gson.fromJson(String.valueOf(dataJsonObject), GetPlace.class);
                    // A null status, any status other than 1, or a parse error each counts as a
                    // failed attempt and retries at once.
                    if (getPlace.getStatus() == null) {
                        PlaceCreateFragment.this.update_place();
                        return;
                    }
                    if (getPlace.getStatus() != 1) {
                        PlaceCreateFragment.this.update_place();
                        return;
                    }
                } catch (Exception e) {
                    PlaceCreateFragment.this.update_place();
                    return;
                }

                // Reset on success so the next edit starts with a full set of attempts.
                wait_update_counter = 0;

                try {
                    // The raw response is added to UrlCacher under "place" and place_id before
                    // parent.cache_load is called, so the reload runs after the new data is
                    // stored.
                    UrlCacher.getInstance().add(data, "place", parent.place_id);

                    if (hud.isShowing())
                        hud.dismiss();

                    parent.cache_load();

                    close_with_toast();
                } catch (Exception e) {
                    if (hud.isShowing())
                        hud.dismiss();

                    close_with_toast();
                }
            }

            @Override
            public void onFailure() {
                // A network failure also counts as an attempt and retries at once, with no delay.
                PlaceCreateFragment.this.update_place();
            }

            @Override
            public void onProgress(double progress) {

            }
        });
    }
}
