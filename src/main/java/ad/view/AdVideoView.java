/*
 * A SurfaceView that plays one video URI through a MediaPlayer it creates and recreates as its
 * surface comes and goes. currentState records what the player has reached and targetState what
 * callers asked for; onPrepared starts playback only when the target is PLAYING. openVideo needs
 * both a URI and a surface holder, so calling setVideoURI before the surface exists leaves the
 * opening to surfaceCreated. When the surface is destroyed, the position is saved and the player
 * paused; the next surfaceChanged seeks back and restarts. The internal listeners update state and
 * then forward to the optional listeners given through the setters, and onMeasure keeps the
 * video's aspect ratio.
 */
package ad.view;

import ad.report.NetworkTypeProvider;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Vector;

/**
 * 基于SurfaceView的视频播放视图
 */

public class AdVideoView extends SurfaceView {

    /**
     * Notified by surfaceCreated when the network type is "unknow", and by surfaceChanged while
     * paused with a player.
     */
    public interface NetworkListener {
        void onNetworkUnavailable();
    }

    /**
     * Called from surfaceCreated after a player is reopened because an error arrived while the
     * surface was gone. It receives the new player while that player is still preparing.
     */
    public interface ReadyCallback {
        void onReady(MediaPlayer mp);
    }

    public NetworkListener networkListener;
    public Uri videoUri;
    /**
     * setVideoURI resets it to null, and it is passed to setDataSource as is.
     */
    public Map<String, String> headers;
    // all possible internal states
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    /**
     * Completed counts as a playback state in isInPlaybackState, so seeking, starting and position
     * queries still work after the end.
     */
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    public final Vector<Pair<InputStream, MediaFormat>> pendingStreams = new Vector<>();

    // currentState is the view's current state.
    // targetState is the state that a method caller intends to reach.
    public int currentState = STATE_IDLE;
    public int targetState = STATE_IDLE;

    /**
     * Playback position in milliseconds, saved when the surface is destroyed and used for the seek
     * in surfaceChanged. setVideoURI resets it to 0.
     */
    public int seekPosition;

    /**
     * Last size reported by surfaceChanged. onPrepared compares it with the video size to decide
     * whether to start playback at once.
     */
    public int surfaceWidth;
    public int surfaceHeight;

    // All the stuff we need for playing and showing a video
    public SurfaceHolder surfaceHolder = null;
    public MediaPlayer mediaPlayer = null;
    /**
     * The first player's session id is stored and applied to every later player, so reopening
     * keeps audio on the same session.
     */
    public int audioSessionId;
    public int videoWidth = 0;
    public int videoHeight = 0;

    /**
     * shouldPlay is set when the surface is destroyed and cleared on creation. needsResume marks
     * an error that arrived while shouldPlay was set. paused is set here only by surfaceCreated on
     * an unknown network, and it makes both surface callbacks keep the player paused.
     */
    public boolean shouldPlay;
    public boolean needsResume;
    public boolean paused;

    /**
     * Last percentage from the buffering callback. openVideo resets it to 0.
     */
    public int bufferPercentage;

    //user defined
    public ReadyCallback readyCallback;
    public MediaPlayer.OnCompletionListener completionListener;
    public MediaPlayer.OnPreparedListener preparedListener;
    public MediaPlayer.OnErrorListener errorListener;
    public MediaPlayer.OnInfoListener infoListener;

