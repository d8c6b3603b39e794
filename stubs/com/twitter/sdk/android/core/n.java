// Stand-in for Twitter Kit's auth config (not served), under the name the callers write.
package com.twitter.sdk.android.core;

public class n {
    public n(String consumerKey, String consumerSecret) {
    }
}
