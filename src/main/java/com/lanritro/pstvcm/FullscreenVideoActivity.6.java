package com.lanritro.pstvcm;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

public class FullscreenVideoActivity extends AppCompatActivity {

    // Media3 / ExoPlayer
    private ExoPlayer exoPlayer;
    private LinearLayout loadingOverlay;
    private PlayerView media3PlayerView;
    private TextView movieBadge;
    private ProgressBar progressLoading;
    private TextView txtDescription;
    private TextView txtPromotionLabel;
    private VideoView videoView;
    private WebView webView;
    private View webViewOverlay;
    private YouTubePlayerView youtubePlayerView;
    private String activePlaybackMode = "NONE";
    private long directPlaybackGeneration = 0L;
    private boolean media3Transitioning = false;
    private boolean currentVideoIsAdvert = false;
    private boolean controlsVisible = false;
    private String currentTvChannelId = "";
    private String currentVideoDescription = "";
    private String currentVideoTid = "";
    private boolean pendingPlay3yRefresh = false;
    private String pendingRefreshTid = "";
    private String pendingRefreshChannel = "";

    private void playDirectVideoUrl(String videoUrl) {
        // A null or blank URL only hides the loading overlay. It schedules no retry and leaves the
        // current surface and player untouched.
        if (videoUrl == null || videoUrl.trim().isEmpty()) {
            Log.e("DIRECT_VIDEO", "VIDEO URL IS EMPTY");

            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }

            return;
        }

        // Only the trimmed URL is used from here on, for the media item, the MIME guess and the
        // secondary start.
        String safeUrl = videoUrl.trim();

        if (txtDescription != null) {
            currentVideoDescription = txtDescription.getText() == null
                    ? ""
                    : txtDescription.getText().toString().trim();

            currentVideoIsAdvert = isAdvertDescription(currentVideoDescription);
        }
        updateMovieBadgeForCurrentVideo();

        if (txtDescription != null) {
            currentVideoIsAdvert = isAdvertDescription(txtDescription.getText() == null
                    ? ""
                    : txtDescription.getText().toString());
        }

        // Each start takes a new generation number. The delayed callback below compares it, so a
        // callback from an earlier URL, or from an attempt that failed, returns without touching
        // the player.
        final long thisPlaybackGeneration = ++directPlaybackGeneration;
        // While this flag is set, STATE_ENDED is ignored. That keeps the previous item's end from
        // triggering a second handoff. It is cleared by the 150 ms callback, by the first rendered
        // frame, or by a non-network error.
        media3Transitioning = true;

        switchPlaybackSurface("DIRECT");
        showMovieBadge(shouldShowMovieBadge());
        Log.d("DIRECT_VIDEO", "PLAYING WITH MEDIA3 = " + safeUrl);
        if (webView != null) {
            webView.stopLoading();
            webView.setVisibility(View.GONE);
        }

        if (webViewOverlay != null) {
            webViewOverlay.setVisibility(View.GONE);
        }

        if (youtubePlayerView != null) {
            youtubePlayerView.setVisibility(View.GONE);
        }

        if (videoView != null) {
            try {
                videoView.stopPlayback();
            } catch (Throwable ignored) {
            }

            videoView.setVisibility(View.GONE);
        }

        if (media3PlayerView == null || exoPlayer == null) {
            setupMedia3Player();
        }

        // setupMedia3Player can return early or catch an exception and leave either field null, so
        // both are checked again before use.
        if (media3PlayerView == null || exoPlayer == null) {
            Log.e("DIRECT_VIDEO", "MEDIA3 PLAYER COULD NOT BE INITIALIZED");
            safeShowInternetFailureMessage();
            scheduleInternetRetry();
            return;
        }

        media3PlayerView.setVisibility(View.VISIBLE);
        media3PlayerView.bringToFront();
        media3PlayerView.setKeepScreenOn(true);
        applyMedia3AdvertDescriptionRule();
        updateMovieBadgeForCurrentVideo();

// Keep the direct-video loading UI visible while the next video is preparing;
// it is hidden once Media3 reports playback.
        applyDirectVideoUiByDescription();

// Force the loading overlay above ExoPlayer.
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.bringToFront();
        }

        if (progressLoading != null) {
            progressLoading.setVisibility(View.VISIBLE);
        }

        applyMedia3AspectRatio();

