/*
 * Backs a chat list. Each ChatMsgEntity in the list is mapped by direction (in or out) and by kind
 * (text, image or audio) to one of six row layouts. getView inflates or reuses a row, keeps its
 * widgets in a holder stored as the view's tag, then passes the row to buildTextView or
 * buildImageView. Both builders load the avatar through Picasso, set the send time, and call
 * setDateTimeVisibility, which compares each message's time with the message before it. Image
 * messages are read from files under imagePath, found by target type, target ID and message
 * content. showAlertDialog deletes a message from the database, from its image file and from the
 * list, then redraws.
 */
package com.branolor.woxiao.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.emoji.FaceConversionUtil;
import com.branolor.woxiao.entity.ChatMsgEntity;
import com.branolor.woxiao.ui.WebAppActivity;
import com.branolor.woxiao.util.DateUtils;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.TimeUtils;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.view.ChatImageView;
import com.branolor.woxiao.view.LinkTextView;
import com.branolor.woxiao.view.NoUnderlineSpan;
import com.branolor.woxiao.view.RoundImageView;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 聊天列表适配器
 * 
 */
public class ChatMsgViewAdapter extends BaseAdapter {

    /**
     * Compared with getChat_Msg_InOrOut(); 0 marks a message this user sent, drawn with the
     * right-hand layouts, and 1 a received one, drawn with the left-hand layouts.
     */
    public static final int MSG_ITEMS_OUT = 0;
    public static final int MSG_ITEMS_IN = 1;
    /**
     * Compared with getChat_Msg_Type(); these are the entity's message kinds, separate from the
     * layout ids below even where the numbers coincide.
     */
    public static final int MSG_TYPE_TEXT = 0;
    public static final int MSG_TYPE_IMAGE = 1;
    public static final int MSG_TYPE_AUDIO = 2;
    /**
     * Layout type ids returned by getItemViewType run 0..5, as BaseAdapter expects ids from 0 to
     * getViewTypeCount()-1.
     */
    private static final int MSG_TYPE_IN_TEXT = 0;
    private static final int MSG_TYPE_IN_IMAGE = 1;
    private static final int MSG_TYPE_IN_AUDIO = 2;
    private static final int MSG_TYPE_OUT_TEXT = 3;
    private static final int MSG_TYPE_OUT_IMAGE = 4;
    private static final int MSG_TYPE_OUT_AUDIO = 5;
    private static final int SEND_TYPE_COMPLETE = 0;
    private static final int SEND_TYPE_FAILURE = 1;
    private static final int SEND_TYPE_WAIT = 2;
    private long onDoubleClickTime = 0;
    private LayoutInflater inflater;
    private Context mContext;
    private List<ChatMsgEntity> data;
    private MyApp myApp;
    /**
     * Root of the chat image store; each conversation's images sit in a subfolder named by the
     * target type followed directly by the target ID.
     */
    private String imagePath;

