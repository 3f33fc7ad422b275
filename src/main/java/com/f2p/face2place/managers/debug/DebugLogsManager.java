/*
 * Keeps debug log entries in a static list and writes the whole list to a cache file through
 * CacheManager after every change. load reads the saved list, drops entries dated 14 or more days
 * before now, and rewrites the file only if something was dropped. Removal matches entries by
 * content text, and getFileSize reports the serialised byte length of the list.
 */
package com.f2p.face2place.managers.debug;

import com.f2p.face2place.managers.system.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DebugLogsManager {
    static ArrayList<DebugLogs> temp_logs = new ArrayList<>();

    public static void load() {
        try {
            ObjectInputStream in = CacheManager.getObject("logs", "debug", CacheManager.fileDir);
            if (in != null) {
                Boolean need_update = false;
                temp_logs = (ArrayList<DebugLogs>) in.readObject();
                // Drop logs older than 14 days
                for (DebugLogs log : new ArrayList<>(temp_logs)) {
                    // Dates are epoch milliseconds. A log from 15 days ago gives a diff of about
                    // 1,296,000,000 ms, toDays returns 15 and the entry is removed. Looping over a
                    // copy allows removal from the live list.
                    long diff = Calendar.getInstance().getTime().getTime() - log.getDate();
                    if (TimeUnit.MILLISECONDS.toDays(diff) >= 14) {
                        need_update = true;
                        temp_logs.remove(log);
                    }
                }
                if (need_update) {
                    save();
                }
            }
            in.close();
        }
        catch (Exception ignored) {
        }
    }
    public static void save() {
        CacheManager.saveObject("logs", "debug", CacheManager.fileDir, temp_logs);
    }

    public static void add(DebugLogs log) {
        temp_logs.add(log);
        save();
    }

    /**
     * Removes only the first entry with equal content. The break right after the index-based
     * removal keeps the enhanced for loop from continuing over the changed list. A stored entry
     * with null content throws.
     */
    public static void remove(DebugLogs log) {
        int index = -1;
        for (DebugLogs log_old : temp_logs) {
            index++;
            if (log_old.getContent().equals(log.getContent())) {
                temp_logs.remove(index);
                save();
                break;
            }
        }
    }
    /**
     * Unlike removeAll in the check-in queue, this also saves the now-empty list.
     */
    public static void removeAll() {
        temp_logs.clear();
        save();
    }
    /**
     * Returns 0 if serialisation fails, for example when an entry holds a non-serialisable value.
     */
    public static long getFileSize() {
        try {
            return getBytesFromList(temp_logs);
        } catch (IOException e) {
            return 0;
        }
    }
    public static long getBytesFromList(ArrayList<?> list) throws IOException {
        ByteArrayOutputStream b_out = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(b_out);
        out.writeObject(list);
        out.close();
        return b_out.toByteArray().length;
    }
    public static int size() { return temp_logs.size(); }
    public static ArrayList<DebugLogs> get() {
        return temp_logs;
    }

    /**
     * No serialVersionUID is declared, so the JVM derives one from the class structure.
     */
    public static class DebugLogs implements Serializable {
        private Long date;
        private String link;
        private String params;
        private String content;
        public DebugLogs(Long date, String link, String params, String content) {
            this.date = date;
            this.link = link;
            this.params = params;
            this.content = content;
        }

        public Long getDate() {
            return date;
        }
        public String getLink() {
            return link;
        }
        public String getParams() {
            return params;
        }
        public String getContent() {
            return content;
        }
    }
}
