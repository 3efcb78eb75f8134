package com.lanritro.pstvcm;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.util.Log;

import com.bumptech.glide.Glide;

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

/**
 * Fullscreen TV channel player. It loads a channel playlist from play3y.php and plays it in the
 * WebView. It also fills the contact panel, the channel logo, the slide-out control icons and the
 * ticker. All network calls go through one single-thread executor, so requests run one at a time
 * in the order they were submitted. Every view update is posted back with runOnUiThread.
 */
public class FullscreenVideoActivity extends AppCompatActivity {

    // -----------------------------
    // TV CHANNEL UI
    // -----------------------------
    private WebView webView;
    private ImageView imgPmLogo;
    private TextView txtDescription;
    private LinearLayout loadingOverlay;

    private final List<JSONObject> playlistItems = new ArrayList<>();

    private ImageButton btnControlSlider;
    private ImageButton sliderTv;
    private ImageButton sliderVideos;
    private ImageButton sliderComments;
    private ImageButton sliderContact;

    private boolean controlsOpen = false;

    private LinearLayout videoControls;
    private TextView txtTicker;

    private int currentIndex = 0;
    private boolean controlsVisible = false;

    // -----------------------------
    // TV CHANNEL DATA
    // -----------------------------
    private String currentTvChannelId = "";
    private final ArrayList<ChannelModel> channelList = new ArrayList<>();
    private String currentVideoTid = "";

    // -----------------------------
    // CONTACT UI
    // -----------------------------
    private TextView txtContactCompany;
    private TextView txtContactPhone;
    private TextView txtContactEmail;
    private TextView txtContactWebsite;

    // -----------------------------
    // NETWORK EXECUTOR
    // -----------------------------
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    private boolean pendingPlay3yRefresh = false;
    private String pendingRefreshTid = "";
    private String pendingRefreshChannel = "";
    private boolean pendingChannelLoadRetry = false;

