/*
 * Decides the app's first screen by asking a registration service about this device. onCreate
 * obtains an id, which is the Android ID or a random id stored in preferences when the Android ID
 * is unusable. checkDeviceRegistration then queries the service on a new thread and posts the
 * reply back through a main-thread Handler no sooner than one second after the request began.
 * routeDevice parses the reply and opens the paid area, the payment screen or device registration;
 * the paid area is FullscreenVideoActivity on TVs and PC-class devices and MainActivity elsewhere.
 * hasRouted and the finishing and destroyed checks allow at most one route to be taken.
 */
package com.lanritro.pstvcm;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    /**
     * The handler uses the main looper, so the delayed routing runnable runs on the UI thread,
     * where toasts and startActivity may be called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String deviceId = "";
    /**
     * Set to true right before navigating, and read and written only on the UI thread.
     */
    private boolean hasRouted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_splash);

        View mainView = findViewById(R.id.main);

        if (mainView != null) {
            // Pads the root view by the system bar insets, which edge-to-edge drawing would
            // otherwise place content underneath.
            ViewCompat.setOnApplyWindowInsetsListener(
                    mainView,
                    (v, insets) -> {
                        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        v.setPadding(
                                systemBars.left,
                                systemBars.top,
                                systemBars.right,
                                systemBars.bottom
                        );
                        return insets;
                    }
            );
        }

        deviceId = getOrCreateUniqueDeviceId();

        // With no usable id the code shows a toast and stays on the splash without contacting the
        // service.
        if (deviceId == null || deviceId.trim().isEmpty()) {
            Toast.makeText(this, "Unable to identify this device.", Toast.LENGTH_LONG).show();
            return;
        }

        deviceId = deviceId.trim();

        Log.d("SPLASH_DEVICE", "DEVICE ID = " + deviceId);

        checkDeviceRegistration(deviceId);
    }

    private String getOrCreateUniqueDeviceId() {
        String androidId = null;

        try {
            androidId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        } catch (Exception e) {
            Log.e("SPLASH_DEVICE", "Unable to read Android ID", e);
        }

        // Fall back to a stored random id when the Android ID is missing or the known shared value
        if (androidId == null
                || androidId.trim().isEmpty()
                || androidId.equals("9774d56d682e549c")) {

            SharedPreferences prefs =
                    getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);

            // Once generated, the stored id is reused on every later launch, so a device without a
            // usable Android ID keeps one id across runs.
            String stableId = prefs.getString("STABLE_DEVICE_ID", null);

            if (stableId == null || stableId.trim().isEmpty()) {
                // A random UUID without dashes is 32 hex characters, so the substring up to
                // min(32, 2000) keeps all of it.
                String rawId = UUID.randomUUID()
                        .toString()
                        .replace("-", "");
                stableId = rawId.substring(0, Math.min(rawId.length(), 2000));

                prefs.edit()
                        .putString("STABLE_DEVICE_ID", stableId)
                        .apply();

                Log.d("SPLASH_DEVICE", "Generated fallback DEVICE ID = " + stableId);
            }

            return stableId;
        }

        return androidId;
    }

    private void checkDeviceRegistration(String deviceId) {

        // A new thread is started for each call. The result defaults to "ERROR" so that every
        // failure path still yields something to route.
        new Thread(() -> {

            long splashStartTime = System.currentTimeMillis();
            String resultJson = "ERROR";
            HttpURLConnection conn = null;

            try {
                // The id is URL-encoded before it is placed in the query string.
                String encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8");

                String urlString =
                        "https://videohub.example/userreg.php"
                                + "?deviceid=" + encodedDeviceId;

                Log.d("DEVICE_CHECK", "REQUEST URL = " + urlString);

                URL url = new URL(urlString);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connecting and each read are limited to 5000 ms; a timeout throws and ends in
                // the catch with "ERROR".
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "text/plain");

                int responseCode = conn.getResponseCode();

                Log.d("DEVICE_CHECK", "HTTP RESPONSE = " + responseCode);

                // Non-2xx statuses count as failures: the thrown exception is caught below and
                // leaves resultJson as "ERROR".
                if (responseCode < 200 || responseCode >= 300) {
                    Log.e("DEVICE_CHECK", "Server returned HTTP " + responseCode);
                    throw new Exception("HTTP " + responseCode);
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream())
                );

                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                // A U+FEFF byte-order mark before the opening brace would make JSONObject reject
                // the text, so every U+FEFF is removed and surrounding whitespace is trimmed.
                resultJson = response.toString()
                        .replace("\ufeff", "")
                        .trim();

                Log.d("DEVICE_CHECK", "RAW JSON RESPONSE = [" + resultJson + "]");

            } catch (Exception e) {
                Log.e("DEVICE_CHECK", "DEVICE CHECK FAILED", e);
                resultJson = "ERROR";
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Keep the splash visible for at least one second
            long elapsedTime = System.currentTimeMillis() - splashStartTime;
            long minimumSplashDuration = 1000L;
            // For example, a request that took 300 ms leaves 700 ms of waiting; one that took 6000
            // ms is clamped to 0, and routing is posted at once.
            long remainingTime = Math.max(0, minimumSplashDuration - elapsedTime);

            String finalResultJson = resultJson;

            // A failed check reaches routeDevice as "ERROR", which fails JSON parsing and shows
            // the invalid-response toast.
            handler.postDelayed(() -> {
                if (!hasRouted && !isFinishing() && !isDestroyed()) {
                    routeDevice(finalResultJson, deviceId);
                }
            }, remainingTime);

        }).start();
    }

    private void routeDevice(String resultJson, String deviceId) {

        // Checked again here because this method is the only place that navigates.
        if (hasRouted || isFinishing() || isDestroyed()) {
            return;
        }

        // An empty reply, like any failure, leaves the user on the splash with a toast; nothing in
        // this class retries the check.
        if (resultJson == null || resultJson.trim().isEmpty()) {
            Toast.makeText(this, "Empty response from server.", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            JSONObject json = new JSONObject(resultJson);

            boolean success = json.optBoolean("success", false);
            // The status is trimmed and compared case-insensitively, so " paid" becomes "PAID". A
            // reply without "status" yields "ERROR" and, like a false success, reaches the message
            // toast.
            String status = json.optString("status", "ERROR").trim().toUpperCase(Locale.US);

            Log.d(
                    "DEVICE_ROUTING",
                    "DEVICE ID = " + deviceId
                            + " | SUCCESS = " + success
                            + " | STATUS = " + status
            );

            // Each route needs success to be true. For example, {"success":false,"status":"PAID"}
            // falls to the final branch and shows "message" or the default text.
            if (success && "PAID".equals(status)) {
                hasRouted = true;
                openPaidArea(deviceId);

            } else if (success && "UNPAID".equals(status)) {
                hasRouted = true;
                openPaymentActivity(deviceId);

            } else if (success && "NOT_REGISTERED".equals(status)) {
                hasRouted = true;
                openDeviceRegistration(deviceId);

            } else {
                String message = json.optString("message", "Unable to verify device.");
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Log.e("DEVICE_ROUTING", "Invalid JSON response from userreg.php", e);
            Toast.makeText(this, "Invalid response from server. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    private void openPaidArea(String deviceId) {
        // Both checks run each time; a TV or a PC-class device gets the fullscreen player.
        boolean isTv = isTelevisionDevice();
        boolean isChromebook = isChromebookDevice();

        Log.d(
                "SPLASH_ROUTING",
                "TV = " + isTv
                        + " | Chromebook = " + isChromebook
                        + " | deviceId = " + deviceId
        );

        Intent intent;

        if (isTv || isChromebook) {
            intent = new Intent(this, FullscreenVideoActivity.class);
            intent.putExtra("DEVICE_ID", deviceId);

            // Channel extras are forwarded from the intent that launched the splash. Without a
            // non-blank TV_CHANNEL_ID the player gets "channel1", and the image and colour extras
            // are copied only when present.
            String channelId = null;
            if (getIntent() != null) {
                channelId = getIntent().getStringExtra("TV_CHANNEL_ID");
            }
            if (channelId == null || channelId.trim().isEmpty()) {
                channelId = "channel1";
            }
            intent.putExtra("TV_CHANNEL_ID", channelId);

            if (getIntent() != null) {
                String channelImageUrl = getIntent().getStringExtra("TV_CHANNEL_IMAGE");
                String channelBgColor = getIntent().getStringExtra("TV_CHANNEL_COLOR");
                String channelAccentColor = getIntent().getStringExtra("TV_CHANNEL_COLOR2");
                String channelTextColor = getIntent().getStringExtra("TV_CHANNEL_TEXTCOLOR");

                if (channelImageUrl != null) intent.putExtra("TV_CHANNEL_IMAGE", channelImageUrl);
                if (channelBgColor != null) intent.putExtra("TV_CHANNEL_COLOR", channelBgColor);
                if (channelAccentColor != null) intent.putExtra("TV_CHANNEL_COLOR2", channelAccentColor);
                if (channelTextColor != null) intent.putExtra("TV_CHANNEL_TEXTCOLOR", channelTextColor);
            }
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("DEVICE_ID", deviceId);
        }

        // With CLEAR_TOP and SINGLE_TOP, a target already in the task has the activities above it
        // removed, and the existing instance receives the intent through onNewIntent instead of
        // being recreated.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        startActivity(intent);
        // finish removes the splash so that Back does not return to it.
        finish();
    }

    /**
     * The device counts as a TV if the current UI mode type is television or the leanback feature
     * is present. A check that throws is logged and treated as not-TV, so the other check can
     * still decide.
     */
    private boolean isTelevisionDevice() {
        try {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

            if (uiModeManager != null
                    && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Exception e) {
            Log.e("SPLASH_DEVICE", "UI mode TV detection failed", e);
        }

        try {
            PackageManager pm = getPackageManager();
            if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                return true;
            }
        } catch (Exception e) {
            Log.e("SPLASH_DEVICE", "Leanback TV detection failed", e);
        }

        return false;
    }

    private boolean isChromebookDevice() {
        try {
            PackageManager pm = getPackageManager();

            if (pm != null
                    && pm.hasSystemFeature(PackageManager.FEATURE_PC)) {
                return true;
            }
        } catch (Exception e) {
            Log.e("SPLASH_DEVICE", "PC feature detection failed", e);
        }

        // Fall back to matching known Chrome OS names in the build properties
        String values =
                (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US)) + " "
                        + (Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.US)) + " "
                        + (Build.DEVICE == null ? "" : Build.DEVICE.toLowerCase(Locale.US)) + " "
                        + (Build.PRODUCT == null ? "" : Build.PRODUCT.toLowerCase(Locale.US)) + " "
                        + (Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.US)) + " "
                        + (Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.US));

        // A listed name that appears anywhere in the joined, lowercased build strings counts, e.g.
        // a fingerprint containing "octopus". Phones share some board names (the Pixel 4 XL is
        // "coral"), so a board name counts only on Chrome OS's Android, whose device is
        // "<board>_cheets".
        String[] chromebookBoards = new String[]{
                "chromebook",
                "chromeos",
                "cheets",
                "coral",
                "octopus",
                "grunt",
                "dedede",
                "volteer",
                "hatch",
                "kevin",
                "rammus",
                "samus",
                "soraka",
                "kukui",
                "brya",
                "zork",
                "geralt",
                "corsola",
                "nissa",
                "aurora"
        };

        for (String board : chromebookBoards) {
            // Trace: "chromebook" and "chromeos" count on their own because they start with
            // "chrome". "cheets" counts whenever it is present because it meets both conditions.
            // "kevin" found in the fingerprint of a device with no "cheets" anywhere is ignored.
            if (values.contains(board) && (board.startsWith("chrome") || values.contains("cheets"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * The payment and registration screens receive only the device id and replace the splash
     * through finish(); no intent flags are added.
     */
    private void openPaymentActivity(String deviceId) {
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("DEVICE_ID", deviceId);
        startActivity(intent);
        finish();
    }

    private void openDeviceRegistration(String deviceId) {
        Intent intent = new Intent(this, DeviceRegistrationActivity.class);
        intent.putExtra("DEVICE_ID", deviceId);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a routing runnable that is still waiting out its delay. A post that arrives after
        // this is stopped by the isFinishing and isDestroyed checks inside it.
        handler.removeCallbacksAndMessages(null);
    }
}
