/*
 * Shows the message list screen. On attach it registers itself with the hosting MainActivity as
 * the listener for list refreshes and network status. Once the activity exists, it looks up the
 * title bar, the network banner and the list view through the activity. Every onResume, and every
 * onRefresh call from the activity, rebuilds the list adapter from the local database for the user
 * id in shared preferences. The scan button starts the QR scanner for a result, and a successful
 * scan is handed on to ActivityQRCodeValue.
 */
package com.branolor.woxiao.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.adapter.MessagerAdapter;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.event.MessagesFragmentListener;

/**
 * 消息页：会话列表（聊天、通知、作业、资讯号）
 */
public class MessagesFragment extends Fragment implements MessagesFragmentListener {

    private ListView mListView;
    private TextView tv_Title, tv_NetWork;

    private Context mContext;
    private MyApp myApp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The cast below assumes the host is always MainActivity; any other host throws
        // ClassCastException here.
        myApp = MyApp.getInstance();
        //向MainActivity注册消息列表刷新监听
        ((MainActivity) activity).setMessagesFragmentListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView looks views up through getActivity(), so it runs here, after the activity has
        // been created, rather than in onCreateView.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current when returning to this screen;
        // onActivityCreated runs before onResume, so mListView is already set.
        initData();
    }

    void initView() {
        View topview = getActivity().findViewById(R.id.id_top_bar_include_messages);
        tv_Title = (TextView) topview.findViewById(R.id.id_action_bar_title);
        tv_Title.setText("消息");
        //扫一扫
        topview.findViewById(R.id.id_messages_btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment itself starts the scanner, so the result comes back to this
                // fragment's onActivityResult with the same request code.
                startActivityForResult(new Intent(mContext, SacnQRCodeActivity.class), SacnQRCodeActivity.SACNQRCODE);
            }
        });
        tv_NetWork = (TextView) getActivity().findViewById(R.id.id_messages_tv_network);
        mListView = (ListView) getActivity().findViewById(R.id.id_messages_listview);
    }

    public void initData() {
        WoXiaoDbHelper dbHelper = WoXiaoDbHelper.getInstance(myApp.getApplicationContext());
        // A new adapter is built on each call instead of updating the old one, so every refresh
        // re-reads the full list from the database.
        mListView.setAdapter(new MessagerAdapter(mContext, dbHelper.getMessageList2(myApp.getMySharedPreference().getUserID())));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed scan that returns data is handled; cancelling leaves the screen
        // unchanged. The scanner's CODE_RESULT extra is passed on under the key RESULT.
        if (requestCode == SacnQRCodeActivity.SACNQRCODE && resultCode == Activity.RESULT_OK && data != null) {
            Intent intent = new Intent(mContext, ActivityQRCodeValue.class);
            intent.putExtra("RESULT", data.getStringExtra("CODE_RESULT"));
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        // Called by MainActivity through MessagesFragmentListener and does the same full reload as
        // onResume.
        initData();
    }

    /**
     * 网络状态：0 网络不可用，1 正在连接，2 已连接
     */
    public void onNetWorkStatus(int what) {
        // Any value other than 0, 1 or 2 leaves the banner as it was.
        if (what == 0) {
            tv_NetWork.setVisibility(View.VISIBLE);
            tv_NetWork.setText("网络不可用...");
        } else if (what == 1) {
            tv_NetWork.setVisibility(View.VISIBLE);
            tv_NetWork.setText("正在连接中...");
        } else if (what == 2) {
            // GONE rather than INVISIBLE, so the list takes back the banner's space.
            tv_NetWork.setVisibility(View.GONE);
        }
    }
}
