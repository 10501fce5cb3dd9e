/*
 * Callback receiving one boolean saying whether video is now playing.
 */
package com.fendanex.godzilla.interfaces;

public interface IsVideoPlayingListener {
    public void onVideoPlayingChanged(boolean isPlaying);
}
