/*
 * Shows a rewarded ad inside an activity. It picks a vast video, plain video or HTML layout from
 * the ad's show type and the screen orientation, then runs a countdown that grants the reward when
 * it reaches zero. The constructor calls bindViews, so every view field is set before showAd fills
 * them from the ad. Media callbacks drive the state: onVideoStart starts the countdown, or defers
 * it to resume if the activity is not on top; onVideoStop marks the end; onVideoError falls back
 * to a static card and grants the reward. Closing cancels the countdown, notifies the callback and
 * finishes the activity.
 */
package ad.view;

import app.ad.util.CollectionUtils;
import ad.listener.VideoStateListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrono.sdk.callback.RewardedAdCallback;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.ui.BaseAdView;
import com.torrono.sdk.ui.MediaView;

import ad.report.AdBitmapCache;
import ad.report.AdClickTracker;
import ad.report.AdEventReporter;
import ad.report.ScreenUtil;

import java.util.HashMap;
import java.util.Map;

public class RewardAdView extends BaseAdView implements VideoStateListener, View.OnClickListener, MediaView.NullNetworkListener {
  public TextView noImageTitle;
  public TextView noImageDesc;
  public TextView centerDesc;
  /**
   * onVideoError applies its layout changes only on the first call, then clears this flag.
   */
  public boolean pendingLayout = true;
  /**
   * Records whether each bound tip text is still hidden. bindTip and bindTipLink set it to true,
   * and the first tap on the tip's icon sets it to false; icon taps on a tip missing from the map
   * do nothing.
   */
  public final Map<TextView, Boolean> tipHidden = new HashMap<>();
  public TextView tip;
  public ImageView tipImage;
  /**
   * Looked up only for the vast show type and null otherwise, which is why showAd and onVideoError
   * check them before use.
   */
  public ImageView vastTipImage;
  public TextView vastTipText;

  public TextView webTip;
  public ImageView webTipImage;

  public TextView timeDown;
  public View adContainer;

  public MediaView centerMedia;
  public TextView centerTitle;
  public TextView centerButton;
  public ImageView centerIcon;
  public ImageView centerClose;
  public ImageView centerVoice;
  public View centerContainer;

  public ImageView noImageIcon;
  public TextView noImageButton;
  public ImageView noImageClose;
  public View noImageContainer;
  public ImageView noImageImage;

  public MediaView bigMedia;
  public ImageView bigClose;
  public ImageView bigVoice;
  public View bigContainer;
  public TextView floatButton;
  public ImageView floatIcon;
  public View floatContainer;

  /**
   * Null until showAd runs; destroy checks for that, but the click, countdown and video handlers
   * read it directly.
   */
  public AdContent adContent;
  /**
   * countdownTask reads this to choose which close buttons to reveal.
   */
  public String showType;

  // Cleared once the countdown has finished and the close buttons are shown.
  public boolean countdownRunning = true;
  public RewardedAdCallback rewardedCallback;

  /**
   * Set by startCountdown and lowered by one on each tick of countdownTask.
   */
  public int remainingSeconds;

  public boolean adCompleted = false;
  /**
   * Makes resume skip the countdown restart on its first call, which comes with the first display.
   */
  public boolean firstResume = true;
  /**
   * Limits grantReward to a single report per view.
   */
  public boolean rewardGiven = false;
  /**
   * Set by onVideoStop. It makes grantReward a no-op and stops resume from restarting the
   * countdown.
   */
  public boolean videoEnded = false;

  /**
   * resume restarts the countdown only once playback has begun.
   */
  public boolean videoStarted = false;
  /**
   * Set when the video starts while the activity is not on top; the next resume then starts the
   * countdown.
   */
  public boolean pendingShow = false;

  /**
   * Bound to the main looper, so countdown ticks and the view changes they make run on the UI
   * thread.
   */
  public final Handler uiHandler = new Handler(Looper.getMainLooper());

