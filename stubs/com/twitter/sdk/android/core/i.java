// Stand-in for Twitter Kit's callback result (not served), under the name the callers write.
package com.twitter.sdk.android.core;

public class i<T> {
}
