/*
 * Plays one ad video inside a FrameLayout and reports how far it got. loadAd builds a fresh
 * AdVideoView, lays a cover image over it and wires the player callbacks. onPrepared sets the
 * volume, sends the start reports on the first prepare only and starts playback, while
 * progressTask polls the player every 500 ms for the 20, 50, 70 and finish milestone reports.
 * onError and onNullNetwork show the cover again, report a failure and stop the reward countdown.
 * The static isPlayed and playSec are shared by every instance, so any view that starts or polls
 * overwrites them; release stops polling and tears down the player.
 */
package com.torrono.sdk.ui;

import ad.listener.VideoStateListener;

import ad.report.AdBitmapCache;
import ad.report.AdClickTracker;
import ad.report.AdEventReporter;
import ad.report.ScreenUtil;
import ad.view.AdVideoView;
import ad.view.RewardAdView;

import app.ad.util.CollectionUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrono.sdk.R;
import com.torrono.sdk.callback.RewardedAdCallback;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.response.Video;

import java.util.HashMap;

public class MediaView extends FrameLayout {
   public AdContent adContent;
   public ImageView imageView;
   public ImageView bitmapView;
   public ImageView coverImage;
   /**
    * Main-looper handler; progress polling, cover hiding and the finish report all run on it, one
    * after another.
    */
   public final Handler handler = new Handler(Looper.getMainLooper());

   /**
    * Static, so shared across instances: set false when a video first prepares and true once one
    * nears its end.
    */
   public static boolean isPlayed = false;
   /**
    * Static last read position in milliseconds, as MediaPlayer.getCurrentPosition returns it.
    */
   public static long playSec = 0;
   public MediaPlayer mediaPlayer;
   /**
    * Fraction of duration played; progressTask ends its chain once this passes 1.
    */
   public double progress;
   public long duration;
   public boolean hasStarted = false;
   public AdVideoView videoView;
   /**
    * Guards the finish report; it is set in the same tick that posts the report, so the report
    * fires at most once per view.
    */
   public boolean endReported = false;
   public VideoStateListener adStateListener;
   public NullNetworkListener nullNetwork;
   public boolean muted;
   public boolean looping;
   public RewardedAdCallback rewardedAdCallback;
   /**
    * Cleared by the first onError, after which later errors report nothing and setCurrentVolume is
    * ignored.
    */
   public boolean playable = true;
   /**
    * Saved on the first prepare so progressTask can attach it to the milestone reports.
    */
   public String reportKey;

   /**
    * One-shot guard for onNullNetwork, kept apart from playable.
    */
   public boolean failureReportable = true;

