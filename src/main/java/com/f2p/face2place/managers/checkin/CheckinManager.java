/*
 * Queues check-ins (a location, an optional note and optional photo or video files) in
 * CheckinStorageManager and sends them to the server one stored entry at a time. upload_fast
 * checks the location state and shows a blocking dialog when needed; otherwise it calls prepare,
 * which builds a CheckinStore and adds it to storage. upload sends a "create" request, and an
 * entry that also holds original files is re-added with the server's id and file name for the
 * "addload" request in update_original. Any failure goes through repeat, which schedules a retry
 * on a Timer; stop resets that retry state. The static fields isNowUpload, repeatCount and timer
 * are shared by all of these paths, so only one upload chain at a time is tracked.
 */
package com.f2p.face2place.managers.checkin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.handlers.jsonformats.GetCheckin;
import com.f2p.face2place.handlers.jsonformats.GetCheckinPlace;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.CacheManager;
import com.google.gson.Gson;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.varunjohn1990.iosdialogs4android.IOSDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Has only static members; all upload state is held in class-wide fields rather than per instance.
 */
public class CheckinManager {

    public static Bitmap image_bitmap;
    public static byte[] image_bytes;
    public static PictureResult image_default;
    /**
     * Set at the start of upload and update_original and cleared only by stop; a pending retry
     * checks it when it fires and gives up if it is false.
     */
    public static boolean isNowUpload = false;
    public static VideoResult video_default;
    public static String video_file;
    /**
     * Attempt counter for the current entry, starting at 1. It grows by one each time a retry
     * fires, drives the delay chosen in repeat, and goes back to 1 in stop.
     */
    public static Integer repeatCount = 1;
    /**
     * Holds the pending retry timer, if any. Both stop and the firing retry cancel it and set it
     * to null.
     */
    public static Timer timer = null;

