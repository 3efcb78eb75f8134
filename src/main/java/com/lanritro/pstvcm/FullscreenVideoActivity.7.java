package com.lanritro.pstvcm;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import java.util.Locale;

/**
 * Playback screen with several surfaces (VideoView, YouTube player, Media3, WebView) and broadcast
 * overlays (ticker, promotion label, logo) kept above them.
 */
public class FullscreenVideoActivity extends AppCompatActivity {


    private VideoView videoView;

    private YouTubePlayerView youtubePlayerView;

    private ExoPlayer exoPlayer;
    private PlayerView media3PlayerView;

    private WebView webView;
    private View webViewOverlay;

    /**
     * Compared by exact string equality; only "DIRECT" allows the movie badge.
     */
    private String activePlaybackMode = "NONE";

    private boolean currentVideoIsAdvert = false;

    private TextView movieBadge;
    private TextView txtPromotionLabel;
    private TextView txtDescription;
    // 1 = fill, 2 = zoom, anything else = fit
    private int currentAspectRatioMode = 2;
    private String currentVideoDescription = "";
    private LinearLayout loadingOverlay;
    private ImageView imgPmLogo;
    private TextView txtTicker;
    private HorizontalScrollView scrollTickerContainer;
    private FrameLayout broadcastTopOverlay;

    /**
     * In dp; converted to pixels where used.
     */
    private static final int BROADCAST_OVERLAY_HEIGHT = 40;




