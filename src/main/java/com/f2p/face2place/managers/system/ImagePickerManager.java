/*
 * Lets the user pick an image from the camera, the system photo picker, Unsplash, a clipboard URI
 * or a typed URL, optionally crops it in UCrop, and hands the original and cropped bitmaps to a
 * listener. pickImage stores one request's settings in fields of a shared singleton and shows an
 * action sheet. Each source ends in crop, which either calls the listener at once or starts the
 * editor. The results of the activity's launchers come back through onActivitySystemResult and
 * onActivityResult. handleRemote builds such a request from a server action, and
 * handleRemoteRequest posts the chosen image back as a form.
 */
package com.f2p.face2place.managers.system;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.handlers.jsonformats.GetAppAction;
import com.facebook.FacebookSdk;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.unsplash.pickerandroid.photopicker.data.UnsplashPhoto;
import com.unsplash.pickerandroid.photopicker.presentation.UnsplashPickerActivity;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import okhttp3.FormBody;

import org.json.JSONObject;

public class ImagePickerManager {
    /**
     * One shared instance holds the state of the current pick, so starting a new pick overwrites
     * the fields of any pick still waiting for a result.
     */
    private static ImagePickerManager instance;
    /**
     * Taken from App when pickImage runs and set to null again by clear().
     */
    public UniversalActivity activity;
    public Context context;
    /**
     * Source keys offered in the sheet: "camera", "gallery", "unsplash", "paste", "url" and
     * "reset".
     */
    ArrayList<String> items;
    /**
     * Ratio text of the form "width/height", for example "16/9", which crop parses.
     */
    String aspect_ratio;
    /**
     * isCircle and skipEditor are not reset by clear(); each call to the full pickImage overwrites
     * them.
     */
    Boolean isCircle = false, skipEditor = false;
    public OnImagePickedListener listener;
    /**
     * MediaStore entry the camera writes into. It survives clear() and is dropped only when a
     * capture is cancelled.
     */
    Uri cam_uri;
    /**
     * Full decoded image before cropping, given to the listener as the original.
     */
    public Bitmap bitmap_original;

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static ImagePickerManager getInstance() {
        if(instance == null) {
            instance = new ImagePickerManager();
        }
        return instance;
    }

    /**
     * Drops the request state so a finished or abandoned pick cannot reach a stale listener or
     * activity.
     */
    public void clear() {
        activity = null;
        context = null;
        items = null;
        aspect_ratio = null;
        listener = null;
        bitmap_original = null;
    }

    /**
     * Short form: empty title, default subtitle, a rectangular crop, and the editor shown.
     */
    public void pickImage(ArrayList<String> items, String aspect_ratio, OnImagePickedListener listener) {
        pickImage(null, null, items, aspect_ratio, false, false, listener);
    }

