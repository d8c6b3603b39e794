// Stand-in for Twitter Kit's timeline list adapter and its builder (not served): it has no rows, and a
// refresh answers through the callback that no Twitter service is here.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

/**
 * Unlike Twitter Kit's adapter, it never holds tweets, ignores the builder's timeline and style,
 * and refresh always reports failure from the main looper.
 */
public class TweetTimelineListAdapter extends BaseAdapter {
    private TweetTimelineListAdapter() {
    }

    public void refresh(Callback<TimelineResult<Tweet>> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.failure(new TwitterException("No Twitter service is here")));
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

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTimeline(TwitterListTimeline timeline) {
            return this;
        }

        public Builder setViewStyle(int styleResId) {
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter();
        }
    }
}