    /**
     * Keep reparenting the bottom content into one explicit top overlay.
     */
    private void ensureBroadcastTopOverlay() {
        // Does nothing until the ticker view exists. The overlay is created once, and on later
        // calls the ticker and label are reparented only if they sit elsewhere.
        try {
            if (scrollTickerContainer == null) {
                return;
            }

            View decor = getWindow().getDecorView();
            if (!(decor instanceof ViewGroup)) {
                return;
            }

            ViewGroup root = (ViewGroup) decor;
            // Rounds dp to pixels by truncating after adding 0.5. At density 2.625, 40dp gives 105
            // + 0.5, stored as 105, and 25dp gives 65.625 + 0.5, stored as 66.
            int tickerHeightPx = (int) ((BROADCAST_OVERLAY_HEIGHT * getResources().getDisplayMetrics().density) + 0.5f);

            if (broadcastTopOverlay == null) {
                broadcastTopOverlay = new FrameLayout(this);
                broadcastTopOverlay.setClipChildren(false);
                broadcastTopOverlay.setClipToPadding(false);
                broadcastTopOverlay.setBackgroundColor(Color.TRANSPARENT);

                FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                root.addView(broadcastTopOverlay, overlayLp);
                // Z is elevation plus translationZ, so this overlay sits at 400000 and draws above
                // decor children with lower Z. Z ordering applies only among views sharing a
                // parent, which is why the ticker and label are moved into this overlay.
                broadcastTopOverlay.setElevation(200000f);
                broadcastTopOverlay.setTranslationZ(200000f);
            }

            if (scrollTickerContainer.getParent() != broadcastTopOverlay) {
                // A view may have only one parent, and addView throws IllegalStateException if it
                // still has one, so it is detached first.
                ViewParent oldParent = scrollTickerContainer.getParent();
                if (oldParent instanceof ViewGroup) {
                    ((ViewGroup) oldParent).removeView(scrollTickerContainer);
                }

                FrameLayout.LayoutParams tickerLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        tickerHeightPx
                );
                tickerLp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.START;
                // The ticker starts 103dp from the left while the 120dp-wide label starts at 0, so
                // the first 17dp of the ticker run under the label. The label's higher Z (1000000
                // against 200000) keeps it on top.
                tickerLp.leftMargin = (int) ((103 * getResources().getDisplayMetrics().density) + 0.5f);
                tickerLp.topMargin = (int) ((15 * getResources().getDisplayMetrics().density) + 0.5f);
                tickerLp.rightMargin = 0;
                tickerLp.bottomMargin = 0;
                broadcastTopOverlay.addView(scrollTickerContainer, tickerLp);
            }

            // Reapplied on every call, even when no reparenting happened, so size and margins are
            // re-synced. These values must match the ones used at insertion above.
            ViewGroup.LayoutParams tickerParams = scrollTickerContainer.getLayoutParams();
            tickerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            tickerParams.height = tickerHeightPx;
            if (tickerParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams tickerLp = (FrameLayout.LayoutParams) tickerParams;
                tickerLp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.START;
                tickerLp.leftMargin = (int) ((103 * getResources().getDisplayMetrics().density) + 0.5f);
                tickerLp.topMargin = (int) ((15 * getResources().getDisplayMetrics().density) + 0.5f);
                tickerLp.rightMargin = 0;
                tickerLp.bottomMargin = 0;
            }
            scrollTickerContainer.setLayoutParams(tickerParams);
            scrollTickerContainer.setPadding(0, 0, 0, 0);
            scrollTickerContainer.setVisibility(View.VISIBLE);
            scrollTickerContainer.setAlpha(1f);

            if (txtPromotionLabel != null) {
                if (txtPromotionLabel.getParent() != broadcastTopOverlay) {
                    ViewParent labelOldParent = txtPromotionLabel.getParent();

                    int[] location = new int[2];
                    txtPromotionLabel.getLocationOnScreen(location);

                    int[] decorLocation = new int[2];
                    root.getLocationOnScreen(decorLocation);

                    txtPromotionLabel.getLayoutParams();

                    int specificTopMargin =
                            (int) ((25 * getResources().getDisplayMetrics().density) + 0.5f);

                    int specificRightMargin = 0;

                    int specificBottomMargin = 0;

                    int labelHeightPx =
                            (int) ((40 * getResources().getDisplayMetrics().density) + 0.5f);

                    if (labelOldParent instanceof ViewGroup) {
                        ((ViewGroup) labelOldParent).removeView(txtPromotionLabel);
                    }

                    FrameLayout.LayoutParams labelLp =
                            new FrameLayout.LayoutParams(
                                    (int) ((120 * getResources().getDisplayMetrics().density) + 0.5f),
                                    labelHeightPx
                            );

                    labelLp.gravity =
                            android.view.Gravity.BOTTOM | android.view.Gravity.START;

                    labelLp.leftMargin =
                            0;

                    labelLp.topMargin =
                            specificTopMargin;

                    labelLp.rightMargin =
                            specificRightMargin;

                    labelLp.bottomMargin =
                            specificBottomMargin;

                    broadcastTopOverlay.addView(
                            txtPromotionLabel,
                            labelLp
                    );
                }

                ViewGroup.LayoutParams labelParams =
                        txtPromotionLabel.getLayoutParams();

                labelParams.width =
                        (int) ((120 * getResources().getDisplayMetrics().density) + 0.5f);

                labelParams.height =
                        (int) ((40 * getResources().getDisplayMetrics().density) + 0.5f);

                if (labelParams instanceof FrameLayout.LayoutParams) {

                    FrameLayout.LayoutParams labelLp =
                            (FrameLayout.LayoutParams) labelParams;

                    labelLp.gravity =
                            android.view.Gravity.BOTTOM | android.view.Gravity.START;

                    labelLp.leftMargin = 0;

                    labelLp.topMargin =
                            (int) ((25 * getResources().getDisplayMetrics().density) + 0.5f);

                    labelLp.rightMargin = 0;

                    labelLp.bottomMargin = 0;
                }

                txtPromotionLabel.setLayoutParams(labelParams);
                txtPromotionLabel.setVisibility(View.VISIBLE);
                txtPromotionLabel.setAlpha(1f);
                txtPromotionLabel.setGravity(
                        android.view.Gravity.CENTER
                );
                txtPromotionLabel.setElevation(500000f);
                txtPromotionLabel.setTranslationZ(500000f);
                txtPromotionLabel.bringToFront();
            }

            broadcastTopOverlay.setVisibility(View.VISIBLE);
            broadcastTopOverlay.setElevation(200000f);
            broadcastTopOverlay.setTranslationZ(200000f);
            // bringToFront moves the view to the end of its parent's child list, so it draws last
            // among children with equal Z.
            broadcastTopOverlay.bringToFront();

            scrollTickerContainer.setElevation(100000f);
            scrollTickerContainer.setTranslationZ(100000f);
            scrollTickerContainer.bringToFront();
            if (txtPromotionLabel != null) {
                txtPromotionLabel.setElevation(500000f);
                txtPromotionLabel.setTranslationZ(500000f);
                txtPromotionLabel.bringToFront();
            }

        } catch (Throwable t) {
            // A failure part-way leaves any earlier reparenting and params in place; it is only
            // logged.
            Log.e("TICKER_BOTTOM_OVERLAY", "Unable to order ticker behind promotion label", t);
        }
    }

    private void applyBroadcastPositionOffsets() {
        try {
            float density = getResources().getDisplayMetrics().density;

            // This is 10dp, for example 30px at density 3.0. Translation moves drawing only, so
            // layout and margins are unchanged.
            float oneCm = 10f * density;

            if (scrollTickerContainer != null) {
                scrollTickerContainer.setTranslationY(-oneCm);
            }

            if (txtPromotionLabel != null) {
                txtPromotionLabel.setTranslationY(-oneCm);
                txtPromotionLabel.setElevation(500000f);
                txtPromotionLabel.setTranslationZ(500000f);
                txtPromotionLabel.bringToFront();
            }

            if (imgPmLogo != null) {
                // Scales about the view's pivot, which defaults to its center, so the logo grows
                // 15% in all directions before being shifted 15dp left and 15dp down.
                float zoom = 1.15f;

                imgPmLogo.setScaleX(zoom);
                imgPmLogo.setScaleY(zoom);

                imgPmLogo.setTranslationX(-15f * density);
                imgPmLogo.setTranslationY(15f * density);
            }

        } catch (Throwable t) {
            Log.e("BROADCAST_POSITION", "Unable to apply broadcast overlay position/size offsets", t);
        }
    }

    private void bringBroadcastOverlaysToFront() {
        // Reparenting runs first so the offsets and Z values below land on views already inside
        // the top overlay.
        ensureBroadcastTopOverlay();
        applyBroadcastPositionOffsets();
        try {
            if (scrollTickerContainer != null) {
                scrollTickerContainer.setVisibility(View.VISIBLE);
                scrollTickerContainer.setAlpha(1f);
                scrollTickerContainer.setElevation(100000f);
                scrollTickerContainer.setTranslationZ(100000f);
            }

            if (txtTicker != null) {
                txtTicker.setVisibility(View.VISIBLE);
                txtTicker.setAlpha(1f);
            }

            if (broadcastTopOverlay != null) {
                broadcastTopOverlay.setVisibility(View.VISIBLE);
                broadcastTopOverlay.setElevation(200000f);
                broadcastTopOverlay.setTranslationZ(200000f);
                broadcastTopOverlay.bringToFront();
            }

            if (scrollTickerContainer != null) {
                scrollTickerContainer.setElevation(100000f);
                scrollTickerContainer.setTranslationZ(100000f);
                scrollTickerContainer.bringToFront();
            }

            // Same 120x40dp size and 25dp top margin as in ensureBroadcastTopOverlay; change both
            // together or the label shifts between calls.
            if (txtPromotionLabel != null) {
                ViewGroup.LayoutParams labelParams = txtPromotionLabel.getLayoutParams();
                labelParams.width = (int) ((120 * getResources().getDisplayMetrics().density) + 0.5f);
                labelParams.height = (int) ((40 * getResources().getDisplayMetrics().density) + 0.5f);
                if (labelParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams labelLp = (FrameLayout.LayoutParams) labelParams;
                    labelLp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.START;
                    labelLp.leftMargin = 0;
                    labelLp.topMargin = (int) ((25 * getResources().getDisplayMetrics().density) + 0.5f);
                    labelLp.rightMargin = 0;
                    labelLp.bottomMargin = 0;
                }
                txtPromotionLabel.setLayoutParams(labelParams);
                txtPromotionLabel.setVisibility(View.VISIBLE);
                txtPromotionLabel.setAlpha(1f);
                txtPromotionLabel.setGravity(
                        android.view.Gravity.CENTER
                );
                txtPromotionLabel.setElevation(500000f);
                txtPromotionLabel.setTranslationZ(500000f);
                txtPromotionLabel.bringToFront();
            }

        } catch (Throwable t) {
            Log.e("OVERLAY_ORDER", "Unable to restore broadcast overlay order", t);
        }
    }

    /**
     * Rule:
     *  - If the current video is an advert, disable Media3 controls.
     *  - Otherwise, keep/show Media3 controls.
     */
    private void applyDirectVideoControlsVisibility() {
        if (media3PlayerView == null) return;

        try {
            // Advert playback has no controller at all; setUseController(false) also hides one
            // already showing.
            if (currentVideoIsAdvert) {
                media3PlayerView.setUseController(false);
                media3PlayerView.hideController();
            } else {
                media3PlayerView.setUseController(true);
                // For non-adverts the controller shows automatically, stays up through touches and
                // hides after 5000 ms.
                media3PlayerView.setControllerAutoShow(true);
                media3PlayerView.setControllerHideOnTouch(false);
                media3PlayerView.setControllerShowTimeoutMs(5000);
                media3PlayerView.showController();
            }
        } catch (Throwable t) {
            Log.e("MEDIA3_CONTROLLER", "Unable to apply direct-video controller visibility", t);
        }
    }

    /**
     * Case-sensitive prefix test after trimming. "  Advert: x" and "Advertising" match, but
     * "advert" and "An Advert" do not. Null counts as not an advert.
     */
    private boolean isAdvertDescription(String description) {
        if (description == null) return false;

        String cleanDescription = description.trim();

        return cleanDescription.length() >= 6
                && "Advert".equals(cleanDescription.substring(0, 6));
    }

    /**
     * Must stay in step with updateMovieBadgeForCurrentVideo, which applies the same rule to the
     * view.
     */
    private boolean shouldShowMovieBadge() {
        if (!"DIRECT".equals(activePlaybackMode)) return false;

        String description = currentVideoDescription;

        return !isAdvertDescription(description);
    }

    private void updateMovieBadgeForCurrentVideo() {
        if (movieBadge == null) return;

        // Shown only in DIRECT mode (exact, case-sensitive match) and when the description is not
        // an advert. A null or empty description shows the badge.
        boolean show = "DIRECT".equals(activePlaybackMode)
                && !isAdvertDescription(currentVideoDescription);

        movieBadge.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void applyMedia3AdvertDescriptionRule() {
        try {
            String description = currentVideoDescription == null
                    ? ""
                    : currentVideoDescription.trim();



            // A non-blank metadata description wins over the stored one and is written back,
            // trimmed, to currentVideoDescription. Blank or missing metadata keeps the stored
            // value.
            if (exoPlayer != null) {
                try {
                    MediaMetadata metadata = exoPlayer.getMediaMetadata();

                    if (metadata != null
                            && metadata.description != null) {

                        String metadataDescription =
                                metadata.description
                                        .toString()
                                        .trim();

                        if (!metadataDescription.isEmpty()) {
                            description = metadataDescription;

                            try {
                                currentVideoDescription = description;
                            } catch (Throwable ignored) {
                            }
                        }
                    }

                } catch (Throwable ignored) {
                    // keep current description safely
                }
            }


            boolean firstSixCharactersAreAdvert = isAdvertDescription(description);

            if (firstSixCharactersAreAdvert) {
                if (movieBadge != null) {
                    movieBadge.setVisibility(View.GONE);
                }

                if (txtDescription != null) {
                    /*
                     * Advert rule fully controls visibility only.
                     * Do not show advert text.
                     */
                    txtDescription.setText("");
                    txtDescription.setVisibility(View.GONE);
                }

                Log.d(
                        "MEDIA3_ADVERT",
                        "First 6 characters are Advert -> movieBadge and txtDescription hidden"
                );

            } else {
                /*
                 * Do NOT show movieBadge here.
                 * updateMovieBadgeForCurrentVideo()/applyDirectVideoUiByDescription() controls it.
                 */
                if (txtDescription != null && !description.isEmpty()) {
                    // An empty description leaves the previous text. Visibility is not touched
                    // here, so a view hidden by an earlier advert stays hidden until other code
                    // shows it.
                    txtDescription.setText(description);
                }

                Log.d(
                        "MEDIA3_ADVERT",
                        "First 6 characters are not Advert -> existing badge/text state preserved"
                );
            }

        } catch (Throwable t) {
            Log.e("MEDIA3_ADVERT", "Failed to apply Media3 description rule", t);
        }
    }

    private void showMovieBadge(boolean visible) {
        updateMovieBadgeForCurrentVideo();
    }

    private void applyDirectVideoUiByDescription() {
        updateMovieBadgeForCurrentVideo();
        applyDirectVideoControlsVisibility();
    }

    private void applyMedia3AspectRatio() {
        if (media3PlayerView == null) return;

        try {
            // Unknown modes fall back to fit. The field starts at 2, which is zoom.
            switch (currentAspectRatioMode) {
                case 1:
                    media3PlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                case 2:
                    media3PlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    break;
                default:
                    media3PlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    break;
            }
        } catch (Throwable t) {
            Log.e("MEDIA3", "Unable to apply aspect ratio", t);
        }
    }

    private void playWebViewUrl(String url) {
        switchPlaybackSurface("WEBVIEW");
        showMovieBadge(false);

        // An empty URL stops here with the WebView surface already selected and the loading
        // overlay hidden.
        if (url == null || url.trim().isEmpty()) {
            Log.e("WEBVIEW_PLAYBACK", "WEBVIEW URL IS EMPTY");
            if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
            return;
        }

        url = url.trim();

        try {
            // Other surfaces are stopped or hidden so only the WebView shows. VideoView stop
            // errors are ignored so the hiding still runs.
            if (videoView != null) {
                try {
                    videoView.stopPlayback();
                } catch (Throwable ignored) {
                }

                videoView.setVisibility(View.GONE);
            }

            if (media3PlayerView != null) {
                media3PlayerView.setVisibility(View.GONE);
            }

            if (youtubePlayerView != null) {
                youtubePlayerView.setVisibility(View.GONE);
            }

            // These views are used without null checks. A null ends in the catch below, which
            // hides the loading overlay.
            webView.setVisibility(View.VISIBLE);
            webViewOverlay.setVisibility(View.VISIBLE);

            /*
             * Show the loading overlay while the WebView page is loading.
             */
            loadingOverlay.setVisibility(View.VISIBLE);

            // Raised again after the WebView became visible so the ticker and label stay above it.
            bringBroadcastOverlaysToFront();

            WebSettings settings = webView.getSettings();

            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);

            /*
             * Let page media start playing without a user gesture.
             */
            settings.setMediaPlaybackRequiresUserGesture(false);

            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);

            /*
             * Load the page at the WebView window size, with zoom disabled.
             */
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);

            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setBackgroundColor(Color.BLACK);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Third-party cookies are a per-WebView setting, separate from setAcceptCookie.
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            String finalUrl = url;

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(
                        WebView view,
                        String targetUrl
                ) {
                    if (targetUrl == null || targetUrl.trim().isEmpty()) {
                        return true;
                    }

                    String lower = targetUrl.toLowerCase(Locale.US);

                    /*
                     * Allow normal HTTP/HTTPS pages.
                     * Block every other scheme.
                     */
                    if (!lower.startsWith("http://")
                            && !lower.startsWith("https://")) {
                        return true;
                    }

                    return false;
                }

                @Override
                public void onPageStarted(
                        WebView view,
                        String pageUrl,
                        Bitmap favicon
                ) {
                    super.onPageStarted(view, pageUrl, favicon);

                    Log.d("WEBVIEW_PLAYBACK", "PAGE STARTED = " + pageUrl);

                    if (loadingOverlay != null) {
                        loadingOverlay.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String pageUrl) {
                    // Overlays are re-raised on each page finish, before the delayed hide.
                    bringBroadcastOverlaysToFront();
                    super.onPageFinished(view, pageUrl);

                    Log.d("WEBVIEW_PLAYBACK", "PAGE FINISHED = " + pageUrl);

                    // The loading overlay lingers 1200 ms after the page finishes. Each finish
                    // posts its own hide, and a later onPageStarted does not cancel one already
                    // pending.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!isActivityAlive()) {
                            return;
                        }

                        if (loadingOverlay != null) {
                            loadingOverlay.setVisibility(View.GONE);
                        }

                        if (webView != null) {
                            webView.setVisibility(View.VISIBLE);
                        }

                    }, 1200L);
                }

                @Override
                public void onReceivedError(
                        WebView view,
                        WebResourceRequest request,
                        WebResourceError error
                ) {
                    // This callback also fires for sub-resource failures, so any failed resource
                    // hides the loading overlay.
                    super.onReceivedError(view, request, error);

                    Log.e(
                            "WEBVIEW_PLAYBACK",
                            "WEBVIEW ERROR = "
                                    + (
                                    error == null
                                            ? "Unknown WebView error"
                                            : String.valueOf(error.getDescription())
                            )
                    );

                    if (loadingOverlay != null) {
                        loadingOverlay.setVisibility(View.GONE);
                    }
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);

                    Log.d("WEBVIEW_PROGRESS", "PROGRESS = " + progress);
                }
            });

            // Cancels any load still running before the new one starts.
            webView.stopLoading();
            webView.loadUrl(finalUrl);

        } catch (Throwable t) {
            Log.e("WEBVIEW_PLAYBACK", "FAILED TO LOAD WEBVIEW URL", t);

            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the URL looks like a directly playable media stream.
     * YouTube and Facebook links are never treated as direct video.
     */
    private boolean isDirectVideoUrl(String url) {
        if (url == null) return false;

        String cleanUrl = url.trim();
        if (cleanUrl.isEmpty()) return false;

        String lower = cleanUrl.toLowerCase(Locale.US);

        // The host list is checked first against the whole URL, query included, so a URL that
        // merely mentions youtube.com anywhere is rejected.
        if (lower.contains("youtube.com")
                || lower.contains("youtu.be")
                || lower.contains("facebook.com")
                || lower.contains("fb.watch")) {
            return false;
        }

        // Limit 2 keeps only the part before the first ? or #, so "a/b.m3u8?t=1#x" gives
        // "a/b.m3u8".
        String withoutQuery = lower.split("[?#]", 2)[0];

        return withoutQuery.endsWith(".mp4")
                || withoutQuery.endsWith(".m3u8")
                || withoutQuery.endsWith(".webm")
                || withoutQuery.endsWith(".3gp")
                || withoutQuery.endsWith(".mkv")
                || withoutQuery.endsWith(".mov")
                || withoutQuery.endsWith(".ts")
                || withoutQuery.endsWith(".m4v")
                || withoutQuery.endsWith(".mpd")
                || lower.contains(".m3u8")
                || lower.contains(".mp4")
                || lower.contains(".webm")
                || lower.contains(".mpd")
                || lower.contains("/stream")
                || lower.contains("/video/")
                || lower.contains("/media/")
                || lower.contains("/hls/")
                || lower.contains("/live/");
    }

    /**
     * Checks run in order and the first match wins, so "x.m3u8?alt=y.mp4" is HLS. Extension checks
     * look at the full URL, query included, while /hls and /dash count only at the path end.
     * Returns "" for null or unmatched input.
     */
    private String inferMediaMimeType(String url) {
        if (url == null) return "";

        String lower = url.toLowerCase(Locale.US);
        String path = lower.split("[?#]", 2)[0];

        if (lower.contains(".m3u8") || path.endsWith("/hls") || path.endsWith("/hls/")) {
            return MimeTypes.APPLICATION_M3U8;
        }

        if (lower.contains(".mpd") || path.endsWith("/dash") || path.endsWith("/dash/")) {
            return MimeTypes.APPLICATION_MPD;
        }

        if (lower.contains(".webm")) {
            return MimeTypes.VIDEO_WEBM;
        }

        if (lower.contains(".mp4") || lower.contains(".m4v") || lower.contains(".mov")) {
            return MimeTypes.VIDEO_MP4;
        }

        // Tested last because any ".ts" substring matches, for example "h.tsx/a", so the more
        // specific types win first.
        if (lower.contains(".ts")) {
            return MimeTypes.VIDEO_MP2T;
        }

        return "";
    }






}
