/*
 * Keeps a persisted queue of pending check-ins and hands them one at a time to CheckinManager. The
 * list is serialised through CacheManager after each add or remove and read back by load. start
 * turns uploading on and calls next. next checks that uploading is enabled, no upload is running,
 * auto-update is started and the network and server are usable, and then dispatches one entry.
 * When nothing can be sent, it turns uploading off. Entries without an id go to upload, and
 * entries with an id go to update_original. sizeWithoutOriginal tracks how many entries lack an
 * id.
 */
package com.f2p.face2place.managers.checkin;

import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.CacheManager;
import com.f2p.face2place.managers.system.NetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class CheckinStorageManager {
    private static CheckinStorageManager instance = null;
    public static CheckinStorageManager getInstance() {
        if (instance == null){
            instance = new CheckinStorageManager();
        }
        return instance;
    }

    /**
     * Queue in order; index 0 is the first candidate checked by next(). load replaces the whole
     * list.
     */
    ArrayList<CheckinStore> checkin_storage = new ArrayList<>();
    /**
     * Gate for next(). stop() clears it whenever nothing can be sent, so start() or add() is
     * needed to resume.
     */
    boolean isUploadingEnabled = false;

    /**
     * Count of queued entries whose id is null. load, add, remove and removeAll update it instead
     * of recounting the list.
     */
    int sizeWithoutOriginal = 0;

    /**
     * Each id-less entry adds to the current counter, which is not reset first. An empty saved
     * list triggers removeAll, which also deletes the checkins cache directory. Any read or cast
     * error is swallowed and leaves the current list in place.
     */
    public void load() {
        try {
            ObjectInputStream in = CacheManager.getObject("data", "checkins", CacheManager.fileDir);
            if (in != null) {
                checkin_storage = (ArrayList<CheckinStore>) in.readObject();
                for(CheckinStore store : checkin_storage) {
                    if (store.getId() == null) {
                        sizeWithoutOriginal++;
                    }
                }
                if (checkin_storage.isEmpty()) {
                    removeAll();
                }
            }
            in.close();
        }
        catch (Exception ignored) {
        }
    }
    public void start() {
        isUploadingEnabled = true;
        next();
    }
    public void stop() {
        isUploadingEnabled = false;
    }
    public void next() {
        // If any of these three conditions fails, next() does nothing, not even stop(). This is
        // how an upload that is already running keeps a second one from starting.
        if (isUploadingEnabled && !CheckinManager.isNowUpload && AutoUpdate.isStarted) {
            // Network off, server blocked or server in error turns uploading off rather than
            // waiting.
            if (NetworkManager.getInstance().isOn() && !Connection.getInstance().isServerBlocked && !Connection.getInstance().isServerTimedBlocked && !Connection.getInstance().isInError()) {
                if (!checkin_storage.isEmpty()) {
                    // An id-less entry at the head is uploaded first in every mode.
                    if (checkin_storage.get(0).getId() == null) {
                        CheckinManager.upload(checkin_storage.get(0));
                    } else if(ProfileManager.isSaveMode() || Components.isNeedAutoLowEnergyMode()) {
                        // In save mode only new check-ins are uploaded, originals wait
                        boolean isSavedBest = false;
                        // Picks the first id-less entry anywhere in the queue. For a queue [id=A,
                        // null, null], index 1 is uploaded. If none is found, uploading is stopped
                        // so that originals are never retried in this mode.
                        for (CheckinStore cheskins : checkin_storage) {
                            if (cheskins.getId() == null) {
                                isSavedBest = true;
                                CheckinManager.upload(cheskins);
                                break;
                            }
                        }
                        if (!isSavedBest){
                            stop();
                        }
                    } else {
                        // Outside save and low-energy mode, a head entry that has an id goes
                        // through update_original.
                        CheckinManager.update_original(checkin_storage.get(0));
                    }
                } else {
                    stop();
                }
            } else {
                stop();
            }
        }
    }
    public void save() {
        CacheManager.saveObject("data", "checkins", CacheManager.fileDir, checkin_storage);
    }
    /**
     * Saves the whole list and then calls start(), so adding an entry immediately tries an upload
     * if next() allows it.
     */
    public void add(CheckinStore checkin_storage) {
        if (checkin_storage.getId() == null) {
            sizeWithoutOriginal++;
        }
        this.checkin_storage.add(checkin_storage);
        save();
        start();
    }
    /**
     * When the stored entry has a latitude, it is matched by coordinates; otherwise it is matched
     * by id. Only the first match is removed, together with its folder under the checkins
     * directory, which is named by getName. The loop runs over a copy so that removing by index
     * doesn't disturb it, and the counter is decremented only in the coordinate branch.
     */
    public void remove(CheckinStore item) {
        int index = -1;
        for (CheckinStore loaded : new ArrayList<>(checkin_storage)) {
            index++;
            if (loaded.getLatitude() != null) {
                // Double.equals compares exact values, so both coordinates must be identical. The
                // longitude must be non-null whenever the latitude is set.
                if (loaded.getLatitude().equals(item.getLatitude()) && loaded.getLongitude().equals(item.getLongitude())) {
                    sizeWithoutOriginal--;
                    CacheManager.deleteRecursive(new File(CacheManager.getDirectory("checkins", CacheManager.fileDir) + "/" + loaded.getName()));
                    checkin_storage.remove(index);
                    save();
                    break;
                }
            } else if (loaded.getId() != null && loaded.getId().equals(item.getId())) {
                CacheManager.deleteRecursive(new File(CacheManager.getDirectory("checkins", CacheManager.fileDir) + "/" + loaded.getName()));
                checkin_storage.remove(index);
                save();
                break;
            }
        }
    }
    /**
     * Clears memory, resets the counter and deletes the checkins cache directory, but does not
     * call save().
     */
    public void removeAll() {
        sizeWithoutOriginal = 0;
        checkin_storage.clear();
        CacheManager.deleteRecursive(new File(CacheManager.getDirectory("checkins", CacheManager.fileDir)));
    }
    public int size() {
        return checkin_storage.size();
    }
    public int sizeWithoutOriginal() {
        return sizeWithoutOriginal;
    }
    public ArrayList<CheckinStore> get() {
        return checkin_storage;
    }
    public Boolean isCreated() {
        return CacheManager.exist("data", "checkins", CacheManager.fileDir);
    }

    /**
     * Returns the text after the last dot. No dot, a leading dot only (i == 0, as in ".nomedia")
     * or a null file gives "".
     */
    public String getFileExtension(File file) {
        if (file == null) return "";
        String extension = "";
        String name = file.getName();
        int i = name.lastIndexOf('.');
        if (i > 0) {
            extension = name.substring(i+1);
        }
        return extension;
    }

    /**
     * The size is the Java-serialised byte length of the in-memory list, not of a file on disk. It
     * is 0 if serialisation throws.
     */
    public long getFileSize() {
        try {
            return getBytesFromList((ArrayList<?>) checkin_storage);
        } catch (IOException ignored) {}
        return 0;
    }
    public  long getBytesFromList(ArrayList<?> list) throws IOException {
        ByteArrayOutputStream b_out = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(b_out);
        out.writeObject(list);
        out.close();
        return b_out.toByteArray().length;
    }

    /**
     * Serializable record for one queued check-in. A null id marks it as new in next(). The fixed
     * serialVersionUID lets lists saved earlier still deserialise after compatible field changes.
     */
    public static class CheckinStore implements Serializable {
        private static final long serialVersionUID = 1L;
        private String token;
        private Long time;
        private String name;
        private String photo_name;
        private String photo_original_name;
        private String video_name;
        private String video_original_name;
        private String id;
        private String file_name;
        private String description;
        private Double latitude;
        private Double longitude;
        private String place_id;
        private Boolean w_mode;
        private String orientation;
        private CheckinSetting settings;

        public CheckinStore(String token, Long time, String name, String photo_name, String photo_original_name, String video_name, String video_original_name, String id, String file_name, String description, Double latitude, Double longitude, String place_id, Boolean w_mode, String orientation, CheckinSetting settings) {
            this.token = token;
            this.time = time;
            this.name = name;
            this.photo_name = photo_name;
            this.photo_original_name = photo_original_name;
            this.video_name = video_name;
            this.video_original_name = video_original_name;
            this.id = id;
            this.file_name = file_name;
            this.description = description;
            this.latitude = latitude;
            this.longitude = longitude;
            this.place_id = place_id;
            this.w_mode = w_mode;
            this.orientation = orientation;
            this.settings = settings;
        }

        public String getToken() {
            return token;
        }

        public Long getTime() {
            return time;
        }

        public String getName() {
            return name;
        }

        public String getPhotoName() {
            return photo_name;
        }

        public String getPhotoOriginalName() {
            return photo_original_name;
        }

        public String getVideoName() {
            return video_name;
        }

        public String getVideoOriginalName() {
            return video_original_name;
        }

        public String getId() {
            return id;
        }

        public String getFileName() {
            return file_name;
        }

        public String getDescription() {
            return description;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public String getPlaceId() {
            return place_id;
        }

        public Boolean getWMode() {
            return w_mode;
        }

        public String getOrientation() {
            return orientation;
        }

        public CheckinSetting getSettings() {
            return settings;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setTime(Long time) {
            this.time = time;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setFileName(String file_name) {
            this.file_name = file_name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        public void setPlaceId(String place_id) {
            this.place_id = place_id;
        }
    }

    /**
     * Per-check-in settings stored inside CheckinStore. The class must stay Serializable for the
     * queue to be saved.
     */
    public static class CheckinSetting implements Serializable{
        private static final long serialVersionUID = 1L;

        private Integer privacy_mode;
        private Boolean comments_mode;
        private Boolean license_protection;
        private Long destruction_timer;

        public CheckinSetting(Integer privacy_mode, Boolean comments_mode, Boolean license_protection, Long destruction_timer) {
            this.privacy_mode = privacy_mode;
            this.comments_mode = comments_mode;
            this.license_protection = license_protection;
            this.destruction_timer = destruction_timer;
        }

        public Integer getPrivacyMode() {
            return privacy_mode;
        }

        public Boolean getCommentsMode() {
            return comments_mode;
        }

        public Boolean getLicenseProtection() {
            return license_protection;
        }

        public Long getDestructionTimer() {
            return destruction_timer;
        }
    }
}
