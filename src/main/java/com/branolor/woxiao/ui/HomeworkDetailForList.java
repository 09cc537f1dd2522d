/*
 * Lists the homework entries for one course: older pages arrive through pull-to-refresh, and new
 * entries arrive as pushed server events. onCreate registers on the UI event bus before building
 * views, and onDestroy unregisters. initData loads the first page at offset 0 and scrolls to its
 * end. onRefresh calls loadHistoryMsg, which fetches the next page at an offset equal to the rows
 * already shown, puts it in front and keeps the visible position. The homeworks list and mAdapter
 * are shared by all these paths, and whichever path finds them missing creates them. A long press
 * offers copy or confirmed delete; two taps within 800 ms show the entry's content in a popup.
 */
package com.branolor.woxiao.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.BaseWhiteBarActivity;
import com.branolor.woxiao.Constants;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.adapter.HomeworkDetailForListAdapter;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.HomeWorkEntity;
import com.branolor.woxiao.event.MyServerEvent;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.ToolUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeworkDetailForList extends BaseWhiteBarActivity implements  SwipeRefreshLayout.OnRefreshListener {
    private MyApp myApp;
    private ImageButton btn_back,btn_right;
    private TextView txt_actionbar_title;

    private SwipeRefreshLayout mRefresh;
    private ListView mListView;
    private HomeworkDetailForListAdapter mAdapter;
    private WoXiaoDbHelper db;
    /**
     * This list backs the adapter, so every change to it must be followed by notifyDataSetChanged.
     */
    private List<HomeWorkEntity> homeworks;

    /**
     * Taken from the "CourseID" extra, defaulting to 0; it filters every database query and every
     * pushed event.
     */
    private int courseID;
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_homework_detailforlist;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApp)getApplicationContext();
        // Paired with unregister in onDestroy, so the activity stops receiving events once it is
        // destroyed.
        myApp.getUiEventBus().register(this);
        db = WoXiaoDbHelper.getInstance(this);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myApp.getUiEventBus().unregister(this);
    }

    private void initView()
    {
        // The action bar widgets are looked up inside the included layout rather than on the whole
        // window.
        View v = findViewById(R.id.id_homework_detailforlist_include);
        btn_back =  (ImageButton) v.findViewById(R.id.id_action_bar_left_imgbutton);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_right =  (ImageButton) v.findViewById(R.id.id_action_bar_right_imgbutton);
        btn_right.setVisibility(View.GONE);
        txt_actionbar_title = (TextView) v.findViewById(R.id.id_action_bar_title);

        mRefresh = (SwipeRefreshLayout) findViewById(R.id.id_homework_detailforlist_swiperefreshlayout);
        mRefresh.setOnRefreshListener(this);

        mListView = (ListView) findViewById(R.id.id_homework_detailforlist_listview);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Captured as final so that the menu callback and the nested confirmation callback
                // can still use it after the long-press handler returns.
                final HomeWorkEntity entity = (HomeWorkEntity) parent.getAdapter().getItem(position);
                AlertDialog.Builder menuBuilder = new AlertDialog.Builder(HomeworkDetailForList.this);
                menuBuilder.setItems(new String[]{"复制", "删除"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the items array: 0 copies, 1 asks for
                        // confirmation before deleting.
                        if (which == 0) {
                            ToolUtils.copy(entity.getContent(), HomeworkDetailForList.this);
                            DialogUitls.showToast(HomeworkDetailForList.this, "已复制到粘贴板");
                        } else if (which == 1) {
                            AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(HomeworkDetailForList.this);
                            mDialogBuilder.setMessage("是否要删除该条信息内容？");
                            mDialogBuilder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row is deleted from the database first, then from the
                                    // list, so the count check below sees the new total.
                                    db.deleteHomeWork(entity.getID());
                                    homeworks.remove(entity);
                                    mAdapter.notifyDataSetChanged();
                                    // When the user has no homework left for this course, the
                                    // course's chat list entry of type 3 is deleted too.
                                    if (db.getHomeWork_Count(myApp.getMySharedPreference().getUserID(), courseID) <= 0) {
                                        db.deleteChat_List(myApp.getMySharedPreference().getUserID(), courseID, 3);
                                    }
                                }
                            });
                            mDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            mDialogBuilder.show();
                        }
                    }
                });
                menuBuilder.show();
                // Returning true consumes the long press, so the item click listener does not also
                // fire for it.
                return true;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Two taps within 800 ms open the popup. For example, taps at 1000 and 1500 ms
                // differ by 500, so the second tap shows the row it landed on. The first tap
                // compares against 0, so it never pops.
                if (System.currentTimeMillis() - mListViewOnClick < 800) {
                    HomeWorkEntity msg = (HomeWorkEntity) parent.getAdapter().getItem(position);
                    DialogUitls.popDialog2(HomeworkDetailForList.this, msg.getContent());
                }
                // The time is updated on every tap, so three quick taps (0, 400, 800 ms) pop the
                // dialog twice.
                mListViewOnClick = System.currentTimeMillis();
            }
        });

    }
    private void initData(){
        Intent intent = getIntent();
        // The title is also reused in the "no more" toast built in mHandler.
        txt_actionbar_title.setText(intent.getStringExtra("Title") + "作业");
        courseID = intent.getIntExtra("CourseID", 0);

        // Offset 0 loads the first page; later pages use the shown row count as their offset.
        homeworks = db.getHomeWorkList(myApp.getMySharedPreference().getUserID(), courseID, 0);
        if (homeworks.size() > 0) {
            mAdapter = new HomeworkDetailForListAdapter(this, homeworks);
            mListView.setAdapter(mAdapter);
            // Selecting the position equal to the count scrolls the list to its last row.
            mListView.setSelection(mAdapter.getCount());
            cleraHaveNew();
        }
    }
    /**
     * Time of the previous item tap, in milliseconds; starts at 0.
     */
    private long mListViewOnClick = 0;

    /**
     * Message codes handled by mHandler to finish a refresh, with or without new data.
     */
    private final int REFRESH_COMPLETE = 0X100;
    private final int REFRESH_NOTDATA_COMPLETE = 0X101;

    /**
     * Created while the activity is constructed on the main thread, so messages are handled there
     * after the current callback returns, which stops the spinner after loadHistoryMsg finishes.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    mRefresh.setRefreshing(false);
                    break;
                case REFRESH_NOTDATA_COMPLETE:
                    DialogUitls.showToast(HomeworkDetailForList.this, "没有更多的" + txt_actionbar_title.getText().toString() + "了.");
                    mRefresh.setRefreshing(false);
                    // Disabling the layout stops any further pull-to-refresh once the history runs
                    // out.
                    mRefresh.setEnabled(false);
                    break;
                default:
                    break;
            }
        }
    };
    private void loadHistoryMsg() {
        // h is the pixel top of the first visible row, or 0 when the list has no children yet.
        int h = 0;

        View firstVisibleItemView = mListView.getChildAt(0);
        if (firstVisibleItemView != null) {
            h = firstVisibleItemView.getTop();
        }

        // Compares the database total with the rows shown. With 25 stored and 20 shown, 5 remain,
        // so a page loads; with 20 and 20, the "no more" path runs.
        if (db.getHomeWork_Count(myApp.getMySharedPreference().getUserID(), courseID) - mListView.getCount() <= 0 ) {
            mHandler.sendEmptyMessage(REFRESH_NOTDATA_COMPLETE);
        } else {
            // Using the shown row count as the offset fetches the next page after the rows already
            // loaded.
            List<HomeWorkEntity> mList = db.getHomeWorkList(myApp.getMySharedPreference().getUserID(), courseID, mListView.getCount());
            // Reversing and then inserting each item at index 0 keeps the page in database order
            // in front of the list. Traced: [a,b,c] becomes [c,b,a], and inserting c, then b, then
            // a at 0 gives [a,b,c,...old].
            Collections.reverse(mList);

            if (homeworks == null) {
                homeworks = new ArrayList<>();
            }
            for (int i = 0; i < mList.size(); i++) {
                homeworks.add(0, mList.get(i));
            }

            if (mAdapter == null) {
                mAdapter = new HomeworkDetailForListAdapter(this, homeworks);
                mListView.setAdapter(mAdapter);
            }

            // Queued rather than run now, so the spinner stops after this method returns.
            mHandler.sendEmptyMessage(REFRESH_COMPLETE);
            mAdapter.notifyDataSetChanged();
            // After loading, the row that was first is put back at the saved top offset h: it
            // now sits below the page just added (index 10, or the page's size when shorter).
            int pindex = Constants.NOTICEORHOMEWORK_LIMIT;
            if (Constants.NOTICEORHOMEWORK_LIMIT > mList.size())
                pindex = mList.size();
            mListView.setSelectionFromTop(pindex, h);
        }
    }
    @Override
    public void onRefresh() {
        loadHistoryMsg();
    }
    private void cleraHaveNew() {
    }
    /**
     * Called by the UI event bus on the main thread; only ServerEvent instances are handled.
     */
    public void onEventMainThread(MyServerEvent e){
        if (e instanceof ServerEvent) {
            ServerEvent event = (ServerEvent)e;
            LogUtil.d("MainAcitivity", "onEventMainThread:" + event.getWhat());
            switch (event.getWhat()) {
                case ServerEvent.SERVER_HOMEWORK:
                    HomeWorkEntity homeWorkEntity = (HomeWorkEntity)event.getObj();
                    // Events for other courses are ignored, so each screen shows only its own
                    // course.
                    if (courseID == homeWorkEntity.getCourseID()) {
                        if (homeworks == null) {
                            homeworks = new ArrayList<>();
                        }

                        homeworks.add(homeWorkEntity);
                        if (mAdapter == null) {
                            mAdapter = new HomeworkDetailForListAdapter(this, homeworks);
                            mListView.setAdapter(mAdapter);
                        }
                        mAdapter.notifyDataSetChanged();
                        // Scrolls to the new last row so the pushed entry is visible.
                        mListView.setSelection(mListView.getCount() -1);
                        cleraHaveNew();
                    }
                    break;
                case ServerEvent.SERVER_EXIT:
                    Intent intent = new Intent(this, LoginActivity.class);
                    // The new-task and clear-task flags drop the whole back stack, so the login
                    // screen becomes the only one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