    public void pickImage(String title, String subTitle, ArrayList<String> items, String aspect_ratio, Boolean isCircle, Boolean skipEditor, OnImagePickedListener listener) {
        // Clears first so nothing from an earlier pick leaks into this one.
        clear();
        this.items = items;
        this.aspect_ratio = aspect_ratio;
        this.isCircle = isCircle;
        this.skipEditor = skipEditor;
        this.listener = listener;
        this.activity = App.getActivityUniversal();
        this.context = App.getContext();
        // With no current activity or context the state is cleared and no sheet appears.
        if(this.activity == null || this.context == null) {
            clear();
            return;
        }
        if(title == null) {
            title = "";
        }
        if(subTitle == null) {
            subTitle = "Выберите изображение";
        }
        AlertView alert = new AlertView(title, subTitle, AlertStyle.IOS);
        alert.setTheme(AlertTheme.DARK);
        // The sheet is shown only if at least one action was added. For example, items ["paste"]
        // with an empty clipboard show nothing, and the fields stay set.
        boolean showAlert = false;
        if(items.contains("camera")) {
            showAlert = true;
            alert.addAction(new AlertAction("Камера", AlertActionStyle.DEFAULT, action -> {
               openCamera();
            }));
        }
        if(items.contains("gallery")) {
            showAlert = true;
            alert.addAction(new AlertAction("Галерея", AlertActionStyle.DEFAULT, action -> {
                openGallery();
            }));
        }
        if(items.contains("unsplash")) {
            showAlert = true;
            alert.addAction(new AlertAction("Unsplash", AlertActionStyle.DEFAULT, action -> {
                openUnsplash();
            }));
        }
        // Paste is offered only when the first clip item has a URI whose path
        // Components.isImageFile accepts. Choosing it feeds that URI to onActivitySystemResult as
        // if a picker had returned it.
        if(items.contains("paste")) {
            ClipboardManager clipboard = (ClipboardManager)this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
                ClipData data = clipboard.getPrimaryClip();
                if (data.getItemAt(0) != null &&
                data.getItemAt(0).getUri() != null) {
                    if (Components.isImageFile(data.getItemAt(0).getUri().getPath())) {
                        showAlert = true;
                        alert.addAction(new AlertAction("Вставить изображение", AlertActionStyle.DEFAULT, action -> {
                            onActivitySystemResult(data.getItemAt(0).getUri());
                        }));
                    }
                }
            }
        }
        if(items.contains("url")) {
            showAlert = true;
            alert.addAction(new AlertAction("URL", AlertActionStyle.DEFAULT, action -> {
                url();
            }));
        }
        // Reset calls the listener passed in directly, skipping the editor, and does not clear the
        // state afterwards.
        if(items.contains("reset")) {
            showAlert = true;
            alert.addAction(new AlertAction("Сбросить обложку", AlertActionStyle.DEFAULT, action -> {
                listener.onPickedReset();
            }));
        }
        if(showAlert) {
            alert.show(activity);
        }
    }

    /**
     * The camera needs a target first: an empty MediaStore image entry is inserted and its URI is
     * passed as EXTRA_OUTPUT, so the full photo lands there. The same insert-and-launch steps
     * appear in all three granted branches, so any change must be made in each.
     */
    private void openCamera() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Picture");
            cam_uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cam_uri);
            activity.cameraResultLauncher.launch(cameraIntent);
        } else {
            // Without permission, RxPermissions asks for it. A refusal opens a dialog offering a
            // new request, the app settings page, or closing.
            RxPermissions rxPermissions = new RxPermissions(activity);
            rxPermissions.request(Manifest.permission.CAMERA).subscribe(granted -> {
                if (granted) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "Picture");
                    cam_uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cam_uri);
                    activity.cameraResultLauncher.launch(cameraIntent);
                } else {
                    AlertView alert = new AlertView("Доступ к камере", "Разрешите приложению доступ к камере", AlertStyle.DIALOG);
                    alert.setTheme(AlertTheme.DARK);
                    // The dialog cannot be dismissed by tapping outside, so one of the three
                    // actions has to be chosen.
                    alert.setCancelable(false);
                    alert.addAction(new AlertAction("Запросить", AlertActionStyle.DEFAULT, action -> {
                        RxPermissions rxPermissions2 = new RxPermissions(activity);
                        rxPermissions2.request(Manifest.permission.CAMERA).subscribe(granted2 -> {
                            if (granted2) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, "Picture");
                                cam_uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cam_uri);
                                activity.cameraResultLauncher.launch(cameraIntent);
                            }
                        });
                    }));
                    // Opens this app's system settings page. Nothing observes its return, so after
                    // granting access the user has to choose the camera again.
                    alert.addAction(new AlertAction("Перейти в настройки", AlertActionStyle.DEFAULT, action -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }));
                    alert.addAction(new AlertAction("Закрыть", AlertActionStyle.DEFAULT, action -> {

                    }));
                    alert.show(activity);
                }
            });
        }
    }

    /**
     * The system photo picker is limited to images. Its launcher yields one content URI, or null
     * when the user backs out, which is the input onActivitySystemResult expects.
     */
    private void openGallery() {
        activity.systemGalleryResultLauncher.launch(new PickVisualMediaRequest.Builder().
        setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
    }

    /**
     * The Unsplash picker's result is read in onActivityResult under the "unsplash" key from its
     * EXTRA_PHOTOS list.
     */
    private void openUnsplash() {
        Intent intent = new Intent(activity, UnsplashPickerActivity.class);
        activity.unsplashResultLauncher.launch(intent);
    }

    private void url() {
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ActivityInput activityInput = ActivityInput.newInstance();
        activityInput.title = "URL";
        activityInput.text = "Укажите URL изображения";
        // The dialog is prefilled only when the clipboard text passes both Components.isValidURL
        // and Components.isImageURL. Other text is left out.
        if (clipboard.hasPrimaryClip()) {
            ClipData data = clipboard.getPrimaryClip();
            if (data.getItemAt(0) != null &&
            data.getItemAt(0).getText() != null) {
                if (Components.isValidURL(String.valueOf(data.getItemAt(0).getText()))) {
                    if (Components.isImageURL(String.valueOf(data.getItemAt(0).getText()))) {
                        activityInput.pasted_text = String.valueOf(data.getItemAt(0).getText());
                    }
                }
            }
        }
        activityInput.doneClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = activityInput.input.getText().toString();
                // An empty or malformed URL shows an alert and keeps the input dialog open for
                // correction.
                if (url.isEmpty()) {
                    Components.alert((AppCompatActivity) v.getContext(), "", "URL не заполнен");
                    return;
                }
                if (!Components.isValidURL(url)) {
                    Components.alert((AppCompatActivity) v.getContext(), "", "URL заполнен не правильно");
                    return;
                }
                // A non-cancellable spinner covers the download. Both Glide callbacks dismiss it.
                KProgressHUD progressHUD = KProgressHUD.create(v.getContext())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setBackgroundColor(Color.parseColor("#2B2A2A"))
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(.5f)
                        .show();
                // Glide downloads the URL to a cached file, which is kept as the original, and
                // that file's URI is sent to crop.
                Glide
                .with(v)
                .asFile()
                .load(url)
                .addListener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        progressHUD.dismiss();
                        Components.alert((AppCompatActivity) v.getContext(), "", "Не удалось загрузить изображение");
                        // Returning false leaves the failure to Glide's normal handling. With
                        // preload there is no view to update.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        progressHUD.dismiss();
                        // The input dialog closes only after a successful download, so a failed
                        // URL can be edited and tried again.
                        activityInput.dismiss();
                        bitmap_original = BitmapFactory.decodeFile(resource.getPath());
                        crop(Uri.fromFile(resource));
                        return false;
                    }
                })
                .preload();
            }
        };
        activityInput.exitClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityInput.dismiss();
            }
        };
        activityInput.show(activity.getSupportFragmentManager(), "input");
    }

    /**
     * With skipEditor the uri is not used. The listener receives bitmap_original, which each pick
     * sets before crop, and edited is null. No clear() follows in that case.
     */
    public void crop(Uri uri) {
        if(skipEditor) {
            listener.onPicked(bitmap_original, null);
        } else {
            // Each crop writes to a new random .jpeg in the app cache, so results never overwrite
            // each other.
            UCrop ucrop = UCrop.of(uri, Uri.fromFile(new File(context.getCacheDir().getPath(), UUID.randomUUID().toString() + ".jpeg")));
            UCrop.Options options = new UCrop.Options();
            // "1/1" gives a square. "16/9" parses to x=16, y=9 and sets that ratio. Text with no
            // slash, such as "4", keeps the source ratio. Text like "a/b" leaves both numbers at 0
            // and also falls back to the source ratio.
            if(aspect_ratio != null) {
                if(aspect_ratio.equals("1/1")) {
                    options.withAspectRatio(1, 1);
                } else {
                    String[] parts = aspect_ratio.split("/");
                    if(parts.length < 2) {
                        options.useSourceImageAspectRatio();
                    } else {
                        int x = 0, y = 0;
                        try {
                            x = Integer.parseInt(parts[0]);
                            y = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException e) {

                        }
                        if(x == 0 && y == 0) {
                            options.useSourceImageAspectRatio();
                        } else {
                            options.withAspectRatio(x, y);
                        }
                    }
                }
            } else {
                options.useSourceImageAspectRatio();
            }
            // The circular style only changes the dimmed overlay drawn over the crop area.
            if(isCircle)
                options.setCircleDimmedLayer(true);
            options.setDimmedLayerColor(Color.parseColor("#181818"));
            options.setCropGridColor(Color.WHITE);
            options.setToolbarColor(Color.parseColor("#181818"));
            options.setStatusBarColor(Color.parseColor("#181818"));
            options.setToolbarWidgetColor(Color.WHITE);
            options.setRootViewBackgroundColor(Color.parseColor("#181818"));
            options.setActiveControlsWidgetColor(Color.parseColor("#909090"));
            ucrop.withOptions(options);
            // The editor's result returns through cropResultLauncher and is handled under the
            // "crop" key in onActivityResult.
            ucrop.start(activity, activity.cropResultLauncher);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 into a random file in the Facebook SDK cache
     * directory and returns its file URI. Any exception returns null instead.
     */
    public Uri getUriFromBitmap(Context inContext, Bitmap inImage) {
        Uri uri = null;
        try {
            File f = new File(FacebookSdk.getCacheDir(), UUID.randomUUID().toString() + ".jpeg");
            FileOutputStream fo = new FileOutputStream(f);
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, fo);
            fo.flush();
            fo.close();
            String path = f.getAbsolutePath();
            uri = Uri.fromFile(new File(path));
        } catch (Exception e) {}
        return uri;
    }

    /**
     * Also reads a pasted URI. A null uri means nothing was picked. The state is kept, so a later
     * result can still reach the listener.
     */
    public void onActivitySystemResult(Uri uri) {
        if(uri != null) {
            // The picker hands back a content URI, which only the content resolver can read.
            try {
                // If the stream cannot be opened, bitmap_original keeps whatever it held, and crop
                // still runs on the URI.
                bitmap_original = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
            } catch (FileNotFoundException ignored) {}
            crop(uri);
        }
    }

    public void onActivityResult(ActivityResult result, String requestKey) {
        // requestKey chooses the branch. Unknown keys fall through and change nothing.
        switch (requestKey) {
            // A missing cam_uri stops it; a cancelled capture removes the inserted entry.
            case "camera": {
                if(cam_uri != null) {
                    if(result.getResultCode() != Activity.RESULT_OK) {
                        context.getContentResolver().delete(cam_uri, null, null);
                        cam_uri = null;
                        // Clearing after a cancelled capture means the next pick starts with no
                        // leftover listener.
                        clear();
                        break;
                    }
                    try {
                        // Reads back the photo the camera wrote into the inserted entry.
                        bitmap_original = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(cam_uri));
                    } catch (FileNotFoundException ignored) {}
                    crop(cam_uri);
                }
                break;
            }
            case "unsplash": {
                // No result data, as after leaving the picker, shows an error toast and ends the
                // pick.
                if(result.getData() == null) {
                    Components.toast(activity, "Не удалось получить изображение", "error");
                    clear();
                } else {
                    // Only the first chosen photo is used. Glide loads its regular-size URL as a
                    // bitmap, and getUriFromBitmap saves it to a file so UCrop receives a file
                    // URI.
                    ArrayList<UnsplashPhoto> photos = result.getData().getParcelableArrayListExtra("EXTRA_PHOTOS");
                    Glide
                    .with(activity)
                    .asBitmap()
                    .load(photos.get(0).getUrls().getRegular())
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            bitmap_original = resource;
                            crop(getUriFromBitmap(context, resource));
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
                }
                break;
            }
            case "crop": {
                // No data means the editor closed without a result. The pick ends silently.
                if(result.getData() == null) {
                    clear();
                } else {
                    // UCrop.getOutput reads back the output file URI that crop gave the editor.
                    Uri resultUri = UCrop.getOutput(result.getData());
                    if(resultUri == null) {
                        Components.toast(activity, "Не удалось получить изображение", "error");
                        clear();
                    } else {
                        Bitmap resultBitmap = BitmapFactory.decodeFile(new File(resultUri.getPath()).getAbsolutePath());
                        // The listener runs before clear(), so code it calls, such as
                        // handleRemoteRequest, can still use this manager's activity.
                        listener.onPicked(bitmap_original, resultBitmap);
                        clear();
                    }
                }
                break;
            }
        }
    }

    public void handleRemote(GetAppAction action) {
        // Returns silently unless the picker, its params and its upload URL are all present and
        // non-empty.
        if(action.getPicker() == null) return;
        if(action.getPicker().getParams() == null) return;
        if(action.getPicker().getUploadUrl() == null) return;
        if(action.getPicker().getParams().isEmpty()) return;
        if(action.getPicker().getUploadUrl().isEmpty()) return;

        boolean isNeedOriginal = false;
        boolean isNeedEdited = false;
        if(action.getPicker().getUploadOriginalName() != null && !action.getPicker().getUploadOriginalName().isEmpty()) {
            isNeedOriginal = true;
        }
        if(action.getPicker().getUploadEditedName() != null && !action.getPicker().getUploadEditedName().isEmpty()) {
            isNeedEdited = true;
        }
        // The picker is shown only when the server wants an original, an edited image, or offers
        // reset. For example, params ["gallery"] with neither upload name set and no "reset" show
        // nothing.
        if(isNeedOriginal || isNeedEdited || action.getPicker().getParams().contains("reset")) {

            // The flags are reassigned above, so the anonymous listener needs these unchanging
            // copies to capture them.
            Boolean finalIsNeedOriginal = isNeedOriginal;
            Boolean finalIsNeedEdited = isNeedEdited;
            // The editor is only needed when an edited image has to be uploaded
            getInstance().pickImage(action.getPicker().getTitle(),
                                    action.getPicker().getSubTitle(),
                                    action.getPicker().getParams(),
                                    action.getPicker().getAspectRatio(),
                                    action.getPicker().getCircleStyle() != null && action.getPicker().getCircleStyle(),
                                    !isNeedEdited, new OnImagePickedListener() {
                @Override
                public void onPicked(Bitmap original, Bitmap edited) {
                    // A picked image goes up with reset false, along with both bitmaps and the
                    // flags.
                    handleRemoteRequest(action,
                                        false,
                                        original,
                                        edited,
                                        finalIsNeedOriginal,
                                        finalIsNeedEdited);
                }

                @Override
                public void onPickedReset() {
                    // A reset sends no bitmaps, only the reset flag and any extra params.
                    handleRemoteRequest(action,
                                        true,
                                        null,
                                        null,
                                        finalIsNeedOriginal,
                                        finalIsNeedEdited);
                }
            });
        }
    }

    public void handleRemoteRequest(GetAppAction action, Boolean reset, Bitmap original, Bitmap edited, Boolean finalIsNeedOriginal, Boolean finalIsNeedEdited) {
        FormBody.Builder builder = new FormBody.Builder();
        // Upload params are a JSON object string, and each key becomes a form field. For example,
        // {"id":5,"type":"cover"} adds id=5 and type=cover. Malformed JSON adds nothing, and a key
        // that fails is skipped.
        if(action.getPicker().getUploadParams() != null &&
        !action.getPicker().getUploadParams().isEmpty()) {
            try {
                JSONObject data = new JSONObject(action.getPicker().getUploadParams());
                Iterator<String> keys = data.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    try {
                        builder.add(key, String.valueOf(data.get(key)));
                    } catch (Exception e) {}
                }
            } catch (Exception e) {}
        }
        if(reset) {
            // A reset adds reset=true and never attaches an image.
            builder.add("reset", String.valueOf(true));
        } else {
            // Each bitmap is compressed to JPEG at quality 100 and Base64-encoded with DEFAULT
            // flags, which insert line breaks, under the field name the server gave.
            if(original != null) {
                if(finalIsNeedOriginal) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    original.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    builder.add(action.getPicker().getUploadOriginalName(), Base64.encodeToString(byteArray, Base64.DEFAULT));
                }
                // edited is present here because handleRemote passes !isNeedEdited as skipEditor,
                // so wanting an edited image forces the editor to run.
                if (finalIsNeedEdited) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    edited.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    builder.add(action.getPicker().getUploadEditedName(), Base64.encodeToString(byteArray, Base64.DEFAULT));
                }
                // With neither name set, the original is still sent under the fixed field
                // default_original.
                if (!finalIsNeedOriginal && !finalIsNeedEdited) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    original.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    builder.add("default_original", Base64.encodeToString(byteArray, Base64.DEFAULT));
                }
            }
        }
        // The spinner attaches to this.activity, which is still set because the listener is called
        // before clear().
        KProgressHUD progressHUD = KProgressHUD.create(this.activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(Color.parseColor("#2B2A2A"))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(.5f)
                .show();
        // Posts the form to the server's upload URL. The response body is ignored, and success and
        // failure both just dismiss the spinner.
        Connection.getInstance().makePostRequest(
        action.getPicker().getUploadUrl(),
        builder,
                new ConnectionListener() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if(progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if(progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                    }

                    @Override
                    public void onProgress(double progress) {

                    }
                });
    }

    /**
     * edited is null whenever the editor was skipped.
     */
    public interface OnImagePickedListener {
        /**
         * original is null when the chosen source could not be decoded.
         */
        void onPicked(Bitmap original, Bitmap edited);

        /**
         * Called only from the sheet's reset action, with no image involved.
         */
        void onPickedReset();
    }

}
