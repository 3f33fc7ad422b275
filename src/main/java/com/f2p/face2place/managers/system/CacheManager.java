/*
 * Stores, reads, expires and measures the app's cached files, all through static methods. Entries
 * live in subfolders of the app files directory or cache directory named by a type string.
 * getDirectory creates each folder on demand, so every read and size query also makes the folder
 * if it is missing. Entry names are URL-encoded into one flat file name, and each write form has a
 * matching read: saveObject with getObject, save with get, saveFile with getFile. Category strings
 * such as "photo" or "video" are shared by remove(type) and getSize(type), while removeAll and
 * checkDateAll act on all categories at once.
 */
package com.f2p.face2place.managers.system;

import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import com.bumptech.glide.Glide;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.managers.SearchManager;
import com.f2p.face2place.managers.checkin.CheckinStorageManager;
import com.f2p.face2place.managers.map.MapGlobalManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CacheManager {
    /**
     * Age limits in days used by checkDateAll: otherLifeDays for the "other" folder and videoLife
     * for both videos and audios.
     */
    static int otherLifeDays = 30;
    static int videoLife = 5;

    /**
     * Read when the class loads, so App.getContext() must already return a context before any
     * method here is first used.
     */
    public static String fileDir = App.getContext().getFilesDir().getPath();
    public static String cacheDir = App.getContext().getCacheDir().getPath();

    public static String getDirectory(String name, String dir) {
        // mkdirs runs on every call, including reads; the returned path ends in a slash, and the
        // extra slash that callers add is collapsed by File.
        new File(dir + "/" + name + "/").mkdirs();
        return dir + "/" + name + "/";
    }

    public static String getDirectory(String link, String name, String dir) {
        new File(dir + "/" + link + "/" + name + "/").mkdirs();
        return dir + "/" + link + "/" + name + "/";
    }

    /**
     * Builds a file name from the MD5 digest of name plus ext. Bytes are written with
     * Integer.toHexString and no padding, so a byte like 0x0a gives "a" and the hex part can be 16
     * to 32 characters long. On NoSuchAlgorithmException the trace is printed and an empty name is
     * returned.
     */
    public static String getName(String name, String ext) {
        String filename = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(name.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            filename = hexString.toString() + ext;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return filename;
    }

    /**
     * Returns false on any error as well as when the file is missing.
     */
    public static Boolean exist(String name_, String type, String dir) {
        try {
            // URL-encoding turns any key into one file name inside the type folder: "a/b c"
            // becomes "a%2Fb+c".
            String name = URLEncoder.encode(name_, "UTF-8");
            File file = new File(getDirectory(type, dir) + "/" + name);
            return file.exists();
        }catch (Exception ignored){}
        return false;
    }

    /**
     * Writes object with Java serialization, replacing any file of the same name; object must be
     * Serializable, and a failure is printed, not thrown.
     */
    public static void saveObject(String name_, String type, String dir, Object object) {
        try {
            String name = URLEncoder.encode(name_, "UTF-8");
            File file = new File(getDirectory(type, dir) + "/" + name);
            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void save(String name_, String type, String dir, byte[] data) {
        try {
            String name = URLEncoder.encode(name_, "UTF-8");
            File file = new File(getDirectory(type, dir) + "/" + name);
            // The byte array is wrapped in Java serialization, so only get can read it back;
            // saveFile writes the raw bytes instead.
            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(data);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes raw bytes so the file can be used directly by path through getFile.
     */
    public static void saveFile(String name_, String type, String dir, byte[] data) {
        try {
            String name = URLEncoder.encode(name_, "UTF-8");
            File file = new File(getDirectory(type, dir) + "/" + name);
            OutputStream os = new FileOutputStream(file);
            os.write(data);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an open stream that the caller must read and close; null when the file is missing or
     * opening fails.
     */
    public static ObjectInputStream getObject(String name_, String type, String dir) {
        try {
            String name = URLEncoder.encode(name_, "UTF-8");
            File file = new File(getDirectory(type, dir) + "/" + name);
            if (file.exists()) {
                return new ObjectInputStream(new FileInputStream(file));
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static byte[] get(String name_, String type, String dir) {
        try {
            String name = URLEncoder.encode(name_, "UTF-8");
            File file = new File(getDirectory(type, dir) + "/" + name);
            if (file.exists()) {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                // A file not written by save fails here or when the stream opens; any such
                // exception yields null.
                byte[] data = (byte[]) in.readObject();
                in.close();
                return data;
            }
        } catch (Exception ignored) {}
        return null;
    }
    public static String getFile(String name_, String type, String dir) {
        try {
            String name = URLEncoder.encode(name_, "UTF-8");
            File file = new File(getDirectory(type, dir) + "/" + name);
            if (file.exists()) {
                // Only the path is returned; the file is not read.
                return file.getPath();
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static void remove(String name_, String type, String dir) {
        try {
            String name = URLEncoder.encode(name_, "UTF-8");
            File file = new File(getDirectory(type, dir) + "/" + name);
            if (file.exists()) {
                // The delete result is not checked, and a missing file is simply a no-op.
                file.delete();
            }
            return;
        } catch (Exception ignored) {}
    }

    public static void removeAll() {
        // Glide requires clearMemory on the main thread and clearDiskCache off it, so the disk
        // part is handed to AsyncTask and may finish after this method returns.
        Glide.get(App.getContext()).clearMemory();
        AsyncTask.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(App.getContext()).clearDiskCache();
                    }
                });
        SearchManager.clear();
        MapGlobalManager.clear();
        UrlCacher.getInstance().removeAll();
        CheckinStorageManager.getInstance().removeAll();
        // clearTemp removes loose media in the cache directory; the deletions below remove each
        // folder itself, and the next getDirectory call recreates it.
        clearTemp();
        deleteRecursive(new File(getDirectory("videos", fileDir)));
        deleteRecursive(new File(getDirectory("audios", fileDir)));
        deleteRecursive(new File(getDirectory("other", fileDir)));
        deleteRecursive(new File(getDirectory("checkins", fileDir)));
        try {
            // WebView storage and cookies are cleared last; an exception here is swallowed after
            // everything above has already run.
            WebStorage.getInstance().deleteAllData();
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {}
    }

    /**
     * Deletes top-level entries whose last modification is at least the category's limit, counted
     * in whole days.
     */
    public static void checkDateAll() {
        try {
        File videoDir = new File(getDirectory("videos", fileDir));
        File audioDir = new File(getDirectory("audios", fileDir));
        File otherDir = new File(getDirectory("other", fileDir));

        File[] videos = videoDir.listFiles();
        File[] audios = audioDir.listFiles();
        File[] files = otherDir.listFiles();


        if (videos != null) {
            for (File file_ : videos) {
                Date date = new Date(file_.lastModified());
                long difference = Calendar.getInstance().getTime().getTime() - date.getTime();
                // Days are truncated: with videoLife 5, a file modified 4 days 23 hours ago gives
                // 4 and stays, while one modified 5 days 1 hour ago gives 5 and is deleted. Audio
                // files use the same videoLife limit.
                long days = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
                if (days >= videoLife) {
                    file_.delete();
                }
            }
        }

        if (audios != null) {
            for (File file_ : audios) {
                Date date = new Date(file_.lastModified());
                long difference = Calendar.getInstance().getTime().getTime() - date.getTime();
                long days = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
                if (days >= videoLife) {
                    file_.delete();
                }
            }
        }


        if (files != null) {
            for (File file_ : files) {
                Date date = new Date(file_.lastModified());
                long difference = Calendar.getInstance().getTime().getTime() - date.getTime();
                long days = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
                Log.e("dd", String.valueOf(days));
                // With otherLifeDays 30, a file 29 days and some hours old is kept.
                if (days >= otherLifeDays) {
                    file_.delete();
                }
            }
        }

        }catch (Exception ignored){}
    }

    /**
     * Deletes only top-level files in the cache directory whose extension, as reported by
     * CheckinStorageManager, is exactly "mp4", "jpg" or "jpeg"; subfolders, such as the image
     * cache folders, are skipped.
     */
    public static void clearTemp() {
       try {
           File[] files = App.getContext().getCacheDir().listFiles();
           if (files != null) {
               for (File file_ : files) {
                   if (file_.isDirectory()) {
                   } else {
                       if (CheckinStorageManager.getInstance().getFileExtension(file_).equals("mp4") || CheckinStorageManager.getInstance().getFileExtension(file_).equals("jpg") || CheckinStorageManager.getInstance().getFileExtension(file_).equals("jpeg")) {
                           file_.delete();
                       }
                   }
               }
           }
       }catch (Exception ignored){}
    }

    /**
     * Clears one category by name; an unknown name does nothing. For "photo" the disk cache is
     * cleared in the background, as in removeAll.
     */
    public static void remove(String type) {
        switch (type) {
            case "photo":
                Glide.get(App.getContext()).clearMemory();
                AsyncTask.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                Glide.get(App.getContext()).clearDiskCache();
                            }
                        });
                break;
            case "requests":
                UrlCacher.getInstance().removeAll();
                break;
            case "web":
                try {
                    WebStorage.getInstance().deleteAllData();
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                } catch (Exception ignored) {
                }
                break;
            case "audio":
                deleteRecursive(new File(getDirectory("audios", fileDir)));
                break;
            case "video":
                deleteRecursive(new File(getDirectory("videos", fileDir)));
                break;
            // Check-ins are cleared both through CheckinStorageManager and by deleting their
            // folder.
            case "checkins":
                CheckinStorageManager.getInstance().removeAll();
                deleteRecursive(new File(getDirectory("checkins", fileDir)));
                break;
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void deleteRecursive(File fileOrDirectory) {
        try{
        if (fileOrDirectory != null && fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                if (files != null) {
                    for (File child : files) {
                        deleteRecursive(child);
                    }
                }
            }
            fileOrDirectory.delete();
        }
        }catch (Exception ignored){}
    }

    /**
     * Sums file lengths recursively; a directory that cannot be listed, or a plain file passed in,
     * counts as 0.
     */
    public static long folderSize(File directory) {
        long length = 0;
        File[] files = directory.listFiles();
        if (files == null) return 0;
        for (File file : files) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    /**
     * Returns a display string from Formatter.formatFileSize. Folder-based categories measure
     * folders that getDirectory creates if missing, "requests" asks UrlCacher, and an unknown type
     * returns "0" without formatting.
     */
    public static String getSize(String type) {
        switch (type) {
            case "photo":
                // "photo" adds up both image cache folders in the cache directory.
                File image_cache = new File(getDirectory("image_cache", cacheDir));
                File image_manager_disk_cache = new File(getDirectory("image_manager_disk_cache", cacheDir));
                return Formatter.formatFileSize(App.getContext(), folderSize(image_cache) + folderSize(image_manager_disk_cache));
            case "requests":
                return Formatter.formatFileSize(App.getContext(), UrlCacher.getInstance().getFileSize());
            case "web":
                File web = new File(getDirectory("WebView", cacheDir));
                return Formatter.formatFileSize(App.getContext(), folderSize(web));
            case "audio":
                File audio = new File(getDirectory("audios", fileDir));
                return Formatter.formatFileSize(App.getContext(), folderSize(audio));
            case "video":
                File video = new File(getDirectory("videos", fileDir));
                return Formatter.formatFileSize(App.getContext(), folderSize(video));
            case "checkins":
                File checkins = new File(getDirectory("checkins", fileDir));
                return Formatter.formatFileSize(App.getContext(), folderSize(checkins));
            default:
                return "0";
        }
    }

    /**
     * Sums seven folders into one display string. This includes the "other" folder, which has no
     * getSize category, and leaves out the UrlCacher size that getSize reports for "requests".
     */
    public static String getTotalSize() {
        File videoFolder = new File(getDirectory("videos", fileDir));
        File audioFolder = new File(getDirectory("audios", fileDir));
        File otherFolder = new File(getDirectory("other", fileDir));
        File checkinsFolder = new File(getDirectory("checkins", fileDir));

        File image_cache = new File(getDirectory("image_cache", cacheDir));
        File image_manager_disk_cache = new File(getDirectory("image_manager_disk_cache", cacheDir));
        File web = new File(getDirectory("WebView", cacheDir));

        return Formatter.formatFileSize(App.getContext(), folderSize(videoFolder) + folderSize(audioFolder) + folderSize(otherFolder) + folderSize(checkinsFolder) + folderSize(image_cache) + folderSize(image_manager_disk_cache) + folderSize(web));
    }

}
