// Stand-in for Twitter Kit's timeline list adapter and its builder (not served), under the names the
// callers write: it has no rows, and a refresh answers through the callback that no Twitter service is here.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.twitter.sdk.android.core.a.o;
import com.twitter.sdk.android.core.c_2;
import com.twitter.sdk.android.core.r;

public class al extends BaseAdapter {
    private al() {
    }

    public void a(c_2<ab<o>> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(new r("No Twitter service is here")));
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    public static class a_2 {
        public a_2(Context context) {
        }

        public a_2 a(ao timeline) {
            return this;
        }

        public a_2 a(int styleResId) {
            return this;
        }

        public al a() {
            return new al();
        }
    }
}
