/*
 * Loads the signed-in user's notices from WoXiaoDbHelper into one list that the adapter shares,
 * then scrolls to its end. onRefresh uses the current list size as an offset, adds the next batch
 * in front, and turns refreshing off once the stored count is reached. The activity registers on
 * the app's UI event bus in onCreate and unregisters in onDestroy; between those calls,
 * onEventMainThread appends incoming notices or returns to login.
 */
package com.branolor.woxiao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.BaseWhiteBarActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.adapter.NoticeDetailForListAdapter;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.NoticeEntity;
import com.branolor.woxiao.event.MyServerEvent;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.util.DialogUitls;

import java.util.List;

/**
 * Lists the user's notices. Swipe-to-refresh pages older rows in at the top, and new notice events
 * append rows at the bottom.
 */
public class MessageDetailForList extends BaseWhiteBarActivity implements SwipeRefreshLayout.OnRefreshListener {
    private MyApp myApp;
    private SwipeRefreshLayout mRefresh;
    private ListView mListView;
    private NoticeDetailForListAdapter mAdapter;
    private WoXiaoDbHelper db;
    private List<NoticeEntity> notices;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_messagedetail_forlist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApp) getApplicationContext();
        // Paired with the unregister in onDestroy; without it the bus would keep this finished
        // activity and keep delivering events to it.
        myApp.getUiEventBus().register(this);
        db = WoXiaoDbHelper.getInstance(this);

        View v = findViewById(R.id.id_messagedetail_forlist_include);
        v.findViewById(R.id.id_action_bar_left_imgbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((ImageButton) v.findViewById(R.id.id_action_bar_right_imgbutton)).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.id_action_bar_title)).setText("通知");

        mRefresh = (SwipeRefreshLayout) findViewById(R.id.id_messagedetail_forlist_swiperefreshlayout);
        mRefresh.setOnRefreshListener(this);
        mListView = (ListView) findViewById(R.id.id_messagedetail_forlist_listview);

        // The same list object goes to the adapter, so later add and addAll calls on notices show
        // up after notifyDataSetChanged.
        notices = db.getNoticesList(myApp.getMySharedPreference().getUserID(), 0);
        mAdapter = new NoticeDetailForListAdapter(this, notices);
        mListView.setAdapter(mAdapter);
        // Selecting the position equal to the count scrolls the list to its end.
        mListView.setSelection(mAdapter.getCount());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myApp.getUiEventBus().unregister(this);
    }

    @Override
    public void onRefresh() {
        // Loading below runs synchronously, so the spinner is stopped at once.
        mRefresh.setRefreshing(false);
        int uid = myApp.getMySharedPreference().getUserID();
        // With 25 stored notices and 20 shown, 25 - 20 = 5 rows remain and the batch at offset 20
        // is loaded; once 25 are shown the result is 0, so the toast shows and refreshing stops.
        if (db.getNotice_Count(uid) - notices.size() <= 0) {
            DialogUitls.showToast(this, "没有更多的通知了.");
            // Disabling the layout blocks further swipes until the activity is created again.
            mRefresh.setEnabled(false);
        } else {
            // Inserting at index 0 puts the whole batch above the current rows while keeping the
            // batch's own order.
            notices.addAll(0, db.getNoticesList(uid, notices.size()));
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Event 4 carries a new NoticeEntity. Event 2 sends the user to login in a new, cleared task.
     */
    public void onEventMainThread(MyServerEvent e) {
        if (e instanceof ServerEvent) {
            ServerEvent event = (ServerEvent) e;
            if (event.getWhat() == ServerEvent.SERVER_NOTICE) {
                // The cast expects the event object to be a NoticeEntity; any other type throws
                // here.
                notices.add((NoticeEntity) event.getObj());
                mAdapter.notifyDataSetChanged();
                // Scrolls to the row just added at the bottom.
                mListView.setSelection(mListView.getCount() - 1);
            } else if (event.getWhat() == ServerEvent.SERVER_EXIT) {
                Intent intent = new Intent(this, LoginActivity.class);
                // Together these flags start login in a new task with every other activity
                // cleared; finish also closes this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }
}
