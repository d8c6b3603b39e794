// Stand-in for Twitter Kit's kit object (not served).
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {
    public Twitter(TwitterAuthConfig authConfig) {
    }
}
