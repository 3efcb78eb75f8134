package com.lanritro.pstvcm;

import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullscreenVideoActivity extends AppCompatActivity {

    private Runnable approvedCommentHideRunnable;
    private RecyclerView recyclerComments;
    private TextView txtCommentVideoTitle;

    private String deviceId;

    private final List<JSONObject> playlistItems = new ArrayList<>();
    private int currentIndex = 0;

    ArrayList<CommentModel> commentList = new ArrayList<>();
    private CommentAdapter commentAdapter;
    private EditText edtComment;
    private String currentTvChannelId = "";
    private LinearLayout contactPanel;
    private boolean contactPanelOpen = false;
    private final Handler approvedCommentHandler = new Handler(Looper.getMainLooper());

    private final Handler approvedCommentQueueHandler = new Handler(Looper.getMainLooper());

    private boolean approvedCommentQueueRunning = false;
    private boolean approvedCommentDisplaying = false;
    private String approvedCommentId = "";

    private final Runnable approvedCommentPollRunnable = this::pollNextApprovedComment;

    /**
     * Plain substring tests, so any URL containing "/embed/" counts, whatever its host.
     */
    private boolean isYoutubeUrl(String url) {
        return url != null &&
                (url.contains("youtube.com") ||
                        url.contains("youtu.be") ||
                        url.contains("/embed/"));
    }

    private String extractYoutubeId(String url) {
        if (url == null) return "";

        if (url.contains("watch?v=")) {
            // Starts at the first "v=" in the URL and cuts at the next "&", so later query
            // parameters are dropped.
            String id = url.substring(url.indexOf("v=") + 2);
            int ampIndex = id.indexOf("&");

            if (ampIndex != -1) {
                id = id.substring(0, ampIndex);
            }

            return id;
        }

        if (url.contains("youtu.be/")) {
            // Takes everything after the last "/" and then drops any "?..." query.
            String id = url.substring(url.lastIndexOf("/") + 1);
            int qIndex = id.indexOf("?");

            if (qIndex != -1) {
                id = id.substring(0, qIndex);
            }

            return id;
        }

        if (url.contains("/embed/")) {
            String id = url.substring(url.lastIndexOf("/") + 1);
            int qIndex = id.indexOf("?");

            if (qIndex != -1) {
                id = id.substring(0, qIndex);
            }

            return id;
        }

        return "";
    }
    /**
     * Null title or tid becomes "". Both are trimmed before use.
     */
    private void prepareCommentDataForCurrentVideo(
            String videoTitle,
            String videoTid
    ) {
        String cleanTitle =
                videoTitle == null
                        ? ""
                        : videoTitle.trim();

        String cleanTid =
                videoTid == null
                        ? ""
                        : videoTid.trim();

        // Written even when empty, so an empty tid here clears the current video.
        currentVideoTid = cleanTid;

        if (txtCommentVideoTitle != null) {
            txtCommentVideoTitle.setText(cleanTitle);
        }
    }

    private String currentVideoTid = "";

    /**
     * One thread, so posting, playlist loads and approved-comment polls run one at a time in
     * submission order.
     */
    private final ExecutorService networkExecutor =
            Executors.newSingleThreadExecutor();

    // Locally posted comments per video tid, kept until the server list includes them.
    private final Map<String, List<CommentModel>> pendingLocalCommentsByTid = new HashMap<>();

    /**
     * The title falls back from "title" to "name", and the tid from "tid" to "id". When the
     * playlist entry gives neither id, or the index is out of range, the previous tid is kept.
     */
    private void syncCurrentVideoForComments() {
        try {
            JSONObject currentVideo = null;

            if (playlistItems != null &&
                    currentIndex >= 0 &&
                    currentIndex < playlistItems.size()) {
                currentVideo = playlistItems.get(currentIndex);
            }

            String videoTitle = "";

            String videoTid = "";

            if (currentVideo != null) {
                videoTitle = currentVideo.optString("title", "");

                if (videoTitle.isEmpty()) {
                    videoTitle = currentVideo.optString("name", "");
                }

                videoTid = currentVideo.optString("tid", "");

                if (videoTid.isEmpty()) {
                    videoTid = currentVideo.optString("id", "");
                }
            }

            // Keeps comments tied to the last known video instead of blanking the tid when a
            // playlist entry lacks an id.
            if (videoTid.isEmpty()) {
                videoTid = currentVideoTid == null
                        ? ""
                        : currentVideoTid.trim();
            }

            currentVideoTid = videoTid;

            if (txtCommentVideoTitle != null) {
                txtCommentVideoTitle.setText(videoTitle);
                txtCommentVideoTitle.setVisibility(TextView.VISIBLE);
            }

            Log.d(
                    "COMMENTS",
                    "Current video title = " + videoTitle +
                            ", video ID = " + currentVideoTid
            );

        } catch (Throwable t) {
            // Throwable is caught, so a failed sync is only logged and never stops the caller.
            Log.e("COMMENTS", "Failed to synchronize current video", t);
        }
    }

    private void postComment(
            String videoTid,
            String comment
    ) {

        // Refreshes currentVideoTid before posting. The request itself still sends the videoTid
        // argument.
        syncCurrentVideoForComments();

        if (deviceId == null || deviceId.trim().isEmpty()) {

            runOnUiThread(() ->
                    Toast.makeText(
                            this,
                            "Unable to get device ID",
                            Toast.LENGTH_LONG
                    ).show()
            );

            return;
        }

        // The device ID is sent as the commenter's name.
        String deviceName = deviceId.trim();
        // The trimmed value is stored back so later calls see the same name that was sent.
        deviceId = deviceName;

        Log.d("COMMENT_POST", "Device ID = " + deviceName);

        // The request runs off the main thread. All UI updates below go through runOnUiThread.
        networkExecutor.execute(() -> {
            HttpURLConnection conn = null;

            try {
                URL url = new URL("https://videoportal.example/comments.php");

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);

                conn.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                );

                conn.setRequestProperty(
                        "Accept",
                        "application/json"
                );

                // Every field is form-encoded as UTF-8 to match the declared content type. A null
                // videoTid or comment would make encode throw, which lands in the network-error
                // branch.
                String postData =
                        "tid=" +
                                URLEncoder.encode(videoTid, "UTF-8") +
                                "&name=" +
                                URLEncoder.encode(deviceName, "UTF-8") +
                                "&message=" +
                                URLEncoder.encode(comment, "UTF-8");

                Log.d("COMMENT_POST", "POST DATA = " + postData);

                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();

                InputStream inputStream;

                // Non-2xx bodies come from the error stream, which can be null. That is why the
                // read below is guarded.
                if (responseCode >= 200 && responseCode < 300) {
                    inputStream = conn.getInputStream();
                } else {
                    inputStream = conn.getErrorStream();
                }

                StringBuilder response = new StringBuilder();

                if (inputStream != null) {
                    BufferedReader reader =
                            new BufferedReader(
                                    new InputStreamReader(
                                            inputStream,
                                            StandardCharsets.UTF_8
                                    )
                            );

                    String line;

                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    reader.close();
                }

                String serverResponse = response.toString();

                Log.d("COMMENT_POST", "HTTP CODE = " + responseCode);
                Log.d("COMMENT_POST", "SERVER RESPONSE = " + serverResponse);

                // Only a 2xx clears the input and shows the comment locally. Other codes keep the
                // text so it can be sent again.
                runOnUiThread(() -> {

                    if (responseCode >= 200 && responseCode < 300) {

                        edtComment.setText("");

                        addCommentImmediately(deviceName, comment);

                        Toast.makeText(
                                this,
                                "Comment posted",
                                Toast.LENGTH_SHORT
                        ).show();

                        // Reloads using currentVideoTid as it stands when this runs, which may
                        // differ from the tid that was posted.
                        loadComments(currentVideoTid);

                    } else {

                        Toast.makeText(
                                this,
                                "Unable to post comment\nHTTP: " + responseCode,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });

            } catch (Exception e) {

                Log.e("COMMENT_POST", "Error posting comment", e);

                runOnUiThread(() ->
                        Toast.makeText(
                                this,
                                "Network error while posting comment",
                                Toast.LENGTH_LONG
                        ).show()
                );

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }
    /**
     * The flag keeps repeated calls from restarting the 300 ms slide. translationX 0 is the open
     * position.
     */
    private void openContactPanel() {

        if (contactPanelOpen) return;

        contactPanelOpen = true;

        contactPanel.animate()
                .translationX(0)
                .setDuration(300)
                .start();
    }

    private void closeContactPanel() {

        if (!contactPanelOpen) return;

        contactPanelOpen = false;

        // Slides the panel right by its own width, so it ends just off its resting position.
        contactPanel.animate()
                .translationX(contactPanel.getWidth())
                .setDuration(300)
                .start();
    }

    /**
     * Tries getUsername, then getUserName and getName for "username". For "message" it tries
     * getMessage, then getComment and getText. A missing getter or a null result moves on to the
     * next one. Any other fieldName returns fallback.
     */
    private String getCommentStringValue(
            CommentModel comment,
            String fieldName,
            String fallback
    ) {
        if (comment == null) return fallback;

        try {
            String getterName = "";

            if ("username".equals(fieldName)) {
                getterName = "getUsername";
            } else if ("message".equals(fieldName)) {
                getterName = "getMessage";
            }

            if (!getterName.isEmpty()) {
                try {
                    java.lang.reflect.Method method =
                            comment.getClass().getMethod(getterName);

                    Object value = method.invoke(comment);

                    if (value != null) {
                        return String.valueOf(value);
                    }

                } catch (Exception ignored) {
                    // Try alternate getter names below.
                }
            }

            if ("username".equals(fieldName)) {
                String[] altGetters = {
                        "getUserName",
                        "getName"
                };

                for (String altGetter : altGetters) {
                    try {
                        java.lang.reflect.Method method =
                                comment.getClass().getMethod(altGetter);

                        Object value = method.invoke(comment);

                        if (value != null) {
                            return String.valueOf(value);
                        }

                    } catch (Exception ignored) {
                        // Try next getter.
                    }
                }
            }

            if ("message".equals(fieldName)) {
                String[] altGetters = {
                        "getComment",
                        "getText"
                };

                for (String altGetter : altGetters) {
                    try {
                        java.lang.reflect.Method method =
                                comment.getClass().getMethod(altGetter);

                        Object value = method.invoke(comment);

                        if (value != null) {
                            return String.valueOf(value);
                        }

                    } catch (Exception ignored) {
                        // Try next getter.
                    }
                }
            }

        } catch (Exception e) {
            Log.w("APPROVED_COMMENT", "Could not read comment property: " + fieldName, e);
        }

        return fallback;
    }
    /**
     * The local copy has an empty id and the date "Just now". It is remembered per tid only when a
     * tid is known.
     */
    private void addCommentImmediately(
            String commentName,
            String commentText
    ) {
        try {
            CommentModel newComment = new CommentModel(
                    "",
                    commentName,
                    commentText,
                    "Just now"
            );

            String uploadedVideoTid =
                    currentVideoTid == null
                            ? ""
                            : currentVideoTid.trim();

            if (!uploadedVideoTid.isEmpty()) {
                List<CommentModel> pendingComments =
                        pendingLocalCommentsByTid.get(uploadedVideoTid);

                if (pendingComments == null) {
                    pendingComments = new ArrayList<>();
                    pendingLocalCommentsByTid.put(uploadedVideoTid, pendingComments);
                }

                pendingComments.add(newComment);
            }

            // The adapter is created lazily over commentList, so the first local comment works
            // even before any list was loaded.
            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter(this, commentList);
                recyclerComments.setAdapter(commentAdapter);
            }

            commentAdapter.addComment(newComment);

            recyclerComments.setVisibility(RecyclerView.VISIBLE);
            // Scrolls to the first position so the new comment is in view.
            recyclerComments.scrollToPosition(0);

            Log.d("COMMENTS", "Comment displayed immediately: " + commentText);

        } catch (Exception e) {
            Log.e("COMMENTS", "Error displaying new comment", e);
        }
    }
    // field 1 reads the user name, field 2 the message, via reflection with fallback getters.
    private String safeCommentValue(
            CommentModel comment,
            int field
    ) {

        // Unlike getCommentStringValue, a getter that exists but returns null gives "" at once,
        // without trying the fallback getter.
        if (comment == null) return "";

        if (field == 1) {

            try {

                java.lang.reflect.Method m =
                        comment.getClass().getMethod("getUsername");

                Object value = m.invoke(comment);

                return value == null ? "" : value.toString();

            } catch (Throwable ignored) { }

            try {

                java.lang.reflect.Method m =
                        comment.getClass().getMethod("getName");

                Object value = m.invoke(comment);

                return value == null ? "" : value.toString();

            } catch (Throwable ignored) { }
        }

        if (field == 2) {

            try {

                java.lang.reflect.Method m =
                        comment.getClass().getMethod("getMessage");

                Object value = m.invoke(comment);

                return value == null ? "" : value.toString();

            } catch (Throwable ignored) { }

            try {

                java.lang.reflect.Method m =
                        comment.getClass().getMethod("getComment");

                Object value = m.invoke(comment);

                return value == null ? "" : value.toString();

            } catch (Throwable ignored) { }
        }

        return "";
    }
    /**
     * The request uses the VIDEO_ID intent extra and the current TV channel, both sent as "" when
     * absent. The response must be a bare JSON array, or parsing throws into the catch block.
     */
    private void loadPlaylistFromServer() {
        networkExecutor.execute(() -> {

            try {

                String videoId = getIntent().getStringExtra("VIDEO_ID");

                if (videoId == null) {
                    videoId = "";
                }

                String tvChannel = currentTvChannelId == null
                        ? ""
                        : currentTvChannelId.trim();

                String urlString =
                        "https://videoportal.example/play3y.php?tid="
                                + URLEncoder.encode(videoId, "UTF-8")
                                + "&tvchannel="
                                + URLEncoder.encode(tvChannel, "UTF-8");

                android.util.Log.d("VIDEO_LIST", "VIDEO ID = " + videoId);
                android.util.Log.d("VIDEO_LIST", "TV CHANNEL = " + tvChannel);
                android.util.Log.d("VIDEO_LIST", "REQUEST URL = " + urlString);
                android.util.Log.d("VIDEO_LIST", "Request URL: " + urlString);

                URL url = new URL(urlString);

                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // getResponseCode sends the request. A non-2xx status then makes getInputStream
                // throw into the catch block.
                android.util.Log.d("VIDEO_LIST", "HTTP: " + conn.getResponseCode());

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream())
                );

                StringBuilder response = new StringBuilder();

                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                String json = response.toString();

                android.util.Log.d("VIDEO_LIST", "SERVER RESPONSE: " + json);

                JSONArray array = new JSONArray(json);

                android.util.Log.d("VIDEO_LIST", "NUMBER OF VIDEOS: " + array.length());

                List<JSONObject> loadedItems =
                        new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {

                    JSONObject item = array.getJSONObject(i);

                    android.util.Log.d("VIDEO_LIST", "ITEM " + i + ": " + item.toString());

                    loadedItems.add(item);
                }

                // The list is swapped on the main thread, so UI code never sees it half filled.
                runOnUiThread(() -> {

                    playlistItems.clear();
                    playlistItems.addAll(loadedItems);

                    setupVideoList();

                    // The index is reset after the list is rebuilt and before playback, so
                    // playback starts at the first item.
                    currentIndex = 0;

                    if (!playlistItems.isEmpty()) {
                        playVideoAtCurrentIndex();
                    } else {
                        Toast.makeText(
                                FullscreenVideoActivity.this,
                                "No videos found",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });

            } catch (Exception e) {

                android.util.Log.e("VIDEO_LIST", "Failed to load video list", e);

                runOnUiThread(() ->
                        Toast.makeText(
                                this,
                                "File load Completed",
                                Toast.LENGTH_LONG
                        ).show()
                );
            }
        });
    }

    /**
     * Does nothing without a tid, unlike pollNextApprovedComment, which retries every 3 seconds.
     */
    private void startApprovedCommentQueue() {
        String tid =
                currentVideoTid == null
                        ? ""
                        : currentVideoTid.trim();

        if (tid.isEmpty()) {
            return;
        }

        if (isFinishing() || isDestroyed()) {
            return;
        }

        approvedCommentQueueRunning = true;

        // Removing before posting keeps at most one pending poll in the queue.
        approvedCommentQueueHandler.removeCallbacks(
                approvedCommentPollRunnable
        );

        approvedCommentQueueHandler.post(
                approvedCommentPollRunnable
        );
    }

    /**
     * Clears all queue state and any pending hide, then starts over for the current tid.
     */
    private void restartApprovedCommentQueue() {
        approvedCommentQueueRunning = false;
        approvedCommentDisplaying = false;
        approvedCommentId = "";

        approvedCommentQueueHandler.removeCallbacks(
                approvedCommentPollRunnable
        );

        if (approvedCommentHideRunnable != null) {
            approvedCommentHandler.removeCallbacks(
                    approvedCommentHideRunnable
            );
        }

        hideApprovedCommentOverlay();
        startApprovedCommentQueue();
    }

    /**
     * The same reset as restartApprovedCommentQueue, but the queue is not started again.
     */
    private void stopApprovedCommentQueue() {
        approvedCommentQueueRunning = false;
        approvedCommentDisplaying = false;
        approvedCommentId = "";

        approvedCommentQueueHandler.removeCallbacks(
                approvedCommentPollRunnable
        );

        if (approvedCommentHideRunnable != null) {
            approvedCommentHandler.removeCallbacks(
                    approvedCommentHideRunnable
            );
        }

        hideApprovedCommentOverlay();
    }

    // Fetches the comments of the current video and shows the first approved one;
    // polls again after 3 seconds when none is found or the request fails.
    private void pollNextApprovedComment() {
        // The early returns below do not reschedule a poll, so the loop ends until a poll is
        // posted again.
        if (!approvedCommentQueueRunning) {
            return;
        }

        // While a comment is on screen, no new fetch starts.
        if (approvedCommentDisplaying) {
            return;
        }

        if (isFinishing() || isDestroyed()) {
            return;
        }

        String tid =
                currentVideoTid == null
                        ? ""
                        : currentVideoTid.trim();

        // With no tid yet, retries every 3 seconds without touching the network.
        if (tid.isEmpty()) {
            approvedCommentQueueHandler.postDelayed(
                    approvedCommentPollRunnable,
                    3000
            );
            return;
        }

        // Captured so the reply can be checked against the video current when it arrives.
        final String tidSnapshot = tid;

        networkExecutor.execute(() -> {
            HttpURLConnection conn = null;

            try {
                String encodedTid =
                        URLEncoder.encode(tidSnapshot, "UTF-8");

                // The timestamp makes every URL unique. Together with setUseCaches(false) and
                // no-cache, this keeps responses from being served stale.
                String urlString =
                        "https://videoportal.example/loadmessages.php"
                                + "?tid="
                                + encodedTid
                                + "&queue="
                                + System.currentTimeMillis();

                URL url = new URL(urlString);

                conn =
                        (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");

                int responseCode =
                        conn.getResponseCode();

                // Throwing sends non-2xx replies into the catch block, which retries in 3 seconds.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new Exception(
                            "HTTP "
                                    + responseCode
                    );
                }

                InputStream inputStream =
                        conn.getInputStream();

                StringBuilder sb =
                        new StringBuilder();

                try (
                        BufferedReader reader =
                                new BufferedReader(
                                        new InputStreamReader(
                                                inputStream,
                                                StandardCharsets.UTF_8
                                        )
                                )
                ) {
                    String line;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }

                String json =
                        sb.toString().trim();

                JSONArray comments;

                // The reply may be a bare array or an object with "success" and "comments". A
                // missing "success" counts as success, and a missing "comments" counts as empty.
                if (json.startsWith("[")) {
                    comments =
                            new JSONArray(json);

                } else {
                    JSONObject root =
                            new JSONObject(json);

                    if (!root.optBoolean(
                            "success",
                            true
                    )) {
                        throw new Exception(
                                root.optString(
                                        "message",
                                        "Comment request failed"
                                )
                        );
                    }

                    comments =
                            root.optJSONArray(
                                    "comments"
                            );

                    if (comments == null) {
                        comments =
                                new JSONArray();
                    }
                }

                JSONObject nextApprovedComment =
                        null;

                for (
                        int i = 0;
                        i < comments.length();
                        i++
                ) {
                    JSONObject comment =
                            comments.getJSONObject(i);

                    int approved =
                            comment.optInt(
                                    "approved",
                                    0
                            );

                    // Only an "approved" value of exactly 1 counts. A missing value defaults to 0
                    // and is skipped.
                    if (approved != 1) {
                        continue;
                    }

                    String commentId =
                            comment.optString(
                                    "id",
                                    ""
                            ).trim();

                    String commentMessage =
                            comment.optString(
                                    "message",
                                    comment.optString(
                                            "comment",
                                            ""
                                    )
                            ).trim();

                    // The first approved entry with both a non-empty id and a non-empty message is
                    // chosen, in server order.
                    if (commentId.isEmpty()) {
                        continue;
                    }

                    if (commentMessage.isEmpty()) {
                        continue;
                    }

                    nextApprovedComment =
                            comment;

                    break;
                }

                JSONObject finalApprovedComment =
                        nextApprovedComment;

                // State is checked again on the main thread because the queue may have been
                // stopped or a comment shown while the request ran.
                runOnUiThread(() -> {
                    if (!approvedCommentQueueRunning) {
                        return;
                    }

                    if (approvedCommentDisplaying) {
                        return;
                    }

                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    if (finalApprovedComment == null) {
                        approvedCommentQueueHandler.postDelayed(
                                approvedCommentPollRunnable,
                                3000
                        );
                        return;
                    }

                    String currentTid =
                            currentVideoTid == null
                                    ? ""
                                    : currentVideoTid.trim();

                    // If the video changed during the request, the result is dropped and no poll
                    // is scheduled from here.
                    if (!tidSnapshot.equals(currentTid)) {
                        return;
                    }

                    String id =
                            finalApprovedComment.optString(
                                    "id",
                                    ""
                            ).trim();

                    // The name falls back from "name" to "username" to "Anonymous". The message
                    // uses "message", then "comment".
                    String username =
                            finalApprovedComment.optString(
                                    "name",
                                    finalApprovedComment.optString(
                                            "username",
                                            "Anonymous"
                                    )
                            );

                    String message =
                            finalApprovedComment.optString(
                                    "message",
                                    finalApprovedComment.optString(
                                            "comment",
                                            ""
                                    )
                            );

                    String date =
                            finalApprovedComment.optString(
                                    "created_at",
                                    finalApprovedComment.optString(
                                            "date",
                                            ""
                                    )
                            );

                    CommentModel approvedComment =
                            new CommentModel(
                                    id,
                                    username,
                                    message,
                                    date
                            );

                    // Set before showing, so any poll that is already queued returns early.
                    approvedCommentDisplaying =
                            true;

                    approvedCommentId =
                            id;

                    showApprovedCommentFor8Seconds(
                            approvedComment
                    );
                });

            } catch (Exception e) {
                Log.e(
                        "APPROVED_COMMENT_QUEUE",
                        "Unable to poll approved comments",
                        e
                );

                // Handler is bound to the main looper, so this retry runs on the main thread even
                // though it is scheduled from the executor.
                approvedCommentQueueHandler.postDelayed(
                        approvedCommentPollRunnable,
                        3000
                );

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }
}
