// Stand-in for Twitter Kit's tweet model (not served), under the name the callers write.
package com.twitter.sdk.android.core.a;

public class o {
}
