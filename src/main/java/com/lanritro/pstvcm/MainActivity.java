/*
 * Holds VideoItem, a value type nested in the phone activity that carries one video's eight
 * strings, all set once by the constructor.
 */
package com.lanritro.pstvcm;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The paid area on phones. Its screen content is not part of this code.
 */
public class MainActivity extends AppCompatActivity {

    public static class VideoItem {

        private final String types;
        private final String id;
        private final String videoUrl;
        private final String channelName;
        private final String description;
        private final String liveshow;
        private final String sponsor;
        private final String imageUrl;

        /**
         * All arguments are positional strings, so callers must pass them in the order types, id,
         * videoUrl, channelName, description, liveshow, sponsor, imageUrl; swapping two still
         * compiles.
         */
        public VideoItem(String types, String id, String videoUrl, String channelName,
                         String description, String liveshow, String sponsor, String imageUrl) {
            this.types = types;
            this.id = id;
            this.videoUrl = videoUrl;
            this.channelName = channelName;
            this.description = description;
            this.liveshow = liveshow;
            this.sponsor = sponsor;
            this.imageUrl = imageUrl;
        }

        /**
         * Exposes the constructor's id argument under the name getVideoId.
         */
        public String getVideoId() {
            return id;
        }

        public String getChannelName() {
            return channelName;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