   /**
    * Each tick reschedules itself before it updates, so the stop test uses the previous tick's
    * progress. The three flags are never cleared, so each milestone fires at most once per view.
    * Example: duration 30000 ms and position 6300 ms give progress 0.21, which sends play_20 and
    * the imp2 trackers.
    */
   public final Runnable progressTask = new Runnable() {
      boolean progress20Reported;
      boolean progress50Reported;
      boolean progress70Reported;

      @Override
      public void run() {
         // Once progress exceeds 1, the next tick resets it to 0 and does not reschedule, ending
         // the chain.
         if (progress <= 1) {
            handler.postDelayed(this, 500L);
         } else {
            progress = 0L;
            return;
         }
         // A zero duration leaves progress unchanged, so the task keeps polling without reporting
         // anything.
         if (duration != 0L) {
            playSec = mediaPlayer.getCurrentPosition();
            progress = playSec / (double) duration;

            // The ranges don't overlap and each branch needs its flag unset, so a tick that jumps
            // past a whole range skips that milestone; a first reading of 0.55 means play_20 is
            // never sent.
            if (progress >= 0.2 && progress < 0.5 && !progress20Reported) {
               AdEventReporter.reportVideoAction(adContent, "play_20", getContext(), reportKey);
               // The attempt count is keyed by the same name that is passed to sendReport for
               // these trackers.
               AdClickTracker.attemptCounts.put("reportVideo2Impressions", 1);
               if (adContent != null) {
                  Video video = adContent.video;
                  if (video != null && !CollectionUtils.isListEmpty(video.imp2_trackers)) {
                     for (String url : adContent.video.imp2_trackers) {
                        AdClickTracker.sendReport("reportVideo2Impressions", url, null);
                     }
                  }
               }

               progress20Reported = true;
            } else if (progress >= 0.5 && progress < 0.7 && !progress50Reported) {
               AdEventReporter.reportVideoAction(adContent, "play_50", getContext(), reportKey);
               AdClickTracker.attemptCounts.put("reportVideo5Impressions", 1);
               if (adContent != null) {
                  Video video = adContent.video;
                  if (video != null && !CollectionUtils.isListEmpty(video.imp5_trackers)) {
                     for (String url : adContent.video.imp5_trackers) {
                        AdClickTracker.sendReport("reportVideo5Impressions", url, null);
                     }
                  }
               }

               progress50Reported = true;
            } else if (progress >= 0.7 && progress < 1 && !progress70Reported) {
               AdEventReporter.reportVideoAction(adContent, "play_70", getContext(), reportKey);

               AdClickTracker.attemptCounts.put("reportVideo7Impressions", 1);
               if (adContent != null) {
                  Video video = adContent.video;
                  if (video != null && !CollectionUtils.isListEmpty(video.imp7_trackers)) {
                     for (String url : adContent.video.imp7_trackers) {
                        AdClickTracker.sendReport("reportVideo7Impressions", url, null);
                     }
                  }
               }
               progress70Reported = true;
            } else if (progress >= 0.95 && progress < 1 && !endReported) {
               // The posted task marks the video played, stops polling, sends play_f and its
               // trackers, then calls onVideoStop.
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     setIsPlayed(true);
                     handler.removeCallbacks(progressTask);

                     AdEventReporter.reportVideoAction(adContent, "play_f", getContext(), reportKey);
                     AdClickTracker.attemptCounts.put("reportVideoFImpressions", 1);
                     if (adContent != null) {
                        Video video = adContent.video;
                        if (video != null && !CollectionUtils.isListEmpty(video.impf_trackers)) {
                           for (String url : adContent.video.impf_trackers) {
                              AdClickTracker.sendReport("reportVideoFImpressions", url, null);
                           }
                        }
                     }

                     if (adStateListener != null) {
                        adStateListener.onVideoStop();
                     }
                  }
               });

               endReported = true;
            }
         }
      }
   };

   // Marker type; the registered implementation is expected to be a RewardAdView.
   public interface NullNetworkListener {
   }

   public MediaView(Context context) {
      super(context);
   }

   public MediaView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public MediaView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   /**
    * reportKey is not stored here; it reaches the reports through the listeners and is saved in
    * onPrepared. A null topActName starts playback whatever activity is on top.
    */
   public void loadAd(AdContent adContent, String reportKey, boolean looping, final String topActName) {
      this.adContent = adContent;
      this.looping = looping;

      videoView = new AdVideoView(getContext(), null);

      Log.d("MediaView", this.adContent.proxyUrl);
      videoView.setVideoPath(this.adContent.proxyUrl);

      bindPlayerListeners(reportKey, topActName);

      // The cover is added after the video, so it sits above it in the FrameLayout until hideCover
      // runs.
      addFullView(videoView);
      showCover();
   }

   /**
    * Called from the ready callback; removing first keeps a single progressTask chain even if
    * onPrepared already posted one.
    */
   private void startTracking(MediaPlayer mediaPlayer){
      this.mediaPlayer = mediaPlayer;
      handler.removeCallbacks(this.progressTask);
      handler.post(this.progressTask);
   }

   /**
    * The failure path runs only while playable is true and then clears it, so repeated player
    * errors report one failure. The cast requires nullNetwork to be a RewardAdView, whose
    * countdown is stopped and hidden. Returns false to the error listener.
    */
   private boolean onError(String reportKey, MediaPlayer mp, int what, int extra) {
      Log.d("MediaView", "onError");

      if (playable) {
         showCover();
         AdEventReporter.reportPlayFail(adContent, getContext(), reportKey);
         if (rewardedAdCallback != null) {
            rewardedAdCallback.onRewardedAdFailedToShow();
         }

         if (nullNetwork != null) {
            RewardAdView rewardAdView = (RewardAdView) nullNetwork;
            rewardAdView.uiHandler.removeCallbacks(rewardAdView.countdownTask);
            TextView countdownView = rewardAdView.timeDown;
            if (countdownView != null) {
               countdownView.setVisibility(View.GONE);
            }
         }
         if (adStateListener != null) {
            adStateListener.onVideoError();
         }
         playable = false;
      }

      return false;
   }

   /**
    * Same failure steps as onError, but guarded by failureReportable instead of playable, so it
    * leaves playable and the volume control as they were.
    */
   private void onNullNetwork(String reportKey) {
      if(failureReportable){
         failureReportable = false;
         showCover();
         if (nullNetwork != null) {
            RewardAdView rewardAdView = (RewardAdView) nullNetwork;
            rewardAdView.uiHandler.removeCallbacks(rewardAdView.countdownTask);
            TextView countdownView = rewardAdView.timeDown;
            if (countdownView != null) {
               countdownView.setVisibility(View.GONE);
            }
         }
         AdEventReporter.reportPlayFail(adContent, getContext(), reportKey);
         if (rewardedAdCallback != null) {
            rewardedAdCallback.onRewardedAdFailedToShow();
         }
         if (adStateListener != null) {
            adStateListener.onVideoError();
         }
      }
   }

   /**
    * Volume follows is_mute, where 1 means silent, and looping then forces silence whatever
    * is_mute says. The start block runs on the first prepare only: it reports play_succ and the
    * imp trackers, reads the duration, resets the shared static state and starts polling. Every
    * prepare, first or not, starts playback if topActName is null or names the top activity.
    */
   private void onPrepared(String reportKey, String topActName, MediaPlayer mp) {
      Log.d("MediaView", "onPrepared");

      mediaPlayer = mp;

      if (adContent.is_mute == 1) {
         muted = true;
         mp.setVolume(0f, 0f);
      } else {
         muted = false;
         mp.setVolume(1f, 1f);
      }
      if (looping) {
         mp.setLooping(true);
         mp.setVolume(0f, 0f);
      }


      if (!hasStarted) {
         // Hiding goes through the main-looper handler, so it runs on the UI thread.
         handler.post(new Runnable() {
            @Override
            public void run() {
               hideCover();
            }
         });

         if (rewardedAdCallback != null) {
            rewardedAdCallback.onRewardedAdOpened();
         }

         if (adStateListener != null) {
            adStateListener.onVideoStart();
         }
         Context context = getContext();
         HashMap<String, Object> map = new HashMap<>();
         map.put("act", "play_succ");
         map.put("dsp", adContent.platform);
         AdEventReporter.addAdInfo(map, adContent, context);
         AdEventReporter.addRequestIds(map, adContent);
         map.put("action", "ad_video_action");
         AdEventReporter.uploadLog(map, context);

         AdClickTracker.attemptCounts.put("reportVideoImpressions", 1);
         if (adContent != null) {
            Video video = adContent.video;
            if (video != null && !CollectionUtils.isListEmpty(video.imp_trackers)) {
               for (String url : adContent.video.imp_trackers) {
                  AdClickTracker.sendReport("reportVideoImpressions", url, null);
               }
            }
         }

         duration = mp.getDuration();
         progress = 0L;
         this.reportKey = reportKey;
         // Clearing isPlayed and playSec here affects every MediaView, since both are static.
         setIsPlayed(false);
         playSec = 0L;
         handler.post(progressTask);
         hasStarted = true;
      }
      if (ScreenUtil.isTopActivity(getContext(), topActName) || topActName == null) {

         Log.d("MediaView", reportKey);
         Log.d("MediaView", "video.start");
         videoView.startPlayback();

      }
   }

   public static long getPlaySec() {
      return playSec;
   }

   public static Boolean getIsPlayed() {
      return isPlayed;
   }

   public static void setIsPlayed(boolean played) {
      isPlayed = played;
   }

   /**
    * Each call adds a new full-size cover on top and replaces coverImage, so hideCover hides only
    * the latest one. An explicit false isLandscape picks the big video image; true or null picks
    * the other.
    */
   public final void showCover() {
      coverImage = new ImageView(getContext());
      coverImage.setScaleType(ImageView.ScaleType.FIT_XY);

      if (adContent.isLandscape != null && !adContent.isLandscape) {
         coverImage.setImageResource(R.mipmap.ic_big_video);
      } else {
         coverImage.setImageResource(R.mipmap.ic_video);
      }
      addFullView(coverImage);
   }

   private void hideCover() {
      if (coverImage != null) {
         coverImage.setVisibility(View.GONE);
         coverImage = null;
      }
   }

   /**
    * The view is added even for a null bitmap, leaving an empty image view in place.
    */
   public void setBitmap(Bitmap bitmap) {
      bitmapView = new ImageView(getContext());
      bitmapView.setAdjustViewBounds(true);
      addView(bitmapView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      if (bitmap != null) {
         bitmapView.setImageBitmap(bitmap);
      }
   }

   public final void addFullView(View view) {
      FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      addView(view, layoutParams);
   }

   /**
    * The bitmap is looked up in the shared cache by imageId.
    */
   public void setContentImage(AdContent adContent) {
      imageView = new ImageView(getContext());
      imageView.setAdjustViewBounds(true);
      addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      imageView.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.imageId));
   }

   /**
    * Each lambda captures reportKey and topActName, so every callback reports with the key given
    * to loadAd.
    */
   public final void bindPlayerListeners(String reportKey, String topActName) {
      videoView.setOnPreparedListener(
              mp -> onPrepared(reportKey, topActName, mp));

      videoView.setReadyCallback(mp -> startTracking(mp));

      videoView.setOnErrorListener(
              (mp, what, extra) -> onError(reportKey, mp, what, extra));

      videoView.setNullNetworkListener(() -> onNullNetwork(reportKey));
   }


   /**
    * A white full-size view is added first so it covers whatever is left; then the player is
    * released and removed, the image bitmaps are cleared and polling stops. The static isPlayed
    * and playSec keep their values.
    */
   public void release() {

      View view = new View(getContext());
      view.setBackgroundColor(getResources().getColor(R.color.white));
      addFullView(view);

      if (videoView != null) {
         videoView.releasePlayer(true);
         removeView(videoView);
         videoView = null;
      }

      if (imageView != null) {
         imageView.setImageBitmap(null);
      }

      if (bitmapView != null) {
         bitmapView.setImageBitmap(null);
      }

      handler.removeCallbacks(progressTask);
   }

   /**
    * Returns the latest cover, or null once hideCover has run.
    */
   public ImageView getImage() {
      return coverImage;
   }

   public void setAdStateListener(VideoStateListener adStateListener) {
      this.adStateListener = adStateListener;
   }

   /**
    * Only 0 (mute) and 1 (full volume) change anything; other values are ignored. Nothing happens
    * before a prepare sets mediaPlayer or after an error clears playable.
    */
   public void setCurrentVolume(int volume) {
      if (mediaPlayer != null && playable) {
         try {
            if (volume == 0) {
               mediaPlayer.setVolume(0f, 0f);
               muted = true;
            } else if (volume == 1) {
               mediaPlayer.setVolume(1f, 1f);
               muted = false;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public void setNullNetwork(NullNetworkListener nullNetwork) {
      this.nullNetwork = nullNetwork;
   }

   public void setRewardedAdCallback(RewardedAdCallback rewardedAdCallback) {
      this.rewardedAdCallback = rewardedAdCallback;
   }
}
