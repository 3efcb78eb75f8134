package com.lanritro.pstvcm;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.RecyclerView;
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
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays playlist videos on one of three surfaces, a VideoView, a YouTubePlayerView or a WebView,
 * picked from the video_url of each item.
 */
public class FullscreenVideoActivity extends AppCompatActivity
{
    // ================= PLAYLIST DATA =================

    private final List<JSONObject> playlistItems = new ArrayList<>();

    /**
     * Index into playlistItems. It is set only when a selected video is found there.
     */
    private int currentIndex = 0;

    private boolean currentVideoIsAdvert = false;

    private String currentTvChannelId = "";

    private String currentVideoDescription = "";

    private String currentVideoTid = "";

    private String currentVideoTitle = "";


    // ================= VIEWS =================

    private LinearLayout loadingOverlay;

    private RecyclerView recyclerVideoList;

    private VideoListAdapter videoListAdapter;

    private VideoView videoView;

    private WebView webView;

    private YouTubePlayerView youtubePlayerView;

    private TextView txtChannel;

    private TextView txtDescription;

    private View webViewOverlay;


    // ================= NETWORK =================

    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();


    private void selectVideoFromPlay5(JSONObject selectedVideo) {

        if (selectedVideo == null) {
            Toast.makeText(this, "Selected video is invalid", Toast.LENGTH_SHORT).show();
            return;
        }

        // id is preferred and tid is used only when id is empty. Playlist items are matched the
        // same way, and the first match wins.
        String clickedVideoId = selectedVideo.optString("id", "").trim();

        if (clickedVideoId.isEmpty()) {
            clickedVideoId = selectedVideo.optString("tid", "").trim();
        }

        if (clickedVideoId.isEmpty()) {
            Toast.makeText(this, "Selected video ID is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        int found = -1;

        for (int i = 0; i < playlistItems.size(); i++) {

            JSONObject item = playlistItems.get(i);

            String itemId = item.optString("id", "").trim();

            if (itemId.isEmpty()) {
                itemId = item.optString("tid", "").trim();
            }

            if (clickedVideoId.equals(itemId)) {
                found = i;
                break;
            }
        }

        if (found == -1) {
            Log.e("VIDEO_SELECTION",
                    "Clicked video ID " + clickedVideoId + " was not found in playlistItems");

            Toast.makeText(this, "Selected video is not in the playlist", Toast.LENGTH_SHORT).show();
            return;
        }

        // currentIndex is a position in playlistItems, not in a filtered list, because the search
        // above always scans the full playlist.
        currentIndex = found;

        JSONObject foundVideo = playlistItems.get(found);

        currentVideoTitle = foundVideo.optString("title", "").trim();

        if (currentVideoTitle.isEmpty()) {
            currentVideoTitle = foundVideo.optString("name", "").trim();
        }

        if (currentVideoTitle.isEmpty()) {
            currentVideoTitle = foundVideo.optString("video_title", "").trim();
        }

        currentVideoTid = clickedVideoId;

        restartApprovedCommentQueue();

        Log.d("VIDEO_SELECTION", "======================================");
        Log.d("VIDEO_SELECTION", "CLICKED VIDEO ID = " + clickedVideoId);
        Log.d("VIDEO_SELECTION", "CLICKED VIDEO INDEX = " + found);
        Log.d("VIDEO_SELECTION", "CURRENT INDEX = " + currentIndex);
        Log.d("VIDEO_SELECTION", "CURRENT VIDEO TID = " + currentVideoTid);

        closeVideoList();

        loadingOverlay.setVisibility(View.VISIBLE);

        // A non-empty video_url on the clicked object plays it at once without a server request.
        // Otherwise play3y is asked by tid.
        String directVideoUrl = selectedVideo.optString("video_url", "").trim();

        if (!directVideoUrl.isEmpty()) {

            Log.d("VIDEO_SELECTION", "PLAYING CLICKED VIDEO DIRECTLY");

            playSelectedServerVideo(selectedVideo);

            return;
        }

        // currentTvChannelId may be null here. An empty value is still sent as "tvchannel=".
        String tvChannelId = currentTvChannelId == null ? "" : currentTvChannelId.trim();

        loadSelectedVideoFromPlay3y(clickedVideoId, tvChannelId);
    }
    private void loadSelectedVideoFromPlay3y(String clickedTid, String tvChannelId) {

        if (clickedTid == null || clickedTid.trim().isEmpty()) {
            Toast.makeText(this, "Video ID is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        String finalTid = clickedTid.trim();

        if (tvChannelId == null) {
            tvChannelId = "";
        }

        tvChannelId = tvChannelId.trim();

        String finalTvChannelId = tvChannelId;

        loadingOverlay.setVisibility(View.VISIBLE);

        // networkExecutor has a single thread, so a second selection waits for the first request.
        // Nothing is cancelled, so both UI callbacks run in order and the later one decides what
        // plays.
        networkExecutor.execute(() -> {

            HttpURLConnection connection = null;

            try {

                // URLEncoder form-encodes, so a space becomes "+". Both values are already
                // trimmed.
                String encodedTid = URLEncoder.encode(finalTid, "UTF-8");
                String encodedTvChannel = URLEncoder.encode(finalTvChannelId, "UTF-8");

                String requestUrl =
                        "https://videos.example/play3y.php"
                                + "?tid=" + encodedTid
                                + "&tvchannel=" + encodedTvChannel;

                Log.d("PLAYBACK", "======================================");
                Log.d("PLAYBACK", "VIDEO ID = " + finalTid);
                Log.d("PLAYBACK", "TV CHANNEL = " + finalTvChannelId);
                Log.d("PLAYBACK", "REQUEST = " + requestUrl);

                URL url = new URL(requestUrl);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connect and read each allow 15000 ms (15 s), so a stalled request can take about
                // 30 s before the toast.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode = connection.getResponseCode();

                Log.d("PLAYBACK", "HTTP CODE = " + responseCode);

                InputStream inputStream;

                // The body is read on error codes too, so the server's message can go into the
                // exception. getErrorStream can return null, which gives "Empty server response".
                if (responseCode >= 200 && responseCode < 300) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }

                if (inputStream == null) {
                    throw new Exception("Empty server response");
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8)
                );

                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    // Lines are joined without newlines, which suits JSON, where line breaks are
                    // only whitespace.
                    builder.append(line);
                }

                reader.close();

                String responseText = builder.toString().trim();

                Log.d("PLAYBACK", "PLAY3Y RESPONSE = " + responseText);

                // The status is checked only after the body is read, so the error text holds the
                // response. An empty 2xx body is rejected next, before JSON parsing.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new Exception("HTTP " + responseCode + ": " + responseText);
                }

                if (responseText.isEmpty()) {
                    throw new Exception("play3y.php returned empty response");
                }

                JSONArray jsonArray = new JSONArray(responseText);

                if (jsonArray.length() == 0) {
                    throw new Exception("No video returned for ID " + finalTid);
                }

                JSONObject exactVideo = null;

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject item = jsonArray.getJSONObject(i);

                    String returnedId = item.optString("id", "").trim();

                    if (returnedId.isEmpty()) {
                        returnedId = item.optString("tid", "").trim();
                    }

                    Log.d("VIDEO_SELECT", "RETURNED ITEM ID = " + returnedId);

                    // Only an item whose id, or tid when id is empty, equals the requested tid is
                    // accepted, so a non-empty array with no match still fails.
                    if (finalTid.equals(returnedId)) {
                        exactVideo = item;
                        break;
                    }
                }

                if (exactVideo == null) {
                    throw new Exception("Video ID " + finalTid + " was not found in play3y response");
                }

                Log.d("VIDEO_SELECT", "EXACT VIDEO SELECTED = " + exactVideo.toString());

                String videoUrl = exactVideo.optString("video_url", "").trim();

                if (videoUrl.isEmpty()) {
                    throw new Exception("Selected video has no video_url");
                }

                JSONObject finalVideo = exactVideo;

                // Fields change only on the UI thread after a successful response. On any failure
                // currentVideoTid stays as it was.
                runOnUiThread(() -> {

                    currentVideoTid = finalTid;
                    restartApprovedCommentQueue();

                    restartApprovedCommentQueue();

                    playSelectedServerVideo(finalVideo);
                });

            } catch (Exception e) {

                Log.e("PLAYBACK", "FAILED TO LOAD SELECTED VIDEO", e);

                runOnUiThread(() -> {
                    loadingOverlay.setVisibility(View.GONE);

                    Toast.makeText(
                            this,
                            "Unable to play selected video: " + e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });

            } finally {

                if (connection != null) {
                    // Runs on success and failure, after the reader has been used or skipped.
                    connection.disconnect();
                }
            }
        });
    }
    private boolean hasVideoTitle(JSONObject item)
    {
        if (item == null) return false;

        String title = item.optString("title", "").trim();

        // Text equal to "untitled" or "untitled video", ignoring case, counts as no title. title,
        // name and video_title are tried in that order, and any one real value is enough.
        if (!title.isEmpty()
                && !title.equalsIgnoreCase("untitled")
                && !title.equalsIgnoreCase("untitled video")) {
            return true;
        }

        String name = item.optString("name", "").trim();

        if (!name.isEmpty()
                && !name.equalsIgnoreCase("untitled")
                && !name.equalsIgnoreCase("untitled video")) {
            return true;
        }

        String videoTitle = item.optString("video_title", "").trim();

        return !videoTitle.isEmpty()
                && !videoTitle.equalsIgnoreCase("untitled")
                && !videoTitle.equalsIgnoreCase("untitled video");
    }

