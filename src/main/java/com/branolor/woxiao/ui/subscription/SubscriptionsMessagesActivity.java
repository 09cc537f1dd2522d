/*
 * Shows one subscription's message list and its bottom function menus for the current user.
 * onCreate runs initView, then initData, then getMenu: initData loads the subscription and its
 * stored article packages from WoXiaoDbHelper, and getMenu makes initMenu build up to three
 * top-level buttons, each with at most five sub-items. Network replies arrive in mHandler under
 * three codes: 0 for older history from pull-to-refresh, 1 for refreshed subscription details, and
 * 2 for an article fetched by a menu item. listData, subScription and the flag fields are shared
 * state that those handlers change on the UI thread.
 */
package com.branolor.woxiao.ui.subscription;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.Constants;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.adapter.SubscriptionsMessageAdapter;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.subscription.ArticlePackageEntity;
import com.branolor.woxiao.entity.subscription.FunctionMenuEntity;
import com.branolor.woxiao.entity.subscription.SubScriptionEntity;
import com.branolor.woxiao.entity.subscription.SubscriptionPackageEntity;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.ui.WebAppActivity;
import com.branolor.woxiao.util.DateUtils;
import com.branolor.woxiao.util.DialogUitls;

import java.util.Date;
import java.util.List;

/**
 * 订阅号消息公众界面
 */
