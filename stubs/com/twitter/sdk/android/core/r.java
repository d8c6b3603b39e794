// Stand-in for Twitter Kit's exception (not served), under the name the callers write.
package com.twitter.sdk.android.core;

public class r extends RuntimeException {
    public r(String message) {
        super(message);
    }
}
