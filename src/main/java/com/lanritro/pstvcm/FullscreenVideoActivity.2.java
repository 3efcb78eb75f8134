package com.lanritro.pstvcm;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fullscreen playback screen. It switches between a VideoView, a YouTube player and a WebView
 * under shared broadcast overlays, and reads channel, colour, logo, device and first-video data
 * from intent extras.
 */
public class FullscreenVideoActivity extends AppCompatActivity {

    private VideoView videoView;

    /**
     * Seconds, updated by the YouTube duration and position callbacks and reset to 0 before each
     * new YouTube video.
     */
    private float youtubeDuration = 0f;
    private float youtubeCurrentSecond = 0f;
    private boolean youtubeEndingTriggered = false;

    private YouTubePlayerView youtubePlayerView;
    private YouTubePlayer globalYouTubePlayer;

    private WebView webView;
    private View webViewOverlay;

    private LinearLayout loadingOverlay;
    private ProgressBar progressLoading;
    private HorizontalScrollView scrollTickerContainer;

    private TextView txtChannel;
    private TextView txtDescription;
    private TextView txtTicker;
    private TextView txtPromotionLabel;

    private LinearLayout videoControls;
    private LinearLayout controlSlider;
    private ImageButton btnControlSlider;
    private ImageButton sliderTv;
    private ImageButton sliderVideos;
    private ImageButton sliderComments;
    private ImageButton sliderContact;
    private ImageButton btnContact;
    private ImageButton btnCloseContact;
    private LinearLayout contactPanel;
    private TextView txtContactCompany;
    private TextView txtContactPhone;
    private TextView txtContactEmail;
    private TextView txtContactWebsite;
    private ImageButton btnPlayPause, btnBackward, btnForward, btnPrevious, btnNext;

    private LinearLayout videoListPanel;
    private ImageButton btnVideoList;
    private ImageButton btnCloseVideoList;
    private EditText edtVideoSearch;
    private RecyclerView recyclerVideoList;

    private ImageButton btnComments;
    private ImageButton btnCloseComments;
    private ImageButton btnSendComment;
    private LinearLayout commentPanel;
    private RecyclerView recyclerComments;
    private EditText edtComment;
    private TextView txtCommentVideoTitle;

    private ImageView imgPmLogo;

    private ImageButton btnFullscreenChannels;
    private ImageButton btnCloseFullscreenChannels;
    private LinearLayout fullscreenChannelPanel;
    private RecyclerView recyclerFullscreenChannels;

    private boolean controlsVisible = false;
    private TextView internetStatusText;

    private boolean isYoutubeReady = false;
    /**
     * A YouTube id waiting for the player to become ready. onReady loads it and clears it back to
     * empty.
     */
    private String pendingVideoId = "";

    private String deviceId = "";

    private String currentTvChannelId = "";

    private final List<JSONObject> playlistItems = new ArrayList<>();

    /**
     * Index into playlistItems. The Previous and Next buttons keep it inside the list bounds.
     */
    private int currentIndex = 0;

    private Button btnOtherChannel;
    private String currentVideoTid = "";
    /**
     * Set by the error handlers so a later retry knows which tid and channel to refresh.
     */
    private String pendingRefreshTid = "";
    private String pendingRefreshChannel = "";
    private boolean pendingPlay3yRefresh = false;

    private boolean isLoadingNextVideo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // AppCompat requires window features to be requested before setContentView, so this must
        // stay ahead of the layout being inflated.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // The YouTube player renders inside a WebView, and a WebView only plays video in a
        // hardware-accelerated window.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        // Wakes the screen, shows over the lock screen and keeps the display on while this
        // activity is in front.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS only exists from API 30, so older devices keep the
        // default cutout handling.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }

        super.onCreate(savedInstanceState);

        // Sticky immersive mode hides the status and navigation bars. A swipe shows them briefly,
        // then they hide again without any code here.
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