  /**
   * Each tick reposts itself one second ahead, shows the current value, then lowers it. Example:
   * starting at 3, the label reads 3, 2 and 1 on three ticks, and the fourth tick, at zero, ends
   * the countdown without reposting.
   */
  public final Runnable countdownTask = new Runnable() {
    @Override
    public void run() {
      if (remainingSeconds > 0) {
        uiHandler.postDelayed(this, 1000); // Run again after 1 second.
        timeDown.setText(remainingSeconds + " s Remaining");

        remainingSeconds--;
      } else {
        // countdownRunning lets the end-of-countdown work run only once, even if resume posts the
        // task again after it reached zero.
        if (countdownRunning) {
          countdownRunning = false;
          adCompleted = true;

          grantReward();

          // Stop the countdown and show the close button.
          timeDown.setVisibility(View.GONE);
          noImageClose.setVisibility(View.VISIBLE); // Show the close button.
          // The HTML layout has its own close button; the video layouts show both the big and the
          // center close buttons.
          if (showType.equals("html")) {
            webClose.setVisibility(View.VISIBLE);
          } else {
            bigClose.setVisibility(View.VISIBLE);
            centerClose.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  };

  public final void bindViews() {
    // The context must be an Activity; finishAd and every loadAd call rely on the same cast.
    Activity activity = (Activity) getContext();
    // 加载布局
    FrameLayout.inflate(getContext(), com.torrono.sdk.R.layout.reward_layout, this);

    adContainer = findViewById(com.torrono.sdk.R.id.flat_ad_container);
    timeDown = findViewById(com.torrono.sdk.R.id.flat_ad_time_down);

    timeDown.setOnClickListener(this);
    // 初始化 center 视图
    centerTitle = findViewById(com.torrono.sdk.R.id.flat_ad_center_title);
    centerDesc = findViewById(com.torrono.sdk.R.id.flat_ad_center_desc);
    centerMedia = findViewById(com.torrono.sdk.R.id.flat_ad_center_media);
    centerButton = findViewById(com.torrono.sdk.R.id.flat_ad_center_button);
    centerClose = findViewById(com.torrono.sdk.R.id.flat_ad_center_close);
    centerVoice = findViewById(com.torrono.sdk.R.id.flat_ad_center_voice);
    centerIcon = findViewById(com.torrono.sdk.R.id.flat_ad_center_icon);
    centerContainer = findViewById(com.torrono.sdk.R.id.flat_ad_cl_center);

    centerClose.setOnClickListener(this);
    centerContainer.setOnClickListener(this);
    centerVoice.setOnClickListener(this);

    // 初始化 no image 视图
    noImageTitle = findViewById(com.torrono.sdk.R.id.flat_ad_no_image_title);
    noImageDesc = findViewById(com.torrono.sdk.R.id.flat_ad_no_image_desc);
    noImageIcon = findViewById(com.torrono.sdk.R.id.flat_ad_no_image_icon);
    noImageButton = findViewById(com.torrono.sdk.R.id.flat_ad_no_image_button);
    noImageClose = findViewById(com.torrono.sdk.R.id.flat_ad_no_image_close);
    noImageContainer = findViewById(com.torrono.sdk.R.id.flat_ad_cl_no_image);
    noImageImage = findViewById(com.torrono.sdk.R.id.flat_ad_no_image_image);

    noImageContainer.setOnClickListener(this);
    noImageClose.setOnClickListener(this);

    // 初始化 big 视图
    bigClose = findViewById(com.torrono.sdk.R.id.flat_ad_big_close);
    bigMedia = findViewById(com.torrono.sdk.R.id.flat_ad_big_media);
    bigVoice = findViewById(com.torrono.sdk.R.id.flat_ad_big_voice);
    bigContainer = findViewById(com.torrono.sdk.R.id.flat_ad_cl_big);
    floatButton = findViewById(com.torrono.sdk.R.id.flat_ad_float_button);
    floatIcon = findViewById(com.torrono.sdk.R.id.flat_ad_float_icon);
    floatContainer = findViewById(com.torrono.sdk.R.id.flat_ad_cl_float);

    bigClose.setOnClickListener(this);
    bigContainer.setOnClickListener(this);
    bigVoice.setOnClickListener(this);

    //  初始化web view
    webClose = findViewById(com.torrono.sdk.R.id.flat_ad_web_close);
    webView = findViewById(com.torrono.sdk.R.id.flat_ad_web);
    webContainer = findViewById(com.torrono.sdk.R.id.flat_ad_web_cl);
    webClose.setOnClickListener(this);

    webTip = findViewById(com.torrono.sdk.R.id.flat_ad_web_tip);
    webTipImage = findViewById(com.torrono.sdk.R.id.flat_ad_web_tip_image);

    tip = findViewById(com.torrono.sdk.R.id.flat_ad_tip);
    tipImage = findViewById(com.torrono.sdk.R.id.flat_ad_tip_image);

  }

  /**
   * Does nothing after the first grant or once onVideoStop has run. The notify URL is called only
   * when the ad carries a non-empty one, yet rewardGiven is set either way.
   */
  public final void grantReward() {
    if (!rewardGiven && !videoEnded) {
      final AdContent content = adContent;
      final RewardedAdCallback rewardedCallback = this.rewardedCallback;

      AdClickTracker.attemptCounts.put("rewarded", 1);
      if (content != null && content.reward_info != null && !TextUtils.isEmpty(content.reward_info.reward_notify_url)) {
        AdClickTracker.sendReport("rewarded", content.reward_info.reward_notify_url, rewardedCallback);
      }
      rewardGiven = true;
    }
  }

  public final void startCountdown() {
    // 显示倒计时
    uiHandler.post(this::showTimeDown);
    // Without reward info the label is still shown, but no countdown is posted.
    if (adContent.reward_info == null) {
      return;
    }
    // duration holds hours, minutes and seconds as two digits each
    String digits = adContent.duration.replace(":", "");
    // The countdown is the ad's duration capped by reward_info.remain_sec, and duration must leave
    // at least six digits once colons are removed or substring throws. Example: "00:01:30" becomes
    // "000130", so 0*3600 + 1*60 + 30 = 90 seconds; with remain_sec 30 the countdown runs for 30.
    remainingSeconds = Math.min(
        Integer.parseInt(digits.substring(0, 2)) * 3600
            + Integer.parseInt(digits.substring(2, 4)) * 60
            + Integer.parseInt(digits.substring(4, 6)),
        adContent.reward_info.remain_sec
    );
    uiHandler.post(countdownTask);
  }

  /**
   * 统一处理点击
   */
  @Override
  public void onClick(View view) {
    int id = view.getId();
    // Taps on any of the three content cards count as ad clicks: they go through AdClickHandler
    // and then fire the click trackers.
    if (id == com.torrono.sdk.R.id.flat_ad_cl_center || id == com.torrono.sdk.R.id.flat_ad_cl_no_image || id == com.torrono.sdk.R.id.flat_ad_cl_big) {
      AdClickHandler clickHandler;
      // The handler's second argument is "1" for VIDEO ads and "0" for all other ad types.
      if (adContent.ad_type.equals("VIDEO")) {
        clickHandler = new AdClickHandler(getContext(), "1", "reward video");
      } else {
        clickHandler = new AdClickHandler(getContext(), "0", "reward video");
      }
      clickHandler.handleClick(adContent, rewardedCallback);
      AdClickTracker.reportClickTrackers(adContent);
    } else if (id == com.torrono.sdk.R.id.flat_ad_big_close || id == com.torrono.sdk.R.id.flat_ad_web_close || id == com.torrono.sdk.R.id.flat_ad_no_image_close
        || id == com.torrono.sdk.R.id.flat_ad_center_close) {
      // 关闭事件
      AdEventReporter.reportClose(adContent, getContext(), "reward video");
      // The close buttons close at once without a dialog; stop cancels the pending tick so the
      // countdown cannot finish after the activity is gone.
      stop();
      finishAd();
    } else if (id == com.torrono.sdk.R.id.flat_ad_big_voice) {
      // The new icon shows the state being switched to: open voice when unmuting to volume 1,
      // closed voice when muting to volume 0. Each switch is reported as "not_mute" or "mute".
      if (bigMedia.muted) {
        bigVoice.setImageResource(com.torrono.sdk.R.mipmap.ic_open_voice);
        bigMedia.setCurrentVolume(1);
        AdEventReporter.reportClick(adContent, getContext(), "1", null, "not_mute", "reward video");
      } else {
        bigVoice.setImageResource(com.torrono.sdk.R.mipmap.ic_close_voice);
        bigMedia.setCurrentVolume(0);
        AdEventReporter.reportClick(adContent, getContext(), "1", null, "mute", "reward video");
      }
    } else if (id == com.torrono.sdk.R.id.flat_ad_center_voice) {
      if (centerMedia.muted) {
        centerVoice.setImageResource(com.torrono.sdk.R.mipmap.ic_open_voice);
        centerMedia.setCurrentVolume(1);
        AdEventReporter.reportClick(adContent, getContext(), "1", null, "not_mute", "reward video");
      } else {
        centerVoice.setImageResource(com.torrono.sdk.R.mipmap.ic_close_voice);
        centerMedia.setCurrentVolume(0);
        AdEventReporter.reportClick(adContent, getContext(), "1", null, "mute", "reward video");
      }
    } else if (id == com.torrono.sdk.R.id.flat_ad_time_down) {
      // Tapping the countdown label asks for confirmation before closing early.
      confirmClose();
    }
  }

  private void showFloatContainer() {
    floatContainer.setVisibility(View.VISIBLE);
  }

  private void showTimeDown() {
    timeDown.setVisibility(View.VISIBLE);
  }

  public View.OnAttachStateChangeListener attachListener;

  /**
   * The first tap on a tip icon reveals its tip and restyles it with the white icon, dark
   * background and white text; later taps open the url. Both cases report an overlay event.
   */
  private void toggleTip(TextView tip, ImageView tipImage, String url, View view) {
    if (tipHidden.get(tip) == null) return;
      if (tipHidden.get(tip)) {
        tip.setVisibility(View.VISIBLE);
        tipHidden.put(tip, false);
        tipImage.setImageResource(com.torrono.sdk.R.mipmap.ad_icon_white);
        tip.setBackgroundResource(com.torrono.sdk.R.drawable.shape_black_tip_bg);
        tip.setTextColor(getContext().getResources().getColor(com.torrono.sdk.R.color.white));
      } else {
        openLink(url);
      }
    reportOverlayEvent(adContent, "reward video");
  }

  /**
   * Like toggleTip, but the first tap reveals the tip without restyling it.
   */
  private void onTipTextClick(TextView tip, String url, View view) {
    if (tipHidden.get(tip) == null) return;
    if (tipHidden.get(tip)) {
      tip.setVisibility(View.VISIBLE);
      tipHidden.put(tip, false);
    } else {
      openLink(url);
    }
    reportOverlayEvent(adContent, "reward video");
  }

  /**
   * Tip text bound by bindTip opens the link on every tap, with no reveal step.
   */
  private void onTipClick(String url, View view) {
    openLink(url);
    reportOverlayEvent(adContent, "reward video");
  }

  /**
   * The dialog cannot be cancelled from outside. Resume only dismisses it and leaves the countdown
   * ticking, while close goes to onCloseConfirmed.
   */
  public final void confirmClose() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle("Are you sure to close video?");
    builder.setMessage("You will lose the reward.");
    builder.setCancelable(false);
    builder.setPositiveButton("Resume", (dialog, which) -> {
      dialog.dismiss();
    });

    builder.setNegativeButton("close", this::onCloseConfirmed);
    builder.show();
  }

  /**
   * Closes without granting the reward: the pending tick is cancelled first, so the countdown
   * cannot reach its end. The close event is reported after finishAd.
   */
  private void onCloseConfirmed(DialogInterface dialog, int which) {
    dialog.dismiss();
    stop();
    finishAd();
    AdEventReporter.reportClose(adContent, getContext(), "reward video");
  }

  /**
   * Notifies the callback if one is set, finishes the hosting activity, then releases both
   * players.
   */
  public final void finishAd() {
    if (rewardedCallback != null) {
      rewardedCallback.onRewardedAdClosed();
    }
    ((Activity) getContext()).finish();
    centerMedia.release();
    bigMedia.release();
  }

  /**
   * Binds a tip whose text opens the link at once and whose icon reveals and restyles it first.
   */
  public final void bindTip(TextView tip, ImageView tipImage, String url) {
    tipHidden.put(tip, true);

    resetClickState(); // 重置点击状态
    // 添加点击事件
    tipImage.setOnClickListener(v -> toggleTip(tip, tipImage, url, v));
    tip.setOnClickListener(v -> onTipClick(url, v));
  }

  /**
   * Differs from bindTip only in the icon handler: its first tap reveals the tip without restyling
   * it.
   */
  public final void bindTipLink(TextView tip, ImageView tipImage, String url) {
    tipHidden.put(tip, true);
    resetClickState(); // 重置点击状态
    tipImage.setOnClickListener(v -> onTipTextClick(tip, url, v));
    tip.setOnClickListener(v -> onLinkClick(url, v));
  }

  private void onLinkClick(String url, View view) {
    openLink(url);
    reportOverlayEvent(adContent, "reward video");
  }

  public final void showCta(AdContent adContent) {
    // The floating call-to-action appears 3000 ms after this call, while its button text is set
    // straight away.
    uiHandler.postDelayed(this::showFloatContainer, 3000);
    floatButton.setText(adContent.ad_btn);
  }

  /**
   * Hides the video containers, shows the web container with the web tip icon in place of the
   * normal one, and loads the ad's HTML from a string with no base URL.
   */
  public final void showHtml(AdContent adContent) {
    bindTip(webTip, webTipImage, "https://www.adprovider.example/en/privacy-policy");

    centerContainer.setVisibility(View.INVISIBLE);

    bigMedia.setVisibility(View.GONE);

    webContainer.setVisibility(View.VISIBLE);
    webView.setVisibility(View.VISIBLE);
    tipImage.setVisibility(View.GONE);
    webTipImage.setVisibility(View.VISIBLE);
    // Returning true for ACTION_MOVE consumes drags, so the page cannot scroll, while taps still
    // reach the WebView.
    webView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollBarEnabled(false);
    // No listener, handler or timeout task is passed; AdWebViewClient uses the handler only for
    // the banner type, and this client uses the reward video type.
    webView.setWebViewClient(
        new AdWebViewClient(
            adContent, getContext(),
            "reward video",
            null, null, null
        )
    );
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadDataWithBaseURL(null, adContent.html, "text/html", "utf-8", null);
  }

  /**
   * Sets the voice icon of the given media view from the ad's mute flag.
   * @param adContent the AD content
   * @param mediaView the media view whose voice icon is updated
   */
  public final void updateVoiceIcon(AdContent adContent, MediaView mediaView) {
    // is_mute 1 shows the closed voice icon and 0 the open one; any other value, or a media view
    // other than centerMedia or bigMedia, leaves the icons unchanged.
    if (mediaView == centerMedia) {
      switch (adContent.is_mute) {
        case 1:
          centerVoice.setImageResource(com.torrono.sdk.R.mipmap.ic_close_voice);
          break;
        case 0:
          centerVoice.setImageResource(com.torrono.sdk.R.mipmap.ic_open_voice);
          break;
      }
    } else if (mediaView == bigMedia) {
      switch (adContent.is_mute) {
        case 1:
          bigVoice.setImageResource(com.torrono.sdk.R.mipmap.ic_close_voice);
          break;
        case 0:
          bigVoice.setImageResource(com.torrono.sdk.R.mipmap.ic_open_voice);
          break;
      }
    }
  }

  @Override
  public void onVideoStart() {
    videoStarted = true;
    // The countdown starts only while this activity is on top; otherwise pendingShow defers it to
    // the next resume.
    if (ScreenUtil.isTopActivity(getContext(), ((Activity)getContext()).getLocalClassName())) {
      startCountdown();
    } else {
      pendingShow = true;
    }
  }

  @Override
  public void onVideoError() {
    // Both players are released and the reward is granted at once, so a video that fails still
    // earns the reward.
    centerMedia.release();
    bigMedia.release();

    grantReward();
    // The fallback layout is applied only once, even if the error is reported more than once.
    if (pendingLayout) {
      pendingLayout = false;
      bigContainer.setVisibility(View.GONE);
      int orientation = this.getResources().getConfiguration().orientation;
      // Portrait falls back to the center card, showing the cached image if the ad has one and the
      // text-only card if it does not. Landscape always uses the text-only card with the tip icon,
      // and hides the vast tip if it was bound.
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        centerVoice.setVisibility(View.GONE);
        if (TextUtils.isEmpty(adContent.getFirstImageUrl())) {
          centerContainer.setVisibility(View.INVISIBLE);
          noImageContainer.setVisibility(View.VISIBLE);
        } else {
          centerContainer.setVisibility(View.VISIBLE);
          centerMedia.setBitmap(
              AdBitmapCache.bitmapCache.get(adContent.imageId)
          );
        }
      } else {
        centerContainer.setVisibility(View.GONE);
        noImageContainer.setVisibility(View.VISIBLE);
        tipImage.setVisibility(View.VISIBLE);
        if (vastTipImage != null && vastTipText != null) {
          vastTipText.setVisibility(View.GONE);
          vastTipImage.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  public void onVideoStop() {
    // 视频播放完成，显示关闭按钮
    videoEnded = true;
    adCompleted = true;
    // Only the big and center close buttons are revealed here; a countdown that is still running
    // keeps ticking.
    bigClose.setVisibility(View.VISIBLE);
    centerClose.setVisibility(View.VISIBLE);
  }

  public RewardAdView(Context context) {
    super(context);
    bindViews();
  }

  public void showAd(AdContent adContent) {
    // The listeners are attached before any load so that each player can report start, stop and
    // error back to this view.
    centerMedia.setAdStateListener(this);
    bigMedia.setAdStateListener(this);
    this.adContent = adContent;
    this.showType = adContent.show_type;
    reportAdEvent(adContent, "reward video");
    adContainer.setVisibility(View.VISIBLE);

    // A null or unrecognised show type skips the media setup and only fills in the shared texts
    // and images below.
    if (showType != null) {
      switch (showType) {
        case "vast":
          vastTipImage = findViewById(com.torrono.sdk.R.id.flat_ad_iv_tip);
          vastTipText = findViewById(com.torrono.sdk.R.id.flat_ad_tv_tip);


          int orientation = this.getResources().getConfiguration().orientation;
          // For vast, a landscape video on a portrait screen or a portrait video on a landscape
          // screen plays in the center card, while a video that matches the screen plays full size
          // in the big container. Center playback binds tips with bindTipLink, and big playback
          // with bindTip.
          if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (adContent.isLandscape) {
              tipImage.setVisibility(View.VISIBLE);
              if (vastTipImage != null) {
                vastTipImage.setVisibility(View.VISIBLE);

                bindTipLink(vastTipText, vastTipImage, getUrl());
              }
              bigContainer.setVisibility(View.GONE);
              centerContainer.setVisibility(View.VISIBLE);

              centerMedia.setNullNetwork(this);
              centerMedia.loadAd(adContent, "reward video", false, ((Activity) getContext()).getLocalClassName());
              centerVoice.setVisibility(View.VISIBLE);
              if (centerIcon != null) {
                centerIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
              }

              updateVoiceIcon(adContent, centerMedia);
              bindTipLink(tip, tipImage, getUrl());

            } else {
              centerContainer.setVisibility(View.INVISIBLE);
              bigContainer.setVisibility(View.VISIBLE);

              bigMedia.setNullNetwork(this);
              bigMedia.loadAd(adContent, "reward video", false, ((Activity) getContext()).getLocalClassName());
              if (floatIcon != null) {
                floatIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
              }
              updateVoiceIcon(adContent, bigMedia);
              bindTip(tip, tipImage, getUrl());
            }
          } else {
            if (adContent.isLandscape) {
              centerContainer.setVisibility(View.INVISIBLE);
              bigContainer.setVisibility(View.VISIBLE);

              bigMedia.setNullNetwork(this);
              bigMedia.loadAd(adContent, "reward video", false, ((Activity) getContext()).getLocalClassName());
              if (floatIcon != null) {
                floatIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
              }
              updateVoiceIcon(adContent, bigMedia);
              bindTip(tip, tipImage, getUrl());
            } else {
              bigContainer.setVisibility(View.GONE);
              centerContainer.setVisibility(View.VISIBLE);

              centerMedia.setNullNetwork(this);
              centerMedia.loadAd(adContent, "reward video", false, ((Activity) getContext()).getLocalClassName());
              centerVoice.setVisibility(View.VISIBLE);
              if (centerIcon != null) {
                centerIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
              }

              updateVoiceIcon(adContent, centerMedia);
              bindTipLink(tip, tipImage, getUrl());
              // On a landscape screen the center card hides the normal tip icon and shows the vast
              // tip instead, when it exists.
              tipImage.setVisibility(View.GONE);
              if (vastTipImage != null) {
                vastTipImage.setVisibility(View.VISIBLE);
                bindTipLink(vastTipText, vastTipImage, getUrl());
              }
            }
          }
          break;
        case "video":
          // 设置视频

          if (adContent.video != null && !TextUtils.isEmpty(adContent.video.url)) {
            centerMedia.setNullNetwork(this);
            centerMedia.loadAd(adContent, "reward video", false, ( (Activity) getContext()).getLocalClassName() );
            centerVoice.setVisibility(View.VISIBLE);
          }

          bindTipLink(tip, tipImage, getUrl());
          break;
        case "html":
          showHtml(adContent);
          break;
      }
    }

    centerTitle.setText(adContent.title);
    noImageTitle.setText(adContent.title);

    centerDesc.setText(adContent.desc);
    noImageDesc.setText(adContent.desc);

    if (noImageImage != null) {
      noImageImage.setVisibility(View.VISIBLE);
      noImageImage.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.imageId));
    }
    // The label shows skip_after until the first countdown tick overwrites it.
    timeDown.setText(adContent.skip_after + " s Remaining");

    if (adContent.iconId != null) {
      centerIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
      noImageIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
    }

    if (!TextUtils.isEmpty(adContent.ad_btn)) {
      centerButton.setText(adContent.ad_btn);
      noImageButton.setText(adContent.ad_btn);
    } else {
      // Falls back to "Install" when the ad has no button text.
      centerButton.setText("Install");
      noImageButton.setText("Install");
    }

    // is_cta 1 schedules the floating call-to-action and 0 hides the float button; any other value
    // leaves the float views as they are.
    switch (adContent.is_cta) {
      case 1:
        showCta(adContent);
        break;
      case 0:
        floatButton.setVisibility(View.GONE);
        break;
    }

    attachListener = new RewardAttachListener(this, adContent);
    addOnAttachStateChangeListener(attachListener);
    // A view that already has a window gets no attach callback for that attachment, so the
    // impressions are reported here instead of by the listener.
    if (getWindowToken() != null) {
      reportImpressions(adContent);
      if (!CollectionUtils.isListEmpty(adContent.imp_trackers)) {
        AdEventReporter.reportImpression(adContent, getContext(), "reward video", getVideoFlag(adContent));
      }
    }
  }

  public ImageView webClose;
  public WebView webView;
  public View webContainer;

  public void setRewardedAdCallback(RewardedAdCallback callback) {
    // Both players and grantReward and finishAd share this callback; until it is set they receive
    // null.
    centerMedia.setRewardedAdCallback(callback);
    bigMedia.setRewardedAdCallback(callback);
    this.rewardedCallback = callback;
  }


  @Override
  public void destroy() {
    // Releases the players, detaches the icon bitmaps from their views, then drops the ad's image
    // and icon from the shared cache.
    centerMedia.release();
    bigMedia.release();

    if (centerIcon != null) {
      centerIcon.setImageBitmap(null);
    }
    if (noImageIcon != null) {
      noImageIcon.setImageBitmap(null);
    }
    if (floatIcon != null) {
      floatIcon.setImageBitmap(null);
    }

    if (adContent != null) {
      AdBitmapCache.bitmapCache.remove(adContent.imageId);
      AdBitmapCache.bitmapCache.remove(adContent.iconId);
    }
  }


  @Override
  public void resume() {
    // Starts a countdown that onVideoStart deferred.
    if (pendingShow) {
      startCountdown();
      pendingShow = false;
    }
    // Later resumes restart the ticking that stop cancelled. removeCallbacks runs first so that
    // only one tick stays pending and the countdown never runs twice as fast.
    if (!firstResume && !videoEnded && videoStarted) {
      uiHandler.removeCallbacks(countdownTask);
      uiHandler.post(countdownTask);
    }
    firstResume = false;
  }

  @Override
  public void stop() {
    // Cancelling the pending tick freezes remainingSeconds until resume posts the task again.
    uiHandler.removeCallbacks(countdownTask);
  }
}
