/*
 * Plays the URL from the intent in a VideoView with the standard media controls, starting as soon
 * as the activity is created. A receiver is registered while the activity is started and
 * unregistered when it stops, and it pauses playback on a PAUSE_VIDEO broadcast. Because it is
 * registered as not exported, other apps cannot send it that broadcast.
 */
package com.fendanex.godzilla.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fendanex.godzilla.R;

/**
 * Plays the video at the intent's "video_url" under its "video_title". While shown, a
 * "PAUSE_VIDEO" broadcast (see receivers.MyBroadcastReceiver) pauses it. Back closes the player.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    private VideoView videoView;

    /**
     * Created with the activity but able to run only after onStart registers it, and by then
     * onCreate has set videoView.
     */
    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            videoView.pause();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        String title = getIntent().getStringExtra("video_title");
        String url = getIntent().getStringExtra("video_url");
        setTitle(title);
        TextView titleView = findViewById(R.id.video_player_title);
        titleView.setText(title);

        videoView = findViewById(R.id.video_player_view);
        MediaController mediaController = new MediaController(this);
        // The controls are placed relative to the video view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(url));
        // Playback is asked for at once. The VideoView begins once the media is prepared.
        videoView.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the pair balanced.
        // Unregistering a receiver that was never registered would throw.
        ContextCompat.registerReceiver(this, pauseReceiver, new IntentFilter("PAUSE_VIDEO"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(pauseReceiver);
    }
}