    /**
     * Resizes the surface buffer to the video and calls requestLayout so onMeasure runs again with
     * the new dimensions. A reported size of zero means unknown and is ignored.
     */
    public MediaPlayer.OnVideoSizeChangedListener videoSizeListener =
            new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    if (videoWidth != 0 && videoHeight != 0) {
                        getHolder().setFixedSize(videoWidth, videoHeight);
                        requestLayout();
                    }
                }
            };

    /**
     * The user's listener is called first and receives the mediaPlayer field. If the surface
     * already matches the video, playback starts here. Otherwise setFixedSize triggers
     * surfaceChanged, which seeks and starts. For example, a 640x360 video on a 1080x608 surface
     * starts only once surfaceChanged reports 640x360. Audio-only content, with zero size, starts
     * at once when the target is PLAYING.
     */
    public MediaPlayer.OnPreparedListener internalPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    currentState = STATE_PREPARED;

                    //user defined
                    if (preparedListener != null) {
                        preparedListener.onPrepared(mediaPlayer);
                    }

                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();

                    if (videoWidth != 0 && videoHeight != 0) {
                        getHolder().setFixedSize(videoWidth, videoHeight);
                        if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                            if (targetState == STATE_PLAYING) {
                                startPlayback();
                            }
                        }
                    } else if (targetState == STATE_PLAYING) {
                        startPlayback();
                    }
                }
            };

    /**
     * Both states are set to completed, so a pending PLAYING target does not survive the end of
     * the video.
     */
    public MediaPlayer.OnCompletionListener internalCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    currentState = STATE_PLAYBACK_COMPLETED;
                    targetState = STATE_PLAYBACK_COMPLETED;
                    if (completionListener != null) {
                        completionListener.onCompletion(mediaPlayer);
                    }
                }
            };

    /**
     * Always returns true, reporting the info as handled whatever the user listener returns.
     */
    public MediaPlayer.OnInfoListener internalInfoListener =
            new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (infoListener != null) {
                        infoListener.onInfo(mp, what, extra);
                    }
                    return true;
                }
            };

    /**
     * Also called directly by openVideo, with MEDIA_ERROR_UNKNOWN, when setup throws. It returns
     * true on every path, so MediaPlayer does not follow the error with an onCompletion call.
     */
    public MediaPlayer.OnErrorListener internalErrorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {

                    Log.d("AdVideoView", "Error: " + framework_err + "," + impl_err);
                    currentState = STATE_ERROR;
                    targetState = STATE_ERROR;

                    // shouldPlay is only set while the surface is destroyed, so this marks the
                    // player to be reopened by the next surfaceCreated.
                    if (shouldPlay) {
                        needsResume = true;
                    }

                    //user defined
                    if (errorListener != null) {
                        // error -38 is not forwarded to the listener
                        if (framework_err != -38) {
                            if (errorListener.onError(mediaPlayer, framework_err, impl_err)) {
                                return true;
                            }
                        }
                    }

                    return true;
                }
            };

    /**
     * Only stores the value; getBufferPercentage reads it.
     */
    public MediaPlayer.OnBufferingUpdateListener bufferingListener =
            new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    bufferPercentage = percent;
                }
            };

    /**
     * The surface lifecycle drives opening, pausing and resuming the player.
     */
    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, final int width,
                                   final int height) {

            // The size is stored before the paused check, so onPrepared always compares against
            // the latest surface size.
            surfaceWidth = width;
            surfaceHeight = height;

            // While paused, every size change pauses the player again and repeats the network
            // notice.
            if (paused) {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    if (networkListener != null) {
                        networkListener.onNetworkUnavailable();
                    }
                }
                return;
            }

            // A player still preparing may not seek or start; onPrepared starts it.
            if (isInPlaybackState()) {
                // SEEK_CLOSEST, available from API 26, lands on the exact frame. The older
                // seekTo(int) may land on a nearby sync frame instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mediaPlayer.seekTo(seekPosition, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mediaPlayer.seekTo(seekPosition);
                }
                // Starts whatever the targetState is, which resumes playback after the surface
                // comes back. currentState is not set to PLAYING here.
                mediaPlayer.start();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // With an unknown network type the holder is not stored, so openVideo stays a no-op.
            // The user's error listener is also dropped, so later errors reach no user listener.
            String networkType = NetworkTypeProvider.getNetworkType(getContext());
            if (networkType.equals("unknow")) {
                errorListener = null;
                paused = true;
                if (networkListener != null) {
                    networkListener.onNetworkUnavailable();
                }
                return;
            }
            surfaceHolder = holder;

            // With a known network but paused set, the holder is kept while the player stays
            // paused.
            if (paused) {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
                return;
            }

            // This covers an error that arrived between surfaceDestroyed and now: a fresh player
            // is opened, both flags are cleared, and the caller gets the new player.
            if (shouldPlay && needsResume) {
                openVideo();
                shouldPlay = false;
                needsResume = false;
                if (readyCallback != null) {
                    readyCallback.onReady(mediaPlayer);
                }
                return;
            }

            // On a normal creation there is nothing left to resume.
            shouldPlay = false;

            // A surviving player only needs the new display; its saved position is restored in
            // surfaceChanged. Without a player, this is the first open.
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            } else {
                openVideo();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the holder makes openVideo a no-op until the surface is created again.
            surfaceHolder = null;
            shouldPlay = true;

            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
                // The position is read before pausing. A player that is still preparing reports 0,
                // so it resumes from the start.
                seekPosition = getCurrentPosition();
                mediaPlayer.pause();
            }
        }
    };

    public AdVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Registering the callback here is what ties opening and resuming to the surface lifecycle.
     */
    public AdVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(surfaceCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState = STATE_IDLE;
        targetState = STATE_IDLE;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    //用户主动设置地址
    public void setVideoURI(Uri uri) {
        // Does not set targetState to PLAYING, so playback begins only through startPlayback or a
        // later surfaceChanged. If there is no surface yet, openVideo returns at once and
        // surfaceCreated opens the video later.
        this.videoUri = uri;
        this.headers = null;
        seekPosition = 0;

        openVideo();

        requestLayout();
        invalidate();
    }

    /**
     * Calls reset before release. openVideo passes false, so a PLAYING target survives the reopen
     * and onPrepared still starts playback. Nothing changes, state included, when there is no
     * player.
     */
    public void releasePlayer(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            pendingStreams.clear();
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    /**
     * True only in the prepared, playing and playback-completed states.
     */
    public final boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING);
    }

    /**
     * Listeners are attached before setDataSource and prepareAsync, so onPrepared cannot fire
     * unobserved. PREPARING is set only after prepareAsync returns without throwing. On an
     * IOException or IllegalArgumentException, both states become ERROR and the internal error
     * listener runs, which can mark the player for resume.
     */
    public final void openVideo() {
        if (videoUri == null || surfaceHolder == null) {
            return;
        }

        releasePlayer(false);

        try {
            mediaPlayer = new MediaPlayer();
            // Reuses the stored session, or records the first player's session for later reopens.
            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }
            //初始化后多个监听重设置:AdVideoView的监听,外部对此API的监听
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnInfoListener(internalInfoListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            bufferPercentage = 0;
            mediaPlayer.setDataSource(getContext(), videoUri, headers);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();

            currentState = STATE_PREPARING;
        } catch (IOException ex) {
            Log.w("AdVideoView", "Unable to open content: " + videoUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            Log.w("AdVideoView", "Unable to open content: " + videoUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } finally {
            pendingStreams.clear();
        }
    }

    /**
     * Before preparation this only records the target, and onPrepared calls it again to actually
     * start.
     */
    public void startPlayback() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    /**
     * Returns 0 when there is no player.
     */
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Returns -1 instead of a duration while the player is idle, preparing or in error.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    /**
     * Reports itself as a VideoView to accessibility services.
     */
    @Override
    public CharSequence getAccessibilityClassName() {
        return VideoView.class.getName();
    }

    @Override
    /**
     * Measure the view and its content to determine the measured width and the
     * measured height.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Without a known video size, the default size from the measure specs is used unchanged.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            width = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);

            // Example: exact 1080x1080 with a 1920x1080 video gives 1920*1080 > 1080*1080, so
            // height becomes 1080*1080/1920 = 607.
            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                // the size is fixed
                if (videoWidth * height < width * videoHeight) {
                    // image too wide, correcting
                    width = videoWidth * height / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    // image too tall, correcting
                    height = width * videoHeight / videoWidth;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                // only the width is fixed, adjust the height to match aspect ratio if possible
                int scaledHeight = videoHeight * width / videoWidth;
                // otherwise the aspect ratio can't be matched within the constraints
                if (heightSpecMode != MeasureSpec.AT_MOST || scaledHeight <= height) {
                    height = scaledHeight;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                // only the height is fixed, adjust the width to match aspect ratio if possible
                int scaledWidth = videoWidth * height / videoHeight;
                // otherwise the aspect ratio can't be matched within the constraints
                if (widthSpecMode != MeasureSpec.AT_MOST || scaledWidth <= width) {
                    width = scaledWidth;
                }
            } else {
                // neither the width nor the height are fixed, try to use actual video size
                int scaledWidth;
                // Example: at most 500x400 with a 1280x720 video. Since 720 > 400, scaledWidth =
                // 400*1280/720 = 711. That exceeds 500, so width stays 500 and height becomes
                // 720*500/1280 = 281.
                if (heightSpecMode == MeasureSpec.AT_MOST && videoHeight > height) {
                    // too tall, decrease both width and height
                    scaledWidth = height * videoWidth / videoHeight;
                } else {
                    scaledWidth = videoWidth;
                    height = videoHeight;
                }
                if (widthSpecMode == MeasureSpec.AT_MOST && scaledWidth > width) {
                    // too wide, decrease both width and height
                    height = videoHeight * width / videoWidth;
                } else {
                    width = scaledWidth;
                }
            }
        }

        // Must be called, or the view throws during measurement.
        setMeasuredDimension(width, height);
    }

    public void setReadyCallback(ReadyCallback readyCallback) {
        this.readyCallback = readyCallback;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.completionListener = onCompletionListener;
    }

    /**
     * surfaceCreated clears this listener when the network type is unknown.
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        this.errorListener = onErrorListener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        this.infoListener = onInfoListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        this.preparedListener = onPreparedListener;
    }

    /**
     * Sets the listener that is told about an unavailable network.
     */
    public void setNullNetworkListener(NetworkListener networkListener) {
        this.networkListener = networkListener;
    }
}
