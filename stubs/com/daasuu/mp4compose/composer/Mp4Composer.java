// Stand-in for Mp4Composer (com.daasuu.mp4compose): copies the video to dest on a background thread.
// Mirroring (flipHorizontal) needs a GL renderer and re-encoder, so the output is a plain, unmirrored copy.
package com.daasuu.mp4compose.composer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Mp4Composer {
    private final String srcPath, destPath;
    private Listener listener;

    public interface Listener {
        void onProgress(double progress);

        void onCurrentWrittenVideoTime(long timeUs);

        void onCompleted();

        /**
         * Never called in this stub.
         */
        void onCanceled();

        void onFailed(Exception exception);
    }

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public Mp4Composer flipHorizontal(boolean flip) {
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        new Thread(this::compose, "Mp4Composer").start();
        return this;
    }

    private void compose() {
        long total = new File(srcPath).length(), done = 0;
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(destPath)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                // Progress here is the fraction of source bytes copied, and
                // onCurrentWrittenVideoTime is never called, unlike Mp4Composer, which tracks
                // encoded video time.
                if (listener != null && total > 0) listener.onProgress((double) done / total);
            }
        } catch (Exception e) {
            new File(destPath).delete();
            if (listener != null) listener.onFailed(e);
            return;
        }
        if (listener != null) listener.onCompleted();
    }
}