    /**
     * Stores the trimmed channel id before the request is sent, so contact and logo lookups use
     * the new channel even if this load fails. A null or blank id only shows a toast, and no
     * request is made.
     */
    private void loadTVChannel(String tid, String tvchannel) {
        if (tvchannel == null || tvchannel.trim().isEmpty()) {
            Toast.makeText(this, "TV channel ID is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        final String cleanTvChannel = tvchannel.trim();
        currentTvChannelId = cleanTvChannel;

        Log.d("TV_CHANNEL", "========================================");
        Log.d("TV_CHANNEL", "SELECTED TV CHANNEL ID = " + currentTvChannelId);

        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                String urlString =
                        "https://tvportal.example/play3y.php"
                                + "?tid=" + URLEncoder.encode("", "UTF-8")
                                + "&tvchannel=" + URLEncoder.encode(cleanTvChannel, "UTF-8");

                Log.d("TV_CHANNEL", "REQUEST URL = " + urlString);

                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");

                int responseCode = connection.getResponseCode();
                Log.d("TV_CHANNEL", "HTTP CODE = " + responseCode);

                // For non-2xx codes the error body is read and parsed in the same way. If that
                // body is not valid JSON, parsing throws and the retry path runs.
                InputStream stream = responseCode >= 200 && responseCode < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                // getErrorStream returns null when the server sent no body.
                if (stream == null) {
                    throw new Exception("Empty server response");
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8)
                );

                StringBuilder response = new StringBuilder();
                String line;

                // readLine drops line breaks, so the body is the lines joined together. JSON
                // parsing is unaffected.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                String body = response.toString().trim();
                Log.d("TV_CHANNEL", "SERVER RESPONSE = " + body);

                if (body.isEmpty()) {
                    throw new Exception("play3y.php returned empty response");
                }

                JSONArray videosArray;

                // Four response shapes are accepted: a bare array, an object with "videos", then
                // "data", or a single object with "video_url", which becomes a one-item list.
                // Anything else yields an empty list, which is treated as a failure below.
                if (body.startsWith("[")) {
                    videosArray = new JSONArray(body);
                } else {
                    JSONObject root = new JSONObject(body);

                    videosArray = root.optJSONArray("videos");

                    if (videosArray == null) {
                        videosArray = root.optJSONArray("data");
                    }

                    if (videosArray == null && root.has("video_url")) {
                        videosArray = new JSONArray();
                        videosArray.put(root);
                    }

                    if (videosArray == null) {
                        videosArray = new JSONArray();
                    }
                }

                Log.d("TV_CHANNEL", "VIDEOS RECEIVED = " + videosArray.length());

                final List<JSONObject> videos = new ArrayList<>();

                for (int i = 0; i < videosArray.length(); i++) {
                    // getJSONObject throws if an element is not an object, which makes the whole
                    // load fail.
                    JSONObject video = videosArray.getJSONObject(i);
                    Log.d("TV_CHANNEL", "VIDEO " + i + " = " + video.toString());
                    videos.add(video);
                }

                // An empty playlist goes down the failure and retry path, so the current playlist
                // is never replaced with nothing.
                if (videos.isEmpty()) {
                    throw new Exception("No videos returned for TV channel " + cleanTvChannel);
                }

                // The worker builds its own list, and playlistItems is only changed here on the UI
                // thread.
                runOnUiThread(() -> {
                    try {
                        playlistItems.clear();
                        playlistItems.addAll(videos);
                        currentIndex = 0;

                        Log.d("TV_CHANNEL", "PLAYLIST SIZE = " + playlistItems.size());
                        Log.d("TV_CHANNEL", "PLAYING CHANNEL = " + currentTvChannelId);

                        setupVideoList();

                        setupVideoList();

                        // The check above guarantees this list is not empty. Retry state is
                        // cleared before playback starts.
                        if (!videos.isEmpty()) {
                            pendingChannelLoadRetry = false;
                            pendingPlay3yRefresh = false;
                            pendingRefreshTid = "";
                            pendingRefreshChannel = "";
                            safeHideInternetFailureMessage();
                            JSONObject firstVideo = videos.get(0);

                            // The video id is read from "id", falling back to "tid". If both are
                            // missing, the id is an empty string.
                            String selectedVideoId = firstVideo.optString("id", "").trim();

                            if (selectedVideoId.isEmpty()) {
                                selectedVideoId = firstVideo.optString("tid", "").trim();
                            }

                            currentVideoTid = selectedVideoId;

                            // This call comes after currentVideoTid is set, so it sees the new
                            // video's id.
                            restartApprovedCommentQueue();

                            playSelectedServerVideo(firstVideo);
                        }

                    } catch (Exception e) {
                        Log.e("TV_CHANNEL", "UI PLAYBACK ERROR", e);
                        Toast.makeText(
                                FullscreenVideoActivity.this,
                                "Unable to play channel video",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });

            } catch (Exception e) {
                Log.e("TV_CHANNEL", "FAILED TO LOAD TV CHANNEL", e);

                // Runs on the worker thread. currentVideoTid still holds the previously playing
                // video, so the retry state keeps that id together with the channel that failed.
                pendingRefreshTid =
                        currentVideoTid == null
                                ? ""
                                : currentVideoTid.trim();

                pendingRefreshChannel = cleanTvChannel;
                pendingPlay3yRefresh = true;
                pendingChannelLoadRetry = true;

                runOnUiThread(() -> {
                    showInternetFailureMessage();

                    if (txtDescription != null) {
                        txtDescription.setText("Connection lost. Retrying...");
                    }

                    Toast.makeText(
                            FullscreenVideoActivity.this,
                            "Unable to load TV channel. Retrying in 3 seconds...",
                            Toast.LENGTH_SHORT
                    ).show();
                });

                // A retry is scheduled for every failure here, whether it was a network error, a
                // non-JSON body or an empty playlist.
                scheduleInternetRetry();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * controlsVisible is set as soon as the fade starts, not when it ends.
     */
    private void showVideoControls() {

        videoControls.setVisibility(View.VISIBLE);
        videoControls.animate()
                .alpha(1f)
                .setDuration(300)
                .start();

        controlsVisible = true;
    }

    /**
     * A blank channel id shows placeholders without any request. Non-2xx codes and invalid JSON
     * show the error placeholders.
     */
    private void loadContactData() {
        String tvChannel = currentTvChannelId == null ? "" : currentTvChannelId.trim();

        if (tvChannel.isEmpty()) {
            txtContactCompany.setText("Contact information unavailable");
            txtContactPhone.setText("📞  Phone: Not available");
            txtContactEmail.setText("✉  Email: Not available");
            txtContactWebsite.setText("🌐  Website: Not available");
            return;
        }

        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                String encodedTvChannel = URLEncoder.encode(tvChannel, "UTF-8");
                String requestUrl = "https://tvportal.example/contactus.php?tvchannel=" + encodedTvChannel;

                Log.d("CONTACT", "REQUEST = " + requestUrl);

                URL url = new URL(requestUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode = connection.getResponseCode();
                Log.d("CONTACT", "HTTP CODE = " + responseCode);

                if (responseCode < 200 || responseCode >= 300) {
                    throw new Exception("HTTP " + responseCode);
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
                );

                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                String body = response.toString().trim();
                Log.d("CONTACT", "SERVER RESPONSE = " + body);

                JSONObject json = new JSONObject(body);

                // Missing fields come back from optString as "", which is shown as "Not
                // available". Only the company has its own default.
                String company = json.optString("company", "Example Television");
                String phone = json.optString("phone", "");
                String email = json.optString("email", "");
                String website = json.optString("website", "");

                runOnUiThread(() -> {
                    txtContactCompany.setText(company);
                    txtContactPhone.setText("📞  Phone: " + (phone.isEmpty() ? "Not available" : phone));
                    txtContactEmail.setText("✉  Email: " + (email.isEmpty() ? "Not available" : email));
                    txtContactWebsite.setText("🌐  Website: " + (website.isEmpty() ? "Not available" : website));
                });

            } catch (Exception e) {
                Log.e("CONTACT", "FAILED TO LOAD CONTACT DATA", e);

                runOnUiThread(() -> {
                    txtContactCompany.setText("Unable to load contact information");
                    txtContactPhone.setText("📞  Phone: Not available");
                    txtContactEmail.setText("✉  Email: Not available");
                    txtContactWebsite.setText("🌐  Website: Not available");
                });

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private void setupFullscreenWebView() {
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets page video start without a tap, which the autoplaying channel depends on.
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // Compatibility mode lets a secure page load some insecure media instead of blocking all
        // of it.
        settings.setMixedContentMode(
                android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        );

        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);

        webView.setBackgroundColor(android.graphics.Color.BLACK);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.d("WEBVIEW_PLAYBACK", "PAGE STARTED = " + url);

                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.d("FACEBOOK_PLAYBACK", "PAGE FINISHED = " + url);

                // Unmuting is repeated at 0, 0.5, 1.5 and 3 seconds after load, so videos the page
                // adds later are also caught. These calls are posted before the finishing check,
                // so they run even while the activity is closing.
                forceFacebookVideosUnmuted(view);

                view.postDelayed(() ->
                        forceFacebookVideosUnmuted(view), 500);

                view.postDelayed(() ->
                        forceFacebookVideosUnmuted(view), 1500);

                view.postDelayed(() ->
                        forceFacebookVideosUnmuted(view), 3000);

                if (isFinishing() || isDestroyed()) {
                    return;
                }

                loadingOverlay.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                super.onReceivedError(view, request, error);

                Log.e("WEBVIEW_PLAYBACK", "WEBVIEW ERROR = "
                        + error.getDescription());

                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    String url
            ) {
                // Returning false keeps every navigation inside this WebView instead of handing it
                // to another app.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                Log.d("WEBVIEW_PROGRESS", "PROGRESS = " + newProgress);

                // The overlay is hidden at 100% progress as well as in onPageFinished, whichever
                // comes first.
                if (newProgress >= 100 && loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The logo comes from the first source that has an image: the intent extra, then the cached
     * channelList, and only then a channel.php request.
     */
    private void loadSelectedChannelLogo() {
        String selectedChannelId =
                currentTvChannelId == null
                        ? ""
                        : currentTvChannelId.trim();

        if (selectedChannelId.isEmpty()) {
            Log.e("CHANNEL_LOGO", "Cannot load logo: channel ID is empty");
            return;
        }

        // 1) Image link passed in the intent.
        String imageFromIntent =
                getIntent().getStringExtra("TV_CHANNEL_IMAGE");

        if (imageFromIntent != null && !imageFromIntent.trim().isEmpty()) {
            String fullImageUrl = buildChannelImageUrl(imageFromIntent);

            Log.d("CHANNEL_LOGO", "FAST LOAD FROM INTENT = " + fullImageUrl);

            loadChannelLogoWithGlide(fullImageUrl);
            return;
        }

        // 2) Image from the already loaded channel list.
        for (ChannelModel channel : channelList) {
            if (channel == null) {
                continue;
            }

            String id = channel.getId();

            // Both ids are compared after trimming.
            if (id != null && selectedChannelId.equals(id.trim())) {
                String image = channel.getImage();

                if (image != null && !image.trim().isEmpty()) {
                    String fullImageUrl = buildChannelImageUrl(image);

                    Log.d("CHANNEL_LOGO", "FAST LOAD FROM CHANNEL LIST = " + fullImageUrl);

                    loadChannelLogoWithGlide(fullImageUrl);
                    return;
                }
            }
        }

        // 3) Last fallback: fetch channel.php only if no image was found.
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                URL url = new URL("https://tvportal.example/channel.php");

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Shorter timeouts than the playlist request, since this call only supplies the
                // logo.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode = connection.getResponseCode();

                if (responseCode < 200 || responseCode >= 300) {
                    throw new Exception("HTTP " + responseCode);
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
                );

                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                String body = response.toString().trim();

                JSONObject root = new JSONObject(body);
                JSONArray channelsArray = root.optJSONArray("channels");

                if (channelsArray == null) {
                    throw new Exception("No channels array returned");
                }

                String selectedImageLink = "";

                // The first channel with a matching id wins. If nothing matches, the link stays
                // empty, Glide is never called and the current logo is kept.
                for (int i = 0; i < channelsArray.length(); i++) {
                    JSONObject channel = channelsArray.getJSONObject(i);

                    String channelId = channel.optString("id", "").trim();

                    if (selectedChannelId.equals(channelId)) {
                        selectedImageLink = channel.optString("image", "").trim();
                        break;
                    }
                }

                String finalImageLink = selectedImageLink;

                runOnUiThread(() -> {
                    if (finalImageLink == null || finalImageLink.trim().isEmpty()) {
                        Log.e("CHANNEL_LOGO", "No image returned for channel " + selectedChannelId);
                        return;
                    }

                    String fullImageUrl = buildChannelImageUrl(finalImageLink);

                    Log.d("CHANNEL_LOGO", "FALLBACK IMAGE URL = " + fullImageUrl);

                    loadChannelLogoWithGlide(fullImageUrl);
                });

            } catch (Exception e) {
                Log.e("CHANNEL_LOGO", "FAILED TO LOAD CHANNEL LOGO", e);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * The open flag flips immediately, not when the animation ends. Opening staggers the icons by
     * 0, 50, 100 and 150 ms. Closing uses durations from 180 down to 120 ms and sets each icon to
     * GONE at the end. The button rotation is 180° when open and 0° when closed.
     */
    private void toggleControlSlider() {
        if (controlsOpen) {
            controlsOpen = false;

            sliderTv.animate()
                    .translationX(70)
                    .alpha(0f)
                    .setDuration(180)
                    .withEndAction(() -> sliderTv.setVisibility(View.GONE))
                    .start();

            sliderVideos.animate()
                    .translationX(70)
                    .alpha(0f)
                    .setDuration(160)
                    .withEndAction(() -> sliderVideos.setVisibility(View.GONE))
                    .start();

            sliderComments.animate()
                    .translationX(70)
                    .alpha(0f)
                    .setDuration(140)
                    .withEndAction(() -> sliderComments.setVisibility(View.GONE))
                    .start();

            sliderContact.animate()
                    .translationX(70)
                    .alpha(0f)
                    .setDuration(120)
                    .withEndAction(() -> sliderContact.setVisibility(View.GONE))
                    .start();

            btnControlSlider.animate()
                    .rotation(0f)
                    .setDuration(250)
                    .start();

        } else {
            controlsOpen = true;

            showSliderIcon(sliderTv, 0);
            showSliderIcon(sliderVideos, 50);
            showSliderIcon(sliderComments, 100);
            showSliderIcon(sliderContact, 150);

            btnControlSlider.animate()
                    .rotation(180f)
                    .setDuration(250)
                    .start();
        }
    }

    /**
     * Alpha and offset are reset first, so the icon slides in from its hidden pose even if a close
     * animation was partway through. The start delay and interpolator stay on the view's animator,
     * so the later close animations in toggleControlSlider also use them.
     */
    private void showSliderIcon(View icon, long delay) {
        icon.setVisibility(View.VISIBLE);
        icon.setAlpha(0f);
        icon.setTranslationX(70);

        icon.animate()
                .translationX(0)
                .alpha(1f)
                .setStartDelay(delay)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * The pm drawable is shown while loading and on error. Glide.with(this) ties the request to
     * this activity's lifecycle.
     */
    private void loadChannelLogoWithGlide(String imageUrl) {
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            Log.e("CHANNEL_LOGO", "Empty image URL");
            return;
        }

        imageUrl = imageUrl.trim();

        Log.d("CHANNEL_LOGO", "GLIDE LOADING = " + imageUrl);

        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.pm)
                .error(R.drawable.pm)
                .dontAnimate()
                .into(imgPmLogo);
    }

    /**
     * Runs after the pending text update. The ticker moves once from the right screen edge until
     * the text is fully off the left edge. For example, a 1080 px screen and 2000 px of text means
     * 3080 px in 60 s, about 51 px/s, so longer text scrolls faster. It does not repeat.
     */
    private void showTickerFallback() {
        txtTicker.post(() -> {
            String text = txtTicker.getText().toString();

            // Empty text starts no animation.
            if (text.isEmpty()) {
                return;
            }

            float screenWidth =
                    getResources().getDisplayMetrics().widthPixels;

            float textWidth =
                    txtTicker.getPaint().measureText(text);

            txtTicker.setTranslationX(screenWidth);

            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(
                            txtTicker,
                            "translationX",
                            screenWidth,
                            -textWidth
                    );

            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(60000);
            animator.start();
        });
    }
}
