/*
 * Posts and updates download notifications on one channel, each keyed by the caller's id. Only
 * showDownloadNotification creates the channel on Android O and later, so it must run before
 * setDownloadNotification posts to that channel. setDownloadNotification reposts under the same id
 * with the current progress and a Pause or Resume button, and cancelNotification removes the
 * notification. Every content tap opens MainActivity with the open-fragment action and the
 * DownloadFragment class name. The action buttons also open MainActivity, carrying the download id
 * and, for Resume, the name and URL.
 */
package com.fendanex.godzilla.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fendanex.godzilla.MainActivity;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.fragments.DownloadFragment;

public class NotificationHelper {

    public static void showDownloadNotification(Context context, String title, String text, int id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Creating the channel again with the same id keeps a single channel, so this runs on
        // every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.fendanex.godzilla.download", "download", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("downloading");
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.fendanex.godzilla.download")
                .setSmallIcon(R.drawable.ic_download_notif)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // A max of 100 with progress 0 shows an empty determinate bar until
        // setDownloadNotification posts real values.
        builder.setProgress(100, 0, false);

        Intent fragmentIntent = new Intent(context, MainActivity.class);
        fragmentIntent.setAction("com.fendanex.godzilla.ACTION_OPEN_FRAGMENT");
        fragmentIntent.putExtra("download_fragment", DownloadFragment.class.getName());

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }

        // setDownloadNotification's content intent uses the same request code 0 and the same
        // action, so every download notification resolves to one shared content PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, fragmentIntent, flag);

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(id, builder.build());
    }

    /**
     * Reposting with the same id replaces the shown notification. Text must be non-null, because it
     * is compared with string resources.
     */
    public static void setDownloadNotification(Context context, String title, String text, int id, int downloadProgress, String downloadURL) {

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.fendanex.godzilla.download")
                .setSmallIcon(R.drawable.ic_download_notif)
                .setContentTitle(title)
                .setContentText(text)
                .setSilent(true);

        Log.d("Progress", downloadProgress + "");
        // Progress 0 removes the bar, since max is 0; 42 shows 42 of 100. Values are treated as
        // percentages and not clamped here.
        if (downloadProgress == 0) {
            builder.setProgress(0, 0, false);
        } else {
            builder.setProgress(100, downloadProgress, false);
        }

        Intent fragmentIntent = new Intent(context, MainActivity.class);
        fragmentIntent.setAction("com.fendanex.godzilla.ACTION_OPEN_FRAGMENT");
        fragmentIntent.putExtra("download_fragment", DownloadFragment.class.getName());

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On S and later a mutability flag is added to FLAG_UPDATE_CURRENT, which still
            // replaces the extras of a matching PendingIntent.
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent fragmentPendingIntent = PendingIntent.getActivity(context, 0, fragmentIntent, flag);

        Intent pauseIntent = new Intent(context, MainActivity.class);
        pauseIntent.setAction("com.fendanex.godzilla.ACTION_PAUSE_DOWNLOAD");
        pauseIntent.putExtra("download_id", id);
        // Extras are ignored when PendingIntents are matched, so Pause and Resume use the download
        // id as request code: each download's actions then carry its own extras.
        PendingIntent pausePendingIntent = PendingIntent.getActivity(context, id, pauseIntent, flag);

        Intent resumeIntent = new Intent(context, MainActivity.class);
        resumeIntent.setAction("com.fendanex.godzilla.ACTION_RESUME_DOWNLOAD");
        resumeIntent.putExtra("download_id", id);
        // Resume carries the title and URL this call was given, alongside the id.
        resumeIntent.putExtra("download_name", title);
        resumeIntent.putExtra("download_url", downloadURL);
        PendingIntent resumePendingIntent = PendingIntent.getActivity(context, id, resumeIntent, flag);


        // Resume shows only when text equals the paused string, and Pause only for a non-zero
        // progress whose text is neither failed nor completed; otherwise no button is added.
        if (downloadProgress != 0 || text.equals(context.getString(R.string.paused))) {
            if (text.equals(context.getString(R.string.paused))) {
                builder.addAction(R.drawable.ic_resume_notif, "Resume", resumePendingIntent);
            } else if (!text.equals(context.getString(R.string.dl_failed)) && !text.equals(context.getString(R.string.dl_completed))) {
                builder.addAction(R.drawable.ic_pause_notif, "Pause", pausePendingIntent);
            }
        } else {
            builder.mActions.clear();
        }

        builder.setContentIntent(fragmentPendingIntent);
        notificationManager.notify(id, builder.build());

    }

    /**
     * Removes whatever either posting method showed under this id.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        notificationManager.cancel(id);
    }
}
