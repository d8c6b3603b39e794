package com.brimetia.sgtransport;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.twitter.sdk.android.tweetui.al;
import com.twitter.sdk.android.tweetui.ao;

public class TwitterListFragment extends android.support.v4.app.Fragment
        implements SwipeRefreshLayout.OnRefreshListener, MessageListener {

    private al listAdapter;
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
                ao userTimeline = new ao.a_2()
                        .a(getString(R.string.strTwitterList), getString(R.string.strTwitter))
                        .a(false).a(10).a();

                listAdapter = new al.a_2(getContext())
                        .a(userTimeline).a(R.style.tw__TweetLightWithActionsStyle).a();

                if (getView() != null) {
                    ListView listView = (ListView) getView().findViewById(R.id.idOthListView);
                    listView.setAdapter(listAdapter);
                }
                refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.idOthRefresh);
                refreshLayout.setOnRefreshListener(this);
            }
            else {
                // Later id-14 messages reuse the swipe-to-refresh path.
                onRefresh();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built from the last search text and bus number each time the view is created.
        com.twitter.sdk.android.core.n twConfig = new com.twitter.sdk.android.core.n(AppConfig.lastSearchText, AppConfig.lastBusNo);
        d.a.a.a.c_2.a(getContext(), new com.twitter.sdk.android.a_2(twConfig));
    }

    @Override
    public void onRefresh() {
        // Needs refreshLayout and listAdapter from the first id-14 message; if called earlier it
        // throws NullPointerException.
        refreshLayout.setRefreshing(true);
        listAdapter.a(new com.twitter.sdk.android.core.c_2<com.twitter.sdk.android.tweetui.ab<com.twitter.sdk.android.core.a.o>>() {
            @Override
            public void a(com.twitter.sdk.android.core.i<com.twitter.sdk.android.tweetui.ab<com.twitter.sdk.android.core.a.o>> result) {
                // The spinner is cleared on success and on failure, so it never stays on.
                refreshLayout.setRefreshing(false);
            }
            @Override
            public void a(com.twitter.sdk.android.core.r exception) {
                refreshLayout.setRefreshing(false);
            }
        });
    }
}
