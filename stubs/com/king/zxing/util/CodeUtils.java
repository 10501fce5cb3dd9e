// Stand-in for ZXingLite's CodeUtils (com.king.zxing.util), which no registry here serves. Decoding
// is handed on to com.google.zxing:core.
package com.king.zxing.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads codes from pictures.
 */
public final class CodeUtils {

    private CodeUtils() {
    }

    /**
     * Decodes the QR code or bar code in the picture at the given path.
     *
     * @return the code's text, or null when the file is no picture or holds no readable code
     */
    public static String parseCode(String bitmapPath) {
        // Read through a stream: BitmapFactory.decodeFile fails under Robolectric on Java 17.
        Bitmap bitmap;
        // The picture is decoded at full size; ZXingLite's helper scales it down before decoding.
        try (FileInputStream in = new FileInputStream(bitmapPath)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            Log.d("CodeUtils", "not a picture: " + bitmapPath);
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(binaryBitmap, hints).getText();
        } catch (ReaderException e) {
            Log.d("CodeUtils", "no code found in " + bitmapPath);
            return null;
        }
    }
}
