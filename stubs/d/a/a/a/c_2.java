// Stand-in for Twitter Kit's Fabric set-up (not served), under the name the callers write: starts nothing.
package d.a.a.a;

import android.content.Context;

public class c_2 {
    public static void a(Context context, com.twitter.sdk.android.a_2... kits) {
    }
}
