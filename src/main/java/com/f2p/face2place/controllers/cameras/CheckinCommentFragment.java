/*
 * Lets the user finish a captured check-in and queues it for upload. The captured media is read
 * from CheckinManager's static fields and previewed: a muted looping video, or the bitmap. Nearby
 * places are looked up for the location the photo screen passed in, and every switch or segment
 * change is written straight back to AppConfigManager's check-in settings. send() copies the form
 * values and statics on the main thread, writes the media into a fresh cache directory on a worker
 * thread, then returns to the main thread to call CheckinManager.prepare, clear the statics and
 * close the activity. While the fragment exists it is registered in DelegateControllers, and place
 * choices come back through didSelectePlace, the CheckinPlacesManager listener and onResult.
 */
package com.f2p.face2place.controllers.cameras;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.jsonformats.GetCheckinPlace;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.checkin.CheckinManager;
import com.f2p.face2place.managers.checkin.CheckinPlacesManager;
import com.f2p.face2place.managers.checkin.CheckinStorageManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.CacheManager;
import com.suke.widget.SwitchButton;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Second step of a check-in: shows the media from CheckinManager's statics, lets the user pick the
 * place, write a note and set privacy, comments, download protection, gallery saving and a
 * destruction timer, then queues the check-in with CheckinManager.prepare and closes the activity.
 */
public class CheckinCommentFragment extends UniversalFragment {

    /**
     * Request code that onResult matches to pick out the place chooser's result among the results
     * ActivityCheckinController forwards.
     */
    static final int REQUEST_PLACE = 701;
    /**
     * Destruction timer lengths in seconds, with the same index as TIMER_NAMES. Entry 0 is null
     * for no timer, and the selected entry goes unchanged into CheckinSetting.
     */
    static final Long[] TIMER_VALUES = {null, 3600L, 86400L, 604800L};
    /**
     * Labels for timer_value. This array must stay the same length as TIMER_VALUES, because one
     * index selects from both.
     */
    static final String[] TIMER_NAMES = {"Никогда", "Через 1 час", "Через 24 часа", "Через 7 дней"};

    /**
     * Set by CheckinPhotoFragment before the push and may be null. loadPlaces and send then try
     * LocationManager's current location.
     */
    public Location location;
    /**
     * Passed through unchanged to CheckinManager.prepare.
     */
    public String orientation;

    /**
     * Candidate places for the chooser, filled from the server lookup and from places picked in
     * the web view. Only didSelectePlace checks for duplicate ids.
     */
    private final ArrayList<GetCheckinPlace.GetCheckinPlaceList> places = new ArrayList<>();
    private GetCheckinPlace.GetCheckinPlaceList place;
    /**
     * isPlaceLoading blocks selectPlace until the lookup ends or is skipped. isSending stops a
     * second tap from starting another save while the worker thread runs.
     */
    private boolean isPlaceLoading = true, isSending = false;
    /**
     * privacy is 1-based and matches the position of a privacy_segment child. timer is an index
     * into TIMER_VALUES and TIMER_NAMES.
     */
    private int privacy, timer = 0;

