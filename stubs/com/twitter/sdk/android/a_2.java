// Stand-in for Twitter Kit's kit object (not served), under the name the callers write.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.n;

public class a_2 {
    public a_2(n authConfig) {
    }
}