public class SubscriptionsMessagesActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    //订阅号消息列表
    private ListView lv;
    /**
     * Page size used only to place the list after history is prepended: at most the item at index
     * 9 is selected.
     */
    private final int HISTORY_LIMIT = 10;

    //订阅列表项子菜单
    private LinearLayout popLayout1,popLayout2,popLayout3;
    //底部布局
    private LinearLayout bottomLayout;
    private LinearLayout bottomMenuLayout1;

    private boolean open = true;
    /**
     * flag, flag2 and flag3 mirror whether childLayout, childLayout2 and childLayout3 are shown;
     * every toggle and close path sets the flag together with the visibility.
     */
    private boolean flag = false;
    private boolean flag2 = false;
    private boolean flag3 = false;
    private boolean bind = false;
    //子菜单
    private LinearLayout childLayout;
    /**
     * childLayout, childLayout2 and childLayout3 stay null until initSubMenu inflates a panel for
     * menu 0, 1 or 2. While one is null, its top-level button runs its own action instead of
     * toggling a panel.
     */
    private LinearLayout childLayout2;
    private LinearLayout childLayout3;
    //主菜单
    private RelativeLayout btn1;
    private RelativeLayout btn2;
    private RelativeLayout btn3;
    //子菜单按钮
    private RelativeLayout l1,l2,l3,l4,l5;
    //主菜单文本内容
    private TextView text1,text2,text3;
    private View view;
    private View view2;
    private View view3;
    private LayoutInflater inflater;

    //工具类
    MyHttpHandler httpHandler;
    /**
     * Parses every JSON string that mHandler receives, as a list, a single package or a
     * subscription entity depending on the message code.
     */
    Gson gson;


    //下拉刷新
    private SwipeRefreshLayout refreshLayout;
    //消息列表
    private List<ArticlePackageEntity> listData;
    /**
     * Built over listData; mHandler changes listData in place and then calls notifyDataSetChanged
     * on this adapter.
     */
    private SubscriptionsMessageAdapter adapter;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_subscriptions_messages;
    }

    /**
     * httpHandler and gson are created before init because initData may start a request at once,
     * and its reply is parsed with gson.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        httpHandler = new MyHttpHandler(MyApp.getInstance());
        gson = new Gson();
        init();
    }

    /**
     * The order matters: initData needs the views found by initView, and getMenu posts whatever
     * subScription holds after initData. If initData finished early, that value is null and
     * initMenu hides the bottom bar.
     */
    private void init(){
        initView();
        initData();
        getMenu();
    }
    /**
     * The subscription on screen; mHandler case 1 replaces it with the freshly downloaded copy.
     */
    SubScriptionEntity subScription;

    private TextView title;
    private ImageButton btn_back;
    private ImageButton btn_info;

    /**
     * Asks the server for subscription details (reply code 1) when the stored timestamp is at
     * least three whole hours old.
     */
    private void checkLastUpdateData(long LastUpdateInfo){
        Date nowDate = new Date();
        // The long millisecond difference is divided down to whole hours before the int cast, e.g.
        // 11,000,000 ms gives 3 and triggers a fetch, while 10,000,000 ms gives 2 and does not. A
        // stored 0 gives a very large count, so it always fetches.
        int endOfNowDate =(int)( (nowDate.getTime() -LastUpdateInfo)/1000/60/60);//3小时更新一次数据
        if (endOfNowDate >= 3){
            String url = Constants.MP_URL + "?t=2&sid="+subScription.getSubscriptionID();/*订阅详情json*/
            httpHandler.getHttpJson(url,mHandler,1);
        }

    }
    /**
     * Closes the screen when the intent has no SubscriptionID or the database has no row for it;
     * either way subScription stays null.
     */
    private void initData() {
        String subscriptionID = getIntent().getStringExtra("SubscriptionID");
        if (TextUtils.isEmpty(subscriptionID)) {
            finish();
            return;
        }
        // Rows are keyed by the current user's ID, the fixed 0 and the subscription ID; case 1 in
        // mHandler saves with target user 0 to match.
        subScription = WoXiaoDbHelper.getInstance(this).getSubscription(MyApp.getInstance().getMySharedPreference().getUserID(), 0, subscriptionID);
        if (subScription == null) {
            finish();
            return;
        }
        // Runs before the title is set, so a stale subscription starts its refresh while the
        // stored values are still shown.
        checkLastUpdateData(subScription.getLastUpdateInfo());
        title.setText(subScription.getName());
        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SubscriptionsMessagesActivity.this, SubscriptionInfoDetail.class);
                intent.putExtra("SubscriptionID",subScription.getSubscriptionID());
                startActivity(intent);
            }
        });
        // listData is the same list the adapter shows, and onRefresh reads its first item as the
        // history cursor.
        listData = WoXiaoDbHelper.getInstance(this).getSubscriptionNewPackage(MyApp.getInstance().getMySharedPreference().getUserID(), 0, subscriptionID).getPackages();
        // Pull-to-refresh is turned off when nothing is stored, because onRefresh needs
        // listData.get(0).
        if (listData.size() <= 0) {
            refreshLayout.setEnabled(false);
        }
        adapter = new SubscriptionsMessageAdapter(this,listData);
        lv.setAdapter(adapter);
        // Selecting the position equal to the count scrolls to the newest message at the bottom.
        lv.setSelection(adapter.getCount());
        // Writes 0 as the news value for this subscription's stored package once its messages have
        // been shown.
        WoXiaoDbHelper.getInstance(this).updateSubscriptionNewPackage_news(MyApp.getInstance().getMySharedPreference().getUserID(),0,subscriptionID,0);
    }

    /**
     * Message code that handler maps to initMenu.
     */
    private static final int GETMENU = 0;

    /**
     * Builds no data on the worker thread; it only posts the current subScription to handler, so
     * initMenu runs later on the UI thread.
     */
    private void getMenu(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                Message message = handler.obtainMessage();
                message.obj = subScription;
                message.what = GETMENU;
                handler.sendMessage(message);
            }
        }.start();
    }
    /**
     * Created while the activity is being constructed, so it handles messages on that thread's
     * looper and may touch views.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case GETMENU:
                    SubScriptionEntity subScriptionEntity = (SubScriptionEntity) msg.obj;
                    initMenu(subScriptionEntity);
                    break;
            }
        }
    };

    /**
     * Finds the views and attaches listeners. It must run before initData, which sets text on
     * title, sets up btn_info, refreshLayout and lv.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initView() {
        inflater = getLayoutInflater();
        popLayout1 = (LinearLayout) findViewById(R.id.pop_layout1);
        popLayout2 = (LinearLayout) findViewById(R.id.pop_layout2);
        popLayout3 = (LinearLayout) findViewById(R.id.pop_layout3);

        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        bottomMenuLayout1 = (LinearLayout) findViewById(R.id.bottom_menu_layout1);
        btn1 = (RelativeLayout) findViewById(R.id.btn1);
        btn2 = (RelativeLayout) findViewById(R.id.btn2);
        btn3 = (RelativeLayout) findViewById(R.id.btn3);
        lv = (ListView) findViewById(R.id.message_lv);
        // A touch on the list folds any open sub-menu panel.
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (flag==true||flag2==true||flag3==true){
                    closeAllMenu();

                }
                // Returning false leaves the event to the ListView, so scrolling and item taps
                // still work.
                return false;
            }
        });
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        text1 = (TextView) findViewById(R.id.maintext1);
        text2 = (TextView) findViewById(R.id.maintext2);
        text3 = (TextView) findViewById(R.id.maintext3);

        View title_view = findViewById(R.id.id_subscription_message_include);
        title = (TextView) title_view.findViewById(R.id.id_action_bar_title);
        btn_back = (ImageButton) title_view.findViewById(R.id.id_action_bar_left_imgbutton);
        btn_info = (ImageButton) title_view.findViewById(R.id.id_action_bar_right_imgbutton);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubscriptionsMessagesActivity.this.finish();
            }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.id_id_subscription_message_refresh);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Serves the three top-level buttons and the five sub-menu rows. Each keeps its
     * FunctionMenuEntity as its tag, set in initMenu or subMenu.
     */
    @Override
    public void onClick(View btnview) {
        RelativeLayout btn = (RelativeLayout)btnview;
        FunctionMenuEntity menuData = (FunctionMenuEntity) btn.getTag();
        switch (btnview.getId()) {
            case R.id.btn1:
                btn1Click(menuData);
                break;
            case R.id.btn2:
                btn2Click(menuData);
                break;
            case R.id.btn3:
                btn3Click(menuData);
                break;
            // Sub-menu rows have no panel of their own, so they go straight to menuClick with
            // their tag's type and target.
            case R.id.l1:
            case R.id.l2:
            case R.id.l3:
            case R.id.l4:
            case R.id.l5:
                menuClick(menuData.getType(),menuData.getTargetValue());
                break;
        }
    }

    /**
     * Toggles menu 0's panel, or acts directly when menu 0 has no sub-items. In both cases the
     * other two panels are then folded, so at most one panel is ever open. btn2Click and btn3Click
     * follow the same pattern for their own panel.
     */
    public void btn1Click(FunctionMenuEntity menuData) {
        /*弹出/收起子菜单*/
        if (childLayout != null) {
            if (flag == false) {
                flag = true;
                childLayout.setVisibility(View.VISIBLE);
            } else {
                flag = false;
                childLayout.setVisibility(View.GONE);
            }
        } else {
            /*若没有任何子菜单就按照跳转普通跳转*/
            menuClick(menuData.getType(),menuData.getTargetValue());
        }
        /*收起另外两个子菜单*/
        if (childLayout2 != null) {
            flag2 = false;
            childLayout2.setVisibility(View.GONE);
        }
        if (childLayout3 != null) {
            flag3 = false;
            childLayout3.setVisibility(View.GONE);
        }


    }

    public void btn2Click(FunctionMenuEntity menuData) {
        /*弹出/收起子菜单*/
        if (childLayout2 != null) {
            if (flag2 == false) {
                flag2 = true;
                childLayout2.setVisibility(View.VISIBLE);

            } else {
                flag2 = false;
                childLayout2.setVisibility(View.GONE);
            }
        } else { /*若没有子菜单就按照跳转普通跳转*/
            menuClick(menuData.getType(),menuData.getTargetValue());
        }
        /*收起另外两个子菜单*/
        if (childLayout != null) {
            flag = false;
            childLayout.setVisibility(View.GONE);
        }
        if (childLayout3 != null) {
            flag3 = false;
            childLayout3.setVisibility(View.GONE);
        }
    }

    public void btn3Click(FunctionMenuEntity menuData) {
        /*弹出/收起子菜单*/
        if (childLayout3 != null) {
            if (flag3 == false) {
                flag3 = true;
                childLayout3.setVisibility(View.VISIBLE);
            } else {
                flag3 = false;
                childLayout3.setVisibility(View.GONE);
            }
        } else {
            /*若没有子菜单就按照跳转普通跳转*/
            menuClick(menuData.getType(),menuData.getTargetValue());
        }
        /*收起另外两个子菜单*/
        if (childLayout2 != null) {
            flag2 = false;
            childLayout2.setVisibility(View.GONE);
        }
        if (childLayout != null) {
            flag = false;
            childLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Folds every panel that exists and clears its flag. Null panels are skipped because those
     * menus have no sub-items.
     */
    public void closeAllMenu(){
        if (childLayout != null) {
            flag = false;
            childLayout.setVisibility(View.GONE);
        }
        if (childLayout2 != null) {
            flag2 = false;
            childLayout2.setVisibility(View.GONE);
        }
        if (childLayout3 != null) {
            flag3 = false;
            childLayout3.setVisibility(View.GONE);
        }
    }
    /**
     * A null entity hides the whole bottom bar. Otherwise each of the first three function menus
     * fills the button with the same index; further entries are ignored.
     */
    private void initMenu(SubScriptionEntity subScriptionEntity){
        if (subScriptionEntity==null){
            bottomLayout.setVisibility(View.GONE);
        }else{
            for (int i = 0; i < subScriptionEntity.getFunctionMenu().size(); i++) {
                switch (i) {
                    case 0://初始化菜单一
                        text1.setText(subScriptionEntity.getFunctionMenu().get(i).getTitle());
                        btn1.setVisibility(View.VISIBLE);
                        // The tag holds the whole menu entity so onClick can pass its type and
                        // target to menuClick.
                        btn1.setTag(subScriptionEntity.getFunctionMenu().get(i));
                        initSubMenu(subScriptionEntity, 0);
                        break;
                    case 1://初始化菜单二
                        text2.setText(subScriptionEntity.getFunctionMenu().get(i).getTitle());
                        btn2.setVisibility(View.VISIBLE);
                        btn2.setTag(subScriptionEntity.getFunctionMenu().get(i));
                        initSubMenu(subScriptionEntity, 1);
                        break;
                    case 2://初始化菜单三
                        text3.setText(subScriptionEntity.getFunctionMenu().get(i).getTitle());
                        btn3.setVisibility(View.VISIBLE);
                        btn3.setTag(subScriptionEntity.getFunctionMenu().get(i));
                        initSubMenu(subScriptionEntity, 2);
                        break;

                }
            }
        }

    }

    /**
     * Builds a panel only when menu i has at least one sub-item; otherwise the matching
     * childLayout stays as it was.
     */
    private void initSubMenu(SubScriptionEntity subScriptionEntity, int i) {


        if (subScriptionEntity.getFunctionMenu().get(i).getSubMenu().size() > 0) {
            switch (i) {
                case 0:
                    // Inflating with attachToRoot true adds the panel into popLayout1 and returns
                    // that parent, so child_layout is looked up inside it. A panel from an earlier
                    // build of the menus is dropped first.
                    popLayout1.removeAllViews();
                    view = inflater.inflate(R.layout.subscriptions_message_child_menu, popLayout1, true);
                    childLayout = (LinearLayout) view.findViewById(R.id.child_layout);
                    // Panels start folded so that flag, which is false, matches the visibility.
                    childLayout.setVisibility(View.GONE);//初始化不展开
                    subMenu(subScriptionEntity, view, 0); //初始化子菜单items
                    // img1, img2 and img3 are looked up in the activity layout and shown only for
                    // menus that have a panel.
                    img = (ImageView) findViewById(R.id.img1);
                    img.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    popLayout2.removeAllViews();
                    view2 = inflater.inflate(R.layout.subscriptions_message_child_menu, popLayout2, true);
                    childLayout2 = (LinearLayout) view2.findViewById(R.id.child_layout);
                    childLayout2.setVisibility(View.GONE);
                    img2 = (ImageView) findViewById(R.id.img2);
                    img2.setVisibility(View.VISIBLE);
                    subMenu(subScriptionEntity, view2, 1);
                    break;
                case 2:
                    popLayout3.removeAllViews();
                    view3 = inflater.inflate(R.layout.subscriptions_message_child_menu, popLayout3, true);
                    childLayout3 = (LinearLayout) view3.findViewById(R.id.child_layout);
                    childLayout3.setVisibility(View.GONE);
                    img3 = (ImageView) findViewById(R.id.img3);
                    img3.setVisibility(View.VISIBLE);
                    subMenu(subScriptionEntity, view3, 2);
                    break;
            }

        }
    }

    /**
     * Fills the rows of one inflated panel. Slots l1 to l5 and test1 to test5 are filled in order,
     * so a menu with seven sub-items shows only the first five. The l1 to l5 fields end up
     * pointing at the rows of the panel built last.
     */
    private void subMenu(SubScriptionEntity subScriptionEntity, View view, int i) {
        for (int j = 0; j < subScriptionEntity.getFunctionMenu().get(i).getSubMenu().size(); j++) {
            switch (j) {
                case 0://初始化1栏
                    l1 = (RelativeLayout) view.findViewById(R.id.l1);


                    TextView text1 = (TextView) view.findViewById(R.id.test1);
                    text1.setText(subScriptionEntity.getFunctionMenu().get(i).getSubMenu().get(0).getTitle());
                    l1.setTag(subScriptionEntity.getFunctionMenu().get(i).getSubMenu().get(0));
                    l1.setVisibility(View.VISIBLE);
                    l1.setOnClickListener(this);
                    break;
                case 1://初始化2栏
                    l2 = (RelativeLayout) view.findViewById(R.id.l2);


                    TextView text2 = (TextView) view.findViewById(R.id.test2);
                    text2.setText(subScriptionEntity.getFunctionMenu().get(i).getSubMenu().get(1).getTitle());
                    l2.setTag(subScriptionEntity.getFunctionMenu().get(i).getSubMenu().get(1));
                    l2.setVisibility(View.VISIBLE);
                    l2.setOnClickListener(this);
                    break;
                case 2://初始化3栏
                    l3 = (RelativeLayout) view.findViewById(R.id.l3);


                    TextView text3 = (TextView) view.findViewById(R.id.test3);
                    text3.setText(subScriptionEntity.getFunctionMenu().get(i).getSubMenu().get(2).getTitle());
                    l3.setTag(subScriptionEntity.getFunctionMenu().get(i).getSubMenu().get(2));
                    l3.setVisibility(View.VISIBLE);
                    l3.setOnClickListener(this);
                    break;
                case 3:

                    l4 = (RelativeLayout) view.findViewById(R.id.l4);


                    TextView text4 = (TextView) view.findViewById(R.id.test4);
                    text4.setText(subScriptionEntity.getFunctionMenu().get(i).getSubMenu().get(3).getTitle());
                    l4.setTag(subScriptionEntity.getFunctionMenu().get(i).getSubMenu().get(3));
                    l4.setVisibility(View.VISIBLE);
                    l4.setOnClickListener(this);
                    break;
                case 4:


                    l5 = (RelativeLayout) view.findViewById(R.id.l5);


                    TextView text5 = (TextView) view.findViewById(R.id.test5);
                    text5.setText(subScriptionEntity.getFunctionMenu().get(i).getSubMenu().get(4).getTitle());
                    l5.setTag(subScriptionEntity.getFunctionMenu().get(i).getSubMenu().get(4));
                    l5.setVisibility(View.VISIBLE);
                    l5.setOnClickListener(this);
                    break;


            }
        }
    }

    /**
     * Type 1 downloads the article package named by targetvalue (reply code 2), type 2 opens
     * targetvalue in WebAppActivity, and other types do nothing but fold the panels.
     */
    private void menuClick(int type,String targetvalue){
        if (type==1){
            /*获取菜单对应的消息并加入列表*/
            String url = Constants.MP_URL + "?t=6&pid="+targetvalue.trim();/*消息的json*/
            httpHandler.getHttpJson(url,mHandler,2);
            DialogUitls.showToast(this, "正在获取中...");
        }else if (type==2){
            /*弹出网页*/
            IntentWebView(targetvalue);
        }

        // Runs for every type, so a panel folds after any sub-item tap.
        closeAllMenu();
    }

    /**
     * Opens the given address in WebAppActivity under a fixed title.
     */
    private void IntentWebView (String url){
        Intent webappIntent = new Intent(SubscriptionsMessagesActivity.this,WebAppActivity.class);
        webappIntent.putExtra("OPEN_URL",url);
        webappIntent.putExtra("TITLE","学优");
        startActivity(webappIntent);
    }



/**
 * Receives the replies started by onRefresh (0), checkLastUpdateData (1) and menuClick (2). Each
 * case reads the body from the "JSON" bundle entry and treats the text null, in any case, as no
 * data.
 */
Handler mHandler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:{/*加载历史消息*/
                // A null reply means there is no older history, so the else branch disables
                // pull-to-refresh.
                if(!("NULL".equals(msg.getData().getString("JSON").toUpperCase()))) {
                    List<ArticlePackageEntity> oldArticles =gson.fromJson(msg.getData().getString("JSON"),new TypeToken<List<ArticlePackageEntity>>(){}.getType());
                    int i = 0;
                /*记录第一个可见项的偏移*/
                    View v = lv.getChildAt(i);
                    // Saves the pixel offset of the first visible row, so the view does not jump
                    // by the height of the inserted rows.
                    i = (v == null) ? 0 : v.getTop();
                    // Older packages go to the front, which moves every existing item down by
                    // oldArticles.size().
                    listData.addAll(0, oldArticles);

                    adapter.notifyDataSetChanged();
                /*定位beforePosition的位置*/
                    int beforePosition = HISTORY_LIMIT - 1;
                    // With 4 older items, beforePosition becomes 3, the last of the new items;
                    // with 15 it stays 9.
                    if (HISTORY_LIMIT > oldArticles.size()) {
                        beforePosition = oldArticles.size() - 1;
                    }
                    lv.setSelectionFromTop(beforePosition, i);
                }else{
                    DialogUitls.showToast(SubscriptionsMessagesActivity.this, "没有更多的内容了");
                    refreshLayout.setEnabled(false);
                }
                // Runs in both branches, so the spinner stops even when no data came back.
                refreshLayout.setRefreshing(false);
                break;
            }
            case 1: {
                if (!("NULL".equals(msg.getData().getString("JSON").toUpperCase()))) {
                    /*更新数据*/
                    subScription = gson.fromJson(msg.getData().getString("JSON"), SubScriptionEntity.class);
                    subScription.setOwn_User_ID(MyApp.getInstance().getMySharedPreference().getUserID());
                    subScription.setTarget_User_ID(0);
                    // Saving the current time here restarts the three-hour window that
                    // checkLastUpdateData checks.
                    subScription.setLastUpdateInfo(new Date().getTime());
                    WoXiaoDbHelper.getInstance(MyApp.getInstance()).setSubscription(subScription);
                    title.setText(subScription.getName().trim());
                    // Rebuilds the bottom menus from the new entity, which may carry a different
                    // menu layout.
                    getMenu();
                }
                break;
            }
            case 2:{
                if (!("NULL".equals(msg.getData().getString("JSON").toUpperCase()))){
                ArticlePackageEntity getMenuArticle=gson.fromJson(msg.getData().getString("JSON"),ArticlePackageEntity.class);
                    // The article is stamped with the local time it arrived, in yyyy-MM-dd
                    // HH:mm:ss form.
                    getMenuArticle.setPublishTime(DateUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                    listData.add(getMenuArticle);
                    adapter.notifyDataSetChanged();
                    // Scrolls to the article just appended at the end.
                    lv.setSelection(lv.getCount()-1);
          /*UI更新完毕，开始保存到数据库*/
                    SubscriptionPackageEntity slist = WoXiaoDbHelper.getInstance(MyApp.getInstance()).getSubscriptionNewPackage(MyApp.getInstance().getMySharedPreference().getUserID(), 0, subScription.getSubscriptionID());
                    // Appends to a fresh read of the stored package rather than saving listData,
                    // so only this article is added to the database copy.
                    slist.getPackages().add(getMenuArticle);
                    slist.setNews(0);/*未读数不变，set 为累加*/
                    WoXiaoDbHelper.getInstance(MyApp.getInstance()).setSubscriptionNewPackage(slist);

                }
                break;            }
        }
    }

};
    private ImageView img;
    private ImageView img2;
    private ImageView img3;
    private int myID=0;
    /**
     * Requests history older than listData's first item (reply code 0). It needs listData to be
     * non-empty, which initData and case 0 ensure by turning refresh off otherwise.
     */
    @Override
    public void onRefresh() {
        // ckid is the KeyID of the oldest loaded item, which the server uses as the paging cursor.
        String url = Constants.MP_URL + "?t=4&sid="+subScription.getSubscriptionID()+"&ckid="+listData.get(0).getKeyID();/*历史列表界面的json*/
        System.out.println(url);
        // The spinner stays on until mHandler case 0 turns it off.
        refreshLayout.setRefreshing(true);
        httpHandler.getHttpJson(url,mHandler,0);

    }
}
