/*
 * Plays one sound at a time, from either a bundled raw resource or a downloaded file cached on
 * disk. play picks the source: a name that is not a URL is looked up as a raw resource, while a
 * URL is played from the cache or fetched and cached first. Both paths end in start, which stops
 * and releases the current player. start also installs listeners that release the new player when
 * it finishes or fails. The player field is the only shared state: it holds the last started sound
 * until that sound ends or is replaced.
 */
package com.f2p.face2place.managers.system;

import android.content.Context;
import android.media.MediaPlayer;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;

import java.io.File;

/**
 * Plays a sound the server names: a URL, downloaded once into the "audios" cache directory, or the
 * name of a bundled raw sound such as "ping". A new sound stops the one playing.
 */
public class MediaPlayerManager {

    private static MediaPlayerManager instance;
    private MediaPlayer player;

    public static MediaPlayerManager getInstance() {
        if (instance == null) { instance = new MediaPlayerManager(); }
        return instance;
    }

    public void play(String media) {
        if (media == null || media.isEmpty()) return;
        if (!Components.isValidURL(media)) {
            Context context = App.getContext();
            // getIdentifier returns 0 when no raw resource has that name; then nothing is played.
            int id = context.getResources().getIdentifier(media, "raw", context.getPackageName());
            // A raw resource has no cache file to delete on error, so the path is null.
            if (id != 0) start(MediaPlayer.create(context, id), null);
            return;
        }
        String file = CacheManager.getFile(media, "audios", CacheManager.fileDir);
        // A cache hit plays at once, with no request.
        if (file != null) { playFile(file); return; }
        Connection.getInstance().makeGetRequest(media, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                if (data == null || data.length == 0) return;
                CacheManager.saveFile(media, "audios", CacheManager.fileDir, data);
                // The path is read back from the cache after saving, and nothing plays if the save
                // left no file.
                String saved = CacheManager.getFile(media, "audios", CacheManager.fileDir);
                if (saved != null) playFile(saved);
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onProgress(double pos) {
            }
        });
    }

    /**
     * A cached file that cannot be played is deleted, so the next request downloads it again.
     */
    private void playFile(String path) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (Exception e) {
            // Released here because start never takes this player.
            mediaPlayer.release();
            new File(path).delete();
            return;
        }
        start(mediaPlayer, path);
    }

    private void start(MediaPlayer mediaPlayer, String path) {
        if (mediaPlayer == null) return;
        stop();
        player = mediaPlayer;
        // player is cleared only if it still points at this one, so a sound that ends after being
        // replaced does not clear the new one.
        mediaPlayer.setOnCompletionListener(mp -> { if (player == mp) player = null; mp.release(); });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // On a playback error the cached file is deleted so the next play downloads it again;
            // returning true marks the error handled, so no completion callback follows.
            if (path != null) new File(path).delete();
            if (player == mp) player = null;
            mp.release();
            return true;
        });
        mediaPlayer.start();
    }

    private void stop() {
        if (player == null) return;
        // stop can throw in some player states; that is ignored because release follows anyway.
        try { player.stop(); } catch (Exception ignored) {}
        player.release();
        player = null;
    }
}
