/*
 * Keeps the app's persisted settings and account list in one serializable AppConfig tree, held by
 * a lazily created singleton. load() reads the tree from the cache, repairs fields left null by
 * deserialization, saves it, and then moves legacy Config key/value entries into it when a token
 * is present. It also preloads the theme and default background images. Callers read through
 * get(). set() returns the same object and posts a main-thread task that saves it. remove() resets
 * the tree to defaults in memory and deletes the cache directory without saving.
 */
package com.f2p.face2place.managers.system;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Config;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class AppConfigManager {

    /**
     * Created on first getInstance() and kept in a static field; the creation is not synchronized.
     */
    private static AppConfigManager instance;
    public static AppConfigManager getInstance()
    {
        if(instance == null) { instance = new AppConfigManager(); }
        return instance;
    }

    /**
     * Package-private and replaced wholesale: load() swaps in the cached copy, remove() swaps in
     * fresh defaults, and set()'s posted task reassigns it.
     */
    AppConfig config = new AppConfig();
    public void load()
    {
        try
        {
            // If nothing is cached, or reading or casting fails, the exception is swallowed and
            // the default tree built by the field initializer stays in place.
            ObjectInputStream object = CacheManager.getObject("config", "app", CacheManager.fileDir);
            if(!(object == null)){ config = (AppConfig) object.readObject(); }
            object.close();
        }
        catch (Exception ignored) {}

        // Java deserialization does not run field initializers. A field added to a class after a
        // copy was saved therefore comes back null, so check() fills those nulls with defaults
        // before anything reads them.
        config.check();
        // Saving right away persists the repaired tree, so the stored copy also carries the
        // filled-in defaults.
        save();
        // The legacy migration runs only when Config holds a token; check() itself saves and then
        // calls Config.clear() when it finishes.
        if(Config.Exist("token")) { check(); }

        // Only a custom theme background is preloaded; the bundled background drawable serves as
        // both placeholder and error image if that source fails.
        if(!(config.getSettings().getTheme().getBackground() == null))
        {
            RequestBuilder<Drawable> requestBuilder = Glide.with(App.getContext()).load(config.getSettings().getTheme().getBackground()).placeholder(R.drawable.background);
                                     requestBuilder = requestBuilder.error(R.drawable.background);
                                     requestBuilder = requestBuilder.priority(Priority.HIGH);
                                     requestBuilder = requestBuilder.centerCrop();
                                     // preload() fetches and decodes the image into Glide's cache
                                     // without showing it anywhere.
                                     requestBuilder.preload();
        }

        // The bundled background is always preloaded, center-cropped at high priority, whether or
        // not a theme image exists.
        RequestBuilder<Drawable> requestBuilder = Glide.with(App.getContext()).load(R.drawable.background);
                                 requestBuilder = requestBuilder.centerCrop();
                                 requestBuilder = requestBuilder.priority(Priority.HIGH);
                                 requestBuilder.preload();
    }
    /**
     * Serializes the entire tree each time under the key "config" in the "app" cache directory;
     * there is no partial save.
     */
    public void save()
    {
        CacheManager.saveObject("config", "app", CacheManager.fileDir, config);
    }
    public void remove()
    {

        // The reset happens in memory before any file work, so get() returns defaults even if the
        // deletion below fails; nothing is saved here.
        config = new AppConfig();
        try
        {
            File dir = new File(CacheManager.getDirectory("app", CacheManager.fileDir));
            // Every file in the directory is removed first, so that the directory delete
            // afterwards can succeed. If the directory is missing, listFiles() returns null and
            // the resulting exception is swallowed.
            for (File file: dir.listFiles()) { file.delete(); }
            dir.delete();
        }
        catch (Exception ignored) { }

    }

    public void removeSettings()
    {
        // Goes through set(), so the new default settings are saved by the posted main-thread task
        // rather than at once. Accounts are left as they are.
        AppConfig config = set();
                  config.setSettings(new AppConfig.AppConfigSettings());
    }
    /**
     * Copies each known legacy Config key into its place in the tree, parsing text with
     * parseBoolean, parseDouble or parseInt. Keys that are not present leave the current value
     * untouched. The method then saves and clears Config.
     */
    public void check()
    {
        if(Config.Exist("token"))
        {
            // A legacy token replaces the whole account list with a single active account holding
            // that token.
            ArrayList<AppConfig.AppConfigAccounts> accounts = new ArrayList<>(Collections.singletonList(new AppConfig.AppConfigAccounts(Config.GetValue("token"), true)));
            config.setAccounts(accounts);
        }

        // Boolean.parseBoolean yields true only for "true" in any letter case; every other text
        // becomes false.
        if(Config.Exist("introduce")) { config.getSettings().getOther().setIntroduce(Boolean.parseBoolean(Config.GetValue("introduce"))); }

        if(Config.Exist("main_open_places")) { config.getSettings().getMainScreen().setOpenPlaces(Boolean.parseBoolean(Config.GetValue("main_open_places"))); }
        if(Config.Exist("main_first_places")) { config.getSettings().getMainScreen().setFirstPlaces(Boolean.parseBoolean(Config.GetValue("main_first_places"))); }

        if(Config.Exist("auto_low_energy_mode")) { config.getSettings().getOther().setAutoLowEnergyMode(Boolean.parseBoolean(Config.GetValue("auto_low_energy_mode"))); }
        if(Config.Exist("push_token")) { config.getSettings().getOther().setPushToken(Config.GetValue("push_token")); }

        if(Config.Exist("camera_mode")) { config.getSettings().getCamera().setMode(Config.GetValue("camera_mode")); }
        if(Config.Exist("camera_w_mode")) { config.getSettings().getCamera().setWMode(Boolean.parseBoolean(Config.GetValue("camera_w_mode"))); }
        if(Config.Exist("gallery_autoplay")) { config.getSettings().getGallery().setAutoplay(Boolean.parseBoolean(Config.GetValue("gallery_autoplay"))); }
        if(Config.Exist("gallery_cropped")) { config.getSettings().getGallery().setCropped(Boolean.parseBoolean(Config.GetValue("gallery_cropped"))); }

        if(Config.Exist("authentication")) { config.getSettings().getOther().setAuthentication(Boolean.parseBoolean(Config.GetValue("authentication"))); }
        // The stored text must be numeric: "1.5" becomes 1.5.
        if(Config.Exist("contacts_size")) { config.getSettings().getOther().setContactsSize(Double.parseDouble(Config.GetValue("contacts_size"))); }
        if(Config.Exist("manuals")) { config.getSettings().getOther().setManuals(Config.GetValue("manuals")); }

        if(Config.Exist("checkin_privacy_setting"))
        {
            String value = Config.GetValue("checkin_privacy_setting");
            // An empty privacy value is read as -1, the same value as the field default, so
            // parseInt always receives digits in that case.
            if(value.isEmpty()) { value = "-1"; }

            // For example, a stored "2" sets privacy to 2.
            config.getSettings().getCheckin().setPrivacy(Integer.parseInt(value));
        }

        if(Config.Exist("checkin_comment_setting")) { config.getSettings().getCheckin().setComment(Boolean.parseBoolean(Config.GetValue("checkin_comment_setting"))); }
        if(Config.Exist("checkin_save_setting")) { config.getSettings().getCheckin().setDownload(Boolean.parseBoolean(Config.GetValue("checkin_save_setting"))); }
        if(Config.Exist("checkin_save_gallery")) { config.getSettings().getCheckin().setSaveGallery(Boolean.parseBoolean(Config.GetValue("checkin_save_gallery"))); }

        if(Config.Exist("global_map_navigation_positions")) { config.getSettings().getGlobalMap().setNavigationPositions(Config.GetValue("global_map_navigation_positions")); }
        if(Config.Exist("global_map_location_status")) { config.getSettings().getGlobalMap().setLocationStatus(Config.GetValue("global_map_location_status")); }
        if(Config.Exist("contact_request"))
        {
            String data = Config.GetValue("contact_request");
            // An empty value leaves contact_request as it was, which for a fresh tree is null. A
            // stored "true" sets it to true.
            if(!data.isEmpty()) { config.getSettings().getOther().setContactRequest(Boolean.parseBoolean(data)); }
        }

        // Saving before clearing means the migrated values are on disk before the legacy entries
        // are removed.
        save();
        Config.clear();
    }

    /**
     * Returns the live tree; edits through it are seen by every reader at once but are not saved
     * until something calls save().
     */
    public AppConfig get()
    {
        return config;
    }
    public AppConfig set()
    {
        // set() returns the same instance that get() does. The posted task reassigns it and saves
        // it later on the main thread. When set() is called on the main thread, edits made in the
        // same message, after set() returns, are included in that save.
        AppConfig temp = config;
        Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> { AppConfigManager.getInstance().config = temp; save(); });

        return temp;
    }

    /**
     * Root of the persisted tree: an account list plus nested settings groups. Each group's
     * check() swaps nulls for the same defaults its field initializers use, so a repaired copy
     * matches a fresh one. The fixed serialVersionUID lets copies saved before a field was added
     * still be read, with the new field arriving as null.
     */
    static public class AppConfig implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private ArrayList<AppConfigAccounts> accounts = new ArrayList<>();
        private AppConfigSettings settings = new AppConfigSettings();

        public void check()
        {
            // A null list becomes an empty one; otherwise each stored account repairs its own
            // fields.
            if(accounts == null) { accounts = new ArrayList<>(); }
            else if(!accounts.isEmpty()) { for (AppConfigAccounts account: accounts) { account.check(); } }

            // A missing settings object is rebuilt whole; an existing one repairs each of its
            // sections.
            if(settings == null) { settings = new AppConfigSettings(); }
            else { settings.check(); }
        }

        public ArrayList<AppConfigAccounts> getAccounts()
        {
            return accounts;
        }
        public AppConfigSettings getSettings()
        {
            return settings;
        }

        public void setAccounts(ArrayList<AppConfigAccounts> accounts)
        {
            this.accounts = accounts;
        }
        public void setSettings(AppConfigSettings settings)
        {
            this.settings = settings;
        }

        /**
         * One stored login: its token and whether it is the active account. There is no no-arg
         * constructor, which Java serialization does not need here because the superclass is
         * Object.
         */
        static public class AppConfigAccounts implements Serializable
        {
            private static final long serialVersionUID = 1L;
            private String token = "";
            private Boolean isActive = false;

            /**
             * Turns a deserialized null token into an empty string and a null isActive into false.
             */
            public void check()
            {
                if(token == null) { token = ""; }
                if(isActive == null) { isActive = false; }
            }

            public String getToken()
            {
                return token;
            }
            public Boolean getIsActive()
            {
                return isActive;
            }

            public void setToken(String token)
            {
                this.token = token;
            }
            public void setIsActive(Boolean isActive)
            {
                this.isActive = isActive;
            }

            public AppConfigAccounts(String token, Boolean isActive)
            {
                this.token = token;
                this.isActive = isActive;
            }
        }
        /**
         * Groups the settings sections. Each section is either rebuilt from defaults when missing
         * or asked to repair its own fields.
         */
        static public class AppConfigSettings implements Serializable
        {
            private static final long serialVersionUID = 1L;
            private AppConfigSettingsMainScreen main_screen = new AppConfigSettingsMainScreen();
            private AppConfigSettingsCamera camera = new AppConfigSettingsCamera();
            private AppConfigSettingsGallery gallery = new AppConfigSettingsGallery();
            private AppConfigSettingsCheckin checkin = new AppConfigSettingsCheckin();
            private AppConfigSettingsGlobalMap global_map = new AppConfigSettingsGlobalMap();
            private AppConfigSettingsOther other = new AppConfigSettingsOther();
            private AppConfigSettingsTheme theme = new AppConfigSettingsTheme();

            public void check()
            {
                if(main_screen == null) { main_screen = new AppConfigSettingsMainScreen(); }
                else { main_screen.check(); }

                if(camera == null) { camera = new AppConfigSettingsCamera(); }
                else { camera.check(); }

                if(gallery == null) { gallery = new AppConfigSettingsGallery(); }
                else { gallery.check(); }

                if(checkin == null) { checkin = new AppConfigSettingsCheckin(); }
                else { checkin.check(); }

                if(global_map == null) { global_map = new AppConfigSettingsGlobalMap(); }
                else { global_map.check(); }

                if(other == null) { other = new AppConfigSettingsOther(); }
                else { other.check(); }

                // Theme has no check() of its own: only a missing theme object is replaced, and
                // its fields are meant to stay null until set.
                if(theme == null) { theme = new AppConfigSettingsTheme(); }
            }

            public AppConfigSettingsMainScreen getMainScreen()
            {
                return main_screen;
            }
            public AppConfigSettingsCamera getCamera()
            {
                return camera;
            }
            public AppConfigSettingsGallery getGallery()
            {
                return gallery;
            }
            public AppConfigSettingsCheckin getCheckin()
            {
                return checkin;
            }
            public AppConfigSettingsGlobalMap getGlobalMap()
            {
                return global_map;
            }
            public AppConfigSettingsOther getOther()
            {
                return other;
            }
            public AppConfigSettingsTheme getTheme()
            {
                return theme;
            }
        }

        /**
         * Both main-screen flags default to true, both at construction and after repair.
         */
        static public class AppConfigSettingsMainScreen implements Serializable
        {
            private static final long serialVersionUID = 1L;
            private Boolean open_places = true;
            private Boolean first_places = true;

            public void check()
            {
                if(open_places == null) { open_places = true; }
                if(first_places == null) { first_places = true; }
            }

            public Boolean getOpenPlaces()
            {
                return open_places;
            }
            public Boolean getFirstPlaces()
            {
                return first_places;
            }

            public void setOpenPlaces(Boolean open_places)
            {
                this.open_places = open_places;
            }
            public void setFirstPlaces(Boolean first_places)
            {
                this.first_places = first_places;
            }
        }
        /**
         * Camera preferences. mode defaults to "photo" and w_mode to false, while mirroring,
         * scanning and shutter sound default to true. check() restores the same values.
         */
        static public class AppConfigSettingsCamera implements Serializable
        {
            private static final long serialVersionUID = 1L;
            private String mode = "photo";
            private Boolean w_mode = false;
            private Boolean front_mirror = true;
            private Boolean scanning = true;
            private Boolean shutter_sound = true;

            public void check()
            {
                if(mode == null) { mode = "photo"; }
                if(w_mode == null) { w_mode = false; }
                if(front_mirror == null) { front_mirror = true; }
                if(scanning == null) { scanning = true; }
                if(shutter_sound == null) { shutter_sound = true; }
            }

            public String getMode() { return mode; }
            public Boolean getWMode() { return w_mode; }
            public Boolean getFrontMirror() { return front_mirror; }
            public Boolean getScanning() { return scanning; }
            public Boolean getShutterSound() { return shutter_sound; }

            public void setMode(String mode) { this.mode = mode; }
            public void setWMode(Boolean w_mode) { this.w_mode = w_mode; }
            public void setFrontMirror(Boolean front_mirror) { this.front_mirror = front_mirror; }
            public void setScanning(Boolean scanning) { this.scanning = scanning; }
            public void setShutterSound(Boolean shutter_sound) { this.shutter_sound = shutter_sound; }
        }
        /**
         * Both gallery flags default to true, both at construction and after repair.
         */
        static public class AppConfigSettingsGallery implements Serializable
        {
            private static final long serialVersionUID = 1L;
            private Boolean autoplay = true;
            private Boolean cropped = true;

            public void check()
            {
                if(autoplay == null) { autoplay = true; }
                if(cropped == null) { cropped = true; }
            }

            public Boolean getAutoplay()
            {
                return autoplay;
            }
            public Boolean getCropped()
            {
                return cropped;
            }

            public void setAutoplay(Boolean autoplay)
            {
                this.autoplay = autoplay;
            }
            public void setCropped(Boolean cropped)
            {
                this.cropped = cropped;
            }
        }
        /**
         * Check-in preferences: privacy defaults to -1 and comment to true, while gallery saving
         * and download default to false.
         */
        static public class AppConfigSettingsCheckin implements Serializable
        {
            private static final long serialVersionUID = 1L;
            /**
             * -1 is also what the manager's check() substitutes for an empty legacy privacy value.
             */
            private Integer privacy = -1;
            private Boolean comment = true;
            private Boolean save_gallery = false;
            private Boolean download = false;

            public void check()
            {
                if(privacy == null) { privacy = -1; }
                if(comment == null) { comment = true; }
                if(save_gallery == null) { save_gallery = false; }
                if(download == null) { download = false; }
            }

            public Integer getPrivacy()
            {
                return privacy;
            }
            public Boolean getComment()
            {
                return comment;
            }
            public Boolean getSaveGallery()
            {
                return save_gallery;
            }
            public Boolean getDownload()
            {
                return download;
            }

            public void setPrivacy(Integer privacy)
            {
                this.privacy = privacy;
            }
            public void setComment(Boolean comment)
            {
                this.comment = comment;
            }
            public void setSaveGallery(Boolean save_gallery)
            {
                this.save_gallery = save_gallery;
            }
            public void setDownload(Boolean download)
            {
                this.download = download;
            }
        }
        /**
         * Navigation positions are kept as one string, empty by default; location status defaults
         * to "return".
         */
        static public class AppConfigSettingsGlobalMap implements Serializable
        {
            private static final long serialVersionUID = 1L;
            private String navigation_positions = "";
            private String location_status = "return";

            public void check()
            {
                if(navigation_positions == null) { navigation_positions = ""; }
                if(location_status == null) { location_status = "return"; }
            }

            public String getNavigationPositions()
            {
                return navigation_positions;
            }
            public String getLocationStatus()
            {
                return location_status;
            }

            public void setNavigationPositions(String navigation_positions)
            {
                this.navigation_positions = navigation_positions;
            }
            public void setLocationStatus(String location_status) { this.location_status = location_status; }
        }
        /**
         * Miscellaneous preferences. check() repairs every field except contact_request.
         */
        static public class AppConfigSettingsOther implements Serializable
        {
            private static final long serialVersionUID = 1L;
            private Boolean introduce = false;
            private Boolean auto_low_energy_mode = true;
            private String push_token = "";
            private Boolean authentication = false;
            /**
             * A boxed Double, so an old copy missing this field deserializes it as null until
             * check() resets it to 0.0.
             */
            private Double contacts_size = 0.0;
            /**
             * Starts null and is left null by check(), so getContactRequest() can return null
             * until setContactRequest() or the legacy migration sets it.
             */
            private Boolean contact_request = null;
            private String manuals = "";

            public void check()
            {
                if(introduce == null) { introduce = false; }
                if(auto_low_energy_mode == null) { auto_low_energy_mode = true; }
                if(push_token == null) { push_token = ""; }
                if(authentication == null) { authentication = false; }
                if(contacts_size == null) { contacts_size = 0.0; }
                if(manuals == null) { manuals = ""; }
            }

            public Boolean getIntroduce()
            {
                return introduce;
            }
            public Boolean getAutoLowEnergyMode()
            {
                return auto_low_energy_mode;
            }
            public String getPushToken()
            {
                return push_token;
            }
            public Boolean getAuthentication()
            {
                return authentication;
            }
            public Double getContactsSize()
            {
                return contacts_size;
            }
            public Boolean getContactRequest()
            {
                return contact_request;
            }
            public String getManuals()
            {
                return manuals;
            }

            public void setIntroduce(Boolean introduce)
            {
                this.introduce = introduce;
            }
            public void setAutoLowEnergyMode(Boolean auto_low_energy_mode)
            {
                this.auto_low_energy_mode = auto_low_energy_mode;
            }
            public void setPushToken(String push_token)
            {
                this.push_token = push_token;
            }
            public void setAuthentication(Boolean authentication)
            {
                this.authentication = authentication;
            }
            public void setContactsSize(Double contacts_size)
            {
                this.contacts_size = contacts_size;
            }
            public void setContactRequest(Boolean contact_request)
            {
                this.contact_request = contact_request;
            }
            public void setManuals(String manuals)
            {
                this.manuals = manuals;
            }
        }
        /**
         * Theme images have no check(); background and icon stay null unless set. load() preloads
         * the background with Glide only when it is non-null.
         */
        static public class AppConfigSettingsTheme implements Serializable
        {
            private static final long serialVersionUID = 1L;
            private String background = null;
            private String icon = null;

            public String getBackground() { return background; }
            public String getIcon() { return icon; }

            public void setBackground(String background) { this.background = background; }
            public void setIcon(String icon) { this.icon = icon; }
        }
    }
}