    /**
     * Checks the location state in a fixed order: mock location, then isTelephoneDenied, then
     * isDenied, then isReducedAccuracy. The first match shows its dialog and nothing is queued;
     * only when none match is a check-in prepared.
     */
    public static void upload_fast() {
        if (LocationManager.getInstance().isMockLocation) Components.alert(DelegateControllers.tabController, "Фиктивное местоположение", "Для правильной работы приложения, отключите фиктивное местоположение в настройках устройства");
        else if (LocationManager.getInstance().isTelephoneDenied) {
            new IOSDialog.Builder(DelegateControllers.tabController)
                    .message("Для корректной работы всех функций Face2Place, приложению требуется доступ к фоновому режиму.\nПожалуйста, разрешите приложению запуск в фоновом режиме")
                    .cancelable(false)
                    .positiveButtonText("Запросить")
                    .negativeButtonText("Закрыть")
                    .positiveClickListener(iosDialog -> {
                        iosDialog.dismiss();
                        Intent intent = new Intent();
                        String packageName = DelegateControllers.tabController.getPackageName();
                        PowerManager pm = (PowerManager) DelegateControllers.tabController.getSystemService(android.content.Context.POWER_SERVICE);
                        // The exemption request is launched only when the app is not already
                        // ignoring battery optimizations; otherwise the button just closes the
                        // dialog.
                        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            // The request intent needs the app's package URI, of the form
                            // "package:" + packageName.
                            intent.setData(Uri.parse("package:" + packageName));
                            DelegateControllers.tabController.startActivity(intent);
                        }
                    })
                    .negativeClickListener(iosDialog -> iosDialog.dismiss())
                    .build()
                    .show();
        } else if (LocationManager.getInstance().isDenied) {
            new IOSDialog.Builder(DelegateControllers.tabController)
                    .title("Геопозиция недоступна")
                    .message("Для корректной работы, приложению требуется доступ к геопозиции.\nПожалуйста, разрешите приложению использовать геопозицию")
                    .cancelable(false)
                    .positiveButtonText("Запросить")
                    .negativeButtonText("Закрыть")
                    .positiveClickListener(iosDialog -> {
                        iosDialog.dismiss();
                        // Asks for both fine and coarse location. LocationManager is re-prepared
                        // only when the subscription reports true.
                        new RxPermissions(DelegateControllers.tabController).request(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(aBoolean -> {
                            if (aBoolean) {
                                LocationManager.getInstance().prepare();
                            }
                        });
                    })
                    .negativeClickListener(iosDialog -> iosDialog.dismiss())
                    .build()
                    .show();
        } else if (LocationManager.getInstance().isReducedAccuracy) {
            new IOSDialog.Builder(DelegateControllers.tabController)
                    .title("Не точная геопозиция")
                    .message("Для продолжения требуется включить определение точной геопозиции устройства.\nЭто позволит вам оставить отметку с реальными координатами места.\nПерейдите в настройки и разрешите приложению использовать более точную геопозицию.")
                    .cancelable(false)
                    .positiveButtonText("Запросить")
                    .negativeButtonText("Закрыть")
                    .positiveClickListener(iosDialog -> {
                        iosDialog.dismiss();
                        // Same request as in the denied branch, offered again here so the user can
                        // grant fine accuracy.
                        new RxPermissions(DelegateControllers.tabController).request(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(aBoolean -> {
                            if (aBoolean) {
                                LocationManager.getInstance().prepare();
                            }
                        });
                    })
                    .negativeClickListener(iosDialog -> iosDialog.dismiss())
                    .build()
                    .show();
        } else {
            // The location can be null when no fix is available yet; the user then gets an error
            // toast and nothing is queued.
            Location location = LocationManager.getInstance().getLocation();
            if (location == null)
                Components.toast(DelegateControllers.tabController, "Не удалось определить ваше местоположение", "error");
            else {
                // getPlace runs on its own and its result is discarded, so prepare below runs at
                // once with a null placeId.
                getPlace();
                // A fast check-in has an empty note and name and no media, place, orientation or
                // settings; isFast=true shows the toast and skips clearing the temp cache.
                prepare("", "",null, null, null, null, location, null, null, null, true);
            }
        }
    }

    /**
     * Looks up a place for the current coordinates, but the empty listener drops the result. If
     * there is no location, it returns without a request.
     */
    public static void getPlace() {
        Location location = LocationManager.getInstance().getLocation();
        if (location == null) return;
        CheckinPlacesManager.getPlace(location.getLatitude(), location.getLongitude(), new CheckinPlacesManager.OnResultGetPlacesListener() {
            @Override
            public void onResult(GetCheckinPlace place) {

            }
        });
    }

    /**
     * Builds exactly one CheckinStore and adds it to storage. Its time is in seconds:
     * currentTimeMillis() 1700000000123 becomes 1700000000. location and isFast must be non-null,
     * since location is dereferenced and isFast is unboxed.
     */
    public static void prepare(String description, String name, String photoName, String videoName, String photoOriginalName, String videoOriginalName, Location location, String placeId, String orientation, CheckinStorageManager.CheckinSetting settings, Boolean isFast) {

        // Only the non-fast path clears the temp cache.
        if (isFast) Components.toast(DelegateControllers.tabController, "Готово");
        else {
            CacheManager.clearTemp();
        }

        // The processed photo name takes priority. A videoName is kept only when photoName is also
        // set; with photoName null it is ignored and the original names are checked instead.
        if (photoName != null) {
            if (videoName != null) CheckinStorageManager.getInstance().add(new CheckinStorageManager.CheckinStore(AccountsManager.getToken(), System.currentTimeMillis() / 1000L, name, photoName, videoName, null, null, null, null, description, location.getLatitude(), location.getLongitude(), placeId, AppConfigManager.getInstance().get().getSettings().getCamera().getWMode(), orientation, settings));
            else CheckinStorageManager.getInstance().add(new CheckinStorageManager.CheckinStore(AccountsManager.getToken(), System.currentTimeMillis() / 1000L, name, photoName, null, null, null, null, null, description, location.getLatitude(), location.getLongitude(), placeId, AppConfigManager.getInstance().get().getSettings().getCamera().getWMode(), orientation, settings));
        } else if (photoOriginalName != null) {
            // Likewise, an original video name is stored only together with an original photo
            // name.
            if (videoOriginalName != null) CheckinStorageManager.getInstance().add(new CheckinStorageManager.CheckinStore(AccountsManager.getToken(), System.currentTimeMillis() / 1000L, name, null, null, photoOriginalName, videoOriginalName, null, null, description, location.getLatitude(), location.getLongitude(), placeId, AppConfigManager.getInstance().get().getSettings().getCamera().getWMode(), orientation, settings));
            else CheckinStorageManager.getInstance().add(new CheckinStorageManager.CheckinStore(AccountsManager.getToken(), System.currentTimeMillis() / 1000L, name, null, null, photoOriginalName, null, null, null, description, location.getLatitude(), location.getLongitude(), placeId, AppConfigManager.getInstance().get().getSettings().getCamera().getWMode(), orientation, settings));
        } else {
            // With no media names at all, the entry carries only text, coordinates and settings.
            CheckinStorageManager.getInstance().add(new CheckinStorageManager.CheckinStore(AccountsManager.getToken(), System.currentTimeMillis() / 1000L, name, null, null, null, null, null, null, description, location.getLatitude(), location.getLongitude(), placeId, AppConfigManager.getInstance().get().getSettings().getCamera().getWMode(), orientation, settings));
        }
    }

    /**
     * Sends one stored entry as a multipart "create" form. isNowUpload is set first so that a
     * retry firing later treats this chain as active. Every result ends either in next() on
     * success or in repeat(checkin, false), which sends the same entry again.
     */
    public static void upload(CheckinStorageManager.CheckinStore checkin) {
        isNowUpload = true;

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // An entry without a token is never sent: the else branch stops, drops it and moves to the
        // next one, so it cannot block the queue.
        if (checkin.getToken() != null) {

            builder.addFormDataPart("token", checkin.getToken());
            builder.addFormDataPart("action", "create");

            // getDescription must not be null. An empty note, as queued by upload_fast, leaves out
            // the "note" part.
            if (!checkin.getDescription().isEmpty())
                builder.addFormDataPart("note", checkin.getDescription());

            if (checkin.getPhotoName() != null) {
                // Media files are looked up in the entry's own cache folder, keyed by getName. A
                // missing file is skipped without error, so the request can go out with no
                // attachment.
                File file = new File(CacheManager.getDirectory("checkins", checkin.getName(), CacheManager.fileDir) + "/" + checkin.getPhotoName());
                if (file.exists()) {
                    builder.addFormDataPart("attachment", "attachment.jpg", RequestBody.create(file, MediaType.parse("image/jpg")));
                }
            }
            if (checkin.getVideoName() != null) {
                File file = new File(CacheManager.getDirectory("checkins", checkin.getName(), CacheManager.fileDir) + "/" + checkin.getVideoName());
                if (file.exists()) {
                    // Photo and video use the same part name and file name and differ only in
                    // media type, so an entry with both sends two "attachment" parts.
                    builder.addFormDataPart("attachment", "attachment.jpg", RequestBody.create(file, MediaType.parse("video/mp4")));
                }
            }

            builder.addFormDataPart("latitude", String.valueOf(checkin.getLatitude()));
            builder.addFormDataPart("longitude", String.valueOf(checkin.getLongitude()));
            if (checkin.getTime() != null)
                builder.addFormDataPart("timestamp", String.valueOf(checkin.getTime()));
            if (checkin.getPlaceId() != null)
                builder.addFormDataPart("placeid", checkin.getPlaceId());
            if (checkin.getWMode() != null)
                builder.addFormDataPart("w_mode", String.valueOf(checkin.getWMode()));
            if (checkin.getOrientation() != null)
                builder.addFormDataPart("orientation", checkin.getOrientation());

            // The three mode fields are sent whenever settings exist; destruction_timer is sent
            // only when it is set.
            if (checkin.getSettings() != null) {
                builder.addFormDataPart("privacy_mode", String.valueOf(checkin.getSettings().getPrivacyMode()));
                builder.addFormDataPart("comments_mode", String.valueOf(checkin.getSettings().getCommentsMode()));
                builder.addFormDataPart("license_protection", String.valueOf(checkin.getSettings().getLicenseProtection()));
                if (checkin.getSettings().getDestructionTimer() != null)
                    builder.addFormDataPart("destruction_timer", String.valueOf(checkin.getSettings().getDestructionTimer()));
            }

            // Only status == 1 counts as success. A JSON parse error, a missing status, any other
            // status or a transport failure all lead to repeat(checkin, false).
            Connection.getInstance().makePostRequest(Connection.Connection_Flags.Сheckin, builder, new ConnectionListener() {
                @Override
                public void onSuccess(byte[] response) {
                    try {
                        GetCheckin getCheckin = new Gson().fromJson(String.valueOf(new JSONObject(new String(response))), GetCheckin.class);
                        if (getCheckin != null) {
                            if (getCheckin.getStatus() != null) {
                                if (getCheckin.getStatus() == 1) {

                                    // stop runs before the queue changes, so the next entry starts
                                    // with repeatCount 1, no pending timer and isNowUpload false.
                                    stop();

                                    // The entry is kept for a second phase only when the server
                                    // returned both an id and a file name and the entry has
                                    // original files.
                                    if (getCheckin.getFileName() != null && getCheckin.getId() != null) {
                                        // With no originals to send, the entry is finished and
                                        // removed outright.
                                        if (checkin.getPhotoOriginalName() == null && checkin.getVideoOriginalName() == null) {
                                            CheckinStorageManager.getInstance().remove(checkin);
                                        } else {
                                            // Taken off the list without remove(), which would delete the originals' folder.
                                            CheckinStorageManager.getInstance().get().remove(checkin);
                                            // Decremented by hand to match the direct list removal
                                            // above.
                                            CheckinStorageManager.getInstance().sizeWithoutOriginal--;

                                            // Clears the create-only data and stores the server id
                                            // and file name, which update_original sends as id and
                                            // file_name.
                                            checkin.setLongitude(null);
                                            checkin.setLatitude(null);
                                            checkin.setDescription("");
                                            checkin.setId(getCheckin.getId());
                                            checkin.setFileName(getCheckin.getFileName());

                                            // Puts the same object back into storage for its
                                            // originals phase.
                                            CheckinStorageManager.getInstance().add(checkin);
                                        }
                                    } else {
                                        // When status is 1 but the id or file name is missing, the
                                        // entry is dropped even if it has originals.
                                        CheckinStorageManager.getInstance().remove(checkin);
                                    }

                                    // After each successful outcome, storage moves on to the
                                    // following entry.
                                    CheckinStorageManager.getInstance().next();
                                } else repeat(checkin, false);
                            } else repeat(checkin, false);
                        } else repeat(checkin, false);
                    } catch (Exception e) {
                        repeat(checkin, false);
                    }
                }

                @Override
                public void onFailure() {
                    repeat(checkin, false);
                }

                @Override
                public void onProgress(double v) {
                    // Upload progress goes straight to the main indicator, which clamps it to the
                    // range 0 to 1.
                    updateMainIndicator((float) v, false);
                }
            });

        } else {
            stop();
            CheckinStorageManager.getInstance().remove(checkin);
            CheckinStorageManager.getInstance().next();
        }
    }

    /**
     * Second phase for an entry that upload re-queued: it sends "addload" with the stored id and
     * file name plus the original files from the same cache folder. On success the entry is
     * removed and the queue advances. Every failure goes to repeat(checkin, true), so the retry
     * calls this method and not upload.
     */
    public static void update_original(CheckinStorageManager.CheckinStore checkin) {

        isNowUpload = true;

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if (checkin.getToken() != null) {

            builder.addFormDataPart("token", checkin.getToken());
            builder.addFormDataPart("action", "addload");
            // getId and getFileName hold the values set in upload's success branch before the
            // entry was re-added.
            builder.addFormDataPart("id", checkin.getId());
            builder.addFormDataPart("file_name", checkin.getFileName());

            if (checkin.getPhotoOriginalName() != null) {
                File file = new File(CacheManager.getDirectory("checkins", checkin.getName(), CacheManager.fileDir) + "/" + checkin.getPhotoOriginalName());
                if (file.exists())
                    builder.addFormDataPart("attachment", "attachment.jpg", RequestBody.create(file, MediaType.parse("image/jpg")));
            }
            if (checkin.getVideoOriginalName() != null) {
                File file = new File(CacheManager.getDirectory("checkins", checkin.getName(), CacheManager.fileDir) + "/" + checkin.getVideoOriginalName());
                if (file.exists())
                    builder.addFormDataPart("attachment", "attachment.jpg", RequestBody.create(file, MediaType.parse("video/mp4")));
            }

            Connection.getInstance().makePostRequest(Connection.Connection_Flags.Сheckin, builder, new ConnectionListener() {
                @Override
                public void onSuccess(byte[] response) {
                    try {
                        GetCheckin getCheckin = new Gson().fromJson(String.valueOf(new JSONObject(new String(response))), GetCheckin.class);
                        if (getCheckin != null) {
                            if (getCheckin.getStatus() != null) {
                                if (getCheckin.getStatus() == 1) {

                                    stop();

                                    // Here remove() is used rather than a direct list edit,
                                    // because the originals have been sent and nothing in the
                                    // entry's folder is still needed.
                                    CheckinStorageManager.getInstance().remove(checkin);
                                    CheckinStorageManager.getInstance().next();

                                } else repeat(checkin, true);
                            } else repeat(checkin, true);
                        } else repeat(checkin, true);
                    } catch (Exception e) {
                        repeat(checkin, true);
                    }
                }

                @Override
                public void onFailure() {
                    repeat(checkin, true);
                }

                @Override
                public void onProgress(double v) {
                    updateMainIndicator((float) v, false);
                }
            });

        } else {

            stop();
            CheckinStorageManager.getInstance().remove(checkin);
            CheckinStorageManager.getInstance().next();
        }
    }

    /**
     * Resets the progress bar to 0 and schedules one retry. The delay is 5000 ms while repeatCount
     * is 3 or less, then repeatCount × 30 s. Trace: the first failure at count 1 waits 5 s, then
     * counts 2 and 3 also wait 5 s; the failure at count 4 waits 120000 ms and at count 5 waits
     * 150000 ms.
     */
    static void repeat(CheckinStorageManager.CheckinStore checkin, Boolean isOriginal) {
        updateMainIndicator(0f, false);
        long delay = repeatCount.intValue() > 3 ? (long) ((repeatCount.doubleValue() * 30d) * 1000d) : 5000;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so the retry is posted to the main
                // looper. The new request and the indicator updates then start from the main
                // thread.
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // The retry goes ahead only while AutoUpdate.isStarted and isNowUpload are
                        // both true; otherwise stop() resets the state and this entry is not
                        // retried here.
                        if (AutoUpdate.isStarted) {
                            if (isNowUpload) {

                                // The one-shot timer has already fired; cancelling and nulling it
                                // keeps stop and later retries from acting on a stale timer.
                                if (timer != null) {
                                    timer.cancel();
                                    timer = null;
                                }

                                // Incremented before resending so that the next failure uses the
                                // larger delay.
                                repeatCount += 1;

                                // isOriginal picks which phase to run again: "addload" for
                                // originals, "create" otherwise.
                                if (isOriginal) update_original(checkin);
                                else upload(checkin);

                            } else stop();
                        } else stop();
                    }
                });
            }
        }, delay);
    }

    /**
     * Ends the current upload chain: resets the indicator, cancels any pending retry, sets
     * repeatCount back to 1 and clears isNowUpload. It is called after each finished entry and
     * when a retry is abandoned.
     */
    public static void stop() {

        updateMainIndicator(0f, true);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        repeatCount = 1;
        isNowUpload = false;
    }

    /**
     * Posts a plain form with the current token, the action and an optional id. The listener gets
     * true only when the response JSON has status 1; a parse error, a missing or non-integer
     * status, or a transport failure all report false. id must not be null because isEmpty is
     * called on it.
     */
    public static void sendAction(String action, String id, OnResultCheckinActionListener listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        // An empty id leaves out the "id" field, which is how the two-argument overload sends
        // actions without an id.
        if (!id.isEmpty()) builder.add("id", id);
        builder.add("action", action);

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Сheckin, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] response) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(response));
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") == 1) {
                            listener.onResult(true);
                        } else listener.onResult(false);
                    } else listener.onResult(false);
                } catch (Exception e) {
                    listener.onResult(false);
                }
            }

            @Override
            public void onFailure() {
                listener.onResult(false);
            }

            @Override
            public void onProgress(double v) {
            }
        });
    }

    /**
     * Sends an action with no id by passing an empty id.
     */
    public static void sendAction(String action, OnResultCheckinActionListener listener) {
        sendAction(action, "", listener);
    }

    /**
     * Does nothing unless AutoUpdate.isStarted is true and the main fragment exists. With reset
     * set, progress is ignored and the bar is reset. Otherwise the value is clamped: 1.3 becomes
     * 1, -0.2 becomes 0, and 0.4 stays 0.4.
     */
    static void updateMainIndicator(Float progress, Boolean reset) {

        if (AutoUpdate.isStarted) {

            if (DelegateControllers.mainFragment != null) {
                Float scaleProgress = progress;
                if (progress > 1f) scaleProgress = 1f;
                if (progress < 0f) scaleProgress = 0f;

                if (reset) {
                    DelegateControllers.mainFragment.checkin_upload_progress.reset();
                } else {
                    DelegateControllers.mainFragment.checkin_upload_progress.set(scaleProgress);
                }
            }
        }
    }

    /**
     * Callback for sendAction, which calls it once per request with the success result.
     */
    public interface OnResultCheckinActionListener {
        void onResult(Boolean isSuccess);
    }
}
