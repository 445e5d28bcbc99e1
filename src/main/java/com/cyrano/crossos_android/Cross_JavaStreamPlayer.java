/*
 * Plays audio from a file descriptor on the music stream through one reusable MediaPlayer. Play
 * sets the source (the whole descriptor, or a range when length is nonzero) and prepares
 * synchronously, and onPrepared starts playback. Stop and completion reset the player to idle so
 * the next Play can set a new source. ShutDown stops and releases it, after which Stop and
 * SetVolume only log. Pausing needs a playing player, and resuming needs a pause made through
 * SetPaused since the last Stop.
 */
package com.cyrano.crossos_android;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileDescriptor;

public class Cross_JavaStreamPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Set true only after prepare() succeeds; cleared by Stop, completion and a failed Play.
     */
    public boolean misPlaying = false;
    private boolean misPaused = false;
    private MediaPlayer mp;
    
    Cross_JavaStreamPlayer() {
        mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(this);
    }
    
    public void ShutDown() {
        Cross_JavaLog.d("Cross_JavaStreamPlayer", "shutDown: called");
        if (mp!=null) {
            Stop();    
            mp.release();
            mp=null;
        }
    }
    
    /**
     * Returns false when setting the source or preparing throws; the exception is logged.
     */
    public boolean Play(FileDescriptor fd, long offset, long length) {
        try {
            if(length == 0) {
                mp.setDataSource(fd);
            } else {
                mp.setDataSource(fd, offset, length);
            }
            // The stream type is set before prepare so it takes effect for this source.
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.prepare();
            misPlaying = true;
            return (true);
        }catch (Exception ex) {
            Cross_JavaLog.e("Cross_JavaStreamPlayer", "playFD: "+ex.toString());
            // back to idle, so the next Play can set its source; one still playing is left alone
            if (!misPlaying)
                mp.reset();
            misPlaying = false;
            return (false);
        }
    }
    
    public void Stop() {
        if (mp!=null) {
            // stop() only when actually playing; reset() below also handles a paused or prepared
            // player.
            if (mp.isPlaying()) {
                Cross_JavaLog.d("Cross_JavaStreamPlayer", "Stopping an ongoing player");
                mp.stop();
            }
            Cross_JavaLog.d("Cross_JavaStreamPlayer", "resetting stream player");
            // Idle again, so the next Play can call setDataSource on this player.
            mp.reset();
            misPlaying = false;
            misPaused = false;
        } else {
            Cross_JavaLog.w("Cross_JavaStreamPlayer", "Stop called on a null player");
        }
    }
    
    public boolean SetVolume(float v) {
        if (mp!=null) {
            Cross_JavaLog.d("Cross_JavaStreamPlayer", "SetVolume: " + v);
            mp.setVolume(v, v);
        } else {
            Cross_JavaLog.e("Cross_JavaStreamPlayer", "SetVolume: attempting to set volume on a NULL player");
            return false;
        }
        return true;        
    }

    /**
     * Resuming needs misPaused, which only a successful SetPaused(true) sets and Stop clears.
     */
    public boolean SetPaused(boolean nextState) {
        if (nextState && (mp.isPlaying() == false)) {
            Cross_JavaLog.w("Cross_JavaStreamPlayer", "SetPaused: can't pause, not currently playing");
            return false;
        }
        if (nextState) {
            Cross_JavaLog.d("Cross_JavaStreamPlayer", "SetPaused: PAUSE");
            mp.pause();
            misPaused = true;
            return true;
        }
        if (misPaused == false) {
            Cross_JavaLog.w("Cross_JavaStreamPlayer", "SetPaused: can't UNPAUSE, player has been stopped");
            return false;
        }
        Cross_JavaLog.d("Cross_JavaStreamPlayer", "SetPaused: PLAY");
        mp.start();
        misPaused = false;
        return true;
    }
    
    public void onCompletion(MediaPlayer player) {
        Cross_JavaLog.d("Cross_JavaStreamPlayer", "onCompletion called");
        // Reset to idle so the next Play can set a new data source.
        mp.reset();
        misPlaying = false;
    }

    public void onPrepared(MediaPlayer player) {
        // Playback begins as soon as the player reports it is prepared.
        mp.start();
    }           

}
