package com.lanritro.pstvcm;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class FullscreenVideoActivity extends AppCompatActivity {

    // Secondary monitor mirroring
    private static final String PLAYBACK_NONE = "NONE";
    private static final String PLAYBACK_WEBVIEW = "WEBVIEW";
    private static final String PLAYBACK_YOUTUBE = "YOUTUBE";
    private static final String PLAYBACK_DIRECT = "DIRECT";
    private DisplayManager secondaryDisplayManager;
    private Display secondaryDisplay;
    private SecondaryDisplayPresentation secondaryPresentation;
    private ExoPlayer secondaryExoPlayer;
    private PlayerView secondaryPlayerView;
    private WebView secondaryWebView;
    /**
     * Bound to the main looper, so sync ticks touch both ExoPlayer instances on the same thread as
     * the rest of the activity.
     */
    private final Handler secondarySyncHandler = new Handler(Looper.getMainLooper());
    private boolean secondarySyncRunning = false;
    private String secondaryCurrentUrl = "";
    private String secondaryCurrentYoutubeId = "";
    /**
     * Runs every 500 ms on the main looper while secondarySyncRunning is set. It stops for good
     * when the flag is cleared, when either player is null, or when the presentation is missing or
     * hidden. Restarting it means setting the flag again and posting the runnable.
     */
    private final Runnable secondarySyncRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!secondarySyncRunning
                        || secondaryExoPlayer == null
                        || exoPlayer == null
                        || secondaryPresentation == null
                        || !secondaryPresentation.isShowing()) {
                    // The flag is cleared here so the stopped state matches what a later start
                    // check sees. Nothing is reposted on this path.
                    secondarySyncRunning = false;
                    return;
                }

                // Only direct playback mirrors position. In the WEBVIEW, YOUTUBE and NONE modes
                // the tick does nothing but reschedule, so the loop keeps watching the
                // presentation.
                if (PLAYBACK_DIRECT.equals(activePlaybackMode)) {
                    long main = exoPlayer.getCurrentPosition();
                    long sec = secondaryExoPlayer.getCurrentPosition();

                    // Re-seek the secondary player when it drifts more than 750 ms.
                    if (Math.abs(main - sec) > 750) {
                        // For example, main at 10,000 ms and secondary at 9,100 ms drift by 900 ms
                        // and cause a seek. A 600 ms gap is left alone, which avoids seeking on
                        // every tick.
                        secondaryExoPlayer.seekTo(main);
                    }

                    // Play or pause state is copied on every tick rather than on player events, so
                    // a pause on the main player reaches the second screen within about 500 ms.
                    if (exoPlayer.isPlaying()) {
                        secondaryExoPlayer.play();
                    } else {
                        secondaryExoPlayer.pause();
                    }
                }

                secondarySyncHandler.postDelayed(this, 500);
            } catch (Throwable e) {
                Log.e("SECOND_DISPLAY",
                        "Synchronization error",
                        e);

                // A failed tick does not end the loop. It retries at the slower 1000 ms rate, and
                // secondarySyncRunning stays set.
                secondarySyncHandler.postDelayed(this, 1000);
            }
        }
    };
    // Universal playback guards
    private String activePlaybackMode = PLAYBACK_NONE;
    private long directPlaybackGeneration = 0;
    private boolean media3Transitioning = false;
    // Layout
    private VideoView videoView;
    private WebView webView;
    private View webViewOverlay;
    private YouTubePlayerView youtubePlayerView;
    private ExoPlayer exoPlayer;
    private PlayerView media3PlayerView;
    private LinearLayout loadingOverlay;
    private LinearLayout videoControls;
    private LinearLayout controlSlider;
    private LinearLayout fullscreenChannelPanel;
    private LinearLayout contactPanel;
    private LinearLayout videoListPanel;
    private FrameLayout broadcastTopOverlay;
    private ImageView imgPmLogo;
    private ProgressBar progressLoading;

    private ImageButton btnPlayPause;
    private ImageButton btnNext;
    private ImageButton btnPrevious;
    private ImageButton btnForward;
    private ImageButton btnBackward;

    // Slider
    private ImageButton btnControlSlider;
    private ImageButton sliderTv;
    // Monetization / promotion / ticker
    private TextView txtPromotionLabel;
    private HorizontalScrollView scrollTickerContainer;
    private TextView txtTicker;
    private final List<String> tickerCompanies = new ArrayList<>();
    private final List<String> tickerMessages = new ArrayList<>();
    private int currentTickerIndex = 0;
    private ImageButton sliderVideos;
    private ImageButton sliderComments;
    private ImageButton sliderContact;
    private ImageButton btnFullscreenChannels;
    private ImageButton btnCloseFullscreenChannels;

    private ImageButton btnCloseContact;
    private ImageButton btnCloseVideoList;
    private Button btnOtherChannel;
    private TextView txtDescription;
    private TextView internetStatusText;
    // Layout
    private EditText edtVideoSearch;
    // YouTube
    private YouTubePlayer globalYouTubePlayer;
    private float youtubeDuration = 0;
    private float youtubeCurrentSecond = 0;
    private boolean youtubeEndingTriggered = false;
    private final Handler endHandler = new Handler();
    private Runnable endRunnable;
    private boolean isLoadingNextVideo = false;
    private String lastCompletedVideoTid = "";
    // TV Channel
    private RecyclerView recyclerFullscreenChannels;
    private final ArrayList<ChannelModel> fullscreenChannelList = new ArrayList<>();
    private TextView txtChannel;
    private TextView movieBadge;
    // Adapters
    private CommentAdapter commentAdapter;
    // Playback
    private boolean isYoutubeReady = false;
    private String pendingVideoId = "";
    // Video list
    private final List<JSONObject> playlistItems = new ArrayList<>();
    private TextView txtCommentVideoTitle;

    private ImageButton btnComments;
    private ImageButton btnContact;
    private ImageButton btnVideoList;
    ArrayList<CommentModel> commentList = new ArrayList<>();

    private VideoListAdapter videoListAdapter;
    private TextView txtContactCompany;
    private TextView txtContactPhone;
    private TextView txtContactEmail;
    private TextView txtContactWebsite;

    private LinearLayout commentPanel;

    private RecyclerView recyclerComments;

    private RecyclerView recyclerVideoList;
    private EditText edtComment;

    private ImageButton btnSendComment;
    private ImageButton btnCloseComments;

    // Approved comment notification
    private TextView approvedCommentOverlay;
    private CommentModel latestApprovedComment;
    private static final long APPROVED_COMMENT_RETRY_MS = 3000; // 3 seconds

    private static final long APPROVED_COMMENT_DISPLAY_MS = 8000; // 8 seconds

    // Channel
    private ChannelAdapter channelAdapter;

    // Device
    private String deviceId;

    // Video state
    private int currentIndex = 0;
    private boolean controlsOpen = false;

    // Promotion
    private boolean currentVideoIsAdvert = false;

    // Control visibility
    private boolean controlsVisible = false;

    // Channel IDs
    private String currentTvChannelId = "";

    private final ArrayList<ChannelModel> channelList = new ArrayList<>();
    private boolean contactPanelOpen = false;

    private boolean videoListOpen = false;
    // Aspect ratio
    private static final int ASPECT_FIT = 0;
    private static final int ASPECT_STRETCH = 1;
    private static final int ASPECT_ZOOM = 2;
    /**
     * Videos start in zoom mode until the user changes the aspect ratio.
     */
    private int currentAspectRatioMode = ASPECT_ZOOM;

    // Video tracking
    private String currentVideoDescription = "";
    private String textcolor;

    private final Handler approvedCommentHandler =
            new Handler(Looper.getMainLooper());

    private final Handler approvedCommentQueueHandler =
            new Handler(Looper.getMainLooper());
    private boolean approvedCommentQueueRunning = false;
    private boolean approvedCommentDisplaying = false;
    private String approvedCommentId = "";
    private final Runnable approvedCommentPollRunnable = this::pollNextApprovedComment;

    // Comment state
    private boolean commentPanelOpen = false;

    private Runnable approvedCommentHideRunnable;

    private String currentVideoTid = "";

    private String currentVideoTitle = "";
    /**
     * A single thread runs network tasks one at a time, in submission order.
     */
    private final ExecutorService networkExecutor =
            Executors.newSingleThreadExecutor();
    private final Map<String, List<CommentModel>> pendingLocalCommentsByTid =
            new HashMap<>();

    private static final long INTERNET_RETRY_DELAY_MS = 3000;
    private final Handler internetRetryHandler = new Handler(Looper.getMainLooper());
    private boolean internetRetryRunning = false;
    private boolean pendingPlay3yRefresh = false;
    private boolean pendingChannelLoadRetry = false;
    private String pendingRefreshTid = "";
    private String pendingRefreshChannel = "";

    /**
     * Retries connectivity every INTERNET_RETRY_DELAY_MS until the network is back. It then
     * replays whichever refresh was pending. Every failure path reschedules, so the loop only ends
     * when the activity is gone or the connection returns.
     */
    private final Runnable internetRetryRunnable = () -> {
        try {
            if (!isActivityAlive()) {
                internetRetryRunning = false;
                return;
            }

            final boolean internetAvailable;

            try {
                internetAvailable = isInternetAvailable();
            } catch (Throwable e) {
                Log.e("INTERNET_RETRY", "Connectivity check failed", e);
                // A failing connectivity check counts as offline-unknown. It retries without
                // changing the running flag or the failure message.
                scheduleInternetRetry();
                return;
            }

            if (!internetAvailable) {
                internetRetryRunning = false;
                safeShowInternetFailureMessage();
                scheduleInternetRetry();
                return;
            }

            internetRetryRunning = false;

            // With nothing pending, regaining the connection only clears the failure message.
            if (!pendingPlay3yRefresh) {
                safeHideInternetFailureMessage();
                return;
            }

            // Null-safe and trimmed, so a null pending value becomes an empty string.
            final String refreshTid =
                    pendingRefreshTid == null ? "" : pendingRefreshTid.trim();

            final String refreshChannel =
                    pendingRefreshChannel == null ? "" : pendingRefreshChannel.trim();

            try {
                // A channel load retry takes precedence over the play refresh. Its flag is cleared
                // before the call, so if loadTVChannel throws, the catch below re-arms only
                // pendingPlay3yRefresh. The next attempt then goes through refreshPlay3yNow.
                if (pendingChannelLoadRetry) {
                    pendingChannelLoadRetry = false;

                    // Channel load path does not need a video TID.
                    loadTVChannel("", refreshChannel);
                } else {
                    refreshPlay3yNow(refreshTid, refreshChannel);
                }

            } catch (Throwable e) {
                Log.e("INTERNET_RETRY", "Recovered connection but refresh failed", e);

                // The trimmed values are stored back so the next attempt reuses the same TID and
                // channel.
                pendingRefreshTid = refreshTid;
                pendingRefreshChannel = refreshChannel;
                pendingPlay3yRefresh = true;

                safeShowInternetFailureMessage();
                scheduleInternetRetry();
            }

        } catch (Throwable e) {
            // This is the last-resort handler, so the runnable never throws into the main looper.
            // Even a failing reschedule is swallowed.
            Log.e("INTERNET_RETRY", "Unexpected retry failure", e);

            internetRetryRunning = false;

            try {
                scheduleInternetRetry();
            } catch (Throwable ignored) {
            }
        }
    };


    /**
     * Each callback moves to the UI thread before touching the presentation or its players.
     */
    private final android.hardware.display.DisplayManager.DisplayListener secondaryDisplayListener = new android.hardware.display.DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            runOnUiThread(() -> {
                try {
                    ensureSecondaryPresentation();
                } catch (Throwable e) {
                    Log.e("SECOND_DISPLAY",
                            "Display add handling failed",
                            e);
                }
            });
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            runOnUiThread(() -> {
                try {
                    // Removal of any display other than the one currently presenting is ignored.
                    if (secondaryDisplay != null
                            && secondaryDisplay.getDisplayId() == displayId) {

                        closeSecondaryPresentation();
                    }
                } catch (Throwable e) {
                    Log.e("SECOND_DISPLAY",
                            "Display remove handling failed",
                            e);
                }
            });
        }

        @Override
        public void onDisplayChanged(int displayId) {

        }
    };
}
