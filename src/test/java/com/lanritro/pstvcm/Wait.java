package com.lanritro.pstvcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs screens as time passes, for screens that wait on the stub server. Screens are created,
 * started and resumed but not attached to a window: the player's spinner animates without end,
 * and Robolectric's frames would then never let the main looper go idle. What the screen's views
 * post runs as it would on a window.
 */
final class Wait {

    private static Activity screen;

    private Wait() {
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Animations end at once, as with animations off on a device, so that they don't run the clock
        android.animation.ValueAnimator.setDurationScale(0);
        T activity = Robolectric.buildActivity(screen, intent).create().start().resume().get();
        Wait.screen = activity;
        return activity;
    }

    /** Lets the app run until the condition holds; fails after 20 s of real time. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            step();
        }
    }

    /** Lets the app run for the given time of its clock. */
    static void idle(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (screen != null) {
            runPosted(screen.getWindow().getDecorView());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lays out a list and returns its rows. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Each row's texts, after laying the list out. */
    static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(texts(row));
        }
        return texts;
    }

    /** The texts of a row's TextViews, joined by "|". */
    static String texts(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            String text = texts(((ViewGroup) row).getChildAt(i));
            if (!text.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "|").append(text);
            }
        }
        return joined.toString();
    }

    /** Hands what a view and its children posted while not attached to the main looper. */
    private static void runPosted(View view) {
        try {
            Field queue = View.class.getDeclaredField("mRunQueue");
            queue.setAccessible(true);
            Object actions = queue.get(view);
            if (actions != null) {
                actions.getClass().getMethod("executeActions", android.os.Handler.class)
                        .invoke(actions, new android.os.Handler(Looper.getMainLooper()));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            runPosted(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Reads a private field of a screen, for state that no view shows. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
