/*
 * Plays a sound from the app's raw resources, looked up by name, through one process-wide instance
 * that holds no state.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    /**
     * Plays the app's raw sound of that name, when there is one.
     */
    public void debug(Context context, String soundId) {
        // Returns 0 when the app has no raw resource of that name.
        int resId = context.getResources().getIdentifier(soundId, "raw", context.getPackageName());
        // create can also return null when the sound cannot be prepared.
        MediaPlayer player = (resId != 0) ? MediaPlayer.create(context, resId) : null;
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Frees the player once playback ends, since each call creates a new one.
                    mp.release();
                }
            });
            player.start();
        }
    }
}
