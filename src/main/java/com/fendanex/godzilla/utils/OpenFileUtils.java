/*
 * Two independent static helpers. getFileType maps a MIME type to a short kind string by exact
 * matches and prefixes, and openAndroidFile hands a file path to whatever app views its type. The
 * kinds are plain string literals, so callers must compare against the same spelling.
 */
package com.fendanex.godzilla.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.Locale;

/**
 * Sorts downloaded files by kind and opens them in another app.
 */
public class OpenFileUtils {

    /**
     * The kind of a file from its MIME type: "image", "audio", "video", "doc", "apk", "mht", or
     * "unknown" (also for a missing type).
     */
    public static String getFileType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "unknown";
        }
        // Locale.ROOT keeps lower-casing the same on every device locale, so "IMAGE/PNG" reliably
        // becomes "image/png".
        String type = mimeType.toLowerCase(Locale.ROOT);
        if (type.equals("application/vnd.android.package-archive")) {
            return "apk";
        } else if (type.equals("message/rfc822") || type.equals("multipart/related")) {
            return "mht";
        } else if (type.startsWith("image/")) {
            return "image";
        } else if (type.startsWith("audio/")) {
            return "audio";
        } else if (type.startsWith("video/")) {
            return "video";
        } else if (type.startsWith("text/")
                || type.equals("application/pdf")
                || type.equals("application/rtf")
                || type.equals("application/msword")
                || type.startsWith("application/vnd.ms-")
                || type.startsWith("application/vnd.openxmlformats-officedocument.")
                || type.startsWith("application/vnd.oasis.opendocument.")) {
            // So "text/plain" and every other text/ type, PDF, RTF, and the Microsoft and
            // OpenDocument office families all count as doc.
            return "doc";
        }
        return "unknown";
    }

    /**
     * Opens the file at filePath with an ACTION_VIEW intent of its MIME type. Without a given type,
     * the type is looked up from the file's extension (any type when unknown). The file goes out as
     * a content URI that the viewer may read (a file URI would be refused from Android 7 on).
     */
    public static void openAndroidFile(Context context, String filePath, String mimeType) {
        File file = new File(filePath);
        String type = mimeType;
        if (TextUtils.isEmpty(type)) {
            String name = file.getName();
            // lastIndexOf gives -1 when there is no dot, so +1 yields 0 and the whole name is
            // used: "README" looks up "readme", while "clip.MP4" looks up "mp4".
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null) {
                type = "*/*";
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(AndPermission.getFileUri(context, file), type);
        // NEW_TASK lets a non-activity context start the viewer, and the read grant lets the
        // receiving app open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity throws ActivityNotFoundException when no installed app handles the type,
        // and this method passes it on.
        context.startActivity(intent);
    }
}
