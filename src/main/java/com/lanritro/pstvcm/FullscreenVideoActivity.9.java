package com.lanritro.pstvcm;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullscreenVideoActivity extends AppCompatActivity {

    private PlayerView media3PlayerView;
    private ExoPlayer exoPlayer;

    // PLAYERS
    private WebView webView;
    private View webViewOverlay;


    private Runnable endRunnable;
    private YouTubePlayerView youtubePlayerView;
    private VideoView videoView;
    private float youtubeDuration = 0f;
    private float youtubeCurrentSecond = 0f;
    private boolean youtubeEndingTriggered = false;

    private TextView txtDescription;
    private final Handler endHandler = new Handler();
    private String activePlaybackMode = "NONE";
    private long directPlaybackGeneration = 0L;
    private boolean media3Transitioning = false;

    private TextView approvedCommentOverlay;

    private Runnable approvedCommentHideRunnable;

    private boolean currentVideoIsAdvert = false;

    private boolean isYoutubeReady = false;
    private String pendingVideoId = "";
    private String currentTvChannelId = "";

    private LinearLayout loadingOverlay;

    private LinearLayout fullscreenChannelPanel;
    private TextView internetStatusText;

    private ProgressBar progressLoading;

    private YouTubePlayer globalYouTubePlayer;

    private final Handler approvedCommentHandler = new Handler(Looper.getMainLooper());

    private String currentVideoTid = "";

    private final ExecutorService networkExecutor =
            Executors.newSingleThreadExecutor();

    private final Handler internetRetryHandler = new Handler(Looper.getMainLooper());
    private boolean internetRetryRunning = false;
    private boolean pendingPlay3yRefresh = false;
    private String pendingRefreshTid = "";
    private String pendingRefreshChannel = "";

    private void hideInternetFailureMessage() {
        safeRunOnUiThread(() -> {
            try {
                if (internetStatusText != null) {
                    internetStatusText.setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                Log.e("INTERNET_STATUS", "Unable to hide failure message", e);
            }
        });
    }

    @Override
    protected void onDestroy() {

        // Pending hide callbacks are removed first, so none can touch the overlay after
        // destruction.
        if (approvedCommentHideRunnable != null) {
            approvedCommentHandler.removeCallbacks(approvedCommentHideRunnable);
        }

        if (approvedCommentOverlay != null) {
            approvedCommentOverlay.setVisibility(android.view.View.GONE);
        }
        stopApprovedCommentQueue();

        releaseSecondaryDisplayResources();

        // ================= STOP MEDIA 3 =================
        if (exoPlayer != null) {
            try {
                // The player is stopped before it is released; failures are ignored so the rest of
                // the teardown still runs.
                exoPlayer.stop();
                exoPlayer.release();
            } catch (Throwable ignored) {
            }
            exoPlayer = null;
        }

        if (media3PlayerView != null) {
            media3PlayerView = null;
        }

        super.onDestroy();

        // ================= STOP DIRECT VIDEO =================
        if (videoView != null) {
            try {
                videoView.stopPlayback();
                videoView.setVideoURI(null);
                if (endRunnable != null) {
                    endHandler.removeCallbacks(endRunnable);
                }
            } catch (Exception e) {
            }
        }

        if (internetRetryHandler != null) {
            // Without this, a queued retry could fire after destruction and start another request.
            internetRetryHandler.removeCallbacks(internetRetryRunnable);
        }

        internetRetryRunning = false;
        pendingPlay3yRefresh = false;
        pendingRefreshTid = "";
        pendingRefreshChannel = "";

        if (internetStatusText != null) {
            internetStatusText.setVisibility(View.GONE);
        }

        if (youtubePlayerView != null) {
            youtubePlayerView.release();
        }

        networkExecutor.shutdownNow();

        System.gc();
    }
    private boolean isInternetAvailable() {

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            if (cm == null) {
                return false;
            }

            Network activeNetwork = cm.getActiveNetwork();

            if (activeNetwork == null) {
                return false;
            }

            NetworkCapabilities capabilities =
                    cm.getNetworkCapabilities(activeNetwork);

            if (capabilities == null) {
                return false;
            }

            // Both capabilities are required, so a network that is connected but has not passed
            // system validation counts as offline and sends the caller into the retry path.
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        } catch (Throwable e) {
            Log.e("INTERNET_CHECK", "Internet check failed; treating as offline", e);
            return false;
        }
    }

    private void scheduleInternetRetry() {

        try {
            if (!isActivityAlive()) {
                internetRetryRunning = false;
                return;
            }

            // Only one retry is pending at a time, so repeated failures while offline do not stack
            // extra runnables.
            if (internetRetryRunning) {
                return;
            }

            internetRetryRunning = true;

            safeShowInternetFailureMessage();

            // Removing before posting keeps at most one copy of the runnable in the queue, even if
            // the flag was reset while one was still waiting.
            internetRetryHandler.removeCallbacks(internetRetryRunnable);
            // The connection is checked again every 3 seconds until a retry succeeds.
            internetRetryHandler.postDelayed(internetRetryRunnable, 3000L);

        } catch (Throwable e) {
            internetRetryRunning = false;
            Log.e("INTERNET_RETRY", "Unable to schedule retry", e);
        }
    }
    /**
     * Both fields change on the calling thread before the UI work is posted, so they are already
     * set when this method returns.
     */
    private void beginMedia3EndTransition() {

        // Hide the finished Media 3 surface and show the loading overlay
        // while the next video is requested.
        media3Transitioning = true;

        // Start a new direct-playback generation.
        directPlaybackGeneration++;

        // runOnUiThread runs the block at once when the caller is already on the UI thread;
        // otherwise the block is queued.
        runOnUiThread(() -> {

            try {

                activePlaybackMode = "NONE";

                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                    loadingOverlay.bringToFront();
                }

                if (progressLoading != null) {
                    progressLoading.setVisibility(View.VISIBLE);
                }

                if (media3PlayerView != null) {
                    // Each view is stopped inside its own try, so a failure on one surface does
                    // not stop the others from being hidden.
                    try {
                        media3PlayerView.hideController();
                    } catch (Throwable ignored) {
                    }
                    media3PlayerView.setVisibility(View.GONE);
                }

                showMovieBadge(false);

                if (youtubePlayerView != null) {
                    youtubePlayerView.setVisibility(View.GONE);
                }

                if (webView != null) {
                    try {
                        webView.stopLoading();
                    } catch (Throwable ignored) {
                    }
                    webView.setVisibility(View.GONE);
                }

                if (webViewOverlay != null) {
                    webViewOverlay.setVisibility(View.GONE);
                }

                if (videoView != null) {
                    try {
                        videoView.stopPlayback();
                    } catch (Throwable ignored) {
                    }
                    videoView.setVisibility(View.GONE);
                }

                if (exoPlayer != null) {
                    try {
                        // The player is stopped and emptied but not released, so it stays
                        // available for the next video.
                        exoPlayer.pause();
                        exoPlayer.stop();
                        exoPlayer.clearMediaItems();
                    } catch (Throwable ignored) {
                    }
                }

                Log.d("MEDIA3", "FINISHED SURFACE HIDDEN - WAITING FOR NEXT VIDEO");

            } catch (Throwable e) {
                Log.e("MEDIA3", "Failed to hide finished video during transition", e);
            }
        });
    }
    private void refreshPlaylistAndPlayNext(String finishedVideoId) {

        final String finishedTid =
                finishedVideoId == null ? "" : finishedVideoId.trim();

        final String tvChannelId =
                currentTvChannelId == null ? "" : currentTvChannelId.trim();

        // An empty id gives up without scheduling a retry, so auto-advance stops here.
        if (finishedTid.isEmpty()) {
            Log.e("AUTO_NEXT", "Cannot refresh play3y.php: finishedVideoId is EMPTY");
            return;
        }

        // The pending state is stored before the connectivity check, so an offline retry asks for
        // the same tid and channel later.
        pendingRefreshTid = finishedTid;
        pendingRefreshChannel = tvChannelId;
        pendingPlay3yRefresh = true;

        if (!isInternetAvailable()) {
            Log.w("INTERNET_CHECK", "Internet is OFF. Waiting to refresh play3y.php");

            runOnUiThread(() -> {
                showInternetFailureMessage();

                if (txtDescription != null) {
                    txtDescription.setText("Waiting for internet connection...");
                }
            });

            scheduleInternetRetry();
            return;
        }

        // Online path: nothing is left pending because the request is about to be sent now.
        pendingPlay3yRefresh = false;
        pendingRefreshTid = "";
        pendingRefreshChannel = "";

        refreshPlay3yNow(finishedTid, tvChannelId);
    }

    private void refreshPlay3yNow(String finishedTid, String tvChannelId) {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (finishedTid == null || finishedTid.trim().isEmpty()) {
            Log.e("AUTO_NEXT", "Cannot request fresh play3y.php: TID is empty");
            return;
        }

        final String safeFinishedTid = finishedTid.trim();
        final String safeTvChannelId = tvChannelId == null ? "" : tvChannelId.trim();

        final String freshPlay3yUrl;

        try {
            // URLEncoder uses form encoding, so a tid of "a b&c" becomes "a+b%26c". The refresh
            // value is the current time in milliseconds, which makes every URL unique; together
            // with the no-cache headers this stops a cached playlist from being replayed.
            freshPlay3yUrl =
                    "https://tv-service.example/play3y.php?tid="
                            + URLEncoder.encode(safeFinishedTid, "UTF-8")
                            + "&tvchannel="
                            + URLEncoder.encode(safeTvChannelId, "UTF-8")
                            + "&refresh="
                            + System.currentTimeMillis();
        } catch (UnsupportedEncodingException e) {
            Log.e("AUTO_NEXT", "Unable to encode play3y URL", e);
            pendingRefreshTid = safeFinishedTid;
            pendingRefreshChannel = safeTvChannelId;
            pendingPlay3yRefresh = true;
            scheduleInternetRetry();
            return;
        }

        Log.d("AUTO_NEXT", "========================================");
        Log.d("AUTO_NEXT", "VIDEO FINISHED = " + safeFinishedTid);
        Log.d("AUTO_NEXT", "CHANNEL = " + safeTvChannelId);
        Log.d("AUTO_NEXT", "FRESH PLAY3Y URL = " + freshPlay3yUrl);

        runOnUiThread(() -> {

            // refreshPlaylistAndPlayNext clears this flag before calling here, so the loading
            // overlay is the normal branch; the failure message shows only if a caller leaves the
            // refresh marked pending.
            if (pendingPlay3yRefresh) {
                showInternetFailureMessage();
            } else if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.VISIBLE);
            }

            if (txtDescription != null) {
                txtDescription.setText("Loading next video...");
            }
        });

        // The single-thread executor runs these requests one at a time in submission order.
        // shutdownNow in onDestroy interrupts a request still running.
        networkExecutor.execute(() -> {

            HttpURLConnection conn = null;

            try {

                URL url = new URL(freshPlay3yUrl);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Each timeout is 10 seconds, so a dead server can take about 20 seconds before
                // the failure path schedules a retry.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);

                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Pragma", "no-cache");
                conn.setRequestProperty("Accept", "application/json");

                int responseCode = conn.getResponseCode();

                Log.d("AUTO_NEXT", "PLAY3Y HTTP = " + responseCode);

                // A non-2xx body is still read so it appears in the log; the status check below
                // then turns it into a failure.
                InputStream inputStream =
                        (responseCode >= 200 && responseCode < 300)
                                ? conn.getInputStream()
                                : conn.getErrorStream();

                // The error stream can be null when the server sent no body.
                if (inputStream == null) {
                    throw new Exception("Empty play3y response");
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8)
                );

                StringBuilder response = new StringBuilder();
                String line;

                // readLine drops line breaks, which does not change the meaning of the JSON.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                String jsonResponse = response.toString().trim();

                Log.d("AUTO_NEXT", "PLAY3Y RESPONSE = " + jsonResponse);

                if (responseCode < 200 || responseCode >= 300 || jsonResponse.isEmpty()) {
                    throw new Exception("play3y request failed. HTTP=" + responseCode);
                }

                JSONObject nextVideo;

                // Three shapes are accepted. A bare array gives its first item, and an empty array
                // gives null and a retry. An object with a non-empty "videos" array gives its
                // first item. Any other object is taken to be the video itself.
                if (jsonResponse.startsWith("[")) {
                    JSONArray array = new JSONArray(jsonResponse);
                    nextVideo = array.length() > 0 ? array.getJSONObject(0) : null;
                } else {
                    JSONObject root = new JSONObject(jsonResponse);
                    JSONArray videos = root.optJSONArray("videos");

                    nextVideo = videos != null && videos.length() > 0
                            ? videos.getJSONObject(0)
                            : root;
                }

                if (nextVideo == null) {
                    throw new Exception("play3y returned no next video");
                }

                JSONObject finalNextVideo = nextVideo;

                // Parsing stays on the network thread; playback must run on the UI thread. The
                // activity state is checked again because the response can arrive after the screen
                // has closed.
                runOnUiThread(() -> {

                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    // The pending flag is cleared only once a video has actually arrived.
                    pendingPlay3yRefresh = false;
                    hideInternetFailureMessage();

                    playFreshVideoDirectly(finalNextVideo);
                });

            } catch (Exception e) {

                Log.e("AUTO_NEXT", "PLAY3Y refresh failed", e);

                // On any failure the same tid and channel are kept, so the retry requests the same
                // next video.
                pendingRefreshTid = safeFinishedTid;
                pendingRefreshChannel = safeTvChannelId;
                pendingPlay3yRefresh = true;

                runOnUiThread(() -> {

                    showInternetFailureMessage();

                    if (txtDescription != null) {
                        txtDescription.setText("Connection lost. Retrying...");
                    }

                    scheduleInternetRetry();
                });

            } finally {

                // The connection is released on every path, including parse errors and HTTP
                // failures.
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }
    /**
     * The branch is chosen by URL, tested in this order: YouTube, direct file, Facebook, and
     * finally any other URL in the WebView.
     */
    private void playFreshVideoDirectly(JSONObject video) {

        if (video == null) {
            Log.e("AUTO_NEXT", "Fresh video object is NULL");
            return;
        }

        String videoUrl = video.optString("video_url", "").trim();
        String tid = video.optString("tid", "").trim();

        // The id is read from "tid", then "id", then "video_id", taking the first one that is not
        // blank.
        if (tid.isEmpty()) {
            tid = video.optString("id", "").trim();
        }

        if (tid.isEmpty()) {
            tid = video.optString("video_id", "").trim();
        }

        Log.d("AUTO_NEXT", "========================================");
        Log.d("AUTO_NEXT", "PLAYING FRESH JSON VIDEO");
        Log.d("AUTO_NEXT", "TID = " + tid);
        Log.d("AUTO_NEXT", "URL = " + videoUrl);

        // A missing URL is handled like a network failure and retried with currentVideoTid and
        // currentTvChannelId, not with the id just parsed.
        if (videoUrl.isEmpty()) {
            Log.e("AUTO_NEXT", "Fresh video URL is EMPTY");
            showInternetFailureMessage();
            pendingRefreshTid = currentVideoTid == null ? "" : currentVideoTid.trim();
            pendingRefreshChannel = currentTvChannelId == null ? "" : currentTvChannelId.trim();
            pendingPlay3yRefresh = true;
            scheduleInternetRetry();
            return;
        }

        if (isYoutubeUrl(videoUrl)) {

            switchPlaybackSurface("YOUTUBE");

            String videoId = extractYoutubeId(videoUrl);

            Log.d("AUTO_NEXT", "FRESH YOUTUBE ID = " + videoId);

            // With no usable id the overlay is hidden and nothing is retried, so playback waits
            // here.
            if (videoId.isEmpty()) {
                Log.e("AUTO_NEXT", "Could not extract YouTube ID");
                loadingOverlay.setVisibility(View.GONE);
                return;
            }

            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);

            youtubePlayerView.setVisibility(View.VISIBLE);
            loadingOverlay.setVisibility(View.VISIBLE);

            // The end-detection state is reset before loading, so the position of the previous
            // video cannot trigger a second ending.
            youtubeEndingTriggered = false;
            youtubeDuration = 0f;
            youtubeCurrentSecond = 0f;

            if (globalYouTubePlayer != null && isYoutubeReady) {
                Log.d("AUTO_NEXT", "LOADING FRESH YOUTUBE VIDEO = " + videoId);
                globalYouTubePlayer.loadVideo(videoId, 0f);
            } else {
                Log.e("AUTO_NEXT", "YouTube player is NOT READY");
                // The id is kept in pendingVideoId because the player cannot load before it is
                // ready.
                pendingVideoId = videoId;
            }

            return;
        }

        // The description is read only for non-YouTube videos; it sets the advert flag and the
        // caption.
        String description = video.optString("description", "").trim();
        currentVideoIsAdvert = isAdvertDescription(description);

        if (txtDescription != null) {
            txtDescription.setText(description);
        }

        if (isDirectVideoUrl(videoUrl)) {

            currentVideoIsAdvert = isAdvertDescription(description);
            showMovieBadge(false);

            switchPlaybackSurface("DIRECT");
            applyDirectVideoUiByDescription();

            playDirectVideoUrl(videoUrl);
            return;

        }

        if (isFacebookUrl(videoUrl)) {
            switchPlaybackSurface("WEBVIEW");
            playFacebookUrl(videoUrl);
            return;
        }

        switchPlaybackSurface("WEBVIEW");
        playWebViewUrl(videoUrl);
    }


    /**
     * Unmutes every video element, starts any paused one, and clicks controls whose label or title
     * mentions "unmute" or "sound on".
     */
    private void forceFacebookVideosUnmuted(WebView view) {

        if (view == null) {
            return;
        }

        // The script runs once right away and then every 300 ms. The window flag stops a second
        // injection into the same page from starting another interval. Rejected play() promises
        // are swallowed so a blocked autoplay does not raise an error in the page.
        String js =
                "(function() {" +
                        "function forceAudio() {" +
                        "    try {" +
                        "        var videos = document.querySelectorAll('video');" +
                        "        for (var i = 0; i < videos.length; i++) {" +
                        "            var v = videos[i];" +
                        "            try {" +
                        "                v.muted = false;" +
                        "                v.defaultMuted = false;" +
                        "                v.volume = 1.0;" +
                        "                v.removeAttribute('muted');" +
                        "                v.setAttribute('playsinline', '');" +
                        "                if (v.paused) {" +
                        "                    var p = v.play();" +
                        "                    if (p && p.catch) {" +
                        "                        p.catch(function(e) {});" +
                        "                    }" +
                        "                }" +
                        "            } catch(e) {}" +
                        "        }" +
                        "        var buttons = document.querySelectorAll(" +
                        "            'button,[role=\"button\"],[aria-label]'" +
                        "        );" +
                        "        for (var j = 0; j < buttons.length; j++) {" +
                        "            var b = buttons[j];" +
                        "            try {" +
                        "                var label = (" +
                        "                    b.getAttribute('aria-label') || ''" +
                        "                ).toLowerCase();" +
                        "                var title = (" +
                        "                    b.getAttribute('title') || ''" +
                        "                ).toLowerCase();" +
                        "                var text = (" +
                        "                    b.innerText || ''" +
                        "                ).toLowerCase();" +
                        "                if (" +
                        "                    label.indexOf('unmute') >= 0 ||" +
                        "                    label.indexOf('sound on') >= 0 ||" +
                        "                    title.indexOf('unmute') >= 0 ||" +
                        "                    title.indexOf('sound on') >= 0 ||" +
                        "                    text === 'unmute'" +
                        "                ) {" +
                        "                    b.click();" +
                        "                }" +
                        "            } catch(e) {}" +
                        "        }" +
                        "    } catch(e) {}" +
                        "}" +
                        "forceAudio();" +
                        "if (!window.__pstvcmAudioTimer) {" +
                        "    window.__pstvcmAudioTimer = setInterval(" +
                        "        forceAudio, 300" +
                        "    );" +
                        "}" +
                        "})();";

        view.evaluateJavascript(
                js,
                result -> Log.d(
                        "FACEBOOK_AUDIO",
                        "Facebook audio command executed"
                )
        );
    }

    /**
     * The panel is made visible first, so it has a measured width when the posted block runs. It
     * starts off-screen by its own width and slides in over 300 ms.
     */
    private void openFullscreenChannelPanel() {

        fullscreenChannelPanel.setVisibility(View.VISIBLE);
        fullscreenChannelPanel.post(() -> {
            fullscreenChannelPanel.setTranslationX(fullscreenChannelPanel.getWidth());
            fullscreenChannelPanel.animate()
                    .translationX(0f)
                    .setDuration(300)
                    .start();

        });
        loadFullscreenChannels();
    }

}
