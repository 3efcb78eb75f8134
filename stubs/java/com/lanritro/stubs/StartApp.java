package com.lanritro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command of the README (not a test): starts the stub server, then the app's launcher
 * screen as Android would, under Robolectric, with -Ddevice as the device's ANDROID_ID, waits until
 * it has routed and prints the screen reached, with its extras, and any toast.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StubServer.use(new StubServer());
        Context context = RuntimeEnvironment.getApplication();
        String device = System.getProperty("device", "");
        if (!device.isEmpty()) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity first = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        System.out.println("Started " + first.getClass().getSimpleName());
        Intent next = null;
        for (long end = System.currentTimeMillis() + 20000; next == null && ShadowToast.getLatestToast() == null
                && System.currentTimeMillis() < end; next = shadowOf(first).getNextStartedActivity()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (next == null) {
            System.out.println("Screen reached: " + first.getClass().getSimpleName() + " (it stays)");
        } else {
            Activity reached = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            System.out.println("Screen reached: " + reached.getClass().getSimpleName() + " \"" + reached.getTitle() + "\"");
            for (String key : next.getExtras().keySet()) {
                System.out.println("  " + key + " = " + next.getExtras().get(key));
            }
        }
        StubServer.stopRunning();
    }
}
