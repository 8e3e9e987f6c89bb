/*
 * Wraps two playback engines, an IjkMediaPlayer and an Android MediaPlayer, behind one
 * process-wide instance and routes each call to one of them by playerType, where 0 selects the ijk
 * player and 1 the MediaPlayer. Both engines are built and wired up once in the constructor. The
 * events of both are forwarded to the single LPPlayerListener, so callers see one callback set
 * whichever engine is active. The expected order is setPlayerType, setDataSource, prepareAsync,
 * then start once onPrepared arrives. stop, pause, reset and setVolume act on both engines
 * regardless of the type.
 */
package com.zentalia.lpvr.avslib.lpplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class LPPlayerManager {
    private static final String TAG = "LPPlayerManager";

    public class LpPlayerType{
    }
    @SuppressLint("StaticFieldLeak")
    private static volatile LPPlayerManager instance = null;
    private Context context;
    private IjkMediaPlayer ijkPlayer;
    private MediaPlayer mediaPlayer;
    /**
     * Single receiver for both engines; each callback checks it for null, so events that arrive
     * while it is unset are dropped.
     */
    private LPPlayerListener listener;
    /**
     * Defaults to 0, so the ijk engine is used until setPlayerType is called. Any value other than
     * 0 or 1 makes start, seekTo, setDataSource and prepareAsync do nothing, and makes the getters
     * return 0 or false.
     */
    private int playerType;
    private LPPlayerManager() {
    }

    /**
     * Both engines get their listeners here, before either has a data source, so every later
     * setDataSource and prepareAsync runs on an engine whose events already reach the forwarding
     * callbacks.
     */
    private LPPlayerManager(Context context) {
        this.context = context;
        //IjkMediaPlayer
        ijkPlayer = new IjkMediaPlayer();
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        // A partial wake lock keeps the CPU running while audio plays with the screen off; Android
        // requires the WAKE_LOCK permission for this.
        ijkPlayer.setWakeMode(this.context, PowerManager.PARTIAL_WAKE_LOCK);
        ijkPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        ijkPlayer.setOnCompletionListener(ijkCompletionListener);
        ijkPlayer.setOnPreparedListener(ijkPreparedListener);
        ijkPlayer.setOnErrorListener(ijkErrorListener);
        ijkPlayer.setOnInfoListener(ijkInfoListener);
        ijkPlayer.setOnSeekCompleteListener(ijkSeekCompleteListener);
        //MediaPlayer
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(this.context, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(mediaCompletionListener);
        mediaPlayer.setOnPreparedListener(mediaPreparedListener);
        mediaPlayer.setOnErrorListener(mediaErrorListener);
        mediaPlayer.setOnInfoListener(mediaInfoListener);
        mediaPlayer.setOnSeekCompleteListener(mediaSeekCompleteListener);
    }

    /**
     * Double-checked creation: the unlocked test skips locking once the instance exists, and the
     * second test inside the lock stops two racing threads from both constructing it. Only the
     * first caller's context is kept; a later call with another context gets the existing
     * instance.
     */
    public static LPPlayerManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (LPAVSManager.class) {
                if (instance == null) {
                    instance = new LPPlayerManager(context);
                }
            }
        }
        return instance;
    }
    /**
     * Should be set before setDataSource, because the data source, preparation and start all go to
     * the engine chosen here; switching types afterwards leaves the prepared source on the other
     * engine.
     */
    public void setPlayerType(int playerType)
    {
        this.playerType = playerType;
    }
    public void setListener(LPPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Both completion listeners forward to the same callback, so the listener cannot tell which
     * engine finished.
     */
    private IMediaPlayer.OnCompletionListener ijkCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            if(listener!=null)
            {
                listener.onCompletion();
            }

        }
    };
    private MediaPlayer.OnCompletionListener mediaCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if(listener!=null)
            {
                listener.onCompletion();
            }
        }
    };
    private IMediaPlayer.OnPreparedListener ijkPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @SuppressLint("StaticFieldLeak")
        @Override
        public void onPrepared(IMediaPlayer mp) {
            if(listener!=null)
            {
                listener.onPrepared();
            }
        }
    };
    private MediaPlayer.OnPreparedListener mediaPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if(listener!=null)
            {
                listener.onPrepared();
            }
        }
    };
    private IMediaPlayer.OnErrorListener ijkErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            if(listener!=null)
            {
                listener.onError(what, extra);
            }
            // Returning true marks the error as handled; for MediaPlayer this keeps the completion
            // callback from also firing after an error.
            return true;
        }
    };
    private MediaPlayer.OnErrorListener mediaErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if(listener!=null)
            {
                listener.onError(what, extra);
            }
            return true;
        }
    };
    private IMediaPlayer.OnInfoListener ijkInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Only the buffering start and end codes are forwarded; any other info code is
            // ignored.
            switch (what) {
                //缓冲开始
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if(listener!=null)
                    {
                        listener.onBufferingStart();
                    }
                    break;
                //缓冲结束
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if(listener!=null)
                    {
                        listener.onBufferingEnd();
                    }
                    break;
            }
            // false reports the info event as not handled by this listener.
            return false;
        }
    };
    private MediaPlayer.OnInfoListener mediaInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                //缓冲开始
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if(listener!=null)
                    {
                        listener.onBufferingStart();
                    }
                    break;
                //缓冲结束
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if(listener!=null)
                    {
                        listener.onBufferingEnd();
                    }
                    break;
            }
            return false;
        }
    };
    private IMediaPlayer.OnSeekCompleteListener ijkSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            Logger.info(TAG,"ijkplayer"+" onSeekComplete...");
            // Playback restarts after every completed seek, so seeking a paused player makes it
            // play again.
            mp.start();
        }
    };
    private MediaPlayer.OnSeekCompleteListener mediaSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Logger.info(TAG,"MediaPlayer"+" onSeekComplete...");
            mp.start();
        }
    };
    /**
     * Should follow onPrepared, since starting an engine that has not finished preparing is not a
     * valid state change.
     */
    public void start() {
        switch (playerType){
            case 0:
                ijkPlayer.start();
                break;
            case 1:
                mediaPlayer.start();
                break;
        }
    }

    public void stop() {
        // stop and pause test each engine's isPlaying, so they reach whichever engine is actually
        // playing, independent of playerType; an engine that is paused is not stopped here.
        if(ijkPlayer.isPlaying())
        {
            ijkPlayer.stop();
        }
        if(mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
        }
    }
    /**
     * Returns both engines to their idle state, which must happen before setDataSource can be
     * called again for a new stream.
     */
    public void reset() {
        ijkPlayer.reset();
        mediaPlayer.reset();
    }

    public void pause() {
        if(ijkPlayer.isPlaying())
        {
            ijkPlayer.pause();
        }
        if(mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        Logger.debug(TAG,"setVolume = "+leftVolume);
        // Applied to both engines so the level carries over when playerType changes.
        ijkPlayer.setVolume(leftVolume, rightVolume);
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    public void seekTo(long msec) {
        switch (playerType){
            case 0:
                ijkPlayer.seekTo(msec);
                break;
            case 1:
                // MediaPlayer.seekTo takes an int, so msec is narrowed; only values up to
                // Integer.MAX_VALUE, about 24.8 days, keep their meaning.
                mediaPlayer.seekTo((int)msec);
                break;
        }
    }
    public long getDuration() {
       // Stays 0 when playerType is neither 0 nor 1; MediaPlayer's int duration is widened to
       // long.
       long duration = 0;
        switch (playerType){
            case 0:
                duration = ijkPlayer.getDuration();
                break;
            case 1:
                duration = mediaPlayer.getDuration();
                break;
        }
        return duration;
    }

    public long getCurrentPosition() {
        long currentPosition = 0;
        switch (playerType){
            case 0:
                currentPosition = ijkPlayer.getCurrentPosition();
                break;
            case 1:
                currentPosition = mediaPlayer.getCurrentPosition();
                break;
        }
        return currentPosition;
    }

    public boolean isPlaying() {
        boolean isPlaying = false;
        switch (playerType){
            case 0:
                isPlaying = ijkPlayer.isPlaying();
                break;
            case 1:
                isPlaying = mediaPlayer.isPlaying();
                break;
        }
        return isPlaying;
    }

    /**
     * An IOException from either engine propagates to the caller; with an unknown playerType
     * nothing is set and no exception is raised.
     */
    public void setDataSource(String path) throws IOException {
        switch (playerType){
            case 0:
                ijkPlayer.setDataSource(path);
                break;
            case 1:
                mediaPlayer.setDataSource(path);
                break;
        }
    }

    /**
     * Returns at once; the outcome arrives later through onPrepared or onError on the listener.
     */
    public void prepareAsync() {
        switch (playerType){
            case 0:
                ijkPlayer.prepareAsync();
                break;
            case 1:
                mediaPlayer.prepareAsync();
                break;
        }
    }
}
