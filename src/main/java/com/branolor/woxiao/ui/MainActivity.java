/*
 * Runs the app's main screen: three bottom tabs (messages, contacts, settings) switch between
 * fragments that share one container. On creation it registers on the app's UI event bus and asks
 * for camera, storage and phone permissions. It also starts the core and scheduled-task services,
 * connects the server socket depending on the launching intent's action, and checks for updates.
 * Server events arrive on the main thread and are routed to refresh listeners that fragments
 * register through the two setters, and they refresh the unread badge on both the tab and the
 * launcher icon. The selected tab index survives recreation through the saved instance state.
 */
package com.branolor.woxiao.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branolor.woxiao.BaseActionBarActivity;
import com.branolor.woxiao.CoreService;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.TaskService;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.event.ContactsFragmentListener;
import com.branolor.woxiao.event.MessagesFragmentListener;
import com.branolor.woxiao.event.MyFragmentTouchListener;
import com.branolor.woxiao.event.MyServerEvent;
import com.branolor.woxiao.event.NetworkEvent;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.ServiceStatesManager;
import com.branolor.woxiao.util.UpdateManager;
import com.branolor.woxiao.view.Notifier;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;
import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

/**
 * Serves as the click listener for the three tabs and as the touch callback the contacts fragment
 * uses to dismiss the soft keyboard.
 */
public class MainActivity extends BaseActionBarActivity implements View.OnClickListener, MyFragmentTouchListener {

    // 底部三个Tab的LinearLayout容器
    private LinearLayout mTabMessages;
    private LinearLayout mTabContacts;
    private LinearLayout mTabSettings;

    // 底部三个Tab的图片
    private ImageButton mImgMessages;
    private ImageButton mImgContacts;
    private ImageButton mImgSettings;

    // 底部三个Tab的文本
    private TextView mTvMessages;
    private TextView mTvContacts;
    private TextView mTvSettings;

    /**
     * Unread badge over the messages tab, filled and shown or hidden only by refresh_ChatNotily.
     */
    private TextView mTvMessages_Notify;

    /**
     * Selected tab index: 0 messages, 1 contacts, 2 settings; setTab keeps it current and it is
     * written to and read from the saved state under the key "position".
     */
    private int position = 0;

    //这三个Fragment
    MessagesFragment messagesFragment;
    /**
     * Each fragment stays null until its tab is first selected, and is then kept and only hidden
     * or shown, so its view state survives tab switches.
     */
    ContactsFragment contactsFragment;
    SettingsFragment settingsFragment;

    /**
     * Null until the messages fragment calls the setter, so every use in onEventMainThread checks
     * for null first.
     */
    public MessagesFragmentListener messagesFragmentListener;

    public void setMessagesFragmentListener(MessagesFragmentListener messagesFragmentListener) {
        this.messagesFragmentListener = messagesFragmentListener;
    }


    /**
     * Null until the contacts fragment calls the setter; the SERVER_CONTACTS case checks for null
     * before calling it.
     */
    public ContactsFragmentListener contactsFragmentListener;

    public void setContactsFragmentListener(ContactsFragmentListener contactsFragmentListener) {
        this.contactsFragmentListener = contactsFragmentListener;
    }

    public MyApp myApp;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = MyApp.getInstance();
        // Registering makes onEventMainThread receive bus events; onDestroy unregisters so the bus
        // stops delivering to a finished activity.
        myApp.getUiEventBus().register(this);

        //申请获取6.0以上动态权限
        final List<PermissionItem> permissions = new ArrayList<>();
        permissions.add(new PermissionItem(Manifest.permission.CAMERA, "拍照", R.drawable.permission_ic_camera));
        permissions.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储", R.drawable.permission_ic_storage));
        permissions.add(new PermissionItem(Manifest.permission.CALL_PHONE, "电话", R.drawable.permission_ic_phone));