    public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> lists) {
        mContext = context;
        // The list is held by reference, so removals in showAlertDialog also change the caller's
        // list.
        data = lists;
        inflater = LayoutInflater.from(mContext);
        myApp = MyApp.getInstance();
        // Built once from the stored SD-card path and user ID, for example root "/sd/app" and user
        // "7" give "/sd/app/7/ChatImg/"; the adapter keeps this value for its whole life.
        imagePath = myApp.getMySharedPreference().getAppSDCardPath() + "/" + myApp.getMySharedPreference().getUserID() + "/ChatImg/";
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 判断具体的类型，是文字、图片还是语音
     */
    public int getItemViewType(int position) {
        // Each known direction and kind pair gets its own layout id; any other pair, such as an
        // unknown kind, falls back to the incoming text layout, so getView always lands in one of
        // its six cases.
        int type;
        ChatMsgEntity entity = data.get(position);
        if (entity.getChat_Msg_InOrOut() == MSG_ITEMS_IN && entity.getChat_Msg_Type() == MSG_TYPE_TEXT) {
            type = MSG_TYPE_IN_TEXT;
        } else if (entity.getChat_Msg_InOrOut() == MSG_ITEMS_IN && entity.getChat_Msg_Type() == MSG_TYPE_IMAGE) {
            type = MSG_TYPE_IN_IMAGE;
        } else if (entity.getChat_Msg_InOrOut() == MSG_ITEMS_IN && entity.getChat_Msg_Type() == MSG_TYPE_AUDIO) {
            type = MSG_TYPE_IN_AUDIO;
        } else if (entity.getChat_Msg_InOrOut() == MSG_ITEMS_OUT && entity.getChat_Msg_Type() == MSG_TYPE_TEXT) {
            type = MSG_TYPE_OUT_TEXT;
        } else if (entity.getChat_Msg_InOrOut() == MSG_ITEMS_OUT && entity.getChat_Msg_Type() == MSG_TYPE_IMAGE) {
            type = MSG_TYPE_OUT_IMAGE;
        } else if (entity.getChat_Msg_InOrOut() == MSG_ITEMS_OUT && entity.getChat_Msg_Type() == MSG_TYPE_AUDIO) {
            type = MSG_TYPE_OUT_AUDIO;
        } else {
            type = MSG_TYPE_IN_TEXT;
        }
        return type;
    }

    /**
     * 返回所有的布局数
     */
    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct ids getItemViewType returns (0 to 5), because ListView
        // keeps one recycle pool per id and only hands back views from the matching pool.
        return 6;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMsgEntity msgEntity = data.get(position);
        int type = getItemViewType(position);
        TextViewHolder txtholder = null;
        ImageViewHolder imgholder = null;

        // A new row inflates the layout for its type and stores a holder in its tag; audio rows
        // get neither a holder nor a tag.
        if (convertView == null) {
            switch (type) {
                case MSG_TYPE_IN_TEXT:// 左边的聊天内容
                    txtholder = new TextViewHolder();
                    convertView = inflater.inflate(R.layout.item_chat_msg_left, null);
                    txtholder.icon = (RoundImageView) convertView.findViewById(R.id.id_chat_item_msg_left_icon);
                    txtholder.msg = (LinkTextView) convertView.findViewById(R.id.id_chat_item_msg_left_tv_content);
                    txtholder.sdate = (TextView) convertView.findViewById(R.id.id_chat_item_msg_left_tv_sdate);
                    txtholder.probar = (ProgressBar) convertView.findViewById(R.id.id_chat_item_msg_left_probar);
                    convertView.setTag(txtholder);
                    break;
                case MSG_TYPE_IN_IMAGE:// 左边的图片
                    imgholder = new ImageViewHolder();
                    convertView = inflater.inflate(R.layout.item_chat_image_left, null);
                    imgholder.icon = (RoundImageView) convertView.findViewById(R.id.id_chat_item_image_left_icon);
                    imgholder.imgMsg = (ChatImageView) convertView.findViewById(R.id.id_chat_item_image_left_tv_content);
                    imgholder.sdate = (TextView) convertView.findViewById(R.id.id_chat_item_image_left_tv_sdate);
                    imgholder.probar = (ProgressBar) convertView.findViewById(R.id.id_chat_item_image_left_probar);
                    convertView.setTag(imgholder);
                    break;

                // Audio rows show a plain voice bubble; nothing in it is bound.
                case MSG_TYPE_IN_AUDIO:
                    convertView = inflater.inflate(R.layout.item_chat_audio_left, null);
                    break;

                case MSG_TYPE_OUT_TEXT:// 右边的聊天内容
                    txtholder = new TextViewHolder();
                    convertView = inflater.inflate(R.layout.item_chat_msg_right, null);
                    txtholder.icon = (RoundImageView) convertView.findViewById(R.id.id_chat_item_msg_right_icon);
                    txtholder.msg = (LinkTextView) convertView.findViewById(R.id.id_chat_item_msg_right_tv_content);
                    txtholder.sdate = (TextView) convertView.findViewById(R.id.id_chat_item_msg_right_tv_sdate);
                    txtholder.probar = (ProgressBar) convertView.findViewById(R.id.id_chat_item_msg_right_probar);
                    convertView.setTag(txtholder);
                    break;
                case MSG_TYPE_OUT_IMAGE:// 右边的图片
                    imgholder = new ImageViewHolder();
                    convertView = inflater.inflate(R.layout.item_chat_image_right, null);
                    imgholder.icon = (RoundImageView) convertView.findViewById(R.id.id_chat_item_image_right_icon);
                    imgholder.imgMsg = (ChatImageView) convertView.findViewById(R.id.id_chat_item_image_right_tv_content);
                    imgholder.sdate = (TextView) convertView.findViewById(R.id.id_chat_item_image_right_tv_sdate);
                    imgholder.probar = (ProgressBar) convertView.findViewById(R.id.id_chat_item_image_right_probar);
                    convertView.setTag(imgholder);
                    break;
                case MSG_TYPE_OUT_AUDIO:
                    convertView = inflater.inflate(R.layout.item_chat_audio_right, null);
                    break;

            }
        } else {
            // ListView only recycles a view created for the same view type, so the cast matches
            // the holder stored when that view was inflated.
            switch (type) {
                case MSG_TYPE_IN_TEXT:
                    txtholder = (TextViewHolder) convertView.getTag();
                    break;
                case MSG_TYPE_IN_IMAGE:
                    imgholder = (ImageViewHolder) convertView.getTag();
                    break;
                case MSG_TYPE_IN_AUDIO:
                    break;
                case MSG_TYPE_OUT_TEXT:
                    txtholder = (TextViewHolder) convertView.getTag();
                    break;
                case MSG_TYPE_OUT_IMAGE:
                    imgholder = (ImageViewHolder) convertView.getTag();
                    break;
                case MSG_TYPE_OUT_AUDIO:
                    break;
            }
        }
        // Binding runs on every call, for new and recycled rows alike, so everything a row shows
        // must be set here and not only when the row is inflated.
        switch (type) {
            case MSG_TYPE_IN_TEXT:
            case MSG_TYPE_OUT_TEXT:
                buildTextView(txtholder, position, msgEntity);
                break;
            case MSG_TYPE_IN_IMAGE:
            case MSG_TYPE_OUT_IMAGE:
                buildImageView(imgholder, position, msgEntity);
                break;
            case MSG_TYPE_IN_AUDIO:
            case MSG_TYPE_OUT_AUDIO:
                break;
        }
        return convertView;
    }

    /**
     * 消息操作菜单（复制、删除）
     *
     * @param str
     * @param msgEntity
     */
    public void showAlertDialog(final String[] str, final ChatMsgEntity msgEntity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(str, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Items are matched by their trimmed label text, so only the labels 复制 and 删除 act;
                // any other entry does nothing.
                if (str[i].trim().equals("复制")) {
                    //复制聊天内容
                    ToolUtils.copy(msgEntity.getContent().trim(), mContext);
                    DialogUitls.showToast(mContext, "复制成功");
                } else if (str[i].trim().equals("删除")) {
                    // The database row goes first; for image messages the JPEG at the same path
                    // buildImageView reads is removed next, then the list entry.
                    // notifyDataSetChanged redraws, which also recomputes the time headers of the
                    // neighbouring rows.
                    WoXiaoDbHelper.getInstance(mContext).deleteChat_History(msgEntity.getRowID());
                    if (msgEntity.getChat_Msg_Type() == MSG_TYPE_IMAGE) {
                        ToolUtils.deletePhotoAtPathAndName(imagePath + msgEntity.getTarget_Type() + msgEntity.getTarget_ID() + "/", msgEntity.getContent() + ".jpg");
                    }
                    data.remove(msgEntity);
                    notifyDataSetChanged();
                }

            }
        });
        builder.show();
    }

    /**
     * 创建文字
     *
     * @param holder
     * @param position
     */
    private void buildTextView(TextViewHolder holder, final int position, final ChatMsgEntity msgEntity) {

        // Returning true consumes the long press on the message text, so no further long-click
        // handling for this view runs.
        holder.msg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        holder.msg.setLinkClickListener(new LinkTextView.OnLinkClickListener() {
            @Override
            public void onClick(int linktype, String url) {
                // Only link type 0 opens WebAppActivity with the clicked URL; other link types are
                // ignored here.
                if (linktype == 0) {
                    Intent webappIntent = new Intent(mContext, WebAppActivity.class);
                    webappIntent.putExtra("OPEN_URL", url);
                    webappIntent.putExtra("TITLE", "学优");
                    webappIntent.putExtra("ISZOME", true);
                    mContext.startActivity(webappIntent);
                }
            }
        });

        // Incoming rows show the chat partner's avatar file; outgoing rows pass target type 0 with
        // the logged-in user's ID to get the user's own avatar.
        if (msgEntity.getChat_Msg_InOrOut() == MSG_ITEMS_IN) {
            setPicassoICONView(mContext, ToolUtils.getIconToFile(mContext, myApp.getMySharedPreference().getAppIconPath(), msgEntity.getTarget_Type(), msgEntity.getTarget_ID()), holder.icon);
        } else {
            setPicassoICONView(mContext, ToolUtils.getIconToFile(mContext, myApp.getMySharedPreference().getAppIconPath(), 0, myApp.getMySharedPreference().getUserID()), holder.icon);
        }

        // The time text is set even when setDateTimeVisibility hides it next, so a recycled row
        // never keeps an older message's time.
        holder.sdate.setText(TimeUtils.getMessageTime(TimeUtils.getString2Date(msgEntity.getsDate())));
        setDateTimeVisibility(position, msgEntity.getsDate(), holder.sdate);
        holder.probar.setVisibility(View.GONE);
        //聊天内容
        holder.msg.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, msgEntity.getContent()));
        holder.msg.setMovementMethod(LinkTextView.LinkTextViewMovementMethod.getInstance());

        // A single span over the whole text removes link underlines; it applies only when the text
        // set above is Spannable, and other text is left as it is.
        NoUnderlineSpan mNoUnderlineSpan = new NoUnderlineSpan();
        if (holder.msg.getText() instanceof Spannable) {
            Spannable s = (Spannable) holder.msg.getText();
            s.setSpan(mNoUnderlineSpan, 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//去掉链接下划线
        }
    }

    /**
     * 创建图片
     *
     * @param holder
     * @param position
     */
    private void buildImageView(ImageViewHolder holder, final int position, final ChatMsgEntity msgEntity) {

        // The image view is given the row's direction, 0 for incoming and 1 for outgoing,
        // following the same split as the avatar choice.
        if (msgEntity.getChat_Msg_InOrOut() == MSG_ITEMS_IN) {
            holder.imgMsg.setImageView_Type(0);
            setPicassoICONView(mContext, ToolUtils.getIconToFile(mContext, myApp.getMySharedPreference().getAppIconPath(), msgEntity.getTarget_Type(), msgEntity.getTarget_ID()), holder.icon);
        } else {
            setPicassoICONView(mContext, ToolUtils.getIconToFile(mContext, myApp.getMySharedPreference().getAppIconPath(), 0, myApp.getMySharedPreference().getUserID()), holder.icon);
            holder.imgMsg.setImageView_Type(1);
        }
        holder.sdate.setText(TimeUtils.getMessageTime(TimeUtils.getString2Date(msgEntity.getsDate())));
        setDateTimeVisibility(position, msgEntity.getsDate(), holder.sdate);
        holder.probar.setVisibility(View.GONE);
        // The file is decoded on every bind; for example target type 1, target ID 23 and content
        // "abc" read imagePath + "123/abc.jpg". If the file cannot be decoded, decodeFile returns
        // null and that null is passed to the view.
        Bitmap bm = BitmapFactory.decodeFile(imagePath + msgEntity.getTarget_Type() + msgEntity.getTarget_ID() + "/" + msgEntity.getContent() + ".jpg");
        holder.imgMsg.setImageBitmap(bm);
    }

    /**
     * 文字消息的viewholder
     *
     */
    class TextViewHolder {
        //头像
        RoundImageView icon;
        LinkTextView msg;
        //发送日期
        TextView sdate;
        ProgressBar probar;
    }

    /**
     * 图片消息的viewholder
     *
     */
    class ImageViewHolder {
        //头像
        RoundImageView icon;
        //图片
        ChatImageView imgMsg;
        //发送日期
        TextView sdate;
        ProgressBar probar;
    }

    /**
     * 语音消息的viewholder
     *
     */
    class AudioViewHolder {
        //头像
        RoundImageView icon;
        //语音文件显示
        TextView audioMsg;
        //音频时长显示
        TextView audioTime;
        //发送日期
        TextView sdate;

        ProgressBar probar;
    }

    /**
     * 使用Picasso加载图片
     */
    private void setPicassoICONView(Context mContext, File mPath, ImageView mImageView) {
        // Picasso loads the local file asynchronously into the view; the placeholder shows while
        // it loads, and the same image is used as the error image when the file is missing or
        // unreadable.
        Picasso.with(mContext)
                .load(mPath)//加载本地图片
                .placeholder(R.mipmap.no_body_icon)//占位图片
                .error(R.mipmap.no_body_icon)// 加载失败时的图片
                .into(mImageView);
    }

    /**
     * 设置时间是否显示
     *
     * @param position
     * @param currentTime
     */
    private void setDateTimeVisibility(int position, String currentTime, TextView obj) {
        // Both this time and the previous message's time are parsed with the pattern yyyy-MM-dd
        // HH:mm:ss, so sDate must be in that form.
        Date currentSendTime = DateUtils.getStringToDate(currentTime, "yyyy-MM-dd HH:mm:ss");
        // The first row always shows its time. A later row shows it only when more than five whole
        // minutes have passed since the previous message. For example, 10:00:00 then 10:06:30
        // gives 390000 ms / 60000 = 6, so the time is shown; 10:00:00 then 10:05:59 gives 5, so it
        // is hidden.
        if ((position - 1) >= 0) {
            Date previousDateTime = DateUtils.getStringToDate(data.get(position - 1).getsDate(), "yyyy-MM-dd HH:mm:ss");
            // Integer division drops any partial minute, and a message dated before its
            // predecessor gives a negative count, which hides the time.
            long mm = (currentSendTime.getTime() - previousDateTime.getTime()) / 60000;
            if ((int) mm > 5) {
                obj.setVisibility(View.VISIBLE);
            } else {
                obj.setVisibility(View.GONE);
            }
        } else {
            obj.setVisibility(View.VISIBLE);
        }

    }

}
