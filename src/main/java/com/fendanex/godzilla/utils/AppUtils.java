/*
 * Thin static wrapper: returns the context's package name unchanged, adding no logic of its own.
 */
package com.fendanex.godzilla.utils;

import android.content.Context;

public class AppUtils {

    /**
     * The app's package name, e.g. for its store link.
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
