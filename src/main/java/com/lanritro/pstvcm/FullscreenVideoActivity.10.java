package com.lanritro.pstvcm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullscreenVideoActivity extends AppCompatActivity {

    private VideoView videoView;



    /** LinearLayout containing player controls (Play, Prev, Next) */
    private LinearLayout videoControls;


    private ImageButton btnPlayPause;
    private ImageButton btnBackward;
    private ImageButton btnForward;
    private ImageButton btnPrevious;
    private ImageButton btnNext;

    private LinearLayout loadingOverlay;

    private String currentTvChannelId = "";
    private final ArrayList<ChannelModel> channelList = new ArrayList<>();
    private LinearLayout fullscreenChannelPanel;
    private RecyclerView recyclerFullscreenChannels;
    private ChannelAdapter channelAdapter;
    private String deviceId;


    private TextView txtTicker;
    private HorizontalScrollView scrollTickerContainer;

    private final List<String> tickerCompanies = new ArrayList<>();
    private final List<String> tickerMessages = new ArrayList<>();
    private int currentTickerIndex = 0;
    private TextView txtPromotionLabel;
    private Runnable endRunnable;
    private boolean controlsVisible = false;
    private final Handler endHandler = new Handler();
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();






    private void loadFullscreenChannels() {
        // networkExecutor has a single thread, so this load and any access checks run one at a
        // time in the order they were submitted.
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                URL url = new URL("https://tvchannels.example/channels.php");

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // The channel list allows 15 seconds for connecting and for reading, three times
                // the access check's limit.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int httpCode = connection.getResponseCode();

                InputStream inputStream;

                // A non-2xx reply is still read from the error stream. If it does not parse, or
                // lacks success true, the catch shows the toast.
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

                if (!json.optBoolean("success", false)) {
                    throw new Exception(
                            json.optString("message", "Unable to load channels")
                    );
                }

                JSONArray array = json.optJSONArray("channels");

                // A missing "channels" array is treated as empty, so the adapter is installed with
                // no rows instead of failing.
                if (array == null) {
                    array = new JSONArray();
                }

                ArrayList<ChannelModel> fetchedChannels = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);

                    String id = object.optString("id", "");
                    String name = object.optString("name", "");
                    String image = object.optString("image", "");

                    String color = object.optString("color", "#151515");
                    String color2 = object.optString("color2", "#010648");
                    // A three-digit value such as "#fff" is not a form Color.parseColor accepts.
                    // It ends in the catch in applyChannelColors and falls back to white text.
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

                // The list is filled off the main thread into fetchedChannels and only swapped
                // into channelList here. This way the list the adapter is given is only ever
                // changed on the main thread.
                runOnUiThread(() -> {
                    channelList.clear();
                    channelList.addAll(fetchedChannels);

                    Log.d(
                            "FULLSCREEN_CHANNELS",
                            "CHANNEL COUNT = " + channelList.size()
                    );


                    String initialChannelId = getIntent().getStringExtra("TV_CHANNEL_ID");
                    // If no channel ID is passed, default to channel1
                    if (initialChannelId == null || initialChannelId.trim().isEmpty()) {
                        initialChannelId = "channel1";
                    }

                    // Colors and logo are applied only if some channel's id equals the trimmed id.
                    // With no match, the screen keeps its current colors.
                    if (!initialChannelId.trim().isEmpty()) {
                        for (ChannelModel channel : channelList) {
                            if (initialChannelId.trim().equals(channel.getId())) {
                                // Apply the initial channel's colors and logo
                                applyChannelColors(channel);
                                showChannelLogo(channel);
                                Log.d("CHANNEL_COLOR", "Initial channel colors applied: " + channel.getName());
                                break;
                            }
                        }
                    }

                    // A click does not switch channel directly. It goes through the payment access
                    // check first.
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

    private void playSelectedFullscreenChannel(
            ChannelModel selectedChannel
    ) {
        // Guard against null channel reference
        if (selectedChannel == null) {
            // A null channel is ignored without any message to the user.
            return;
        }

        String channelId = selectedChannel.getId();

        // A blank id stops here with a toast, so no access request is sent.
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
            // ANDROID_ID is read once and kept in deviceId for later checks. If it is still empty,
            // the check stops before any request is made.
            deviceId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        }

        // These copies are effectively final so the background lambda and the UI callback can
        // capture them.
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
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.VISIBLE);
            }
        });

        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                // Both ids are URL-encoded because they are placed in the query string.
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

                // A non-2xx reply is turned into an exception carrying the status and body, so it
                // ends in the "Unable to verify" toast rather than a payment screen.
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

                // Access counts as granted only when both success and allow are true. A missing
                // allow field means payment is required.
                boolean allow =
                        json.optBoolean(
                                "allow",
                                false
                        );

                final String finalDeviceId =
                        currentDeviceId;

                runOnUiThread(() -> {
                    if (allow) {
                        Log.d(
                                "CHANNEL_ACCESS",
                                "ACCESS GRANTED: "
                                        + tvChannelId
                        );

                        // With no channel object, only the id is known. The logo, advert and
                        // stream are then loaded by id, and the panel is left as it is.
                        if (selectedChannel != null) {
                            applySelectedChannel(
                                    selectedChannel
                            );

                            closeFullscreenChannelPanel();
                        } else {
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

                        // Name, image and colors are passed only when a channel object exists.
                        // Otherwise the payment screen receives just the channel id and the device
                        // id.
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
                Log.e(
                        "CHANNEL_ACCESS",
                        "CHANNEL ACCESS CHECK FAILED",
                        e
                );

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


    private void closeFullscreenChannelPanel() {
        // The panel slides right by its own width, then becomes GONE after 300 ms. translationX
        // stays at that width afterwards.
        fullscreenChannelPanel.animate()
                .translationX(fullscreenChannelPanel.getWidth())
                .setDuration(300)
                .withEndAction(() -> {
                    fullscreenChannelPanel.setVisibility(View.GONE);
                })
                .start();
    }
    private void applyHardwareAspectRatio(MediaPlayer player, int mode) {
        // Guard against uninitialized objects
        if (videoView == null || player == null) return;

        try {
            int videoWidth = player.getVideoWidth();
            int videoHeight = player.getVideoHeight();

            // Width or height is 0 until the player knows the video size. Returning here avoids
            // dividing by zero in the ratio math.
            if (videoWidth == 0 || videoHeight == 0) return;

            // Fetch the real display resolution (includes navigation bar bounds)
            android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
            // Real metrics include the system bar areas, so the sizes are for the whole physical
            // display.
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            // Grab the view layout configuration
            android.view.ViewGroup.LayoutParams params = videoView.getLayoutParams();

            // Any mode other than 0, 1 or 2 leaves the current layout size untouched, but it is
            // still reapplied below.
            switch (mode) {
                case 0: // [Fit] - Keep aspect ratio, fit inside the screen
                    // Fit example: a 1920x1080 video (ratio 1.78) on a 2400x1080 screen (ratio
                    // 2.22) takes the else branch, giving 1080 high and 1920 wide, with bars at
                    // the sides.
                    float targetRatio = (float) videoWidth / videoHeight;
                    float screenScreenRatio = (float) screenWidth / screenHeight;

                    if (targetRatio > screenScreenRatio) {
                        params.width = screenWidth;
                        params.height = (int) (screenWidth / targetRatio);
                    } else {
                        params.height = screenHeight;
                        params.width = (int) (screenHeight * targetRatio);
                    }
                    break;

                case 1: // [Fill] - Stretch to the whole screen (distorts natural ratios)
                    params.width = screenWidth;
                    params.height = screenHeight;
                    break;

                case 2: // [Crop] - Keep aspect ratio, overflow the screen
                    float cropRatio = (float) videoWidth / videoHeight;
                    float cropScreenRatio = (float) screenWidth / screenHeight;

                    // Crop example: the same 1920x1080 video on a 2400x1080 screen takes the else
                    // branch, giving 2400 wide and 2400 / 1.78 = 1350 high, so 270 px fall outside
                    // the screen.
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
                videoView.setLayoutParams(params);
                android.util.Log.d("VMIX_ASPECT", "Applied Mode [" + mode + "] Dimensions: " + params.width + "x" + params.height);
            });

        } catch (Exception e) {
            android.util.Log.e("VMIX_ASPECT", "Aspect calculations configuration failure", e);
        }
    }





    private void updateControlVisibility(boolean forceHidden) {
        // true hides all five buttons with GONE, so they take no layout space, and false shows
        // them all.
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

        // An empty or null color leaves the label background as it is. Only a value that fails to
        // parse falls back to red.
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
                txtPromotionLabel.setBackgroundColor(Color.parseColor("#D80A17")); // Default red
            }
        }

        try {
            // As with color, only a parse failure falls back to the default, while an empty color2
            // keeps the current background.
            if (color2 != null && !color2.trim().isEmpty()) {
                // Apply color2 to the ticker container
                scrollTickerContainer.setBackgroundColor(Color.parseColor(color2.trim()));
            }
        } catch (Exception e) {
            Log.e("CHANNEL_COLOR", "Invalid color2: " + color2, e);
            // Fall back to the default #010648
            scrollTickerContainer.setBackgroundColor(Color.parseColor("#010648"));
        }

        // An unparsable textcolor sets both labels to white. An empty or null one leaves the
        // current text colors unchanged.
        try {
            if (textcolor != null && !textcolor.trim().isEmpty()) {
                int safeTextColor = Color.parseColor(textcolor.trim());
                txtPromotionLabel.setTextColor(safeTextColor);
                txtTicker.setTextColor(safeTextColor);
            }
        } catch (Exception e) {
            Log.e("CHANNEL_COLOR", "Invalid textcolor: " + textcolor, e);
            txtPromotionLabel.setTextColor(Color.parseColor("#ffffff")); // Fallback to pure white text
            txtTicker.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    private void monitorEarlyEnding() {
        if (endRunnable != null) {
            // Dropping the previous runnable keeps only one poller alive, so repeated calls never
            // stack checks.
            endHandler.removeCallbacks(endRunnable);
        }

        endRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoView != null
                            && videoView.isPlaying()
                            && (videoView.getDuration() - videoView.getCurrentPosition() <= 8000)) { // 8 seconds

                        videoView.stopPlayback();
                        playNextVideo();
                        // The poll is not reposted after advancing, so this method must be called
                        // again for the next video to be watched.
                        return;
                    }
                } catch (Exception e) {
                    // IGNORE
                }

                // The check runs once per second until it fires. An exception during the check is
                // swallowed and polling still continues.
                endHandler.postDelayed(this, 1000);
            }
        };

        endHandler.post(endRunnable);
    }
    private void showTickerMessage(int index) {
        if (tickerMessages.isEmpty()) return;

        // 1. Set the corresponding Promotor Company Name to txtPromotionLabel
        txtPromotionLabel.setText(tickerCompanies.get(index));

        // 2. Set the corresponding Advert Message to txtTicker
        txtTicker.setText(tickerMessages.get(index));

        // 3. Animate the marquee scroll action
        txtTicker.post(() -> {
            // This runs in a post so the new text is set before its width is measured.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            float textWidth = txtTicker.getPaint().measureText(txtTicker.getText().toString());

            // The text starts fully off the right edge and runs until its own width has left the
            // left edge.
            txtTicker.setTranslationX(screenWidth);

            ObjectAnimator animator = ObjectAnimator.ofFloat(txtTicker, "translationX", screenWidth, -textWidth);
            animator.setInterpolator(new LinearInterpolator());
            // Scroll time is about 12 ms per pixel of text, with a 60-second floor. For example,
            // 3000 px of text gives 36000 ms, so 60000 ms is used, while 8000 px gives 96000 ms.
            animator.setDuration(Math.max(60000, (long) (textWidth * 12)));

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The index wraps to 0 after the last message. The ticker then loops for as
                    // long as messages exist, each end scheduling the next one.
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

    private void hideVideoControls() {
        // controlsVisible turns false at once, while the view stays visible for the 300 ms fade.
        // Alpha is left at 0 after the fade.
        videoControls.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(() -> {
                    videoControls.setVisibility(View.GONE);
                })
                .start();

        controlsVisible = false;
    }

}
