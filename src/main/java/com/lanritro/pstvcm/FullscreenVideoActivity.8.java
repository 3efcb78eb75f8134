package com.lanritro.pstvcm;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.util.Log;

import com.bumptech.glide.Glide;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullscreenVideoActivity extends AppCompatActivity {

    private VideoView videoView;
    private WebView webView;
    private YouTubePlayerView youtubePlayerView;
    private ImageView imgPmLogo;
    private TextView txtChannel;
    private TextView txtCommentVideoTitle; // ✅ Current video title in comment header
    private TextView txtDescription;
    private TextView txtTicker;
    private TextView txtPromotionLabel;

    private TextView internetStatusText;

    private LinearLayout loadingOverlay;

    private final List<JSONObject> playlistItems = new ArrayList<>();
    private int currentIndex = 0;


    private final List<String> tickerCompanies = new ArrayList<>();
    private final List<String> tickerMessages = new ArrayList<>();
    private int currentTickerIndex = 0;

    private float youtubeDuration = 0f;
    private float youtubeCurrentSecond = 0f;

    private boolean youtubeEndingTriggered = false;

    /**
     * isYoutubeReady and globalYouTubePlayer must both be set before loadVideo is called directly.
     * Until then requests go to pendingVideoId.
     */
    private boolean isYoutubeReady = false;
    private String pendingVideoId = "";
    private YouTubePlayer globalYouTubePlayer;

    private String currentTvChannelId = "";
    private String currentVideoTid = "";
    private String currentVideoTitle = "";

    /**
     * A single thread runs the play3y and ticker requests one at a time, in submission order. A
     * slow ticker request therefore delays the next-video fetch queued behind it.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private boolean isLoadingNextVideo = false;
    private String lastCompletedVideoTid = "";



    private void playYoutubeVideoUrl(String videoUrl) {
        switchPlaybackSurface("YOUTUBE");

        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        youtubePlayerView.setVisibility(View.VISIBLE);

        String videoId = extractYoutubeId(videoUrl);

        // Returns before pendingVideoId is touched, so an id queued earlier stays pending.
        if (videoId.isEmpty()) {
            loadingOverlay.setVisibility(View.GONE);
            Toast.makeText(this, "Invalid YouTube URL", Toast.LENGTH_SHORT).show();
            return;
        }

        startSecondaryYoutubeVideo(videoId);

        // When the player is not ready, the id is kept in pendingVideoId and the ending state is
        // left as it was.
        if (isYoutubeReady && globalYouTubePlayer != null) {
            youtubeEndingTriggered = false;
            youtubeDuration = 0f;
            youtubeCurrentSecond = 0f;

            globalYouTubePlayer.loadVideo(videoId, 0f);
        } else {
            pendingVideoId = videoId;
        }
    }

    /**
     * Indices outside the playlist return silently without touching the UI. The title falls back
     * from title to name to video_title, and the tid from id to tid.
     */
    private void playVideoAtCurrentIndex() {
        if (playlistItems.isEmpty() || currentIndex < 0 || currentIndex >= playlistItems.size()) {
            return;
        }

        JSONObject item = playlistItems.get(currentIndex);

        currentVideoTitle = item.optString("title", "").trim();

        if (currentVideoTitle.isEmpty()) {
            currentVideoTitle = item.optString("name", "").trim();
        }

        if (currentVideoTitle.isEmpty()) {
            currentVideoTitle = item.optString("video_title", "").trim();
        }

        currentVideoTid = item.optString("id", "").trim();

        if (currentVideoTid.isEmpty()) {
            currentVideoTid = item.optString("tid", "").trim();
        }

        // Runs after currentVideoTid is updated, so it sees the new item's tid.
        restartApprovedCommentQueue();

        String videoUrl = item.optString("video_url", "").trim();
        String channelName = item.optString("channel_name", "Unknown Channel");
        String description = item.optString("description", "");
        // The header title uses a different fallback chain, title then name then description, and
        // shows "Comments" when all are blank.
        String commentVideoTitle = item.optString("title", "").trim();

        if (commentVideoTitle.isEmpty()) {
            commentVideoTitle = item.optString("name", "").trim();
        }

        if (commentVideoTitle.isEmpty()) {
            commentVideoTitle = description;
        }

        if (txtCommentVideoTitle != null) {
            txtCommentVideoTitle.setText(
                    commentVideoTitle.isEmpty() ? "Comments" : commentVideoTitle
            );
        }


        android.util.Log.d(
                "CURRENT_VIDEO",
                "Current TID = " + currentVideoTid +
                        " | Title = " + commentVideoTitle
        );

        txtChannel.setText(channelName);
        txtDescription.setText(description);
        String liveshow = item.optString("liveshow", "0");
        // Only "1" or "true" in any case marks a live channel. A missing key defaults to "0",
        // which is not live.
        boolean isLiveChannel = "1".equals(liveshow) || "true".equalsIgnoreCase(liveshow);
        updateControlVisibility(isLiveChannel);
        loadingOverlay.setVisibility(View.VISIBLE);

        txtChannel.setText(channelName);
        txtDescription.setText(description);

        if (isYoutubeUrl(videoUrl)) {

            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            videoView.setVisibility(View.GONE);
            youtubePlayerView.setVisibility(View.VISIBLE);

            String youtubeId = extractYoutubeId(videoUrl);

            // The overlay is hidden only when the player is ready. In the pending path it stays
            // visible. The position state is reset only after loadVideo succeeds, and a throw
            // skips straight to the next video.
            if (isYoutubeReady && globalYouTubePlayer != null) {
                loadingOverlay.setVisibility(View.GONE);
                try {
                    globalYouTubePlayer.loadVideo(youtubeId, 0f);
                    youtubeEndingTriggered = false;
                    youtubeDuration = 0f;
                    youtubeCurrentSecond = 0f;
                } catch (Exception e) {
                    playNextVideo();
                }
            } else {
                pendingVideoId = youtubeId;
            }

        } else {

            playDirectVideoUrl(videoUrl);
        }
    }

    /**
     * A null channel or blank image returns early and leaves the current logo as it is. Glide
     * shows R.drawable.pm while loading and on error.
     */
    private void showChannelLogo(ChannelModel channel) {
        if (channel == null) {
            return;
        }

        String imageValue = channel.getImage();

        Log.d("CHANNEL_LOGO", "CHANNEL = " + channel.getName() + " | IMAGE = " + imageValue);

        if (imageValue == null || imageValue.trim().isEmpty()) {
            Log.e("CHANNEL_LOGO", "NO LOGO IMAGE FOR CHANNEL = " + channel.getName());
            return;
        }

        String imageUrl = buildChannelImageUrl(imageValue);

        Log.d("CHANNEL_LOGO", "FINAL URL = " + imageUrl);

        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.pm)
                .error(R.drawable.pm)
                .into(imgPmLogo);
    }

    private String buildChannelImageUrl(String imageValue) {
        if (imageValue == null || imageValue.trim().isEmpty()) {
            return "";
        }

        String value = imageValue.trim();

        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }

        if (value.startsWith("/")) {
            return "https://tvportal.example" + value;
        }

        return "https://tvportal.example/" + value;
    }

    /**
     * A blank channel id stops auto-advance here with only a log entry, and no retry is scheduled.
     */
    private void playNextVideo() {
        String tvChannelId = currentTvChannelId == null
                ? ""
                : currentTvChannelId.trim();

        if (tvChannelId.isEmpty()) {
            Log.e("AUTO_NEXT", "VIDEO FINISHED BUT CURRENT TV CHANNEL ID IS EMPTY");
            return;
        }

        Log.d("AUTO_NEXT", "========================================");
        Log.d("AUTO_NEXT", "VIDEO FINISHED -> loadTVChannel()");
        Log.d("AUTO_NEXT", "CHANNEL ID = " + tvChannelId);

        loadTVChannel("", tvChannelId);
    }

    /**
     * Null arguments become "". All network work runs on networkExecutor, and UI changes are
     * posted back.
     */
    private void loadNextVideoFromPlay3y(
            String currentTid,
            String tvChannelId
    ) {
        String safeCurrentTid =
                currentTid == null ? "" : currentTid.trim();

        String safeTvChannelId =
                tvChannelId == null ? "" : tvChannelId.trim();

        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                // The refresh timestamp makes every request URL unique. Together with the no-cache
                // settings below, this keeps a cached playlist from being served.
                String apiUrl =
                        "https://tvportal.example/play3y.php"
                                + "?tid="
                                + URLEncoder.encode(
                                safeCurrentTid,
                                "UTF-8"
                        )
                                + "&tvchannel="
                                + URLEncoder.encode(
                                safeTvChannelId,
                                "UTF-8"
                        )
                                + "&refresh="
                                + System.currentTimeMillis();

                Log.d("PLAYBACK", "========================================");
                Log.d("PLAYBACK", "CURRENT VIDEO FINISHED");
                Log.d("PLAYBACK", "CURRENT TID = " + safeCurrentTid);
                Log.d("PLAYBACK", "REFRESHING PLAY3Y LIST");
                Log.d("PLAYBACK", "REQUEST = " + apiUrl);

                runOnUiThread(() ->
                        loadingOverlay.setVisibility(View.VISIBLE)
                );

                connection =
                        (HttpURLConnection) new URL(apiUrl)
                                .openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                connection.setRequestProperty(
                        "Cache-Control",
                        "no-cache, no-store, must-revalidate"
                );
                connection.setRequestProperty(
                        "Pragma",
                        "no-cache"
                );
                connection.setRequestProperty(
                        "Expires",
                        "0"
                );
                connection.setRequestProperty(
                        "Accept",
                        "application/json"
                );

                int responseCode =
                        connection.getResponseCode();

                // Non-2xx responses are still read through the error stream so their body is
                // logged before the HTTP check at 376 throws. A null error stream ends at 339
                // instead.
                InputStream stream =
                        responseCode >= 200
                                && responseCode < 300
                                ? connection.getInputStream()
                                : connection.getErrorStream();

                if (stream == null) {
                    throw new Exception(
                            "Empty response from play3y.php"
                    );
                }

                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        stream,
                                        StandardCharsets.UTF_8
                                )
                        );

                StringBuilder builder =
                        new StringBuilder();

                String line;

                while (
                        (line = reader.readLine())
                                != null
                ) {
                    builder.append(line);
                }

                reader.close();

                String response =
                        builder.toString().trim();

                Log.d(
                        "PLAYBACK",
                        "FRESH PLAY3Y RESPONSE = "
                                + response
                );

                if (
                        responseCode < 200
                                || responseCode >= 300
                ) {
                    throw new Exception(
                            "HTTP "
                                    + responseCode
                    );
                }

                JSONArray videos;

                // Two response shapes are accepted. One is a bare array. The other is an object
                // whose "success" defaults to true when absent, with the list under "videos" or,
                // failing that, "data".
                if (response.startsWith("[")) {
                    videos =
                            new JSONArray(response);
                } else {
                    JSONObject root =
                            new JSONObject(response);

                    boolean success =
                            root.optBoolean(
                                    "success",
                                    true
                            );

                    if (!success) {
                        throw new Exception(
                                root.optString(
                                        "message",
                                        "play3y failed"
                                )
                        );
                    }

                    videos =
                            root.optJSONArray("videos");

                    if (videos == null) {
                        videos =
                                root.optJSONArray("data");
                    }
                }

                if (
                        videos == null
                                || videos.length() == 0
                ) {
                    throw new Exception(
                            "play3y returned no videos"
                    );
                }

                Log.d(
                        "PLAYBACK",
                        "FRESH LIST SIZE = "
                                + videos.length()
                );

                JSONObject nextItem = null;
                String nextTid = "";

                // Picks the first item whose id, or tid when id is blank, is non-empty and differs
                // from the finished video. For example, with current tid "12" and returned ids
                // ["12", "", "15"], the item with "15" is chosen.
                for (
                        int i = 0;
                        i < videos.length();
                        i++
                ) {
                    JSONObject item =
                            videos.getJSONObject(i);

                    String returnedTid =
                            item.optString("id", "")
                                    .trim();

                    if (returnedTid.isEmpty()) {
                        returnedTid =
                                item.optString("tid", "")
                                        .trim();
                    }

                    Log.d(
                            "PLAYBACK",
                            "PLAY3Y ITEM ["
                                    + i
                                    + "] ID = "
                                    + returnedTid
                    );

                    if (
                            returnedTid.equals(
                                    safeCurrentTid
                            )
                    ) {
                        Log.d(
                                "PLAYBACK",
                                "IGNORING CURRENT VIDEO = "
                                        + returnedTid
                        );
                        continue;
                    }

                    if (!returnedTid.isEmpty()) {
                        nextItem = item;
                        nextTid = returnedTid;
                        break;
                    }
                }

                if (nextItem == null) {
                    Log.w(
                            "PLAYBACK",
                            "NO NEW VIDEO FOUND IN CURRENT PLAY3Y LIST"
                    );

                    // The retry is posted to the main looper, so playNextVideo and the flag reset
                    // run on the UI thread rather than the executor.
                    new Handler(
                            Looper.getMainLooper()
                    ).postDelayed(() -> {
                        isLoadingNextVideo = false;
                        playNextVideo();
                    }, 1500);

                    return;
                }

                String nextVideoUrl =
                        nextItem.optString(
                                "video_url",
                                ""
                        ).trim();

                if (nextVideoUrl.isEmpty()) {
                    throw new Exception(
                            "Next video has no video_url"
                    );
                }

                Log.d("PLAYBACK", "========================================");
                Log.d("PLAYBACK", "NEXT VIDEO FOUND");
                Log.d("PLAYBACK", "OLD TID = " + safeCurrentTid);
                Log.d("PLAYBACK", "NEW TID = " + nextTid);
                Log.d("PLAYBACK", "NEW URL = " + nextVideoUrl);

                // Copied into fresh locals because the UI lambda can only capture effectively
                // final variables, and nextItem and nextTid are reassigned in the loop.
                JSONObject selectedNextItem =
                        nextItem;

                String selectedNextTid =
                        nextTid;

                runOnUiThread(() -> {
                    // currentVideoTid is set before playback starts, so the next play3y request
                    // excludes this video.
                    currentVideoTid =
                            selectedNextTid;

                    Log.d(
                            "PLAYBACK",
                            "STARTING NEXT VIDEO = "
                                    + currentVideoTid
                    );

                    playSelectedServerVideo(
                            selectedNextItem
                    );
                });

            } catch (Exception e) {
                Log.e(
                        "PLAYBACK",
                        "FAILED TO REFRESH PLAY3Y",
                        e
                );

                runOnUiThread(() ->
                        loadingOverlay.setVisibility(View.VISIBLE)
                );

                // The failure path also clears lastCompletedVideoTid before retrying. The
                // no-candidate path at 489 keeps it.
                new Handler(
                        Looper.getMainLooper()
                ).postDelayed(() -> {
                    lastCompletedVideoTid = "";
                    isLoadingNextVideo = false;
                    playNextVideo();
                }, 1500);

            } finally {
                // The connection is always released, including on the early return and on
                // exceptions.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * A blank channel id only logs, and the ticker keeps its current content.
     */
    private void loadScrollingAdvert(String tvChannelId) {
        if (tvChannelId == null || tvChannelId.trim().isEmpty()) {
            Log.e("TICKER", "Cannot load ticker: TV channel ID is empty");
            return;
        }

        String safeTvChannelId = tvChannelId.trim();

        Log.d("TICKER", "========================================");
        Log.d("TICKER", "LOADING TICKER FOR CHANNEL = " + safeTvChannelId);

        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                String encodedTvChannelId =
                        URLEncoder.encode(safeTvChannelId, "UTF-8");

                String apiUrl =
                        "https://tvportal.example/scrollss.php"
                                + "?tvchannel="
                                + encodedTvChannelId;

                Log.d("TICKER", "REQUEST URL = " + apiUrl);

                URL url = new URL(apiUrl);

                connection =
                        (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode =
                        connection.getResponseCode();

                Log.d("TICKER", "HTTP CODE = " + responseCode);

                // Unlike play3y, a non-2xx response throws here before any body is read.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new Exception("HTTP " + responseCode);
                }

                InputStream stream =
                        connection.getInputStream();

                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        stream,
                                        StandardCharsets.UTF_8
                                )
                        );

                StringBuilder responseBuilder =
                        new StringBuilder();

                String responseLine;

                while ((responseLine = reader.readLine()) != null) {
                    responseBuilder.append(responseLine);
                }

                reader.close();

                String response =
                        responseBuilder.toString().trim();

                Log.d("TICKER", "SERVER RESPONSE = " + response);

                // The body must be a bare JSON array. An object or invalid JSON throws and ends in
                // the fallback ticker.
                JSONArray tickerArray =
                        new JSONArray(response);

                List<String> newCompanies =
                        new ArrayList<>();

                List<String> newMessages =
                        new ArrayList<>();

                for (int i = 0; i < tickerArray.length(); i++) {

                    JSONObject item =
                            tickerArray.getJSONObject(i);

                    String company =
                            item.optString("company", "");

                    String message =
                            item.optString("message", "");

                    // Missing fields become "", so both lists always keep the same length and stay
                    // paired by index.
                    newCompanies.add(company);
                    newMessages.add(message);
                }

                // The channel check runs on the UI thread when the result is delivered. A response
                // that arrives after the channel changed is dropped and leaves the ticker
                // untouched.
                runOnUiThread(() -> {

                    // Drop responses for a channel that is no longer selected
                    if (!safeTvChannelId.equals(currentTvChannelId)) {
                        Log.d(
                                "TICKER",
                                "Ignoring old ticker request for "
                                        + safeTvChannelId
                                        + ", current channel is "
                                        + currentTvChannelId
                        );
                        return;
                    }

                    // Both lists are replaced only on the UI thread and the index restarts at 0,
                    // so a shorter new list cannot leave the index out of range.
                    tickerCompanies.clear();
                    tickerMessages.clear();

                    tickerCompanies.addAll(newCompanies);
                    tickerMessages.addAll(newMessages);

                    currentTickerIndex = 0;

                    Log.d("TICKER", "TICKER ITEMS = " + tickerMessages.size());

                    // An empty array shows the same fallback text as a failed request.
                    if (!tickerMessages.isEmpty()) {
                        showTickerMessage(0);
                    } else {
                        txtPromotionLabel.setText("NOVA TV");
                        txtTicker.setText("Welcome to NOVA Television");
                        showTickerFallback();
                    }
                });

            } catch (Exception e) {
                Log.e("TICKER", "FAILED TO LOAD TICKER", e);

                runOnUiThread(() -> {

                    // The same stale-channel check applies to failures, so an old request cannot
                    // overwrite a newer channel's ticker with the fallback text.
                    if (!safeTvChannelId.equals(currentTvChannelId)) {
                        return;
                    }

                    txtPromotionLabel.setText("NOVA TV");
                    txtTicker.setText("Welcome to NOVA Television");
                    showTickerFallback();
                });

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Width is measured inside a layout pass so the text has been laid out. The listener removes
     * itself first, so each call animates only once.
     */
    private void startTickerAnimation() {
        txtTicker.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        txtTicker.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        float textWidth = txtTicker.getPaint()
                                .measureText(txtTicker.getText().toString());

                        // Scrolls from the right screen edge until the text is fully off the left.
                        // For example, a 1080 px screen and 2000 px of text give 1080 to -2000,
                        // which is 3080 px in 100 s, about 31 px/s. With empty text it ends at
                        // -screenWidth.
                        float startX = screenWidth;
                        float endX = textWidth > 0 ? -textWidth : -screenWidth;

                        ObjectAnimator animator = ObjectAnimator.ofFloat(
                                txtTicker,
                                "translationX",
                                startX,
                                endX
                        );

                        // Each pass lasts 100 s. The linear interpolator keeps the speed constant,
                        // and every repeat jumps back to startX.
                        animator.setDuration(100000);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.setRepeatCount(ObjectAnimator.INFINITE);
                        animator.start();
                    }
                }
        );
    }

    /**
     * The overlay is created at most once and attached to the content root hidden. It is shown
     * only through showInternetFailureMessage.
     */
    private void createInternetStatusOverlay() {
        try {
            if (internetStatusText != null) {
                return;
            }

            FrameLayout rootLayout =
                    findViewById(android.R.id.content);

            if (rootLayout == null) {
                return;
            }

            internetStatusText = new TextView(this);

            internetStatusText.setText(
                    "FAIL OR SCRAMBLE CHANNEL"
            );

            internetStatusText.setTextColor(
                    Color.WHITE
            );

            internetStatusText.setTextSize(
                    20
            );

            internetStatusText.setTypeface(
                    null,
                    android.graphics.Typeface.BOLD
            );

            internetStatusText.setGravity(
                    Gravity.CENTER
            );

            internetStatusText.setPadding(
                    40,
                    25,
                    40,
                    25
            );

            // 210 of 255 alpha is about 82 % opaque black.
            internetStatusText.setBackgroundColor(
                    Color.argb(
                            210,
                            0,
                            0,
                            0
                    )
            );

            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );

            params.gravity =
                    Gravity.CENTER;

            // Margins are converted from 24 dp to pixels. For example, density 2.0 gives 48 px.
            // The padding values above are raw pixels.
            params.leftMargin =
                    (int) (24 * getResources().getDisplayMetrics().density);

            params.rightMargin =
                    (int) (24 * getResources().getDisplayMetrics().density);

            rootLayout.addView(
                    internetStatusText,
                    params
            );

            internetStatusText.setVisibility(
                    View.GONE
            );

        } catch (Exception e) {
            Log.e("INTERNET_STATUS", "Unable to create status overlay", e);
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed. Keep-screen-on applies while the
     * VideoView is shown.
     */
    private void prepareNativeVideoView() {
        try {
            if (videoView == null || !isActivityAlive()) {
                return;
            }

            videoView.setVisibility(View.VISIBLE);
            videoView.setKeepScreenOn(true);
            videoView.requestFocus();
            videoView.requestLayout();
            videoView.invalidate();
        } catch (Throwable e) {
            Log.e("VIDEO_SURFACE", "Unable to prepare native VideoView", e);
        }
    }

    /**
     * Any error while checking counts as not alive, so callers skip UI work.
     */
    private boolean isActivityAlive() {
        try {
            if (isFinishing()) {
                return false;
            }

            return !isDestroyed();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs inline when already on the main thread. A posted action rechecks liveness when it runs,
     * because the activity may finish in between. Errors are logged and never propagate.
     */
    private void safeRunOnUiThread(final Runnable action) {
        if (action == null || !isActivityAlive()) {
            return;
        }

        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run();
                return;
            }

            runOnUiThread(() -> {
                try {
                    if (isActivityAlive()) {
                        action.run();
                    }
                } catch (Throwable error) {
                    Log.e("UI_SAFE", "UI callback failed", error);
                }
            });
        } catch (Throwable error) {
            Log.e("UI_SAFE", "Unable to post UI callback", error);
        }
    }

    /**
     * These wrappers log and swallow every error so status updates can never crash the caller.
     */
    private void safeShowInternetFailureMessage() {
        try {
            showInternetFailureMessage();
        } catch (Throwable error) {
            Log.e("INTERNET_STATUS", "Failure overlay error", error);
        }
    }

    private void safeHideInternetFailureMessage() {
        try {
            hideInternetFailureMessage();
        } catch (Throwable error) {
            Log.e("INTERNET_STATUS", "Hide overlay error", error);
        }
    }

    /**
     * The loading overlay is hidden so the two overlays never stack. bringToFront keeps the
     * message above the playback views.
     */
    private void showInternetFailureMessage() {
        safeRunOnUiThread(() -> {
            try {
                if (!isActivityAlive()) {
                    return;
                }

                if (internetStatusText == null) {
                    createInternetStatusOverlay();
                }

                if (internetStatusText != null) {
                    internetStatusText.setText("FAIL OR SCRAMBLE CHANNEL");
                    internetStatusText.setVisibility(View.VISIBLE);
                    internetStatusText.bringToFront();
                }

                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.GONE);
                }
            } catch (Throwable error) {
                Log.e("INTERNET_STATUS", "Unable to show failure message", error);
            }
        });
    }
}
