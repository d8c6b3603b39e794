// Stand-in for Twitter Kit's timeline result (not served), under the name the callers write.
package com.twitter.sdk.android.tweetui;

public class ab<T> {
}
