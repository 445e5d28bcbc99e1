/*
 * Plays a video from a file descriptor on a SurfaceView laid over the activity, and reports
 * progress to native code through Cross_Movies_EventPacker_Native. The constructor makes one
 * MediaPlayer with this object as its prepared and completion listener, and builds a timer task
 * that reposts itself. Play only adds and centres the surface and stores the descriptor, offset
 * and length. Cross_SurfaceCallbacker.surfaceCreated later sets the source and prepares it, and
 * onPrepared starts playback and the timer. Completion and Stop (the back key also calls it)
 * cancel the timer, hide the surface, hand focus back and send a Complete event; a setup failure
 * hides the surface, hands focus back and sends an Error event instead.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileDescriptor;

/**
 * Class that handles video playback
 */
public class Cross_JavaMoviePlayer
    implements MediaPlayer.OnPreparedListener,
               MediaPlayer.OnCompletionListener,
               View.OnKeyListener {
    /**
     * 1000 / 25 gives 40 ms between update events.
     */
    static final long kTimerDelay = 1000 / 25;   // 25 FPS 
    /*!
    ** Event types passed to the native event packer
    */
    static final int kCrs_Movies_Event_None = 0;
    /**
     * Sent on every timer tick while the timer chain is running.
     */
    static final int kCrs_Movies_Update = 1;
    /**
     * Sent both on natural end (onCompletion) and on Stop, so native code gets the same event for
     * either.
     */
    static final int kCrs_Movies_Event_Complete = 2; 
    /**
     * Sent from surfaceCreated with the exception text as the description.
     */
    static final int kCrs_Movies_Event_Error = 3; 
    
    /**
     * Set true only after prepare() succeeds in surfaceCreated; cleared by Stop, ShutDown,
     * completion and a failed setup.
     */
    public boolean misPlaying = false;
    /**
     * True only between a SetPaused(true) and the next resume, Stop, completion or ShutDown;
     * SetPaused(false) refuses to resume unless it is set.
     */
    public boolean misPaused = false;
    
    private MediaPlayer mp;
    private View mOldFocus;
    private SurfaceView sv;
    private Handler mHandler;
    /**
     * Descriptor, offset and length are stored by Play and read only when the surface is created.
     */
    private FileDescriptor mfd;
    /**
     * A length of 0 makes surfaceCreated play the whole descriptor and ignore moffset.
     */
    private long mlength;
    private long moffset;
    
    private Runnable mUpdateTimerTask;
    
    /*!
    ** Construct the java movie player for the supplied activity
    **
    ** @param activity the activity whose focus is restored afterwards
    */
    Cross_JavaMoviePlayer(Activity activity) {
        mp = new MediaPlayer();
        misPlaying = false;
        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(this);
        // Captured once here. Every exit path (stop, completion, error, shutdown) hands focus back
        // to this view, when one had focus.
        mOldFocus = activity.getWindow().getCurrentFocus();
        
        mHandler = new Handler();
        // The task reposts itself before sending, so one postDelayed yields a tick every 40 ms
        // until removeCallbacks(mUpdateTimerTask) breaks the chain.
        mUpdateTimerTask = new Runnable() {
            @Override
            public void run() {
                mHandler.postDelayed(this, kTimerDelay);
                Cross_Movies_EventPacker_Native(kCrs_Movies_Update, null);
            }
        };

    }
    
    //--------------------------------------------------------------------------
    // PUBLIC METHODS
    //--------------------------------------------------------------------------
 
     /*!
    ** Shutdown the video player
    */
    public void ShutDown() {
        Cross_JavaLog.d("Cross_JavaMoviePlayer", "shutDown: called");
        if (mp!=null) {
            // Both flags are checked because a paused player reports isPlaying() false while
            // misPlaying is still true; that case is still stopped.
            if (mp.isPlaying() || misPlaying) {
                Cross_JavaLog.w("Cross_JavaMoviePlayer", "shutDown: stopping an ongoing player");
                mp.stop();
                misPlaying = false;
            }
            misPaused = false;
    
            // After release mp is null, so Stop does nothing and SetVolume returns false from then
            // on.
            mp.release();
            mp=null;
        }
    
        // disable the update timer
        mHandler.removeCallbacks(mUpdateTimerTask);
        
        // sv is still null if Play was never called.
        if (sv != null)
            sv.setVisibility(View.GONE);
        
        if (mOldFocus != null)
            mOldFocus.requestFocus();
    }    
    
    /*!
    ** Start a movie playback; playback begins once the surface is created
    */
    
    public void Play(FileDescriptor fd, long offset, long length, Activity activity, 
            int top, int left, int bottom, int right) {
        sv = new SurfaceView(activity);
        sv.setOnKeyListener(this);
        // The data source is attached only when this callback sees the surface created, not here.
        sv.getHolder().addCallback(new Cross_SurfaceCallbacker());
        // Draws the video surface above the activity's window.
        sv.setZOrderOnTop(true);
        sv.setFocusable(true);
        sv.setFocusableInTouchMode(true);
        // The surface takes the rectangle's size, right - left by bottom - top.
        activity.addContentView(sv, new ViewGroup.LayoutParams(right - left, bottom - top));
        // Position the surface in center of the screen
        int liDispWidth = activity.getWindow().getDecorView().getWidth();
        int liDispHeight = activity.getWindow().getDecorView().getHeight();
        // With a 1280x720 decor view and the rectangle 0,0 to 640,360, offsetX = 320 and offsetY =
        // 180, so the surface sits centred; a nonzero left or top shifts it by that much from the
        // centre.
        int offsetX = (liDispWidth - (right - left)) / 2;
        int offsetY = (liDispHeight - (bottom - top)) / 2;
        sv.setX(left + offsetX);
        sv.setY(top + offsetY);
        
        mfd = fd;
        mlength = length;
        moffset = offset;
    }

    /**
     * The volume is applied to both channels; false means ShutDown already released the player.
     */
    public boolean SetVolume(float v) {
        if (mp!=null) {
            Cross_JavaLog.d("Cross_JavaMoviePlayer", "SetVolume: " + v);
            mp.setVolume(v, v);
        } else {
            Cross_JavaLog.e("Cross_JavaMoviePlayer", "SetVolume: attempting to set volume on a NULL player");
            return false;
        }
        return true;
    }
    
    /**
     * Returns false when the change doesn't apply: pausing while not playing, or resuming without
     * an earlier pause made through this method since the movie last stopped.
     */
    public boolean SetPaused(boolean nextState) {
        // Pausing needs the player to be playing right now; resuming (below) needs misPaused
        // instead.
        if (nextState && (mp.isPlaying() == false)) {
            Cross_JavaLog.w("Cross_JavaMoviePlayer", "SetPaused: can't pause, not currently playing");
            return false;
        }
        if (nextState) {
            Cross_JavaLog.d("Cross_JavaMoviePlayer", "SetPaused: PAUSE");
            mp.pause();
            misPaused = true;
            return true;
        }
        if (misPaused == false) {
            Cross_JavaLog.w("Cross_JavaMoviePlayer", "SetPaused: can't UNPAUSE, player has been stopped");
            return false;
        }
        Cross_JavaLog.d("Cross_JavaMoviePlayer", "SetPaused: PLAY");
        // start() resumes from the paused position.
        mp.start();
        misPaused = false;
        return true;
    }

    /*!
    ** Stop a movie playback
    */
    public void Stop() {
        if (mp!=null) {
            if (mp.isPlaying() || misPlaying) {
                mp.stop();
                misPlaying = false;
            }
            // reset() returns the player to idle so the next Play's surfaceCreated can set a new
            // data source on it.
            mp.reset();
            misPaused = false;

            // disable the update timer
            mHandler.removeCallbacks(mUpdateTimerTask);
            sv.setVisibility(View.GONE);
            if (mOldFocus != null)
                mOldFocus.requestFocus();
            Cross_Movies_EventPacker_Native(kCrs_Movies_Event_Complete, null);
        }
    }

    //--------------------------------------------------------------------------
    // CALLBACK METHODS
    //--------------------------------------------------------------------------

    /*!
    ** Start video playback here
    ** 
    */
    public void onPrepared(MediaPlayer player) {
        Cross_JavaLog.d("Cross_JavaMoviePlayer", "onPrepared called");    
        // Clears any pending tick first so a repeated prepare cannot start a second timer chain.
        mHandler.removeCallbacks(mUpdateTimerTask);
        mp.start();
        mHandler.postDelayed(mUpdateTimerTask, kTimerDelay);
    }
    
    /*!
    ** Clean up and dismiss the SurfaceView 
    ** 
    */
    public void onCompletion(MediaPlayer player) {             
        Cross_JavaLog.d("Cross_JavaMoviePlayer", "onCompletion called");
        // Back to idle so the same MediaPlayer can take the next Play's source.
        mp.reset();
        misPlaying = false;
        misPaused = false;
        
        mHandler.removeCallbacks(mUpdateTimerTask);
        
        sv.setVisibility(View.GONE);

        if (mOldFocus != null)
            mOldFocus.requestFocus();
        
        Cross_Movies_EventPacker_Native(kCrs_Movies_Event_Complete, null);
        
    }

    /**
     * Keys reach this listener because surfaceCreated gives the surface focus; only Back is
     * consumed, other keys return false and go on to other handlers.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Cross_JavaLog.d("Cross_JavaMoviePlayer", "onKey: called");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Stop();
            return true;
        }
        return false;
    }   
    
    /*!
     This will drive any callbacks to Cross
     */
    native private void Cross_Movies_EventPacker_Native(int eventType, String description);
    
    /**
     * Receives the surface lifecycle; only creation does work, and it is where playback setup
     * happens.
     */
    private class Cross_SurfaceCallbacker implements SurfaceHolder.Callback {
        
        Cross_SurfaceCallbacker() {
        }
        
        // Event Methods
        public void surfaceChanged(SurfaceHolder holder,
                int format,
                int width,
                int height) {
            Cross_JavaLog.d("Cross_JavaMoviePlayer", "callbacker: surfaceChanged called");
        }
        
        public void surfaceCreated(SurfaceHolder holder) {
            Cross_JavaLog.d("Cross_JavaMoviePlayer", "callbacker: surfaceCreated called");
                    
            try {
                // Length 0 means the whole descriptor; otherwise only the range from moffset for
                // mlength bytes is played.
                if(mlength == 0) {
                    mp.setDataSource(mfd);
                } else {
                    mp.setDataSource(mfd, moffset, mlength);
                }
                // The display must be set before prepare so video frames go to this surface.
                mp.setDisplay(holder);
                // prepare() is synchronous and runs on the thread that delivers this callback
                // until the media is ready.
                mp.prepare();
                misPlaying = true;
                // Focus moves to the surface so its key listener receives the Back key.
                sv.requestFocus();
            }catch (Exception ex) {
                Cross_JavaLog.e("Cross_JavaMoviePlayer", "Cross_PlayMovieJava: "+ex.toString());
                // back to idle, so the next Play can set its source; one still playing is left alone
                if (!misPlaying)
                    mp.reset();
                misPlaying = false;
                if (mOldFocus != null)
                    mOldFocus.requestFocus();
                sv.setVisibility(View.GONE);
                // The exception text travels to native code as the event description.
                Cross_Movies_EventPacker_Native(kCrs_Movies_Event_Error, ex.toString());
            }
        }
        
        /**
         * Nothing is done here; the player keeps the holder it was given.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            Cross_JavaLog.d("Cross_JavaMoviePlayer", "callbacker: surfaceDestroyed called");
        }
        
        
    }
}
