// Stand-in for Twitter Kit's list timeline and its builder (not served), under the names the callers write.
package com.twitter.sdk.android.tweetui;

public class ao {
    private ao() {
    }

    public static class a_2 {
        public a_2 a(String slug, String ownerScreenName) {
            return this;
        }

        public a_2 a(boolean includeRetweets) {
            return this;
        }

        public a_2 a(int maxItemsPerRequest) {
            return this;
        }

        public ao a() {
            return new ao();
        }
    }
}
