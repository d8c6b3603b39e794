// Stand-in for Twitter Kit's tweet model (not served).
package com.twitter.sdk.android.core.models;

public class Tweet {
}
