package com.lanrador.choicescript;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * JavaScript interface that plays the game's sounds, files under the game's assets
 */
public class SoundPlayer {
    private final Activity activity;
    private MediaPlayer mediaPlayer;

    SoundPlayer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Plays a sound file of the game, stopping the one playing
     *
     * @param fileName path of the file in the game's folder
     */
    public synchronized void play(String fileName) {
        stop();
        try {
            AssetFileDescriptor fd = activity.getAssets().openFd("mygame/" + fileName);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(activity.getClass().getName(), "Couldn't play " + fileName, e);
            stop();
        }
    }

    public synchronized void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
