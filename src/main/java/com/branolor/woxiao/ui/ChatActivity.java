/*
 * Runs one chat conversation, whose target comes from the TargetID and TargetType intent extras.
 * Stored history is loaded from the local database into msgDataArray, which is shown through
 * mAdapter in the list, and older pages are prepended on pull-to-refresh. Text is sent through the
 * server handler and images through an HTTP file upload. Each sent message is written to the
 * history table and to the chat-list table. Incoming chats and network state arrive through the UI
 * event bus between onCreate's register and onDestroy's unregister. onResume publishes the open
 * target to the app so new-message flags for it are cleared, and a paged emoji picker fills the
 * input box.
 */
package com.branolor.woxiao.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branolor.woxiao.BaseWhiteBarActivity;
import com.branolor.woxiao.Constants;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.adapter.ChatMsgViewAdapter;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.emoji.ChatEmoji;
import com.branolor.woxiao.emoji.FaceAdapter;
import com.branolor.woxiao.emoji.FaceConversionUtil;
import com.branolor.woxiao.emoji.ViewPagerAdapter;
import com.branolor.woxiao.entity.ChatMsgEntity;
import com.branolor.woxiao.entity.Chat_HistoryEntity;
import com.branolor.woxiao.entity.Chat_ListEntity;
import com.branolor.woxiao.event.MyServerEvent;
import com.branolor.woxiao.event.NetworkEvent;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.util.ActivityManagerUtils;
import com.branolor.woxiao.util.DateUtils;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.view.ChatEditText;
import com.branolor.woxiao.view.Notifier;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 聊天窗口类
 *
 */
