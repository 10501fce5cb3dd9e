/*
 * Answers every broadcast it receives, without reading the incoming intent, by sending a new
 * implicit PAUSE_VIDEO broadcast through the same context.
 */
package com.fendanex.godzilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Relay the event as a PAUSE_VIDEO broadcast.
        Intent pauseIntent = new Intent("PAUSE_VIDEO");
        context.sendBroadcast(pauseIntent);
    }
}
