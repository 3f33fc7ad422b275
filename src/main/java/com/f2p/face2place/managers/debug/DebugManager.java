/*
 * Loads saved debug options and logs, then removes five debug keys from Config on each load, so
 * those keys never outlast a restart.
 */
package com.f2p.face2place.managers.debug;

import com.f2p.face2place.classes.Config;

public class DebugManager {
    public static boolean isNeedReset = false;
    public static void load() {
        DebugOptionsManager.load();
        DebugLogsManager.load();

        Config.Remove("debug_enabled");
        Config.Remove("debug_test_api");
        Config.Remove("debug_full_logs");
        Config.Remove("debug_nfc_lock_enabled");
        Config.Remove("debug_new_text_edit");
    }
}