    /**
     * The result is only counted in setupVideoList's log. The adapter there receives all of
     * playlistItems, untitled ones included.
     */
    private List<JSONObject> getDisplayVideoList()
    {
        List<JSONObject> displayList = new ArrayList<>();

        if (playlistItems != null) {

            for (JSONObject item : playlistItems) {

                if (hasVideoTitle(item)) {
                    displayList.add(item);
                }
            }
        }

        return displayList;
    }

    private void filterVideoList(String keyword)
    {
        if (videoListAdapter == null) return;

        // Locale.ROOT keeps case folding the same on every device locale. Without it, a Turkish
        // locale would change how "I" lowercases.
        String query = keyword == null
                ? ""
                : keyword.trim().toLowerCase(Locale.ROOT);

        List<JSONObject> filteredList = new ArrayList<>();

        if (query.isEmpty()) {

            // An empty query shows every playlist item, including untitled ones and null entries,
            // which the search branch skips.
            filteredList.addAll(playlistItems);

        } else {

            for (JSONObject item : playlistItems) {

                if (item == null) continue;

                String title = item.optString("title", "");
                String name = item.optString("name", "");
                String description = item.optString("description", "");
                String channelName = item.optString("channel_name", "");
                String filename = item.optString("filename", "");
                String id = item.optString("id", "");
                String tid = item.optString("tid", "");

                // Fields are joined with single spaces, so a query containing a space can match
                // across two fields. Missing fields add "".
                String searchableText =
                        title + " " +
                                name + " " +
                                description + " " +
                                channelName + " " +
                                filename + " " +
                                id + " " +
                                tid;

                searchableText = searchableText.toLowerCase(Locale.ROOT);

                if (searchableText.contains(query)) {
                    filteredList.add(item);
                }
            }
        }

        Log.d("VIDEO_SEARCH",
                "QUERY = " + query
                        + " | RESULTS = " + filteredList.size()
                        + " / "
                        + playlistItems.size());

        // A new adapter is built on each search, so the click handler always sees this filtered
        // list.
        videoListAdapter = new VideoListAdapter(filteredList, item -> {

            Log.d("VIDEO_SELECTION", "CLICKED SEARCH RESULT = " + item.toString());

            closeVideoList();

            selectVideoFromPlay5(item);
        });

        recyclerVideoList.setAdapter(videoListAdapter);

        if (filteredList.isEmpty() && !query.isEmpty()) {
            Toast.makeText(
                    this,
                    "No videos found for: " + keyword,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    private void setupVideoList()
    {
        videoListAdapter = new VideoListAdapter(
                playlistItems,
                item -> {

                    Log.d("VIDEO_SELECTION", "CLICKED VIDEO = " + item.toString());

                    closeVideoList();

                    selectVideoFromPlay5(item);
                }
        );

        recyclerVideoList.setAdapter(videoListAdapter);

        Log.d("VIDEO_LIST",
                "DISPLAYED TITLED VIDEOS = "
                        + getDisplayVideoList().size()
                        + " / TOTAL PLAYLIST = "
                        + playlistItems.size());
    }

    private void selectVideoByTid(String clickedTid, String tvChannelId)
    {
        closeVideoList();

        loadingOverlay.setVisibility(View.VISIBLE);

        // Unlike loadSelectedVideoFromPlay3y, this closes the list and shows the overlay before
        // checking the tid.
        if (clickedTid == null || clickedTid.trim().isEmpty()) {

            loadingOverlay.setVisibility(View.GONE);

            Toast.makeText(this, "Video ID is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        String finalTid = clickedTid.trim();

        // Set before the request, so it already holds the new tid while the request is running,
        // and again on success.
        currentVideoTid = finalTid;

        String finalTvChannelId;

        if (tvChannelId == null) {
            finalTvChannelId = "";
        } else {
            finalTvChannelId = tvChannelId.trim();
        }

        Log.d("VIDEO_SELECT", "CLICKED VIDEO ID = " + finalTid);
        Log.d("VIDEO_SELECT", "CURRENT VIDEO TID = " + currentVideoTid);
        Log.d("VIDEO_SELECT", "TV CHANNEL ID = " + finalTvChannelId);

        networkExecutor.execute(() -> {

            HttpURLConnection connection = null;

            try {
                String encodedTid = URLEncoder.encode(
                        finalTid,
                        "UTF-8"
                );

                String encodedTvChannelId = URLEncoder.encode(
                        finalTvChannelId,
                        "UTF-8"
                );

                String requestUrl =
                        "https://videos.example/play3y.php?tid="
                                + encodedTid;

                requestUrl +=
                        "&tvchannel="
                                + encodedTvChannelId;

                Log.d(
                        "VIDEO_SELECT",
                        "FINAL REQUEST URL = "
                                + requestUrl
                );

                URL url = new URL(requestUrl);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode = connection.getResponseCode();

                InputStream inputStream = responseCode >= 200 && responseCode < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                if (inputStream == null) {
                    throw new Exception("Server returned empty response");
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8)
                );

                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                reader.close();

                String responseText = builder.toString().trim();

                Log.d("VIDEO_SELECT", "SERVER RESPONSE = " + responseText);

                if (responseText.isEmpty()) {
                    throw new Exception("Server returned empty JSON");
                }

                if (responseCode < 200 || responseCode >= 300) {
                    throw new Exception("HTTP " + responseCode + ": " + responseText);
                }

                JSONArray jsonArray = new JSONArray(responseText);

                if (jsonArray.length() == 0) {
                    throw new Exception("No video returned for tid = " + finalTid);
                }

                // Unlike loadSelectedVideoFromPlay3y, this takes the first array element without
                // comparing its id to finalTid.
                JSONObject selectedVideo = jsonArray.getJSONObject(0);

                Log.d("VIDEO_SELECT", "SELECTED VIDEO = " + selectedVideo.toString());

                runOnUiThread(() -> {

                    currentVideoTid = finalTid;

                    String title = selectedVideo.optString("title", "").trim();

                    if (title.isEmpty()) {
                        title = selectedVideo.optString("name", "").trim();
                    }

                    if (title.isEmpty()) {
                        title = selectedVideo.optString("video_title", "").trim();
                    }

                    // An empty title leaves the previous currentVideoTitle in place.
                    if (!title.isEmpty()) {
                        currentVideoTitle = title;
                    }

                    syncCurrentVideoForComments();

                    Log.d("VIDEO_SELECT", "FINAL CURRENT VIDEO TID = " + currentVideoTid);

                    playSelectedServerVideo(selectedVideo);
                });

            } catch (Exception e) {

                Log.e("VIDEO_SELECT", "FAILED TO LOAD SELECTED VIDEO", e);

                runOnUiThread(() -> {
                    loadingOverlay.setVisibility(View.GONE);

                    Toast.makeText(
                            this,
                            "Unable to load selected video: " + e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });

            } finally {

                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private void playSelectedServerVideo(JSONObject item) {

        String videoUrl = item.optString("video_url", "").trim();
        String channelName = item.optString("channel_name", "Unknown Channel");
        String description = item.optString("description", "").trim();

        // Description and advert flag are stored before the URL check, so they change even when
        // the video cannot play.
        currentVideoDescription = description;
        currentVideoIsAdvert = isAdvertDescription(description);

        if (videoUrl.isEmpty()) {
            loadingOverlay.setVisibility(View.GONE);

            Toast.makeText(this, "Video URL not found", Toast.LENGTH_SHORT).show();
            return;
        }

        txtChannel.setText(channelName);
        txtDescription.setText(description);

        loadingOverlay.setVisibility(View.VISIBLE);

        // Order matters: YouTube is checked before direct files, and Facebook before the generic
        // web case. Both web branches also call startSecondaryWebVideo.
        if (isYoutubeUrl(videoUrl)) {

            switchPlaybackSurface("YOUTUBE");
            playYoutubeVideoUrl(videoUrl);

        } else if (isDirectVideoUrl(videoUrl)) {

            currentVideoIsAdvert = isAdvertDescription(description);
            showMovieBadge(false);

            switchPlaybackSurface("DIRECT");
            applyDirectVideoUiByDescription();
            playDirectVideoUrl(videoUrl);

        } else if (isFacebookUrl(videoUrl)) {

            switchPlaybackSurface("WEBVIEW");
            playFacebookUrl(videoUrl);
            startSecondaryWebVideo(videoUrl);

        } else {

            switchPlaybackSurface("WEBVIEW");
            playWebViewUrl(videoUrl);
            startSecondaryWebVideo(videoUrl);
        }
    }

    private void playFacebookUrl(String facebookUrl) {
        switchPlaybackSurface("WEBVIEW");
        showMovieBadge(false);

        Log.d("FACEBOOK_PLAYBACK", "OPENING FACEBOOK = " + facebookUrl);

        try {
            videoView.stopPlayback();
        } catch (Exception ignored) {
        }

        videoView.setVisibility(View.GONE);

        youtubePlayerView.setVisibility(View.GONE);

        webView.setVisibility(View.VISIBLE);
        // Returning false lets the WebView still get the touch. Unmuting is repeated at 0, 100 and
        // 500 ms after ACTION_DOWN, and the listener is replaced on each call.
        webView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d("FACEBOOK_AUDIO", "USER TOUCHED FACEBOOK VIDEO - UNMUTING");
                forceFacebookVideosUnmuted(webView);
                webView.postDelayed(() -> forceFacebookVideosUnmuted(webView), 100);
                webView.postDelayed(() -> forceFacebookVideosUnmuted(webView), 500);
            }
            return false;
        });

        loadingOverlay.setVisibility(View.VISIBLE);

        webViewOverlay.setVisibility(View.VISIBLE);

        bringBroadcastOverlaysToFront();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets page media start without a tap. Unmuting still relies on
        // forceFacebookVideosUnmuted.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // A fixed mobile Chrome user-agent is sent instead of the WebView default.
        settings.setUserAgentString(
                "Mozilla/5.0 (Linux; Android 13; Mobile) "
                        + "AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) "
                        + "Chrome/131.0.0.0 "
                        + "Mobile Safari/537.36"
        );

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.WHITE);

        // Cookies, including third-party ones for this WebView, are needed for the embedded page's
        // session.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Every navigation is handled here and always returns true: http and https pages are
        // reloaded into this same WebView, and every other scheme, listed or not, is dropped
        // without opening another app.
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Empty URLs are swallowed without loading.
                if (url == null || url.trim().isEmpty()) {
                    return true;
                }

                Log.d("WEBVIEW_NAV", "URL = " + url);

                String lowerUrl = url.toLowerCase(Locale.US);

                if (lowerUrl.startsWith("http://")
                        || lowerUrl.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }

                if (lowerUrl.startsWith("fb://")
                        || lowerUrl.startsWith("fbauth2://")
                        || lowerUrl.startsWith("fb-messenger://")
                        || lowerUrl.startsWith("intent://")
                        || lowerUrl.startsWith("market://")
                        || lowerUrl.startsWith("mailto:")
                        || lowerUrl.startsWith("tel:")
                        || lowerUrl.startsWith("whatsapp:")
                        || lowerUrl.startsWith("vnd.youtube:")
                        || lowerUrl.startsWith("youtube:")) {

                    Log.d("WEBVIEW_NAV", "Ignoring unsupported scheme: " + url);
                    return true;
                }

                Log.d("WEBVIEW_NAV", "Blocked unknown scheme: " + url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("FACEBOOK_PLAYBACK", "PAGE STARTED = " + url);

                // Runs for every page load, including redirects, so the overlay comes back until
                // onPageFinished's delayed hide.
                loadingOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("FACEBOOK_PLAYBACK", "PAGE FINISHED = " + url);

                // Waits 2500 ms after the page finishes before unmuting and hiding the overlay.
                // Unmuting runs even if the activity is finishing; only the view changes are
                // guarded.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    forceFacebookVideosUnmuted(view);

                    if (!isFinishing() && !isDestroyed()) {
                        loadingOverlay.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }, 2500);
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    android.webkit.WebResourceRequest request,
                    android.webkit.WebResourceError error
            ) {
                // This overload is called for failed subresources as well as the main page, so any
                // failed resource hides the loading overlay.
                super.onReceivedError(view, request, error);
                Log.e("FACEBOOK_PLAYBACK", "ERROR = " + error.getDescription());

                loadingOverlay.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                Log.d("FACEBOOK_PROGRESS", "PROGRESS = " + newProgress);
            }
        });

        // Stops whatever page was loading before starting the new URL, so callbacks for the old
        // page stop.
        webView.stopLoading();
        webView.loadUrl(facebookUrl);
    }

}
