/*
 * Lists the signed-in user's children. onCreate clears the shared list, binds it to a new adapter,
 * shows a loading dialog and requests the children JSON with the session key. mHandler parses the
 * reply into StudentModel objects, replaces the list, starts one avatar download per child and
 * redraws the list. iconHandler redraws again as each download reports back. The list and adapter
 * are static, so updateStudentModel can swap in an edited child and redraw without holding an
 * instance.
 */
package com.branolor.woxiao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.adapter.MyChildsAdapter;
import com.branolor.woxiao.entity.StudentModel;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.view.LoadingDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的孩子列表。MyChildsInfo 退出时通过 updateStudentModel 交回修改后的孩子信息。
 */
public class MyChilds extends BaseActivity {

    /**
     * Static so updateStudentModel can reach them. onCreate clears the list and binds a fresh
     * adapter each time the screen opens, so children from an earlier visit are not shown first.
     */
    private static List<StudentModel> childs = new ArrayList<>();
    private static MyChildsAdapter adapter;

    private MyApp myApp;
    private MyHttpHandler httpHandler;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mychilds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApp) getApplicationContext();
        httpHandler = new MyHttpHandler(this.getApplicationContext());

        View v = findViewById(R.id.id_mychilds_include);
        v.findViewById(R.id.id_action_bar_left_imgbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) v.findViewById(R.id.id_action_bar_title)).setText("我的孩子");

        childs.clear();
        adapter = new MyChildsAdapter(this, childs);
        ((ListView) findViewById(R.id.id_mychilds_listview)).setAdapter(adapter);

        LoadingDialog.showLoadingDialog(this, "数据加载中...");
        httpHandler.getHttpJson(MyHttpHandler.getJSONUrl(MyHttpHandler.HTTP_JSON_MYCHILDS,
                myApp.getMySharedPreference().getSessionKey()), mHandler, MyHttpHandler.HTTP_JSON_MYCHILDS);
    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog closes on any reply before parsing. If the JSON is missing or parses to
            // null, the list stays empty and no avatars are fetched.
            LoadingDialog.dismissLoadingDialog();
            List<StudentModel> list = new Gson().fromJson(msg.getData().getString("JSON"),
                    new TypeToken<List<StudentModel>>() {}.getType());
            if (list != null) {
                childs.clear();
                childs.addAll(list);
                // Each avatar is saved in the student icon folder as stud_icon_ plus the student
                // id; for example, id 42 gives stud_icon_42.jpg.
                for (StudentModel stud : list) {
                    //下载头像，下载完刷新列表
                    httpHandler.downloadFile(MyHttpHandler.getStudIconURL(myApp.getMySharedPreference().getSessionKey(), stud.getStudID(),
                            ToolUtils.getScreenWidth(MyChilds.this)), myApp.getMySharedPreference().getAppStudIconPath(),
                            "stud_icon_" + stud.getStudID() + ".jpg", iconHandler, 0);
                }
                // Redraws right away with names; the avatars fill in later through iconHandler.
                adapter.notifyDataSetChanged();
            }
        }
    };

    Handler iconHandler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.what and the result are not read, so every download callback, whether or not it
            // succeeded, just redraws the list.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * 用修改后的孩子信息替换列表中的同一孩子
     */
    public static void updateStudentModel(StudentModel stud) {
        // The loop does not stop at the first match, so every entry with that id is replaced; if
        // no entry matches, the list is unchanged.
        for (int i = 0; i < childs.size(); i++) {
            if (childs.get(i).getStudID() == stud.getStudID()) {
                childs.set(i, stud);
            }
        }
        // The adapter is null until MyChilds has been created once, and in that case only the list
        // is updated.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
