package com.lanritro.pstvcm;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import java.util.Locale;
import org.json.JSONObject;

public class FullscreenVideoActivity extends AppCompatActivity { private YouTubePlayerView youtubePlayerView; private VideoView videoView; private View webViewOverlay; private WebView webView; private PlayerView media3PlayerView; private ExoPlayer exoPlayer;
    private final Handler secondarySyncHandler = new Handler(Looper.getMainLooper());
    private boolean secondarySyncRunning = false;
    private DisplayManager secondaryDisplayManager;
    private Display secondaryDisplay;
    private SecondaryDisplayPresentation secondaryPresentation;
    private PlayerView secondaryPlayerView;
    private WebView secondaryWebView;
    private ExoPlayer secondaryExoPlayer;
    private String secondaryCurrentUrl = "";
    private String secondaryCurrentYoutubeId = "";
    private String activePlaybackMode = "NONE";
    private long directPlaybackGeneration = 0L;
    private boolean media3Transitioning = false;
    private String currentTvChannelId = "";
    private YouTubePlayer globalYouTubePlayer;

    private void applySelectedChannel(ChannelModel channel) {
    if (channel == null) {
        Log.e("CHANNEL", "Selected channel is NULL");
        return;
    }
    String channelId = channel.getId();
    // A null or blank ID aborts before any state or UI change. The stored ID is trimmed.
    if (channelId == null || channelId.trim().isEmpty()) {
        Log.e("CHANNEL", "Selected channel ID is empty");
        return;
    }
    currentTvChannelId = channelId.trim();
    Log.d("CHANNEL", "========================================");
    Log.d("CHANNEL", "SELECTED CHANNEL = " + channel.getName());
    Log.d("CHANNEL", "CHANNEL ID = " + currentTvChannelId);
    Log.d("CHANNEL", "COLOR = " + channel.getColor());
    Log.d("CHANNEL", "COLOR2 = " + channel.getColor2());
    Log.d("CHANNEL", "TEXTCOLOR = " + channel.getTextcolor());
    applyChannelColors(channel);
    showChannelLogo(channel);
    loadScrollingAdvert(currentTvChannelId);
    // The first argument is always empty here, and the channel ID goes in the second.
    loadTVChannel("", currentTvChannelId);
}


    private boolean isFacebookUrl(String url) {
    if (url == null || url.trim().isEmpty()) {
        return false;
    }
    String value = url.trim().toLowerCase(Locale.US);
    return value.contains("facebook.com")
            || value.contains("www.facebook.com")
            || value.contains("m.facebook.com")
            || value.contains("fb.watch")
            || value.contains("web.facebook.com");
}


    /**
     * Falls back title, then name, then video_title. A placeholder title such as "Untitled"
     * returns "" without trying the later keys.
     */
    private String getVideoDisplayTitle(JSONObject video) {
    if (video == null) {
        return "";
    }
    String title = video.optString("title", "").trim();
    if (title.isEmpty()) {
        title = video.optString("name", "").trim();
    }
    if (title.isEmpty()) {
        title = video.optString("video_title", "").trim();
    }
    if ("Untitled Video".equalsIgnoreCase(title) || "Untitled".equalsIgnoreCase(title)) {
        return "";
    }
    return title;
}


    private void setupSecondaryDisplaySupport() {
    try {
        secondaryDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if (secondaryDisplayManager == null) {
            Log.w("SECOND_DISPLAY", "DisplayManager unavailable");
            return;
        }

        // Listener callbacks run on the main looper through this handler. The listener is
        // registered before the first check so displays attached later are also seen.
        secondaryDisplayManager.registerDisplayListener(secondaryDisplayListener, secondarySyncHandler);
        ensureSecondaryPresentation();

    } catch (Throwable t) {
        Log.e("SECOND_DISPLAY", "Unable to initialize external display support", t);
    }
}


