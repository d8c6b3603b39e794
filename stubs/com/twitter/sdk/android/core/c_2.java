// Stand-in for Twitter Kit's callback (not served), under the name the callers write: success, failure.
package com.twitter.sdk.android.core;

public abstract class c_2<T> {
    public abstract void a(i<T> result);

    public abstract void a(r exception);
}
