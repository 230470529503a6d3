/*
 * Shows one banner ad at a time in an inflated small or big layout, either as HTML in the web view
 * or as static title, text, images and button. loadAd builds an AdLoader with this view as its
 * show callback, so a loaded ad comes back through showBack into showAd; bidding does the same
 * with a bidding listener, and a key shows a bid the loader already holds. showAd reports
 * impressions once the view is attached and posts refreshRunnable on the main handler, while a
 * click, stop or destroy cancels it. The static adImpressionMap tells resume whether the shown ad
 * was clicked.
 */
package com.torrono.sdk.ui;

import app.ad.request.AdLoader;
import app.ad.util.CollectionUtils;
import ad.view.AdClickHandler;
import ad.view.BannerAttachListener;
import ad.view.BiddingCallback;
import ad.view.AdWebViewClient;
import ad.report.AdClickTracker;
import ad.report.AdBitmapCache;
import ad.report.AdEventReporter;
import ad.report.NetworkTypeProvider;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrono.sdk.R;
import com.torrono.sdk.callback.AdBiddingListener;
import com.torrono.sdk.callback.AdLoadListener;
import com.torrono.sdk.callback.AdShowListener;
import com.torrono.sdk.callback.ShowCallbackListener;
import com.torrono.sdk.response.AdContent;

import java.util.HashMap;
import java.util.Map;

public class BannerAdView extends BaseAdView implements ShowCallbackListener {

    /**
     * Static map shared by all banners. False means shown but not clicked, which allows a refresh;
     * true means clicked, which stops refreshes. A banner removes its ad's entry when another ad
     * replaces it or the banner is destroyed.
     */
    public static Map<AdContent, Boolean> adImpressionMap = new HashMap<>();
    /**
     * firstTipClick makes the first tap on the tip icon reveal the tip text instead of opening the
     * link; impressionPending is written here only through setImpressionPending.
     */
    public boolean firstTipClick = true, impressionPending = true;
    /**
     * Bound to the main looper, so refreshRunnable always runs on the UI thread where the views
     * are changed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Values for inflateLayout: only SMALL_LAYOUT selects the small layout, and any other value,
     * including the default 0, selects the big one.
     */
    public static final int SMALL_LAYOUT = 2;
    public static final int BIG_LAYOUT = 1;
    public ImageView tipIcon;
    public AdContent adContent;
    public ImageView iconView;
    public ImageView imageView;
    public TextView titleView;
    public TextView descView;
    public TextView buttonView;
    public AdWebView webView;
    public AdLoader adLoader;
    /**
     * Set through setBiddingWon; together with firstImpression it decides whether showAd posts the
     * win notice.
     */
    public boolean biddingWon = false;
    public boolean firstImpression = true;
    /**
     * Cleared after the first show, so the attach-state listener is added to this view only once.
     */
    public boolean attachListenerPending = true;
    public View adContainer;
    public AdShowListener adShowListener;
    public AdLoadListener adLoadListener;
    public int bannerSize;
    public TextView tipText;

    public AdBiddingListener biddingListener = null;
    /**
     * Clearing biddingListener first makes a timed refresh build a plain loader rather than a
     * bidding one; the load then goes through loadAd(null).
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            biddingListener = null;
            loadAd();
        }
    };

    /**
     * A non-empty key with an existing loader shows the bid that loader holds under the key,
     * telling the load listener first when one is set and the bid exists; any other call builds a
     * new loader, whose ad arrives later through showBack.
     */
    public void loadAd(String key) {
        if (!TextUtils.isEmpty(key) && adLoader != null) {
            if (adLoadListener != null && adLoader.pendingBids.get(key) != null) {
                adLoadListener.onAdSucLoad(adLoader.pendingBids.get(key));
            }
            showAd(adLoader.pendingBids.get(key));
        } else {
            AdLoader.Builder builder = new AdLoader.Builder(getContext(), adUnitId, "banner");
            builder.biddingListener = biddingListener;
            builder.adLoadListener = adLoadListener;
            // With this view as the show callback, each loaded ad is routed to showBack and from
            // there to showAd.
            builder.showCallback = this;
            adLoader = builder.build();
        }
    }


