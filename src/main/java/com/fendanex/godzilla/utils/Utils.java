/*
 * Stateless static helpers used across the app. They convert icon bitmaps to and from PNG bytes,
 * format byte counts and percentages for progress display, read the current night mode, and
 * convert dp to pixels through DensityUtils.
 */
package com.fendanex.godzilla.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class Utils {

    /**
     * The bitmap as PNG bytes, the form in which icons are stored.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Decodes stored icon bytes; null when they are not an image.
     */
    public static Bitmap Bytes2Bitmap(byte[] b) {
        // b must not be null, because its length is read before decoding.
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * A byte count for display, e.g. 512 -> "512B", 1536 -> "1.50KB", 3145728 -> "3.00MB".
     */
    public static String getPrintSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        // Dividing by 1024.0 keeps the fraction, so 1536 gives 1.5 and then "1.50KB". Integer
        // division would give 1.
        double value = size / 1024.0;
        if (value < 1024) {
            // The default locale sets the decimal mark, so a German device shows "1,50KB".
            return String.format(Locale.getDefault(), "%.2fKB", value);
        }
        value = value / 1024.0;
        if (value < 1024) {
            return String.format(Locale.getDefault(), "%.2fMB", value);
        }
        // GB is the largest unit, so 2 TiB shows as "2048.00GB".
        return String.format(Locale.getDefault(), "%.2fGB", value / 1024.0);
    }

    /**
     * part as a percentage of total, e.g. (50, 200) -> 25.0; 0 while the total is not known
     * (0 or less).
     */
    public static double calculatePercentage(long part, long total) {
        if (total <= 0) {
            return 0;
        }
        // Multiplying by 100.0 turns part into a double first, so neither the product nor the
        // division is done in long arithmetic. (30, 40) gives 75.0.
        return part * 100.0 / total;
    }

    /**
     * Whether the context's resources are in night mode (the mode that MainActivity sets through
     * AppCompatDelegate from the stored preference).
     */
    public static boolean isNightMode(Context context) {
        // Only the night bits of uiMode are compared. The other bits hold the UI type and are
        // masked off.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * dp to whole pixels at the context's screen density (see DensityUtils.dip2px).
     */
    public static int convertDpToPixels(int dp, Context context) {
        return DensityUtils.dip2px(context, dp);
    }
}
