/*
 * Each test installs a stub server whose allowed method decides channel access, starts the player
 * screen with a device id and channel1, and then reads the screen's private fields through
 * Wait.field and the recorded requests through requested. The helpers build on one another:
 * startPlaying waits for the sample URI in Media3, pausePlayback stops that video from ending, and
 * openVideoList waits for the playlist to be replaced. Before each test the active network reports
 * internet and validated capabilities; after each test the server is stopped and Glide is torn
 * down.
 */
package com.lanritro.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanritro.stubs.StubServer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The player screen started as Splash starts it, against the stub server. Robolectric decodes no
 * media and runs no YouTube page, so those are checked as far as the host goes: the Media3 item,
 * the YouTube id loaded or pending (its page's bridge stands in for YouTube's events) and the URL
 * that the WebView got.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoActivityTest {

    /**
     * URI the channel's first video is expected to play from; startPlaying and the mirror test
     * compare the player's current item against it.
     */
    private static final String SAMPLE = "https://tvportal.example/media/sample.mp4";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private FullscreenVideoActivity screen;

    /** Access to channel1 only: the check stays in force, only this test code grants it. */
    private static StubServer grantingChannelOne() {
        // An anonymous subclass changes only the access check; every other answer stays the stub
        // server's own.
        return new StubServer() {
            @Override
            protected boolean allowed(String channelId, String deviceId) {
                // Putting the constant first in equals means a null channel id is refused rather
                // than throwing.
                return "channel1".equals(channelId);
            }
        };
    }

    /** Access to every channel; tests that also change answers extend it. */
    private static class GrantingAll extends StubServer {
        @Override
        protected boolean allowed(String channelId, String deviceId) {
            return true;
        }
    }

    @Before
    public void online() {
        // Both capabilities are set on the active network, so any connectivity check in the screen
        // sees a validated internet connection.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @After
    public void stopServer() {
        StubServer.stopRunning();
        // each test fetches its logo anew
        Glide.tearDown();
    }

    /** Starts the screen with Splash's extras and waits until the channel's first video plays. */
    private void startPlaying(StubServer backend) throws Exception {
        // StubServer.use makes this backend the one that answers; start then opens the screen
        // against it.
        server = StubServer.use(backend);
        start();
        // Reaching SAMPLE shows that access was granted, the playlist was fetched and its first
        // item went to Media3.
        Wait.until("the first video", () -> SAMPLE.equals(mediaUri()));
    }

    private void start() {
        // The device id travels on to the access check and to comment posts, as later assertions
        // show.
        screen = Wait.start(FullscreenVideoActivity.class, new Intent(app, FullscreenVideoActivity.class)
                .putExtra("DEVICE_ID", "registered-device-1")
                .putExtra("TV_CHANNEL_ID", "channel1"));
        // as a device does, the system tells the YouTube player that the network is there
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Robolectric does not fire registered network callbacks by itself, so each callback is
        // given onAvailable for the active network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
    }

    /** Pauses the first video once it plays, so that it doesn't end and advance. */
    private void pausePlayback() {
        // The pause is issued only once the sample is actually playing, not while the player is
        // still preparing.
        Wait.until("playback", () -> player().isPlaying());
        player().pause();
    }

    /** Opens the video list and waits until play5.php's videos replace the playlist. */
    private void openVideoList() {
        // The list is read by reference, so the wait below sees the screen's own list change in
        // place.
        List<JSONObject> playlist = Wait.field(screen, "playlistItems");
        JSONObject before = playlist.get(0);
        view(R.id.btnVideoList).performClick();
        // This is an identity comparison: the first element becomes a different JSONObject once
        // play5.php's answer is put in, even if the content matches.
        Wait.until("play5.php's videos", () -> playlist.get(0) != before);
    }

    private ExoPlayer player() {
        // Wait.field reads the screen's private field by name, so renaming exoPlayer in the
        // activity breaks these tests.
        return Wait.field(screen, "exoPlayer");
    }

    private String mediaUri() {
        // Both the player and its current item can be null before the first video is set, and
        // either case yields a null URI.
        MediaItem item = player() == null ? null : player().getCurrentMediaItem();
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String webUrl() {
        // Returns the last URL handed to the WebView through loadUrl, as recorded by Robolectric's
        // shadow.
        return shadowOf((WebView) view(R.id.fullscreenWebView)).getLastLoadedUrl();
    }

    private boolean requested(String request) {
        // Matches by prefix, so parameters after the given ones, such as refresh with any value,
        // still count.
        for (String made : server.requests) {
            if (made.startsWith(request)) {
                return true;
            }
        }
        return false;
    }

    private List<String> rows(int list) {
        return Wait.rowTexts((RecyclerView) view(list));
    }

    private void waitForRows(int list, int count) {
        Wait.until(count + " rows", () -> {
            // The adapter may not be attached yet, so a null adapter counts as not ready instead
            // of failing.
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view(list)).getAdapter();
            return adapter != null && adapter.getItemCount() == count;
        });
    }

    /** The YouTube page's bridge, through which the IFrame player reports its events. */
    private YouTubePlayerBridge youtubeBridge() {
        // The YouTube player view builds its WebView inside its own children, so the helper
        // searches for it.
        WebView page = findWebView((ViewGroup) view(R.id.fullscreenYoutubePlayer));
        // The interface is registered on the page under the name YouTubePlayerBridge and read back
        // through the WebView shadow.
        return (YouTubePlayerBridge) shadowOf(page).getJavascriptInterface("YouTubePlayerBridge");
    }

    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The search is depth-first: a WebView child is returned at once, a nested group is
            // searched recursively, and any other view is skipped.
            WebView found = child instanceof WebView ? (WebView) child
                    : child instanceof ViewGroup ? findWebView((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        // Returns null when no WebView exists anywhere below the group.
        return null;
    }

    private int labelColor() {
        // The promotion label's background is expected to be a plain ColorDrawable; the cast fails
        // otherwise.
        return ((ColorDrawable) view(R.id.txtPromotionLabel).getBackground()).getColor();
    }

    @Test
    public void grantedChannelLoadsLogoTickerAndPlaylist() throws Exception {
        startPlaying(grantingChannelOne());

        // The access check carries both the channel id and the device id from the intent.
        assertTrue(requested("tvchannels.example/check_channel_access.php?tvchannelid=channel1&deviceid=registered-device-1"));
        // The logo is fetched asynchronously, so the test waits for it, while the ticker request
        // is checked only once.
        Wait.until("the logo", () -> requested("tvportal.example/media/channel1.png"));
        assertTrue(requested("tvportal.example/scrollss.php?tvchannel=channel1"));
        // Five entries are expected in channel1's playlist.
        assertEquals(5, ((List<?>) Wait.field(screen, "playlistItems")).size());
    }

    @Test
    public void refusedChannelOpensChannelPaymentAndPlaysNothing() throws Exception {
        // Used unchanged, the stub server refuses channel1 here.
        server = StubServer.use(new StubServer());
        start();
        // The payment screen opens asynchronously after the access answer, so the test polls for a
        // started activity.
        Wait.until("the payment screen", () -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent payment = shadowOf(screen).getNextStartedActivity();
        assertEquals(PaymentChannelActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("channel1", payment.getStringExtra("TV_CHANNEL_ID"));
        assertEquals("registered-device-1", payment.getStringExtra("DEVICE_ID"));
        // The absence of a playlist request shows that nothing was played for the refused channel.
        assertFalse(requested("tvportal.example/play3y.php"));
    }

    @Test
    public void firstVideoOfThePlaylistPlaysInMedia3WithTitleAndDescription() throws Exception {
        startPlaying(grantingChannelOne());

        // An empty tid asks for the channel from its first video; the reload after the last video
        // uses the same request.
        assertTrue(requested("tvportal.example/play3y.php?tid=&tvchannel=channel1"));
        assertEquals(View.VISIBLE, ((View) Wait.field(screen, "media3PlayerView")).getVisibility());
        assertEquals("Nova One", text(R.id.txtChannel));
        assertEquals("Headlines of the day", text(R.id.txtDescription));
        // currentVideoTid holds the playing video's id as a string, and 101 is the channel's
        // first.
        assertEquals("101", Wait.field(screen, "currentVideoTid"));
    }

    @Test
    public void endedVideosAdvanceToTheNextOne() throws Exception {
        startPlaying(grantingChannelOne());

        // the 2 s sample ends; tv-service's play3y.php gives the video after 101
        Wait.until("the next video", () -> "102".equals(Wait.field(screen, "currentVideoTid")));
        // The follow-up request goes to another host, passes the ended video's tid and adds a
        // refresh parameter whose value the prefix match ignores.
        assertTrue(requested("tv-service.example/play3y.php?tid=101&tvchannel=channel1&refresh="));
        // The next video is a YouTube one, so its id waits in pendingVideoId until the YouTube
        // page is ready, and currentIndex moves to 1.
        assertEquals("M7lc1UVf-VE", Wait.field(screen, "pendingVideoId"));
        assertEquals(1, (int) Wait.field(screen, "currentIndex"));
        assertEquals(View.VISIBLE, view(R.id.fullscreenYoutubePlayer).getVisibility());

        // the YouTube page gets ready, loads the pending video, plays it to its end: the channel
        // is loaded again from its first video
        YouTubePlayerBridge youtube = youtubeBridge();
        youtube.sendYouTubeIFrameAPIReady();
        youtube.sendReady();
        // pendingVideoId becomes an empty string, not null, once the ready page has loaded it.
        Wait.until("the pending video loaded", () -> "".equals(Wait.field(screen, "pendingVideoId")));
        // Clearing the recorded requests makes the next check prove a new playlist request, not
        // the one from start-up.
        server.requests.clear();
        youtube.sendStateChange("PLAYING");
        youtube.sendStateChange("ENDED");
        Wait.until("the channel again", () -> "101".equals(Wait.field(screen, "currentVideoTid")));
        assertTrue(requested("tvportal.example/play3y.php?tid=&tvchannel=channel1"));
    }

    @Test
    public void nextAndPreviousStepThroughThePlaylistOnTheRightPlayer() throws Exception {
        startPlaying(grantingChannelOne());
        pausePlayback();

        // Each tap on next moves one entry: a YouTube video shows the YouTube view and hides
        // Media3, a web video goes to the WebView, and the comment title follows the video.
        view(R.id.btnNext).performClick();
        assertEquals("M7lc1UVf-VE", Wait.field(screen, "pendingVideoId"));
        assertEquals(View.VISIBLE, view(R.id.fullscreenYoutubePlayer).getVisibility());
        assertEquals(View.GONE, ((View) Wait.field(screen, "media3PlayerView")).getVisibility());
        assertEquals("Music Hour", text(R.id.txtCommentVideoTitle));

        view(R.id.btnNext).performClick();
        assertEquals("https://www.facebook.com/watch/?v=10153231379946729", webUrl());
        assertEquals(View.VISIBLE, view(R.id.fullscreenWebView).getVisibility());
        // The test expects Media3 to keep the sample as its item while a web video plays.
        assertEquals(SAMPLE, mediaUri());

        view(R.id.btnNext).performClick();
        assertEquals("https://videos.example/watch/live.html", webUrl());
        assertEquals("Our web stream", text(R.id.txtDescription));

        // Previous steps back one entry and reloads the web video whose tid is 103.
        view(R.id.btnPrevious).performClick();
        assertEquals("https://www.facebook.com/watch/?v=10153231379946729", webUrl());
        assertEquals("103", Wait.field(screen, "currentVideoTid"));
    }

    @Test
    public void controlsShowHideAndActOnTheMedia3Player() throws Exception {
        startPlaying(grantingChannelOne());
        // Forward and backward act on the duration, so the test waits until Media3 knows it.
        Wait.until("a known duration", () -> player().getDuration() > 0);
        // A tap on the player view shows the controls and taps on the promotion label toggle them;
        // 400 ms pass before each visibility is read, and alpha must be back at 1 once the
        // controls are shown again.
        View controls = view(R.id.videoControls);

        ((View) Wait.field(screen, "media3PlayerView")).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        view(R.id.txtPromotionLabel).performClick();
        Wait.idle(400);
        assertEquals(View.GONE, controls.getVisibility());
        view(R.id.txtPromotionLabel).performClick();
        Wait.idle(400);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(1f, controls.getAlpha(), 0f);

        // Play/pause flips playWhenReady and sets the icon to ic_play while paused and ic_pause
        // while playing.
        view(R.id.btnPlayPause).performClick();
        assertFalse(player().getPlayWhenReady());
        assertEquals(R.drawable.ic_play,
                shadowOf(((ImageButton) view(R.id.btnPlayPause)).getDrawable()).getCreatedFromResId());
        view(R.id.btnForward).performClick();
        // Forward is expected to stop at the duration, within 1 ms, and backward then to stop at
        // 0.
        assertEquals(player().getDuration(), player().getCurrentPosition(), 1);
        view(R.id.btnBackward).performClick();
        assertEquals(0, player().getCurrentPosition());
        view(R.id.btnPlayPause).performClick();
        assertTrue(player().getPlayWhenReady());
        assertEquals(R.drawable.ic_pause,
                shadowOf(((ImageButton) view(R.id.btnPlayPause)).getDrawable()).getCreatedFromResId());

        // The slider button reveals four icons; tapping videos, comments and contact and then TV
        // must leave all three side panels at translation 0 and the channel panel visible.
        view(R.id.btnControlSlider).performClick();
        int[] icons = {R.id.sliderTv, R.id.sliderVideos, R.id.sliderComments, R.id.sliderContact};
        for (int icon : icons) {
            assertEquals(View.VISIBLE, view(icon).getVisibility());
        }
        view(R.id.sliderVideos).performClick();
        view(R.id.sliderComments).performClick();
        view(R.id.sliderContact).performClick();
        view(R.id.sliderTv).performClick();
        Wait.idle(400);
        assertEquals(0f, view(R.id.videoListPanel).getTranslationX(), 0f);
        assertEquals(0f, view(R.id.commentPanel).getTranslationX(), 0f);
        assertEquals(0f, view(R.id.contactPanel).getTranslationX(), 0f);
        assertEquals(View.VISIBLE, view(R.id.fullscreenChannelPanel).getVisibility());
    }

    @Test
    public void videoListFiltersAndPlaysTheClickedVideo() throws Exception {
        startPlaying(grantingChannelOne());

        openVideoList();
        assertTrue(requested("media-portal.example/play5.php?tvchannel=channel1"));

        ((EditText) view(R.id.edtVideoSearch)).setText("music");
        // Typing filters the list at once and ignores case: the lowercase query matches the one
        // music video.
        assertEquals(List.of("Music Hour"), rows(R.id.recyclerVideoList));
        Wait.rows((RecyclerView) view(R.id.recyclerVideoList)).get(0).performClick();

        // The clicked row plays its own video, 102, which is a YouTube one waiting to load.
        assertEquals("102", Wait.field(screen, "currentVideoTid"));
        assertEquals("M7lc1UVf-VE", Wait.field(screen, "pendingVideoId"));
    }

    @Test
    public void advertHidesTheDescriptionUntilTheNextVideo() throws Exception {
        startPlaying(grantingChannelOne());
        openVideoList();
        ((EditText) view(R.id.edtVideoSearch)).setText("sponsor");
        // The sponsor query finds the advert entry, and playing it hides the description.
        Wait.rows((RecyclerView) view(R.id.recyclerVideoList)).get(0).performClick();
        assertEquals(View.GONE, view(R.id.txtDescription).getVisibility());

        // Stepping back to the web stream entry shows the description again, with that video's
        // text.
        view(R.id.btnPrevious).performClick();

        assertEquals(View.VISIBLE, view(R.id.txtDescription).getVisibility());
        assertEquals("Our web stream", text(R.id.txtDescription));
    }

    @Test
    public void videoWithoutUrlIsFetchedFromPlay3yBeforePlaying() throws Exception {
        startPlaying(new GrantingAll() {
            @Override
            protected Object answer(String endpoint, Map<String, String> query) throws org.json.JSONException {
                // Starts from the normal answer and blanks only play5.php's video_url fields, so
                // the listed videos carry no URL.
                Object answer = super.answer(endpoint, query);
                if (!endpoint.equals("play5.php")) {
                    return answer;
                }
                // A copy is parsed from the answer's text, so the object super returned is not
                // changed in place.
                JSONObject withoutUrls = new JSONObject(answer.toString());
                JSONArray videos = withoutUrls.getJSONArray("videos");
                for (int i = 0; i < videos.length(); i++) {
                    videos.getJSONObject(i).put("video_url", "");
                }
                return withoutUrls;
            }
        });

        openVideoList();
        ((EditText) view(R.id.edtVideoSearch)).setText("live desk");
        Wait.rows((RecyclerView) view(R.id.recyclerVideoList)).get(0).performClick();

        Wait.until("the web page", () -> "https://videos.example/watch/live.html".equals(webUrl()));
        // The missing URL is looked up through play3y.php with the clicked video's tid, 104.
        assertTrue(requested("videos.example/play3y.php?tid=104&tvchannel=channel1"));
    }

    /** Lets the stub server hold an answer until the test releases it. */
    private static void hold(CountDownLatch release) {
        try {
            // The wait is capped at 20 seconds, so a test that never releases the latch cannot
            // block the server thread indefinitely.
            release.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // hold declares no checked exception, so an interrupt is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the screen's network thread has run what was queued so far. */
    private void waitForNetworkThread() {
        ExecutorService network = Wait.field(screen, "networkExecutor");
        // On a single-threaded executor an empty task finishes only after everything queued before
        // it; the 200 ms idle then lets posted UI work run.
        Future<?> done = network.submit(() -> { });
        Wait.until("the network thread", done::isDone);
        Wait.idle(200);
    }

    @Test
    public void lookupAnsweredAfterAnotherPickDoesNotReplaceIt() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        startPlaying(new GrantingAll() {
            @Override
            protected Object answer(String endpoint, Map<String, String> query) throws org.json.JSONException {
                // Only the URL lookup for tid 104 is held, and every other request is answered at
                // once.
                if (endpoint.equals("play3y.php") && "104".equals(query.get("tid"))) {
                    hold(release);
                }
                Object answer = super.answer(endpoint, query);
                if (endpoint.equals("play5.php")) {
                    // Only the entry at index 3 loses its URL, so only that pick needs a lookup.
                    answer = new JSONObject(answer.toString());
                    ((JSONObject) answer).getJSONArray("videos").getJSONObject(3).put("video_url", "");
                }
                return answer;
            }
        });
        openVideoList();
        EditText search = (EditText) view(R.id.edtVideoSearch);
        search.setText("live desk");
        Wait.rows((RecyclerView) view(R.id.recyclerVideoList)).get(0).performClick();
        Wait.until("the lookup", () -> requested("videos.example/play3y.php?tid=104"));

        // While that lookup is held, a second pick plays the music video, and only then is the
        // held answer released.
        search.setText("music");
        Wait.rows((RecyclerView) view(R.id.recyclerVideoList)).get(0).performClick();
        release.countDown();
        waitForNetworkThread();

        // The late answer must be ignored: the tid stays 102, the YouTube view stays shown and the
        // web page never loads.
        assertEquals("102", Wait.field(screen, "currentVideoTid"));
        assertEquals(View.VISIBLE, view(R.id.fullscreenYoutubePlayer).getVisibility());
        assertFalse("https://videos.example/watch/live.html".equals(webUrl()));
    }

    @Test
    public void commentPanelListsTheApprovedCommentsOfThePlayingVideo() throws Exception {
        startPlaying(grantingChannelOne());

        view(R.id.btnComments).performClick();
        // The stub holds two comments for 101, but only one row is expected: the approved one.
        waitForRows(R.id.recyclerComments, 1);

        // Each row reads user, message and date joined by bars.
        assertEquals(List.of("Ama|Great headlines|2026-12-01 08:10"), rows(R.id.recyclerComments));
        assertEquals("Morning News", text(R.id.txtCommentVideoTitle));
        assertTrue(requested("media-portal.example/loadmessage.php?tid=101"));
    }

    @Test
    public void postedCommentShowsAtOnceAndWaitsForApproval() throws Exception {
        startPlaying(grantingChannelOne());
        view(R.id.btnComments).performClick();
        waitForRows(R.id.recyclerComments, 1);

        // An empty comment field is refused with a toast before anything is sent.
        view(R.id.btnSendComment).performClick();
        assertEquals("Enter a comment", ShadowToast.getTextOfLatestToast());

        ((EditText) view(R.id.edtComment)).setText("  Nice one ");
        // The text is trimmed before posting, so the padded input is sent and shown as Nice one.
        view(R.id.btnSendComment).performClick();
        Wait.until("the post", () -> "Comment posted".equals(ShadowToast.getTextOfLatestToast()));
        // The comment is added at the top locally, with the device id as name and Just now as
        // date, while the server stores it unapproved.
        waitForRows(R.id.recyclerComments, 2);

        assertEquals(List.of("registered-device-1|Nice one|Just now", "Ama|Great headlines|2026-12-01 08:10"),
                rows(R.id.recyclerComments));
        assertEquals("", text(R.id.edtComment));
        // Index 2 is the new comment, after the stub's two existing ones for video 101; approved 0
        // means it still waits for approval.
        JSONObject stored = server.comments("101").getJSONObject(2);
        assertEquals("registered-device-1", stored.getString("name"));
        assertEquals("Nice one", stored.getString("message"));
        assertEquals(0, stored.getInt("approved"));
    }

    @Test
    public void commentAnsweredAfterTheVideoChangedStaysWithItsVideo() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        startPlaying(new GrantingAll() {
            @Override
            protected Object answer(String endpoint, Map<String, String> query) throws org.json.JSONException {
                if (endpoint.equals("comments.php")) {
                    // Every comment post is held until released, so the video can change while the
                    // post is still running.
                    hold(release);
                }
                return super.answer(endpoint, query);
            }
        });
        pausePlayback();

        ((EditText) view(R.id.edtComment)).setText("Nice one");
        view(R.id.btnSendComment).performClick();
        Wait.until("the post", () -> requested("videoportal.example/comments.php"));
        // Next moves on to video 102 before the post's answer arrives.
        view(R.id.btnNext).performClick();
        release.countDown();
        Wait.until("the post's answer", () -> "Comment posted".equals(ShadowToast.getTextOfLatestToast()));

        Map<String, List<CommentModel>> local = Wait.field(screen, "pendingLocalCommentsByTid");
        // The locally kept comment stays filed under 101, the video it was written for, not under
        // the video now playing.
        assertEquals(Set.of("101"), local.keySet());
    }

    @Test
    public void approvedCommentShowsAsABannerForEightSecondsThenIsConsumed() throws Exception {
        startPlaying(grantingChannelOne());
        pausePlayback();

        // The overlay field stays null until the screen builds the banner, so the test waits for
        // it.
        Wait.until("the banner", () -> Wait.field(screen, "approvedCommentOverlay") != null);
        TextView banner = Wait.field(screen, "approvedCommentOverlay");
        assertEquals("Ama: Great headlines", banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // When the banner's time is up, the screen calls consume with the comment's id and hides
        // the banner, and the stub then marks the comment approved 2.
        Wait.until("the consume call", () -> requested("media-portal.example/loadmessages.php?action=consume&id=1"));
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(2, server.comments("101").getJSONObject(0).getInt("approved"));
    }

    @Test
    public void contactPanelShowsTheChannelsContactData() throws Exception {
        startPlaying(grantingChannelOne());

        view(R.id.btnContact).performClick();
        // Contact data loads asynchronously, and the company text marks its arrival.
        Wait.until("the contact data", () -> text(R.id.txtContactCompany).equals("Nova Television"));

        // Each contact line puts a symbol and a label before the value the server sent.
        assertEquals("\uD83D\uDCDE  Phone: +233 20 000 0000", text(R.id.txtContactPhone));
        assertEquals("\u2709  Email: info@nova.example", text(R.id.txtContactEmail));
        assertEquals("\uD83C\uDF10  Website: https://nova.example", text(R.id.txtContactWebsite));
    }

    @Test
    public void grantedChannelFromThePanelSwitchesPlaybackAndLook() throws Exception {
        // GrantingAll lets channel2 through as well.
        startPlaying(new GrantingAll());

        view(R.id.btnFullscreenChannels).performClick();
        waitForRows(R.id.recyclerFullscreenChannels, 2);
        // The panel lists every channel, numbered from 1.
        assertEquals(List.of("1|Nova One", "2|Nova Sport"), rows(R.id.recyclerFullscreenChannels));
        Wait.rows((RecyclerView) view(R.id.recyclerFullscreenChannels)).get(1).performClick();

        // Switching plays channel2 from its first video, 201, and takes the label colour, ticker
        // colour and ticker text from the new channel's data.
        Wait.until("channel2's first video", () -> "201".equals(Wait.field(screen, "currentVideoTid")));
        assertEquals("Nova Sport", text(R.id.txtChannel));
        assertEquals(Color.parseColor("#1B5E20"), labelColor());
        assertEquals(Color.parseColor("#FFEB3B"), ((TextView) view(R.id.txtTicker)).getCurrentTextColor());
        Wait.until("channel2's ticker", () -> text(R.id.txtTicker).equals("Welcome to NOVA Television"));
        assertEquals("NOVA TV", text(R.id.txtPromotionLabel));
        Wait.idle(400);
        // The panel closes after a successful switch; the 400 ms idle lets it finish hiding.
        assertEquals(View.GONE, view(R.id.fullscreenChannelPanel).getVisibility());

        // opening the panel again keeps the new channel's look
        server.requests.clear();
        view(R.id.btnFullscreenChannels).performClick();
        // Waiting for the channels.php request, plus half a second, lets any restyling from the
        // reloaded list happen before the colour is checked.
        Wait.until("the channel list", () -> requested("tvchannels.example/channels.php"));
        Wait.idle(500);
        assertEquals(Color.parseColor("#1B5E20"), labelColor());
    }

    @Test
    public void refusedChannelFromThePanelOpensChannelPaymentWithItsLook() throws Exception {
        startPlaying(grantingChannelOne());

        view(R.id.btnFullscreenChannels).performClick();
        waitForRows(R.id.recyclerFullscreenChannels, 2);
        // Only channel1 is granted here, so picking channel2 leads to payment.
        Wait.rows((RecyclerView) view(R.id.recyclerFullscreenChannels)).get(1).performClick();
        Wait.until("the payment screen", () -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent payment = shadowOf(screen).getNextStartedActivity();
        assertEquals(PaymentChannelActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("channel2", payment.getStringExtra("TV_CHANNEL_ID"));
        assertEquals("registered-device-1", payment.getStringExtra("DEVICE_ID"));
        assertEquals("Nova Sport", payment.getStringExtra("CHANNEL_NAME"));
        // The payment intent passes the channel's look as the raw strings from the channel list,
        // with the image as a path without host.
        assertEquals("/media/channel2.png", payment.getStringExtra("TV_CHANNEL_IMAGE"));
        assertEquals("#1B5E20", payment.getStringExtra("TV_CHANNEL_COLOR"));
        assertEquals("#263238", payment.getStringExtra("TV_CHANNEL_COLOR2"));
        assertEquals("#FFEB3B", payment.getStringExtra("TV_CHANNEL_TEXTCOLOR"));
        // The refused pick leaves the current channel at channel1.
        assertEquals("channel1", Wait.field(screen, "currentTvChannelId"));
    }

    @Test
    public void otherChannelButtonOpensTheOtherChannelScreen() throws Exception {
        server = StubServer.use(new StubServer());
        start();

        view(R.id.btnOtherChannel).performClick();

        // The started activity is read without waiting, so the click must start it synchronously.
        Intent other = shadowOf(screen).getNextStartedActivity();
        assertEquals(otherchannel.class.getName(), other.getComponent().getClassName());
        assertEquals("registered-device-1", other.getStringExtra("DEVICE_ID"));
    }

    @Test
    public void tickerShowsEachPairInTurn() throws Exception {
        startPlaying(grantingChannelOne());

        // each pair scrolls by once, then the next one follows, round and round
        Wait.until("the first pair", () -> text(R.id.txtPromotionLabel).equals("Nova Mobile")
                && text(R.id.txtTicker).equals("Call anyone for less this month"));
        Wait.until("the second pair", () -> text(R.id.txtPromotionLabel).equals("City Bank")
                && text(R.id.txtTicker).equals("Open an account in five minutes"));
        Wait.until("the first pair again", () -> text(R.id.txtPromotionLabel).equals("Nova Mobile"));
    }

    @Test
    public void intentColoursAndImageStyleTheScreen() throws Exception {
        server = StubServer.use(new StubServer());
        // Here the colours and the image come from the intent, so the assertions right after start
        // can check them before any channel data is loaded.
        screen = Wait.start(FullscreenVideoActivity.class, new Intent(app, FullscreenVideoActivity.class)
                .putExtra("DEVICE_ID", "registered-device-1")
                .putExtra("TV_CHANNEL_ID", "channel2")
                .putExtra("TV_CHANNEL_IMAGE", "media/channel2.png")
                .putExtra("TV_CHANNEL_COLOR", "#1B5E20")
                .putExtra("TV_CHANNEL_COLOR2", "#263238")
                .putExtra("TV_CHANNEL_TEXTCOLOR", "#FFEB3B"));

        assertEquals(Color.parseColor("#1B5E20"), labelColor());
        assertEquals(Color.parseColor("#263238"),
                ((ColorDrawable) view(R.id.scrollTickerContainer).getBackground()).getColor());
        assertEquals(Color.parseColor("#FFEB3B"), ((TextView) view(R.id.txtTicker)).getCurrentTextColor());
        // The image path without a leading slash is still requested under the portal host.
        Wait.until("the logo", () -> requested("tvportal.example/media/channel2.png"));
    }

    @Test
    public void lostConnectionShowsTheOverlayAndRetriesUntilTheServerAnswers() throws Exception {
        startPlaying(grantingChannelOne());
        // Stopping the server during playback makes the next request fail.
        StubServer.stopRunning();

        TextView[] overlay = new TextView[1];
        Wait.until("the overlay", () -> {
            overlay[0] = Wait.field(screen, "internetStatusText");
            return overlay[0].getVisibility() == View.VISIBLE;
        });
        // The overlay stays up through seven seconds of failed retries, while the description says
        // that a retry is running.
        assertEquals("FAIL OR SCRAMBLE CHANNEL", overlay[0].getText().toString());
        Wait.idle(7000);
        assertEquals(View.VISIBLE, overlay[0].getVisibility());
        assertEquals("Connection lost. Retrying...", text(R.id.txtDescription));

        // Installing the stub again lets the retry succeed: playback moves on to 102 through the
        // tv-service host and the overlay hides.
        server = StubServer.use(grantingChannelOne());
        Wait.until("the next video", () -> "102".equals(Wait.field(screen, "currentVideoTid")));
        assertEquals(View.GONE, overlay[0].getVisibility());
        assertTrue(requested("tv-service.example/play3y.php?tid=101&tvchannel=channel1"));
    }

    @Test
    public void secondDisplayMirrorsThePlayingVideoMuted() throws Exception {
        // An external display flagged FLAG_PRESENTATION is added before start, so the screen finds
        // it and shows a Presentation on it.
        int id = ShadowDisplayManager.addDisplay("w640dp-h360dp", 2 /* Display.TYPE_EXTERNAL */);
        Display external = app.getSystemService(DisplayManager.class).getDisplay(id);
        shadowOf(external).setFlags(Display.FLAG_PRESENTATION);

        startPlaying(grantingChannelOne());
        Presentation presentation = Wait.field(screen, "secondaryPresentation");
        assertNotNull(presentation);
        assertTrue(presentation.isShowing());
        ExoPlayer mirror = Wait.field(screen, "secondaryExoPlayer");
        Wait.until("the mirrored video", () -> mirror.getCurrentMediaItem() != null);
        assertEquals(SAMPLE, mirror.getCurrentMediaItem().localConfiguration.uri.toString());
        // The mirror plays the same sample at volume 0.
        assertEquals(0f, mirror.getVolume(), 0f);

        pausePlayback();
        view(R.id.btnNext).performClick();
        Wait.idle(100);
        WebView mirrorPage = Wait.field(screen, "secondaryWebView");
        // For a YouTube video the mirror WebView gets HTML through loadDataWithBaseURL that embeds
        // the id with autoplay and mute set.
        String page = shadowOf(mirrorPage).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("https://www.youtube.com/embed/M7lc1UVf-VE?autoplay=1&playsinline=1&controls=0&rel=0&mute=1"));
    }
}