    public void showAd(AdContent adContent) {
        if (adShowListener != null) {
            adShowListener.onAdShowed();
        }
        // The win notice is skipped on the first impression and sent only for later shows of an ad
        // after a bid was won.
        if (biddingWon && !firstImpression && adContent != null) {
            String winUrl = adContent.win_nurl;
            if (winUrl != null) {
                NetworkTypeProvider.post(getContext(), winUrl, new BiddingCallback(this), null);
            }
        }
        firstImpression = false;
        // The container becomes visible and the web view is hidden; only loadHtml makes the web
        // view visible again, for HTML ads.
        adContainer.setVisibility(VISIBLE);
        webView.setVisibility(View.GONE);
        // The previous ad's entry is dropped before the new ad is entered as false (shown, not
        // clicked), so the shared map holds one entry for this banner.
        adImpressionMap.remove(this.adContent);
        this.adContent = adContent;
        adImpressionMap.put(adContent, false);
        // With a null ad or show_type nothing more happens; a show_type other than "html" or
        // "static" skips rendering but still binds clicks and reports impressions.
        if (this.adContent != null && this.adContent.show_type != null) {
            if (this.adContent.show_type.equals("html") && webView != null) {
                loadHtml(this.adContent.html);
            } else if (this.adContent.show_type.equals("static")) {
                AdContent ad = this.adContent;
                if (titleView != null && ad.title != null) {
                    titleView.setText(ad.title);
                }
                if (descView != null && !TextUtils.isEmpty(ad.desc)) {
                    descView.setText(ad.desc);
                }
                if (iconView != null && ad.app_icon != null) {
                    // Each bitmap is read from the shared cache by its id and removed right after
                    // being set, so a cached image serves one display.
                    iconView.setImageBitmap(AdBitmapCache.bitmapCache.get(ad.iconId));
                    AdBitmapCache.bitmapCache.remove(ad.iconId);
                }
                if (imageView != null) {
                    imageView.setImageBitmap(AdBitmapCache.bitmapCache.get(ad.imageId));
                    AdBitmapCache.bitmapCache.remove(ad.imageId);
                }
                if (buttonView != null) {
                    if (!TextUtils.isEmpty(this.adContent.ad_btn)) {
                        buttonView.setVisibility(View.VISIBLE);
                        buttonView.setText(this.adContent.ad_btn);
                    } else {
                        buttonView.setVisibility(View.GONE);
                    }
                }
                // Load success is reported here for static ads only.
                reportAdEvent(this.adContent, "banner");
            }
            bindClickListeners(getUrl());
            bindContainerClick();
            // A new listener is built on every call, but only the first one is added.
            BannerAttachListener listener = new BannerAttachListener(this, adContent);
            if (attachListenerPending) {
                addOnAttachStateChangeListener(listener);
                attachListenerPending = false;
            }
            // A window token means the view is attached; without one, no impression is reported
            // and no refresh is scheduled at this point.
            if (getWindowToken() != null) {
                reportImpressions(adContent);
                if (adContent != null) {
                    if (!CollectionUtils.isListEmpty(adContent.imp_trackers)) {
                        AdEventReporter.reportImpression(adContent, getContext(), "banner", getVideoFlag(adContent));
                    }
                }
                // The entry was set to false above, so a refresh is scheduled unless it has since
                // become true (clicked); a null entry schedules nothing.
                boolean toLoadNext = adImpressionMap.get(this.adContent) != null && !adImpressionMap.get(this.adContent);
                if (toLoadNext) {
                    if (this.adContent != null) {
                        scheduleRefresh(this.adContent);
                    }
                }
            }
        }
    }

    @Override
    public void pause() {
        super.pause();

    }

