/*
 * Downloads a video catalogue as a JSON array once per onCreate and lets the user narrow it by
 * typing. onCreate builds a RecyclerView whose adapter reads filteredVideosList directly, then
 * starts the download on a single background thread. The parsed items are handed back to the UI
 * thread, stored in allVideosList and shown through applyLocalVideoTextFilter. Every keystroke or
 * submit in the SearchView reruns that filter over allVideosList, which rebuilds
 * filteredVideosList in place and notifies the adapter. Both lists are changed only on the UI
 * thread, and tapping a row opens ewoleActivity with that item's video id.
 */
package com.lanritro.pstvcm;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SearchVideoActivity extends AppCompatActivity {

    private androidx.appcompat.widget.SearchView searchView;
    private androidx.recyclerview.widget.RecyclerView recyclerView;
    private android.widget.ProgressBar progressBar;
    private com.google.android.material.textfield.MaterialAutoCompleteTextView spinnerCategory;

    // Category lists
    private final java.util.ArrayList<String> categoryNames = new java.util.ArrayList<>();
    private final java.util.ArrayList<String> categoryIds = new java.util.ArrayList<>();

    // All downloaded videos and the currently displayed subset
    private final java.util.List<MainActivity.VideoItem> allVideosList = new java.util.ArrayList<>();
    /**
     * The adapter keeps this exact list object, so it is cleared and refilled in place and never
     * reassigned; the notifyDataSetChanged call after each rebuild is what makes the rows follow
     * it.
     */
    private final java.util.List<MainActivity.VideoItem> filteredVideosList = new java.util.ArrayList<>();
    private SearchVideoAdapter adapter;
    /**
     * A single worker thread keeps the network read and JSON parsing off the main thread;
     * onDestroy shuts it down.
     */
    private final java.util.concurrent.ExecutorService executorService = java.util.concurrent.Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_video);

        searchView = findViewById(R.id.videoSearchView);
        recyclerView = findViewById(R.id.searchRecyclerView);
        progressBar = findViewById(R.id.searchProgressBar);


        recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        // The callback receives the tapped row's item and passes on only its video id, under the
        // extra key "TARGET_VIDEO_ID".
        adapter = new SearchVideoAdapter(filteredVideosList, videoItem -> {
            // Launch Ewole playback player when clicking on any search result row
            Intent intent = new Intent(SearchVideoActivity.this, ewoleActivity.class);
            intent.putExtra("TARGET_VIDEO_ID", videoItem.getVideoId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        recyclerView.setAdapter(adapter);

        // Execute initial data downloads
        downloadGlobalVideoDatabaseEngine();

        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true from both callbacks tells SearchView that the query was handled
                // here, so it does not run its own default submit action.
                applyLocalVideoTextFilter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyLocalVideoTextFilter(newText);
                return true;
            }
        });
    }

    /**
     * Shows the spinner, then on the executor reads the whole response body into one string,
     * parses it as a JSON array and builds one VideoItem per element. Any exception, such as a
     * network error, an element that is not an object or invalid JSON, lands in the catch, which
     * hides the spinner and shows a toast.
     */
    private void downloadGlobalVideoDatabaseEngine() {
        progressBar.setVisibility(android.view.View.VISIBLE);
        executorService.execute(() -> {
            try {
                java.net.URL url = new java.net.URL("https://videohub.example/play.php");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                StringBuilder sb = new StringBuilder();
                // readLine drops line breaks, so the lines are joined without them; JSON needs no
                // line breaks between tokens, so parsing is unaffected. The connection is
                // disconnected in finally once the reader is done.
                try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                } finally {
                    conn.disconnect();
                }

                org.json.JSONArray resArray = new org.json.JSONArray(sb.toString());
                // The items are read into a list of their own and replace allVideosList on the UI
                // thread, which filters it. A failed request or bad JSON leaves the earlier list in
                // place.
                java.util.List<MainActivity.VideoItem> downloadedVideos = new java.util.ArrayList<>();

                for (int i = 0; i < resArray.length(); i++) {
                    org.json.JSONObject obj = resArray.getJSONObject(i);

                    String vidUrl = obj.optString("video_url", "");
                    // Spaces are encoded only in URLs containing "://google.com", where each space
                    // becomes "%20"; every other URL keeps its spaces exactly as sent.
                    if (vidUrl.contains("://google.com")) {
                        vidUrl = vidUrl.replaceAll(" ", "%20");
                    }

                    String picturesRaw = obj.optString("pictures", "").trim();
                    // A missing, blank or literal "null" pictures value becomes "empty_image".
                    // That value has no .mp4 or .mkv, so it passes hasPictureImage, and
                    // SearchVideoAdapter shows the default icon for it because it does not start
                    // with "http".
                    if (picturesRaw.isEmpty() || picturesRaw.equals("null")) {
                        picturesRaw = "empty_image";
                    }

                    // optString turns absent keys into empty strings, so none of the strings
                    // passed to the constructor from this parse is null.
                    downloadedVideos.add(new MainActivity.VideoItem(
                            obj.optString("types", ""),
                            obj.optString("id", ""),
                            vidUrl,
                            obj.optString("channel_name", ""),
                            obj.optString("description", ""),
                            obj.optString("liveshow", ""),
                            obj.optString("sponsor", ""),
                            picturesRaw
                    ));
                }

                // The finished list is swapped in as a whole on the UI thread, so the filter and
                // the adapter never see a partly parsed list.
                runOnUiThread(() -> {
                    allVideosList.clear();
                    allVideosList.addAll(downloadedVideos);
                    progressBar.setVisibility(android.view.View.GONE);
                    // An empty query takes the no-query branch, which lists every downloaded item
                    // that passes hasPictureImage.
                    applyLocalVideoTextFilter(""); // Initial display listing
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    progressBar.setVisibility(android.view.View.GONE);
                    android.widget.Toast.makeText(this, "Network Connection Failed", android.widget.Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Rebuilds filteredVideosList from allVideosList and then refreshes the adapter. It must run
     * on the UI thread because the adapter reads the same list. A null or whitespace-only query
     * takes the no-query branch.
     */
    private void applyLocalVideoTextFilter(String searchQuery) {
        filteredVideosList.clear();

        if (searchQuery == null || searchQuery.trim().isEmpty()) {
            // Without a query, list every item whose image is not a video file
            for (MainActivity.VideoItem item : allVideosList) {
                if (hasPictureImage(item)) {
                    filteredVideosList.add(item);
                }
            }
        } else {
            // The term is lowercased and trimmed once. For "  News " the code lowercases each
            // item's channel name and description and looks for "news" anywhere in either.
            String term = searchQuery.toLowerCase().trim();

            for (MainActivity.VideoItem item : allVideosList) {
                boolean matchesText = item.getChannelName().toLowerCase().contains(term) ||
                        item.getDescription().toLowerCase().contains(term);

                // Text matches still skip items whose image is a video file
                if (matchesText) {
                    if (hasPictureImage(item)) {
                        filteredVideosList.add(item);
                    }
                }
            }
        }
        // The list can shrink or grow arbitrarily, so the whole data set is reported as changed
        // after every rebuild.
        adapter.notifyDataSetChanged();
    }

    /**
     * Whether the item's image URL is not a video file (.mp4 or .mkv), so the row can show it.
     */
    private static boolean hasPictureImage(MainActivity.VideoItem item) {
        // The check matches substrings anywhere and ignores case: "clip.MKV" and "a.mp4?x=1" are
        // rejected, "thumb.jpg" and "empty_image" pass, and a null URL is rejected.
        return item.getImageUrl() != null && !item.getImageUrl().toLowerCase().contains(".mp4")
                && !item.getImageUrl().toLowerCase().contains(".mkv");
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but lets a download that is already running continue to
        // completion.
        executorService.shutdown();
        super.onDestroy();
    }
}
