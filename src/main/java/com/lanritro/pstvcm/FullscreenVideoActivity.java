/*
 * Runs a fullscreen TV-channel player. It reads the channel, colours, logo, device id and an
 * optional first video from the launching intent, asks the server whether this device may watch
 * the channel, then loads the channel's playlist and plays its items one after another. Each item
 * is routed by its video_url to one surface: a Media3 ExoPlayer built in code for direct media,
 * the YouTube player view, or the WebView for Facebook and other pages. activePlaybackMode names
 * the live surface, and switchPlaybackSurface stops and hides the others. When an item ends or
 * fails, the code asks for the next item or reloads the channel, and a handler-driven retry loop
 * keeps a failure banner up until the network is validated and the stored refresh has been
 * replayed. Slide-in panels, an approved-comment queue, a ticker kept in a window-level overlay
 * and a mirrored second display are layered around this playback core.
 */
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
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import org.json.JSONException;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import java.util.Locale;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewParent;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.ui.AspectRatioFrameLayout;
import android.animation.ObjectAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import com.bumptech.glide.Glide;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import java.io.UnsupportedEncodingException;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.media.MediaPlayer;
import android.view.animation.DecelerateInterpolator;
import android.app.Presentation;
import android.content.Context;
/**
 * Fullscreen playback screen. It switches between a VideoView, a YouTube player and a WebView
 * under shared broadcast overlays, and reads channel, colour, logo, device and first-video data
 * from intent extras.
 * <p>
 * Plays playlist videos on one of three surfaces, a VideoView, a YouTubePlayerView or a WebView,
 * picked from the video_url of each item.
 * <p>
 * Playback screen with several surfaces (VideoView, YouTube player, Media3, WebView) and broadcast
 * overlays (ticker, promotion label, logo) kept above them.
 * <p>
 * Fullscreen TV channel player. It loads a channel playlist from play3y.php and plays it in the
 * WebView. It also fills the contact panel, the channel logo, the slide-out control icons and the
 * ticker. All network calls go through one single-thread executor, so requests run one at a time
 * in the order they were submitted. Every view update is posted back with runOnUiThread.
 */
public class FullscreenVideoActivity extends AppCompatActivity {

    // Secondary monitor mirroring
    private static final String PLAYBACK_NONE = "NONE";
    /**
     * These strings are the only values activePlaybackMode takes. They are compared with equals
     * and by a string switch in switchPlaybackSurface, so each must stay distinct.
     */
    private static final String PLAYBACK_WEBVIEW = "WEBVIEW";
    private static final String PLAYBACK_YOUTUBE = "YOUTUBE";
    private static final String PLAYBACK_DIRECT = "DIRECT";
    /**
     * Registered with secondaryDisplayListener in setupSecondaryDisplaySupport and unregistered in
     * releaseSecondaryDisplayResources; findPresentationDisplay returns null while it is null.
     */
    private DisplayManager secondaryDisplayManager;
    /**
     * The display the current Presentation was shown on. onDisplayRemoved compares its id to tell
     * whether the removed screen is the one in use, and ensureSecondaryPresentation compares it to
     * skip showing a second Presentation on the same screen.
     */
    private Display secondaryDisplay;
    /**
     * Non-null only between a successful show in ensureSecondaryPresentation and the next
     * closeSecondaryPresentation or releaseSecondaryDisplayResources, both of which reset it to
     * null.
     */
    private SecondaryDisplayPresentation secondaryPresentation;
    /**
     * Mirror player for the second screen, created lazily by createSecondaryExoPlayerIfNeeded.
     * Closing a Presentation only stops it, so it is reused when a display comes back; only
     * releaseSecondaryDisplayResources releases it and sets it to null.
     */
    private ExoPlayer secondaryExoPlayer;
    /**
     * Both views are created inside SecondaryDisplayPresentation.onCreate and cleared when the
     * Presentation closes. The startSecondary methods return early while the view they need is
     * null.
     */
    private PlayerView secondaryPlayerView;
    private WebView secondaryWebView;
    /**
     * Main-looper handler that runs the sync loop. It is also passed to registerDisplayListener,
     * so display add and remove callbacks are delivered on it.
     */
    private final Handler secondarySyncHandler = new Handler(Looper.getMainLooper());
    /**
     * Gate of the sync loop. startSecondaryDirectVideo sets it; stopSecondaryPlayback,
     * releaseSecondaryDisplayResources and the loop itself clear it when the Presentation or one
     * of the two players is missing.
     */
    private boolean secondarySyncRunning = false;
    /**
     * Last URL and YouTube id sent to the second screen; both are written on start and blanked by
     * stopSecondaryPlayback.
     */
    private String secondaryCurrentUrl = "";
    private String secondaryCurrentYoutubeId = "";
    /**
     * Keeps the mirror player aligned with the main Media3 player. Each run checks the gate, then
     * adjusts position and play state in direct mode only, and posts itself again after 500 ms.
     * When a call throws, it posts itself again after 1000 ms instead.
     */
    private final Runnable secondarySyncRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Any missing piece ends the loop for good by clearing the flag and returning
                // without a repost; startSecondaryDirectVideo must run again to restart it.
                if (!secondarySyncRunning
                        || secondaryExoPlayer == null
                        || exoPlayer == null
                        || secondaryPresentation == null
                        || !secondaryPresentation.isShowing()) {
                    secondarySyncRunning = false;
                    return;
                }

                // Only direct playback is mirrored through a player. In YouTube or web mode the
                // loop keeps ticking every 500 ms but changes nothing.
                if (PLAYBACK_DIRECT.equals(activePlaybackMode)) {
                    long main = exoPlayer.getCurrentPosition();
                    long sec = secondaryExoPlayer.getCurrentPosition();

                    // Re-seek the secondary player when it drifts more than 750 ms.
                    if (Math.abs(main - sec) > 750) {
                        // For example, main at 12 000 ms and mirror at 11 100 ms differ by 900, so
                        // the mirror jumps to 12 000; a gap of 600 ms is left alone and the
                        // players run freely.
                        secondaryExoPlayer.seekTo(main);
                    }

                    // Copies the main player's state on each tick, so a pause or resume on the
                    // main screen reaches the mirror within about half a second.
                    if (exoPlayer.isPlaying()) {
                        secondaryExoPlayer.play();
                    } else {
                        secondaryExoPlayer.pause();
                    }
                }

