/*
 * Shows the message list with three row layouts chosen from each entry's Msg_Type: 0 and 1 use the
 * chat layout, 2 and 3 use item_messages2, and all others use item_messages. Binding sets the icon
 * and unread badge by type, plus the title, the content passed through FaceConversionUtil, and a
 * formatted time. A tap opens a screen picked by Msg_Type, with Msg_Icon_ID passed as the chat
 * target or course ID. A long press on any entry but type 5 asks for confirmation, then deletes
 * that entry's database rows. For chat types it also deletes their image folder, then removes the
 * entry from the list and refreshes.
 */
package com.branolor.woxiao.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.emoji.FaceConversionUtil;
import com.branolor.woxiao.entity.MessagesEntity;
import com.branolor.woxiao.ui.ChatActivity;
import com.branolor.woxiao.ui.HomeworkDetailForList;
import com.branolor.woxiao.ui.MessageDetailForList;
import com.branolor.woxiao.ui.subscription.SubscriptionsActivity;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.TimeUtils;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.view.RoundImageView;

import java.io.File;
import java.util.List;

public class MessagerAdapter extends BaseAdapter {

    /**
     * These constants serve two roles: they are compared against Msg_Type values (0, 1) and
     * returned as view-type indices (0, 1, 2).
     */
    private final static int MSGTYPE_CHAT = 0;
    private final static int MSGTYPE_NOTITY = 1;
    private final static int MSGTYPE_APPLICATION = 2;
    private List<MessagesEntity> data;
    private LayoutInflater inflater;
    private Context context;
    private MyApp myApp;

