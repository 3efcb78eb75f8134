/*
 * Checks how the launcher screen routes a device by its ANDROID_ID and by the stub server's
 * answers. An unknown device goes to registration, a registered but unpaid one to payment, and a
 * paid one to MainActivity; a paid television, or a device named coral_cheets, goes to the
 * fullscreen player instead. Each test gets a fresh StubServer first and stops it afterwards;
 * tests that need other answers install a subclass that overrides paid or answer. launch writes
 * the id, starts Splash through Wait, and waits until a screen is started or a toast shows.
 */
package com.lanritro.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;

import com.lanritro.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        StubServer.use(new StubServer());
    }

    @After
    public void stopServer() {
        StubServer.stopRunning();
    }

    /** Starts the launcher screen for a device and returns the screen it opens, or null. */
    private Intent launch(String androidId) {
        // A null id is written as well, which the last test uses to make Splash fall back to a
        // stored random id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        Splash splash = Wait.start(Splash.class, new Intent(app, Splash.class));
        // Either outcome ends the wait, because error answers open no screen. peek leaves the
        // intent queued for the line below.
        Wait.until("routing", () -> shadowOf(splash).peekNextStartedActivity() != null
                || ShadowToast.getLatestToast() != null);
        // Gives null when only a toast appeared.
        return shadowOf(splash).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertNotNull("no screen opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void newDeviceOpensRegistrationAndRegisteredOneOpensPayment() {
        // The default server treats new-device-7 as unknown and registered-device-1 as registered
        // but unpaid.
        Intent registration = launch("new-device-7");
        assertOpens(DeviceRegistrationActivity.class, registration);
        assertEquals("new-device-7", registration.getStringExtra("DEVICE_ID"));

        Intent payment = launch("registered-device-1");
        assertOpens(PaymentActivity.class, payment);
        assertEquals("registered-device-1", payment.getStringExtra("DEVICE_ID"));
    }

    private void payingServer() throws Exception {
        // Only paid is overridden, so it answers true for any device id and the rest of the server
        // keeps its default answers.
        StubServer.use(new StubServer() {
            @Override
            protected boolean paid(String deviceId) {
                return true;
            }
        });
    }

    @Test
    public void paidDeviceOpensMainActivityOnAPhone() throws Exception {
        payingServer();

        Intent main = launch("registered-device-1");

        assertOpens(MainActivity.class, main);
        assertEquals("registered-device-1", main.getStringExtra("DEVICE_ID"));
    }

    @Test
    public void paidPhoneNamedLikeAChromebookBoardOpensMainActivityAndAChromebookThePlayer() throws Exception {
        payingServer();
        // Device and product are both coral, which still routes to MainActivity. Only the device
        // then changes to coral_cheets, and the route switches to the player.
        ShadowBuild.setDevice("coral");
        ShadowBuild.setProduct("coral");

        assertOpens(MainActivity.class, launch("registered-device-1"));

        ShadowBuild.setDevice("coral_cheets");
        assertOpens(FullscreenVideoActivity.class, launch("registered-device-1"));
    }

    @Test
    public void paidTelevisionOpensThePlayerOnChannelOne() throws Exception {
        payingServer();
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        // In television UI mode a paid device goes to the player, which must also receive channel1
        // as TV_CHANNEL_ID.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);

        Intent player = launch("registered-device-1");

        assertOpens(FullscreenVideoActivity.class, player);
        assertEquals("registered-device-1", player.getStringExtra("DEVICE_ID"));
        assertEquals("channel1", player.getStringExtra("TV_CHANNEL_ID"));
    }

    @Test
    public void otherAnswersShowTheServerMessageOrTheInvalidResponseToast() throws Exception {
        StubServer.use(new StubServer() {
            @Override
            protected Object answer(String endpoint, Map<String, String> query) {
                // The blocked device gets a JSON failure whose message is shown as is; any other
                // device gets an HTML body that cannot be read as JSON.
                return query.get("deviceid").equals("blocked")
                        ? "{\"success\":false,\"status\":\"BLOCKED\",\"message\":\"Device blocked\"}"
                        : "<html>maintenance</html>";
            }
        });
        launch("blocked");
        assertEquals("Device blocked", ShadowToast.getTextOfLatestToast());

        // Needed because launch stops waiting as soon as any toast exists, so an old toast would
        // end its wait at once and be read as this launch's answer.
        ShadowToast.reset();
        launch("registered-device-1");
        assertEquals("Invalid response from server. Please try again.", ShadowToast.getTextOfLatestToast());

        // With no server running, the failed connection shows the same invalid-response toast as
        // the HTML answer.
        StubServer.stopRunning();
        ShadowToast.reset();
        launch("registered-device-1");
        assertEquals("Invalid response from server. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAndroidIdTheStoredRandomIdIsUsedOnEveryLaunch() {
        Intent first = launch(null);
        Intent second = launch(null);

        String id = first.getStringExtra("DEVICE_ID");
        // The fallback id is 32 lowercase hex digits and must be the same on the second launch.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, second.getStringExtra("DEVICE_ID"));
    }
}
