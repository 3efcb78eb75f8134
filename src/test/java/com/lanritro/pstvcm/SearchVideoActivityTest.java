/*
 * Drives the video search screen under Robolectric and uses Wait to step the main looper until the
 * list fills. One test runs against the default stub server: it checks the first list, then checks
 * that typing narrows the rows and that a click opens the chosen video. The other test installs no
 * server and expects the failure toast with the spinner hidden.
 */
package com.lanritro.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanritro.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchVideoActivityTest {

    @After
    public void stopServer() {
        // Runs after each test, so no server is left running into the next one; the no-server test
        // depends on that.
        StubServer.stopRunning();
    }

    private SearchVideoActivity open() {
        // Wait.start creates, starts and resumes the screen without attaching it to a window, and
        // records it so that Wait's steps run what its views post.
        return Wait.start(SearchVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchVideoActivity.class));
    }

    @Test
    public void listsFiltersAsTypedAndOpensTheClickedVideo() throws Exception {
        StubServer.use(new StubServer());
        SearchVideoActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.searchRecyclerView);
        // The adapter fills only after the server answers. Wait.until advances the looper by 50 ms
        // per step and fails after 20 s of real time.
        Wait.until("the video list", () -> list.getAdapter().getItemCount() > 0);

        // 101's image is an .mp4, so it is left out
        assertEquals(6, Wait.rows(list).size());

        SearchView search = screen.findViewById(R.id.videoSearchView);
        // With submit false the filter runs on the text change alone. "sport" matches on the
        // channel name and "STORIES" matches a title, so the match ignores case.
        search.setQuery("sport", false);
        assertEquals(List.of("Nova Sport|Weekend football", "Nova Sport|Inside the camp"),
                Wait.rowTexts(list));
        search.setQuery("STORIES", false);
        assertEquals(List.of("Nova One|Stories shared by viewers"), Wait.rowTexts(list));

        // After the second filter the only row is video 103, so the click must pass that id.
        Wait.rows(list).get(0).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ewoleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("103", opened.getStringExtra("TARGET_VIDEO_ID"));
    }

    @Test
    public void noServerShowsNetworkConnectionFailed() {
        SearchVideoActivity screen = open();
        // The failure arrives asynchronously, so the test waits for the toast instead of asserting
        // right after open.
        Wait.until("a toast", () -> ShadowToast.getLatestToast() != null);

        assertEquals("Network Connection Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.searchProgressBar).getVisibility());
    }
}