    /**
     * Keeps the caller's list by reference, and the delete action removes items from it.
     */
    public MessagerAdapter(Context context, List<MessagesEntity> data) {
        this.context = context;
        myApp = MyApp.getInstance();
        this.data = data;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int arg0) {
        return data.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public int getViewTypeCount() {
        // Three types, matching the three layouts inflated in getView.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        // Mapping example: Msg_Type 0 or 1 gives view type 0, Msg_Type 2 or 3 gives view type 1,
        // and Msg_Type 5 or any other value gives view type 2.
        if (data.get(position).getMsg_Type() == MSGTYPE_CHAT
                || data.get(position).getMsg_Type() == MSGTYPE_NOTITY) {
            type = MSGTYPE_CHAT;
        } else if (data.get(position).getMsg_Type() == 2
                || data.get(position).getMsg_Type() == 3) {
            type = MSGTYPE_NOTITY;
        } else {
            type = MSGTYPE_APPLICATION;
        }
        return type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder hwViewItem = null;
        int mType = getItemViewType(position);
        // All three layouts are read with the same five IDs, and the binding below uses them for
        // each row type. So each layout needs those views, with the icon castable to
        // RoundImageView.
        if (convertView == null) {
            switch (mType) {
                case MSGTYPE_CHAT:
                    convertView = inflater.inflate(
                            R.layout.item_messages_chat, null);
                    break;
                case MSGTYPE_NOTITY:
                    convertView = inflater.inflate(R.layout.item_messages2,
                            null);
                    break;
                default:
                    convertView = inflater.inflate(R.layout.item_messages,
                            null);
                    break;

            }
            hwViewItem = new ViewHolder();
            hwViewItem.img_icon = (RoundImageView) convertView
                    .findViewById(R.id.id_chat_item_msg_left_icon);
            hwViewItem.noticeNum = (TextView) convertView
                    .findViewById(R.id.id_item_messages_notifly);
            hwViewItem.title = (TextView) convertView
                    .findViewById(R.id.id_item_messages_title);
            hwViewItem.content = (TextView) convertView
                    .findViewById(R.id.id_item_messages_content);
            hwViewItem.sdate = (TextView) convertView
                    .findViewById(R.id.id_item_messages_sdate);
            convertView.setTag(hwViewItem);

        } else {
            hwViewItem = (ViewHolder) convertView.getTag();
        }

        final MessagesEntity message = data.get(position);

        // Chat rows load the icon from a local file that ToolUtils resolves from the app icon
        // path, the message type and the icon ID.
        if (mType == MSGTYPE_CHAT) {
            // Picasso头像
            setPicassoICONView(
                    context,
                    ToolUtils.getIconToFile(context, myApp
                                    .getMySharedPreference().getAppIconPath(),
                            message.getMsg_Type(), message.getMsg_Icon_ID()),
                    hwViewItem.img_icon);
            hwViewItem.noticeNum
                    .setText(String.valueOf(message.getNoticeNum()));

            // The badge shows only for a positive count, so a recycled row never keeps a stale
            // badge.
            if (message.getNoticeNum() > 0) {
                hwViewItem.noticeNum.setVisibility(View.VISIBLE);
            } else {
                hwViewItem.noticeNum.setVisibility(View.GONE);
            }

        } else {
            // Non-chat icons are chosen by raw Msg_Type: 2 uses the notice icon, 3 a course icon,
            // and 5 the subscription icon. For 3 the resource is found by name, so icon ID 7 looks
            // up "c7".
            if (message.getMsg_Type() == 2) {
                hwViewItem.img_icon.setImageResource(R.mipmap.notice);
                hwViewItem.noticeNum.setText(String.valueOf(message
                        .getNoticeNum()));
                if (message.getNoticeNum() > 0) {
                    hwViewItem.noticeNum.setVisibility(View.VISIBLE);
                } else {
                    hwViewItem.noticeNum.setVisibility(View.GONE);
                }
            } else if (message.getMsg_Type() == 3) {
                // -------------作业---------
                hwViewItem.img_icon.setImageResource(ToolUtils
                        .getMipMap_RID("c" + message.getMsg_Icon_ID()));
                hwViewItem.noticeNum.setText(String.valueOf(message
                        .getNoticeNum()));

                if (message.getNoticeNum() > 0) {
                    hwViewItem.noticeNum.setVisibility(View.VISIBLE);
                } else {
                    hwViewItem.noticeNum.setVisibility(View.GONE);
                }
            } else if (message.getMsg_Type() == 5) {
                // ------------订阅--------------
                hwViewItem.img_icon.setImageResource(R.mipmap.subscription);
                // For type 5 only the badge's visibility follows the count; its text is not set
                // here.
                if (message.getNoticeNum() > 0) {
                    hwViewItem.noticeNum.setVisibility(View.VISIBLE);
                } else {
                    hwViewItem.noticeNum.setVisibility(View.GONE);
                }
            }
        }

        // The listener is reattached on every bind so it captures this position's message, not the
        // one a recycled view last showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = null;
                // Msg_Icon_ID carries the chat target ID for types 0 and 1, and the course ID for
                // type 3.
                if (message.getMsg_Type() == MSGTYPE_CHAT
                        || message.getMsg_Type() == MSGTYPE_NOTITY) {
                    intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("TargetID", message.getMsg_Icon_ID());
                    intent.putExtra("TargetType", message.getMsg_Type());
                    intent.putExtra("Title", message.getTitle());
                } else {
                    if (message.getMsg_Type() == 2) {
                        intent = new Intent(context,
                                MessageDetailForList.class);
                    } else if (message.getMsg_Type() == 3) {
                        // -------------作业---------
                        intent = new Intent(context,
                                HomeworkDetailForList.class);
                        intent.putExtra("Title", message.getTitle());
                        intent.putExtra("CourseID", message.getMsg_Icon_ID());

                    } else if (message.getMsg_Type() == 5) {
                        // 进入订阅主界面
                        intent = new Intent(context,
                                SubscriptionsActivity.class);
                    }
                }

                context.startActivity(intent);
            }

        });

        // Returning false for type 5 leaves the long press unconsumed, so no dialog appears.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // 服务号不支持长按删除
                if (message.getMsg_Type() != 5) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
                    builder.setMessage("是否要删除此信息");
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // 删除消息（主消息数据库）
                                    WoXiaoDbHelper db = WoXiaoDbHelper
                                            .getInstance(context);
                                    // The message list entry is deleted for every type, keyed by
                                    // owner, icon ID and type.
                                    db.deleteChat_List(
                                            message.getOwn_User_ID(),
                                            message.getMsg_Icon_ID(),
                                            message.getMsg_Type());
                                    if (message.getMsg_Type() == MSGTYPE_CHAT
                                            || message.getMsg_Type() == MSGTYPE_NOTITY) {
                                        //删除聊天消息
                                        db.deleteChat_History(
                                                message.getOwn_User_ID(),
                                                message.getMsg_Icon_ID(),
                                                message.getMsg_Type());

                                        //删除文件
                                        String Path = myApp.getMySharedPreference().getAppSDCardPath().trim()
                                                + "/" + myApp.getMySharedPreference().getUserID()
                                                + "/ChatImg/" + message.getMsg_Type() + message.getMsg_Icon_ID();

                                        // The folder path joins the SD card path, user ID,
                                        // "ChatImg", then type and icon ID as text. For example,
                                        // type 1 with icon ID 23 ends in "/ChatImg/123".
                                        ToolUtils.deleteAllPhoto(Path);
                                    } else {
                                        if (message.getMsg_Type() == 2) {
                                            // For notices every notice of the owner is deleted.
                                            // For homework only the rows of this course are
                                            // deleted.
                                            db.deleteAllNotice(message
                                                    .getOwn_User_ID());
                                        } else if (message.getMsg_Type() == 3) {
                                            // ---------作业---
                                            db.deleteHomeWork(
                                                    message.getOwn_User_ID(),
                                                    message.getMsg_Icon_ID());
                                        }
                                    }

                                    // The entry is removed from the shared list before
                                    // notifyDataSetChanged so the row disappears at once.
                                    data.remove(message);
                                    notifyDataSetChanged();
                                }
                            });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Cancel only closes the dialog and leaves the data as it was.
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                    return true;
                }
                return false;
            }
        });

        // getTitle() must be non-null, or trim() throws.
        hwViewItem.title.setText(message.getTitle().trim());
        // The displayed content is the result of FaceConversionUtil's getExpressionString on the
        // raw message text.
        hwViewItem.content
                .setText(FaceConversionUtil.getInstace().getExpressionString(
                        context, message.getContent()));
        LogUtil.e("test",message.getsDate());
        // The date string is parsed, then formatted with getTimestamp for the list.
        hwViewItem.sdate.setText(TimeUtils.getTimestamp(TimeUtils.getString2Date(message.getsDate())));
        return convertView;

    }

    static class ViewHolder {
        RoundImageView img_icon; // 消息类型图标
        TextView noticeNum; // 通知数量
        TextView title; // 名称
        TextView content; // 消息内容
        TextView sdate; // 时间
    }

    /**
     * Picasso uses the same default image both while loading and when the file can't be loaded.
     */
    private void setPicassoICONView(Context context, File f, ImageView img) {
        Picasso.with(context).load(f).placeholder(R.mipmap.no_body_icon)
                .error(R.mipmap.no_body_icon).into(img);
    }
}
