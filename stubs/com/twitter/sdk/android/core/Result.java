// Stand-in for Twitter Kit's callback result (not served).
package com.twitter.sdk.android.core;

public class Result<T> {
}