public class ChatActivity extends BaseWhiteBarActivity implements View.OnClickListener,
        View.OnTouchListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    /**
     * Message codes for mHandler, posted by loadHistoryMsg: the first only stops the refresh
     * spinner, the second also shows a toast and disables further pulls.
     */
    private final int REFRESH_COMPLETE = 0x100;
    private final int REFRESH_NOTDATA_COMPLETE = 0x101;
    // 刷新控件
    private SwipeRefreshLayout refreshLayout;
    /**
     * Shows msgDataArray through mAdapter; its touch listener is this activity, which closes the
     * keyboard and panels.
     */
    private ListView listView;
    /**
     * Stays null when the conversation starts empty; every path that adds a message (send text,
     * send picture, incoming event, history load) creates it on first use.
     */
    private ChatMsgViewAdapter mAdapter;

    /**
     * Holds the last page read from the database; loadHistoryMsg replaces it with each older page.
     */
    private List<Chat_HistoryEntity> historyEntities;
    /**
     * Backing list shared with mAdapter, so adding or inserting here and then calling
     * notifyDataSetChanged updates the screen; new messages are appended and older history is
     * inserted at index 0.
     */
    private List<ChatMsgEntity> msgDataArray;
    private Button btn_send;
    private Button btn_voice;
    private ImageView btn_voice_or_text, btn_face, btn_multimedia;
    private ChatEditText et_chat;
    private TextView title;
    private ImageButton btn_back, btn_right;
    private RelativeLayout rl_network, rl_input, rl_multi_and_send;
    private TextView rl_network_txt;

    private MyApp myApp;
    private MyServerHandler myServerHandler;
    private MyHttpHandler myHttpHandler;
    private WoXiaoDbHelper db;
    private Context mContext;
    /**
     * Bottom toolbar container; initEmojiView also looks its views up through this field, so
     * initView must run first.
     */
    private View view;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    public static final int REQUST_PHOTO = 0x200;
    public static final int RESULT_ZOOMIMAGEVIEW = 0x202;
    /**
     * own_UserID comes from shared preferences, refreshed again on every onResume; targetID and
     * targetType come from intent extras and default to 0. initData reads targetType 0 as a family
     * contact and 1 as a teacher.
     */
    private int own_UserID = 0, targetID = 0, targetType = 0;
    private String targetName = "";
    /**
     * Rotation read from the chosen picture in onActivityResult and read back by sendPicChat; only
     * the value 90 leads to a rotated save.
     */
    private int degree = 0;

    private ImageButton btn_Camera;// 拍照按钮
    private ImageButton btn_Image;// 系统相册按钮

    /**
     * Pager pages in order: a blank page, one GridView per emoji list, then another blank page, so
     * with 3 lists it holds 5 pages.
     */
    private ArrayList<View> views;
    /**
     * Index into faceAdapters for the visible emoji page, always pager position minus 1; it starts
     * at 0 to match page 1.
     */
    private int current;
    /**
     * 表情页界面
     */
    private ViewPager vp_face;
    /**
     * 表情列表
     */
    private RelativeLayout rl_face;
    /**
     * Assigned at the end of initView, after the listeners that use it are set; those listeners
     * only run on user input once onCreate has finished.
     */
    private FrameLayout frameLayout_Tools;
    private List<List<ChatEmoji>> emojis;
    /**
     * Parallel to the emoji pages: faceAdapters.get(i) backs pager page i + 1.
     */
    private List<FaceAdapter> faceAdapters;

    /**
     * 表情标题的小圆点
     */
    private LinearLayout layout_point;
    /**
     * 存放小圆点imageview的数组
     */
    private ArrayList<ImageView> pointViews;
    /**
     * Time of the last tap on a text message. It starts at 0, so the first tap never counts as a
     * double tap.
     */
    private long onDoubleClickTime = 0;

    /**
     * Callback for emoji picks, made in onItemClick for any emoji whose character is not empty.
     */
    public interface OnCorpusSelectedListener {
        void onCorpusSelected(ChatEmoji emoji);

        void onCorpusDeleted();
    }

    /**
     * mListener may stay null; onItemClick checks it before calling.
     */
    public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
        mListener = listener;
    }

    private OnCorpusSelectedListener mListener;

    /**
     * Layout inflated by the base activity before onCreate continues here.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_chat;
    }

    /**
     * Order matters: initView binds the widgets that initData writes to, emojis must be set before
     * initEmojiViewPager builds one grid per list, initEmojiPoint counts the pages that builds,
     * and initEmojiData needs both the pages and the dots.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 进入时隐藏软键盘
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mContext = this;
        myApp = MyApp.getInstance();
        // Lets the bus deliver MyServerEvent objects to onEventMainThread until onDestroy
        // unregisters.
        myApp.getUiEventBus().register(this);
        myServerHandler = MyServerHandler.getInstance(getApplicationContext());
        myHttpHandler = new MyHttpHandler(getApplicationContext());

        db = WoXiaoDbHelper.getInstance(this);

        initView();
        initData();


        emojis = FaceConversionUtil.getInstace().emojiLists;
        initEmojiView();
        initEmojiViewPager();
        initEmojiPoint();
        initEmojiData();
    }

    /**
     * Resets the published chat target to 0/0 so the app no longer treats this conversation as
     * open.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        myApp.getUiEventBus().unregister(this);
        myApp.setCurrent_Chat_TargetType(0);
        myApp.setCurrent_Chat_TargetID(0);
    }

    /**
     * Binds the widgets and sets their click, touch and text listeners; rl_face is only assigned
     * later in initEmojiView, and the listeners here read it only when the user touches them.
     */
    private void initView() {
        rl_network = (RelativeLayout) findViewById(R.id.id_rl_network);
        rl_network_txt = (TextView) findViewById(R.id.id_rl_network_txt);
        btn_back = (ImageButton) findViewById(R.id.id_action_bar_left_imgbutton);
        btn_back.setOnClickListener(this);
        btn_right = (ImageButton) findViewById(R.id.id_action_bar_right_imgbutton);
        btn_right.setOnClickListener(this);

        title = (TextView) findViewById(R.id.id_action_bar_title);

        listView = (ListView) findViewById(R.id.id_chat_listview);
        listView.setOnTouchListener(this);
        // A text item only reacts to the second of two quick taps; an image item opens
        // ZoomImageActivity with the message content as ImageID, which for sent pictures is the
        // saved file name.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 文字消息双击弹出全文，图片消息打开大图
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ChatMsgEntity entity = (ChatMsgEntity) parent.getAdapter()
                        .getItem(position);
                if (entity.getChat_Msg_Type() == ChatMsgViewAdapter.MSG_TYPE_TEXT) {
                    // Example: taps at 1000 ms and 1500 ms differ by 500 < 800, so the dialog
                    // opens. The timestamp is updated on every tap, so a third tap at 2000 ms
                    // opens it again.
                    if (System.currentTimeMillis() - onDoubleClickTime < 800) {
                        DialogUitls.popDialog2(ChatActivity.this, entity.getContent());
                    }
                    onDoubleClickTime = System.currentTimeMillis();
                } else if (entity.getChat_Msg_Type() == ChatMsgViewAdapter.MSG_TYPE_IMAGE) {
                    Intent bigPicIntent = new Intent(ChatActivity.this,
                            ZoomImageActivity.class);
                    bigPicIntent.setAction("CHATIMG");
                    bigPicIntent.putExtra("ImageID", entity.getContent());
                    bigPicIntent.putExtra("targetType", entity.getTarget_Type());
                    bigPicIntent.putExtra("targetID", entity.getTarget_ID());
                    // The result comes back as RESULT_ZOOMIMAGEVIEW, where onActivityResult
                    // refreshes the list.
                    startActivityForResult(bigPicIntent, RESULT_ZOOMIMAGEVIEW);
                }
            }
        });
        // Text items offer copy and delete, image items only delete; the dialog and its actions
        // live in the adapter.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                ChatMsgEntity entity = (ChatMsgEntity) parent.getAdapter()
                        .getItem(position);
                if (entity.getChat_Msg_Type() == ChatMsgViewAdapter.MSG_TYPE_TEXT) {//Text
                    mAdapter.showAlertDialog(new String[]{"复制", "删除"}, entity);
                } else if (entity.getChat_Msg_Type() == ChatMsgViewAdapter.MSG_TYPE_IMAGE) {//Image
                    mAdapter.showAlertDialog(new String[]{"删除"}, entity);
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });


        // A pull calls onRefresh, which loads an older page of history.
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.id_chat_swiperefreshlayout);
        refreshLayout.setOnRefreshListener(this);

        //底部工具控件
        view = findViewById(R.id.id_include_chat_bottom_toolbar);
        btn_voice_or_text = (ImageView) view.findViewById(R.id.btn_voice_or_text);
        btn_face = (ImageView) view.findViewById(R.id.btn_face);
        btn_multimedia = (ImageView) view.findViewById(R.id.btn_multimedia);
        et_chat = (ChatEditText) view.findViewById(R.id.et_chat);
        btn_voice = (Button) view.findViewById(R.id.btn_voice);
        btn_send = (Button) view.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);
        rl_input = (RelativeLayout) view.findViewById(R.id.rl_input);
        rl_multi_and_send = (RelativeLayout) view
                .findViewById(R.id.rl_multi_and_send);

        //语音或键盘切换
        btn_voice_or_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 如果显示语音图标，则切换到键盘样式，反之切换到语音样式，并隐藏文字编辑按钮
                if (btn_voice.getVisibility() == View.GONE) {
                    rl_input.setVisibility(View.GONE);
                    btn_voice.setVisibility(View.VISIBLE);
                } else {
                    rl_input.setVisibility(View.VISIBLE);
                    btn_voice.setVisibility(View.GONE);
                }
            }
        });

        //聊天输入框变化监听
        et_chat.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The send button is visible only while the box holds text, with the multimedia
                // button in its place otherwise; the visibility checks skip redundant updates on
                // every keystroke. Whitespace-only text also shows the send button.
                if (TextUtils.isEmpty(s)) {
                    if (btn_send.getVisibility() == View.VISIBLE) {
                        btn_send.setVisibility(View.GONE);
                        btn_multimedia.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (btn_send.getVisibility() == View.GONE) {
                        btn_send.setVisibility(View.VISIBLE);
                        btn_multimedia.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Returning false leaves the touch to the edit text, so it still takes focus and opens the
        // keyboard.
        et_chat.setOnTouchListener(new View.OnTouchListener() { // 如果输入框被点击，隐藏工具栏和表情框
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    LogUtil.e("ChatActivity", "et_chat onTouch");
                    frameLayout_Tools.setVisibility(View.GONE);
                    rl_face.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // Hides the tools panel, toggles the emoji panel and closes the keyboard, so the two
        // panels are never shown together by this button.
        btn_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameLayout_Tools.setVisibility(View.GONE);
                if (rl_face.getVisibility() == View.GONE) {
                    rl_face.setVisibility(View.VISIBLE);
                } else {
                    rl_face.setVisibility(View.GONE);
                }
                CloseInput();
            }
        });

        // Opens the image picker with a camera option; only the first returned path is used in
        // onActivityResult.
        btn_multimedia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rl_face.setVisibility(View.GONE);

                // 启动MultiImageSelectorActivity
                Intent intent = new Intent(ChatActivity.this,
                        MultiImageSelectorActivity.class);
                // 是否显示拍摄图片
                intent.putExtra("show_camera", true);
                // 选择模式
                intent.putExtra("select_count_mode", 0);
                // 启动
                startActivityForResult(intent, REQUST_PHOTO);
                CloseInput();
            }
        });


        frameLayout_Tools = (FrameLayout) view.findViewById(R.id.id_chat_framelayout_btntools);
    }

    /**
     * Reads the target from the intent, loads the first history page with offset 0, resolves the
     * target's display name and builds the message list.
     */
    private void initData() {
        Intent intent = getIntent();

        // Set from the Title extra first, then overwritten below by targetName; for a targetType
        // other than 0 or 1 that name stays "".
        title.setText(intent.getStringExtra("Title"));
        targetID = intent.getIntExtra("TargetID", 0);
        targetType = intent.getIntExtra("TargetType", 0);

        own_UserID = myApp.getMySharedPreference().getUserID();
        // The last argument is the number of rows already shown; loadHistoryMsg passes
        // listView.getCount() for later pages.
        historyEntities = db.getChat_HistoryList(own_UserID, targetID, targetType, 0);

        if (targetType == 0) {
            targetName = db.getFamilyUserNameAndStudName(own_UserID, targetID);
        } else if (targetType == 1) {
            targetName = db.getTeacherName(own_UserID, targetID);
        }
        // 设置标题
        title.setText(targetName);

        // With no stored history, msgDataArray and mAdapter stay null until a message is sent or
        // received.
        if (historyEntities.size() > 0) {
            msgDataArray = new ArrayList<ChatMsgEntity>();

            for (int i = 0; i < historyEntities.size(); i++) {
                String tempName;
                // 判断该消息是自己发出去的还是接收到的
                if (historyEntities.get(i).getInOut() == 0) {
                    tempName = db.getUserName(own_UserID);
                } else {
                    tempName = targetName;
                }
                //根据聊天记录存储实体设置消息列表实体
                ChatMsgEntity msgEntity = setMsgEntity(historyEntities.get(i).getID(),
                        historyEntities.get(i).getMSG_Type(), historyEntities.get(i).getInOut(),
                        historyEntities.get(i).getSDate(), historyEntities.get(i).getTargetType(),
                        historyEntities.get(i).getTarget_User_ID(), tempName, historyEntities.get(i).getMSG(), 0, 0);

                msgDataArray.add(msgEntity);
            }
            mAdapter = new ChatMsgViewAdapter(ChatActivity.this, msgDataArray);
            listView.setAdapter(mAdapter);
            // Selecting the position equal to the count scrolls to the last, newest row.
            listView.setSelection(mAdapter.getCount());
        }

    }

    /**
     * Runs on every return to the screen, including after the picker or the zoom view, so the
     * new-message flag and notifications are cleared again each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        own_UserID = myApp.getMySharedPreference().getUserID();
        myApp.setCurrent_Chat_TargetID(targetID);
        myApp.setCurrent_Chat_TargetType(targetType);

        // 用户已经进入聊天窗口，清除该联系人的新消息标记
        cleraHaveNew();
        Notifier.clear();
    }

    /**
     * Clears the new-message flag in the database for this owner, target and target type.
     */
    private void cleraHaveNew() {
        db.clear_HaveNew(own_UserID, targetID, targetType);
    }

    /**
     * The right action-bar button opens TeacherDetail_Activity with the contact looked up from the
     * teacher table, whatever targetType is.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_action_bar_left_imgbutton:
                finish();
                break;
            case R.id.id_action_bar_right_imgbutton:
                Intent intent = new Intent(mContext, TeacherDetail_Activity.class);
                intent.putExtra("Entity", db.getContacts_Teacher(own_UserID, targetID));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            case R.id.btn_send:
                sendChatText();
                break;
        }
    }

    /**
     * For REQUST_PHOTO, degree is read from the first chosen path before sendPicChat, which
     * depends on that field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUST_PHOTO:
                if (resultCode == RESULT_OK) {
                    // 获取返回路径
                    List<String> path = data
                            .getStringArrayListExtra("select_result");
                    degree = ToolUtils.readPictureDegree(path.get(0).trim());
                    sendPicChat(Uri.fromFile(new File(path.get(0).trim())));
                }
                break;
            case RESULT_ZOOMIMAGEVIEW:
                // The list is only redrawn when the zoom view returned an intent.
                if (data != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    // 处理下拉刷新结果和图片上传回调
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    refreshLayout.setRefreshing(false);
                    break;
                case REFRESH_NOTDATA_COMPLETE:
                    DialogUitls.showToast(ChatActivity.this, "没有更早的聊天纪录了.");
                    refreshLayout.setRefreshing(false);
                    // Disabling the layout stops further pulls, since no older records remain.
                    refreshLayout.setEnabled(false);
                    break;
                // 512 is the what code that sendPicChat passes to postFile; the upload result is
                // only logged from the Result bundle entry.
                case 512:
                    LogUtil.e("ChatActivity", "SendPicMsg:" + msg.getData().getString("Result"));
                    break;
            }
        }
    };

    /**
     * Decodes the chosen picture, scales it to screen size, saves a full file named name_big.jpg
     * and a cropped file named name.jpg, uploads the full file and records the message. Any
     * exception is printed, and the message is then neither added nor stored.
     */
    private void sendPicChat(Uri uri) {
        try {
            String fileName = ToolUtils.getUUID();
            // Example: own_UserID 5, targetType 1, targetID 23 gives SD-card path /5/ChatImg/123,
            // because the two ints are concatenated as text.
            String filePath = myApp.getMySharedPreference().getAppSDCardPath()
                    + "/" + own_UserID + "/ChatImg/" + targetType + targetID;

            // 构造一个原始图
            File sourceFile = new File(ToolUtils.getRealPath(uri,
                    getApplicationContext()));

            FileInputStream fis = new FileInputStream(sourceFile);
            Bitmap sourse_photo;
            // available() gives the stream's remaining byte estimate; files above this threshold
            // are decoded at reduced size to limit memory.
            if (fis.available() > 1687552) {
                // 构造一个位图工厂
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // 设置true,让解析器不为图片分配内存，只获取宽，高等参数
                opts.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this pass fills opts with the image bounds and
                // returns no pixels.
                BitmapFactory.decodeFile(
                        ToolUtils.getRealPath(uri, getApplicationContext()),
                        opts);
                // A sample size of 2 halves each side, so a 4000x3000 photo decodes as 2000x1500,
                // a quarter of the pixels.
                opts.inSampleSize = 2;
                // 设置false,为图片分配内存
                opts.inJustDecodeBounds = false;
                sourse_photo = BitmapFactory.decodeFile(
                        ToolUtils.getRealPath(uri, getApplicationContext()),
                        opts);
            } else {
                sourse_photo = BitmapFactory.decodeFile(ToolUtils.getRealPath(
                        uri, getApplicationContext()));
            }
            // The stream serves only the size check and is closed once decoding is done.
            fis.close();

            int width = sourse_photo.getWidth();
            int height = sourse_photo.getHeight();
            int smallBitmap_width;
            int smallBitmap_height;
            // The longer side is scaled to the screen height and the other side keeps the aspect
            // ratio; square images use the screen width for both sides. Example: 2000x1500 with a
            // 1920 px screen height gives width 1920 and height floor(1500 * 0.96) = 1440.
            if (width > height) {
                smallBitmap_width = ToolUtils.getScreenHeight(myApp
                        .getApplicationContext());
                smallBitmap_height = (int) Math.floor(height
                        * ((float) smallBitmap_width / width));
            } else if (width < height) {
                smallBitmap_height = ToolUtils.getScreenHeight(myApp
                        .getApplicationContext());
                smallBitmap_width = (int) Math.floor(width
                        * ((float) smallBitmap_height / height));
            } else {
                smallBitmap_width = ToolUtils.getScreenWidth(myApp
                        .getApplicationContext());
                smallBitmap_height = ToolUtils.getScreenWidth(myApp
                        .getApplicationContext());
            }
            float ratio = (float) smallBitmap_width / smallBitmap_height;
            // 将原始图缩放，随后保存到sdcard下
            Bitmap smallBitmap = ToolUtils.zoomBitmap(sourse_photo,
                    smallBitmap_width, smallBitmap_height);
            // The source bitmap is released once the scaled copy exists, to free its memory before
            // saving.
            sourse_photo.recycle();

            // Only a 90-degree reading rotates the saved files; any other value saves the scaled
            // bitmap as it is.
            if (degree == 90) {
                ToolUtils.SaveImageToJPEG(
                        ToolUtils.rotaingImageView(degree, smallBitmap),
                        filePath, fileName + "_big.jpg", 60);
                ToolUtils
                        .SaveImageToJPEG(
                                ToolUtils
                                        .cropChatImageToBitmap(
                                                myApp.getApplicationContext(),
                                                ToolUtils.rotaingImageView(degree, smallBitmap)),
                                filePath, fileName + ".jpg", 60);
            } else {
                ToolUtils.SaveImageToJPEG(smallBitmap, filePath, fileName
                        + "_big.jpg", 60);
                ToolUtils
                        .SaveImageToJPEG(
                                ToolUtils.cropChatImageToBitmap(
                                        myApp.getApplicationContext(), smallBitmap),
                                filePath, fileName + ".jpg", 60);
            }
            // Released only after both files have been written from it.
            smallBitmap.recycle();

            // 根据图片，生成消息实体
            ChatMsgEntity msgEntity = setMsgEntity(0, 1, 0, DateUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"),
                    targetType, targetID, db.getUserName(own_UserID), fileName, 0, 0);

            if (msgDataArray == null) {
                msgDataArray = new ArrayList<ChatMsgEntity>();
            }
            msgDataArray.add(msgEntity);
            if (mAdapter == null) {
                mAdapter = new ChatMsgViewAdapter(ChatActivity.this,
                        msgDataArray);
                listView.setAdapter(mAdapter);
            }

            // The upload URL carries the session key plus the target type and user id as query
            // parameters; the full-size file is posted under the chat_image field, and the result
            // comes back to mHandler as what 512.
            String url = MyHttpHandler.getPutImageUrl(2,
                    myApp.getMySharedPreference().getSessionKey());
            url += "&TargetType=" + targetType + "&Target_UserID=" + targetID;
            File tmpFile = new File(filePath, fileName + "_big.jpg");
            myHttpHandler.postFile(url, tmpFile, "chat_image", mHandler, 512);

            // The local history row is written right after the upload call; a later upload failure
            // is only logged in mHandler.
            setChatHistoryEntity(msgEntity);
            mAdapter.notifyDataSetChanged();
            et_chat.setText("");
            listView.setSelection(listView.getCount() - 1);
            cleraHaveNew();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a text message from the trimmed input, sends it, stores it and clears the box.
     * Whitespace-only input makes the send button visible, so an empty trimmed message can reach
     * this point.
     */
    private void sendChatText() {
        // 根据输入框输入的信息字符创建一条聊天对象
        ChatMsgEntity msgEntity = setMsgEntity(0, 0, 0, DateUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"),
                targetType, targetID, db.getUserName(own_UserID), et_chat.getText()
                        .toString().trim(), 0, 0);

        if (msgDataArray == null) {
            msgDataArray = new ArrayList<ChatMsgEntity>();
        }
        msgDataArray.add(msgEntity);
        if (mAdapter == null) {
            mAdapter = new ChatMsgViewAdapter(ChatActivity.this, msgDataArray);
            listView.setAdapter(mAdapter);
        }
        // 将该条消息发送到服务器
        myServerHandler.send_IM_Submit(targetType, targetID,
                et_chat.getText().toString().trim());

        setChatHistoryEntity(msgEntity);
        mAdapter.notifyDataSetChanged();
        et_chat.setText("");
        // Scrolls to the new last row; cleraHaveNew then resets the flag that storing the message
        // may have touched.
        listView.setSelection(listView.getCount() - 1);
        cleraHaveNew();
    }

    /**
     * Every call in this class passes 0 for seqID and sendType; rowID is the database ID for
     * loaded history and 0 for new messages.
     */
    private ChatMsgEntity setMsgEntity(int rowID, int msg_Type, int inOrOut,
                                       String sDate, int target_Type, int targer_ID, String name, String msg, int seqID, int sendType) {
        ChatMsgEntity msgEntity = new ChatMsgEntity();
        msgEntity.setRowID(rowID);
        msgEntity.setChat_Msg_Type(msg_Type);// 设置消息类型
        msgEntity.setChat_Msg_InOrOut(inOrOut);// 设置消息是发送出的还是接收到的
        msgEntity.setsDate(sDate);// 设置消息发出的时间
        msgEntity.setTarget_Type(target_Type);
        msgEntity.setTarget_ID(targer_ID);
        msgEntity.setName(name);
        msgEntity.setContent(msg);
        msgEntity.setSeqID(seqID);
        msgEntity.setSendType(sendType);
        return msgEntity;
    }


    /**
     * 发送消息后，执行此方法，向数据库存储添加数据
     */
    private void setChatHistoryEntity(ChatMsgEntity msgEntity) {
        // 根据发出的聊天消息实体，生成Chat聊天记录数据库实体
        Chat_HistoryEntity historyEntity = new Chat_HistoryEntity();// 设置实体数据，存入历史聊天表中
        historyEntity.setOwn_User_ID(own_UserID);
        historyEntity.setTargetType(msgEntity.getTarget_Type());
        historyEntity.setTarget_User_ID(msgEntity.getTarget_ID());
        historyEntity.setInOut(msgEntity.getChat_Msg_InOrOut());
        historyEntity.setMSG_Type(msgEntity.getChat_Msg_Type());
        historyEntity.setMSG(msgEntity.getContent().trim());
        historyEntity.setSDate(msgEntity.getsDate());
        historyEntity.setTarget_UserName(msgEntity.getName().trim());
        // Locally sent messages carry message id 0.
        historyEntity.setMsg_ID(0L);
        // The formatted send time is parsed back with the same pattern to get epoch milliseconds,
        // which are stored for both the history row and the list row.
        historyEntity.setsDate2(DateUtils.getStringToDate(msgEntity.getsDate(),
                "yyyy-MM-dd HH:mm:ss").getTime());

        db.addChat_History(historyEntity);

        // 根据发出的聊天消息实体，生成Chat聊天列表数据库实体
        Chat_ListEntity chat_listEntity = new Chat_ListEntity();
        // Marked read, since the message was sent or shown while the chat is open.
        chat_listEntity.setHaveNew(0);// 聊天列表中，该条目设置为已读状态
        chat_listEntity.setOwn_User_ID(own_UserID);
        chat_listEntity.setTarget_UserName(targetName);
        chat_listEntity.setTargetType(targetType);
        chat_listEntity.setTarget_User_ID(targetID);
        chat_listEntity.setLastDateTime(msgEntity.getsDate());
        chat_listEntity.setsDate2(historyEntity.getsDate2());

        // Text previews show the message itself and images or audio show a placeholder; any other
        // type leaves the preview unset.
        if (msgEntity.getChat_Msg_Type() == ChatMsgViewAdapter.MSG_TYPE_TEXT) {
            chat_listEntity.setPreviewMSG(msgEntity.getContent().trim());
        } else if (msgEntity.getChat_Msg_Type() == ChatMsgViewAdapter.MSG_TYPE_IMAGE) {
            chat_listEntity.setPreviewMSG("[图片]");
        } else if (msgEntity.getChat_Msg_Type() == ChatMsgViewAdapter.MSG_TYPE_AUDIO) {
            chat_listEntity.setPreviewMSG("[语音]");
        }

        // Upsert: an existing list row for this owner and target is updated, otherwise a new one
        // is added.
        if (db.CheckChat_List(own_UserID, targetID, targetType) > 0) {
            db.updateChat_List(chat_listEntity);
        } else {
            db.addChat_List(chat_listEntity);
        }
    }

    /**
     * Any touch on the list closes the keyboard and both panels; returning false keeps scrolling
     * and item clicks working.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getCurrentFocus() != null)// 隐藏输入法
        {
            CloseInput();

        }
        if (frameLayout_Tools.getVisibility() == View.VISIBLE) {
            frameLayout_Tools.setVisibility(View.GONE);
        }
        if (rl_face.getVisibility() == View.VISIBLE) {
            rl_face.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * 隐藏手机的键盘
     */
    public void CloseInput() {
        InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputmanger.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 处理EventBus事件，在主线程调用。
     *
     * @param event MyServerEvent
     */
    public void onEventMainThread(MyServerEvent event) {
        if (event instanceof ServerEvent) {// 服务器事件
            ServerEvent serverEvent = (ServerEvent) event;
            LogUtil.d("ChatAcitivity", "onEventMainThread:" + serverEvent.getWhat());
            switch (serverEvent.getWhat()) {
                case ServerEvent.SERVER_CHAT:
                    final Chat_HistoryEntity historyEntity = (Chat_HistoryEntity) serverEvent
                            .getObj();

                    // Example: with targetType 1 and targetID 23 open, a message for type 1 id 24
                    // is ignored here.
                    if (targetType == historyEntity.getTargetType()
                            && targetID == historyEntity.getTarget_User_ID()) {

                        // Incoming rows use the sender name carried by the event instead of a
                        // database lookup.
                        ChatMsgEntity msgEntity = setMsgEntity(0, historyEntity.getMSG_Type(),
                                historyEntity.getInOut(), historyEntity.getSDate(), historyEntity.getTargetType(),
                                historyEntity.getTarget_User_ID(), historyEntity.getTarget_UserName(), historyEntity.getMSG(), 0, 0);

                        if (msgDataArray == null) {
                            msgDataArray = new ArrayList<ChatMsgEntity>();
                        }
                        msgDataArray.add(msgEntity);
                        if (mAdapter == null) {
                            mAdapter = new ChatMsgViewAdapter(ChatActivity.this, msgDataArray);
                            listView.setAdapter(mAdapter);
                        }
                        mAdapter.notifyDataSetChanged();
                        // 将聊天列表置为底部
                        listView.setSelection(listView.getCount() - 1);
                        // 用户正在聊天窗口时，清除该联系人的新消息标记
                        if (ActivityManagerUtils.isChatActivity(this)) {
                            cleraHaveNew();
                        }
                    }
                    break;
            }
        } else if (event instanceof NetworkEvent) {
            LogUtil.e("NetworkEvent", "" + event.getWhat());
            // Code 0 shows the unavailable banner, 1 the connecting banner, 2 hides it; any other
            // code leaves the banner as it is.
            if (event.getWhat() == 0) {
                rl_network.setVisibility(View.VISIBLE);
                rl_network_txt.setText("网络不可用...");
            } else if (event.getWhat() == 1) {
                rl_network.setVisibility(View.VISIBLE);
                rl_network_txt.setText("正在连接中...");
            } else if (event.getWhat() == 2) {
                rl_network.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 查询历史信息
     */
    private void loadHistoryMsg() {
        // The pixel offset of the first visible row is captured before the list changes, so it can
        // be restored afterwards.
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        // Example: 45 stored rows and 20 rows shown leave 25, so a page is read at offset 20; 20
        // stored and 20 shown leaves 0, so the no-data message is posted.
        int totalCount = db.getChat_History_Count(own_UserID, targetID, targetType) - listView.getCount();
        if (totalCount <= 0) {//查询结果等于已存在Item，给用户没有更早的数据
            mHandler.sendEmptyMessage(REFRESH_NOTDATA_COMPLETE);
        } else {
            historyEntities = db.getChat_HistoryList(own_UserID, targetID, targetType, listView.getCount());
            // Reversing and then inserting each row at index 0 keeps the page in the order the
            // database returned it: [a,b,c] becomes [c,b,a], and the inserts give a,b,c at the
            // top.
            Collections.reverse(historyEntities);
            if (historyEntities == null) {
                historyEntities = new ArrayList<>();
            }

            if (msgDataArray == null) {
                msgDataArray = new ArrayList<>();
            }
            for (int i = 0; i < historyEntities.size(); i++) {
                String tempName;
                // 判断该消息是自己发出去的还是接收到的
                if (historyEntities.get(i).getInOut() == 0) {
                    tempName = db.getUserName(own_UserID);
                } else {
                    tempName = targetName;
                }
                //根据聊天记录存储实体设置消息列表实体
                ChatMsgEntity msgEntity = setMsgEntity(historyEntities.get(i).getID(),
                        historyEntities.get(i).getMSG_Type(), historyEntities.get(i).getInOut(),
                        historyEntities.get(i).getSDate(), historyEntities.get(i).getTargetType(),
                        historyEntities.get(i).getTarget_User_ID(), tempName, historyEntities.get(i).getMSG(), 0, 0);

                msgDataArray.add(0, msgEntity);
            }
            if (mAdapter == null) {
                mAdapter = new ChatMsgViewAdapter(ChatActivity.this, msgDataArray);
                listView.setAdapter(mAdapter);
            }
            // Queued on mHandler, so the spinner stops after this method returns.
            mHandler.sendEmptyMessage(REFRESH_COMPLETE);
            mAdapter.notifyDataSetChanged();
            // Keeps the row the user was looking at in place. After prepending, that row sits at
            // the index just below the new batch. With a full page of 20 that is index 20. A
            // shorter batch of n uses n.
            int position = Constants.CHAT_HISTORY_LIMIT;

            if (Constants.CHAT_HISTORY_LIMIT > historyEntities.size()) {
                position = historyEntities.size();
            }

            // top restores the pixel offset captured at the start, so the previously first row
            // does not jump.
            listView.setSelectionFromTop(position, top);
        }
    }

    /**
     * 下拉刷新，加载更早的聊天记录
     */

    @Override
    public void onRefresh() {
        loadHistoryMsg();
    }



    /**
     * 初始化表情控件
     */
    void initEmojiView() {
        vp_face = (ViewPager) view.findViewById(R.id.vp_contains);
        layout_point = (LinearLayout) view.findViewById(R.id.iv_image);
        rl_face = (RelativeLayout) view.findViewById(R.id.id_chat_facechoose);
    }

    /**
     * 隐藏表情选择框
     */
    public boolean hideFaceView() {
        // 隐藏表情选择框
        if (rl_face.getVisibility() == View.VISIBLE) {
            rl_face.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * 初始化显示表情的viewpager
     */
    private void initEmojiViewPager() {
        views = new ArrayList<View>();
        // 左侧添加空页
        View nullView1 = new View(getApplicationContext());
        // 设置透明背景
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        views.add(nullView1);

        // 中间添加表情页
        faceAdapters = new ArrayList<FaceAdapter>();
        for (int i = 0; i < emojis.size(); i++) {
            GridView view = new GridView(getApplicationContext());
            FaceAdapter adapter = new FaceAdapter(getApplicationContext(),
                    emojis.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
            // Every grid shares this activity as listener, and onItemClick uses current rather
            // than the parent view to find the adapter.
            view.setOnItemClickListener(this);
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            views.add(view);
        }

        // 右侧添加空页面
        View nullView2 = new View(getApplicationContext());
        // 设置透明背景
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        views.add(nullView2);
    }

    /**
     * 初始化表情的标题小圆点
     */
    private void initEmojiPoint() {
        pointViews = new ArrayList<ImageView>();
        ImageView imageView;
        for (int i = 0; i < views.size(); i++) {
            imageView = new ImageView(getApplicationContext());
            imageView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            layout_point.addView(imageView, layoutParams);
            if (i == 0 || i == views.size() - 1) {//除去左右两个空页面的小圆点
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {//初始化第一个小点为被选中状态
                imageView.setBackgroundResource(R.drawable.d2);
            }
            pointViews.add(imageView);

        }
    }

    /**
     * 给viewpager设置数据，添加事件，切换页卡，下放小圆点做页卡更改变化
     */
    private void initEmojiData() {
        vp_face.setAdapter(new ViewPagerAdapter(views));
        vp_face.setCurrentItem(1);// 第一次进来初始化显示第1页（0是空页）
        current = 0;
        vp_face.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Maps the pager position to the faceAdapters index: page 1 gives 0.
                current = position - 1;
                // 描绘分页点
                draw_Point(position);
                // 页卡切换
                if (position == pointViews.size() - 1 || position == 0) {
                    if (position == 0) {// 切换到左侧空页
                        vp_face.setCurrentItem(position + 1);  //将空页定为只读页，每次切换到空页都跳到第1页（1-0转换）
                        pointViews.get(1).setBackgroundResource(R.drawable.d2);
                    } else {
                        vp_face.setCurrentItem(position - 1);//将空页定为只读页，每次切换到右侧空页都跳到最后一页表情
                        pointViews.get(position - 1).setBackgroundResource(R.drawable.d2);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * 绘制表情的标题小圆点
     *
     * @param index 当前选中的页
     */
    public void draw_Point(int index) {
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    /**
     * 表情GridView的点击监听
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current).getItem(
                position);
        if (emoji.getId() == R.drawable.face_del_icon) {//删除按钮操作
            // Example: in hi[smile] with the cursor at 9, the character before it is ], the last [
            // before it is at 2, and delete(2, 9) leaves hi.
            int selection = et_chat.getSelectionStart();
            String text = et_chat.getText().toString();
            // A cursor at 0, or no selection (-1), deletes nothing.
            if (selection > 0) {
                String text2 = text.substring(selection - 1, selection);
                int start = text.lastIndexOf("[", selection - 1);
                // If the character before the cursor is a closing bracket, the whole bracketed
                // emoji token is deleted back to the last opening bracket before it; with none,
                // only that character is.
                if ("]".equals(text2) && start >= 0) {
                    int end = selection;
                    et_chat.getText().delete(start, end);
                    return;
                }
                et_chat.getText().delete(selection - 1, selection);
            }
        }
        // Runs for every clicked entry that was not handled by the token deletion above, so any
        // emoji with a non-empty character is inserted.
        if (!TextUtils.isEmpty(emoji.getCharacter())) {
            if (mListener != null)
                mListener.onCorpusSelected(emoji);
            SpannableString spannableString = FaceConversionUtil.getInstace()
                    .addFace(getApplicationContext(),
                            emoji.getId(), emoji.getCharacter());
            // append adds the span at the end of the text, not at the cursor.
            et_chat.append(spannableString);

        }
    }
}
