// Stand-in for Twitter Kit's timeline result (not served).
package com.twitter.sdk.android.tweetui;

public class TimelineResult<T> {
}
