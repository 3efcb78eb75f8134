/*
 * Robolectric tests of three list adapters bound to real RecyclerViews: the channel adapter's
 * rows, filtering and clicks, the history adapter's check mark on played channels, and the
 * slider's image loading against the stub server. Each test builds its list through the list
 * helper, and rows are compared as their texts joined by bars.
 */
package com.lanritro.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanritro.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A RecyclerView lays out no rows without a layout manager, so the helper sets one before
     * attaching the adapter.
     */
    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        return list;
    }

    @Test
    public void channelAdaptersListsFiltersAndReportsClicks() {
        List<Channel> clicked = new ArrayList<>();
        Channel sports = new Channel("Gamma", null, "http://g.example/sports.m3u8");
        ChannelAdapters adapter = new ChannelAdapters(List.of(
                new Channel("Alpha", "News", "http://a.example/1.m3u8"),
                new Channel("Beta", " ", "http://b.example/live"),
                sports), clicked::add);
        RecyclerView list = list(adapter);

        // A null or blank group shows as IPTV, so both the single-space group and the null group
        // end up with that label.
        assertEquals(List.of("1|Alpha|News", "2|Beta|IPTV", "3|Gamma|IPTV"), Wait.rowTexts(list));

        // Matching ignores case and surrounding spaces; sports matches only the third channel,
        // through its URL, and bet matches part of a name, and the rows renumber from 1 after
        // filtering.
        adapter.filter(" NEWS ");
        assertEquals(List.of("1|Alpha|News"), Wait.rowTexts(list));
        adapter.filter("sports");
        assertEquals(List.of("1|Gamma|IPTV"), Wait.rowTexts(list));
        adapter.filter("bet");
        assertEquals(List.of("1|Beta|IPTV"), Wait.rowTexts(list));
        adapter.filter("");
        assertEquals(3, Wait.rowTexts(list).size());

        adapter.filter("sports");
        // Channel does not override equals, so the click must report the very Channel object
        // behind the filtered row.
        Wait.rows(list).get(0).performClick();
        assertEquals(List.of(sports), clicked);
    }

    @Test
    public void channelAdapterssMarksPlayedChannelsInBlue() {
        List<channelh> clicked = new ArrayList<>();
        channelh played = new channelh("Beta", "Sport", "http://b.example/live", 1);
        ChannelAdapterss adapter = new ChannelAdapterss(List.of(
                new channelh("Alpha", "", "http://a.example/1.m3u8", 0), played), clicked::add);
        RecyclerView list = list(adapter);

        // A played entry (play 1) gets two spaces and a check mark after its name; an empty group
        // again shows IPTV.
        assertEquals(List.of("1|Alpha|IPTV", "2|Beta  \u2713|Sport"), Wait.rowTexts(list));
        Spanned name = (Spanned) ((TextView) Wait.rows(list).get(1).findViewById(R.id.txtChannelName)).getText();
        ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The single colour span must start at the last character, so only the check mark is blue,
        // not the name.
        assertEquals(name.length() - 1, name.getSpanStart(spans[0]));
        assertEquals(Color.rgb(33, 150, 243), spans[0].getForegroundColor());

        adapter.filter("sport");
        assertEquals(List.of("1|Beta  \u2713|Sport"), Wait.rowTexts(list));
        Wait.rows(list).get(0).performClick();
        // assertSame proves the filtered row still hands back the caller's channelh instance.
        assertSame(played, clicked.get(0));
    }

    @Test
    public void sliderAdapterLoadsEachNewsImage() throws Exception {
        StubServer server = StubServer.use(new StubServer());
        try {
            ArrayList<NewsModel> news = new ArrayList<>(List.of(
                    new NewsModel("https://tvportal.example/media/channel1.png")));
            RecyclerView list = list(new SliderAdapter(app, news));
            ImageView image = (ImageView) Wait.rows(list).get(0);

            // Until the image arrives, the row shows the launcher background placeholder.
            assertEquals(R.drawable.ic_launcher_background,
                    shadowOf(image.getDrawable()).getCreatedFromResId());
            // Glide sizes the match_parent image on the next draw
            Wait.rows(list);
            image.getViewTreeObserver().dispatchOnPreDraw();
            Wait.until("the image", () -> shadowOf(image.getDrawable()).getCreatedFromResId()
                    != R.drawable.ic_launcher_background);
            // Recorded requests start at the host, without the scheme; indexOf returning -1 would
            // mean the image URL was never fetched.
            assertNotEquals(-1, server.requests.indexOf("tvportal.example/media/channel1.png"));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the stub server running
            // into the next test.
            StubServer.stopRunning();
        }
    }
}