        // The volume keys adjust the media stream even when nothing is playing at that moment.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        videoView = findViewById(R.id.fullscreenVideoView);
        youtubePlayerView = findViewById(R.id.fullscreenYoutubePlayer);
        setupMedia3Player();
        setupSecondaryDisplaySupport();
        if (videoView != null) {
            // Returning true marks the error as handled. VideoView then shows no default error
            // dialog and does not go on to its completion callback. The current tid and channel
            // are saved so a later retry can refresh the same item.
            videoView.setOnErrorListener((mp, what, extra) -> {

                try {

                    Log.e("VIDEO_ERROR",
                            "Video error: what=" + what
                                    + " extra=" + extra);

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

                return true;
            });
        }

        webView = findViewById(R.id.fullscreenWebView);
        setupFullscreenWebView();
        loadingOverlay = findViewById(R.id.loadingOverlay);
        progressLoading = findViewById(R.id.progressLoading);

        txtChannel = findViewById(R.id.txtChannel);
        txtDescription = findViewById(R.id.txtDescription);
        txtTicker = findViewById(R.id.txtTicker);
        txtPromotionLabel = findViewById(R.id.txtPromotionLabel);
        scrollTickerContainer = findViewById(R.id.scrollTickerContainer);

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

        // Posted so it runs after layout. Before the first layout pass getWidth() returns 0 and
        // the panel would stay on screen. Shifting the panel by its own width parks it just past
        // the right edge.
        contactPanel.post(() ->
                contactPanel.setTranslationX(contactPanel.getWidth())
        );

        sliderTv.setVisibility(View.GONE);
        sliderVideos.setVisibility(View.GONE);
        sliderComments.setVisibility(View.GONE);
        sliderContact.setVisibility(View.GONE);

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

        // The slider buttons forward to the main buttons through performClick, so both run the
        // same handler. btnFullscreenChannels is only assigned further down, but the lambda reads
        // the field when clicked, which is after onCreate has finished.
        sliderTv.setOnClickListener(v -> btnFullscreenChannels.performClick());
        sliderVideos.setOnClickListener(v -> btnVideoList.performClick());
        sliderComments.setOnClickListener(v -> btnComments.performClick());
        sliderContact.setOnClickListener(v -> btnContact.performClick());

        String receivedChannelId = getIntent().getStringExtra("TV_CHANNEL_ID");

        // A missing or blank channel id falls back to "channel1".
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
                // Each colour extra must be in a form Color.parseColor accepts, such as "#RRGGBB"
                // or "#AARRGGBB". Blank or missing values leave the layout colours unchanged.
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

            checkChannelAccess(currentTvChannelId, null);

        } else {

            currentTvChannelId = "";

            Log.e("TV_CHANNEL",
                    "NO TV CHANNEL ID RECEIVED");
        }

        Log.d("FULLSCREEN",
                "DEVICE ID = " + deviceId);

        videoControls.setVisibility(View.GONE);
        controlsVisible = false;

        recyclerVideoList.setLayoutManager(
                new LinearLayoutManager(this)
        );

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

                // A null text becomes an empty query, and surrounding spaces are ignored when
                // filtering.
                String query =
                        s == null ? "" : s.toString().trim();

