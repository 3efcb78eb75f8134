package com.lanritro.pstvcm;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenVideoActivity extends AppCompatActivity {

    private EditText edtVideoSearch;

    private LinearLayout videoListPanel;

    private LinearLayout commentPanel;
    private RecyclerView recyclerComments;
    private CommentAdapter commentAdapter;
    private CommentModel latestApprovedComment;

    /**
     * Changed only on the main thread, where a fresh play5.php result replaces it as a whole.
     */
    private final List<JSONObject> playlistItems = new ArrayList<>();
    private int currentIndex = 0;

    ArrayList<CommentModel> commentList = new ArrayList<>();

    private boolean videoListOpen = false;

    private TextView approvedCommentOverlay;
    /**
     * The hide handler and the poll handler are separate, so removing the hide callback never
     * drops a pending poll.
     */
    private final Handler approvedCommentHandler = new Handler(Looper.getMainLooper());
    private final Handler approvedCommentQueueHandler = new Handler(Looper.getMainLooper());
    private Runnable approvedCommentHideRunnable;
    private boolean approvedCommentQueueRunning = false;
    private boolean approvedCommentDisplaying = false;
    private String approvedCommentId = "";
    /**
     * One fixed instance, so every post refers to the same runnable.
     */
    private final Runnable approvedCommentPollRunnable = this::pollNextApprovedComment;
    private boolean commentPanelOpen = false;

    private String currentVideoTid = "";

    private String currentVideoTitle = "";

    /**
     * There is a single worker thread, so comment loads, consume calls and playlist loads run one
     * at a time in submission order.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    /**
     * Keyed by trimmed tid; these lists are merged on top of the server comments for that video.
     */
    private final Map<String, List<CommentModel>> pendingLocalCommentsByTid = new HashMap<>();

    private void hideApprovedCommentOverlay() {
        runOnUiThread(() -> {
            if (approvedCommentOverlay != null) {
                approvedCommentOverlay.animate().cancel();
                approvedCommentOverlay.setVisibility(View.GONE);
                approvedCommentOverlay.setAlpha(1f);
            }
        });
    }

    private void showApprovedCommentFor8Seconds(CommentModel comment) {
        // A null comment only clears the displaying flag; no poll is posted from here.
        if (comment == null) {
            approvedCommentDisplaying = false;
            return;
        }

        // Cancels an earlier comment's pending hide, so its fade cannot cut short the comment
        // about to be shown.
        if (approvedCommentHideRunnable != null) {
            approvedCommentHandler.removeCallbacks(approvedCommentHideRunnable);
        }

        runOnUiThread(() -> {
            try {
                // The overlay is created once, on first display, on the content root, and is
                // reused afterwards.
                if (approvedCommentOverlay == null) {
                    FrameLayout root = findViewById(android.R.id.content);
                    if (root == null) {
                        approvedCommentDisplaying = false;
                        return;
                    }

                    approvedCommentOverlay = new TextView(this);
                    approvedCommentOverlay.setTextColor(Color.WHITE);
                    approvedCommentOverlay.setTextSize(18f);
                    approvedCommentOverlay.setTypeface(null, Typeface.BOLD);
                    approvedCommentOverlay.setGravity(Gravity.CENTER);
                    // Padding and margins are raw pixels, so their on-screen size varies with
                    // screen density.
                    approvedCommentOverlay.setPadding(28, 18, 28, 18);
                    approvedCommentOverlay.setBackgroundColor(Color.argb(220, 0, 0, 0));

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    params.leftMargin = 30;
                    params.rightMargin = 30;
                    params.bottomMargin = 110;

                    root.addView(approvedCommentOverlay, params);
                }

                String name = getCommentStringValue(comment, "username", "");
                String message = getCommentStringValue(comment, "message", "");

                String text;
                // With an empty username only the message is shown, otherwise it reads as "name:
                // message".
                if (!name.isEmpty()) {
                    text = name + ": " + message;
                } else {
                    text = message;
                }

                approvedCommentOverlay.setText(text);
                approvedCommentOverlay.setVisibility(View.VISIBLE);
                approvedCommentOverlay.setAlpha(1f);
                // Keeps the overlay above views added to the root after it.
                approvedCommentOverlay.bringToFront();

                // The hide step reads approvedCommentId when the fade ends, not the id of this
                // comment, so that field must hold the shown comment's id by then.
                approvedCommentHideRunnable = () -> {
                    if (approvedCommentOverlay == null) return;

                    approvedCommentOverlay.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .withEndAction(() -> {
                                if (approvedCommentOverlay != null) {
                                    approvedCommentOverlay.setVisibility(View.GONE);
                                    approvedCommentOverlay.setAlpha(1f);
                                }
                                consumeApprovedCommentAndContinue(approvedCommentId);
                            })
                            .start();
                };

                // The comment stays fully visible for 8000 ms, then fades for 300 ms, so it is
                // consumed about 8.3 s after it appears.
                approvedCommentHandler.postDelayed(approvedCommentHideRunnable, 8000);

            } catch (Exception e) {
                // A display failure releases the flag and posts the poll at once, so the queue
                // moves on to the next comment.
                approvedCommentDisplaying = false;
                Log.e("APPROVED_COMMENT_QUEUE", "Failed to display comment", e);
                approvedCommentQueueHandler.post(approvedCommentPollRunnable);
            }
        });
    }

    /**
     * Marks a shown comment as consumed and then resumes polling. A blank id skips the request and
     * polls at once; a failed request is only logged, and the queue moves on either way.
     */
    private void consumeApprovedCommentAndContinue(String commentId) {
        if (commentId == null || commentId.trim().isEmpty()) {
            approvedCommentDisplaying = false;
            approvedCommentQueueHandler.post(approvedCommentPollRunnable);
            return;
        }

        String safeId = commentId.trim();

        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                String url = "https://media-portal.example/loadmessages.php?action=consume&id="
                        + URLEncoder.encode(safeId, "UTF-8");

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);

                int code = connection.getResponseCode();

                // Any non-2xx code counts as a failure; the body is never read.
                if (code < 200 || code >= 300) {
                    throw new Exception("HTTP " + code);
                }

            } catch (Exception e) {
                Log.e("APPROVED_COMMENT_QUEUE", "Unable to set approved=2", e);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }

                // This runs after both success and failure. State is reset on the main thread,
                // where the handlers and flags are used.
                runOnUiThread(() -> {
                    approvedCommentDisplaying = false;
                    approvedCommentId = "";

                    // No poll is posted once the queue is stopped or the activity is finishing or
                    // destroyed.
                    if (approvedCommentQueueRunning && !isFinishing() && !isDestroyed()) {
                        approvedCommentQueueHandler.post(approvedCommentPollRunnable);
                    }
                });
            }
        });
    }

    /**
     * The title and tid are refreshed on every call, even if the panel is already open. Only then
     * does an open panel make the call return.
     */
    private void openCommentPanel() {
        syncCurrentVideoForComments();

        try {
            JSONObject activeVideo = null;

            if (currentIndex >= 0 && currentIndex < playlistItems.size()) {
                activeVideo = playlistItems.get(currentIndex);
            }

            String title = currentVideoTitle == null
                    ? ""
                    : currentVideoTitle.trim();

            String tid = currentVideoTid == null
                    ? ""
                    : currentVideoTid.trim();

            // A playlist entry at a valid currentIndex overrides the stored title and tid. Title
            // keys are tried in the order title, name, video_title; tid keys in the order tid, id.
            // Empty values keep the earlier value.
            if (activeVideo != null) {
                String activeTitle = activeVideo.optString("title", "").trim();

                if (activeTitle.isEmpty()) {
                    activeTitle = activeVideo.optString("name", "").trim();
                }

                if (activeTitle.isEmpty()) {
                    activeTitle = activeVideo.optString("video_title", "").trim();
                }

                if (!activeTitle.isEmpty()) {
                    title = activeTitle;
                }

                String activeTid = activeVideo.optString("tid", "").trim();

                if (activeTid.isEmpty()) {
                    activeTid = activeVideo.optString("id", "").trim();
                }

                if (!activeTid.isEmpty()) {
                    tid = activeTid;
                }
            }

            prepareCommentDataForCurrentVideo(title, tid);

        } catch (Throwable t) {
            Log.e("COMMENTS", "Unable to refresh current video data", t);
        }

        if (commentPanelOpen) {
            return;
        }

        // The check uses currentVideoTid as it stands after the refresh above, not the local tid.
        String activeTid = currentVideoTid == null ? "" : currentVideoTid.trim();

        if (activeTid.isEmpty()) {
            Toast.makeText(this, "Video ID not available", Toast.LENGTH_SHORT).show();
            Log.e("COMMENTS", "Cannot open comments: currentVideoTid is EMPTY");
            return;
        }

        Log.d("COMMENTS", "Opening comments for TID = " + currentVideoTid);

        commentPanelOpen = true;

        commentPanel.animate()
                .translationX(0)
                .setDuration(300)
                .start();

        // The untrimmed tid is passed on; loadComments trims it again.
        loadComments(currentVideoTid);
    }

    private void closeCommentPanel() {
        if (!commentPanelOpen) return;

        commentPanelOpen = false;

        // Slides the panel right by its own width to move it off screen; an open panel sits at
        // translationX 0.
        commentPanel.animate()
                .translationX(commentPanel.getWidth())
                .setDuration(300)
                .start();
    }

    private void loadComments(String tid) {
        String safeTid = tid == null ? "" : tid.trim();

        if (safeTid.isEmpty()) {
            Log.e("COMMENTS", "Cannot load comments: TID is EMPTY");
            Toast.makeText(this, "Video ID not available", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("COMMENTS", "========================================");
        Log.d("COMMENTS", "LOADING COMMENTS");
        Log.d("COMMENTS", "CURRENT TID = " + safeTid);

        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                String urlString =
                        "https://media-portal.example/loadmessage.php?tid="
                                + URLEncoder.encode(safeTid, "UTF-8");

                Log.d("COMMENTS", "REQUEST URL = " + urlString);

                connection = (HttpURLConnection) new URL(urlString).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int code = connection.getResponseCode();
                Log.d("COMMENTS", "HTTP CODE = " + code);

                // Non-2xx responses read the error stream, so the server's body can go into the
                // exception message.
                InputStream inputStream = code >= 200 && code < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                // getErrorStream can return null, for example when there is no body.
                if (inputStream == null) {
                    throw new Exception("Server returned empty response");
                }

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                StringBuilder response = new StringBuilder();
                String line;

                // readLine drops line breaks, which is harmless for JSON.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                String rawServerResponse = response.toString().trim();
                Log.d("COMMENTS", "RAW SERVER RESPONSE = " + rawServerResponse);

                if (code < 200 || code >= 300) {
                    throw new Exception("HTTP " + code + ": " + rawServerResponse);
                }

                if (rawServerResponse.isEmpty()) {
                    throw new Exception("Server returned empty JSON");
                }

                JSONArray commentsArray;

                // Two shapes are accepted: a bare array, or an object with a comments array. A
                // missing success flag counts as true, and a missing comments key gives an empty
                // list.
                if (rawServerResponse.startsWith("[")) {
                    Log.d("COMMENTS", "SERVER RETURNED JSON ARRAY");
                    commentsArray = new JSONArray(rawServerResponse);

                } else {
                    Log.d("COMMENTS", "SERVER RETURNED JSON OBJECT");

                    JSONObject responseJson = new JSONObject(rawServerResponse);

                    boolean success = responseJson.optBoolean("success", true);

                    if (!success) {
                        throw new Exception(
                                responseJson.optString("message", "Server returned success=false")
                        );
                    }

                    commentsArray = responseJson.optJSONArray("comments");

                    if (commentsArray == null) {
                        commentsArray = new JSONArray();
                    }
                }

                Log.d("COMMENTS", "COMMENTS COUNT = " + commentsArray.length());

                for (int i = 0; i < commentsArray.length(); i++) {
                    JSONObject item = commentsArray.getJSONObject(i);
                    Log.d("COMMENTS", "COMMENT[" + i + "] = " + item.toString());
                }

                JSONArray finalCommentsArray = commentsArray;

                // The adapter and RecyclerView must only be touched on the main thread.
                runOnUiThread(() -> setupCommentsAdapter(finalCommentsArray));

            } catch (Exception e) {
                Log.e("COMMENTS", "FAILED TO LOAD COMMENTS", e);

                runOnUiThread(() ->
                        Toast.makeText(
                                this,
                                "Unable to load comments: " + e.getMessage(),
                                Toast.LENGTH_LONG
                        ).show()
                );

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Rebuilds commentList in place from the server array and the pending local comments. The same
     * list instance is handed to the adapter.
     */
    private void setupCommentsAdapter(JSONArray commentsArray) {
        try {
            Log.d("COMMENTS", "========================================");
            Log.d("COMMENTS", "SETTING UP APPROVED COMMENT RECYCLER");

            commentList.clear();
            latestApprovedComment = null;

            if (commentsArray == null) {
                Log.d("COMMENTS", "Comments JSONArray is NULL");

                if (commentAdapter != null) {
                    commentAdapter.updateComments(commentList);
                }

                recyclerComments.setVisibility(View.GONE);
                return;
            }

            for (int i = 0; i < commentsArray.length(); i++) {
                JSONObject item = commentsArray.getJSONObject(i);

                // When approved is absent, status is used instead; only the value 1 is kept.
                int approved = item.optInt("approved", item.optInt("status", 0));

                if (approved != 1) {
                    continue;
                }

                String id = item.optString("id", "").trim();
                String username = item.optString("name", item.optString("username", "Anonymous"));
                String message = item.optString("message", item.optString("comment", ""));
                String date = item.optString("created_at", item.optString("date", ""));

                // Entries with an empty id or a blank message are dropped even if they are
                // approved.
                if (id.isEmpty() || message.trim().isEmpty()) {
                    continue;
                }

                CommentModel comment = new CommentModel(
                        id,
                        username,
                        message,
                        date
                );

                commentList.add(comment);

                // latestApprovedComment is the first approved comment in server order, not by
                // date.
                if (latestApprovedComment == null) {
                    latestApprovedComment = comment;
                }

                Log.d("COMMENTS", "APPROVED COMMENT id=" + id + " message=" + message);
            }

            // Locally posted comments not yet returned by the server are shown on top
            String safeTid = currentVideoTid == null ? "" : currentVideoTid.trim();
            // Pending local comments are looked up by the trimmed tid, so map keys must be stored
            // trimmed too.
            List<CommentModel> pendingLocalComments = pendingLocalCommentsByTid.get(safeTid);

            if (pendingLocalComments != null && !pendingLocalComments.isEmpty()) {
                for (CommentModel local : pendingLocalComments) {
                    boolean duplicate = false;

                    for (CommentModel c : commentList) {
                        // A local comment is skipped when safeCommentValue fields 1 and 2 both
                        // match a server comment.
                        if (safeCommentValue(c, 1).equals(safeCommentValue(local, 1))
                                && safeCommentValue(c, 2).equals(safeCommentValue(local, 2))) {
                            duplicate = true;
                            break;
                        }
                    }

                    if (!duplicate) {
                        // Inserting at index 0 reverses the pending order. For example, pending
                        // [A, B] ends up as [B, A, server…].
                        commentList.add(0, local);
                    }
                }
            }

            Log.d("COMMENTS", "APPROVED + LOCAL COMMENT COUNT = " + commentList.size());

            // The adapter is created only once; later loads update the existing one.
            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter(this, commentList);
                recyclerComments.setAdapter(commentAdapter);
            } else {
                commentAdapter.updateComments(commentList);
            }

            if (commentList.isEmpty()) {
                recyclerComments.setVisibility(View.GONE);
            } else {
                recyclerComments.setVisibility(View.VISIBLE);
                // Scrolls to the top so locally posted comments are visible.
                recyclerComments.scrollToPosition(0);
            }

        } catch (JSONException e) {
            Log.e("COMMENTS", "JSON ERROR WHILE DISPLAYING APPROVED COMMENTS", e);
        }
    }

    private void loadVideoList(String tvChannelId) {
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                // An empty channel id is thrown into the catch so the user still gets the error
                // toast.
                String channelId = tvChannelId == null ? "" : tvChannelId.trim();

                if (channelId.isEmpty()) {
                    throw new Exception("TV channel ID is empty");
                }

                String encodedChannel = URLEncoder.encode(channelId, "UTF-8");

                String playlistUrl =
                        "https://media-portal.example/play5.php?tvchannel=" + encodedChannel;

                Log.d("TV_CHANNEL", "CHANNEL ID SENT = " + channelId);
                Log.d("TV_CHANNEL", "PLAY5 REQUEST = " + playlistUrl);

                connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int code = connection.getResponseCode();
                Log.d("VIDEO_LIST", "HTTP = " + code);

                InputStream stream = code >= 200 && code < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                if (stream == null) {
                    throw new Exception("Empty server response");
                }

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));

                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                String rawResponse = response.toString().trim();
                Log.d("VIDEO_LIST", "PLAY5 RESPONSE = " + rawResponse);

                if (code < 200 || code >= 300) {
                    throw new Exception("HTTP " + code + ": " + rawResponse);
                }

                if (rawResponse.isEmpty()) {
                    throw new Exception("Empty response from play5.php");
                }

                JSONObject root = new JSONObject(rawResponse);

                // Unlike the comments response, a missing success flag here counts as failure.
                boolean success = root.optBoolean("success", false);

                if (!success) {
                    throw new Exception(root.optString("error", "play5.php failed"));
                }

                String channelSent = channelId;
                // The returned channel is only logged, never compared with the one sent.
                String channelReturned = root.optString("tvchannel", "");

                Log.d("TV_CHANNEL", "CHANNEL SENT = " + channelSent);
                Log.d("TV_CHANNEL", "CHANNEL RETURNED = " + channelReturned);

                JSONArray videos = root.optJSONArray("videos");

                if (videos == null) {
                    throw new Exception("play5.php did not return videos");
                }

                // The list is built off the main thread and swapped into playlistItems on the main
                // thread. This keeps every change to playlistItems on one thread.
                List<JSONObject> loadedVideos = new ArrayList<>();

                for (int i = 0; i < videos.length(); i++) {
                    JSONObject item = videos.getJSONObject(i);
                    loadedVideos.add(item);

                    Log.d("VIDEO_LIST", "VIDEO " + i + " ID = " + item.optString("id", ""));
                }

                runOnUiThread(() -> {
                    playlistItems.clear();
                    playlistItems.addAll(loadedVideos);

                    // The search text is cleared before the list is rebuilt.
                    if (edtVideoSearch != null) {
                        edtVideoSearch.setText("");
                    }

                    setupVideoList();
                    Log.d("VIDEO_LIST", "LOADED VIDEOS = " + playlistItems.size());
                });

            } catch (Exception e) {
                Log.e("VIDEO_LIST", "FAILED TO LOAD PLAY5.PHP", e);

                runOnUiThread(() ->
                        Toast.makeText(
                                this,
                                "Unable to load video list: " + e.getMessage(),
                                Toast.LENGTH_LONG
                        ).show()
                );

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private void openVideoList() {
        // The flag guards against restarting the animation while the list is already open or
        // closed.
        if (videoListOpen) return;

        videoListOpen = true;
        videoListPanel.animate().translationX(0).setDuration(300).start();
    }

    private void closeVideoList() {
        if (!videoListOpen) return;

        videoListOpen = false;
        videoListPanel.animate()
                .translationX(videoListPanel.getWidth())
                .setDuration(300)
                .start();
    }

}
