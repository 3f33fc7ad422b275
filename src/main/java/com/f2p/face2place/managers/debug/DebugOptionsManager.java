/*
 * Holds a persisted list of enabled debug option names and reconciles it with the profile's debug
 * and active option lists in update. add skips names already present, and add, remove and
 * removeAll save after each change.
 */
package com.f2p.face2place.managers.debug;

import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.CacheManager;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class DebugOptionsManager {
    static List<String> options = new ArrayList<>();

    public static void load() {
        try {
            ObjectInputStream in = CacheManager.getObject("options", "debug", CacheManager.fileDir);
            if (in != null) {
                options = (ArrayList<String>) in.readObject();
            }
            in.close();
        }
        catch (Exception ignored) {
        }
    }
    public static void save() {
        CacheManager.saveObject("options", "debug", CacheManager.fileDir, options);
    }

    public static Boolean contains(String option) {
        return options.contains(option);
    }

    public static void add(String option) {
        if (contains(option))               return;
        options.add(option);
        save();
    }

    public static void remove(String option) {
        options.remove(option);
        save();
    }
    public static void update() {
        List<String> debug_options = ProfileManager.getDebugOptions();
        List<String> active_options = ProfileManager.getActiveOptions();

        // Profiles at level 4 or higher keep their local options unchanged.
        if (ProfileManager.getLevel() >= 4) {
            return;
        }

        if (!active_options.isEmpty()) {
            for (String option : new ArrayList<>(active_options)) {
                if (!debug_options.contains(option) && !options.contains(option)) {
                    // Active options that are not profile debug options are added without an
                    // immediate save. They reach the file only if a later removal or add saves the
                    // list.
                    options.add(option);
                }
            }
        }

        if (!options.isEmpty()) {
            for (String option : new ArrayList<>(options)) {
                // Drops any option that is not a profile debug option, not "log" and not active,
                // and each removal saves the list. For example, options [log, x] with empty
                // profile lists become [log].
                if (!debug_options.contains(option) && !option.equals("log") && !active_options.contains(option)) {
                    remove(option);
                }
            }
        }
    }

    public static void removeAll() {
        options.clear();
        save();
    }
}