    @Override
    public void resume() {
        super.resume();
        // Resume reschedules a refresh only for an ad that was shown but not clicked; a clicked ad
        // stays on screen without refreshing.
        if (adImpressionMap.get(adContent) != null && !adImpressionMap.get(adContent)) {
            if (adContent != null) {
                scheduleRefresh(adContent);
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Any pending refresh is cancelled so none fires while stopped; resume can schedule it
        // again.
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * bannerSize still holds its default 0 here, which is not SMALL_LAYOUT, so this constructor
     * inflates the big layout.
     */
    public BannerAdView(Context context) {
        super(context);
        setBannerSize(bannerSize);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Banners built from XML take the layout choice from the banner_size attribute instead.
        readStyleAttrs(context, attrs);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readStyleAttrs(context, attrs);
    }

    /**
     * Marking the ad true and cancelling the refresh keeps a clicked banner from being replaced,
     * both now and on later resumes.
     */
    private void onAdClick(View v) {
        if (adContent == null) {
            return;
        }
        adImpressionMap.put(adContent, true);
        handler.removeCallbacks(refreshRunnable);
        new AdClickHandler(getContext(), "0", "banner").
                handleClick(adContent, adShowListener);
        AdClickTracker.reportClickTrackers(adContent);
    }

    /**
     * The first tap reveals the tip text and restyles icon and text with white-on-black resources;
     * later taps open the link. A click is reported on every tap.
     */
    private void onTipClick(String url, View v) {
        if (firstTipClick) {
            tipText.setVisibility(VISIBLE);
            firstTipClick = false;
            tipIcon.setImageResource(R.mipmap.ad_icon_white);
            tipText.setBackgroundResource(R.drawable.shape_black_tip_bg);
            tipText.setTextColor(getContext().getResources().getColor(R.color.white));

        } else {
            openLink(url);
        }
        AdEventReporter.reportClick(adContent, getContext(), "0",
                null, "overlay", "banner");
    }

    // Static setters used by the attach and bidding callbacks.
    public static boolean setImpressionPending(BannerAdView view, boolean impressionPending) {
        view.impressionPending = impressionPending;
        return impressionPending;
    }

    /**
     * Each static setter returns the value it has just stored.
     */
    public static boolean setBiddingWon(BannerAdView view, boolean biddingWon) {
        view.biddingWon = biddingWon;
        return biddingWon;
    }

    /**
     * The web view is made visible and given a client that receives the current ad, the show
     * listener, the handler and refreshRunnable.
     */
    public void loadHtml(String html) {
        webView.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new AdWebViewClient(adContent, getContext(), "banner", adShowListener, handler, refreshRunnable));
        // Consume move events so the banner content cannot be scrolled.
        webView.setOnTouchListener((v, event) ->
                event.getAction() == MotionEvent.ACTION_MOVE);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // With a null base URL the markup is loaded as UTF-8 HTML data under the default blank
        // base.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

    }

    public void loadAd() {
        loadAd(null);
    }

    /**
     * The unit id and bidding listener are stored before loadAd(null), so the new loader is built
     * with both.
     */
    public void bidding(String adUnitId, AdBiddingListener adBiddingListener) {
        this.adUnitId = adUnitId;
        this.biddingListener = adBiddingListener;
        loadAd(null);
    }

    @Override
    public void destroy() {
        // super.destroy sets destroyed, which stops later impression tracker sends in
        // reportImpressions.
        super.destroy();
        handler.removeCallbacks(refreshRunnable);
        if (webView != null) {
            webView.destroy();
        }
        // Removing the entry and nulling adContent takes this banner's ad out of the shared static
        // map.
        adImpressionMap.remove(adContent);
        adContent = null;
    }

    public final void bindContainerClick() {
        adContainer.setOnClickListener(this::onAdClick);
    }

    /**
     * The layout is inflated into this view itself, and its container stays invisible until showAd
     * makes it visible.
     */
    public final void inflateLayout(int layout) {

        int layoutId = layout == SMALL_LAYOUT ? R.layout.banner_small_layout : R.layout.banner_big_layout;
        View view = LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        adContainer = view.findViewById(R.id.flat_ad_container);
        webView = view.findViewById(R.id.flat_ad_web_view);
        tipText = view.findViewById(R.id.flat_ad_tv_tip);
        tipIcon = view.findViewById(R.id.flat_ad_iv_tip);
        titleView = view.findViewById(R.id.flat_ad_tv_title);
        descView = view.findViewById(R.id.flat_ad_tv_desc);
        buttonView = view.findViewById(R.id.flat_ad_button);
        iconView = view.findViewById(R.id.flat_ad_iv_icon);
        imageView = view.findViewById(R.id.flat_ad_iv_image);
        adContainer.setVisibility(View.INVISIBLE);
    }

    public final void readStyleAttrs(Context context, AttributeSet attrs) {
        int[] attrIds = {R.attr.banner_size};
        TypedArray a = context.obtainStyledAttributes(attrs, attrIds);
        // The layout attribute defaults to BIG_LAYOUT when it is not set.
        bannerSize = a.getInt(R.styleable.BannerAdView_banner_size, BIG_LAYOUT);
        inflateLayout(bannerSize);
        // The TypedArray is recycled only after the size has been read and the layout inflated.
        a.recycle();
    }

    public final void scheduleRefresh(AdContent adContent) {
        // refresh_time is in seconds; for example, 30 posts the refresh after 30000 ms. Zero or
        // less means no refresh. A pending refresh is replaced, so only one is ever waiting.
        if (adContent.refresh_time > 0) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, adContent.refresh_time * 1000);
        }
    }

    /**
     * resetClickState does nothing in BaseAdView unless a subclass overrides it; both tip views
     * are then bound to the same link.
     */
    public void bindClickListeners(String url) {
        resetClickState();
        tipIcon.setOnClickListener(v -> onTipClick(url, v));
        tipText.setOnClickListener(v -> onOverlayClick(url, v));

    }

    public void setAdShowListener(AdShowListener adShowListener) {
        this.adShowListener = adShowListener;
    }

    /**
     * Unlike the tip icon, the tip text opens the link on every tap, then reports an overlay
     * click.
     */
    private void onOverlayClick(String url, View v) {
        openLink(url);
        AdEventReporter.reportClick(adContent, getContext(), "0",
                null, "overlay", "banner");
    }

    /**
     * Replaces all child views with a freshly inflated layout and rebinds every view field; the
     * new container stays invisible until showAd runs again.
     */
    public void setBannerSize(int bannerSize) {
        this.bannerSize = bannerSize;
        removeAllViews();
        inflateLayout(this.bannerSize);
    }

    public void setAdLoadListener(AdLoadListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }


    @Override
    public void showBack(AdContent adContent) {
        showAd(adContent);
    }

    /**
     * Posts the win notice for the bid held under key only when the loader has that bid and it
     * carries a win URL; no other state changes.
     */
    public void winBidding(String key) {
        if (adLoader != null && adLoader.pendingBids.get(key) != null) {
            String winUrl = adLoader.pendingBids.get(key).win_nurl;
            if (winUrl != null) {
                NetworkTypeProvider.post(getContext(), winUrl, new BiddingCallback(this), null);
            }
        }
    }
}
