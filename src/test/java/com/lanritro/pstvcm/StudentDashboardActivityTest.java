/*
 * Builds the student dashboard with Robolectric's setup, which needs neither a server nor Wait,
 * clicks the library card and checks that StudentLibraryActivity is the next screen started.
 */
package com.lanritro.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudentDashboardActivityTest {

    @Test
    public void libraryCardOpensTheLibrary() {
        StudentDashboardActivity activity =
                Robolectric.buildActivity(StudentDashboardActivity.class).setup().get();

        activity.findViewById(R.id.cardLibrary).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudentLibraryActivity.class.getName(), started.getComponent().getClassName());
    }
}
