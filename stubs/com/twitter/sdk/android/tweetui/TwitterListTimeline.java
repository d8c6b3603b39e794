// Stand-in for Twitter Kit's list timeline and its builder (not served).
package com.twitter.sdk.android.tweetui;

public class TwitterListTimeline {
    private TwitterListTimeline() {
    }

    public static class Builder {
        /**
         * This stub ignores these arguments, which in Twitter Kit choose the list.
         */
        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            return this;
        }

        public Builder includeRetweets(boolean includeRetweets) {
            return this;
        }

        public Builder maxItemsPerRequest(int maxItemsPerRequest) {
            return this;
        }

        public TwitterListTimeline build() {
            return new TwitterListTimeline();
        }
    }
}