                secondarySyncHandler.postDelayed(this, 500);
            } catch (Throwable e) {
                // An exception does not stop the loop; the catch posts it again after one second,
                // and only the gate check above can end it.
                Log.e("SECOND_DISPLAY",
                        "Synchronization error",
                        e);

                secondarySyncHandler.postDelayed(this, 1000);
            }
        }
    };
    // Universal playback guards
    private String activePlaybackMode = PLAYBACK_NONE;
    /**
     * Incremented on each direct start, on leaving direct mode, on a Media3 end transition and on
     * a failed start. The delayed task in playDirectVideoUrl captures the value and does nothing
     * once it has moved, so an old callback cannot act on a newer video.
     */
    private long directPlaybackGeneration = 0;
    /**
     * True from the start or end of a direct video until the first rendered frame, the 150 ms
     * delayed check, a non-network error or a switch away from direct mode. While it is true,
     * STATE_ENDED from Media3 is ignored.
     */
    private boolean media3Transitioning = false;
    // Layout
    private VideoView videoView;
    private WebView webView;
    /**
     * Shown together with the WebView in web mode and hidden with it by switchPlaybackSurface in
     * the other modes.
     */
    private View webViewOverlay;
    /**
     * Inflated from the layout and initialised by hand in onCreate; it stays in the view tree and
     * is only hidden when another surface plays.
     */
    private YouTubePlayerView youtubePlayerView;
    /**
     * Main direct-video player. It is null until setupMedia3Player succeeds and again after
     * onDestroy releases it, so callers test it first.
     */
    private ExoPlayer exoPlayer;
    /**
     * Built in code by setupMedia3Player and inserted into the VideoView's parent at the
     * VideoView's index, so it takes the VideoView's place in the layout.
     */
    private PlayerView media3PlayerView;
    private LinearLayout loadingOverlay;
    private LinearLayout videoControls;
    private LinearLayout controlSlider;
    private LinearLayout fullscreenChannelPanel;
    private LinearLayout contactPanel;
    private LinearLayout videoListPanel;
    /**
     * Created by the first ensureBroadcastTopOverlay call and added to the window's decor view;
     * the ticker strip and the promotion label are moved into it.
     */
    private FrameLayout broadcastTopOverlay;
    /**
     * Target of each Glide logo load, with the pm drawable as placeholder and error image.
     */
    private ImageView imgPmLogo;
    private ProgressBar progressLoading;

    /**
     * Transport buttons inside videoControls. Play/pause and the seek buttons act on Media3 in
     * direct mode only; updateControlVisibility hides all five for items marked as live.
     */
    private ImageButton btnPlayPause;
    private ImageButton btnNext;
    private ImageButton btnPrevious;
    private ImageButton btnForward;
    private ImageButton btnBackward;

    // Slider
    private ImageButton btnControlSlider;
    /**
     * One of four slide-out icons that toggleControlSlider reveals and hides. Each forwards its
     * click to the matching panel button.
     */
    private ImageButton sliderTv;
    // Monetization / promotion / ticker
    private TextView txtPromotionLabel;
    /**
     * Moved into broadcastTopOverlay by ensureBroadcastTopOverlay; its background comes from
     * TV_CHANNEL_COLOR2 or a channel's color2.
     */
    private HorizontalScrollView scrollTickerContainer;
    private TextView txtTicker;
    /**
     * Parallel lists filled together from one ticker response. Entry i of tickerCompanies labels
     * entry i of tickerMessages, so both are cleared and refilled as a pair and keep the same
     * size.
     */
    private final List<String> tickerCompanies = new ArrayList<>();
    private final List<String> tickerMessages = new ArrayList<>();
    /**
     * Index of the pair on screen. The end listener in showTickerMessage increments it and wraps
     * it to 0 after the last message.
     */
    private int currentTickerIndex = 0;
    private ImageButton sliderVideos;
    private ImageButton sliderComments;
    private ImageButton sliderContact;
    /**
     * Set to GONE in onCreate; the slider icons reach these buttons by calling performClick on
     * them.
     */
    private ImageButton btnFullscreenChannels;
    private ImageButton btnCloseFullscreenChannels;

    private ImageButton btnCloseContact;
    private ImageButton btnCloseVideoList;
    private Button btnOtherChannel;
    private TextView txtDescription;
    /**
     * Looked up by resource name at runtime; if the layout has no such view,
     * createInternetStatusOverlay builds one in code.
     */
    private TextView internetStatusText;
    // Layout
    private EditText edtVideoSearch;
    // YouTube
    private YouTubePlayer globalYouTubePlayer;
    /**
     * Filled from the player's duration and current-second callbacks and set back to 0 before each
     * YouTube load, so values from the previous video do not carry over.
     */
    private float youtubeDuration = 0;
    private float youtubeCurrentSecond = 0;
    /**
     * Cleared before each YouTube load, together with the duration and second counters.
     */
    private boolean youtubeEndingTriggered = false;
    /**
     * Created on the main thread as a field initialiser, so its tasks run on the main looper; it
     * drives monitorEarlyEnding's one-second polling.
     */
    private final Handler endHandler = new Handler();
    private Runnable endRunnable;
    /**
     * Cleared when YouTube reports PLAYING and inside the delayed fallbacks of
     * loadNextVideoFromPlay3y.
     */
    private boolean isLoadingNextVideo = false;
    private String lastCompletedVideoTid = "";
    // TV Channel
    private RecyclerView recyclerFullscreenChannels;
    private final ArrayList<ChannelModel> fullscreenChannelList = new ArrayList<>();
    private TextView txtChannel;
    /**
     * Text badge added into media3PlayerView at the top-left corner. It is visible only in direct
     * mode for items whose description does not start with Advert.
     */
    private TextView movieBadge;
    // Adapters
    private CommentAdapter commentAdapter;
    // Playback
    private boolean isYoutubeReady = false;
    /**
     * YouTube id waiting for the player's onReady. Play requests that arrive before the player is
     * ready store their id here, and onReady loads it and clears the field.
     */
    private String pendingVideoId = "";
    // Video list
    private final List<JSONObject> playlistItems = new ArrayList<>();
    private TextView txtCommentVideoTitle;

    private ImageButton btnComments;
    private ImageButton btnContact;
    private ImageButton btnVideoList;
    /**
     * Backing list handed to CommentAdapter. setupCommentsAdapter clears and refills it in place,
     * with comments posted locally and not yet confirmed inserted at index 0.
     */
    ArrayList<CommentModel> commentList = new ArrayList<>();

    /**
     * Replaced by a new adapter on each setupVideoList call and each search keystroke;
     * filterVideoList does nothing while it is still null.
     */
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
    /**
     * First approved comment from the last comment-list result, or null when the list had none.
     */
    private CommentModel latestApprovedComment;
    /**
     * Delay before the approved-comment queue polls again after an empty result or a failed
     * request, or while no video id is known yet.
     */
    private static final long APPROVED_COMMENT_RETRY_MS = 3000; // 3 seconds

    /**
     * How long one approved comment stays on screen before its 300 ms fade-out starts.
     */
    private static final long APPROVED_COMMENT_DISPLAY_MS = 8000; // 8 seconds

    // Channel
    private ChannelAdapter channelAdapter;

    // Device
    private String deviceId;

    // Video state
    private int currentIndex = 0;
    /**
     * Whether the slide-out icons are expanded; toggleControlSlider flips it and chooses the
     * animation from it.
     */
    private boolean controlsOpen = false;

    // Promotion
    private boolean currentVideoIsAdvert = false;

    // Control visibility
    private boolean controlsVisible = false;

    // Channel IDs
    private String currentTvChannelId = "";

    /**
     * Channels from the last channel-list fetch. loadSelectedChannelLogo also searches it for a
     * logo before it falls back to a network request.
     */
    private final ArrayList<ChannelModel> channelList = new ArrayList<>();
    /**
     * Open flags make the open and close calls idempotent: a second open is ignored, and so is a
     * close of a closed panel.
     */
    private boolean contactPanelOpen = false;

    private boolean videoListOpen = false;
    // Aspect ratio
    private static final int ASPECT_FIT = 0;
    private static final int ASPECT_STRETCH = 1;
    private static final int ASPECT_ZOOM = 2;
    /**
     * The same constants select the Media3 resize mode in applyMedia3AspectRatio and the VideoView
     * sizing in applyHardwareAspectRatio.
     */
    private int currentAspectRatioMode = ASPECT_ZOOM;

    // Video tracking
    private String currentVideoDescription = "";
    private String textcolor;

    /**
     * Runs the overlay's 8-second hide task. It is separate from the poll handler, so the hide and
     * the poll can each be cancelled without touching the other.
     */
    private final Handler approvedCommentHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Runs approvedCommentPollRunnable, immediately or after the retry delay.
     */
    private final Handler approvedCommentQueueHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Master switch of the comment queue. pollNextApprovedComment, its UI callback and the consume
     * step each check it and stop when it is false.
     */
    private boolean approvedCommentQueueRunning = false;
    /**
     * True from the moment a comment is chosen until its consume request finishes. Polls return
     * early while it is set, so one comment is on screen at a time.
     */
    private boolean approvedCommentDisplaying = false;
    /**
     * Id of the comment on screen. It is read when the fade-out ends, passed to the consume
     * request and reset to empty afterwards.
     */
    private String approvedCommentId = "";
    /**
     * One shared Runnable instance, so removeCallbacks can cancel whatever poll is pending before
     * a new one is posted.
     */
    private final Runnable approvedCommentPollRunnable = this::pollNextApprovedComment;

    // Comment state
    private boolean commentPanelOpen = false;

    /**
     * Latest hide task. It is kept so restart, stop and onDestroy can remove it from
     * approvedCommentHandler.
     */
    private Runnable approvedCommentHideRunnable;

    /**
     * Server id of the video on screen. Comments, the approved queue, the stale-reply check of
     * loadSelectedVideoFromPlay3y and the next-video refresh all read it.
     */
    private String currentVideoTid = "";

    /**
     * Title chosen from title, name or video_title of the current item; openCommentPanel falls
     * back to it when the playlist item has no title.
     */
    private String currentVideoTitle = "";
    /**
     * Shut down with shutdownNow in onDestroy, which interrupts the running task and drops tasks
     * that have not started yet.
     */
    private final ExecutorService networkExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * Comments posted from this device, keyed by the video tid they were sent for, kept for the
     * life of the activity. Each comment-list load for that tid shows them on top unless the
     * server already returns a comment with the same name and message.
     */
    private final Map<String, List<CommentModel>> pendingLocalCommentsByTid =
            new HashMap<>();

    /**
     * Delay between two connectivity checks made by internetRetryRunnable.
     */
    private static final long INTERNET_RETRY_DELAY_MS = 3000;
    private final Handler internetRetryHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a retry check is posted. scheduleInternetRetry returns early when it is set, so
     * at most one check is pending at a time.
     */
    private boolean internetRetryRunning = false;
    /**
     * Set by the error and end paths to ask for a playlist refresh once the network is back. When
     * it is false, the retry loop only hides the failure banner.
     */
    private boolean pendingPlay3yRefresh = false;
    /**
     * Set only by loadTVChannel's failure path; it makes the retry reload the whole channel
     * instead of asking for the video after pendingRefreshTid.
     */
    private boolean pendingChannelLoadRetry = false;
    /**
     * Arguments stored for the deferred refresh and read by the retry loop when the network
     * returns.
     */
    private String pendingRefreshTid = "";
    private String pendingRefreshChannel = "";

    /**
     * One connectivity check. If the activity is gone it stops. If offline, it shows the banner
     * and schedules the next check. If online, it clears the running flag, then either hides the
     * banner or replays the pending channel load or next-video refresh, and a refresh that throws
     * restores the pending state and schedules another check.
     */
    private final Runnable internetRetryRunnable = () -> {
        try {
            // A finishing or destroyed activity ends the loop without posting again.
            if (!isActivityAlive()) {
                internetRetryRunning = false;
                return;
            }

            final boolean internetAvailable;

            try {
                internetAvailable = isInternetAvailable();
            } catch (Throwable e) {
                Log.e("INTERNET_RETRY", "Connectivity check failed", e);
                scheduleInternetRetry();
                return;
            }

            // The running flag is cleared before scheduleInternetRetry, which would otherwise
            // return early and leave no check posted.
            if (!internetAvailable) {
                internetRetryRunning = false;
                safeShowInternetFailureMessage();
                scheduleInternetRetry();
                return;
            }

            // Cleared before the refresh so that a failure inside it can post a new check.
            internetRetryRunning = false;

            // With no refresh pending, being online is enough, and the banner is simply hidden.
            if (!pendingPlay3yRefresh) {
                safeHideInternetFailureMessage();
                return;
            }

            // Trimmed copies are taken because the refresh paths below may overwrite the pending
            // fields.
            final String refreshTid =
                    pendingRefreshTid == null ? "" : pendingRefreshTid.trim();

            final String refreshChannel =
                    pendingRefreshChannel == null ? "" : pendingRefreshChannel.trim();

            try {
                // The flag is cleared before the call; loadTVChannel sets it again if the reload
                // fails.
                if (pendingChannelLoadRetry) {
                    pendingChannelLoadRetry = false;

                    // Channel load path does not need a video TID.
                    loadTVChannel("", refreshChannel);
                } else {
                    // pendingPlay3yRefresh is still true here, so refreshPlay3yNow keeps the
                    // failure banner up until its reply clears the flag.
                    refreshPlay3yNow(refreshTid, refreshChannel);
                }

            } catch (Throwable e) {
                Log.e("INTERNET_RETRY", "Recovered connection but refresh failed", e);

                // Puts the trimmed arguments back so that the next check retries the same request.
                pendingRefreshTid = refreshTid;
                pendingRefreshChannel = refreshChannel;
                pendingPlay3yRefresh = true;

                safeShowInternetFailureMessage();
                scheduleInternetRetry();
            }

        } catch (Throwable e) {
            // Last-resort catch: the running flag is cleared so the scheduling call below can post
            // a new check.
            Log.e("INTERNET_RETRY", "Unexpected retry failure", e);

            internetRetryRunning = false;

            try {
                scheduleInternetRetry();
            } catch (Throwable ignored) {
            }
        }
    };


    /**
     * Hot-plug listener for external displays. Callbacks arrive on secondarySyncHandler and hop to
     * the UI thread; an added display may start a Presentation, and changes to a display are
     * ignored.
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
                    // Only the removal of the screen in use closes the Presentation; removing some
                    // other display leaves mirroring running.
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


    /**
     * Ticker height in dp, converted with the display density; for example, 40 dp at density 2.0
     * gives (int)(80 + 0.5) = 80 px.
     */
    private static final int BROADCAST_OVERLAY_HEIGHT = 40;


    /**
     * Builds the whole screen. It sets window flags, inflates the layout, creates Media3 and
     * second-display support, binds views and listeners, reads the intent extras, starts the
     * channel access check and the YouTube player, and finally plays any VIDEO_URL passed in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title feature and window flags are set before the content view is inflated, because
        // window features must be requested before that.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // From API 30 the window may lay out into display cutouts on every edge.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }

        super.onCreate(savedInstanceState);

        // Immersive sticky mode hides the status and navigation bars; bars swiped in by the user
        // hide again on their own.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_fullscreen_video);

        // Hardware volume keys adjust the media stream, even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        videoView = findViewById(R.id.fullscreenVideoView);
        youtubePlayerView = findViewById(R.id.fullscreenYoutubePlayer);
        // Must come after videoView is found: setupMedia3Player returns without building anything
        // while videoView is null, and it places the PlayerView at the VideoView's position.
        setupMedia3Player();
        // Registers the display listener and, if a presentation display is already attached, shows
        // the Presentation at once.
        setupSecondaryDisplaySupport();
        if (videoView != null) {
            // A VideoView error is treated as a connection problem: the current tid and channel
            // are saved for a refresh and the retry loop starts.
            videoView.setOnErrorListener((mp, what, extra) -> {

                try {

                    Log.e("VIDEO_ERROR",
                            "Video error: what=" + what
                                    + " extra=" + extra);

                    // Null ids become empty strings so that the retry loop can trim them safely.
                    pendingRefreshTid =
                            currentVideoTid == null ? "" : currentVideoTid.trim();

                    pendingRefreshChannel =
                            currentTvChannelId == null ? "" : currentTvChannelId.trim();

                    pendingPlay3yRefresh = true;

                    safeShowInternetFailureMessage();
                    scheduleInternetRetry();

                } catch (Throwable t) {
                    Log.e("VIDEO_ERROR",
                            "Video error handling failed",
                            t);
                }

                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not call its completion listener.
                return true;
            });
        }

        webView = findViewById(R.id.fullscreenWebView);
        // Installs the default WebView settings and clients; playWebViewUrl and playFacebookUrl
        // later replace the clients with their own.
        setupFullscreenWebView();
        loadingOverlay = findViewById(R.id.loadingOverlay);
        progressLoading = findViewById(R.id.progressLoading);

        txtChannel = findViewById(R.id.txtChannel);
        txtDescription = findViewById(R.id.txtDescription);
        txtTicker = findViewById(R.id.txtTicker);
        txtPromotionLabel = findViewById(R.id.txtPromotionLabel);
        scrollTickerContainer = findViewById(R.id.scrollTickerContainer);

        // Moves the ticker and promotion label into the window-level overlay; this needs
        // scrollTickerContainer and txtPromotionLabel, which are looked up just above.
        bringBroadcastOverlaysToFront();
        bringBroadcastOverlaysToFront();

        videoControls = findViewById(R.id.videoControls);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnBackward = findViewById(R.id.btnBackward);
        btnForward = findViewById(R.id.btnForward);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);
        webViewOverlay = findViewById(R.id.webViewOverlay);

        // INTERNET STATUS TEXT
        int statusId = getResources().getIdentifier(
                "txtInternetStatus",
                "id",
                getPackageName()
        );

        // getIdentifier returns 0 when the layout has no view with that name, and the banner is
        // then built in code below.
        if (statusId != 0) {
            internetStatusText = findViewById(statusId);
        }

        if (internetStatusText == null) {
            createInternetStatusOverlay();
        }

        btnContact = findViewById(R.id.btnContact);
        contactPanel = findViewById(R.id.contactPanel);
        btnCloseContact = findViewById(R.id.btnCloseContact);

        controlSlider = findViewById(R.id.controlSlider);
        btnControlSlider = findViewById(R.id.btnControlSlider);

        sliderTv = findViewById(R.id.sliderTv);
        sliderVideos = findViewById(R.id.sliderVideos);
        sliderComments = findViewById(R.id.sliderComments);
        sliderContact = findViewById(R.id.sliderContact);

        // Posted so that it runs after layout, when getWidth reports the measured width; the panel
        // then sits just past its own right edge.
        contactPanel.post(() ->
                contactPanel.setTranslationX(contactPanel.getWidth())
        );

        // The slider icons start hidden, and toggleControlSlider reveals them.
        sliderTv.setVisibility(View.GONE);
        sliderVideos.setVisibility(View.GONE);
        sliderComments.setVisibility(View.GONE);
        sliderContact.setVisibility(View.GONE);

        // Contact data is fetched again on each open, so it follows the channel that is current at
        // that moment.
        btnContact.setOnClickListener(v -> {
            loadContactData();
            openContactPanel();
        });

        btnCloseContact.setOnClickListener(v -> closeContactPanel());
        txtContactCompany = findViewById(R.id.txtContactCompany);
        txtContactPhone = findViewById(R.id.txtContactPhone);
        txtContactEmail = findViewById(R.id.txtContactEmail);
        txtContactWebsite = findViewById(R.id.txtContactWebsite);

        videoListPanel = findViewById(R.id.videoListPanel);
        btnVideoList = findViewById(R.id.btnVideoList);
        btnCloseVideoList = findViewById(R.id.btnCloseVideoList);
        edtVideoSearch = findViewById(R.id.edtVideoSearch);
        recyclerVideoList = findViewById(R.id.recyclerVideoList);

        btnComments = findViewById(R.id.btnComments);
        btnCloseComments = findViewById(R.id.btnCloseComments);
        btnSendComment = findViewById(R.id.btnSendComment);
        commentPanel = findViewById(R.id.commentPanel);
        recyclerComments = findViewById(R.id.recyclerComments);
        edtComment = findViewById(R.id.edtComment);
        txtCommentVideoTitle = findViewById(R.id.txtCommentVideoTitle);

        imgPmLogo = findViewById(R.id.imgPmLogo);
        recyclerComments.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));

        // The device id comes from the DEVICE_ID extra, else from Settings.Secure.ANDROID_ID, and
        // is trimmed. It ends as an empty string, not null, when both are missing.
        String incomingDeviceId = getIntent().getStringExtra("DEVICE_ID");
        deviceId = incomingDeviceId;

        if (deviceId == null || deviceId.trim().isEmpty()) {

            deviceId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        }

        if (deviceId == null) {
            deviceId = "";
        }

        deviceId = deviceId.trim();

        btnControlSlider.setOnClickListener(v -> toggleControlSlider());

        // Each icon calls performClick on the matching panel button, whose listener is set further
        // down in this method. performClick runs that listener even though those buttons are set
        // to GONE below.
        sliderTv.setOnClickListener(v -> btnFullscreenChannels.performClick());
        sliderVideos.setOnClickListener(v -> btnVideoList.performClick());
        sliderComments.setOnClickListener(v -> btnComments.performClick());
        sliderContact.setOnClickListener(v -> btnContact.performClick());

        String receivedChannelId = getIntent().getStringExtra("TV_CHANNEL_ID");

        // A missing or blank channel extra falls back to the id channel1.
        if (receivedChannelId == null || receivedChannelId.trim().isEmpty()) {
            receivedChannelId = "channel1";
        }

        String colorScroll = getIntent().getStringExtra("TV_CHANNEL_COLOR");
        String colorTicker = getIntent().getStringExtra("TV_CHANNEL_COLOR2");
        String colorText = getIntent().getStringExtra("TV_CHANNEL_TEXTCOLOR");

        if (receivedChannelId != null && !receivedChannelId.trim().isEmpty()) {

            currentTvChannelId = receivedChannelId.trim();

            Log.d("TV_CHANNEL",
                    "DEFAULT/INITIAL TV CHANNEL = " + currentTvChannelId);

            // APPLY COLORS
            if (colorScroll != null && !colorScroll.trim().isEmpty()) {
                // The colour extras are applied as follows: TV_CHANNEL_COLOR sets the promotion
                // label background, TV_CHANNEL_COLOR2 the ticker strip, and TV_CHANNEL_TEXTCOLOR
                // the text of both. Blank values leave the layout colours in place.
                txtPromotionLabel.setBackgroundColor(
                        android.graphics.Color.parseColor(colorScroll.trim())
                );
            }

            if (colorTicker != null && !colorTicker.trim().isEmpty()) {
                scrollTickerContainer.setBackgroundColor(
                        android.graphics.Color.parseColor(colorTicker.trim())
                );
            }

            if (colorText != null && !colorText.trim().isEmpty()) {
                txtPromotionLabel.setTextColor(
                        android.graphics.Color.parseColor(colorText.trim())
                );

                txtTicker.setTextColor(
                        android.graphics.Color.parseColor(colorText.trim())
                );
            }

            Log.d("CHANNEL_COLOR",
                    "MAINACTIVITY COLORS APPLIED: "
                            + "color=" + colorScroll
                            + " color2=" + colorTicker
                            + " textcolor=" + colorText);
            Log.d("TV_CHANNEL",
                    "RECEIVED CHANNEL ID = " + currentTvChannelId);

            // Starts the access check with no channel model. If access is allowed, this loads the
            // logo, ticker and playlist for currentTvChannelId; if not, it opens the payment
            // screen.
            checkChannelAccess(currentTvChannelId, null);

        } else {

            currentTvChannelId = "";

            Log.e("TV_CHANNEL",
                    "NO TV CHANNEL ID RECEIVED");
        }

        Log.d("FULLSCREEN",
                "DEVICE ID = " + deviceId);

        // The transport controls start hidden; tapping the promotion label or the Media3 view
        // toggles them.
        videoControls.setVisibility(View.GONE);
        controlsVisible = false;

        recyclerVideoList.setLayoutManager(
                new LinearLayoutManager(this)
        );

        // Each keystroke rebuilds the video list adapter from the trimmed search text.
        edtVideoSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {

                // A null sequence is treated as an empty query, which shows the whole playlist.
                String query =
                        s == null ? "" : s.toString().trim();

                filterVideoList(query);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Opens the comment panel, which first refreshes the title and tid from the current
        // playlist item.
        btnComments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openCommentPanel();
            }
        });

        btnCloseComments.setOnClickListener(v -> closeCommentPanel());

        String imageFromMain =
                getIntent().getStringExtra("TV_CHANNEL_IMAGE");

        Log.d("CHANNEL_LOGO",
                "IMAGE RECEIVED FROM MAIN = "
                        + imageFromMain);

        // The logo extra may be an absolute URL or a bare path; buildChannelImageUrl prefixes a
        // path with the portal host.
        if (imageFromMain != null
                && !imageFromMain.trim().isEmpty()) {

            String fullImageUrl =
                    buildChannelImageUrl(
                            imageFromMain
                    );

            Log.d("CHANNEL_LOGO",
                    "FULL IMAGE URL = "
                            + fullImageUrl);

            loadChannelLogoWithGlide(
                    fullImageUrl
            );
        }

        btnFullscreenChannels = findViewById(R.id.btnFullscreenChannels);
        btnCloseFullscreenChannels = findViewById(R.id.btnCloseFullscreenChannels);
        btnOtherChannel = findViewById(R.id.btnOtherChannel);
        fullscreenChannelPanel = findViewById(R.id.fullscreenChannelPanel);
        recyclerFullscreenChannels = findViewById(R.id.recyclerFullscreenChannels);
        recyclerFullscreenChannels.setLayoutManager(new LinearLayoutManager(this));

        // Starts off screen by one screen width; openFullscreenChannelPanel sets it to the panel
        // width before sliding the panel in.
        fullscreenChannelPanel.setTranslationX(
                getResources().getDisplayMetrics().widthPixels
        );

        btnFullscreenChannels.setOnClickListener(v -> openFullscreenChannelPanel());

        btnCloseFullscreenChannels.setOnClickListener(v -> closeFullscreenChannelPanel());
        if (btnOtherChannel != null) {
            // Closes the channel panel and opens the other-channel screen, passing only the device
            // id.
            btnOtherChannel.setOnClickListener(v -> {
                closeFullscreenChannelPanel();

                Intent intent = new Intent(
                        FullscreenVideoActivity.this,
                        otherchannel.class
                );

                intent.putExtra("DEVICE_ID", deviceId);

                startActivity(intent);
            });
        }

        // Empty text or an unknown video id stops here with a toast; otherwise the tid current at
        // the moment of the tap is sent with the text.
        btnSendComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String comment =
                        edtComment.getText().toString().trim();

                if (comment.isEmpty()) {

                    Toast.makeText(
                            FullscreenVideoActivity.this,
                            "Enter a comment",
                            Toast.LENGTH_SHORT
                    ).show();

                    return;
                }

                if (currentVideoTid == null
                        || currentVideoTid.trim().isEmpty()) {

                    Toast.makeText(
                            FullscreenVideoActivity.this,
                            "Video ID not available",
                            Toast.LENGTH_SHORT
                    ).show();

                    return;
                }

                postComment(
                        currentVideoTid,
                        comment
                );
            }
        });

        btnComments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openCommentPanel();
            }
        });

        // The list is fetched again on each open, so it reflects the server's current list for
        // this channel.
        btnVideoList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openVideoList();
                loadVideoList(currentTvChannelId);
            }
        });

        btnCloseVideoList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                closeVideoList();
            }
        });

        // Tapping the promotion label toggles the transport controls with a 300 ms fade.
        txtPromotionLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (controlsVisible) {

                    hideVideoControls();

                } else {

                    showVideoControls();
                }
            }
        });

        btnPlayPause.setOnClickListener(v -> {

            // Play/pause and seeking act on the Media3 player while it plays a direct video. On the
            // YouTube and web surfaces these buttons do nothing.
            if (PLAYBACK_DIRECT.equals(activePlaybackMode) && exoPlayer != null) {

                if (exoPlayer.isPlaying()) {

                    exoPlayer.pause();

                    btnPlayPause.setImageResource(
                            R.drawable.ic_play
                    );

                } else {

                    exoPlayer.play();

                    btnPlayPause.setImageResource(
                            R.drawable.ic_pause
                    );
                }
            }
        });

        // Seeks back 10 000 ms, clamped at 0; from 4 000 ms it goes to 0, not to -6 000.
        btnBackward.setOnClickListener(v -> {

            if (PLAYBACK_DIRECT.equals(activePlaybackMode) && exoPlayer != null) {

                long newPosition =
                        exoPlayer.getCurrentPosition() - 10000;

                if (newPosition < 0) {
                    newPosition = 0;
                }

                exoPlayer.seekTo(newPosition);
            }
        });

        btnForward.setOnClickListener(v -> {

            if (PLAYBACK_DIRECT.equals(activePlaybackMode) && exoPlayer != null) {

                // Skips 10 000 ms and clamps at the reported duration, once it is known. For
                // example, with a duration of 60 000 and a position of 55 000, the result 65 000
                // becomes 60 000.
                long newPosition =
                        exoPlayer.getCurrentPosition() + 10000;

                if (exoPlayer.getDuration() != C.TIME_UNSET
                        && newPosition > exoPlayer.getDuration()) {
                    newPosition = exoPlayer.getDuration();
                }

                exoPlayer.seekTo(newPosition);
            }
        });

        // Moves one step in playlistItems and plays that item. At the first item Previous does
        // nothing, and at the last item Next does nothing.
        btnPrevious.setOnClickListener(v -> {

            if (currentIndex > 0) {

                currentIndex--;
                playVideoAtCurrentIndex();
            }
        });

        btnNext.setOnClickListener(v -> {

            if (currentIndex < playlistItems.size() - 1) {

                currentIndex++;
                playVideoAtCurrentIndex();
            }
        });
        // The four panel buttons stay hidden; the slider icons trigger them instead.
        btnFullscreenChannels.setVisibility(View.GONE);
        btnVideoList.setVisibility(View.GONE);
        btnComments.setVisibility(View.GONE);
        btnContact.setVisibility(View.GONE);


        // Extras for the first video, which is played at the end of this method.
        String videoUrl =
                getIntent().getStringExtra("VIDEO_URL");

        String channelName =
                getIntent().getStringExtra("CHANNEL_NAME");

        String description =
                getIntent().getStringExtra("DESCRIPTION");

        txtChannel.setText(
                channelName != null
                        ? channelName
                        : ""
        );

        txtDescription.setText(
                description != null
                        ? description
                        : ""
        );

        // The loader stays up until a surface reports playback or a page finishes loading.
        loadingOverlay.setVisibility(View.VISIBLE);

        // currentVideoTid is still empty at this point, so this call returns at once. The queue
        // actually starts later, through restartApprovedCommentQueue, once a video becomes
        // current.
        startApprovedCommentQueue();

        // Manual initialisation lets the player options below be passed to initialize.
        youtubePlayerView.setEnableAutomaticInitialization(false);
        // If the player view's first child is a WebView, JavaScript is enabled and the package
        // name is appended to its user agent.
        if (youtubePlayerView.getChildAt(0) instanceof WebView) {

            WebView youtubeWebView =
                    (WebView) youtubePlayerView.getChildAt(0);

            youtubeWebView.getSettings()
                    .setJavaScriptEnabled(true);

            android.webkit.WebSettings settings =
                    youtubeWebView.getSettings();

            settings.setUserAgentString(
                    settings.getUserAgentString()
                            + " MobileNativeClient/"
                            + getPackageName()
            );
        }


        // controls(1) shows the embedded YouTube controls; the origin is passed to the IFrame
        // player.
        IFramePlayerOptions options =
                new IFramePlayerOptions.Builder()
                        .controls(1)
                        .origin("https://youtube.com")
                        .build();

        // onReady stores the player and plays either the intent's YouTube URL or a queued id.
        // State changes drive the loader and auto-advance, and errors start the retry loop.
        youtubePlayerView.initialize(
                new AbstractYouTubePlayerListener() {

                    @Override
                    public void onReady(YouTubePlayer youTubePlayer) {

                        globalYouTubePlayer =
                                youTubePlayer;

                        // From here on, playYoutubeVideoUrl and playFreshVideoDirectly load
                        // directly instead of queueing the id in pendingVideoId.
                        isYoutubeReady = true;

                        String initialUrl =
                                getIntent().getStringExtra("VIDEO_URL");

                        // The intent URL wins: when it is a YouTube link it is loaded and the
                        // method returns, leaving any pendingVideoId queued.
                        if (initialUrl != null
                                && isYoutubeUrl(initialUrl)) {

                            String videoId =
                                    extractYoutubeId(initialUrl);

                            // Position counters are reset so that values from before this load do
                            // not carry over.
                            youtubeEndingTriggered = false;
                            youtubeDuration = 0f;
                            youtubeCurrentSecond = 0f;

                            loadingOverlay.setVisibility(View.GONE);

                            switchPlaybackSurface(PLAYBACK_YOUTUBE);

                            youtubePlayerView.setVisibility(View.VISIBLE);
                            bringBroadcastOverlaysToFront();

                            youTubePlayer.loadVideo(
                                    videoId,
                                    0
                            );

                            return;
                        }

                        // A request made before the player was ready is played now, and the field
                        // is cleared so the id is not loaded twice.
                        if (!pendingVideoId.isEmpty()) {

                            String videoIdToLoad = pendingVideoId;
                            pendingVideoId = "";

                            youTubePlayer.loadVideo(
                                    videoIdToLoad,
                                    0
                            );
                        }
                    }

                    @Override
                    public void onVideoDuration(
                            YouTubePlayer youTubePlayer,
                            float duration
                    ) {

                        // Stored only; nothing else in this listener reads the duration.
                        youtubeDuration = duration;
                    }

                    @Override
                    public void onCurrentSecond(
                            YouTubePlayer youTubePlayer,
                            float second
                    ) {

                        youtubeCurrentSecond = second;
                    }

                    @Override
                    public void onStateChange(
                            YouTubePlayer youTubePlayer,
                            PlayerConstants.PlayerState state
                    ) {

                        Log.d(
                                "YOUTUBE_STATE",
                                "STATE = " + state
                        );

                        // PLAYING clears the failure banner, the loading flag and the loader, and
                        // re-raises the broadcast overlays.
                        if (state == PlayerConstants.PlayerState.PLAYING) {

                            hideInternetFailureMessage();
                            isLoadingNextVideo = false;
                            loadingOverlay.setVisibility(View.GONE);
                            bringBroadcastOverlaysToFront();
                        }

                        // On ENDED the channel list is fetched again and whatever item the server
                        // returns first is played.
                        if (state == PlayerConstants.PlayerState.ENDED) {

                            Log.d(
                                    "YOUTUBE_STATE",
                                    "VIDEO ENDED - REFRESHING PLAY3Y"
                            );

                            // Offline only adds the banner. The reload still runs, and its failure
                            // path starts the retry loop.
                            if (!isInternetAvailable()) {
                                showInternetFailureMessage();
                            }

                            Log.d(
                                    "AUTO_NEXT",
                                    "YOUTUBE ENDED -> loadTVChannel()"
                            );

                            // An empty tid is passed; loadTVChannel sends an empty tid whatever
                            // the first argument is.
                            loadTVChannel(
                                    "",
                                    currentTvChannelId
                            );
                        }

                        if (state == PlayerConstants.PlayerState.VIDEO_CUED) {

                            Log.d(
                                    "YOUTUBE_STATE",
                                    "VIDEO CUED"
                            );
                        }
                    }

                    @Override
                    public void onError(
                            YouTubePlayer youTubePlayer,
                            PlayerConstants.PlayerError error
                    ) {

                        // A YouTube player error follows the same recovery as a VideoView error:
                        // the refresh targets are stored and the retry loop runs.
                        try {

                            Log.e(
                                    "YOUTUBE_STATE",
                                    "YOUTUBE ERROR = " + error
                            );

                            // Null ids become empty strings so that the retry loop can trim them
                            // safely.
                            pendingRefreshTid =
                                    currentVideoTid == null
                                            ? ""
                                            : currentVideoTid.trim();

                            pendingRefreshChannel =
                                    currentTvChannelId == null
                                            ? ""
                                            : currentTvChannelId.trim();

                            pendingPlay3yRefresh = true;

                            safeShowInternetFailureMessage();
                            scheduleInternetRetry();

                        } catch (Throwable t) {
                            Log.e(
                                    "YOUTUBE_STATE",
                                    "YouTube error handling failed",
                                    t
                            );
                        }
                    }

                },
                options
        );

        // Registered as a lifecycle observer, so the player view receives the activity's lifecycle
        // events.
        getLifecycle().addObserver(youtubePlayerView);

        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }

        // The first video is wrapped in a JSONObject with the keys a playlist item uses, so it
        // goes through the same dispatch as server items.
        if (videoUrl != null
                && !videoUrl.trim().isEmpty()) {

            JSONObject initialVideo = new JSONObject();

            try {

                initialVideo.put(
                        "video_url",
                        videoUrl
                );

                initialVideo.put(
                        "channel_name",
                        channelName != null ? channelName : ""
                );

                initialVideo.put(
                        "description",
                        description != null ? description : ""
                );

                // For a YouTube URL this dispatch runs now, and onReady also loads the intent URL
                // once the player is ready.
                playSelectedServerVideo(
                        initialVideo
                );

            } catch (JSONException e) {

                Log.e(
                        "INITIAL_VIDEO",
                        "Unable to create initial video",
                        e
                );
            }
        }
    }


    /**
     * Substring test. Any URL that contains a YouTube host or an /embed/ path counts, so an
     * /embed/ link on another host is also treated as YouTube.
     */
    private boolean isYoutubeUrl(String url) {
        return url != null &&
                (url.contains("youtube.com") ||
                        url.contains("youtu.be") ||
                        url.contains("/embed/"));
    }


    /**
     * Handles three URL shapes and returns an empty string for anything else, which the callers
     * treat as invalid. For example, a watch?v=xyz&list=1 link gives xyz, and a youtu.be link
     * ending in /abc123?t=5 gives abc123.
     */
    private String extractYoutubeId(String url) {
        if (url == null) return "";

        // Takes the text after the first v= and cuts it at the first &.
        if (url.contains("watch?v=")) {
            String id = url.substring(url.indexOf("v=") + 2);
            int ampIndex = id.indexOf("&");

            if (ampIndex != -1) {
                id = id.substring(0, ampIndex);
            }

            return id;
        }

        // For short links and embed links, takes the text after the last slash and cuts it at the
        // first ?.
        if (url.contains("youtu.be/")) {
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

        // No known shape: the empty result makes callers show Invalid YouTube URL or skip the
        // load.
        return "";
    }

    /**
     * Sets currentVideoTid and the comment header from trimmed values, with null becoming empty.
     * It leaves currentVideoTitle unchanged.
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

        currentVideoTid = cleanTid;

        if (txtCommentVideoTitle != null) {
            txtCommentVideoTitle.setText(cleanTitle);
        }
    }


    /**
     * Re-derives the tid and title from playlistItems[currentIndex], preferring title over name
     * and tid over id. An item without an id keeps the existing currentVideoTid, and the header is
     * updated even when the title is empty.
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

                // Falls back to name when title is empty.
                if (videoTitle.isEmpty()) {
                    videoTitle = currentVideo.optString("name", "");
                }

                videoTid = currentVideo.optString("tid", "");

                if (videoTid.isEmpty()) {
                    videoTid = currentVideo.optString("id", "");
                }
            }

            // Keeps the previous tid, for example for the intent's first video, which is not in
            // playlistItems.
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
            Log.e("COMMENTS", "Failed to synchronize current video", t);
        }
    }


    /**
     * Posts a comment as a form body on the executor. The tid argument is the one captured when
     * Send was tapped, while the reload after success uses currentVideoTid as it stands after the
     * sync below.
     */
    private void postComment(
            String videoTid,
            String comment
    ) {

        // Resyncs currentVideoTid from the playlist; the request itself still uses the videoTid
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
        deviceId = deviceName;

        Log.d("COMMENT_POST", "Device ID = " + deviceName);

        // Runs off the UI thread; every view update below goes back through runOnUiThread.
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

                // Form body with tid, name and message, each URL-encoded as UTF-8. For example, a
                // message a&b is sent as a%26b so that it cannot split the form.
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

                // getResponseCode sends the request and blocks until the status line arrives or
                // the 15-second timeout fails.
                int responseCode = conn.getResponseCode();

                InputStream inputStream;

                // A 2xx status reads the input stream; other codes read the error stream, which
                // can be null, and the response text then stays empty.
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

                runOnUiThread(() -> {

                    // On success the input is cleared, the comment appears at once as a local
                    // entry, and the list is reloaded. The local entry is also stored in
                    // pendingLocalCommentsByTid so that the reload keeps it.
                    if (responseCode >= 200 && responseCode < 300) {

                        edtComment.setText("");

                        // Shown before the reload, so the user sees the comment even before the
                        // server returns it as approved.
                        addCommentImmediately(videoTid, deviceName, comment);

                        Toast.makeText(
                                this,
                                "Comment posted",
                                Toast.LENGTH_SHORT
                        ).show();

                        // Reloads the tid that is current now, which can differ from the tid the
                        // comment was posted to.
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
     * Slides the contact panel to its resting position over 300 ms.
     */
    private void openContactPanel() {

        if (contactPanelOpen) return;

        contactPanelOpen = true;

        contactPanel.animate()
                .translationX(0)
                .setDuration(300)
                .start();
    }


    /**
     * Slides the panel out by its own current width, so it ends just past its right edge.
     */
    private void closeContactPanel() {

        if (!contactPanelOpen) return;

        contactPanelOpen = false;

        contactPanel.animate()
                .translationX(contactPanel.getWidth())
                .setDuration(300)
                .start();
    }


    /**
     * Reads a CommentModel property by reflection. For username it tries getUsername, getUserName
     * and getName; for message it tries getMessage, getComment and getText. The first getter that
     * exists and returns a non-null value wins; otherwise, or for any other field name, the
     * fallback is returned.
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

            // The primary getter is tried first; a missing method or a null value falls through to
            // the alternates.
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

            // Alternates are tried in array order and stop at the first non-null value.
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
     * The local copy has an empty id and the date "Just now". It is remembered under the tid it
     * was posted to, only when that tid is known.
     */
    private void addCommentImmediately(
            String videoTid,
            String commentName,
            String commentText
    ) {
        // The local copy gets an empty id, and the date text is fixed.
        try {
            CommentModel newComment = new CommentModel(
                    "",
                    commentName,
                    commentText,
                    "Just now"
            );

            String uploadedVideoTid =
                    videoTid == null
                            ? ""
                            : videoTid.trim();

            // A blank tid means the comment is shown now but not remembered for later reloads.
            if (!uploadedVideoTid.isEmpty()) {
                List<CommentModel> pendingComments =
                        pendingLocalCommentsByTid.get(uploadedVideoTid);

                if (pendingComments == null) {
                    pendingComments = new ArrayList<>();
                    pendingLocalCommentsByTid.put(uploadedVideoTid, pendingComments);
                }

                pendingComments.add(newComment);
            }

            // The adapter is created here if comments were never loaded; it wraps commentList.
            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter(this, commentList);
                recyclerComments.setAdapter(commentAdapter);
            }

            commentAdapter.addComment(newComment);

            // Scrolls to position 0, the top of the list.
            recyclerComments.setVisibility(RecyclerView.VISIBLE);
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

        // Returns an empty string for a null comment or a field number other than 1 or 2.
        if (comment == null) return "";

        // For field 1, the first getter that exists wins even when it returns null, which yields
        // an empty string; getName is tried only when getUsername is missing or throws.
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
     * Fetches the playlist for the intent's VIDEO_ID and the current channel, replaces
     * playlistItems, rebuilds the list adapter and plays index 0. The input stream is read
     * directly, so a non-2xx reply throws and lands in the catch.
     */
    private void loadPlaylistFromServer() {
        networkExecutor.execute(() -> {

            try {

                // A missing VIDEO_ID becomes an empty tid, so the server is asked for the
                // channel's list without a starting video.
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

                android.util.Log.d("VIDEO_LIST", "HTTP: " + conn.getResponseCode());

                StringBuilder response = new StringBuilder();

                // try-with-resources closes the reader, and finally disconnects even when reading
                // fails.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream())
                )) {

                    String line;

                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                } finally {
                    conn.disconnect();
                }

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

                // Playlist replacement and playback happen on the UI thread, because playlistItems
                // is also read there.
                runOnUiThread(() -> {

                    playlistItems.clear();
                    playlistItems.addAll(loadedItems);

                    setupVideoList();

                    // Starts from the first item of the new list.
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
     * Starts polling only when a tid is known and the activity is alive. Removing the runnable
     * before posting keeps a single poll chain.
     */
    private void startApprovedCommentQueue() {
        String tid =
                currentVideoTid == null
                        ? ""
                        : currentVideoTid.trim();

        if (tid.isEmpty()) {
            return;
        }

        // A finishing or destroyed activity does not start the queue.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        approvedCommentQueueRunning = true;

        // Cancels a pending delayed poll, so a restart does not leave two chains.
        approvedCommentQueueHandler.removeCallbacks(
                approvedCommentPollRunnable
        );

        approvedCommentQueueHandler.post(
                approvedCommentPollRunnable
        );
    }


    /**
     * Resets the queue state, cancels the pending poll and the pending hide, hides the overlay and
     * starts again. It is called whenever the current video changes. A poll already in flight for
     * the old tid is dropped by its tid check on the UI thread.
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

        // Hides the overlay at once, without a fade, so the previous video's comment does not
        // linger.
        hideApprovedCommentOverlay();
        startApprovedCommentQueue();
    }


    /**
     * Same reset as restartApprovedCommentQueue without starting again; onDestroy calls it.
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
        // Stopped queue: the chain ends here.
        if (!approvedCommentQueueRunning) {
            return;
        }

        // A comment is on screen; the consume step posts the next poll when it finishes.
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

        // No tid yet: the chain stays alive by trying again after 3 seconds.
        if (tid.isEmpty()) {
            approvedCommentQueueHandler.postDelayed(
                    approvedCommentPollRunnable,
                    APPROVED_COMMENT_RETRY_MS
            );
            return;
        }

        // The tid is captured here, so the UI callback can tell whether the video changed while
        // the request ran.
        networkExecutor.execute(() -> {
            HttpURLConnection conn = null;

            try {
                String encodedTid =
                        URLEncoder.encode(tid, "UTF-8");

                // The queue parameter carries the current time in milliseconds, so each URL
                // differs; together with setUseCaches(false) and no-cache, no stored answer is
                // reused.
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

                // A non-2xx status is turned into an exception, so the catch schedules the next
                // poll.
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

                // The reply may be a bare array or an object with success and comments. success
                // defaults to true when absent, a false value throws with the server's message,
                // and a missing comments array counts as empty.
                if (json.startsWith("[")) {
                    comments =
                            new JSONArray(json);

                } else {
                    JSONObject root =
                            new JSONObject(json);

                    // Only an explicit success false is an error.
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

                // Picks the first comment, in server order, that has approved equal to 1, a
                // non-empty id and a non-empty message, taken from message or else comment.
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

                    // An id is required, because the consume request identifies the comment by it.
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

                // The gates are checked again on the UI thread, because the queue may have been
                // stopped or restarted while the request ran.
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

                    // Nothing to show: poll again after 3 seconds.
                    if (finalApprovedComment == null) {
                        approvedCommentQueueHandler.postDelayed(
                                approvedCommentPollRunnable,
                                APPROVED_COMMENT_RETRY_MS
                        );
                        return;
                    }

                    String currentTid =
                            currentVideoTid == null
                                    ? ""
                                    : currentVideoTid.trim();

                    // A reply for a tid that is no longer current is dropped without scheduling
                    // another poll; the restart that changed the tid has already started a new
                    // chain.
                    if (!tid.equals(currentTid)) {
                        return;
                    }

                    String id =
                            finalApprovedComment.optString(
                                    "id",
                                    ""
                            ).trim();

                    // Fallback chain for the name: name, then username, then Anonymous.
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

                    // Marks the queue busy before the comment is shown, so polls posted meanwhile
                    // return early.
                    approvedCommentDisplaying =
                            true;

                    approvedCommentId =
                            id;

                    showApprovedCommentFor8Seconds(
                            approvedComment
                    );
                });

            } catch (Exception e) {
                // Any failure, including a non-2xx status or bad JSON, ends up here.
                Log.e(
                        "APPROVED_COMMENT_QUEUE",
                        "Unable to poll approved comments",
                        e
                );

                // The next poll is posted even if the queue was stopped meanwhile;
                // pollNextApprovedComment then returns at once.
                approvedCommentQueueHandler.postDelayed(
                        approvedCommentPollRunnable,
                        APPROVED_COMMENT_RETRY_MS
                );

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }


    /**
     * Cancels a running fade and resets alpha, so the next comment starts fully opaque.
     */
    private void hideApprovedCommentOverlay() {
        runOnUiThread(() -> {
            if (approvedCommentOverlay != null) {
                approvedCommentOverlay.animate().cancel();
                approvedCommentOverlay.setVisibility(View.GONE);
                approvedCommentOverlay.setAlpha(1f);
            }
        });
    }


    /**
     * Shows one approved comment, then after APPROVED_COMMENT_DISPLAY_MS fades it out over 300 ms
     * and asks the server to consume it, which leads to the next poll. A null comment just
     * releases the busy flag.
     */
    private void showApprovedCommentFor8Seconds(CommentModel comment) {
        if (comment == null) {
            approvedCommentDisplaying = false;
            return;
        }

        // Only one hide task may be pending; an older one is removed before the new one is posted.
        if (approvedCommentHideRunnable != null) {
            approvedCommentHandler.removeCallbacks(approvedCommentHideRunnable);
        }

        runOnUiThread(() -> {
            try {
                // The overlay is built on first use and reused afterwards.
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
                    approvedCommentOverlay.setPadding(28, 18, 28, 18);
                    approvedCommentOverlay.setBackgroundColor(Color.argb(220, 0, 0, 0));

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    // Anchored at the bottom centre of the content frame, 110 px above the edge,
                    // with 30 px side margins in raw pixels.
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    params.leftMargin = 30;
                    params.rightMargin = 30;
                    params.bottomMargin = 110;

                    root.addView(approvedCommentOverlay, params);
                }

                String name = getCommentStringValue(comment, "username", "");
                String message = getCommentStringValue(comment, "message", "");

                String text;
                if (!name.isEmpty()) {
                    text = name + ": " + message;
                } else {
                    text = message;
                }

                approvedCommentOverlay.setText(text);
                approvedCommentOverlay.setVisibility(View.VISIBLE);
                approvedCommentOverlay.setAlpha(1f);
                approvedCommentOverlay.bringToFront();

                // The hide task fades the overlay, hides it and resets alpha, then hands the id to
                // the consume step.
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
                                // approvedCommentId is read when the fade ends, not when the
                                // comment was shown; a restart in between empties it, which makes
                                // the consume step skip the request.
                                consumeApprovedCommentAndContinue(approvedCommentId);
                            })
                            .start();
                };

                approvedCommentHandler.postDelayed(approvedCommentHideRunnable, APPROVED_COMMENT_DISPLAY_MS);

            } catch (Exception e) {
                // A display error releases the busy flag and polls again at once.
                approvedCommentDisplaying = false;
                Log.e("APPROVED_COMMENT_QUEUE", "Failed to display comment", e);
                approvedCommentQueueHandler.post(approvedCommentPollRunnable);
            }
        });
    }


    /**
     * Tells the server that the comment has been shown. Whatever the result, the finally block
     * clears the busy flag and polls again if the queue is still running, so a failing consume
     * does not stall the queue. An empty id skips the request and polls immediately.
     */
    private void consumeApprovedCommentAndContinue(String commentId) {
        if (commentId == null || commentId.trim().isEmpty()) {
            approvedCommentDisplaying = false;
            approvedCommentQueueHandler.post(approvedCommentPollRunnable);
            return;
        }

        String safeId = commentId.trim();

        // The request runs on the executor, behind any other queued network work.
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

                if (code < 200 || code >= 300) {
                    throw new Exception("HTTP " + code);
                }

            } catch (Exception e) {
                Log.e("APPROVED_COMMENT_QUEUE", "Unable to set approved=2", e);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }

                // The state is reset on the UI thread, where every other reader of these fields
                // runs.
                runOnUiThread(() -> {
                    approvedCommentDisplaying = false;
                    approvedCommentId = "";

                    if (approvedCommentQueueRunning && !isFinishing() && !isDestroyed()) {
                        approvedCommentQueueHandler.post(approvedCommentPollRunnable);
                    }
                });
            }
        });
    }


    /**
     * Refreshes the tid and title from the current playlist item before checking the open flag, so
     * even a tap on an open panel updates the header. The panel then opens only if a tid is known,
     * and it loads that tid's comments.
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

            // Title fallback order is title, name, video_title; tid fallback order is tid, then
            // id. Empty values keep the earlier ones.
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

            // Writes currentVideoTid and the header title.
            prepareCommentDataForCurrentVideo(title, tid);

        } catch (Throwable t) {
            Log.e("COMMENTS", "Unable to refresh current video data", t);
        }

        // Already open: the header was refreshed, but the comments are not reloaded.
        if (commentPanelOpen) {
            return;
        }

        String activeTid = currentVideoTid == null ? "" : currentVideoTid.trim();

        // Without a tid there is nothing to load, so the panel stays closed.
        if (activeTid.isEmpty()) {
            Toast.makeText(this, "Video ID not available", Toast.LENGTH_SHORT).show();
            Log.e("COMMENTS", "Cannot open comments: currentVideoTid is EMPTY");
            return;
        }

        Log.d("COMMENTS", "Opening comments for TID = " + currentVideoTid);

        commentPanelOpen = true;

        // Slides the panel to its resting position over 300 ms.
        commentPanel.animate()
                .translationX(0)
                .setDuration(300)
                .start();

        loadComments(currentVideoTid);
    }


    private void closeCommentPanel() {
        if (!commentPanelOpen) return;

        commentPanelOpen = false;

        commentPanel.animate()
                .translationX(commentPanel.getWidth())
                .setDuration(300)
                .start();
    }


    /**
     * Fetches the comment list for a tid and hands it to setupCommentsAdapter on the UI thread. A
     * blank tid stops with a toast, and any failure shows a toast with the exception message.
     */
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

                // The error stream is read for non-2xx replies so that the body can go into the
                // exception text.
                InputStream inputStream = code >= 200 && code < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                if (inputStream == null) {
                    throw new Exception("Server returned empty response");
                }

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                String rawServerResponse = response.toString().trim();
                Log.d("COMMENTS", "RAW SERVER RESPONSE = " + rawServerResponse);

                // The status is checked after reading, so the server's error text ends up in the
                // toast.
                if (code < 200 || code >= 300) {
                    throw new Exception("HTTP " + code + ": " + rawServerResponse);
                }

                if (rawServerResponse.isEmpty()) {
                    throw new Exception("Server returned empty JSON");
                }

                JSONArray commentsArray;

                // Accepts a bare array or an object with success and comments, as the
                // approved-comment poll does.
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

                // The array is handed to the UI thread, where commentList and the adapter are
                // changed.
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
     * Rebuilds commentList from the reply. Only items with approved, or else status, equal to 1
     * and with a non-empty id and message are kept, in server order. Local comments for
     * currentVideoTid are then placed in front unless a kept item has the same name and message.
     */
    private void setupCommentsAdapter(JSONArray commentsArray) {
        try {
            Log.d("COMMENTS", "========================================");
            Log.d("COMMENTS", "SETTING UP APPROVED COMMENT RECYCLER");

            // Cleared first, so a null array leaves an empty list and a hidden RecyclerView.
            commentList.clear();
            latestApprovedComment = null;

            // A null array empties the adapter and hides the list.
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

                // approved wins over status; an item with neither counts as 0 and is skipped.
                int approved = item.optInt("approved", item.optInt("status", 0));

                if (approved != 1) {
                    continue;
                }

                String id = item.optString("id", "").trim();
                String username = item.optString("name", item.optString("username", "Anonymous"));
                String message = item.optString("message", item.optString("comment", ""));
                String date = item.optString("created_at", item.optString("date", ""));

                // Items with an empty id or a blank message are dropped.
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

                // Records the first kept item.
                if (latestApprovedComment == null) {
                    latestApprovedComment = comment;
                }

                Log.d("COMMENTS", "APPROVED COMMENT id=" + id + " message=" + message);
            }

            // Locally posted comments not yet returned by the server are shown on top
            String safeTid = currentVideoTid == null ? "" : currentVideoTid.trim();
            // Looked up by currentVideoTid at display time, not by the tid the request was made
            // for.
            List<CommentModel> pendingLocalComments = pendingLocalCommentsByTid.get(safeTid);

            if (pendingLocalComments != null && !pendingLocalComments.isEmpty()) {
                // Each local comment is inserted at index 0, so with local A posted before local
                // B, B ends up first.
                for (CommentModel local : pendingLocalComments) {
                    boolean duplicate = false;

                    for (CommentModel c : commentList) {
                        // A local comment is a duplicate when a kept comment has an equal name and
                        // an equal message, compared as strings through safeCommentValue.
                        if (safeCommentValue(c, 1).equals(safeCommentValue(local, 1))
                                && safeCommentValue(c, 2).equals(safeCommentValue(local, 2))) {
                            duplicate = true;
                            break;
                        }
                    }

                    if (!duplicate) {
                        commentList.add(0, local);
                    }
                }
            }

            Log.d("COMMENTS", "APPROVED + LOCAL COMMENT COUNT = " + commentList.size());

            // The adapter is created on first use; later calls update the existing one.
            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter(this, commentList);
                recyclerComments.setAdapter(commentAdapter);
            } else {
                commentAdapter.updateComments(commentList);
            }

            // An empty result hides the list instead of showing an empty panel.
            if (commentList.isEmpty()) {
                recyclerComments.setVisibility(View.GONE);
            } else {
                recyclerComments.setVisibility(View.VISIBLE);
                recyclerComments.scrollToPosition(0);
            }

        } catch (JSONException e) {
            Log.e("COMMENTS", "JSON ERROR WHILE DISPLAYING APPROVED COMMENTS", e);
        }
    }


    /**
     * Fetches the channel's video list for the panel. The reply must have success true and a
     * videos array; it replaces playlistItems, clears the search box and rebuilds the adapter.
     * currentIndex and playback are left as they are, so the index now points into the new list.
     */
    private void loadVideoList(String tvChannelId) {
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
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

                // This endpoint must return an object; a bare array fails to parse and lands in
                // the catch.
                JSONObject root = new JSONObject(rawResponse);

                boolean success = root.optBoolean("success", false);

                if (!success) {
                    throw new Exception(root.optString("error", "play5.php failed"));
                }

                // The echoed channel id is only logged and not compared with the one sent.
                String channelReturned = root.optString("tvchannel", "");

                Log.d("TV_CHANNEL", "CHANNEL SENT = " + channelId);
                Log.d("TV_CHANNEL", "CHANNEL RETURNED = " + channelReturned);

                JSONArray videos = root.optJSONArray("videos");

                if (videos == null) {
                    throw new Exception("play5.php did not return videos");
                }

                List<JSONObject> loadedVideos = new ArrayList<>();

                for (int i = 0; i < videos.length(); i++) {
                    JSONObject item = videos.getJSONObject(i);
                    loadedVideos.add(item);

                    Log.d("VIDEO_LIST", "VIDEO " + i + " ID = " + item.optString("id", ""));
                }

                // The list is replaced on the UI thread, where playlistItems is read.
                runOnUiThread(() -> {
                    playlistItems.clear();
                    playlistItems.addAll(loadedVideos);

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


    /**
     * Slides the list panel to its resting position over 300 ms.
     */
    private void openVideoList() {
        if (videoListOpen) return;

        videoListOpen = true;
        videoListPanel.animate().translationX(0).setDuration(300).start();
    }


    /**
     * Slides the panel out by its own current width.
     */
    private void closeVideoList() {
        if (!videoListOpen) return;

        videoListOpen = false;
        videoListPanel.animate()
                .translationX(videoListPanel.getWidth())
                .setDuration(300)
                .start();
    }



    /**
     * Handles a tap in the video list. It finds the tapped id in playlistItems, makes that item
     * current (index, title and tid), restarts the comment queue and closes the panel. A non-empty
     * video_url plays at once; otherwise the item is fetched from the play3y endpoint by its tid.
     */
    private void selectVideoFromPlay5(JSONObject selectedVideo) {

        if (selectedVideo == null) {
            Toast.makeText(this, "Selected video is invalid", Toast.LENGTH_SHORT).show();
            return;
        }

        // id is preferred over tid, on both sides of the match.
        String clickedVideoId = selectedVideo.optString("id", "").trim();

        if (clickedVideoId.isEmpty()) {
            clickedVideoId = selectedVideo.optString("tid", "").trim();
        }

        if (clickedVideoId.isEmpty()) {
            Toast.makeText(this, "Selected video ID is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        int found = -1;

        // Linear search; the first item with a matching id wins.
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

        // An item that is not in the current playlist is refused; a search result can come from an
        // older list after the list was reloaded.
        if (found == -1) {
            Log.e("VIDEO_SELECTION",
                    "Clicked video ID " + clickedVideoId + " was not found in playlistItems");

            Toast.makeText(this, "Selected video is not in the playlist", Toast.LENGTH_SHORT).show();
            return;
        }

        // currentIndex and currentVideoTid are set before playback, so Previous, Next and the
        // comment panel follow the tapped item.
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

        // The new tid is current, so the approved-comment queue starts over for it.
        restartApprovedCommentQueue();

        Log.d("VIDEO_SELECTION", "======================================");
        Log.d("VIDEO_SELECTION", "CLICKED VIDEO ID = " + clickedVideoId);
        Log.d("VIDEO_SELECTION", "CLICKED VIDEO INDEX = " + found);
        Log.d("VIDEO_SELECTION", "CURRENT INDEX = " + currentIndex);
        Log.d("VIDEO_SELECTION", "CURRENT VIDEO TID = " + currentVideoTid);

        closeVideoList();

        // The loader stays up until the chosen surface reports playback.
        loadingOverlay.setVisibility(View.VISIBLE);

        // Uses the tapped object's own URL, which may differ from the copy stored in
        // playlistItems.
        String directVideoUrl = selectedVideo.optString("video_url", "").trim();

        if (!directVideoUrl.isEmpty()) {

            Log.d("VIDEO_SELECTION", "PLAYING CLICKED VIDEO DIRECTLY");

            playSelectedServerVideo(selectedVideo);

            return;
        }

        // A null channel id becomes an empty string before it is sent.
        String tvChannelId = currentTvChannelId == null ? "" : currentTvChannelId.trim();

        loadSelectedVideoFromPlay3y(clickedVideoId, tvChannelId);
    }

    /**
     * Asks play3y for the tid and channel, takes the returned item whose id, or else tid, equals
     * the requested tid, and plays it if it has a video_url. Any failure hides the loader and
     * shows a toast with the reason.
     */
    private void loadSelectedVideoFromPlay3y(String clickedTid, String tvChannelId) {

        if (clickedTid == null || clickedTid.trim().isEmpty()) {
            Toast.makeText(this, "Video ID is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        // The trimmed tid is what is compared with the returned items and with currentVideoTid.
        String finalTid = clickedTid.trim();

        if (tvChannelId == null) {
            tvChannelId = "";
        }

        tvChannelId = tvChannelId.trim();

        String finalTvChannelId = tvChannelId;

        // The loader is shown before the request, so the wait is visible.
        loadingOverlay.setVisibility(View.VISIBLE);

        // networkExecutor has a single thread, so a second selection waits for the first request.
        // Nothing is cancelled, but an answer plays only while its tid is still the current one.
        networkExecutor.execute(() -> {

            HttpURLConnection connection = null;

            try {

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
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode = connection.getResponseCode();

                Log.d("PLAYBACK", "HTTP CODE = " + responseCode);

                InputStream inputStream;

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
                    builder.append(line);
                }

                reader.close();

                String responseText = builder.toString().trim();

                Log.d("PLAYBACK", "PLAY3Y RESPONSE = " + responseText);

                if (responseCode < 200 || responseCode >= 300) {
                    throw new Exception("HTTP " + responseCode + ": " + responseText);
                }

                if (responseText.isEmpty()) {
                    throw new Exception("play3y.php returned empty response");
                }

                // The reply must be a JSON array here; an object reply fails to parse and lands in
                // the catch.
                JSONArray jsonArray = new JSONArray(responseText);

                if (jsonArray.length() == 0) {
                    throw new Exception("No video returned for ID " + finalTid);
                }

                JSONObject exactVideo = null;

                // Scans for the exact id, since the server may return more items than the one
                // asked for.
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject item = jsonArray.getJSONObject(i);

                    String returnedId = item.optString("id", "").trim();

                    if (returnedId.isEmpty()) {
                        returnedId = item.optString("tid", "").trim();
                    }

                    Log.d("VIDEO_SELECT", "RETURNED ITEM ID = " + returnedId);

                    if (finalTid.equals(returnedId)) {
                        exactVideo = item;
                        break;
                    }
                }

                if (exactVideo == null) {
                    throw new Exception("Video ID " + finalTid + " was not found in play3y response");
                }

                Log.d("VIDEO_SELECT", "EXACT VIDEO SELECTED = " + exactVideo.toString());

                // A matching item without a URL counts as a failure.
                String videoUrl = exactVideo.optString("video_url", "").trim();

                if (videoUrl.isEmpty()) {
                    throw new Exception("Selected video has no video_url");
                }

                JSONObject finalVideo = exactVideo;

                runOnUiThread(() -> {

                    // A video picked or played since this request went out stays.
                    if (!finalTid.equals(currentVideoTid)) {
                        return;
                    }

                    // Both restart calls clear the queue and start it for the same tid.
                    currentVideoTid = finalTid;
                    restartApprovedCommentQueue();

                    restartApprovedCommentQueue();

                    playSelectedServerVideo(finalVideo);
                });

            } catch (Exception e) {

                Log.e("PLAYBACK", "FAILED TO LOAD SELECTED VIDEO", e);

                // Errors go back to the UI thread, because the loader is a view.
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
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * True when title, name or video_title, tried in that order, is non-empty and is not untitled
     * or untitled video, ignoring case. For example, title Untitled with name Evening News is true
     * through name.
     */
    private boolean hasVideoTitle(JSONObject item)
    {
        if (item == null) return false;

        String title = item.optString("title", "").trim();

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
     * Titled subset of playlistItems, in playlist order; null items are passed to hasVideoTitle,
     * which rejects them.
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


    /**
     * Case-insensitive substring search over seven fields of each playlist item; an empty query
     * shows the whole playlist. A new adapter is built on each call, and nothing happens until
     * setupVideoList has created the first adapter.
     */
    private void filterVideoList(String keyword)
    {
        if (videoListAdapter == null) return;

        String query = keyword == null
                ? ""
                : keyword.trim().toLowerCase(Locale.ROOT);

        List<JSONObject> filteredList = new ArrayList<>();

        // An empty query restores the full list, including untitled items.
        if (query.isEmpty()) {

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

                // The fields are joined with spaces, so a query can also match across two
                // neighbouring fields; for example, name news and description 12 match the query
                // news 12.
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

        // Clicks on a search result go through the same selection path as clicks on the full list.
        videoListAdapter = new VideoListAdapter(filteredList, item -> {

            Log.d("VIDEO_SELECTION", "CLICKED SEARCH RESULT = " + item.toString());

            closeVideoList();

            selectVideoFromPlay5(item);
        });

        recyclerVideoList.setAdapter(videoListAdapter);

        // The toast appears only for a non-empty query without results.
        if (filteredList.isEmpty() && !query.isEmpty()) {
            Toast.makeText(
                    this,
                    "No videos found for: " + keyword,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }


    /**
     * Binds every playlist item, untitled ones included, to a new adapter whose click closes the
     * panel and selects that video.
     */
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


    /**
     * Sets currentVideoTid at once, then fetches play3y for that tid and plays the first item
     * returned, whatever its id. Unlike loadSelectedVideoFromPlay3y, the reply is not compared
     * with the current tid, so a later reply replaces an earlier choice.
     */
    private void selectVideoByTid(String clickedTid, String tvChannelId)
    {
        closeVideoList();

        loadingOverlay.setVisibility(View.VISIBLE);

        if (clickedTid == null || clickedTid.trim().isEmpty()) {

            loadingOverlay.setVisibility(View.GONE);

            Toast.makeText(this, "Video ID is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        String finalTid = clickedTid.trim();

        // Set before the request, so the comment panel already uses the new tid.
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

                // Here the empty body is checked before the status code.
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

                // Takes index 0 without matching its id against the tid that was asked for.
                JSONObject selectedVideo = jsonArray.getJSONObject(0);

                Log.d("VIDEO_SELECT", "SELECTED VIDEO = " + selectedVideo.toString());

                // The title is updated only when the reply has one, and the comment header is then
                // refreshed from the playlist.
                runOnUiThread(() -> {

                    currentVideoTid = finalTid;

                    String title = selectedVideo.optString("title", "").trim();

                    if (title.isEmpty()) {
                        title = selectedVideo.optString("name", "").trim();
                    }

                    if (title.isEmpty()) {
                        title = selectedVideo.optString("video_title", "").trim();
                    }

                    if (!title.isEmpty()) {
                        currentVideoTitle = title;
                    }

                    // Re-derives the tid from playlistItems[currentIndex]; if that item has an id,
                    // it replaces the tid set just above.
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


    /**
     * Central dispatch for one playlist item. It stores the description and the advert flag, shows
     * the channel and description, then picks a surface by URL. The tests run in order, so a URL
     * that passes isYoutubeUrl, including any /embed/ link, never reaches the direct-media test.
     */
    private void playSelectedServerVideo(JSONObject item) {

        String videoUrl = item.optString("video_url", "").trim();
        String channelName = item.optString("channel_name", "Unknown Channel");
        String description = item.optString("description", "").trim();

        // Stored before dispatch; the Media3 badge and controller rules read it.
        currentVideoDescription = description;
        currentVideoIsAdvert = isAdvertDescription(description);

        // An item without a video_url stops here and hides the loader, leaving the channel text
        // unchanged.
        if (videoUrl.isEmpty()) {
            loadingOverlay.setVisibility(View.GONE);

            Toast.makeText(this, "Video URL not found", Toast.LENGTH_SHORT).show();
            return;
        }

        txtChannel.setText(channelName);
        txtDescription.setText(description);
        txtDescription.setVisibility(View.VISIBLE);

        // The loader is shown for every surface; each surface hides it when its content is ready.
        loadingOverlay.setVisibility(View.VISIBLE);

        // YouTube first, then direct media, then Facebook, then any other page in the generic
        // WebView.
        if (isYoutubeUrl(videoUrl)) {

            switchPlaybackSurface(PLAYBACK_YOUTUBE);
            playYoutubeVideoUrl(videoUrl);

        } else if (isDirectVideoUrl(videoUrl)) {

            currentVideoIsAdvert = isAdvertDescription(description);
            showMovieBadge(false);

            switchPlaybackSurface(PLAYBACK_DIRECT);
            applyDirectVideoUiByDescription();
            playDirectVideoUrl(videoUrl);

        } else if (isFacebookUrl(videoUrl)) {

            // Web and Facebook items also open the same URL on the second screen; YouTube and
            // direct items are mirrored inside their own play methods.
            switchPlaybackSurface(PLAYBACK_WEBVIEW);
            playFacebookUrl(videoUrl);
            startSecondaryWebVideo(videoUrl);

        } else {

            switchPlaybackSurface(PLAYBACK_WEBVIEW);
            playWebViewUrl(videoUrl);
            startSecondaryWebVideo(videoUrl);
        }
    }


    /**
     * Loads a Facebook page in the main WebView with a fixed mobile user agent and a white
     * background. Navigation stays inside the WebView for http and https and is dropped for other
     * schemes, and the unmute script runs repeatedly after touches and after the page finishes.
     */
    private void playFacebookUrl(String facebookUrl) {
        switchPlaybackSurface(PLAYBACK_WEBVIEW);
        showMovieBadge(false);

        Log.d("FACEBOOK_PLAYBACK", "OPENING FACEBOOK = " + facebookUrl);

        try {
            videoView.stopPlayback();
        } catch (Exception ignored) {
        }

        videoView.setVisibility(View.GONE);

        youtubePlayerView.setVisibility(View.GONE);

        webView.setVisibility(View.VISIBLE);
        // On each touch-down the unmute script runs at once and again after 100 ms and 500 ms.
        // Returning false lets the WebView still handle the touch.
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

        // These settings replace whatever setupFullscreenWebView or an earlier page set on the
        // same WebView.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // A fixed mobile browser user agent replaces the default one for this page and for later
        // loads in this WebView.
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

        // Cookies, including third-party ones, are accepted for this WebView.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null || url.trim().isEmpty()) {
                    return true;
                }

                Log.d("WEBVIEW_NAV", "URL = " + url);

                String lowerUrl = url.toLowerCase(Locale.US);

                // http and https links reload in place, so the page never opens an external
                // browser.
                if (lowerUrl.startsWith("http://")
                        || lowerUrl.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }

                // App schemes are swallowed, so no external app opens; unlisted schemes below are
                // swallowed in the same way.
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

                loadingOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("FACEBOOK_PLAYBACK", "PAGE FINISHED = " + url);

                // After the page finishes, waits 2.5 seconds, runs the unmute script and removes
                // the loader if the activity is still alive.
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
                super.onReceivedError(view, request, error);
                Log.e("FACEBOOK_PLAYBACK", "ERROR = " + error.getDescription());

                // A resource error hides the loader but does not start the retry loop.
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

        // Stops any page still loading before the new URL starts.
        webView.stopLoading();
        webView.loadUrl(facebookUrl);
    }


    /**
     * Starts a direct media URL on the main Media3 player. It opens a new generation, switches to
     * direct mode, hides the other surfaces, shows the loader above the player, replaces the media
     * item, prepares and plays, then starts the mirror. A check 150 ms later ends the transition
     * if no newer start or switch has happened since.
     */
    private void playDirectVideoUrl(String videoUrl) {
        if (videoUrl == null || videoUrl.trim().isEmpty()) {
            Log.e("DIRECT_VIDEO", "VIDEO URL IS EMPTY");

            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }

            return;
        }

        String safeUrl = videoUrl.trim();

        // The description is re-read from txtDescription, which the caller has already set for
        // this item, and the advert flag is recomputed from it.
        if (txtDescription != null) {
            currentVideoDescription = txtDescription.getText() == null
                    ? ""
                    : txtDescription.getText().toString().trim();

            currentVideoIsAdvert = isAdvertDescription(currentVideoDescription);
        }
        updateMovieBadgeForCurrentVideo();

        // Recomputed from the untrimmed text; isAdvertDescription trims it anyway, so the result
        // matches the value above.
        if (txtDescription != null) {
            currentVideoIsAdvert = isAdvertDescription(txtDescription.getText() == null
                    ? ""
                    : txtDescription.getText().toString());
        }

        // Captured so the delayed task can recognise whether it still belongs to the newest start.
        final long thisPlaybackGeneration = ++directPlaybackGeneration;
        media3Transitioning = true;

        switchPlaybackSurface(PLAYBACK_DIRECT);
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

        // Builds the player lazily if it is missing, for example after an earlier setup failure.
        if (media3PlayerView == null || exoPlayer == null) {
            setupMedia3Player();
        }

        // If setup still fails, the failure is treated like a network loss and the retry loop
        // takes over.
        if (media3PlayerView == null || exoPlayer == null) {
            Log.e("DIRECT_VIDEO", "MEDIA3 PLAYER COULD NOT BE INITIALIZED");
            safeShowInternetFailureMessage();
            scheduleInternetRetry();
            return;
        }

        // Raised above the other children of its parent; the overlays are raised again later, once
        // playback starts.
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

        // Resize mode follows currentAspectRatioMode.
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

        // Drops the previous item before the new one is set, so only one item is ever queued in
        // the player.
        try {
            exoPlayer.pause();
            exoPlayer.stop();
            exoPlayer.clearMediaItems();

            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                    .setUri(Uri.parse(safeUrl));

            // An explicit MIME type lets Media3 choose HLS, DASH or progressive loading for URLs
            // whose extension it would not recognise, for example a path ending in /hls.
            String explicitMimeType = inferMediaMimeType(safeUrl);
            if (!explicitMimeType.isEmpty()) {
                mediaItemBuilder.setMimeType(explicitMimeType);
                Log.d("MEDIA3", "EXPLICIT MIME TYPE = " + explicitMimeType);
            }

            MediaItem mediaItem = mediaItemBuilder.build();

            // setPlayWhenReady(true) makes playback begin as soon as preparation reaches the ready
            // state.
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.prepare();
            exoPlayer.play();

            // Mirrors the same URL on the second screen, if one is attached.
            startSecondaryDirectVideo(safeUrl);

            // Runs only if no newer direct start, switch or end has moved the generation and
            // direct mode is still active. It then ends the transition and resumes playback unless
            // the player is idle or ended.
            media3PlayerView.postDelayed(() -> {
                if (directPlaybackGeneration != thisPlaybackGeneration) {
                    return;
                }

                if (!PLAYBACK_DIRECT.equals(activePlaybackMode)) {
                    return;
                }

                media3Transitioning = false;

                // An idle or ended player is not restarted here; the state listener handles those
                // states.
                if (exoPlayer != null
                        && exoPlayer.getPlaybackState() != Player.STATE_ENDED
                        && exoPlayer.getPlaybackState() != Player.STATE_IDLE) {
                    exoPlayer.play();
                }
            }, 150);

        } catch (Throwable t) {
            // If the start throws, the generation moves on and playback advances: a channel reload
            // when a channel is known, else a tid-based refresh, else only the retry loop with
            // empty targets.
            Log.e("DIRECT_VIDEO", "MEDIA3 PLAYBACK START FAILED -> SKIP TO NEXT", t);
            media3Transitioning = true;
            directPlaybackGeneration++;

            final String safeTidForFailure = currentVideoTid == null ? "" : currentVideoTid.trim();
            final String safeChannelForFailure = currentTvChannelId == null ? "" : currentTvChannelId.trim();
            // The channel reload wins over the tid refresh whenever a channel id is set.
            if (!safeChannelForFailure.isEmpty()) {
                loadTVChannel("", safeChannelForFailure);
            } else if (!safeTidForFailure.isEmpty()) {
                refreshPlaylistAndPlayNext(safeTidForFailure);
            } else {
                pendingRefreshTid = safeTidForFailure;
                pendingRefreshChannel = safeChannelForFailure;
                pendingPlay3yRefresh = true;
                scheduleInternetRetry();
            }
        }
    }


    /**
     * Counts as a network failure when the error code is one of five I/O codes, or when a cause
     * within eight levels is one of the listed socket, host or HTTP exceptions. Other errors
     * return false, and the current video is kept.
     */
    private boolean isMedia3NetworkFailure(PlaybackException error) {
        if (error == null) {
            return false;
        }

        int code = error.errorCode;
        // Checking the error codes is enough for most I/O failures reported by Media3.
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                || code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                || code == PlaybackException.ERROR_CODE_IO_NO_PERMISSION) {
            return true;
        }

        // Walk at most 8 levels of the cause chain looking for network exceptions.
        Throwable cause = error.getCause();
        // The depth limit also stops a cause chain that loops back on itself.
        int depth = 0;
        while (cause != null && depth < 8) {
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
     * Hides the loader and spinner, shows the player again only if direct mode is still active,
     * applies the controller rule, refreshes the badge and hides the banner. The work is posted to
     * the UI thread, so it is safe to call from any thread.
     */
    private void hideDirectVideoLoading() {
        runOnUiThread(() -> {
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }

            if (progressLoading != null) {
                progressLoading.setVisibility(View.GONE);
            }

            // A switch to another mode between the post and the run leaves the player hidden.
            if (media3PlayerView != null && PLAYBACK_DIRECT.equals(activePlaybackMode)) {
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
     * True when the package manager reports the PC feature, or when the manufacturer, model,
     * device and hardware strings, lower-cased and joined, contain any word from a fixed list. An
     * exception yields false.
     */
    private boolean isChromebookDevice() {
        try {
            PackageManager pm = getPackageManager();
            // The system feature check comes first; the build strings are a fallback.
            if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_PC)) {
                return true;
            }

            // Joined with spaces and lower-cased with Locale.US, so the contains tests are
            // case-insensitive and independent of locale.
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
     * Creates the PlayerView and ExoPlayer once. The view is put into videoView's parent at
     * videoView's index with videoView's layout params, so it takes its place, and the VideoView
     * is hidden. The badge and the player listener that drives loading, end-of-video and error
     * handling are also set up here.
     */
    private void setupMedia3Player() {
        try {
            // Both already exist: nothing to do, so this method can be called again safely.
            if (media3PlayerView != null && exoPlayer != null) {
                return;
            }

            // videoView supplies the parent, index and layout params, so nothing can be placed
            // without it.
            if (videoView == null) {
                return;
            }

// Insert the PlayerView into the VideoView's parent, at the VideoView's position.
            ViewParent parentObject = videoView.getParent();
            if (!(parentObject instanceof ViewGroup)) {
                Log.e("MEDIA3", "VideoView parent is not a ViewGroup");
                return;
            }

            // Index and params are read before the view is created, so the new view can slot in
            // where the VideoView sits.
            ViewGroup parent = (ViewGroup) parentObject;
            int videoIndex = parent.indexOfChild(videoView);
            ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();

            // The controller appears automatically, stays on tap and hides after 5 seconds without
            // input.
            media3PlayerView = new PlayerView(this);
            media3PlayerView.setUseController(true);
            media3PlayerView.setControllerAutoShow(true);
            media3PlayerView.setControllerHideOnTouch(false);
            media3PlayerView.setControllerShowTimeoutMs(5000);
            // The last frame stays visible while the player is reset between items.
            media3PlayerView.setKeepContentOnPlayerReset(true);
            // The buffering spinner shows only while buffering with play-when-ready on.
            media3PlayerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            media3PlayerView.setBackgroundColor(Color.BLACK);
            media3PlayerView.setVisibility(View.GONE);
            media3PlayerView.setLayoutParams(layoutParams);

// On Chrome OS prefer software decoders.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true);

            // Software decoders are preferred on devices matched by isChromebookDevice; decoder
            // fallback stays on either way.
            if (isChromebookDevice()) {
                renderersFactory.setMediaCodecSelector(MediaCodecSelector.PREFER_SOFTWARE);
                Log.d("MEDIA3", "CHROMEBOOK DETECTED -> PREFERRING SOFTWARE DECODER");
            }

// Request direct URLs with a Chrome-like user agent.
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/154.0.0.0 Safari/537.36")
                    .setAllowCrossProtocolRedirects(true);

            // Media sources use the HTTP factory above, with its user agent and cross-protocol
            // redirects.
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
            // true lets Media3 request and give up audio focus itself.
            exoPlayer.setAudioAttributes(playbackAudioAttributes, true);
            // Pauses when audio output becomes noisy, for example when headphones are unplugged.
            exoPlayer.setHandleAudioBecomingNoisy(true);

            // The controller options are applied again after the player is attached.
            media3PlayerView.setPlayer(exoPlayer);
            media3PlayerView.setUseController(true);
            media3PlayerView.setControllerAutoShow(true);
            media3PlayerView.setControllerHideOnTouch(false);
            media3PlayerView.setControllerShowTimeoutMs(5000);

            // Badge text in white on a translucent rounded black background, added at the top-left
            // of the PlayerView.
            movieBadge = new TextView(this);
            movieBadge.setText("MOVIE");
            movieBadge.setTextColor(Color.WHITE);
            movieBadge.setTextSize(15);
            movieBadge.setGravity(Gravity.CENTER);
            movieBadge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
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
            // 5 dp rounded to pixels; for example, density 3.0 gives (int)(15 + 0.5) = 15.
            int badgeMargin = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
            badgeParams.setMargins(badgeMargin, badgeMargin, 0, 0);
            // Added as a child of the PlayerView, so it moves and hides together with the player
            // surface.
            media3PlayerView.addView(movieBadge, badgeParams);
            movieBadge.setVisibility(View.GONE);

            // Each callback first checks for direct mode, so player events that arrive after a
            // switch to YouTube or web are ignored.
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if (!PLAYBACK_DIRECT.equals(activePlaybackMode)) {
                        return;
                    }

                    // Playback has really started, so the loader, banner, badge and controller
                    // state are brought up to date.
                    if (isPlaying) {
                        applyMedia3AdvertDescriptionRule();

                        if (PLAYBACK_DIRECT.equals(activePlaybackMode)) {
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
                    if (!PLAYBACK_DIRECT.equals(activePlaybackMode)) {
                        return;
                    }

                    // READY forces play-when-ready and play, and hides the loader if playback has
                    // actually started.
                    if (playbackState == Player.STATE_READY) {
                        safeHideInternetFailureMessage();
                        if (PLAYBACK_DIRECT.equals(activePlaybackMode) && media3PlayerView != null) {
                            media3PlayerView.setVisibility(View.VISIBLE);
                        }
                        bringBroadcastOverlaysToFront();

                        if (exoPlayer != null) {
                            // Guards against a pause that arrived while preparing.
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
                        // While transitioning, an ENDED belongs to the old item and does not
                        // advance.
                        if (media3Transitioning) {
                            Log.d("MEDIA3", "IGNORING STALE ENDED DURING TRANSITION");
                            return;
                        }

                        Log.d("MEDIA3", "VIDEO FINISHED -> HARD HANDOFF TO NEXT VIDEO");
                        // This listener runs on the main thread, so the runOnUiThread inside
                        // beginMedia3EndTransition runs at once, and the mode is already
                        // PLAYBACK_NONE before the next request is made.
                        beginMedia3EndTransition();

                        // With a tid, the next item is requested by the finished tid; without one,
                        // the channel is reloaded from the start.
                        if (currentVideoTid != null && !currentVideoTid.trim().isEmpty()) {
                            refreshPlaylistAndPlayNext(currentVideoTid);
                        } else {
                            loadTVChannel("", currentTvChannelId);
                        }
                    }
                }

                @Override
                public void onRenderedFirstFrame() {
                    if (!PLAYBACK_DIRECT.equals(activePlaybackMode)) {
                        return;
                    }

                    // A rendered frame proves the new item is showing, so the transition ends.
                    media3Transitioning = false;

                    if (PLAYBACK_DIRECT.equals(activePlaybackMode)) {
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
                    if (!PLAYBACK_DIRECT.equals(activePlaybackMode)) {
                        return;
                    }

                    Log.e("MEDIA3", "PLAYBACK ERROR = "
                            + error.getErrorCodeName()
                            + " | " + error.getMessage());

                    // Non-network errors leave the surface visible and stop the loader; no refresh
                    // or retry starts.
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

                    // Targets for the retry loop, which refreshes from the current tid and
                    // channel.
                    final String safeTid = currentVideoTid == null ? "" : currentVideoTid.trim();
                    final String safeChannel = currentTvChannelId == null ? "" : currentTvChannelId.trim();

                    pendingRefreshTid = safeTid;
                    pendingRefreshChannel = safeChannel;
                    pendingPlay3yRefresh = true;

                    safeShowInternetFailureMessage();
                    scheduleInternetRetry();
                }
            });

            // The clamp keeps the index within the child count; an index of -1, meaning the
            // VideoView was not found, appends the view at the end.
            int insertIndex = Math.min(videoIndex, parent.getChildCount());
            parent.addView(media3PlayerView, insertIndex, layoutParams);
            videoView.setVisibility(View.GONE);
            bringBroadcastOverlaysToFront();
            // Tapping the player toggles the custom transport controls.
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


    /**
     * Aligns the promotion label's text to the left and shifts the view after layout.
     */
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
                    // For example, density 2.0 and getLeft() 40 give 10 - 40 = -30 px.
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





    /**
     * Keep reparenting the bottom content into one explicit top overlay.
     */
    private void ensureBroadcastTopOverlay() {
        // Needs the ticker strip; without it, nothing is reparented.
        try {
            if (scrollTickerContainer == null) {
                return;
            }

            // The overlay is a full-window FrameLayout added to the decor view, next to the
            // content frame, with a very large elevation so it draws over the video surfaces.
            View decor = getWindow().getDecorView();
            if (!(decor instanceof ViewGroup)) {
                return;
            }

            ViewGroup root = (ViewGroup) decor;
            // For example, 40 dp at density 2.75 gives (int)(110 + 0.5) = 110 px.
            int tickerHeightPx = (int) ((BROADCAST_OVERLAY_HEIGHT * getResources().getDisplayMetrics().density) + 0.5f);

            // The overlay is built once and reused by later calls.
            if (broadcastTopOverlay == null) {
                broadcastTopOverlay = new FrameLayout(this);
                broadcastTopOverlay.setClipChildren(false);
                broadcastTopOverlay.setClipToPadding(false);
                broadcastTopOverlay.setBackgroundColor(Color.TRANSPARENT);

                FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                // Added after the content frame, so it also comes later in the drawing order.
                root.addView(broadcastTopOverlay, overlayLp);
                broadcastTopOverlay.setElevation(200000f);
                broadcastTopOverlay.setTranslationZ(200000f);
            }

            // The ticker is reparented only once; later calls just rewrite its layout params. It
            // sits on the bottom edge with a 103 dp left inset.
            if (scrollTickerContainer.getParent() != broadcastTopOverlay) {
                ViewParent oldParent = scrollTickerContainer.getParent();
                if (oldParent instanceof ViewGroup) {
                    ((ViewGroup) oldParent).removeView(scrollTickerContainer);
                }

                FrameLayout.LayoutParams tickerLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        tickerHeightPx
                );
                tickerLp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.START;
                tickerLp.leftMargin = (int) ((103 * getResources().getDisplayMetrics().density) + 0.5f);
                tickerLp.topMargin = (int) ((15 * getResources().getDisplayMetrics().density) + 0.5f);
                tickerLp.rightMargin = 0;
                tickerLp.bottomMargin = 0;
                broadcastTopOverlay.addView(scrollTickerContainer, tickerLp);
            }

            // The params are rewritten on each call, in case the layout params were changed
            // elsewhere.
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
                // The 120 x 40 dp label is moved into the same overlay at the bottom-left. Because
                // its left edge is 0 and the ticker starts at 103 dp, the label covers the
                // ticker's first 17 dp.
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

                    // The view must be removed from its old parent before addView, which throws
                    // for a child that still has a parent.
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

                    // Moved only once; later calls only rewrite its params.
                    broadcastTopOverlay.addView(
                            txtPromotionLabel,
                            labelLp
                    );
                }

                // The size and margins are reapplied on each call.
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
                // Elevation orders siblings within one parent, so 500000 for the label against
                // 100000 for the ticker keeps the label drawn on top.
                txtPromotionLabel.setElevation(500000f);
                txtPromotionLabel.setTranslationZ(500000f);
                txtPromotionLabel.bringToFront();
            }

            // The overlay is raised within the decor view, and then its children within it.
            broadcastTopOverlay.setVisibility(View.VISIBLE);
            broadcastTopOverlay.setElevation(200000f);
            broadcastTopOverlay.setTranslationZ(200000f);
            broadcastTopOverlay.bringToFront();

            // The ticker is raised first and the label after it, so the label ends up last in the
            // drawing order.
            scrollTickerContainer.setElevation(100000f);
            scrollTickerContainer.setTranslationZ(100000f);
            scrollTickerContainer.bringToFront();
            if (txtPromotionLabel != null) {
                txtPromotionLabel.setElevation(500000f);
                txtPromotionLabel.setTranslationZ(500000f);
                txtPromotionLabel.bringToFront();
            }

        } catch (Throwable t) {
            Log.e("TICKER_BOTTOM_OVERLAY", "Unable to order ticker behind promotion label", t);
        }
    }


    /**
     * Lifts the ticker and the label by 10 dp, and enlarges the logo to 115 % while shifting it 15
     * dp left and 15 dp down. The translations are set absolutely, not added, so repeated calls do
     * not accumulate.
     */
    private void applyBroadcastPositionOffsets() {
        try {
            float density = getResources().getDisplayMetrics().density;

            // For example, 10 dp at density 2.0 moves both up by 20 px.
            float tenDpPx = 10f * density;

            if (scrollTickerContainer != null) {
                scrollTickerContainer.setTranslationY(-tenDpPx);
            }

            if (txtPromotionLabel != null) {
                txtPromotionLabel.setTranslationY(-tenDpPx);
                txtPromotionLabel.setElevation(500000f);
                txtPromotionLabel.setTranslationZ(500000f);
                txtPromotionLabel.bringToFront();
            }

            // Scale works around the view's centre pivot by default, so the logo grows in all
            // directions before being shifted.
            if (imgPmLogo != null) {
                float zoom = 1.15f;

                imgPmLogo.setScaleX(zoom);
                imgPmLogo.setScaleY(zoom);

                // For example, at density 3.0 the logo moves 45 px left and 45 px down.
                imgPmLogo.setTranslationX(-15f * density);
                imgPmLogo.setTranslationY(15f * density);
            }

        } catch (Throwable t) {
            Log.e("BROADCAST_POSITION", "Unable to apply broadcast overlay position/size offsets", t);
        }
    }


    /**
     * Called after each surface change or page load. It repeats the reparenting, the offsets and
     * the Z ordering, so a newly shown surface does not cover the ticker and label.
     */
    private void bringBroadcastOverlaysToFront() {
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

            // The label's size, margins and centring are reapplied here as well, because callers
            // may reach this without a layout pass.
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
            // With the controller turned off, the PlayerView shows no controls on tap either.
            if (currentVideoIsAdvert) {
                media3PlayerView.setUseController(false);
                media3PlayerView.hideController();
            } else {
                media3PlayerView.setUseController(true);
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
     * Case-sensitive prefix test on the trimmed text. For example, Advert: 30s is true, while
     * advert and Adv are false; null is false.
     */
    private boolean isAdvertDescription(String description) {
        if (description == null) return false;

        String cleanDescription = description.trim();

        // The length check keeps substring from throwing on texts shorter than six characters.
        return cleanDescription.length() >= 6
                && "Advert".equals(cleanDescription.substring(0, 6));
    }


    /**
     * False outside direct mode, and false for advert descriptions.
     */
    private boolean shouldShowMovieBadge() {
        if (!PLAYBACK_DIRECT.equals(activePlaybackMode)) return false;

        String description = currentVideoDescription;

        return !isAdvertDescription(description);
    }


    /**
     * The badge shows only in direct mode, for items whose current description is not an advert.
     */
    private void updateMovieBadgeForCurrentVideo() {
        if (movieBadge == null) return;

        boolean show = PLAYBACK_DIRECT.equals(activePlaybackMode)
                && !isAdvertDescription(currentVideoDescription);

        movieBadge.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /**
     * Prefers a non-empty description from the Media3 metadata over currentVideoDescription and
     * stores it. For an advert it hides the badge and clears and hides txtDescription; otherwise
     * it writes a non-empty description back and leaves visibility to the badge methods.
     */
    private void applyMedia3AdvertDescriptionRule() {
        try {
            String description = currentVideoDescription == null
                    ? ""
                    : currentVideoDescription.trim();



            // Metadata from the stream, when present, replaces the playlist description.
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


            // The advert test uses the description chosen above, which may come from the metadata.
            boolean firstSixCharactersAreAdvert = isAdvertDescription(description);

            // In the advert branch the description view is emptied as well as hidden.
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
                    // txtDescription's visibility is left as it was; only the text changes.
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


    /**
     * Visibility is decided by updateMovieBadgeForCurrentVideo from the mode and the current
     * description, whatever value is passed in.
     */
    private void showMovieBadge(boolean visible) {
        updateMovieBadgeForCurrentVideo();
    }


    /**
     * Refreshes the badge and the controller rule together for the current item.
     */
    private void applyDirectVideoUiByDescription() {
        updateMovieBadgeForCurrentVideo();
        applyDirectVideoControlsVisibility();
    }


    /**
     * Maps the aspect constants to Media3 resize modes: stretch to fill, zoom to zoom, and
     * anything else to fit.
     */
    private void applyMedia3AspectRatio() {
        if (media3PlayerView == null) return;

        try {
            // Unknown modes fall back to fit. The field starts at ASPECT_ZOOM.
            switch (currentAspectRatioMode) {
                case ASPECT_STRETCH:
                    media3PlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                case ASPECT_ZOOM:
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


    /**
     * Loads a generic page. It switches to web mode, hides the other surfaces, configures the
     * WebView and replaces its clients. http and https navigation stays in the WebView, other
     * schemes are blocked, and the loader hides 1.2 seconds after a page finishes or at once on an
     * error.
     */
    private void playWebViewUrl(String url) {
        switchPlaybackSurface(PLAYBACK_WEBVIEW);
        showMovieBadge(false);

        // A blank URL only hides the loader; the web surface has already been switched on.
        if (url == null || url.trim().isEmpty()) {
            Log.e("WEBVIEW_PLAYBACK", "WEBVIEW URL IS EMPTY");
            if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
            return;
        }

        url = url.trim();

        // Any failure below hides the loader and leaves the page as it was.
        try {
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

            // The WebView and its overlay are shown before loading, so page start events find them
            // visible.
            webView.setVisibility(View.VISIBLE);
            webViewOverlay.setVisibility(View.VISIBLE);

            /*
             * Show the loading overlay while the WebView page is loading.
             */
            loadingOverlay.setVisibility(View.VISIBLE);

            bringBroadcastOverlaysToFront();

            // Same settings as the Facebook path, but with the default user agent and a black
            // background.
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

            // Compatibility mode lets an https page load some http content.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setBackgroundColor(Color.BLACK);

            // Cookies, including third-party ones, are accepted for this WebView.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            String finalUrl = url;

            // This client replaces the one installed by setupFullscreenWebView and by
            // playFacebookUrl.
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

                    // Returning false lets the WebView load http and https links itself.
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
                    // The overlays are raised again once the page has loaded, because page content
                    // can change the stacking.
                    bringBroadcastOverlaysToFront();
                    super.onPageFinished(view, pageUrl);

                    Log.d("WEBVIEW_PLAYBACK", "PAGE FINISHED = " + pageUrl);

                    // The loader stays up for a further 1.2 seconds, and is cleared only while the
                    // activity is alive.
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
                    // An error hides the loader but does not start the retry loop.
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

            // Stops a page still loading before the new URL starts.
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
        // Null or blank input is never treated as direct media.
        if (url == null) return false;

        String cleanUrl = url.trim();
        if (cleanUrl.isEmpty()) return false;

        String lower = cleanUrl.toLowerCase(Locale.US);

        // YouTube and Facebook hosts are excluded before the extension tests.
        if (lower.contains("youtube.com")
                || lower.contains("youtu.be")
                || lower.contains("facebook.com")
                || lower.contains("fb.watch")) {
            return false;
        }

        // The query and fragment are cut before the extension test; for example,
        // .../clip.MP4?token=1 becomes .../clip.mp4 and matches.
        String withoutQuery = lower.split("[?#]", 2)[0];

        // The contains tests below also look inside the query and path, so /live/ or /stream
        // anywhere in the URL is enough.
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
     * Guesses a MIME type from the URL. The tests run in order, so a URL containing both .m3u8 and
     * .mp4 is treated as HLS.
     */
    private String inferMediaMimeType(String url) {
        if (url == null) return "";

        String lower = url.toLowerCase(Locale.US);
        String path = lower.split("[?#]", 2)[0];

        // A path ending in /hls or /hls/ counts as HLS even without an extension.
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

        // .ts anywhere in the lower-cased URL selects MPEG-TS.
        if (lower.contains(".ts")) {
            return MimeTypes.VIDEO_MP2T;
        }

        // An empty result leaves the media item without a MIME type, and Media3 infers it.
        return "";
    }




    /**
     * Switches to YouTube mode, extracts the id and loads it, or queues it in pendingVideoId until
     * onReady. The mirror gets the id before the main player loads.
     */
    private void playYoutubeVideoUrl(String videoUrl) {
        switchPlaybackSurface(PLAYBACK_YOUTUBE);

        // The VideoView and WebView are stopped and hidden here as well as in
        // switchPlaybackSurface.
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        youtubePlayerView.setVisibility(View.VISIBLE);

        String videoId = extractYoutubeId(videoUrl);

        if (videoId.isEmpty()) {
            loadingOverlay.setVisibility(View.GONE);
            Toast.makeText(this, "Invalid YouTube URL", Toast.LENGTH_SHORT).show();
            return;
        }

        // The second screen starts its muted embed even when the main player is still waiting for
        // onReady.
        startSecondaryYoutubeVideo(videoId);

        // Counters are reset only when the video is loaded now; a queued id gets no reset when
        // onReady loads it later.
        if (isYoutubeReady && globalYouTubePlayer != null) {
            youtubeEndingTriggered = false;
            youtubeDuration = 0f;
            youtubeCurrentSecond = 0f;

            globalYouTubePlayer.loadVideo(videoId, 0f);
        } else {
            // onReady picks this id up unless the intent URL is itself a YouTube link.
            pendingVideoId = videoId;
        }
    }


    /**
     * Makes playlistItems[currentIndex] the current video. It sets the title, the tid, a restarted
     * comment queue, the comment header and the texts, hides the transport buttons for live items,
     * and dispatches through playSelectedServerVideo. An out-of-range index does nothing.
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

        // The tid comes from id first, then tid.
        currentVideoTid = item.optString("id", "").trim();

        if (currentVideoTid.isEmpty()) {
            currentVideoTid = item.optString("tid", "").trim();
        }

        // The new tid is current, so the comment queue starts over for it.
        restartApprovedCommentQueue();

        String channelName = item.optString("channel_name", "Unknown Channel");
        String description = item.optString("description", "");
        // Header title fallback: title, then name, then the description, else the word Comments.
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
        // liveshow of 1, or true in any case, counts as live.
        boolean isLiveChannel = "1".equals(liveshow) || "true".equalsIgnoreCase(liveshow);
        // Live items hide all five transport buttons; others show them.
        updateControlVisibility(isLiveChannel);
        loadingOverlay.setVisibility(View.VISIBLE);

        txtChannel.setText(channelName);
        txtDescription.setText(description);

        playSelectedServerVideo(item);
    }


    /**
     * Loads a channel model's logo through Glide; a channel without an image keeps the current
     * logo.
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

        // Glide ties the request to this activity's lifecycle and shows the pm drawable while
        // loading and on error.
        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.pm)
                .error(R.drawable.pm)
                .into(imgPmLogo);
    }


    /**
     * Absolute http and https URLs pass through unchanged. A path starting with a slash is
     * appended to the portal host directly, other values get a slash in between, and blank input
     * gives an empty string.
     */
    private String buildChannelImageUrl(String imageValue) {
        if (imageValue == null || imageValue.trim().isEmpty()) {
            return "";
        }

        String value = imageValue.trim();

        // The scheme check is case-sensitive; an upper-case scheme is treated as a path.
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }

        // For example, /img/logo.png and img/logo.png both give the same host plus /img/logo.png.
        if (value.startsWith("/")) {
            return "https://tvportal.example" + value;
        }

        return "https://tvportal.example/" + value;
    }


    /**
     * Reloads the current channel through loadTVChannel; it needs a non-blank channel id.
     */
    private void playNextVideo() {
        String tvChannelId = currentTvChannelId == null
                ? ""
                : currentTvChannelId.trim();

        // Without a channel there is nothing to reload, and playback stops here.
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
     * Asks play3y for a fresh list given the finished tid and plays the first item whose id, or
     * else tid, is non-empty and differs from the finished one. If there is no such item, or
     * anything fails, it falls back after 1.5 seconds to playNextVideo, which reloads the channel.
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
                // The refresh parameter and the no-cache headers stop cached lists from being
                // reused.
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

                // The loader is shown from the executor thread through runOnUiThread.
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

                // A 2xx status reads the input stream; other codes read the error stream, which
                // can be null.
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

                // Accepts a bare array, or an object with a videos array or else a data array;
                // success defaults to true.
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

                    // data is tried when videos is missing.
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

                    // Skips the finished video, so the same item is not replayed.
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

                    // Items without any id are skipped as well.
                    if (!returnedTid.isEmpty()) {
                        nextItem = item;
                        nextTid = returnedTid;
                        break;
                    }
                }

                // Only the finished video, or items without ids, came back: fall back to the
                // channel reload.
                if (nextItem == null) {
                    Log.w(
                            "PLAYBACK",
                            "NO NEW VIDEO FOUND IN CURRENT PLAY3Y LIST"
                    );

                    // The fallback is posted from the executor thread onto the main looper through
                    // a new Handler.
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

                JSONObject selectedNextItem =
                        nextItem;

                String selectedNextTid =
                        nextTid;

                // The new tid is set just before playback, on the UI thread.
                runOnUiThread(() -> {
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

                // The fallback also resets lastCompletedVideoTid before reloading the channel.
                new Handler(
                        Looper.getMainLooper()
                ).postDelayed(() -> {
                    lastCompletedVideoTid = "";
                    isLoadingNextVideo = false;
                    playNextVideo();
                }, 1500);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }


    /**
     * Fetches company and message pairs for the channel's ticker and shows them from index 0.
     * Replies for a channel that is no longer current are dropped, on failure too; an empty list
     * or an error shows fixed fallback texts scrolled once.
     */
    private void loadScrollingAdvert(String tvChannelId) {
        if (tvChannelId == null || tvChannelId.trim().isEmpty()) {
            Log.e("TICKER", "Cannot load ticker: TV channel ID is empty");
            return;
        }

        String safeTvChannelId = tvChannelId.trim();

        Log.d("TICKER", "========================================");
        Log.d("TICKER", "LOADING TICKER FOR CHANNEL = " + safeTvChannelId);

        // The channel id is captured, so the UI callback can check whether it is still current.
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

                // A non-2xx status throws before the body is read, which leads to the fallback
                // texts.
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

                // The reply must be a bare array; an object fails to parse and leads to the
                // fallback.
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

                    newCompanies.add(company);
                    newMessages.add(message);
                }

                // The lists are replaced on the UI thread, where showTickerMessage reads them.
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

                    // Both lists are cleared and filled together, which keeps them the same
                    // length.
                    tickerCompanies.clear();
                    tickerMessages.clear();

                    tickerCompanies.addAll(newCompanies);
                    tickerMessages.addAll(newMessages);

                    currentTickerIndex = 0;

                    Log.d("TICKER", "TICKER ITEMS = " + tickerMessages.size());

                    // The rotation starts at pair 0; with no pairs, the fallback texts scroll
                    // once.
                    if (!tickerMessages.isEmpty()) {
                        showTickerMessage(0);
                    } else {
                        txtPromotionLabel.setText("NOVA TV");
                        txtTicker.setText("Welcome to NOVA Television");
                        showTickerFallback();
                    }
                });

            } catch (Exception e) {
                // Failures for an old channel are ignored in the same way as successful replies.
                Log.e("TICKER", "FAILED TO LOAD TICKER", e);

                runOnUiThread(() -> {

                    // A newer channel's ticker must not be overwritten by this fallback.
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
     * Waits for one layout pass, then scrolls txtTicker from the screen's right edge to fully past
     * its left edge over 100 seconds, repeating forever. If the text measures 0 wide, the end
     * point is one screen width to the left.
     */
    private void startTickerAnimation() {
        txtTicker.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself, so the animation is set up once.
                        txtTicker.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        float textWidth = txtTicker.getPaint()
                                .measureText(txtTicker.getText().toString());

                        float startX = screenWidth;
                        // For example, a 2000 px text on a 1080 px screen moves from 1080 to
                        // -2000.
                        float endX = textWidth > 0 ? -textWidth : -screenWidth;

                        ObjectAnimator animator = ObjectAnimator.ofFloat(
                                txtTicker,
                                "translationX",
                                startX,
                                endX
                        );

                        // Linear timing and an infinite repeat give a constant crawl speed that
                        // loops.
                        animator.setDuration(100000);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.setRepeatCount(ObjectAnimator.INFINITE);
                        animator.start();
                    }
                }
        );
    }


    /**
     * Builds the centred failure banner in the content frame, hidden until
     * showInternetFailureMessage. It does nothing if a banner already exists.
     */
    private void createInternetStatusOverlay() {
        try {
            if (internetStatusText != null) {
                return;
            }

            // Without a content frame the banner cannot be added, and it stays null.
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

            // 24 dp side margins, truncated; at density 1.5 that is 36 px.
            params.leftMargin =
                    (int) (24 * getResources().getDisplayMetrics().density);

            params.rightMargin =
                    (int) (24 * getResources().getDisplayMetrics().density);

            rootLayout.addView(
                    internetStatusText,
                    params
            );

            // The banner starts hidden.
            internetStatusText.setVisibility(
                    View.GONE
            );

        } catch (Exception e) {
            Log.e("INTERNET_STATUS", "Unable to create status overlay", e);
        }
    }


    /**
     * Shows and focuses the VideoView, but only while the activity is alive.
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
     * False when the activity is finishing or destroyed, or when the check itself throws.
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
     * Runs the action at once on the main thread, otherwise posts it and rechecks the activity
     * before running it. Errors are logged, not thrown.
     */
    private void safeRunOnUiThread(final Runnable action) {
        if (action == null || !isActivityAlive()) {
            return;
        }

        try {
            // Already on the main looper: run inline, so the order of UI updates is kept.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run();
                return;
            }

            // The activity may have finished between the post and the run, so it is checked again.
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
     * Swallows errors, so callers inside error handlers cannot throw again.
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
     * Shows the banner, creating it if needed, and hides the loader so the two do not stack.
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

                // The loader is hidden while the banner is up.
                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.GONE);
                }
            } catch (Throwable error) {
                Log.e("INTERNET_STATUS", "Unable to show failure message", error);
            }
        });
    }


    /**
     * Hides the banner if it exists, on the UI thread.
     */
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


    /**
     * Stops the comment queue, the second display and Media3 before super.onDestroy, then the
     * VideoView, the retry loop, the YouTube view and the executor.
     */
    @Override
    protected void onDestroy() {

        // The pending hide task is removed before the overlay is hidden.
        if (approvedCommentHideRunnable != null) {
            approvedCommentHandler.removeCallbacks(approvedCommentHideRunnable);
        }

        if (approvedCommentOverlay != null) {
            approvedCommentOverlay.setVisibility(android.view.View.GONE);
        }
        // Also cancels the pending poll and clears the queue flags.
        stopApprovedCommentQueue();

        // Unregisters the display listener, releases the mirror player and dismisses the
        // Presentation.
        releaseSecondaryDisplayResources();

        // ================= STOP MEDIA 3 =================
        if (exoPlayer != null) {
            // stop and release free the player's decoders; the field is then cleared so later
            // callbacks find no player.
            try {
                exoPlayer.stop();
                exoPlayer.release();
            } catch (Throwable ignored) {
            }
            exoPlayer = null;
        }

        if (media3PlayerView != null) {
            media3PlayerView = null;
        }

        // The remaining cleanup runs after the framework's own destroy.
        super.onDestroy();

        // ================= STOP DIRECT VIDEO =================
        if (videoView != null) {
            try {
                videoView.stopPlayback();
                videoView.setVideoURI(null);
                // The early-ending poll is removed only inside the VideoView branch.
                if (endRunnable != null) {
                    endHandler.removeCallbacks(endRunnable);
                }
            } catch (Exception e) {
            }
        }

        // Stops the retry loop and clears any pending refresh.
        if (internetRetryHandler != null) {
            internetRetryHandler.removeCallbacks(internetRetryRunnable);
        }

        internetRetryRunning = false;
        pendingPlay3yRefresh = false;
        pendingRefreshTid = "";
        pendingRefreshChannel = "";

        if (internetStatusText != null) {
            internetStatusText.setVisibility(View.GONE);
        }

        // release frees the YouTube player's WebView.
        if (youtubePlayerView != null) {
            youtubePlayerView.release();
        }

        // Interrupts a running request and drops the queued ones.
        networkExecutor.shutdownNow();

        System.gc();
    }

    /**
     * Online means the active network has both the INTERNET and VALIDATED capabilities. VALIDATED
     * is set only after the system's own connectivity check succeeds, so a network joined without
     * working internet counts as offline.
     */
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

            // Both capabilities are required; INTERNET alone is not enough.
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        } catch (Throwable e) {
            Log.e("INTERNET_CHECK", "Internet check failed; treating as offline", e);
            return false;
        }
    }


    /**
     * Posts one check after 3 seconds unless one is already pending, and shows the failure banner
     * at once.
     */
    private void scheduleInternetRetry() {

        try {
            if (!isActivityAlive()) {
                internetRetryRunning = false;
                return;
            }

            // A check is already pending: nothing new is posted.
            if (internetRetryRunning) {
                return;
            }

            // The flag is set before posting, so calls that arrive during the wait return early.
            internetRetryRunning = true;

            safeShowInternetFailureMessage();

            // Removing first guarantees a single queued check.
            internetRetryHandler.removeCallbacks(internetRetryRunnable);
            internetRetryHandler.postDelayed(internetRetryRunnable, INTERNET_RETRY_DELAY_MS);

        } catch (Throwable e) {
            internetRetryRunning = false;
            Log.e("INTERNET_RETRY", "Unable to schedule retry", e);
        }
    }

    /**
     * Hides every surface, shows the loader and resets the Media3 player while the next item is
     * being fetched.
     */
    private void beginMedia3EndTransition() {

        // Hide the finished Media 3 surface and show the loading overlay
        // while the next video is requested.
        media3Transitioning = true;

        // Start a new direct-playback generation.
        directPlaybackGeneration++;

        // Runs at once when called on the main thread, as it is from the player listener.
        runOnUiThread(() -> {

            try {

                // PLAYBACK_NONE makes the listener's direct-mode checks fail, so events caused by
                // the reset below are ignored.
                activePlaybackMode = PLAYBACK_NONE;

                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                    loadingOverlay.bringToFront();
                }

                if (progressLoading != null) {
                    progressLoading.setVisibility(View.VISIBLE);
                }

                if (media3PlayerView != null) {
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

                // Clearing the items leaves the player empty until playDirectVideoUrl sets the
                // next one.
                if (exoPlayer != null) {
                    try {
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

    /**
     * Records the refresh as pending first. Offline, it shows the banner and a waiting text and
     * leaves the retry loop to call refreshPlay3yNow later. Online, it clears the pending state
     * and refreshes at once.
     */
    private void refreshPlaylistAndPlayNext(String finishedVideoId) {

        final String finishedTid =
                finishedVideoId == null ? "" : finishedVideoId.trim();

        final String tvChannelId =
                currentTvChannelId == null ? "" : currentTvChannelId.trim();

        if (finishedTid.isEmpty()) {
            Log.e("AUTO_NEXT", "Cannot refresh play3y.php: finishedVideoId is EMPTY");
            return;
        }

        // Stored before the network check, so an offline result finds the targets ready.
        pendingRefreshTid = finishedTid;
        pendingRefreshChannel = tvChannelId;
        pendingPlay3yRefresh = true;

        // The retry loop replays the refresh once the network is validated again.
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

        // Online: the pending state is cleared, so refreshPlay3yNow shows the loader instead of
        // the banner.
        pendingPlay3yRefresh = false;
        pendingRefreshTid = "";
        pendingRefreshChannel = "";

        refreshPlay3yNow(finishedTid, tvChannelId);
    }


    /**
     * Fetches play3y for the finished tid with cache busting and plays the first item returned:
     * array[0], videos[0], or the reply object itself. Failure stores the pending state and starts
     * the retry loop.
     */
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

        // Encoding failure is treated like a network problem: the state is stored and the loop
        // retries.
        try {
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

        // While a refresh is pending, the banner stays up; otherwise the loader shows.
        runOnUiThread(() -> {

            if (pendingPlay3yRefresh) {
                showInternetFailureMessage();
            } else if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.VISIBLE);
            }

            if (txtDescription != null) {
                txtDescription.setText("Loading next video...");
            }
        });

        // The request runs on the executor, behind any queued network work.
        networkExecutor.execute(() -> {

            HttpURLConnection conn = null;

            try {

                URL url = new URL(freshPlay3yUrl);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);

                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Pragma", "no-cache");
                conn.setRequestProperty("Accept", "application/json");

                int responseCode = conn.getResponseCode();

                Log.d("AUTO_NEXT", "PLAY3Y HTTP = " + responseCode);

                InputStream inputStream =
                        (responseCode >= 200 && responseCode < 300)
                                ? conn.getInputStream()
                                : conn.getErrorStream();

                if (inputStream == null) {
                    throw new Exception("Empty play3y response");
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8)
                );

                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                String jsonResponse = response.toString().trim();

                Log.d("AUTO_NEXT", "PLAY3Y RESPONSE = " + jsonResponse);

                // A non-2xx status or an empty body counts as a failure.
                if (responseCode < 200 || responseCode >= 300 || jsonResponse.isEmpty()) {
                    throw new Exception("play3y request failed. HTTP=" + responseCode);
                }

                JSONObject nextVideo;

                // A bare array gives its first item, or null when it is empty.
                if (jsonResponse.startsWith("[")) {
                    JSONArray array = new JSONArray(jsonResponse);
                    nextVideo = array.length() > 0 ? array.getJSONObject(0) : null;
                } else {
                    JSONObject root = new JSONObject(jsonResponse);
                    JSONArray videos = root.optJSONArray("videos");

                    // An object without a usable videos array is taken as the video itself, for
                    // example a reply with video_url at its top level.
                    nextVideo = videos != null && videos.length() > 0
                            ? videos.getJSONObject(0)
                            : root;
                }

                if (nextVideo == null) {
                    throw new Exception("play3y returned no next video");
                }

                JSONObject finalNextVideo = nextVideo;

                runOnUiThread(() -> {

                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    // Success clears the pending flag and the banner before playback starts.
                    pendingPlay3yRefresh = false;
                    hideInternetFailureMessage();

                    playFreshVideoDirectly(finalNextVideo);
                });

            } catch (Exception e) {

                Log.e("AUTO_NEXT", "PLAY3Y refresh failed", e);

                // Failure stores the targets again, so the retry loop can repeat this request.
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
     * Plays one item from a refresh reply, taking its tid from tid, id or video_id. The dispatch
     * order matches playSelectedServerVideo, but the channel text is not updated and only direct
     * items are mirrored.
     */
    private void playFreshVideoDirectly(JSONObject video) {

        if (video == null) {
            Log.e("AUTO_NEXT", "Fresh video object is NULL");
            return;
        }

        String videoUrl = video.optString("video_url", "").trim();
        // tid is tried before id here, the reverse of the playlist paths.
        String tid = video.optString("tid", "").trim();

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

        // An item without a URL is treated as a failed refresh and retried.
        if (videoUrl.isEmpty()) {
            Log.e("AUTO_NEXT", "Fresh video URL is EMPTY");
            showInternetFailureMessage();
            pendingRefreshTid = currentVideoTid == null ? "" : currentVideoTid.trim();
            pendingRefreshChannel = currentTvChannelId == null ? "" : currentTvChannelId.trim();
            pendingPlay3yRefresh = true;
            scheduleInternetRetry();
            return;
        }

        // The next video becomes the current one, as on the other play paths, so the next end asks
        // for the video after it and the comments follow it.
        if (!tid.isEmpty()) {
            currentVideoTid = tid;
            // The loop has no break, so the last matching playlist entry sets currentIndex; an
            // item that is not in the list leaves the index unchanged.
            for (int i = 0; i < playlistItems.size(); i++) {
                JSONObject item = playlistItems.get(i);
                if (tid.equals(item.optString("id", "").trim()) || tid.equals(item.optString("tid", "").trim())) {
                    currentIndex = i;
                }
            }
            restartApprovedCommentQueue();
        }

        // YouTube items are handled first, before the description is applied.
        if (isYoutubeUrl(videoUrl)) {

            switchPlaybackSurface(PLAYBACK_YOUTUBE);

            String videoId = extractYoutubeId(videoUrl);

            Log.d("AUTO_NEXT", "FRESH YOUTUBE ID = " + videoId);

            // No id: the loader is hidden and playback stops here.
            if (videoId.isEmpty()) {
                Log.e("AUTO_NEXT", "Could not extract YouTube ID");
                loadingOverlay.setVisibility(View.GONE);
                return;
            }

            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);

            youtubePlayerView.setVisibility(View.VISIBLE);
            loadingOverlay.setVisibility(View.VISIBLE);

            youtubeEndingTriggered = false;
            youtubeDuration = 0f;
            youtubeCurrentSecond = 0f;

            // Loads now if the player is ready, or queues the id for onReady.
            if (globalYouTubePlayer != null && isYoutubeReady) {
                Log.d("AUTO_NEXT", "LOADING FRESH YOUTUBE VIDEO = " + videoId);
                globalYouTubePlayer.loadVideo(videoId, 0f);
            } else {
                Log.e("AUTO_NEXT", "YouTube player is NOT READY");
                pendingVideoId = videoId;
            }

            return;
        }

        // The description and advert flag are applied for the non-YouTube paths below.
        String description = video.optString("description", "").trim();
        currentVideoIsAdvert = isAdvertDescription(description);

        if (txtDescription != null) {
            txtDescription.setText(description);
            txtDescription.setVisibility(View.VISIBLE);
        }

        // Direct items take the Media3 path, which reads txtDescription, set just above.
        if (isDirectVideoUrl(videoUrl)) {

            currentVideoIsAdvert = isAdvertDescription(description);
            showMovieBadge(false);

            switchPlaybackSurface(PLAYBACK_DIRECT);
            applyDirectVideoUiByDescription();

            playDirectVideoUrl(videoUrl);
            return;

        }

        // Facebook pages get their own user agent and unmute handling.
        if (isFacebookUrl(videoUrl)) {
            switchPlaybackSurface(PLAYBACK_WEBVIEW);
            playFacebookUrl(videoUrl);
            return;
        }

        switchPlaybackSurface(PLAYBACK_WEBVIEW);
        playWebViewUrl(videoUrl);
    }



    /**
     * Injects a script that unmutes and plays each video element and clicks buttons labelled
     * unmute or sound on, then installs a 300 ms page timer that repeats this. A window flag keeps
     * the timer to one per page, and each failing step is swallowed inside the script.
     */
    private void forceFacebookVideosUnmuted(WebView view) {

        if (view == null) {
            return;
        }

        // Matching on aria-label and title is case-insensitive; the button text must equal unmute
        // exactly after lower-casing.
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

        // evaluateJavascript must run on the UI thread, and every caller here runs there.
        view.evaluateJavascript(
                js,
                result -> Log.d(
                        "FACEBOOK_AUDIO",
                        "Facebook audio command executed"
                )
        );
    }


    /**
     * Makes the panel visible and, after layout, places it one panel width to the right and slides
     * it in over 300 ms. The channel list is fetched on each open.
     */
    private void openFullscreenChannelPanel() {

        fullscreenChannelPanel.setVisibility(View.VISIBLE);
        // Posted so that getWidth is measured before the start position is set.
        fullscreenChannelPanel.post(() -> {
            fullscreenChannelPanel.setTranslationX(fullscreenChannelPanel.getWidth());
            fullscreenChannelPanel.animate()
                    .translationX(0f)
                    .setDuration(300)
                    .start();

        });
        // Fetched on each open, so new channels appear without restarting the screen.
        loadFullscreenChannels();
    }







    /**
     * Fetches the channel list, which must have success true, filling missing colour fields with
     * defaults. It replaces channelList, applies the colours and logo of the current channel (or
     * channel1), and binds an adapter whose click checks access before switching channels.
     */
    private void loadFullscreenChannels() {
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                URL url = new URL("https://tvchannels.example/channels.php");

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int httpCode = connection.getResponseCode();

                InputStream inputStream;

                if (httpCode >= 200 && httpCode < 300) {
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
                    builder.append(line);
                }

                reader.close();

                String responseText = builder.toString().trim();

                Log.d("FULLSCREEN_CHANNELS", responseText);

                JSONObject json = new JSONObject(responseText);

                // success must be present and true; otherwise the message becomes the error.
                if (!json.optBoolean("success", false)) {
                    throw new Exception(
                            json.optString("message", "Unable to load channels")
                    );
                }

                JSONArray array = json.optJSONArray("channels");

                if (array == null) {
                    array = new JSONArray();
                }

                // Built off the UI thread, then swapped in on it.
                ArrayList<ChannelModel> fetchedChannels = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);

                    String id = object.optString("id", "");
                    String name = object.optString("name", "");
                    String image = object.optString("image", "");

                    // Missing colours take fixed defaults, which applyChannelColors then parses.
                    String color = object.optString("color", "#151515");
                    String color2 = object.optString("color2", "#010648");
                    String textcolor = object.optString("textcolor", "#fff");

                    fetchedChannels.add(
                            new ChannelModel(
                                    id,
                                    name,
                                    image,
                                    color,
                                    color2,
                                    textcolor
                            )
                    );
                }

                // channelList is replaced on the UI thread, where the logo lookup reads it.
                runOnUiThread(() -> {
                    channelList.clear();
                    channelList.addAll(fetchedChannels);

                    Log.d(
                            "FULLSCREEN_CHANNELS",
                            "CHANNEL COUNT = " + channelList.size()
                    );


                    // Falls back to channel1 when no channel is current.
                    String initialChannelId = currentTvChannelId;
                    // If no channel ID is passed, default to channel1
                    if (initialChannelId == null || initialChannelId.trim().isEmpty()) {
                        initialChannelId = "channel1";
                    }

                    // Only the channel whose id matches exactly gets its colours and logo applied.
                    if (!initialChannelId.trim().isEmpty()) {
                        for (ChannelModel channel : channelList) {
                            if (initialChannelId.trim().equals(channel.getId())) {
                                // Apply the current channel's colors and logo
                                applyChannelColors(channel);
                                showChannelLogo(channel);
                                Log.d("CHANNEL_COLOR", "Initial channel colors applied: " + channel.getName());
                                break;
                            }
                        }
                    }

                    // A new adapter is bound each time the list loads.
                    channelAdapter = new ChannelAdapter(
                            channelList,
                            selectedChannel -> {
                                Log.d(
                                        "TV_CHANNEL",
                                        "CLICKED CHANNEL ID = "
                                                + selectedChannel.getId()
                                );

                                playSelectedFullscreenChannel(
                                        selectedChannel
                                );
                            }
                    );

                    recyclerFullscreenChannels.setAdapter(
                            channelAdapter
                    );





                });

            } catch (Exception e) {
                Log.e("FULLSCREEN_CHANNELS", "Unable to load channels", e);

                // A failed load only shows a toast; the panel stays open with its old list.
                runOnUiThread(() -> {
                    Toast.makeText(
                            FullscreenVideoActivity.this,
                            "Unable to load TV channels",
                            Toast.LENGTH_SHORT
                    ).show();
                });

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }


    /**
     * Validates the tapped channel and hands it to the access check, which switches only if access
     * is allowed.
     */
    private void playSelectedFullscreenChannel(
            ChannelModel selectedChannel
    ) {
        // Guard against null channel reference
        if (selectedChannel == null) {
            return;
        }

        // A missing id stops here with a toast.
        String channelId = selectedChannel.getId();

        if (channelId == null || channelId.trim().isEmpty()) {

            Toast.makeText(
                    this,
                    "TV channel ID is missing",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // Verify subscriber payment access before switching channel
        checkChannelAccess(
                channelId.trim(),
                selectedChannel
        );
    }




    /**
     * Asks the server whether this device may watch the channel, with 5-second timeouts. On allow,
     * a tapped channel is applied in full and the panel closes, while a call without a model sets
     * the id and loads the logo, ticker and playlist. On deny, the payment screen opens with the
     * channel and device ids and, for a tapped channel, its name, image and colours.
     */
    private void checkChannelAccess(
            String channelId,
            ChannelModel selectedChannel
    ) {
        if (channelId == null || channelId.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "TV channel ID is missing",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Read the device ID if not available yet
        if (deviceId == null || deviceId.trim().isEmpty()) {
            // Falls back to the system id when the stored one is missing.
            deviceId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        }

        // Trimmed copies are captured for the background task.
        String tvChannelId = channelId.trim();
        String currentDeviceId = deviceId == null
                ? ""
                : deviceId.trim();

        if (currentDeviceId.isEmpty()) {
            Toast.makeText(
                    this,
                    "Unable to get device ID",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Show loading overlay while checking channel access
        runOnUiThread(() -> {
            // Shows the loader while the check runs.
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.VISIBLE);
            }
        });

        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                String encodedTvChannelId =
                        URLEncoder.encode(
                                tvChannelId,
                                "UTF-8"
                        );

                String encodedDeviceId =
                        URLEncoder.encode(
                                currentDeviceId,
                                "UTF-8"
                        );

                // Both parameters are URL-encoded.
                String urlText =
                        "https://tvchannels.example/check_channel_access.php?"
                                + "tvchannelid=" + encodedTvChannelId
                                + "&deviceid=" + encodedDeviceId;

                Log.d(
                        "CHANNEL_ACCESS",
                        "CHECK URL = " + urlText
                );

                URL url = new URL(urlText);

                connection =
                        (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                // Short timeouts, so the loader does not hang long on a dead network.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                connection.setRequestProperty(
                        "Accept",
                        "application/json"
                );

                int responseCode =
                        connection.getResponseCode();

                InputStream inputStream;

                if (
                        responseCode >= 200
                                && responseCode < 300
                ) {
                    inputStream =
                            connection.getInputStream();
                } else {
                    inputStream =
                            connection.getErrorStream();
                }

                if (inputStream == null) {
                    throw new Exception(
                            "Empty access-check response"
                    );
                }

                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        inputStream,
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

                String responseText =
                        builder.toString().trim();

                Log.d(
                        "CHANNEL_ACCESS",
                        "HTTP = " + responseCode
                );

                Log.d(
                        "CHANNEL_ACCESS",
                        "RESPONSE = " + responseText
                );

                // A non-2xx status becomes an error that carries the body.
                if (
                        responseCode < 200
                                || responseCode >= 300
                ) {
                    throw new Exception(
                            "HTTP "
                                    + responseCode
                                    + ": "
                                    + responseText
                    );
                }

                if (responseText.isEmpty()) {
                    throw new Exception(
                            "Empty access-check JSON"
                    );
                }

                JSONObject json =
                        new JSONObject(responseText);

                // success must be true for the reply to count; otherwise its message becomes the
                // error.
                boolean success =
                        json.optBoolean(
                                "success",
                                false
                        );

                if (!success) {
                    throw new Exception(
                            json.optString(
                                    "message",
                                    "Channel access check failed"
                            )
                    );
                }

                // A missing allow field means no access.
                boolean allow =
                        json.optBoolean(
                                "allow",
                                false
                        );

                final String finalDeviceId =
                        currentDeviceId;

                // The decision is applied on the UI thread.
                runOnUiThread(() -> {
                    if (allow) {
                        Log.d(
                                "CHANNEL_ACCESS",
                                "ACCESS GRANTED: "
                                        + tvChannelId
                        );

                        // A tapped channel switches everything, including colours and logo from
                        // its model.
                        if (selectedChannel != null) {
                            applySelectedChannel(
                                    selectedChannel
                            );

                            closeFullscreenChannelPanel();
                        } else {
                            // The startup path has no model, so the logo comes from
                            // loadSelectedChannelLogo's lookup.
                            currentTvChannelId =
                                    tvChannelId;

                            loadSelectedChannelLogo();
                            loadScrollingAdvert(
                                    tvChannelId
                            );
                            loadTVChannel(
                                    "",
                                    tvChannelId
                            );
                        }

                        // The loader hides here, while the playlist request is still running.
                        if (loadingOverlay != null) {
                            loadingOverlay.setVisibility(View.GONE);
                        }

                    } else {
                        Log.d(
                                "CHANNEL_ACCESS",
                                "PAYMENT REQUIRED: "
                                        + tvChannelId
                        );

                        if (loadingOverlay != null) {
                            loadingOverlay.setVisibility(View.GONE);
                        }

                        // Denied: the payment screen receives what it needs to show this channel.
                        Intent intent =
                                new Intent(
                                        FullscreenVideoActivity.this,
                                        PaymentChannelActivity.class
                                );

                        intent.putExtra(
                                "TV_CHANNEL_ID",
                                tvChannelId
                        );

                        intent.putExtra(
                                "DEVICE_ID",
                                finalDeviceId
                        );

                        // Name, image and colours are passed only for a tapped channel.
                        if (selectedChannel != null) {
                            intent.putExtra(
                                    "CHANNEL_NAME",
                                    selectedChannel.getName()
                            );

                            intent.putExtra(
                                    "TV_CHANNEL_IMAGE",
                                    selectedChannel.getImage()
                            );

                            intent.putExtra(
                                    "TV_CHANNEL_COLOR",
                                    selectedChannel.getColor()
                            );

                            intent.putExtra(
                                    "TV_CHANNEL_COLOR2",
                                    selectedChannel.getColor2()
                            );

                            intent.putExtra(
                                    "TV_CHANNEL_TEXTCOLOR",
                                    selectedChannel.getTextcolor()
                            );
                        }

                        startActivity(intent);
                    }
                });

            } catch (Exception e) {
                // A failed check is not the same as a denial: no payment screen, just a toast.
                Log.e(
                        "CHANNEL_ACCESS",
                        "CHANNEL ACCESS CHECK FAILED",
                        e
                );

                // The loader is hidden so the user is not left waiting.
                runOnUiThread(() -> {
                    if (loadingOverlay != null) {
                        loadingOverlay.setVisibility(View.GONE);
                    }

                    Toast.makeText(
                            FullscreenVideoActivity.this,
                            "Unable to verify channel payment",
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



    /**
     * Slides the panel out by its width and hides it when the animation ends. There is no open
     * flag here, so it runs even when the panel is already closed.
     */
    private void closeFullscreenChannelPanel() {
        fullscreenChannelPanel.animate()
                .translationX(fullscreenChannelPanel.getWidth())
                .setDuration(300)
                .withEndAction(() -> {
                    fullscreenChannelPanel.setVisibility(View.GONE);
                })
                .start();
    }

    /**
     * Sizes the VideoView from the MediaPlayer's video size and the real display size: fit keeps
     * the whole video inside, stretch uses the screen size, and zoom fills and crops. For example,
     * a 1920x1080 video on a 1280x800 screen has ratio 1.78 > 1.6, so fit gives 1280x720 and zoom
     * gives 1422x800.
     */
    private void applyHardwareAspectRatio(MediaPlayer player, int mode) {
        // Guard against uninitialized objects
        if (videoView == null || player == null) return;

        try {
            int videoWidth = player.getVideoWidth();
            int videoHeight = player.getVideoHeight();

            // A size of 0 means the video size is not known yet, and nothing is changed.
            if (videoWidth == 0 || videoHeight == 0) return;

            // Fetch the real display resolution (includes navigation bar bounds)
            android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
            // getRealMetrics includes the system bar areas, matching the immersive fullscreen
            // window.
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            // Grab the view layout configuration
            android.view.ViewGroup.LayoutParams params = videoView.getLayoutParams();

            // Unknown modes leave the params as they are.
            switch (mode) {
                case ASPECT_FIT: // [Fit] - Keep aspect ratio, fit inside the screen
                    float targetRatio = (float) videoWidth / videoHeight;
                    float screenRatio = (float) screenWidth / screenHeight;

                    // A video wider than the screen is limited by the width; otherwise by the
                    // height.
                    if (targetRatio > screenRatio) {
                        params.width = screenWidth;
                        params.height = (int) (screenWidth / targetRatio);
                    } else {
                        params.height = screenHeight;
                        params.width = (int) (screenHeight * targetRatio);
                    }
                    break;

                case ASPECT_STRETCH: // [Fill] - Stretch to the whole screen (distorts natural ratios)
                    params.width = screenWidth;
                    params.height = screenHeight;
                    break;

                case ASPECT_ZOOM: // [Crop] - Keep aspect ratio, overflow the screen
                    float cropRatio = (float) videoWidth / videoHeight;
                    float cropScreenRatio = (float) screenWidth / screenHeight;

                    // Zoom does the opposite of fit: the wider side overflows, so the other side
                    // fills the screen.
                    if (cropRatio > cropScreenRatio) {
                        // Fill height completely and scale width out to crop sides off-screen
                        params.height = screenHeight;
                        params.width = (int) (screenHeight * cropRatio);
                    } else {
                        // Fill width completely and scale height out to crop top/bottom off-screen
                        params.width = screenWidth;
                        params.height = (int) (screenWidth / cropRatio);
                    }
                    break;
            }

            // Push the layout parameters back on the main thread
            runOnUiThread(() -> {
                // The params are applied on the UI thread, so this method can be called from
                // player callbacks.
                videoView.setLayoutParams(params);
                android.util.Log.d("VMIX_ASPECT", "Applied Mode [" + mode + "] Dimensions: " + params.width + "x" + params.height);
            });

        } catch (Exception e) {
            android.util.Log.e("VMIX_ASPECT", "Aspect calculations configuration failure", e);
        }
    }






    /**
     * true hides all five transport buttons, false shows them.
     */
    private void updateControlVisibility(boolean forceHidden) {
        int visibility =
                forceHidden
                        ? View.GONE
                        : View.VISIBLE;





        btnPlayPause.setVisibility(visibility);
        btnBackward.setVisibility(visibility);
        btnForward.setVisibility(visibility);
        btnPrevious.setVisibility(visibility);
        btnNext.setVisibility(visibility);



    }

    /**
     * Applies color to the label background, color2 to the ticker strip and textcolor to both
     * texts. An unparsable value falls back to a fixed red, dark blue or white, and a blank value
     * leaves the view unchanged.
     */
    private void applyChannelColors(ChannelModel channel) {
        if (channel == null) {
            Log.e(
                    "CHANNEL_COLOR",
                    "Channel is NULL"
            );
            return;
        }

        String color = channel.getColor();
        String color2 = channel.getColor2();
        String textcolor = channel.getTextcolor();

        Log.d(
                "CHANNEL_COLOR",
                "================================"
        );

        Log.d(
                "CHANNEL_COLOR",
                "CHANNEL = " + channel.getName()
        );

        Log.d(
                "CHANNEL_COLOR",
                "ID = " + channel.getId()
        );

        Log.d(
                "CHANNEL_COLOR",
                "color = " + color
        );

        Log.d(
                "CHANNEL_COLOR",
                "color2 = " + color2
        );

        Log.d(
                "CHANNEL_COLOR",
                "textcolor = " + textcolor
        );

        // A blank color leaves the label background as it was.
        if (color != null
                && !color.trim().isEmpty()) {
            try {
                txtPromotionLabel.setBackgroundColor(
                        Color.parseColor(
                                color.trim()
                        )
                );
            } catch (Exception e) {
                Log.e(
                        "CHANNEL_COLOR",
                        "Invalid color: " + color,
                        e
                );
                // An invalid label colour falls back to a fixed red.
                txtPromotionLabel.setBackgroundColor(Color.parseColor("#D80A17")); // Default red
            }
        }

        // An invalid ticker colour falls back to a fixed dark blue.
        try {
            if (color2 != null && !color2.trim().isEmpty()) {
                // Apply color2 to the ticker container
                scrollTickerContainer.setBackgroundColor(Color.parseColor(color2.trim()));
            }
        } catch (Exception e) {
            Log.e("CHANNEL_COLOR", "Invalid color2: " + color2, e);
            // Fall back to the default #010648
            scrollTickerContainer.setBackgroundColor(Color.parseColor("#010648"));
        }

        // The same text colour is applied to the label and the ticker.
        try {
            if (textcolor != null && !textcolor.trim().isEmpty()) {
                int safeTextColor = Color.parseColor(textcolor.trim());
                txtPromotionLabel.setTextColor(safeTextColor);
                txtTicker.setTextColor(safeTextColor);
            }
        } catch (Exception e) {
            // A three-digit value such as the #fff default is rejected by Color.parseColor, which
            // accepts #RRGGBB, #AARRGGBB and some colour names, so it lands here and the text
            // turns white.
            Log.e("CHANNEL_COLOR", "Invalid textcolor: " + textcolor, e);
            txtPromotionLabel.setTextColor(Color.parseColor("#ffffff")); // Fallback to pure white text
            txtTicker.setTextColor(Color.parseColor("#ffffff"));
        }
    }


    /**
     * Polls the VideoView each second. Once it is playing with 8 seconds or less left, it stops
     * the video and reloads the channel, and the loop ends. Any previous poll is cancelled first;
     * for example, duration 120 000 and position 112 500 leave 7 500 ms, which triggers.
     */
    private void monitorEarlyEnding() {
        if (endRunnable != null) {
            endHandler.removeCallbacks(endRunnable);
        }

        endRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // isPlaying must be true, so a paused video near its end does not trigger.
                    if (videoView != null
                            && videoView.isPlaying()
                            && (videoView.getDuration() - videoView.getCurrentPosition() <= 8000)) { // 8 seconds

                        videoView.stopPlayback();
                        playNextVideo();
                        return;
                    }
                } catch (Exception e) {
                    // IGNORE
                }

                // Polls again after one second until the trigger fires.
                endHandler.postDelayed(this, 1000);
            }
        };

        endHandler.post(endRunnable);
    }

    /**
     * Shows pair index on the label and the ticker, then scrolls the text from the right edge to
     * past the left edge. When the animation ends, the next index is shown, wrapping to 0. The
     * duration is 12 ms per pixel of text width with a 60-second minimum; for example, a 6000 px
     * text takes 72 seconds.
     */
    private void showTickerMessage(int index) {
        if (tickerMessages.isEmpty()) return;

        // 1. Set the corresponding Promotor Company Name to txtPromotionLabel
        txtPromotionLabel.setText(tickerCompanies.get(index));

        // 2. Set the corresponding Advert Message to txtTicker
        txtTicker.setText(tickerMessages.get(index));

        // 3. Animate the marquee scroll action
        txtTicker.post(() -> {
            // Posted so that measureText and the screen width are read after the new text has been
            // set.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            float textWidth = txtTicker.getPaint().measureText(txtTicker.getText().toString());

            txtTicker.setTranslationX(screenWidth);

            // The text moves from just off the right edge until its end has left the left edge.
            ObjectAnimator animator = ObjectAnimator.ofFloat(txtTicker, "translationX", screenWidth, -textWidth);
            animator.setInterpolator(new LinearInterpolator());
            // For example, 3000 px gives 36 seconds, which is raised to the 60-second minimum.
            animator.setDuration(Math.max(60000, (long) (textWidth * 12)));

            // The chain of ends drives the rotation; each message starts a new animator.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    currentTickerIndex++;
                    if (currentTickerIndex >= tickerMessages.size()) {
                        currentTickerIndex = 0;
                    }
                    // Move on to the matching pair in the lists
                    showTickerMessage(currentTickerIndex);
                }
            });

            animator.start();
        });
    }


    /**
     * Fades the controls out over 300 ms and sets them to GONE at the end; the flag is cleared
     * immediately.
     */
    private void hideVideoControls() {
        videoControls.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(() -> {
                    videoControls.setVisibility(View.GONE);
                })
                .start();

        controlsVisible = false;
    }


    /**
     * Makes the channel current at once and fetches play3y with an empty tid. It accepts an array,
     * a videos or data array, or a single object with video_url, and needs at least one item.
     * Success replaces the playlist, clears the pending retry state and plays the first item as
     * the current video; failure records a channel-load retry and starts the retry loop.
     */
    private void loadTVChannel(String tid, String tvchannel) {
        if (tvchannel == null || tvchannel.trim().isEmpty()) {
            Toast.makeText(this, "TV channel ID is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        final String cleanTvChannel = tvchannel.trim();
        // Set before the request, so ticker replies and retries already see the new channel.
        currentTvChannelId = cleanTvChannel;

        Log.d("TV_CHANNEL", "========================================");
        Log.d("TV_CHANNEL", "SELECTED TV CHANNEL ID = " + currentTvChannelId);

        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                // The tid sent is always empty; the tid argument is not used in the request.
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
                // The request carries a generic browser user agent.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");

                int responseCode = connection.getResponseCode();
                Log.d("TV_CHANNEL", "HTTP CODE = " + responseCode);

                InputStream stream = responseCode >= 200 && responseCode < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                if (stream == null) {
                    throw new Exception("Empty server response");
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8)
                );

                StringBuilder response = new StringBuilder();
                String line;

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

                // Reply shapes are tried in order: a bare array, videos, data, then the object
                // itself if it has video_url.
                if (body.startsWith("[")) {
                    videosArray = new JSONArray(body);
                } else {
                    JSONObject root = new JSONObject(body);

                    videosArray = root.optJSONArray("videos");

                    if (videosArray == null) {
                        videosArray = root.optJSONArray("data");
                    }

                    // A single object with video_url is wrapped as a one-item list.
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
                    JSONObject video = videosArray.getJSONObject(i);
                    Log.d("TV_CHANNEL", "VIDEO " + i + " = " + video.toString());
                    videos.add(video);
                }

                // An empty list is treated as a failure and enters the retry path.
                if (videos.isEmpty()) {
                    throw new Exception("No videos returned for TV channel " + cleanTvChannel);
                }

                // The playlist is replaced on the UI thread.
                runOnUiThread(() -> {
                    try {
                        playlistItems.clear();
                        playlistItems.addAll(videos);
                        // Playback restarts at the first item of the new list.
                        currentIndex = 0;

                        Log.d("TV_CHANNEL", "PLAYLIST SIZE = " + playlistItems.size());
                        Log.d("TV_CHANNEL", "PLAYING CHANNEL = " + currentTvChannelId);

                        setupVideoList();

                        setupVideoList();

                        if (!videos.isEmpty()) {
                            // Success clears every pending retry flag and target and hides the
                            // banner.
                            pendingChannelLoadRetry = false;
                            pendingPlay3yRefresh = false;
                            pendingRefreshTid = "";
                            pendingRefreshChannel = "";
                            safeHideInternetFailureMessage();
                            JSONObject firstVideo = videos.get(0);

                            String selectedVideoId = firstVideo.optString("id", "").trim();

                            if (selectedVideoId.isEmpty()) {
                                selectedVideoId = firstVideo.optString("tid", "").trim();
                            }

                            // The first item's id, or else tid, becomes the current video before
                            // playback, so comments follow it.
                            currentVideoTid = selectedVideoId;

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
                // Failure stores the channel for a full reload; pendingChannelLoadRetry makes the
                // retry loop call this method again.
                Log.e("TV_CHANNEL", "FAILED TO LOAD TV CHANNEL", e);

                pendingRefreshTid =
                        currentVideoTid == null
                                ? ""
                                : currentVideoTid.trim();

                pendingRefreshChannel = cleanTvChannel;
                pendingPlay3yRefresh = true;
                // Marks the retry as a channel reload instead of a next-video refresh.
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

                // Called from the executor thread; it posts the check on the main-looper retry
                // handler.
                scheduleInternetRetry();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }


    /**
     * Shows the controls and fades them in over 300 ms.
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
     * Fills the contact panel. Without a channel it shows placeholders; otherwise it fetches the
     * channel's contact fields, using a default company text and Not available for empty fields.
     */
    private void loadContactData() {
        String tvChannel = currentTvChannelId == null ? "" : currentTvChannelId.trim();

        // No channel: placeholders are shown without a request.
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

                // A non-2xx status shows the failure placeholders.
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

                // A missing company falls back to a fixed text; missing phone, email and website
                // show Not available.
                String company = json.optString("company", "Example Television");
                String phone = json.optString("phone", "");
                String email = json.optString("email", "");
                String website = json.optString("website", "");

                // The texts are set on the UI thread.
                runOnUiThread(() -> {
                    txtContactCompany.setText(company);
                    txtContactPhone.setText("📞  Phone: " + (phone.isEmpty() ? "Not available" : phone));
                    txtContactEmail.setText("✉  Email: " + (email.isEmpty() ? "Not available" : email));
                    txtContactWebsite.setText("🌐  Website: " + (website.isEmpty() ? "Not available" : website));
                });

            } catch (Exception e) {
                Log.e("CONTACT", "FAILED TO LOAD CONTACT DATA", e);

                // On failure, all four lines show placeholder text.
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


    /**
     * Default WebView setup, in place until a play method replaces the clients. Every navigation
     * stays in the WebView, the unmute script runs on page finish and again after 0.5, 1.5 and 3
     * seconds, and the loader hides at 100 % progress or when the page finishes.
     */
    private void setupFullscreenWebView() {
        WebSettings settings = webView.getSettings();

        // Media may start without a user gesture, so pages can autoplay.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // File and content access are enabled for pages in this WebView.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        settings.setMixedContentMode(
                android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        );

        // The hardware layer is used for smoother video in pages.
        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);

        webView.setBackgroundColor(android.graphics.Color.BLACK);

        // playWebViewUrl and playFacebookUrl later replace this client with their own.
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

                // The unmute script runs at once and three more times as the page's scripts
                // settle.
                forceFacebookVideosUnmuted(view);

                view.postDelayed(() ->
                        forceFacebookVideosUnmuted(view), 500);

                view.postDelayed(() ->
                        forceFacebookVideosUnmuted(view), 1500);

                view.postDelayed(() ->
                        forceFacebookVideosUnmuted(view), 3000);

                // A finishing or destroyed activity leaves the views untouched.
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
                // Returning false lets the WebView load every navigation itself, whatever the
                // scheme.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                Log.d("WEBVIEW_PROGRESS", "PROGRESS = " + newProgress);

                // Progress of 100 also hides the loader, in case onPageFinished comes late.
                if (newProgress >= 100 && loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Picks the logo in up to three steps and stops at the first one that yields an image. The
     * intent's image is used even after a channel change, because that step does not compare it
     * with the selected channel id.
     */
    private void loadSelectedChannelLogo() {
        String selectedChannelId =
                currentTvChannelId == null
                        ? ""
                        : currentTvChannelId.trim();

        // No channel: nothing to look up.
        if (selectedChannelId.isEmpty()) {
            Log.e("CHANNEL_LOGO", "Cannot load logo: channel ID is empty");
            return;
        }

        // 1) Image link passed in the intent.
        String imageFromIntent =
                getIntent().getStringExtra("TV_CHANNEL_IMAGE");

        // The intent's image is used whenever it is present.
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

                // The first channel whose id matches wins.
                for (int i = 0; i < channelsArray.length(); i++) {
                    JSONObject channel = channelsArray.getJSONObject(i);

                    String channelId = channel.optString("id", "").trim();

                    if (selectedChannelId.equals(channelId)) {
                        selectedImageLink = channel.optString("image", "").trim();
                        break;
                    }
                }

                String finalImageLink = selectedImageLink;

                // Glide must be started on the UI thread.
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
     * Closing slides each icon 70 px right and fades it, with durations from 180 ms down to 120 ms
     * down the list, and turns the toggle back. Opening staggers the icons 50 ms apart and turns
     * the toggle 180 degrees.
     */
    private void toggleControlSlider() {
        if (controlsOpen) {
            controlsOpen = false;

            // Each icon is set to GONE when its animation ends.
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
            // The flag is set first, so a quick second tap closes the icons again.
            controlsOpen = true;

            // Start delays of 0, 50, 100 and 150 ms make the icons appear one after another.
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
     * Resets alpha and offset before animating, so an icon that was half closed still starts from
     * the same place.
     */
    private void showSliderIcon(View icon, long delay) {
        icon.setVisibility(View.VISIBLE);
        icon.setAlpha(0f);
        icon.setTranslationX(70);

        // setStartDelay stays on the view's animator, so later animations of the same icon can
        // also wait unless the delay is reset.
        icon.animate()
                .translationX(0)
                .alpha(1f)
                .setStartDelay(delay)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }


    /**
     * Loads a trimmed logo URL into the logo view with the pm drawable as placeholder and error
     * image; a blank URL is refused.
     */
    private void loadChannelLogoWithGlide(String imageUrl) {
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            Log.e("CHANNEL_LOGO", "Empty image URL");
            return;
        }

        imageUrl = imageUrl.trim();

        Log.d("CHANNEL_LOGO", "GLIDE LOADING = " + imageUrl);

        // dontAnimate skips Glide's fade, so the logo switches at once.
        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.pm)
                .error(R.drawable.pm)
                .dontAnimate()
                .into(imgPmLogo);
    }


    /**
     * Scrolls the current ticker text once across the screen over 60 seconds; it does not repeat.
     */
    private void showTickerFallback() {
        txtTicker.post(() -> {
            String text = txtTicker.getText().toString();

            // Empty text: nothing to scroll.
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
            // A fixed 60 seconds, whatever the text width.
            animator.setDuration(60000);
            animator.start();
        });
    }


    /**
     * Switches fully to a tapped channel: id, colours, logo from the model, ticker and playlist.
     */
    private void applySelectedChannel(ChannelModel channel) {
    if (channel == null) {
        Log.e("CHANNEL", "Selected channel is NULL");
        return;
    }
    String channelId = channel.getId();
    if (channelId == null || channelId.trim().isEmpty()) {
        Log.e("CHANNEL", "Selected channel ID is empty");
        return;
    }
    // Set first, so the ticker and playlist requests can match their replies against it.
    currentTvChannelId = channelId.trim();
    Log.d("CHANNEL", "========================================");
    Log.d("CHANNEL", "SELECTED CHANNEL = " + channel.getName());
    Log.d("CHANNEL", "CHANNEL ID = " + currentTvChannelId);
    Log.d("CHANNEL", "COLOR = " + channel.getColor());
    Log.d("CHANNEL", "COLOR2 = " + channel.getColor2());
    Log.d("CHANNEL", "TEXTCOLOR = " + channel.getTextcolor());
    // Colours and logo apply at once; the ticker and the playlist follow when their requests
    // return.
    applyChannelColors(channel);
    showChannelLogo(channel);
    loadScrollingAdvert(currentTvChannelId);
    loadTVChannel("", currentTvChannelId);
}



    /**
     * Substring test on the trimmed, lower-cased URL; facebook.com already covers the www, m and
     * web variants.
     */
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
     * Title from title, name or video_title; the placeholders Untitled and Untitled Video give an
     * empty string.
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
    // The comparison ignores case.
    if ("Untitled Video".equalsIgnoreCase(title) || "Untitled".equalsIgnoreCase(title)) {
        return "";
    }
    return title;
}



    /**
     * Registers for display changes and tries to show a Presentation at once.
     */
    private void setupSecondaryDisplaySupport() {
    try {
        secondaryDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if (secondaryDisplayManager == null) {
            Log.w("SECOND_DISPLAY", "DisplayManager unavailable");
            return;
        }

        // Listener callbacks are delivered on secondarySyncHandler.
        secondaryDisplayManager.registerDisplayListener(secondaryDisplayListener, secondarySyncHandler);
        ensureSecondaryPresentation();

    } catch (Throwable t) {
        Log.e("SECOND_DISPLAY", "Unable to initialize external display support", t);
    }
}



    /**
     * Returns the first display in the presentation category, or null when none is attached.
     */
    private Display findPresentationDisplay() {
    try {
        if (secondaryDisplayManager == null) {
            return null;
        }

        // The presentation category skips the built-in display.
        Display[] displays = secondaryDisplayManager.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION
        );

        if (displays == null || displays.length == 0) {
            return null;
        }

        return displays[0];

    } catch (Throwable t) {
        Log.e("SECOND_DISPLAY", "Unable to find presentation display", t);
        return null;
    }
}



    /**
     * Keeps one Presentation on the current presentation display. It does nothing if one is
     * already showing there; otherwise it closes the old one and shows a new one. If direct video
     * is playing, the mirror is restarted from the main player's current URI.
     */
    private void ensureSecondaryPresentation() {
    if (!isActivityAlive()) {
        return;
    }

    Display display = findPresentationDisplay();
    if (display == null) {
        Log.d("SECOND_DISPLAY", "No presentation-capable second display connected");
        return;
    }

    // Already showing on this display: nothing to change.
    if (secondaryPresentation != null && secondaryPresentation.isShowing()
            && secondaryDisplay != null && secondaryDisplay.getDisplayId() == display.getDisplayId()) {
        return;
    }

    // Closes an old Presentation on a different display first.
    closeSecondaryPresentation();

    try {
        secondaryDisplay = display;
        // show() runs the Presentation's onCreate, which creates secondaryPlayerView and
        // secondaryWebView, so both exist right after this call.
        secondaryPresentation = new SecondaryDisplayPresentation(this, display);
        secondaryPresentation.show();

        Log.d("SECOND_DISPLAY", "SECOND DISPLAY CONNECTED: id=" + display.getDisplayId() + " name=" + display.getName());

        // A new screen joining during direct playback picks up the current URL.
        if (PLAYBACK_DIRECT.equals(activePlaybackMode) && exoPlayer != null && exoPlayer.getCurrentMediaItem() != null) {
            // The URI comes from the media item's local configuration; without one, the URL is
            // empty and nothing starts.
            String url = exoPlayer.getCurrentMediaItem().localConfiguration != null ? exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString() : "";
            if (!url.isEmpty()) {
                startSecondaryDirectVideo(url);
            }
        }

    } catch (Throwable t) {
        // A failed show leaves no Presentation.
        Log.e("SECOND_DISPLAY", "Unable to show secondary Presentation", t);
        secondaryPresentation = null;
        secondaryDisplay = null;
    }
}



    /**
     * Stops secondary playback, dismisses the Presentation and clears the view references; the
     * mirror player is kept.
     */
    private void closeSecondaryPresentation() {
    // Also stops the sync loop.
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
     * Builds the mirror player with the same decoder and HTTP settings as the main player; it does
     * nothing if one already exists.
     */
    private void createSecondaryExoPlayerIfNeeded() {
    if (secondaryExoPlayer != null) {
        return;
    }

    try {
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this)
                        .setEnableDecoderFallback(true);

        // Software decoders are preferred here on the same devices as for the main player.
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
        // Volume 0 keeps the mirror silent.
        secondaryExoPlayer.setVolume(0f);
        secondaryExoPlayer.setHandleAudioBecomingNoisy(true);

        Log.d("SECOND_DISPLAY", "SECONDARY EXOPLAYER CREATED");

    } catch (Throwable t) {
        Log.e("SECOND_DISPLAY", "Unable to create secondary ExoPlayer", t);
    }
}



    /**
     * On the UI thread, makes sure a Presentation exists, switches the second screen to its player
     * view, loads the URL and starts the sync loop. It returns quietly when there is no second
     * screen or no player.
     */
    private void startSecondaryDirectVideo(String url) {
    if (url == null || url.trim().isEmpty()) {
        return;
    }

    final String safeUrl = url.trim();

    // Posted to the UI thread, because it touches views and the Presentation.
    runOnUiThread(() -> {
        try {
            ensureSecondaryPresentation();

            // No second screen: mirroring is skipped.
            if (secondaryPresentation == null || !secondaryPresentation.isShowing() || secondaryPlayerView == null) {
                return;
            }

            // Created on demand if the Presentation was built before the player existed.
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

            // The previous mirrored item is dropped before the new one is set.
            secondaryExoPlayer.pause();
            secondaryExoPlayer.stop();
            secondaryExoPlayer.clearMediaItems();

            MediaItem.Builder builder = new MediaItem.Builder()
                    .setUri(Uri.parse(safeUrl));

            String mimeType = inferMediaMimeType(safeUrl);
            if (!mimeType.isEmpty()) {
                builder.setMimeType(mimeType);
            }

            secondaryExoPlayer.setMediaItem(builder.build());
            secondaryExoPlayer.prepare();
            secondaryExoPlayer.setPlayWhenReady(true);
            secondaryExoPlayer.play();

            // The sync loop is restarted as a single chain.
            secondarySyncRunning = true;
            secondarySyncHandler.removeCallbacks(secondarySyncRunnable);
            secondarySyncHandler.post(secondarySyncRunnable);

            Log.d("SECOND_DISPLAY", "SECOND DISPLAY PLAYING = " + safeUrl);

        } catch (Throwable t) {
            Log.e("SECOND_DISPLAY", "Secondary direct video failed", t);
        }
    });
}



    /**
     * Loads a muted, autoplaying YouTube embed for the id into the second screen's WebView, using
     * a YouTube base URL as the page's origin.
     */
    private void startSecondaryYoutubeVideo(String videoId) {
    if (videoId == null || videoId.trim().isEmpty()) {
        return;
    }

    final String safeVideoId = videoId.trim();

    runOnUiThread(() -> {
        try {
            ensureSecondaryPresentation();

            // No second screen or WebView: nothing to mirror.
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

            // The embed fills the screen with no controls, autoplay, inline play and mute; the id
            // is URI-encoded.
            String html = "<!doctype html><html><head>"
                    + "<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no'>"
                    + "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden;}"
                    + "iframe{border:0;width:100%;height:100%;}</style>"
                    + "</head><body>"
                    + "<iframe src='https://www.youtube.com/embed/" + Uri.encode(safeVideoId) + "?autoplay=1&playsinline=1&controls=0&rel=0&mute=1' allow='autoplay; encrypted-media; fullscreen' allowfullscreen></iframe>"
                    + "</body></html>";

            // The base URL becomes the origin of the loaded HTML.
            secondaryWebView.loadDataWithBaseURL("https://www.youtube.com/", html, "text/html", "UTF-8", null);
            Log.d("SECOND_DISPLAY", "SECOND DISPLAY YOUTUBE = " + safeVideoId);

        } catch (Throwable t) {
            Log.e("SECOND_DISPLAY", "Secondary YouTube playback failed", t);
        }
    });
}



    /**
     * Opens the same page URL on the second screen's WebView.
     */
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

            // The second screen's WebView is shown and its player view hidden.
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



    /**
     * Stops the sync loop and both secondary surfaces, but keeps the player for reuse.
     */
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
            // Loading about:blank clears the page on the second screen.
            secondaryWebView.loadUrl("about:blank");
        }
    } catch (Throwable ignored) {}

    secondaryCurrentUrl = "";
    secondaryCurrentYoutubeId = "";
}



    /**
     * Full teardown for onDestroy: the listener, the player, the Presentation and the views.
     */
    private void releaseSecondaryDisplayResources() {
    secondarySyncRunning = false;
    // Removes every pending task on the sync handler.
    secondarySyncHandler.removeCallbacksAndMessages(null);

    try {
        if (secondaryDisplayManager != null) {
            secondaryDisplayManager.unregisterDisplayListener(secondaryDisplayListener);
        }
    } catch (Throwable ignored) {}

    try {
        // The mirror player is released here and nowhere else.
        if (secondaryExoPlayer != null) {
            secondaryExoPlayer.stop();
            secondaryExoPlayer.release();
        }
    } catch (Throwable ignored) {}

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



    /**
     * Sets activePlaybackMode and enforces it. Leaving direct mode opens a new generation, ends
     * the transition and stops Media3; leaving YouTube pauses and hides it; leaving web stops and
     * hides it. The VideoView is stopped and hidden in every mode, then the chosen surface is
     * shown, with null mapping to PLAYBACK_NONE.
     */
    private void switchPlaybackSurface(String mode) {
    try {
        // Null becomes PLAYBACK_NONE, so the string switch below never sees null.
        activePlaybackMode = mode == null ? PLAYBACK_NONE : mode;

        // Moving the generation here voids any pending 150 ms check from playDirectVideoUrl.
        if (!PLAYBACK_DIRECT.equals(activePlaybackMode)) {
            directPlaybackGeneration++;
            media3Transitioning = false;
        }

        // Media3 is stopped and hidden whenever the new mode is not direct, including
        // PLAYBACK_NONE.
        if (!PLAYBACK_DIRECT.equals(activePlaybackMode)) {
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

        // The YouTube player is paused, not released, so it stays ready for the next YouTube item.
        if (!PLAYBACK_YOUTUBE.equals(activePlaybackMode) && globalYouTubePlayer != null) {
            try {
                globalYouTubePlayer.pause();
            } catch (Throwable ignored) {}
        }

        if (!PLAYBACK_YOUTUBE.equals(activePlaybackMode) && youtubePlayerView != null) {
            youtubePlayerView.setVisibility(View.GONE);
        }

        if (!PLAYBACK_WEBVIEW.equals(activePlaybackMode)) {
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

        // The VideoView is stopped in every mode, including direct.
        if (videoView != null) {
            try {
                videoView.stopPlayback();
            } catch (Throwable ignored) {}
            videoView.setVisibility(View.GONE);
        }

        // The string switch compares with equals; PLAYBACK_NONE and unknown modes show no surface.
        switch (activePlaybackMode) {
            case PLAYBACK_DIRECT:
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
                // Direct mode refreshes the badge and controller rule for the current description.
                applyDirectVideoUiByDescription();
                break;

            case PLAYBACK_YOUTUBE:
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

            case PLAYBACK_WEBVIEW:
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

            default:
                break;
        }

        Log.d("PLAYBACK_SURFACE", "ACTIVE MODE = " + activePlaybackMode);

    } catch (Throwable t) {
        Log.e("PLAYBACK_SURFACE", "Surface switch failed", t);
    }
}



    /**
     * true selects direct mode; false selects PLAYBACK_NONE, which hides all surfaces.
     */
    private void setDirectVideoOnlyUi(boolean active) {
    switchPlaybackSurface(active ? PLAYBACK_DIRECT : PLAYBACK_NONE);
}



    /**
     * Presentation shown on the external display. Its content is a black FrameLayout with a
     * controller-less PlayerView and a hidden WebView stacked on it, both stored in the outer
     * fields.
     */
    private class SecondaryDisplayPresentation extends Presentation {
        private final Context presentationContext;

        /**
         * The activity is the outer context, and the display is where the Presentation appears.
         */
        SecondaryDisplayPresentation(Context outerContext, Display display) {
            super(outerContext, display);
            this.presentationContext = getContext();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Fullscreen, with the second screen kept on.
            getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Views use the Presentation's own display context, so they take the external
            // screen's metrics and resources.
            FrameLayout root = new FrameLayout(presentationContext);
            root.setBackgroundColor(android.graphics.Color.BLACK);

            // No controller and no buffering spinner; zoom fills the screen and crops.
            secondaryPlayerView = new PlayerView(presentationContext);
            secondaryPlayerView.setBackgroundColor(android.graphics.Color.BLACK);
            // The second screen is for viewing only, so no controls are shown.
            secondaryPlayerView.setUseController(false);
            secondaryPlayerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
            secondaryPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            root.addView(secondaryPlayerView, playerParams);

            // Hidden until a YouTube or web mirror starts.
            secondaryWebView = new WebView(presentationContext);
            secondaryWebView.setBackgroundColor(android.graphics.Color.BLACK);
            // The WebView is added after the player view, so it draws on top when visible.
            secondaryWebView.setVisibility(View.GONE);
            secondaryWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            root.addView(secondaryWebView, webParams);

            // The content must be set before the Presentation is shown.
            setContentView(root);

            // Binds the mirror player to the new view when it could be built.
            createSecondaryExoPlayerIfNeeded();
            if (secondaryExoPlayer != null) {
                secondaryPlayerView.setPlayer(secondaryExoPlayer);
            }

            Log.d("SECOND_DISPLAY", "SECOND DISPLAY PRESENTATION CREATED");
        }
    }
}
