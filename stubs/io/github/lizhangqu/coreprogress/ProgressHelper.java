// Stand-in for coreprogress (io.github.lizhangqu.coreprogress): wraps a RequestBody and reports the bytes really written to the sink.
package io.github.lizhangqu.coreprogress;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public final class ProgressHelper {
    private static final long MIN_INTERVAL_MS = 100;

    private ProgressHelper() {}

    public static RequestBody withProgress(RequestBody body, ProgressUIListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = contentLength();
                long start = SystemClock.elapsedRealtime();
                main.post(() -> listener.onUIProgressStart(total));
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written, lastReport;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastReport < MIN_INTERVAL_MS && written != total) return;
                        lastReport = now;
                        long num = written;
                        float percent = total > 0 ? (float) num / total : -1f;
                        float speed = num * 1000f / Math.max(1, now - start);
                        main.post(() -> listener.onUIProgressChanged(num, total, percent, speed));
                    }
                });
                body.writeTo(counting);
                counting.flush();
                main.post(listener::onUIProgressFinish);
            }
        };
    }
}
