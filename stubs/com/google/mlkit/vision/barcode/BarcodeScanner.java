// Stand-in for ML Kit's BarcodeScanner (com.google.mlkit.vision.barcode): decodes the frame's luminance (Y plane),
// turned upright, with ZXing on a background thread; the Task gets the barcodes found (possibly none).
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BarcodeScanner {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    BarcodeScanner(BarcodeScannerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        // Formats other than these four are dropped; if none are left, no format hint is set and
        // ZXing tries every format it reads.
        for (int f : options.formats) {
            if (f == Barcode.FORMAT_QR_CODE) formats.add(BarcodeFormat.QR_CODE);
            else if (f == Barcode.FORMAT_EAN_8) formats.add(BarcodeFormat.EAN_8);
            else if (f == Barcode.FORMAT_EAN_13) formats.add(BarcodeFormat.EAN_13);
            else if (f == Barcode.FORMAT_DATA_MATRIX) formats.add(BarcodeFormat.DATA_MATRIX);
        }
        if (!formats.isEmpty()) hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public Task<List<Barcode>> process(InputImage image) {
        int w, h, rot = ((image.getRotationDegrees() % 360) + 360) % 360;
        byte[] lum;
        try {
            Image media = image.getMediaImage();
            w = media.getWidth();
            h = media.getHeight();
            Image.Plane plane = media.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer().duplicate();
            int rs = plane.getRowStride(), ps = plane.getPixelStride();
            lum = new byte[w * h];
            for (int r = 0; r < h; r++) {
                for (int c = 0; c < w; c++) lum[r * w + c] = buf.get(r * rs + c * ps);
            }
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        byte[] src = lum;
        int sw = w, sh = h;
        return Tasks.call(EXECUTOR, () -> {
            byte[] up = rotate(src, sw, sh, rot);
            int uw = rot % 180 == 0 ? sw : sh, uh = rot % 180 == 0 ? sh : sw;
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(up, uw, uh, 0, 0, uw, uh, false)));
            List<Barcode> found = new ArrayList<>();
            try {
                for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                    // Only the decoded text is kept; the format, bounds and other details of ML
                    // Kit's Barcode are not filled.
                    found.add(new Barcode(r.getText()));
                }
            } catch (ReaderException ignored) {
                // nothing readable in this frame
            }
            return found;
        });
    }

    /** Nothing to release: the shared executor stays. */
    public void close() {
    }

    /** Turns a w×h luminance frame clockwise by deg (0/90/180/270). */
    private static byte[] rotate(byte[] in, int w, int h, int deg) {
        if (deg == 0) return in;
        byte[] out = new byte[in.length];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int i;
                if (deg == 90) i = c * h + (h - 1 - r);
                else if (deg == 180) i = (h - 1 - r) * w + (w - 1 - c);
                else i = (w - 1 - c) * h + r;
                out[i] = in[r * w + c];
            }
        }
        return out;
    }
}
