// Stand-in for uCrop's UCropActivity (com.yalantis.ucrop): no crop editor; centre-crops the source to the requested aspect
// (or keeps the source aspect), upright per EXIF, writes a JPEG to the output URI and returns it.
package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends AppCompatActivity {
    private static final int RESULT_ERROR = 96;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri src = in.getParcelableExtra(UCrop.EXTRA_INPUT_URI), dst = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        float ax = in.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0), ay = in.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0);
        new Thread(() -> {
            boolean ok;
            try {
                ok = crop(src, dst, ax, ay);
            } catch (Exception | OutOfMemoryError e) {
                ok = false;
            }
            boolean done = ok;
            runOnUiThread(() -> {
                // Only the output URI is returned, while uCrop also adds the crop's aspect ratio,
                // size and offsets.
                if (done) setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, dst));
                else setResult(RESULT_ERROR, new Intent());
                finish();
            });
        }, "UCrop").start();
    }

    private boolean crop(Uri src, Uri dst, float ax, float ay) throws IOException {
        Bitmap bmp;
        try (InputStream is = open(src)) {
            bmp = BitmapFactory.decodeStream(is);
        }
        if (bmp == null || dst == null) return false;
        int degrees = 0;
        try (InputStream is = open(src)) {
            int o = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException ignored) {
        }
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        int w = bmp.getWidth(), h = bmp.getHeight(), cw = w, ch = h;
        if (ax > 0 && ay > 0) {
            float target = ax / ay;
            if ((float) w / h > target) cw = Math.max(1, Math.round(h * target));
            else ch = Math.max(1, Math.round(w / target));
        }
        Bitmap out = Bitmap.createBitmap(bmp, (w - cw) / 2, (h - ch) / 2, cw, ch);
        try (OutputStream os = "file".equals(dst.getScheme()) ? new FileOutputStream(dst.getPath())
                : getContentResolver().openOutputStream(dst)) {
            return os != null && out.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    private InputStream open(Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri);
    }
}
