/*
 * Builds a full-screen interstitial ad from one inflated layout and fills it from an AdContent
 * according to its show_type. Html ads go to a WebView. Static and video ads go to the small or
 * no-image media view, chosen by device orientation. Vast ads go to the small or big media view,
 * chosen by comparing device and ad orientation. showAd must come after construction, which
 * inflates and wires the views; it starts a main-thread countdown that reveals the close controls
 * and registers an attach listener for impressions. stop, resume and destroy control the countdown
 * and release players, the WebView and cached bitmaps.
 */
package ad.view;

import ad.listener.VideoStateListener;
import ad.report.AdBitmapCache;
import ad.report.AdClickTracker;
import ad.report.AdEventReporter;
import app.ad.util.CollectionUtils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrono.sdk.R;
import com.torrono.sdk.callback.AdShowListener;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.ui.BaseAdView;
import com.torrono.sdk.ui.MediaView;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdView extends BaseAdView implements View.OnClickListener, VideoStateListener {
  /**
   * Main-looper handler, so the countdown ticks and the delayed floating layer both update views
   * on the UI thread.
   */
  public final Handler handler;
  /**
   * Self-reposting countdown tick, built in the constructor and first posted by showAd.
   */
  public Runnable countdownTask;
  /**
   * Maps each tip label to whether the next icon tap should reveal it (true) or open the link
   * (false); an icon tap for a label missing from the map is ignored.
   */
  public final Map<TextView, Boolean> trackedTips = new HashMap<>();
  public View.OnAttachStateChangeListener attachListener;
  public ImageView bigAdIcon;
  public View bigLayout;
  public TextView bigTitle;
  public TextView bigDesc;
  public ImageView bigVoiceIcon;
  public View centerLayout;
  public ImageView smallVoiceIcon;
  public ImageView bigCloseIcon;
  public ImageView closeButton;
  public WebView htmlWebView;
  public ImageView closeIcon;
  public ImageView htmlCloseIcon;
  public ImageView htmlTipIcon;
  public TextView htmlTipText;
  public TextView countdownText;
  public AdShowListener showListener;
  public ImageView smallAdIcon;
  public ImageView adIcon;
  public TextView smallTitle;
  public TextView smallDesc;
  public ImageView tipIcon;
  public TextView tipText;
  public TextView adButton;
  public TextView ctaButton;
  public MediaView smallMedia;
  public MediaView bigMedia;
  public TextView videoButton;
  public View htmlContainer;
  public AdContent adContent;
  public String showType;
  public View containerLayout;
  public View floatLayout;
  public MediaView noImageMedia;
  public ImageView noImageVoiceIcon;
  public View noImageLayout;

  /**
   * Set when the countdown reaches zero or when video playback stops.
   */
  public boolean finished = false;
  /**
   * Seconds still to show; seeded from skip_after in showAd and decremented once per tick.
   */
  public int skipSeconds;
  /**
   * Makes onVideoError's fallback run only once per view.
   */
  public boolean errorFallbackPending = true;
  /**
   * The first resume does not restart the countdown because showAd has already posted it.
   */
  public boolean firstResume = true;
  /**
   * Copied from the ad's isLandscape only for vast ads, where it selects the small or big media
   * view.
   */
  public boolean landscape;

  public InterstitialAdView(Context context) {
    super(context);
    this.handler = new Handler(Looper.getMainLooper());
    this.countdownTask = new Runnable() {
      @Override
      public void run() {
        // Each tick reposts itself one second later, shows the current value, then decrements;
        // with skip_after 3 it shows 3 s, 2 s and 1 s at 0, 1 and 2 seconds, and at 3 seconds the
        // else branch runs once without reposting.
        if (skipSeconds > 0) {
          handler.postDelayed(this, 1000L);
          countdownText.setText(skipSeconds + " s");
          skipSeconds--;
        } else {
          InterstitialAdView.this.finished = true;
          countdownText.setVisibility(GONE);
          closeIcon.setVisibility(VISIBLE);
          // Html ads get their own close icon; every other show type gets the big close icon and
          // the close button.
          if (showType.equals("html")) {
            htmlCloseIcon.setVisibility(VISIBLE);
          } else {
            InterstitialAdView.this.bigCloseIcon.setVisibility(VISIBLE);
            closeButton.setVisibility(VISIBLE);
          }
        }
      }
    };
    // initViews must run here so every view field is set before showAd or any click can use it.
    initViews();
  }


  /**
   * 初始化View
   */
  public final void initViews() {
    // Inflates into this view itself, so the findViewById calls below search the newly added
    // children.
    inflate(getContext(), R.layout.interstitial_center_layout, this);

    closeButton = findViewById(R.id.flat_ad_iv_close);
    tipIcon = findViewById(R.id.flat_ad_iv_tip);
    tipText = findViewById(R.id.flat_ad_tv_tip);
    countdownText = findViewById(R.id.flat_ad_time_down);
    htmlWebView = findViewById(R.id.flat_ad_web_view);
    adButton = findViewById(R.id.flat_ad_button);
    containerLayout = findViewById(R.id.flat_ad_container);
    floatLayout = findViewById(R.id.flat_ad_cl_float);
    bigVoiceIcon = findViewById(R.id.flat_ad_iv_voice_big_close);
    smallVoiceIcon = findViewById(R.id.flat_ad_iv_voice);
    bigCloseIcon = findViewById(R.id.flat_ad_iv_close_big);
    adIcon = findViewById(R.id.flat_ad_icon);

    bigTitle = findViewById(R.id.flat_ad_title);
    bigDesc = findViewById(R.id.flat_ad_desc);

    ctaButton = findViewById(R.id.flat_ad_cta_button);
    closeIcon = findViewById(R.id.flat_ad_close);
    htmlCloseIcon = findViewById(R.id.flat_ad_iv_close_html);
    htmlTipIcon = findViewById(R.id.flat_ad_iv_tip_html);
    htmlTipText = findViewById(R.id.flat_ad_tv_tip_html);
    smallAdIcon = findViewById(R.id.flat_ad_iv_icon_small);
    smallMedia = findViewById(R.id.flat_ad_media_view_small);
    bigMedia = findViewById(R.id.flat_ad_media_view_big);
    noImageMedia = findViewById(R.id.flat_ad_no_image_image);
    noImageLayout = findViewById(R.id.flat_ad_cl_no_image);
    noImageVoiceIcon = findViewById(R.id.flat_ad_no_image_voice);

    bigAdIcon = findViewById(R.id.flat_ad_iv_icon_big);
    centerLayout = findViewById(R.id.flat_ad_cl_center);
    videoButton = findViewById(R.id.flat_ad_video_button);

    bigLayout = findViewById(R.id.flat_ad_cl_big);


    smallDesc = findViewById(R.id.flat_ad_tv_desc);
    smallTitle = findViewById(R.id.flat_ad_tv_title);

    htmlContainer = findViewById(R.id.flat_ad_web_cl);

    // All of these share onClick, which dispatches on the view id.
    closeButton.setOnClickListener(this);
    closeIcon.setOnClickListener(this);
    bigCloseIcon.setOnClickListener(this);
    bigLayout.setOnClickListener(this);
    centerLayout.setOnClickListener(this);
    noImageLayout.setOnClickListener(this);
    smallVoiceIcon.setOnClickListener(this);
    bigVoiceIcon.setOnClickListener(this);
    htmlTipIcon.setOnClickListener(this);
    htmlTipText.setOnClickListener(this);
    htmlCloseIcon.setOnClickListener(this);
    // The no-image views are null-checked, so a layout without them does not fail here.
    if (noImageMedia != null) {
      noImageMedia.setAdStateListener(this);
    }
    countdownText.setOnClickListener(this);
    if (noImageVoiceIcon != null) {
      noImageVoiceIcon.setOnClickListener(this);
    }


    // The container stays hidden until showAd receives a non-null ad.
    containerLayout.setVisibility(INVISIBLE);
  }

  public void setAdShowListener(AdShowListener showListener) {
    this.showListener = showListener;
  }

  /**
   * Registers the label as unrevealed and sets up a two-step icon: the first icon tap reveals and
   * restyles the label, later taps open the url; tapping the label itself opens the url at once.
   */
  public final void setupTip(TextView textView, ImageView imageView, String url) {
    trackedTips.put(textView, true);
    resetClickState();
    imageView.setOnClickListener(c -> toggleTip(textView, imageView, url, c));
    textView.setOnClickListener(c -> openTipLink(url, c));
  }

  private void toggleTip(TextView textView, ImageView imageView, String url, View c) {
    Boolean flag = trackedTips.get(textView);
    // A label that setupTip or setupPlainTip never registered leaves the tap ignored.
    if (flag == null) return;

    if (flag) {
      textView.setVisibility(VISIBLE);
      trackedTips.put(textView, false);
      imageView.setImageResource(R.mipmap.ad_icon_white);
      textView.setBackgroundResource(R.drawable.shape_black_tip_bg);
      textView.setTextColor(getContext().getResources().getColor(R.color.white));
    } else {
      openLink(url);
    }
    // Every icon tap reports the overlay event, whether it revealed the label or opened the link.
    reportOverlayEvent(adContent, "interstitial");
  }

  /**
   * Same two-step icon behaviour as setupTip, but the reveal does not change the icon or the
   * label's colours.
   */
  public final void setupPlainTip(TextView textView, ImageView imageView, String url) {
    trackedTips.put(textView, true);
    resetClickState();
    imageView.setOnClickListener(c -> toggleTextTip(textView, url, c));
    textView.setOnClickListener(c -> trackTipTap(url, c));
  }

  private void toggleTextTip(TextView textView, String url, View c) {
    Boolean flag = trackedTips.get(textView);
    if (flag == null) return;

    if (flag) {
      textView.setVisibility(VISIBLE);
      trackedTips.put(textView, false);
    } else {
      openLink(url);
    }
    reportOverlayEvent(adContent, "interstitial");
  }

  /**
   * Label taps skip the reveal step: they always open the link and report.
   */
  private void openTipLink(String url, View c) {
    openLink(url);
    reportOverlayEvent(adContent, "interstitial");
  }

  private void trackTipTap(String url, View c) {
    openLink(url);
    reportOverlayEvent(adContent, "interstitial");
  }


  @Override
  public void onClick(View v) {
    // The three content layouts count as an ad click, the four close ids close the ad, and the
    // three voice ids toggle sound; any other id does nothing here.
    int id = v.getId();
    if (id == R.id.flat_ad_cl_center || id == R.id.flat_ad_cl_no_image || id == R.id.flat_ad_cl_big) {
      AdClickHandler clickHandler;
      // The second argument is "1" for video and vast ads and "0" for every other show_type;
      // adContent must already have been set by showAd.
      if (!this.adContent.show_type.equals("video") && !this.adContent.show_type.equals("vast")) {
        clickHandler = new AdClickHandler(getContext(), "0", "interstitial");
      } else {
        clickHandler = new AdClickHandler(getContext(), "1", "interstitial");
      }
      clickHandler.handleClick(this.adContent, this.showListener);
      AdClickTracker.reportClickTrackers(adContent);
    } else {
      if (id != R.id.flat_ad_iv_close_big && id != R.id.flat_ad_iv_close && id != R.id.flat_ad_close && id != R.id.flat_ad_iv_close_html) {
        // Each voice toggle reads the player's muted flag: when muted it sets volume 1, shows the
        // open-voice icon and reports not_mute; otherwise it sets volume 0, shows the close-voice
        // icon and reports mute.
        if (id == R.id.flat_ad_iv_voice_big_close) {
          if (bigMedia.muted) {
            bigVoiceIcon.setImageResource(R.mipmap.ic_open_voice);
            bigMedia.setCurrentVolume(1);
            AdEventReporter.reportClick(adContent, getContext(), "1", null,
                    "not_mute","interstitial");
          } else {
            bigVoiceIcon.setImageResource(R.mipmap.ic_close_voice);
            bigMedia.setCurrentVolume(0);
            AdEventReporter.reportClick(adContent, getContext(), "1", null,
                    "mute","interstitial");
          }
        } else if (id == R.id.flat_ad_iv_voice) {
          if (this.smallMedia.muted) {
            smallVoiceIcon.setImageResource(R.mipmap.ic_open_voice);
            smallMedia.setCurrentVolume(1);
            AdEventReporter.reportClick(adContent, getContext(), "1", null,
                    "not_mute","interstitial");
          } else {
            smallVoiceIcon.setImageResource(R.mipmap.ic_close_voice);
            smallMedia.setCurrentVolume(0);
            AdEventReporter.reportClick(adContent, getContext(), "1", null,
                    "mute","interstitial");
          }
        } else if (id == R.id.flat_ad_no_image_voice) {
          if (this.noImageMedia.muted) {
            noImageVoiceIcon.setImageResource(R.mipmap.ic_open_voice);
            noImageMedia.setCurrentVolume(1);
            AdEventReporter.reportClick(adContent, getContext(), "1", null,
                    "not_mute","interstitial");
          } else {
            noImageVoiceIcon.setImageResource(R.mipmap.ic_close_voice);
            noImageMedia.setCurrentVolume(0);
            AdEventReporter.reportClick(adContent, getContext(), "1", null,
                    "mute","interstitial");
          }
        }
      } else {
        // Closing reports first, then stops the countdown so no further ticks are posted, then
        // notifies the listener and finishes the host; the cast requires this view's context to be
        // an Activity.
        AdEventReporter.reportClose(adContent, getContext(), "interstitial");
        stop();
        if (this.showListener != null) {
          this.showListener.onAdClosed();
        }
        ((Activity) getContext()).finish();
      }
    }
  }

  public void showAd(AdContent adContent) {
    // onAdShowed fires even for a null ad, in which case only the state listeners and the null
    // adContent are stored.
    if (this.showListener != null) {
      this.showListener.onAdShowed();
    }

    // Both media views send playback events back here through VideoStateListener.
    this.smallMedia.setAdStateListener(this);
    this.bigMedia.setAdStateListener(this);
    this.adContent = adContent;
    if (adContent != null) {
      this.showType = adContent.show_type;
      this.containerLayout.setVisibility(VISIBLE);
      if (this.showType != null) {
        switch (this.showType) {
          case "html":
            showHtml(adContent);
            break;
          case "static":
          case "video":
            // Portrait uses the small media view, and any other orientation uses the no-image
            // layout.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
              // A non-empty video url takes priority over images; when there is neither, nothing
              // is loaded into the media view.
              if (adContent.video != null && !TextUtils.isEmpty(adContent.video.url)) {//视频模式
                smallMedia.loadAd(adContent, adContent.ad_type, false, null);
                smallVoiceIcon.setVisibility(VISIBLE);
                updateVoiceIcon(adContent, smallMedia);
              } else if (!CollectionUtils.isListEmpty(adContent.image) && !TextUtils.isEmpty(adContent.image.get(0).url)) {
                smallMedia.setContentImage(adContent);
              }

            } else {
              centerLayout.setVisibility(GONE);
              noImageLayout.setVisibility(VISIBLE);
              noImageMedia.setVisibility(VISIBLE);
              if (adContent.video != null && !TextUtils.isEmpty(adContent.video.url)) {//视频模式
                noImageMedia.loadAd(adContent, adContent.ad_type, false, null);
                noImageVoiceIcon.setVisibility(VISIBLE);
                updateVoiceIcon(adContent, noImageMedia);
              } else if (!CollectionUtils.isListEmpty(adContent.image) && !TextUtils.isEmpty(adContent.image.get(0).url)) {
                noImageMedia.setContentImage(adContent);
              }
            }
            // Static and video ads always use the plain tip, which does not restyle the label.
            setupPlainTip(tipText, tipIcon, getUrl());
            reportAdEvent(adContent, "interstitial");
            break;
          case "vast":
            // A mismatch between device and ad orientation (portrait device with a landscape ad,
            // or the reverse) uses the small center layout with the plain tip; a match uses the
            // big layout with the restyling tip.
            this.landscape = this.adContent.isLandscape;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
              if (this.landscape) {
                bigLayout.setVisibility(View.GONE);
                centerLayout.setVisibility(View.VISIBLE);
                this.smallMedia.loadAd(this.adContent, "interstitial", false, null);
                smallVoiceIcon.setVisibility(VISIBLE);
                if (adContent.iconId != null) {
                  smallAdIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
                }
                updateVoiceIcon(adContent, this.smallMedia);
                setupPlainTip(tipText, tipIcon, getUrl());//视频模式
              } else {
                centerLayout.setVisibility(View.GONE);
                bigLayout.setVisibility(VISIBLE);
                this.bigMedia.loadAd(adContent, "interstitial", false, null);
                if (this.bigAdIcon != null) {
                  bigAdIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
                }
                updateVoiceIcon(adContent, this.bigMedia);
                setupTip(tipText, tipIcon, getUrl());
              }
            } else if (!this.landscape) {
              bigLayout.setVisibility(GONE);
              centerLayout.setVisibility(VISIBLE);
              this.smallMedia.loadAd(this.adContent, "interstitial", false, null);
              smallVoiceIcon.setVisibility(VISIBLE);
              if (this.smallAdIcon != null) {
                smallAdIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
              }
              updateVoiceIcon(adContent, this.smallMedia);
              setupPlainTip(tipText, tipIcon, getUrl());//视频模式
            } else {
              // INVISIBLE rather than GONE here, so the center layout still takes up its space.
              centerLayout.setVisibility(INVISIBLE);
              bigLayout.setVisibility(VISIBLE);
              this.bigMedia.loadAd(this.adContent, "interstitial", false, null);
              if (this.bigAdIcon != null) {
                bigAdIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
              }
              updateVoiceIcon(adContent, this.bigMedia);
              setupTip(tipText, tipIcon, getUrl());
            }
            reportAdEvent(adContent, "interstitial");
          default:
            break;
        }
      }

      // Title and description are written to both the small and big variants regardless of show
      // type, so whichever layout is visible has them.
      this.smallTitle.setText(adContent.title);
      this.bigTitle.setText(adContent.title);
      this.bigDesc.setText(adContent.desc);
      this.smallDesc.setText(adContent.desc);
      // Shows the full skip time before the first countdown tick replaces it.
      this.countdownText.setText(adContent.skip_after + " s");
      // Both icons are set only when both views exist; the lookups read the shared static bitmap
      // cache by iconId.
      if (this.smallAdIcon != null && this.adIcon != null) {
        this.smallAdIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
        this.adIcon.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
      }

      // For vast ads with a first image, the no-image media view also shows the cached bitmap
      // stored under imageId.
      if (this.noImageMedia != null && !CollectionUtils.isListEmpty(adContent.image) && !TextUtils.isEmpty(adContent.image.get(0).url) && "vast".equals(adContent.show_type)) {
        this.noImageMedia.setVisibility(VISIBLE);
        noImageMedia.setBitmap(AdBitmapCache.bitmapCache.get(adContent.imageId));
      }

      // An empty ad_btn falls back to the label Install on both buttons.
      if (!TextUtils.isEmpty(adContent.ad_btn)) {
        this.adButton.setText(adContent.ad_btn);
        this.ctaButton.setText(adContent.ad_btn);
      } else {
        this.adButton.setText("Install");
        this.ctaButton.setText("Install");
      }

      // is_cta 1 schedules the floating layer, 0 hides the video button, and any other value
      // leaves both as inflated.
      if (adContent.is_cta == 1) {
        showCta(adContent);
      } else if (adContent.is_cta == 0) {
        videoButton.setVisibility(GONE);
      }

      // The countdown starts at once on the main thread; with skip_after 5, the close controls
      // appear after about 5 seconds.
      skipSeconds = this.adContent.skip_after;
      handler.post(countdownTask);
      // The attach listener reports impressions the first time the view is attached to a window.
      attachListener = new InterstitialAttachListener(this, adContent);
      addOnAttachStateChangeListener(attachListener);

      // A view that is already in a window gets no new attach callback, so impressions are
      // reported directly here; the listener covers an attach that happens later.
      boolean attached = getWindowToken() != null;
      if (attached) {
        reportImpressions(adContent);
        if (adContent != null && !CollectionUtils.isListEmpty(adContent.imp_trackers)) {
          AdEventReporter.reportImpression(adContent, getContext(), "interstitial", getVideoFlag(adContent));
        }
      }
    }
  }

  public final void showHtml(AdContent content) {
    setupTip(htmlTipText, htmlTipIcon, getUrl());
    centerLayout.setVisibility(INVISIBLE);
    bigMedia.setVisibility(GONE);
    htmlContainer.setVisibility(VISIBLE);
    htmlWebView.setVisibility(VISIBLE);
    tipIcon.setVisibility(GONE);
    htmlTipIcon.setVisibility(VISIBLE);
    // Returning true for ACTION_MOVE consumes drags so the page cannot scroll, while taps still
    // reach the WebView.
    htmlWebView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
    htmlWebView.setHorizontalScrollBarEnabled(false);
    htmlWebView.setVerticalScrollBarEnabled(false);
    htmlWebView.setWebViewClient(new AdWebViewClient(content, getContext(), "interstitial", showListener, null, null));
    htmlWebView.getSettings().setJavaScriptEnabled(true);
    htmlWebView.loadDataWithBaseURL(null, content.html, "text/html", "utf-8", null);
  }

  /**
   * The floating layer appears 3000 ms later through the main handler; the video button text is
   * set right away from ad_btn, without the Install fallback used for the other buttons.
   */
  public final void showCta(AdContent content) {
    handler.postDelayed(this::showFloatLayer, 3000);
    videoButton.setText(content.ad_btn);
  }

  private void showFloatLayer() {
    floatLayout.setVisibility(VISIBLE);
  }

  /**
   * Only the small and big media views have their icons updated here; any other view, including
   * the no-image one, leaves every icon unchanged. is_mute 1 shows the close-voice icon, 0 the
   * open one, and other values change nothing.
   */
  public final void updateVoiceIcon(AdContent content, MediaView mediaView) {
    if (mediaView == smallMedia) {
      switch (content.is_mute) {
        case 1:
          smallVoiceIcon.setImageResource(R.mipmap.ic_close_voice);
          return;
        case 0:
          smallVoiceIcon.setImageResource(R.mipmap.ic_open_voice);
          return;
        default:
          return;
      }
    } else if (mediaView == bigMedia) {
      switch (content.is_mute) {
        case 1:
          bigVoiceIcon.setImageResource(R.mipmap.ic_close_voice);
          return;
        case 0:
          bigVoiceIcon.setImageResource(R.mipmap.ic_open_voice);
          return;
        default:
          return;
      }
    }
  }

  @Override
  public void stop() {
    // Only cancels pending ticks; skipSeconds keeps its value, so resume continues from the same
    // second.
    handler.removeCallbacks(countdownTask);
  }

  @Override
  public void resume() {
    if (!firstResume) {
      // Removing first keeps a single chain of ticks; two posted copies would count down twice per
      // second.
      handler.removeCallbacks(countdownTask);
      handler.post(countdownTask);
    }
    firstResume = false;
  }

  @Override
  public void onVideoStart() {

  }

  @Override
  public void onVideoStop() {
    this.finished = true;
  }


  @Override
  public void onVideoError() {
    // The fallback replaces failed video with the ad's image or the text-only layout. In portrait
    // the close button appears at once, and the center layout shows the image if there is one,
    // otherwise the no-image layout is shown. In other orientations the no-image layout is used,
    // with its media hidden when there is no image.
    if (errorFallbackPending) {
      errorFallbackPending = false;
      // Releases every player regardless of which one failed.
      bigMedia.release();
      smallMedia.release();
      if (noImageMedia != null) {
        noImageMedia.release();
      }
      bigLayout.setVisibility(View.GONE);
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        closeButton.setVisibility(VISIBLE);
        if (TextUtils.isEmpty(adContent.getFirstImageUrl())) {
          centerLayout.setVisibility(INVISIBLE);
          noImageLayout.setVisibility(VISIBLE);
        } else {
          centerLayout.setVisibility(VISIBLE);
          smallVoiceIcon.setVisibility(GONE);
          smallMedia.setContentImage(this.adContent);
        }
      } else {
        centerLayout.setVisibility(GONE);
        noImageLayout.setVisibility(VISIBLE);
        if (TextUtils.isEmpty(adContent.getFirstImageUrl())) {
          noImageMedia.setVisibility(GONE);
        } else {
          noImageVoiceIcon.setVisibility(GONE);
          noImageMedia.setContentImage(adContent);
        }
      }
    }
  }

  @Override
  public void destroy() {
    // Releases the players and the WebView, then removes this ad's icon and image bitmaps from the
    // shared static cache.
    this.smallMedia.release();
    this.bigMedia.release();
    if (this.noImageMedia != null) {
      noImageMedia.release();
    }
    if (this.htmlWebView != null) {
      this.htmlWebView.destroy();
    }
    if (this.adContent != null) {
      AdBitmapCache.bitmapCache.remove(this.adContent.iconId);
      AdBitmapCache.bitmapCache.remove(this.adContent.imageId);
    }
  }
}