// Show the loading UI again before Media3 prepares the next URL.
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.bringToFront();
        }

        if (progressLoading != null) {
            progressLoading.setVisibility(View.VISIBLE);
        }

// Clear any old internet-failure message when a new direct video starts.
        safeHideInternetFailureMessage();

        try {
            // stop() returns the player to idle and clearMediaItems() drops the previous item, so
            // setMediaItem starts from a single fresh item.
            exoPlayer.pause();
            exoPlayer.stop();
            exoPlayer.clearMediaItems();

            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                    .setUri(Uri.parse(safeUrl));

            // An empty result sets no MIME type, which leaves format detection to Media3's own
            // handling of the URI.
            String explicitMimeType = inferMediaMimeType(safeUrl);
            if (!explicitMimeType.isEmpty()) {
                mediaItemBuilder.setMimeType(explicitMimeType);
                Log.d("MEDIA3", "EXPLICIT MIME TYPE = " + explicitMimeType);
            }

            MediaItem mediaItem = mediaItemBuilder.build();

            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.prepare();
            exoPlayer.play();

            startSecondaryDirectVideo(safeUrl);

            // After 150 ms the transition flag is lifted, but only if no newer start has happened
            // and the surface is still DIRECT. Playback is nudged only when the player is neither
            // idle nor ended.
            media3PlayerView.postDelayed(() -> {
                if (directPlaybackGeneration != thisPlaybackGeneration) {
                    return;
                }

                if (!"DIRECT".equals(activePlaybackMode)) {
                    return;
                }

                media3Transitioning = false;

                if (exoPlayer != null
                        && exoPlayer.getPlaybackState() != Player.STATE_ENDED
                        && exoPlayer.getPlaybackState() != Player.STATE_IDLE) {
                    exoPlayer.play();
                }
            }, 150);

        } catch (Throwable t) {
            Log.e("DIRECT_VIDEO", "MEDIA3 PLAYBACK START FAILED -> SKIP TO NEXT", t);
            media3Transitioning = true;
            // The generation is bumped so the delayed callback of this failed attempt does
            // nothing. media3Transitioning stays true until a later start or frame clears it.
            directPlaybackGeneration++;

            final String safeTidForFailure = currentVideoTid == null ? "" : currentVideoTid.trim();
            final String safeChannelForFailure = currentTvChannelId == null ? "" : currentTvChannelId.trim();
            // On a start failure the channel is preferred over the tid. The STATE_ENDED handoff
            // uses the opposite order.
            if (!safeChannelForFailure.isEmpty()) {
                loadTVChannel("", safeChannelForFailure);
            } else if (!safeTidForFailure.isEmpty()) {
                refreshPlaylistAndPlayNext(safeTidForFailure);
            } else {
                // In this branch both the tid and the channel are empty strings, so the retry path
                // gets no target to refresh.
                pendingRefreshTid = safeTidForFailure;
                pendingRefreshChannel = safeChannelForFailure;
                pendingPlay3yRefresh = true;
                scheduleInternetRetry();
            }
        }
    }

    /**
     * Deciding which errors count as network failures decides the outcome. A true result starts
     * internet recovery and a playlist refresh. A false result keeps the same video with no
     * refresh. Null gives false.
     */
    private boolean isMedia3NetworkFailure(PlaybackException error) {
        if (error == null) {
            return false;
        }

        int code = error.errorCode;
        // HTTP status, file-not-found and permission errors are grouped with connection errors
        // here, so they also trigger recovery.
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                || code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                || code == PlaybackException.ERROR_CODE_IO_NO_PERMISSION) {
            return true;
        }

        // Walk at most 8 levels of the cause chain looking for network exceptions.
        Throwable cause = error.getCause();
        int depth = 0;
        // The walk stops after 8 causes, which bounds the loop even if a cause chain loops back on
        // itself.
        while (cause != null && depth < 8) {
            // InterruptedIOException also matches any other interrupted I/O in the chain, not only
            // timeouts.
            if (cause instanceof SocketTimeoutException
                    || cause instanceof ConnectException
                    || cause instanceof UnknownHostException
                    || cause instanceof NoRouteToHostException
                    || cause instanceof InterruptedIOException
                    || cause instanceof HttpRetryException) {
                return true;
            }

            cause = cause.getCause();
            depth++;
        }

        return false;
    }

    /**
     * The work is posted to the UI thread, so callers on any thread can use this.
     */
    private void hideDirectVideoLoading() {
        runOnUiThread(() -> {
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }

            if (progressLoading != null) {
                progressLoading.setVisibility(View.GONE);
            }

            // The player view is only re-shown while the mode is still DIRECT, so a late call
            // after a surface switch does not reveal it.
            if (media3PlayerView != null && "DIRECT".equals(activePlaybackMode)) {
                media3PlayerView.setVisibility(View.VISIBLE);
                applyDirectVideoControlsVisibility();
            }

            if (movieBadge != null) {
                updateMovieBadgeForCurrentVideo();
            }

            safeHideInternetFailureMessage();
        });
    }

    /**
     * PackageManager.FEATURE_PC is checked first, then a substring match on the lowercased build
     * identity. Any exception counts as not a Chromebook.
     */
    private boolean isChromebookDevice() {
        try {
            PackageManager pm = getPackageManager();
            if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_PC)) {
                return true;
            }

            String build = (Build.MANUFACTURER + " "
                    + Build.MODEL + " "
                    + Build.DEVICE + " "
                    + Build.HARDWARE).toLowerCase(Locale.US);

            return build.contains("chromebook")
                    || build.contains("cheets")
                    || build.contains("coral")
                    || build.contains("octopus")
                    || build.contains("grunt")
                    || build.contains("dedede")
                    || build.contains("volteer")
                    || build.contains("zork")
                    || build.contains("hatch");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * This method does nothing if both the view and the player already exist, or if there is no
     * VideoView. The PlayerView takes the VideoView's slot and layout params in the same parent,
     * and the VideoView is hidden. Any exception is only logged.
     */
    private void setupMedia3Player() {
        try {
            if (media3PlayerView != null && exoPlayer != null) {
                return;
            }

            if (videoView == null) {
                return;
            }

// Insert the PlayerView into the VideoView's parent, at the VideoView's position.
            ViewParent parentObject = videoView.getParent();
            if (!(parentObject instanceof ViewGroup)) {
                Log.e("MEDIA3", "VideoView parent is not a ViewGroup");
                return;
            }

            ViewGroup parent = (ViewGroup) parentObject;
            int videoIndex = parent.indexOfChild(videoView);
            ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();

            media3PlayerView = new PlayerView(this);
            media3PlayerView.setUseController(true);
            media3PlayerView.setControllerAutoShow(true);
            media3PlayerView.setControllerHideOnTouch(false);
            media3PlayerView.setControllerShowTimeoutMs(5000);
            // The last frame stays on screen across stop() and clearMediaItems(), so switching
            // items does not flash black under the loading overlay.
            media3PlayerView.setKeepContentOnPlayerReset(true);
            media3PlayerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            media3PlayerView.setBackgroundColor(Color.BLACK);
            media3PlayerView.setVisibility(View.GONE);
            media3PlayerView.setLayoutParams(layoutParams);

// On Chrome OS prefer software decoders.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true);

            if (isChromebookDevice()) {
                renderersFactory.setMediaCodecSelector(MediaCodecSelector.PREFER_SOFTWARE);
                Log.d("MEDIA3", "CHROMEBOOK DETECTED -> PREFERRING SOFTWARE DECODER");
            }

// Request direct URLs with a Chrome-like user agent.
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/154.0.0.0 Safari/537.36")
                    .setAllowCrossProtocolRedirects(true);

            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(httpDataSourceFactory);

            exoPlayer = new ExoPlayer.Builder(this)
                    .setRenderersFactory(renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build();

// Let ExoPlayer handle audio focus for movie playback.
            AudioAttributes playbackAudioAttributes =
                    new AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .build();
            // Passing true lets ExoPlayer request and react to audio focus. The next call pauses
            // playback when audio becomes noisy, such as on headphone unplug.
            exoPlayer.setAudioAttributes(playbackAudioAttributes, true);
            exoPlayer.setHandleAudioBecomingNoisy(true);

            media3PlayerView.setPlayer(exoPlayer);
            media3PlayerView.setUseController(true);
            media3PlayerView.setControllerAutoShow(true);
            media3PlayerView.setControllerHideOnTouch(false);
            media3PlayerView.setControllerShowTimeoutMs(5000);

            movieBadge = new TextView(this);
            movieBadge.setText("MOVIE");
            movieBadge.setTextColor(Color.WHITE);
            movieBadge.setTextSize(15);
            movieBadge.setGravity(Gravity.CENTER);
            movieBadge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            // Padding and corner radius are raw pixels, not dp.
            movieBadge.setPadding(18, 9, 18, 9);

            GradientDrawable badgeBg = new GradientDrawable();
            badgeBg.setColor(Color.argb(155, 0, 0, 0));
            badgeBg.setCornerRadius(22f);
            movieBadge.setBackground(badgeBg);

            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            badgeParams.gravity = Gravity.TOP | Gravity.LEFT;
            // dp to px, rounded. At density 2.0, 5 dp gives 10.5, which becomes 10 px. At density
            // 3.0 it gives 15.5, which becomes 15 px.
            int badgeMargin = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
            badgeParams.setMargins(badgeMargin, badgeMargin, 0, 0);
            // PlayerView is a FrameLayout, so the FrameLayout gravity and margins place the badge
            // top-left over the video.
            media3PlayerView.addView(movieBadge, badgeParams);
            movieBadge.setVisibility(View.GONE);

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // Every callback returns early unless the mode is DIRECT. The player outlives
                    // surface switches, and its events must not change the UI of another surface.
                    if (!"DIRECT".equals(activePlaybackMode)) {
                        return;
                    }

                    if (isPlaying) {
                        applyMedia3AdvertDescriptionRule();

                        if ("DIRECT".equals(activePlaybackMode)) {
                            hideDirectVideoLoading();
                            safeHideInternetFailureMessage();
                            showMovieBadge(shouldShowMovieBadge());
                            applyDirectVideoControlsVisibility();
                            bringBroadcastOverlaysToFront();
                        }
                        Log.d("MEDIA3", "VIDEO IS PLAYING - HIDE LOADING");
                    }
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (!"DIRECT".equals(activePlaybackMode)) {
                        return;
                    }

                    if (playbackState == Player.STATE_READY) {
                        safeHideInternetFailureMessage();
                        if ("DIRECT".equals(activePlaybackMode) && media3PlayerView != null) {
                            media3PlayerView.setVisibility(View.VISIBLE);
                        }
                        bringBroadcastOverlaysToFront();

                        if (exoPlayer != null) {
                            // READY forces playback. The loading UI is hidden here only if the
                            // player is actually playing. Otherwise onIsPlayingChanged or
                            // onRenderedFirstFrame hides it.
                            exoPlayer.setPlayWhenReady(true);

                            if (!exoPlayer.isPlaying() && exoPlayer.getPlaybackState() == Player.STATE_READY) {
                                exoPlayer.play();
                            }

                            if (exoPlayer.isPlaying()) {
                                hideDirectVideoLoading();
                            }
                        }

                        Log.d("MEDIA3", "VIDEO READY -> ENSURE PLAYBACK");

                    } else if (playbackState == Player.STATE_BUFFERING) {
// Keep full visible loading while the provider video is buffering.
                        if (loadingOverlay != null) {
                            loadingOverlay.setVisibility(View.VISIBLE);
                            loadingOverlay.bringToFront();
                        }
                        if (progressLoading != null) {
                            progressLoading.setVisibility(View.VISIBLE);
                        }

                    } else if (playbackState == Player.STATE_ENDED) {
                        // An ENDED that arrives during a transition belongs to the previous item
                        // and must not start another handoff.
                        if (media3Transitioning) {
                            Log.d("MEDIA3", "IGNORING STALE ENDED DURING TRANSITION");
                            return;
                        }

                        Log.d("MEDIA3", "VIDEO FINISHED -> HARD HANDOFF TO NEXT VIDEO");
                        beginMedia3EndTransition();

                        // At the natural end, a non-blank tid refreshes the playlist. Otherwise
                        // the channel reloads, and currentTvChannelId is passed untrimmed and may
                        // be empty.
                        if (currentVideoTid != null && !currentVideoTid.trim().isEmpty()) {
                            refreshPlaylistAndPlayNext(currentVideoTid);
                        } else {
                            loadTVChannel("", currentTvChannelId);
                        }
                    }
                }

                @Override
                public void onRenderedFirstFrame() {
                    if (!"DIRECT".equals(activePlaybackMode)) {
                        return;
                    }

                    media3Transitioning = false;

                    if ("DIRECT".equals(activePlaybackMode)) {
                        hideDirectVideoLoading();
                        safeHideInternetFailureMessage();
                        if (exoPlayer != null) {
                            exoPlayer.setPlayWhenReady(true);
                        }

                        applyDirectVideoControlsVisibility();
                        bringBroadcastOverlaysToFront();

                        Log.d("MEDIA3", "FIRST VIDEO FRAME RENDERED - HIDE LOADING");
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (!"DIRECT".equals(activePlaybackMode)) {
                        return;
                    }

                    Log.e("MEDIA3", "PLAYBACK ERROR = "
                            + error.getErrorCodeName()
                            + " | " + error.getMessage());

                    // Non-network errors leave the player in its error state with the view
                    // visible. Nothing retries until the next playDirectVideoUrl call.
                    if (!isMedia3NetworkFailure(error)) {
                        Log.w("MEDIA3", "NON-NETWORK MEDIA3 ERROR. KEEPING SELECTED VIDEO; NO PLAYLIST REFRESH.");
                        media3Transitioning = false;
                        if (media3PlayerView != null) {
                            media3PlayerView.setVisibility(View.VISIBLE);
                        }
                        hideDirectVideoLoading();
                        return;
                    }

                    Log.w("MEDIA3", "NETWORK FAILURE -> ENABLE INTERNET RECOVERY");

                    final String safeTid = currentVideoTid == null ? "" : currentVideoTid.trim();
                    final String safeChannel = currentTvChannelId == null ? "" : currentTvChannelId.trim();

                    // These pending values are recorded for the internet-retry path to pick up
                    // once it fires.
                    pendingRefreshTid = safeTid;
                    pendingRefreshChannel = safeChannel;
                    pendingPlay3yRefresh = true;

                    safeShowInternetFailureMessage();
                    scheduleInternetRetry();
                }
            });

            // The insert index is clamped so it can never exceed the parent's current child count.
            int insertIndex = Math.min(videoIndex, parent.getChildCount());
            parent.addView(media3PlayerView, insertIndex, layoutParams);
            videoView.setVisibility(View.GONE);
            bringBroadcastOverlaysToFront();
            // Taps toggle the controls based on controlsVisible, not on the PlayerView's own
            // controller state.
            media3PlayerView.setOnClickListener(v -> {
                if (controlsVisible) {
                    hideVideoControls();
                } else {
                    showVideoControls();
                }
            });

            Log.d("MEDIA3", "Media3 player initialized successfully");

        } catch (Throwable t) {
            Log.e("MEDIA3", "Unable to initialize Media3 PlayerView", t);
        }
    }

    private void forcePromotionLabelToLeft() {
        if (txtPromotionLabel == null) {
            return;
        }

        try {
            txtPromotionLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // After layout, shift the label so its left edge sits 5dp from the parent's left.
            txtPromotionLabel.post(() -> {
                try {
                    float left5DpPx = 5f * getResources().getDisplayMetrics().density;
                    float deltaX = left5DpPx - txtPromotionLabel.getLeft();
                    txtPromotionLabel.setTranslationX(deltaX);
                } catch (Throwable t) {
                    Log.e("PROMOTION_POSITION", "Unable to force txtPromotionLabel to LEFT", t);
                }
            });
        } catch (Throwable t) {
            Log.e("PROMOTION_POSITION", "Unable to set txtPromotionLabel LEFT alignment", t);
        }
    }
}
