// Stand-in for Twitter Kit's Fabric set-up (not served): starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, com.twitter.sdk.android.Twitter... kits) {
    }
}
