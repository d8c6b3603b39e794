/*
 * Shows a Twitter list timeline in a swipe-to-refresh list, with the timeline adapter built lazily
 * on the first message of id 14 that arrives after the view exists. onViewCreated first
 * initialises the Twitter SDK through Fabric with the app's key pair, before any adapter can be
 * built. Later id-14 messages and swipe gestures both go through onRefresh, which shows the
 * spinner until the timeline reload reports success or failure.
 */
package com.brimetia.sgtransport;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;

public class TwitterListFragment extends android.support.v4.app.Fragment
        implements SwipeRefreshLayout.OnRefreshListener, MessageListener {

    private TweetTimelineListAdapter listAdapter;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_others, container, false);
    }

    @Override
    public void onMessage(int id, Bundle arguments) {
        // Only message id 14 is handled, once the view exists; every other id is ignored.
        if (id == 14 && getView() != null) {
            // Build the timeline adapter on the first message, refresh it afterwards
            if (listAdapter == null) {
                // Tweets come from the list named by strTwitterList and owned by the strTwitter
                // screen name, without retweets, fetched ten per request.
                TwitterListTimeline userTimeline = new TwitterListTimeline.Builder()
                        .slugWithOwnerScreenName(getString(R.string.strTwitterList), getString(R.string.strTwitter))
                        .includeRetweets(false).maxItemsPerRequest(10).build();

                listAdapter = new TweetTimelineListAdapter.Builder(getContext())
                        .setTimeline(userTimeline).setViewStyle(R.style.tw__TweetLightWithActionsStyle).build();

                if (getView() != null) {
                    ListView listView = (ListView) getView().findViewById(R.id.idOthListView);
                    listView.setAdapter(listAdapter);
                }
                // The refresh listener is set only here, so swipes do nothing until the first
                // id-14 message has arrived.
                refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.idOthRefresh);
                refreshLayout.setOnRefreshListener(this);
            }
            else {
                onRefresh();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built from the Twitter key and secret each time the view is created.
        com.twitter.sdk.android.core.TwitterAuthConfig twConfig = new com.twitter.sdk.android.core.TwitterAuthConfig(AppConfig.apiKeyTk, AppConfig.apiKeyTs);
        io.fabric.sdk.android.Fabric.with(getContext(), new com.twitter.sdk.android.Twitter(twConfig));
    }

    @Override
    public void onRefresh() {
        // Must only run after onMessage has set both the adapter and the refresh layout, since it
        // uses both fields without a null check.
        refreshLayout.setRefreshing(true);
        listAdapter.refresh(new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.tweetui.TimelineResult<com.twitter.sdk.android.core.models.Tweet>>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<com.twitter.sdk.android.tweetui.TimelineResult<com.twitter.sdk.android.core.models.Tweet>> result) {
                // Both outcomes only stop the spinner; no error is shown on failure.
                refreshLayout.setRefreshing(false);
            }
            @Override
            public void failure(com.twitter.sdk.android.core.TwitterException exception) {
                refreshLayout.setRefreshing(false);
            }
        });
    }
}