    private Display findPresentationDisplay() {
    try {
        if (secondaryDisplayManager == null) {
            return null;
        }

        Display[] displays = secondaryDisplayManager.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION
        );

        if (displays == null || displays.length == 0) {
            return null;
        }

        // Only the first presentation-category display is used. Further ones are ignored.
        return displays[0];

    } catch (Throwable t) {
        Log.e("SECOND_DISPLAY", "Unable to find presentation display", t);
        return null;
    }
}


    private void ensureSecondaryPresentation() {
    // Building a presentation for a finishing or destroyed activity is avoided.
    if (!isActivityAlive()) {
        return;
    }

    Display display = findPresentationDisplay();
    if (display == null) {
        Log.d("SECOND_DISPLAY", "No presentation-capable second display connected");
        return;
    }

    // The same display already showing a presentation is kept as is. This matters because the
    // startSecondary* methods call back into this method before every play.
    if (secondaryPresentation != null && secondaryPresentation.isShowing()
            && secondaryDisplay != null && secondaryDisplay.getDisplayId() == display.getDisplayId()) {
        return;
    }

    // Any other display, or a dismissed presentation, is torn down first so that only one
    // presentation and one set of secondary views exist at a time.
    closeSecondaryPresentation();

    try {
        secondaryDisplay = display;
        // Dialog.show() runs onCreate on first show, which assigns secondaryPlayerView and
        // secondaryWebView. Both fields stay null until this line has run.
        secondaryPresentation = new SecondaryDisplayPresentation(this, display);
        secondaryPresentation.show();

        Log.d("SECOND_DISPLAY", "SECOND DISPLAY CONNECTED: id=" + display.getDisplayId() + " name=" + display.getName());

        // A newly attached display picks up the direct stream already playing on the main player.
        // YouTube and web playback are not mirrored here.
        if ("DIRECT".equals(activePlaybackMode) && exoPlayer != null && exoPlayer.getCurrentMediaItem() != null) {
            // localConfiguration can be null, in which case the URL is empty and no mirror starts.
            String url = exoPlayer.getCurrentMediaItem().localConfiguration != null ? exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString() : "";
            if (!url.isEmpty()) {
                startSecondaryDirectVideo(url);
            }
        }

    } catch (Throwable t) {
        Log.e("SECOND_DISPLAY", "Unable to show secondary Presentation", t);
        // Clearing both references on failure makes the next call retry from scratch instead of
        // hitting the early return.
        secondaryPresentation = null;
        secondaryDisplay = null;
    }
}


    /**
     * Only stops the secondary player and keeps it. releaseSecondaryDisplayResources is what
     * actually releases it.
     */
    private void closeSecondaryPresentation() {
    stopSecondaryPlayback();

    if (secondaryPresentation != null) {
        try {
            secondaryPresentation.dismiss();
        } catch (Throwable ignored) {}
    }

    secondaryPresentation = null;
    secondaryDisplay = null;
    secondaryPlayerView = null;
    secondaryWebView = null;
}


    /**
     * Idempotent, so an existing player is kept. On failure the field stays null and callers check
     * for that.
     */
    private void createSecondaryExoPlayerIfNeeded() {
    if (secondaryExoPlayer != null) {
        return;
    }

    try {
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this)
                        .setEnableDecoderFallback(true);

        // On Chromebooks, software decoders are preferred. Decoder fallback above lets a failing
        // codec hand over to the next one.
        if (isChromebookDevice()) {
            renderersFactory.setMediaCodecSelector(MediaCodecSelector.PREFER_SOFTWARE);
        }

        DefaultHttpDataSource.Factory httpDataSourceFactory =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/154.0.0.0 Safari/537.36")
                        .setAllowCrossProtocolRedirects(true);

        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(httpDataSourceFactory);

        secondaryExoPlayer = new ExoPlayer.Builder(this)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();

        AudioAttributes audioAttributes =
                new AudioAttributes.Builder()
                        .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                        .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build();

        // The second screen mirrors the video silently; audio stays on the main player.
        secondaryExoPlayer.setAudioAttributes(audioAttributes, false);
        secondaryExoPlayer.setVolume(0f);
        // Audio becoming noisy, such as unplugged headphones, pauses this player too.
        secondaryExoPlayer.setHandleAudioBecomingNoisy(true);

        Log.d("SECOND_DISPLAY", "SECONDARY EXOPLAYER CREATED");

    } catch (Throwable t) {
        Log.e("SECOND_DISPLAY", "Unable to create secondary ExoPlayer", t);
    }
}


    private void startSecondaryDirectVideo(String url) {
    if (url == null || url.trim().isEmpty()) {
        return;
    }

    final String safeUrl = url.trim();

    // Presentation, views and player are touched on the main thread whatever thread the caller is
    // on.
    runOnUiThread(() -> {
        try {
            ensureSecondaryPresentation();

            // secondaryPlayerView is null when no presentation exists or its onCreate failed. In
            // that case nothing is played.
            if (secondaryPresentation == null || !secondaryPresentation.isShowing() || secondaryPlayerView == null) {
                return;
            }

            createSecondaryExoPlayerIfNeeded();

            if (secondaryExoPlayer == null) {
                return;
            }

            secondaryCurrentUrl = safeUrl;

            secondaryPlayerView.setVisibility(View.VISIBLE);

            if (secondaryWebView != null) {
                secondaryWebView.setVisibility(View.GONE);
                secondaryWebView.stopLoading();
            }

            // The previous item is cleared first so the old stream cannot keep playing under the
            // new one.
            secondaryExoPlayer.pause();
            secondaryExoPlayer.stop();
            secondaryExoPlayer.clearMediaItems();

            MediaItem.Builder builder = new MediaItem.Builder()
                    .setUri(Uri.parse(safeUrl));

            // An empty MIME type leaves format detection to ExoPlayer, based on the URI.
            String mimeType = inferMediaMimeType(safeUrl);
            if (!mimeType.isEmpty()) {
                builder.setMimeType(mimeType);
            }

            secondaryExoPlayer.setMediaItem(builder.build());
            secondaryExoPlayer.prepare();
            secondaryExoPlayer.setPlayWhenReady(true);
            secondaryExoPlayer.play();

            // Callbacks are removed before posting so that repeated starts never run two sync
            // loops at once.
            secondarySyncRunning = true;
            secondarySyncHandler.removeCallbacks(secondarySyncRunnable);
            secondarySyncHandler.post(secondarySyncRunnable);

            Log.d("SECOND_DISPLAY", "SECOND DISPLAY PLAYING = " + safeUrl);

        } catch (Throwable t) {
            Log.e("SECOND_DISPLAY", "Secondary direct video failed", t);
        }
    });
}


    private void startSecondaryYoutubeVideo(String videoId) {
    if (videoId == null || videoId.trim().isEmpty()) {
        return;
    }

    final String safeVideoId = videoId.trim();

    runOnUiThread(() -> {
        try {
            ensureSecondaryPresentation();

            if (secondaryPresentation == null || !secondaryPresentation.isShowing() || secondaryWebView == null) {
                return;
            }

            secondaryCurrentYoutubeId = safeVideoId;

            if (secondaryPlayerView != null) {
                secondaryPlayerView.setVisibility(View.GONE);
            }

            secondaryWebView.setVisibility(View.VISIBLE);
            secondaryWebView.getSettings().setJavaScriptEnabled(true);
            secondaryWebView.getSettings().setDomStorageEnabled(true);
            secondaryWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            secondaryWebView.setBackgroundColor(android.graphics.Color.BLACK);

            // The embed is muted (mute=1), matching the silent mirror of direct video.
            String html = "<!doctype html><html><head>"
                    + "<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no'>"
                    + "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden;}"
                    + "iframe{border:0;width:100%;height:100%;}</style>"
                    + "</head><body>"
                    + "<iframe src='https://www.youtube.com/embed/" + Uri.encode(safeVideoId) + "?autoplay=1&playsinline=1&controls=0&rel=0&mute=1' allow='autoplay; encrypted-media; fullscreen' allowfullscreen></iframe>"
                    + "</body></html>";

            // The youtube.com base URL gives the inline page an https origin instead of a blank
            // one for the embedded player.
            secondaryWebView.loadDataWithBaseURL("https://www.youtube.com/", html, "text/html", "UTF-8", null);
            Log.d("SECOND_DISPLAY", "SECOND DISPLAY YOUTUBE = " + safeVideoId);

        } catch (Throwable t) {
            Log.e("SECOND_DISPLAY", "Secondary YouTube playback failed", t);
        }
    });
}


    private void startSecondaryWebVideo(String url) {
    if (url == null || url.trim().isEmpty()) {
        return;
    }

    final String safeUrl = url.trim();

    runOnUiThread(() -> {
        try {
            ensureSecondaryPresentation();

            if (secondaryPresentation == null || !secondaryPresentation.isShowing() || secondaryWebView == null) {
                return;
            }

            if (secondaryPlayerView != null) {
                secondaryPlayerView.setVisibility(View.GONE);
            }

            secondaryWebView.setVisibility(View.VISIBLE);
            secondaryWebView.getSettings().setJavaScriptEnabled(true);
            secondaryWebView.getSettings().setDomStorageEnabled(true);
            secondaryWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            secondaryWebView.loadUrl(safeUrl);

        } catch (Throwable t) {
            Log.e("SECOND_DISPLAY", "Secondary web playback failed", t);
        }
    });
}


    private void stopSecondaryPlayback() {
    secondarySyncRunning = false;
    secondarySyncHandler.removeCallbacks(secondarySyncRunnable);

    try {
        if (secondaryExoPlayer != null) {
            secondaryExoPlayer.pause();
            secondaryExoPlayer.stop();
            secondaryExoPlayer.clearMediaItems();
        }
    } catch (Throwable ignored) {}

    try {
        if (secondaryWebView != null) {
            secondaryWebView.stopLoading();
            // Loading about:blank unloads the page so embedded media stops, not just pending
            // network loads.
            secondaryWebView.loadUrl("about:blank");
        }
    } catch (Throwable ignored) {}

    secondaryCurrentUrl = "";
    secondaryCurrentYoutubeId = "";
}


    private void releaseSecondaryDisplayResources() {
    secondarySyncRunning = false;
    // A null token drops every pending callback and message on this handler, including queued
    // display-listener events.
    secondarySyncHandler.removeCallbacksAndMessages(null);

    try {
        if (secondaryDisplayManager != null) {
            secondaryDisplayManager.unregisterDisplayListener(secondaryDisplayListener);
        }
    } catch (Throwable ignored) {}

    try {
        if (secondaryExoPlayer != null) {
            secondaryExoPlayer.stop();
            secondaryExoPlayer.release();
        }
    } catch (Throwable ignored) {}

    // Nulling after release lets createSecondaryExoPlayerIfNeeded build a fresh player next time
    // instead of reusing a released one.
    secondaryExoPlayer = null;

    try {
        if (secondaryPresentation != null) {
            secondaryPresentation.dismiss();
        }
    } catch (Throwable ignored) {}

    secondaryPresentation = null;
    secondaryDisplay = null;
    secondaryPlayerView = null;
    secondaryWebView = null;
}


    private void switchPlaybackSurface(String mode) {
    try {
        // Null is treated as NONE. Recognised modes are DIRECT, YOUTUBE and WEBVIEW.
        activePlaybackMode = mode == null ? "NONE" : mode;

        if (!"DIRECT".equals(activePlaybackMode)) {
            // Leaving DIRECT bumps the generation counter and clears the transition flag, so a
            // generation value captured before this call no longer equals the current one.
            directPlaybackGeneration++;
            media3Transitioning = false;
        }

        if (!"DIRECT".equals(activePlaybackMode)) {
            try {
                if (exoPlayer != null) {
                    exoPlayer.pause();
                    exoPlayer.stop();
                }
            } catch (Throwable ignored) {}
            if (media3PlayerView != null) {
                media3PlayerView.hideController();
                media3PlayerView.setVisibility(View.GONE);
            }
            showMovieBadge(false);
        }

        if (!"YOUTUBE".equals(activePlaybackMode) && globalYouTubePlayer != null) {
            try {
                globalYouTubePlayer.pause();
            } catch (Throwable ignored) {}
        }

        if (!"YOUTUBE".equals(activePlaybackMode) && youtubePlayerView != null) {
            youtubePlayerView.setVisibility(View.GONE);
        }

        if (!"WEBVIEW".equals(activePlaybackMode)) {
            if (webView != null) {
                try {
                    webView.stopLoading();
                } catch (Throwable ignored) {}
                webView.setVisibility(View.GONE);
            }
            if (webViewOverlay != null) {
                webViewOverlay.setVisibility(View.GONE);
            }
        }

        // VideoView is stopped and hidden in every mode, since no branch below shows it.
        if (videoView != null) {
            try {
                videoView.stopPlayback();
            } catch (Throwable ignored) {}
            videoView.setVisibility(View.GONE);
        }

        switch (activePlaybackMode) {
            case "DIRECT":
                if (media3PlayerView != null) {
                    media3PlayerView.setVisibility(View.VISIBLE);
                    media3PlayerView.setKeepScreenOn(true);
                }
                if (youtubePlayerView != null) {
                    youtubePlayerView.setVisibility(View.GONE);
                }
                if (webView != null) {
                    webView.setVisibility(View.GONE);
                }
                if (webViewOverlay != null) {
                    webViewOverlay.setVisibility(View.GONE);
                }
                applyDirectVideoUiByDescription();
                break;

            case "YOUTUBE":
                if (youtubePlayerView != null) {
                    youtubePlayerView.setVisibility(View.VISIBLE);
                }
                if (media3PlayerView != null) {
                    media3PlayerView.setVisibility(View.GONE);
                }
                if (webView != null) {
                    webView.setVisibility(View.GONE);
                }
                if (webViewOverlay != null) {
                    webViewOverlay.setVisibility(View.GONE);
                }
                showMovieBadge(false);
                break;

            case "WEBVIEW":
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                }
                if (media3PlayerView != null) {
                    media3PlayerView.setVisibility(View.GONE);
                }
                if (youtubePlayerView != null) {
                    youtubePlayerView.setVisibility(View.GONE);
                }
                showMovieBadge(false);
                break;

            // NONE, or any unknown mode, leaves every surface hidden after the checks above.
            default:
                break;
        }

        Log.d("PLAYBACK_SURFACE", "ACTIVE MODE = " + activePlaybackMode);

    } catch (Throwable t) {
        Log.e("PLAYBACK_SURFACE", "Surface switch failed", t);
    }
}


    /**
     * Passing false maps to NONE, which stops the main player and hides all surfaces.
     */
    private void setDirectVideoOnlyUi(boolean active) {
    switchPlaybackSurface(active ? "DIRECT" : "NONE");
}


    /**
     * Full-screen window on the external display that holds a muted PlayerView and a WebView
     * stacked in one FrameLayout.
     */
    private class SecondaryDisplayPresentation extends Presentation {
        private final Context presentationContext;

        SecondaryDisplayPresentation(Context outerContext, Display display) {
            super(outerContext, display);
            this.presentationContext = outerContext;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Hides system bars and keeps the external screen awake while shown.
            getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Views use the activity context passed in, not the Presentation's own display
            // context.
            FrameLayout root = new FrameLayout(presentationContext);
            root.setBackgroundColor(android.graphics.Color.BLACK);

            // These assignments fill fields of the enclosing activity. closeSecondaryPresentation
            // and releaseSecondaryDisplayResources null them again.
            secondaryPlayerView = new PlayerView(presentationContext);
            secondaryPlayerView.setBackgroundColor(android.graphics.Color.BLACK);
            secondaryPlayerView.setUseController(false);
            secondaryPlayerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
            // ZOOM fills the external screen and crops edges when aspect ratios differ.
            secondaryPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            root.addView(secondaryPlayerView, playerParams);

            secondaryWebView = new WebView(presentationContext);
            secondaryWebView.setBackgroundColor(android.graphics.Color.BLACK);
            // The player view is visible by default. The WebView appears only for YouTube or web
            // playback.
            secondaryWebView.setVisibility(View.GONE);
            secondaryWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            root.addView(secondaryWebView, webParams);

            setContentView(root);

            // The player is attached to the view at creation. startSecondaryDirectVideo later
            // reuses this same instance rather than building a new one.
            createSecondaryExoPlayerIfNeeded();
            if (secondaryExoPlayer != null) {
                secondaryPlayerView.setPlayer(secondaryExoPlayer);
            }

            Log.d("SECOND_DISPLAY", "SECOND DISPLAY PRESENTATION CREATED");
        }
    }

}
