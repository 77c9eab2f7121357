/*
 * Plays one video, from the app's assets or else from a path or URL, into a 1x1 TextureView and
 * lets the game runner poll its status and size and copy its current frame into a byte buffer. The
 * player, texture view, context and asset manager are static, so all instances share one live
 * video, while the status code belongs to each instance. VideoPlayback_PlayVideo does all setup on
 * the UI thread: it closes any earlier video, builds a MediaPlayer with this object as every
 * listener, attaches the texture view and starts asynchronous preparation.
 * onSurfaceTextureAvailable hands the player a Surface, onPrepared starts playback, and completion
 * or error callbacks update the status that callers poll.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yoyogames.runner.RunnerJNILib;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoPlayback implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {


    private static MediaPlayer mMediaPlayer;
    private static TextureView mTextureView;
    /**
     * Status codes as used here: -2 means no video or playback finished, -1 means setup or
     * playback failed, 0 means loading or playing.
     */
    private int VideoPlayback_Status;
    /**
     * Set once PlayVideo has created the texture view, cleared by VideoPlayback_Close or when the
     * surface is destroyed; the volume, size and close calls do nothing while it is false.
     */
    private static boolean mInitialised;
    private static Context mContext;
    private static Resources mResources;
    private static AssetManager mAssetManager;
    private static final int EVENT_OTHER_SOCIAL = 70;

    public VideoPlayback() {
        VideoPlayback_Status = -2; // No video instantiated
    }


    /**
     * Returned as a double so the runner can read the int status code directly.
     */
    public double VideoPlayback_GetStatus() {
        return VideoPlayback_Status;
    }


    /**
     * The same value is applied to the left and right channels; MediaPlayer treats it as a scalar
     * from 0.0 (silent) to 1.0 (full).
     */
    public void VideoPlayback_SetVolume(double volume) {
        if(!mInitialised) {return;}
        mMediaPlayer.setVolume((float)volume,(float)volume);
    }


    /**
     * A released MediaPlayer cannot be used again, which is why PlayVideo creates a new one after
     * calling this. The texture view is left attached here; PlayVideo removes it.
     */
    public void VideoPlayback_Close() {
        if(!mInitialised) {return;}
        VideoPlayback_Status=-2;
        mContext=null;
        mInitialised = false;
        mMediaPlayer.stop();
        mMediaPlayer.release();
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i("yoyo", "VideoPlayback SurfaceTextureAvailable with width " + width + " height " + height);
        // Decoded frames render into this Surface, and WriteToBuffer reads them back through the
        // TextureView. The callback fires once the view is attached, which can happen before or
        // after the player is prepared.
        Surface s = new Surface(surfaceTexture);
        mMediaPlayer.setSurface(s);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i("yoyo", "VideoPlayback onSurfaceTextureSizeChanged with width " + width + " height " + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // When PlayVideo replaces a video it calls Close first, which clears mInitialised, so the
        // old player is not stopped a second time here. Returning true lets the TextureView
        // release the SurfaceTexture itself.
        if(!mInitialised) {return true;}
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mInitialised = false;
        Log.i("yoyo", "VideoPlayback onSurfaceTextureDestroyed");
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    public void VideoPlayback_PlayVideo(String videoName) {

        // Inside the Runnable, `this` refers to the Runnable, so the outer instance is captured
        // here for the listener calls.
        final VideoPlayback vidplayer = this;
        // The view work must happen on the UI thread, so this method returns at once; the status
        // stays at its old value until the Runnable has run.
        RunnerActivity.CurrentActivity.runOnUiThread(new Runnable()
        {
             public void run()
             {
                 // A video already loaded is closed, and its texture view taken off, first
                 VideoPlayback_Close();
                 if (mTextureView != null) ((ViewGroup) mTextureView.getParent()).removeView(mTextureView);
                 try {
                     // Prepare resources for playing the video via a textureview
                     mContext = RunnerJNILib.ms_context;
                     mResources = mContext.getResources();
                     mAssetManager = mResources.getAssets();

                     mMediaPlayer = new MediaPlayer();
                     mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                     mMediaPlayer.setOnCompletionListener(vidplayer);
                     mMediaPlayer.setOnInfoListener(vidplayer);
                     mMediaPlayer.setOnErrorListener(vidplayer);
                     mMediaPlayer.setOnPreparedListener(vidplayer);
                     mMediaPlayer.setOnBufferingUpdateListener(vidplayer);
                     mMediaPlayer.setOnSeekCompleteListener(vidplayer);
                     mMediaPlayer.setOnVideoSizeChangedListener(vidplayer);

                     mTextureView = new TextureView(mContext);
                     mTextureView.setSurfaceTextureListener(vidplayer);

                     // Inserted at index 0 of the GL view's parent so it is drawn first, beneath
                     // the other children. Its 1x1 size keeps it practically invisible, and frames
                     // are read out through getBitmap instead.
                     ViewGroup parentView = (ViewGroup)((Activity)mContext).findViewById(R.id.demogl).getParent();
                     FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);

                     parentView.addView(mTextureView, 0, params);

                     if (mTextureView == null) {
                         Log.i("yoyo", "VideoPlayback, failed to create textureview");
                     } else {
                         mInitialised = true;
                     }
                     // reset puts the new player into the idle state, which setDataSource
                     // requires.
                     mMediaPlayer.reset();

                     // Find and bind the video resource
                     AssetFileDescriptor afd = mAssetManager.openFd(videoName);
                     try {
                         // The offset and length select this asset's bytes inside the APK's file
                         // descriptor.
                         mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                     } finally {
                         // Close the asset file descriptor
                         afd.close();
                     }
                     // prepareAsync returns at once; playback begins in onPrepared.
                     mMediaPlayer.prepareAsync();   // Now start off preparing the media for async playback

                     VideoPlayback_Status = 0; // return ready status = 0 ( Success - maybe)
                 } catch (Exception e) {
                     // Reached when the asset cannot be opened, and then videoName is passed to
                     // the same player as a file path or URL. Only an IOException from this second
                     // attempt sets the status to -1.
                     try {
                         Log.i("yoyo", "Unable to find media:" + videoName + " in bundle, trying to play from URL");
                         mMediaPlayer.setDataSource(videoName);
                         mMediaPlayer.prepareAsync();   // Now start off preparing the media for async playback

                         VideoPlayback_Status = 0; // return ready status = 0 ( Success - maybe)
                     } catch (IOException ioEx) {
                         VideoPlayback_Status = -1;
                         Log.i("yoyo", "Exception thrown initing video player:" + ioEx);
                     }
                 }
            }
        });
    }
   
    /**
     * MediaPlayer reports 0 until the video size is known, so a caller may see 0 shortly after
     * PlayVideo even when the video loads.
     */
    public double VideoPlayback_VideoWidth() {
        if(!mInitialised) {return 0.0;}
        try {
            return mMediaPlayer.getVideoWidth();
        } catch (Exception e) {
            Log.i("yoyo", "Exception thrown attempting to get video width:" + e);
            return 0.0;
        }
    }

    public double VideoPlayback_VideoHeight() {
        if(!mInitialised) {return 0.0;}
        try {
            return mMediaPlayer.getVideoHeight();
        } catch (Exception e) {
            Log.i("yoyo", "Exception thrown attempting to get video height:" + e);
            return 0.0;
        }
    }

    /**
     * Copies the current frame, scaled to the video's dimensions, into pixels. getBitmap with a
     * size returns ARGB_8888, so a 640x360 video needs at least 640*360*4 = 921,600 bytes of
     * buffer space. Returns 1 when a frame was copied and 0 otherwise.
     */
    public double VideoPlayback_WriteToBuffer(final ByteBuffer pixels)
    {
        try {
            if (mTextureView != null) {
                Bitmap bitmap = mTextureView.getBitmap(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
                if (bitmap != null) {
                    bitmap.copyPixelsToBuffer(pixels);
                    return 1;
                } else {
                    Log.i("yoyo", "Null bitmap generated");
                }
            } else {
                Log.i("yoyo", "Surface View null when attempting to draw");
            }
        } catch (Exception e) {
            Log.i("yoyo", "Exception thrown trying to write to surface:" + e);
        }
        return 0.0;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.i("yoyo","VideoPlayback: onCompletion called");
        // Lets polling code detect that the video has ended.
        VideoPlayback_Status = -2; // No video instantiated
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i("yoyo","VideoPlayback: onInfo: " + getInfo(what) + " Extra: " + extra);
        // Returning false means the info event is only logged and not marked as handled.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would change the status to -2.
        VideoPlayback_Status = -1;
        Log.e("yoyo","VideoPlayback: onError: " + getInfo(what) + " Extra: " + extra);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation finishes; nothing waits for the caller.
        mMediaPlayer.start();
        VideoPlayback_Status = 0;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d("yoyo","VideoPlayback: onSeekComplete");
        // Every completed seek leaves the player paused.
        mMediaPlayer.pause();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.d("yoyo","VideoPlayback: onVideoSizeChanged: " + width + "," + height);
    }

    /**
     * Turns a MediaPlayer info or error code into a readable name for the logs; unmatched codes
     * come out as "UNKNOWN: " followed by the number.
     */
    private String getInfo(int code) {
        String ret;

        switch(code) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                ret = "MEDIA_INFO_BAD_INTERLEAVING";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                ret = "MEDIA_INFO_BUFFERING_END";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                ret = "MEDIA_INFO_BUFFERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                ret = "MEDIA_INFO_METADATA_UPDATE";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                ret = "MEDIA_INFO_NOT_SEEKABLE";
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                ret = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                ret = "MEDIA_INFO_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                ret = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                ret = "MEDIA_INFO_VIDEO_RENDERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                ret = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
            default:
                ret = "UNKNOWN: " + code;
                break;

        }

        return ret;
    }
}