    private VideoView preview_video;
    private TextView place_name, timer_value;
    private EditText note;
    private LinearLayout privacy_segment;
    private SwitchButton comments_switch, protection_switch, gallery_switch;
    private AVLoadingIndicatorView loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Other controllers reach this instance through the registry. It is cleared after a
        // successful send and in onDestroy, but only if it still points here.
        DelegateControllers.checkinCommentFragment = this;
        View view = inflater.inflate(R.layout.fragment_checkin_comment, container, false);
        view.findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(navigation_controller), 0, 0);
        view.findViewById(R.id.back_button).setOnClickListener(v -> navigation_controller.onBackPressed());

        ImageView preview_image = view.findViewById(R.id.preview_image);
        preview_video = view.findViewById(R.id.preview_video);
        // A non-null video_file selects the video preview and takes priority over image_bitmap.
        if (CheckinManager.video_file != null) {
            preview_image.setVisibility(View.GONE);
            preview_video.setVisibility(View.VISIBLE);
            preview_video.setVideoPath(CheckinManager.video_file);
            // The preview loops silently, and active() pauses and restarts it as the fragment is
            // hidden and shown.
            preview_video.setOnPreparedListener(mp -> { mp.setLooping(true); mp.setVolume(0f, 0f); });
            preview_video.start();
            // saveByHold returns false unless a debug option is set, so an ordinary long press is
            // not consumed.
            preview_video.setOnLongClickListener(this::saveByHold);
        } else {
            preview_image.setImageBitmap(CheckinManager.image_bitmap);
            preview_image.setOnLongClickListener(this::saveByHold);
        }

        place_name = view.findViewById(R.id.place_name);
        view.findViewById(R.id.place_layout).setOnClickListener(v -> selectPlace());
        note = view.findViewById(R.id.note);

        AppConfigManager.AppConfig.AppConfigSettingsCheckin settings = AppConfigManager.getInstance().get().getSettings().getCheckin();
        // -1 means no choice yet in this session; the profile's privacy mode is the default.
        privacy = settings.getPrivacy() > 0 ? settings.getPrivacy() : ProfileManager.getPrivacyMode();
        privacy_segment = view.findViewById(R.id.privacy_segment);
        for (int i = 0; i < privacy_segment.getChildCount(); i++) {
            // Each child gets its own captured value: child 0 sets privacy 1, child 1 sets 2, and
            // so on. updatePrivacy reverses this with privacy - 1.
            final int value = i + 1;
            privacy_segment.getChildAt(i).setOnClickListener(v -> {
                privacy = value;
                // Persisted at once, so the next check-in starts with the same choice.
                AppConfigManager.getInstance().set().getSettings().getCheckin().setPrivacy(value);
                updatePrivacy();
            });
        }
        updatePrivacy();

        comments_switch = view.findViewById(R.id.comments_switch);
        comments_switch.setOn(settings.getComment());
        // Each switch writes through to the settings on every toggle. send() reads the switches'
        // current state rather than the settings.
        comments_switch.setOnCheckedChangeListener((b, on) -> AppConfigManager.getInstance().set().getSettings().getCheckin().setComment(on));
        protection_switch = view.findViewById(R.id.protection_switch);
        protection_switch.setOn(settings.getDownload());
        protection_switch.setOnCheckedChangeListener((b, on) -> AppConfigManager.getInstance().set().getSettings().getCheckin().setDownload(on));
        gallery_switch = view.findViewById(R.id.gallery_switch);
        gallery_switch.setOn(settings.getSaveGallery());
        gallery_switch.setOnCheckedChangeListener((b, on) -> AppConfigManager.getInstance().set().getSettings().getCheckin().setSaveGallery(on));

        timer_value = view.findViewById(R.id.timer_value);
        // The timer is not persisted: each new view starts at index 0, which means no destruction
        // timer.
        timer_value.setText(TIMER_NAMES[timer]);
        timer_value.setOnClickListener(v -> {
            // Each tap cycles 0→1→2→3→0 and wraps through the modulo.
            timer = (timer + 1) % TIMER_VALUES.length;
            timer_value.setText(TIMER_NAMES[timer]);
        });

        loader = view.findViewById(R.id.loader);
        view.findViewById(R.id.send_button).setOnClickListener(v -> send());
        // Runs after place_name is assigned, because loadPlaces calls updatePlace immediately.
        loadPlaces();
        return view;
    }

    @Override
    public void active(Boolean ready) {
        // Only a video preview needs pausing when the fragment is hidden. Before the view exists,
        // or for a photo, nothing happens.
        if (preview_video == null || CheckinManager.video_file == null) return;
        if (ready) preview_video.start();
        else preview_video.pause();
    }

    /**
     * A place chosen in the web view place picker (ActivityWebViewFull).
     */
    public void didSelectePlace(GetCheckinPlace.GetCheckinPlaceList place) {
        // The picked place becomes current even if it is already in the list. It is only appended
        // when its id is new.
        this.place = place;
        boolean known = false;
        // List items always have a non-null id because loadPlaces filters them, so calling equals
        // on item.getPlaceid() is safe against the list side.
        for (GetCheckinPlace.GetCheckinPlaceList item : places) if (item.getPlaceid().equals(place.getPlaceid())) known = true;
        if (!known) places.add(place);
        updatePlace();
    }

    /**
     * Results forwarded by ActivityCheckinController. The place chooser reports its choice through
     * CheckinPlacesManager's listener before it closes, so only the listener is released here.
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PLACE) {
            // The chooser has already delivered its choice through the listener. Clearing it here
            // drops the listener's reference to this fragment.
            CheckinPlacesManager.setResultListener(null);
            updatePlace();
        }
    }

    private void loadPlaces() {
        // Falls back to the location known right now when none was passed in.
        if (location == null) location = LocationManager.getInstance().getLocation();
        if (location == null) {
            // Without a location no lookup is made, so the label goes straight to its
            // not-determined text and the chooser reports no places.
            isPlaceLoading = false;
            updatePlace();
            return;
        }
        updatePlace();
        // The result can be null on failure. The loading flag is cleared either way so selectPlace
        // stops ignoring taps.
        CheckinPlacesManager.getPlace(location.getLatitude(), location.getLongitude(), result -> {
            isPlaceLoading = false;
            if (result != null && result.getList() != null) {
                for (GetCheckinPlace.GetCheckinPlaceList item : result.getList())
                    if (item.getName() != null && item.getPlaceid() != null) places.add(item);
            }
            // The first place is the server's best guess.
            if (place == null && !places.isEmpty()) place = places.get(0);
            if (place_name != null) updatePlace();
        });
    }

    private void updatePlace() {
        // Three states: the chosen place's name, a loading text while the lookup is pending, or a
        // not-determined text once it has ended without a place.
        if (place != null) place_name.setText(place.getName());
        else place_name.setText(isPlaceLoading ? "Определяем место…" : "Место не определено");
    }

    private void selectPlace() {
        // Taps are ignored until the lookup has finished.
        if (isPlaceLoading) return;
        // The chooser opens only when there are at least two places. With one or none, a toast
        // explains why nothing opens.
        if (places.size() > 1) {
            // The chooser reads its list from the static CheckinPlacesManager.places, so that list
            // is replaced with this fragment's places before launch.
            CheckinPlacesManager.places.clear();
            CheckinPlacesManager.places.addAll(places);
            // A null result keeps the current place but still refreshes the label.
            CheckinPlacesManager.setResultListener(result -> {
                if (result != null) place = result;
                updatePlace();
            });
            // Started from the activity, so the result reaches ActivityCheckinController, which
            // forwards it to onResult where the listener is released.
            navigation_controller.startActivityForResult(new Intent(navigation_controller, ActivityCheckinSelectPlace.class), REQUEST_PLACE);
            Animatoo.animateFade(navigation_controller);
        } else if (places.size() == 1) {
            Components.toast(navigation_controller, "Это единственное место", "error");
        } else {
            Components.toast(navigation_controller, "Не найдено мест для выбора", "error");
        }
    }

    private void updatePrivacy() {
        // Highlights the child at privacy - 1 and clears every other background. For example,
        // privacy 3 highlights the third child.
        for (int i = 0; i < privacy_segment.getChildCount(); i++)
            privacy_segment.getChildAt(i).setBackgroundResource(i == privacy - 1 ? R.drawable.settings_segment_selected_background : 0);
    }

    private boolean saveByHold(View v) {
        // Without the debug option the long press is left unhandled.
        if (!DebugOptionsManager.contains("save_checkin_phone")) return false;
        new Thread(() -> {
            boolean saved;
            // A video is copied from its file. A photo's image_bytes are first written to a
            // temporary cache file, because saveToGallery reads from a File. If image_bytes is
            // null, writeBytes fails and nothing is saved.
            if (CheckinManager.video_file != null) saved = saveToGallery(new File(CheckinManager.video_file), true);
            else {
                File temp = new File(navigation_controller.getCacheDir(), "gallery_copy.jpg");
                saved = writeBytes(temp, CheckinManager.image_bytes) && saveToGallery(temp, false);
            }
            boolean result = saved;
            // The toast is posted to the main looper, because this code runs on the worker thread.
            new Handler(Looper.getMainLooper()).post(() -> Components.toast(navigation_controller, result ? "Сохранено в галерею" : "Не удалось сохранить", result ? "normal" : "error"));
        }).start();
        return true;
    }

    private void send() {
        // Ignored while an earlier save is still running.
        if (isSending) return;
        if (location == null) location = LocationManager.getInstance().getLocation();
        if (location == null) {
            Components.toast(navigation_controller, "Не удалось определить ваше местоположение", "error");
            return;
        }
        // Without either kind of media there is nothing to save.
        if (CheckinManager.video_file == null && CheckinManager.image_bitmap == null) {
            Components.toast(navigation_controller, "Не удалось", "error");
            return;
        }
        isSending = true;
        loader.show();
        // Everything the worker needs is read here on the main thread, because views must not be
        // touched from the worker and the statics are cleared once the save succeeds.
        String description = note.getText().toString().trim();
        // This millisecond timestamp names both the cache directory and the check-in passed to
        // prepare.
        String name = String.valueOf(System.currentTimeMillis());
        String placeId = place != null ? place.getPlaceid() : null;
        CheckinStorageManager.CheckinSetting settings = new CheckinStorageManager.CheckinSetting(privacy, comments_switch.isChecked(), protection_switch.isChecked(), TIMER_VALUES[timer]);
        boolean toGallery = gallery_switch.isChecked();
        Bitmap bitmap = CheckinManager.image_bitmap;
        byte[] bytes = CheckinManager.image_bytes;
        String video = CheckinManager.video_file;
        Activity activity = navigation_controller;
        new Thread(() -> {
            // Each check-in gets its own directory, checkins/<name>, so file names can be fixed.
            String dir = CacheManager.getDirectory("checkins", name, CacheManager.fileDir) + "/";
            boolean ok;
            String photoName = null, photoOriginal = null, videoName = null;
            if (video != null) {
                videoName = "video.mp4";
                // The recorded file is copied, and its original path is left in place.
                ok = copy(new File(video), new File(dir + videoName));
                if (ok && toGallery) saveToGallery(new File(dir + videoName), true);
            } else {
                photoName = "photo.jpg";
                // Success depends only on this compressed photo. The original bytes below are
                // optional.
                ok = writeBitmap(bitmap, new File(dir + photoName));
                // A failed or skipped write of the original bytes only leaves photoOriginal null
                // and does not fail the check-in.
                if (ok && bytes != null && writeBytes(new File(dir + "photo_original.jpg"), bytes)) photoOriginal = "photo_original.jpg";
                // The gallery gets the original bytes when they were written, otherwise the
                // compressed photo. A gallery failure is ignored.
                if (ok && toGallery) saveToGallery(new File(dir + (photoOriginal != null ? photoOriginal : photoName)), false);
            }
            boolean success = ok;
            String p = photoName, po = photoOriginal, vn = videoName;
            // Back on the main thread for the UI and for CheckinManager.
            new Handler(Looper.getMainLooper()).post(() -> {
                loader.hide();
                isSending = false;
                if (!success) {
                    // On failure the partial directory is deleted and the statics are kept, so the
                    // user can press send again.
                    CacheManager.deleteRecursive(new File(dir));
                    Components.toast(activity, "Не удалось сохранить отметку", "error");
                    return;
                }
                // prepare's four file slots are stored as photo, photo original, video, video
                // original (CheckinStore's order), so a video goes in the third one.
                CheckinManager.prepare(description, name, p, po, vn, null, location, placeId, orientation, settings, false);
                // Cleared only after prepare has received the file names, so the next capture
                // starts empty.
                CheckinManager.image_bitmap = null;
                CheckinManager.image_bytes = null;
                CheckinManager.video_file = null;
                if (DelegateControllers.checkinCommentFragment == this) DelegateControllers.checkinCommentFragment = null;
                ((ActivityCheckinController) navigation_controller).close();
            });
        }).start();
    }

    /**
     * Scales the photo to the profile's camera quality before compressing it.
     */
    private static boolean writeBitmap(Bitmap bitmap, File file) {
        int max, quality;
        // Picks the longest-side limit and JPEG quality from the profile setting. Any value other
        // than Low or High gets 1920 and 85.
        switch (ProfileManager.getCameraQuality()) {
            case "Low": max = 1280; quality = 70; break;
            case "High": max = 2560; quality = 90; break;
            default: max = 1920; quality = 85;
        }
        // Example: a 4000×3000 bitmap at the default limit gives scale 1920/4000 = 0.48 and
        // becomes 1920×1440. A bitmap already within the limit gets scale 1 and is not resized.
        float scale = Math.min(1f, (float) max / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // The original bitmap is reused when no downscale is needed.
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true) : bitmap;
        try (OutputStream out = new FileOutputStream(file)) {
            return scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean writeBytes(File file, byte[] bytes) {
        // Null bytes count as a failure rather than producing an empty file.
        if (bytes == null) return false;
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean copy(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean saveToGallery(File file, boolean video) {
        ContentResolver resolver = navigation_controller.getContentResolver();
        ContentValues values = new ContentValues();
        // A timestamp in the display name keeps repeated saves apart.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "checkin_" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        // RELATIVE_PATH exists only from Android 10 (Q). Older versions let MediaStore choose the
        // folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        try {
            Uri uri = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // insert can return null, and that is reported as a failure.
            if (uri == null) return false;
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                // openOutputStream can also return null, and that fails the save the same way.
                if (out == null) return false;
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            // Any I/O or provider exception turns into a false result, which callers show as a
            // toast or ignore.
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Cleared only if a newer instance has not registered in the meantime.
        if (DelegateControllers.checkinCommentFragment == this) DelegateControllers.checkinCommentFragment = null;
        // The chooser listener is dropped only when the fragment is actually being removed, not on
        // other destruction.
        if (CheckinPlacesManager.listener != null && isRemoving()) CheckinPlacesManager.setResultListener(null);
        super.onDestroy();
    }
}
