/*
 * Lists subscription packages one row each and lets the user open or delete them. getView binds
 * the icon, unread badge, name, latest article title and time. It reads the subscription name from
 * WoXiaoDbHelper on every bind. A tap starts SubscriptionsMessagesActivity for that subscription.
 * A long press asks for confirmation, then deletes the package in the database, drops it from the
 * shared list and redraws through notifyDataSetChanged.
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
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.branolor.woxiao.Constants;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.subscription.ArticleEntity;
import com.branolor.woxiao.entity.subscription.ArticlePackageEntity;
import com.branolor.woxiao.entity.subscription.SubScriptionEntity;
import com.branolor.woxiao.entity.subscription.SubscriptionPackageEntity;
import com.branolor.woxiao.ui.subscription.SubscriptionsMessagesActivity;
import com.branolor.woxiao.util.TimeUtils;
import com.branolor.woxiao.view.RoundImageView;

import java.util.List;

public class SubscriptionsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater layoutInflater;
    /**
     * The caller's list, held by reference; deletions made from the dialog remove entries from
     * that same list.
     */
    private List<SubscriptionPackageEntity> data = null;

    public SubscriptionsAdapter(Context context, List<SubscriptionPackageEntity> data) {
        this.mContext = context;
        this.data = data;
        layoutInflater = LayoutInflater.from(mContext);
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
        // Ids are positions, so they change after a delete.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the click and dialog handlers below capture this row's package. They are
        // reattached on every bind because a recycled view still holds the previous row's
        // handlers.
        final SubscriptionPackageEntity item = data.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_messages2, null);
            viewHolder = new ViewHolder();
            viewHolder.img_icon = (RoundImageView) convertView.findViewById(R.id.id_chat_item_msg_left_icon);
            viewHolder.noticeNum = (TextView) convertView.findViewById(R.id.id_item_messages_notifly);
            viewHolder.title = (TextView) convertView.findViewById(R.id.id_item_messages_title);
            viewHolder.content = (TextView) convertView.findViewById(R.id.id_item_messages_content);
            viewHolder.sdate = (TextView) convertView.findViewById(R.id.id_item_messages_sdate);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SubscriptionsMessagesActivity.class);
                intent.putExtra("SubscriptionID", item.getSubscriptionID());
                mContext.startActivity(intent);
            }
        });
        // Returning true consumes the long press, so releasing it does not also fire the click.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("是否要删除此信息");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database row is deleted first. List.remove(Object) then drops the
                        // first entry equal to item, and notifyDataSetChanged rebinds the list
                        // with one row fewer.
                        WoXiaoDbHelper.getInstance(mContext).delSubscriptionNewPackage(item.getOwn_User_ID(), item.getTarget_User_ID(), item.getSubscriptionID());
                        data.remove(item);
                        notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
        });

        // icon
        String icon_url = Constants.MPIMAGE_URL + "?t=0&s=44&img=" + item.getSubscriptionID().trim();
        Picasso.with(mContext).load(icon_url).placeholder(R.mipmap.no_body_icon).error(R.mipmap.no_body_icon).into(viewHolder.img_icon);

        // 红点显示
        if (item.getNews() > 0) {
            viewHolder.noticeNum.setVisibility(View.VISIBLE);
            viewHolder.noticeNum.setText(String.valueOf(item.getNews()));
        } else {
            viewHolder.noticeNum.setVisibility(View.GONE);
        }
        // 标题
        SubScriptionEntity subScription = WoXiaoDbHelper.getInstance(mContext).getSubscription(MyApp.getInstance().getMySharedPreference().getUserID(), 0, item.getSubscriptionID());
        viewHolder.title.setText(subScription != null ? subScription.getName().trim() : "");

        // 摘要
        viewHolder.content.setText(item.getPackages().get(item.getPackages().size() - 1).getArticles().get(0).getTitle());
        // 发布时间
        viewHolder.sdate.setText(TimeUtils.getTimestamp(TimeUtils.getString2Date(item.getPackages().get(item.getPackages().size() - 1).getPublishTime())));

        return convertView;
    }

    /**
     * Subview cache stored in the row tag.
     */
    static class ViewHolder {
        RoundImageView img_icon;
        TextView noticeNum;
        TextView title;
        TextView content;
        TextView sdate;
    }

}