                filterVideoList(query);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnComments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openCommentPanel();
            }
        });

        btnCloseComments.setOnClickListener(v -> closeCommentPanel());

        String ncidFromMain =
                getIntent().getStringExtra("TV_CHANNEL_IMAGE");

        Log.d("CHANNEL_LOGO",
                "IMAGE RECEIVED FROM MAIN = "
                        + ncidFromMain);

        if (ncidFromMain != null
                && !ncidFromMain.trim().isEmpty()) {

            String fullImageUrl =
                    buildChannelImageUrl(
                            ncidFromMain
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

        // Parks the channel panel off screen by the full display width. That width is known before
        // layout, so no post is needed here.
        fullscreenChannelPanel.setTranslationX(
                getResources().getDisplayMetrics().widthPixels
        );

        btnFullscreenChannels.setOnClickListener(v -> openFullscreenChannelPanel());

        btnCloseFullscreenChannels.setOnClickListener(v -> closeFullscreenChannelPanel());
        if (btnOtherChannel != null) {
            btnOtherChannel.setOnClickListener(v -> {
                // Closes the panel before leaving so it is not left open when the user comes back.
                // The same device id is passed on.
                closeFullscreenChannelPanel();

                Intent intent = new Intent(
                        FullscreenVideoActivity.this,
                        otherchannel.class
                );

                intent.putExtra("DEVICE_ID", deviceId);

                startActivity(intent);
            });
        }

        btnSendComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String comment =
                        edtComment.getText().toString().trim();

                // An empty comment is rejected first, then a missing video tid. Only a non-empty
                // comment with a known tid is posted.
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

        // A view keeps only one click listener, so this replaces the one set on btnComments
        // earlier.
        btnComments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openCommentPanel();
            }
        });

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

        txtPromotionLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (controlsVisible) {

                    videoControls.setVisibility(View.VISIBLE);

                } else {

                    videoControls.setVisibility(View.GONE);
                }

                controlsVisible = !controlsVisible;
            }
        });

        btnPlayPause.setOnClickListener(v -> {

            // Play/pause and seeking only act on the VideoView. While the YouTube surface is
            // showing, these buttons do nothing.
            if (videoView.getVisibility() == View.VISIBLE) {

                if (videoView.isPlaying()) {

                    videoView.pause();

                    btnPlayPause.setImageResource(
                            R.drawable.ic_play
                    );

                } else {

                    videoView.start();

                    btnPlayPause.setImageResource(
                            R.drawable.ic_pause
                    );
                }
            }
        });

        btnBackward.setOnClickListener(v -> {

            if (videoView.getVisibility() == View.VISIBLE) {

                // Rewinds 10 000 ms (10 s) and clamps at the start. For example, position 4 000
                // gives -6 000, which becomes 0.
                int newPosition =
                        videoView.getCurrentPosition() - 10000;

                if (newPosition < 0) {
                    newPosition = 0;
                }

                videoView.seekTo(newPosition);
            }
        });

        btnForward.setOnClickListener(v -> {

            if (videoView.getVisibility() == View.VISIBLE) {

                // Skips 10 000 ms and clamps at the reported duration. For example, with a
                // duration of 60 000 and a position of 55 000, the result 65 000 becomes 60 000.
                int newPosition =
                        videoView.getCurrentPosition() + 10000;

                if (newPosition > videoView.getDuration()) {
                    newPosition = videoView.getDuration();
                }

                videoView.seekTo(newPosition);
            }
        });

        btnPrevious.setOnClickListener(v -> {

            // currentIndex only moves within 0..size-1. With an empty playlist size-1 is -1, so
            // Next does nothing.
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
        // These buttons start hidden and are reached through the control slider buttons.
        btnFullscreenChannels.setVisibility(View.GONE);
        btnVideoList.setVisibility(View.GONE);
        btnComments.setVisibility(View.GONE);
        btnContact.setVisibility(View.GONE);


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

        // The overlay stays up until YouTube reports PLAYING or onReady starts the initial YouTube
        // URL.
        loadingOverlay.setVisibility(View.VISIBLE);

        startApprovedCommentQueue();

        // initialize() is called below with custom IFramePlayerOptions, and the player library
        // only accepts a manual initialize call when automatic initialization is switched off.
        // Keep this line before initialize().
        youtubePlayerView.setEnableAutomaticInitialization(false);
        // Only adjusts the player's WebView when it is the first child. The user agent is extended
        // with the package name, not replaced.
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


        IFramePlayerOptions options =
                new IFramePlayerOptions.Builder()
                        .controls(1)
                        .origin("https://youtube.com")
                        .build();

        youtubePlayerView.initialize(
                new AbstractYouTubePlayerListener() {

                    @Override
                    public void onReady(YouTubePlayer youTubePlayer) {

                        // Kept so videos chosen after startup can be loaded once the player is
                        // ready.
                        globalYouTubePlayer =
                                youTubePlayer;

                        isYoutubeReady = true;

                        String initialUrl =
                                getIntent().getStringExtra("VIDEO_URL");

                        // The intent's VIDEO_URL takes priority over pendingVideoId. The early
                        // return means a queued pending id is not loaded on top of it and is left
                        // as it is.
                        if (initialUrl != null
                                && isYoutubeUrl(initialUrl)) {

                            String videoId =
                                    extractYoutubeId(initialUrl);

                            // Resets the per-video progress state so the end detection does not
                            // carry over duration or position from the previous video.
                            youtubeEndingTriggered = false;
                            youtubeDuration = 0f;
                            youtubeCurrentSecond = 0f;

                            loadingOverlay.setVisibility(View.GONE);

                            switchPlaybackSurface("YOUTUBE");

                            youtubePlayerView.setVisibility(View.VISIBLE);
                            bringBroadcastOverlaysToFront();

                            youTubePlayer.loadVideo(
                                    videoId,
                                    0
                            );

                            return;
                        }

                        if (!pendingVideoId.isEmpty()) {

                            String videoIdToLoad = pendingVideoId;
                            // Cleared before loading so a pending id is consumed exactly once.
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

                        // PLAYING is the point where the next video counts as loaded: the failure
                        // message, loading flag and overlay are all cleared.
                        if (state == PlayerConstants.PlayerState.PLAYING) {

                            hideInternetFailureMessage();
                            isLoadingNextVideo = false;
                            loadingOverlay.setVisibility(View.GONE);
                            bringBroadcastOverlaysToFront();
                        }

                        // At the end of a video the channel is reloaded with an empty tid. The
                        // reload is attempted even when the network check fails; the message only
                        // informs the viewer.
                        if (state == PlayerConstants.PlayerState.ENDED) {

                            Log.d(
                                    "YOUTUBE_STATE",
                                    "VIDEO ENDED - REFRESHING PLAY3Y"
                            );

                            if (!isInternetAvailable()) {
                                showInternetFailureMessage();
                            }

                            Log.d(
                                    "AUTO_NEXT",
                                    "YOUTUBE ENDED -> loadTVChannel()"
                            );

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

                        // Same recovery as the VideoView error path: remember tid and channel,
                        // show the failure message and schedule a retry.
                        try {

                            Log.e(
                                    "YOUTUBE_STATE",
                                    "YOUTUBE ERROR = " + error
                            );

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

        // Registering the view as an observer makes it follow the activity's lifecycle events.
        getLifecycle().addObserver(youtubePlayerView);

        if (videoView != null) {
            // The VideoView starts hidden.
            videoView.setVisibility(View.GONE);
        }

        if (videoUrl != null
                && !videoUrl.trim().isEmpty()) {

            // Packs the intent extras under the keys video_url, channel_name and description. A
            // missing name or description becomes an empty string.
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
}