        // Built on the application context; of the four callbacks only onClose acts, showing a
        // toast that some features may not work, while finish, deny and grant do nothing.
        HiPermission.create(myApp)
                .title("尊敬的家长^_^")
                .msg("为了保证所有功能的正常使用，请您允许学优使用以下手机权限！")
                .permissions(permissions)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {

                        DialogUitls.showToast(myApp, "你未允许学优的手机权限申请，会导致部分功能不能正常使用！");

                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onDeny(String permisson, int position) {

                    }

                    @Override
                    public void onGuarantee(String permisson, int position) {

                    }
                });

        // Started on every creation; onStart also restarts this service whenever
        // ServiceStatesManager reports that it is not running.
        Intent intentService = new Intent(MainActivity.this, CoreService.class);
        startService(intentService);

        initView();
        // Shows the messages tab first; if the activity is being recreated, onRestoreInstanceState
        // later reselects the saved tab.
        selectTab(position);

        Intent intent = getIntent();


        // Only the welcome-screen action triggers a connection here; a launch from login skips it,
        // and any other action does nothing here and leaves reconnection to onStart.
        if ("LOGIN_ACTIVITY".equals(intent.getAction().toString())) {
            //登录已经连接过了SOCKET
        } else if ("WELCOME_ACTIVITY".equals(intent.getAction().toString())) {

            // Connects only when the handler is not already in use, and connectToServer runs while
            // holding the handler's shared threadLock, the same lock onStart takes.
            if (!MyServerHandler.getInstance(this).onUse) {
                synchronized (MyServerHandler.threadLock) {
                    MyServerHandler.getInstance(this).connectToServer();
                }
            }
        }

        //定时任务服务
        Intent service = new Intent(this, TaskService.class);
        // The stored user id is passed to TaskService as the "userId" extra.
        service.putExtra("userId", MyApp.getInstance().getMySharedPreference().getUserID());
        startService(service);

        //自动升级
        UpdateManager mUpdateManager = new UpdateManager(this);
        mUpdateManager.checkUpdateInfo();
        // The update callback is empty, so checkUpdateInfo's result is not acted on here.
        mUpdateManager.setUpEventHandler(new UpdateManager.UpdateEventHandler() {
            @Override
            public void onUpdateHandler(int ActionKeys) {

            }
        });
    }


    /**
     * 刷新聊天消息通知
     */
    private void refresh_ChatNotily() {
        // Reads the unread chat-list count for the stored user from the local database and mirrors
        // it on the tab badge and on the launcher icon.
        int numNotily = WoXiaoDbHelper.getInstance(MainActivity.this).getChat_ListNotifyNum(myApp.getMySharedPreference().getUserID());

        // Concatenating with "" turns the count into text; passing the int directly to setText
        // would be read as a string resource id.
        mTvMessages_Notify.setText("" + numNotily);
        // Example: a count of 3 shows "3"; a count of 0 hides the badge and also hands 0 to
        // ShortcutBadger.
        if (numNotily > 0) {
            mTvMessages_Notify.setVisibility(View.VISIBLE);
        } else {
            mTvMessages_Notify.setVisibility(View.GONE);
        }

        ShortcutBadger.applyCount(this, numNotily);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the core service whenever the activity becomes visible and the service is not
        // running.
        if (!ServiceStatesManager.isServiceRunning(this)) {
            ServiceStatesManager.startService(this, CoreService.class);
        }


        // Reconnects only when a non-blank session key is stored, meaning the user is logged in,
        // and the socket client reports that it is offline.
        if (!"".equals(myApp.getMySharedPreference().getSessionKey().trim())) {//存在sessionKey
            if (!MyServerHandler.getInstance(this).socketClient.isOnLine) {//当前为下线后出现的
                LogUtil.e("MainActivity", "connect socket");
                synchronized (MyServerHandler.threadLock) {
                    MyServerHandler.getInstance(this).connectToServer();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets the app-wide current chat target id and type to 0 while this screen is in front.
        myApp.setCurrent_Chat_TargetID(0);
        myApp.setCurrent_Chat_TargetType(0);

        // Each resume clears shown notifications and recounts the badge, so counts changed on
        // other screens appear on return.
        Notifier.clear();

        refresh_ChatNotily();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reselects the saved tab; the restyling and fragment show run again through setTab.
        position = savedInstanceState.getInt("position");
        selectTab(position);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores only the tab index under "position", the key onRestoreInstanceState reads back.
        outState.putInt("position", position);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myApp.getUiEventBus().unregister(this);
    }

    // 初始化View
    private void initView() {
        // Must run before any selectTab call, because setTab and resetTabs use these views.
        mTabMessages = (LinearLayout) findViewById(R.id.id_tab_messages);
        mTabMessages.setOnClickListener(this);

        mTabSettings = (LinearLayout) findViewById(R.id.id_tab_settings);
        mTabSettings.setOnClickListener(this);

        mTabContacts = (LinearLayout) findViewById(R.id.id_tab_contacts);
        mTabContacts.setOnClickListener(this);

        mImgMessages = (ImageButton) findViewById(R.id.id_tab_messages_img);
        mImgSettings = (ImageButton) findViewById(R.id.id_tab_settings_img);
        mImgContacts = (ImageButton) findViewById(R.id.id_tab_contacts_img);

        mTvMessages = (TextView) findViewById(R.id.id_tab_messages_tv);
        mTvSettings = (TextView) findViewById(R.id.id_tab_settings_tv);
        mTvContacts = (TextView) findViewById(R.id.id_tab_contacts_tv);

        mTvMessages_Notify = (TextView) findViewById(R.id.id_tab_messages_notify);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Maps each tab layout to its index: messages 0, contacts 1, settings 2.
            case R.id.id_tab_messages:
                selectTab(0);
                break;
            case R.id.id_tab_contacts:
                selectTab(1);
                break;
            case R.id.id_tab_settings:
                selectTab(2);
                break;

            default:
                break;
        }
    }

    private void selectTab(int tab) {
        setTab(tab);
    }

    /**
     * Hides only fragments that were already created; null ones were never added to the container.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (messagesFragment != null) {
            transaction.hide(messagesFragment);
        }
        if (contactsFragment != null) {
            transaction.hide(contactsFragment);
        }
        if (settingsFragment != null) {
            transaction.hide(settingsFragment);
        }
    }

    //Activity实现Fragment的切换
    private void setTab(int tab) {
        // Each call hides every created fragment and resets all tab styling. It then either adds
        // the chosen fragment on first selection or shows the existing one, highlights that tab
        // and records position. Example: the first tap on contacts creates and adds
        // ContactsFragment, and a later tap only shows it.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragment(transaction);
        //每次选中之前先清楚掉上次的选中状态
        resetTabs();
        // Highlight color for the selected tab's text; resetTabs has already set all three to the
        // normal color.
        int color = getResources().getColor(R.color.color_bottom_text_press);
        switch (tab) {
            //点击消息页
            case 0:
                if (messagesFragment == null) {
                    messagesFragment = new MessagesFragment();
                    transaction.add(R.id.id_main_framelayout, messagesFragment);
                } else {
                    transaction.show(messagesFragment);
                }
                mImgMessages.setImageResource(R.mipmap.icon_message_press);
                mTvMessages.setTextColor(color);
                position = 0;
                break;
            case 1:
                if (contactsFragment == null) {
                    contactsFragment = new ContactsFragment();
                    // Gives the contacts fragment this activity as its touch listener, so touches
                    // there reach onFragmentTouchEvent and close the keyboard.
                    contactsFragment.setMyFragmentTouchListener(this);
                    transaction.add(R.id.id_main_framelayout, contactsFragment);
                } else {
                    transaction.show(contactsFragment);
                }
                mImgContacts.setImageResource(R.mipmap.icon_contact_press);
                mTvContacts.setTextColor(color);
                position = 1;
                break;
            case 2:
                if (settingsFragment == null) {
                    settingsFragment = new SettingsFragment();
                    transaction.add(R.id.id_main_framelayout, settingsFragment);
                } else {
                    transaction.show(settingsFragment);
                }
                mImgSettings.setImageResource(R.mipmap.icon_set_press);
                mTvSettings.setTextColor(color);
                position = 2;
                break;
        }
        // Commits one transaction, so the hides and the add or show take effect together.
        transaction.commit();
    }

    private void resetTabs() {
        // Sets all three tab icons and labels to their unselected look, so that setTab only has to
        // highlight one.
        int color = getResources().getColor(R.color.color_bottom_text_normal);

        mImgMessages.setImageResource(R.mipmap.icon_message_normal);
        mImgSettings.setImageResource(R.mipmap.icon_set_normal);
        mImgContacts.setImageResource(R.mipmap.icon_contact_normal);

        mTvMessages.setTextColor(color);
        mTvSettings.setTextColor(color);
        mTvContacts.setTextColor(color);


    }


    //Activity使用EventBus来监听服务器及网络事件

    public void onEventMainThread(MyServerEvent event) {

        // The bus delivers MyServerEvent here on the main thread. Homework, notice, chat and
        // subscription events refresh the messages list and the unread badge. Contact events
        // refresh the contacts list, and an exit event sends the user back to login.
        if (event instanceof ServerEvent) {
            ServerEvent serverEvent = (ServerEvent) event;
            LogUtil.d("MainAcitivity", "onEventMainThread:" + serverEvent.getWhat());
            switch (serverEvent.getWhat()) {
                case ServerEvent.SERVER_EXIT://需要下线并重新登录
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK drops every activity in the task, so login becomes
                    // the only screen; finish then ends this activity as well.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    MainActivity.this.finish();
                    break;
                case ServerEvent.SERVER_HOMEWORK:
                    // messagesFragmentListener is set only once the messages fragment registers
                    // it; before that the fragment loads the list itself when it is attached.
                    if (null != messagesFragmentListener) messagesFragmentListener.onRefresh();
                    refresh_ChatNotily();
                    break;
                case ServerEvent.SERVER_NOTICE:
                    if (null != messagesFragmentListener) messagesFragmentListener.onRefresh();
                    refresh_ChatNotily();
                    break;
                case ServerEvent.SERVER_CHAT:
                    if (null != messagesFragmentListener) messagesFragmentListener.onRefresh();
                    refresh_ChatNotily();
                    break;
                case ServerEvent.SERVER_CONTACTS://刷新联系人列表
                    if (null != contactsFragmentListener) contactsFragmentListener.onRefresh();
                    break;
                case ServerEvent.SERVER_SUBSCRIPTION:
                    if (null != messagesFragmentListener) messagesFragmentListener.onRefresh();
                    refresh_ChatNotily();
                    break;
            }

        } else if (event instanceof NetworkEvent) {
            // Passes the network status code to the messages fragment to update its header.
            messagesFragment.onNetWorkStatus(event.getWhat());//刷新1级标题头部;
        }
    }


    @Override
    public boolean onFragmentTouchEvent(MotionEvent event) {
        // Closes the keyboard only when some view has focus, because CloseInput reads the focused
        // view's window token; the touch is then passed on to the activity's own onTouchEvent.
        if (getCurrentFocus() != null) {

            CloseInput();
        }
        return super.onTouchEvent(event);
    }

    /**
     * 隐藏键盘
     */
    public void CloseInput() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was explicitly forced open.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


}
