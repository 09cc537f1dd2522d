/*
 * Shows the signed-in user's teacher contacts from the local database in a list, with an A–Z side
 * bar, a search box and a footer that counts the entries. Pressing the top-bar right button
 * fetches teacher JSON from the server. The reply reaches the handler, which passes it to the HTTP
 * helper, chains a family-contacts request and an icon download, then rebuilds the list from the
 * database. onAttach registers the fragment with the host MainActivity, which can later call
 * onRefresh to reload it. The full list in teachers is shared by initData, filterData and
 * onActivityResult.
 */
package com.branolor.woxiao.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.adapter.ContactsAdapter;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.Contacts_TeacherEntity;
import com.branolor.woxiao.event.ContactsFragmentListener;
import com.branolor.woxiao.event.MyFragmentTouchListener;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.view.ClearEditText;
import com.branolor.woxiao.view.LoadingDialog;
import com.branolor.woxiao.view.SideBar;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment  implements  ContactsFragmentListener  ,View.OnTouchListener{

    private ClearEditText   mClearEditText;
    private ListView         mListView;
    private SideBar            mSideBar;
    private TextView         mDialog,tv_Title,tv_total;
    private ContactsAdapter      adapter;
    private Button btn_right;

    private Context mContext;
    private MyHttpHandler myHttpHandler;
    private MyApp myApp;
    private List<Contacts_TeacherEntity> teachers;

    public MyFragmentTouchListener myFragmentTouchListener;
    public void setMyFragmentTouchListener(MyFragmentTouchListener myFragmentTouchListener){this.myFragmentTouchListener = myFragmentTouchListener;}

      //获取JSON数据
      Handler handler=new Handler(){
          public void handleMessage(Message msg) {
              super.handleMessage(msg);

              switch (msg.what)
              {
                  case MyHttpHandler.HTTP_JSON_CONTACTS_TEACHER:
                      // The teacher JSON goes to the helper before initData runs below, so the
                      // rebuilt list reads the database after this step.
                      myHttpHandler.initContacts_Teacher(msg.getData().getString("JSON"));

                      // Uses the same session key as the teacher request, with this handler as the
                      // reply target.
                      myHttpHandler.getHttpJson(myHttpHandler.getJSONUrl(MyHttpHandler.HTTP_JSON_CONTACTS_FAMILY, myApp.getMySharedPreference().getSessionKey()), handler, MyHttpHandler.HTTP_JSON_CONTACTS_FAMILY);
                      //下载图片
                      myHttpHandler.downloadIcon(myApp.getMySharedPreference().getSessionKey());
                      // Closes the dialog opened by the right button, once the teacher reply has
                      // been handled.
                      LoadingDialog.dismissLoadingDialog();

                      initData();
                      break;
              }
          }
      };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for building intents and the adapter; onAttach runs before onActivityCreated, so
        // both this field and myApp are ready when initView and initData use them.
        mContext = activity;
        myApp = MyApp.getInstance();
        //向MainActivity注册通讯录刷新监听
        ((MainActivity)activity).setContactsFragmentListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must exist before the right button can be pressed, because the click handler and the
        // reply handler both use it.
        myHttpHandler = new MyHttpHandler(myApp.getApplicationContext());
        initView();
        initData();
    }

    void initView()
    {
        // Every view is looked up in the activity's hierarchy rather than the fragment's root
        // view. They must therefore be reachable from the activity once onActivityCreated runs.
        View topview = getActivity().findViewById(R.id.id_top_bar_include_contacts);
        btn_right = (Button)  topview.findViewById(R.id.id_contacts_btn_right);
        tv_Title = (TextView) topview.findViewById(R.id.id_action_bar_title);
        tv_Title.setText("教师");
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingDialog.showLoadingDialog(getActivity(),"数据加载中...");
                myHttpHandler.getHttpJson(myHttpHandler.getJSONUrl(MyHttpHandler.HTTP_JSON_CONTACTS_TEACHER, myApp.getMySharedPreference().getSessionKey()), handler, MyHttpHandler.HTTP_JSON_CONTACTS_TEACHER);
            }
        });

        mListView = (ListView)getActivity().findViewById(R.id.id_contacts_listview);
        //设置触摸监听
        mListView.setOnTouchListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a footer added, a tap on the footer returns a null item. The null check
                // below ignores that tap.
                Contacts_TeacherEntity entity = (Contacts_TeacherEntity)parent.getAdapter().getItem(position);
                if(entity!=null)
                {
                    Intent intent = new Intent(mContext, TeacherDetail_Activity.class);
                    intent.putExtra("Entity",entity);
                    // Request code 98, but onActivityResult tests the result code for 98, so the
                    // detail screen must return 98 as its result code.
                    startActivityForResult(intent, 98);
                }
            }
        });

        mDialog = (TextView)getActivity().findViewById(R.id.id_contacts_index_dialog);
        mSideBar = (SideBar)getActivity().findViewById(R.id.id_contacts_sidrbar);
        mSideBar.setTextView(mDialog);

        //设置右侧[A-Z]快速导航栏触摸监听
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection((s.charAt(0)));
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        });

        mClearEditText  = (ClearEditText) getActivity().findViewById(R.id.id_contacts_tv_filter);
        //根据输入框输入值的改变来过滤搜索
        mClearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                filterData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Loads the teachers for the stored user ID and builds a new adapter on every call, which
     * drops any active search filter. The footer shows the adapter's count without the footer
     * itself, so 12 teachers gives "共12人".
     */
    public void initData()
    {
        WoXiaoDbHelper dbHelper = WoXiaoDbHelper.getInstance(myApp.getApplicationContext());
        teachers  = dbHelper.getContacts_TeacherList(myApp.getMySharedPreference().getUserID());
        adapter =  new ContactsAdapter(mContext.getApplicationContext(),teachers);
        mListView.setAdapter(adapter);

        // Prevents repeated refreshes from stacking footers; tv_total keeps pointing at the text
        // view of the first footer added.
        if(mListView.getFooterViewsCount()==0)
        {
            View footview = getLayoutInflater(null).inflate(R.layout.listview_foot,null);
            tv_total = (TextView)footview.findViewById(R.id.tv_total);
            mListView.addFooterView(footview);
        }
        tv_total.setText("共"+adapter.getCount()+"人");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Only results whose result code is 98 and that carry data are applied; any other result
        // leaves the list unchanged.
        if(resultCode == 98 && data!=null)
        {
            Contacts_TeacherEntity entity = (Contacts_TeacherEntity)data.getSerializableExtra("TeacherEntity");
            // Matches by teacher ID and copies the edited fields into the list's own objects, so
            // the adapter shows them after the notify call. There is no break, so every entry with
            // that ID is updated.
            for(int i =0;i<teachers.size();i++)
            {
                if(teachers.get(i).getTeacherID()==entity.getTeacherID())
                {
                    teachers.get(i).setTeacherName(entity.getTeacherName());
                    teachers.get(i).setTeacherMobile(entity.getTeacherMobile());
                    teachers.get(i).setSex(entity.getSex());
                    teachers.get(i).setPersonal_MSG(entity.getPersonal_MSG());
                    teachers.get(i).setTeacherName_PinYin(entity.getTeacherName_PinYin());
                    teachers.get(i).setTeacherName_PinYin_Index(entity.getTeacherName_PinYin_Index());
                    teachers.get(i).setSchoolID(entity.getSchoolID());
                    teachers.get(i).setSchoolName(entity.getSchoolName());
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     * @param filterStr
     */
    private void filterData(String filterStr){
        // An empty query restores the full list. Otherwise the upper-cased pinyin and name are
        // joined and searched for the upper-cased query. Example: pinyin "zhangsan" and name "张三"
        // give "ZHANGSAN张三", so typing "san" matches. Because the two parts are joined, a query
        // spanning them, such as "N张", also matches.
        List<Contacts_TeacherEntity> filterDateList = new ArrayList<Contacts_TeacherEntity>();

        if(TextUtils.isEmpty(filterStr)){
            filterDateList = teachers;
        }else{
            filterDateList.clear();
            for(Contacts_TeacherEntity sortModel : teachers){
                String name = sortModel.getTeacherName_PinYin().toUpperCase() + sortModel.getTeacherName().toUpperCase();
                if(name.indexOf( filterStr.toUpperCase())!=-1){
                    filterDateList.add(sortModel);
                }
            }
        }

        // Only the adapter's list changes; teachers stays the full set used by later filters and
        // by onActivityResult.
        adapter.updateListView(filterDateList);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.fragment_contacts, container, false);
    }


    @Override
    public void onRefresh()
    {
        // Called through the listener registered on MainActivity; reloads from the database and
        // rebuilds the adapter.
        initData();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // myFragmentTouchListener must be set before the first touch. Returning true consumes the
        // event, so the ListView's own touch handling does not run for it.
        return myFragmentTouchListener.onFragmentTouchEvent(event);
    }
}
