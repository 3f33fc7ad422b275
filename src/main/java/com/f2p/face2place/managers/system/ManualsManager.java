/*
 * Keeps per-manual step numbers in a static map, filled lazily from the app config on first use
 * and written back as a JSON string after every change. Each accessor calls load when nothing has
 * been loaded yet, so the config is read at most once until load is called again. removeAll skips
 * reading and stores an empty object.
 */
package com.f2p.face2place.managers.system;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tutorial (manual) progress: the last step reached per manual name, such as "main_screen" (steps
 * 0-6), "location_always" or "contacts". Kept as a JSON object in AppConfig settings.other.manuals.
 */
public class ManualsManager {

    private static final Map<String, Integer> manuals = new LinkedHashMap<>();
    private static boolean loaded = false;

    /**
     * Reads the stored progress; an empty or unreadable value means no manual was seen yet.
     */
    public static void load() {
        manuals.clear();
        // loaded is set before reading, so a failed parse still counts as loaded and leaves an
        // empty map rather than retrying on every call.
        loaded = true;
        try {
            String stored = AppConfigManager.getInstance().get().getSettings().getOther().getManuals();
            if (stored == null || stored.isEmpty()) return;
            JSONObject json = new JSONObject(stored);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A value that is not a number is stored as step 0.
                manuals.put(key, json.optInt(key, 0));
            }
        } catch (Exception ignored) {}
    }

    public static void add(String name, int step) {
        if (!loaded) load();
        manuals.put(name, step);
        save();
    }

    public static boolean exist(String name) {
        if (!loaded) load();
        return manuals.containsKey(name);
    }

    /**
     * The step reached, 0 when the manual was never started.
     */
    public static int getStep(String name) {
        if (!loaded) load();
        Integer step = manuals.get(name);
        return step == null ? 0 : step;
    }

    public static void remove(String name) {
        if (!loaded) load();
        manuals.remove(name);
        save();
    }

    public static void removeAll() {
        manuals.clear();
        loaded = true;
        save();
    }

    private static void save() {
        // The whole map is serialized each time, so the stored string mirrors the map, e.g.
        // {"main_screen":6}.
        AppConfigManager.getInstance().set().getSettings().getOther().setManuals(new JSONObject(manuals).toString());
    }
}
