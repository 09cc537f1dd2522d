/*
 * Shows each notice in a list row, with its sender, time, content with clickable links, and an
 * optional strip of image thumbnails. getView fills a recycled or new row. It builds one thumbnail
 * per image id; a tap opens ViewPegerZomeImageActivity with the notice's full URL list and the
 * tapped index. The first time an unread notice is bound, getView marks it read in memory and in
 * WoXiaoDbHelper, and reports it to the server through MyServerHandler.
 */
package com.branolor.woxiao.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.squareup.picasso.Picasso;
import com.branolor.woxiao.Constants;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.NoticeEntity;
import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.ui.ViewPegerZomeImageActivity;
import com.branolor.woxiao.ui.WebAppActivity;
import com.branolor.woxiao.util.TimeUtils;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.view.LinkTextView;
import com.branolor.woxiao.view.NoUnderlineSpan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoticeDetailForListAdapter extends BaseAdapter {

    /**
     * The caller's list, held by reference; getView writes the read flag back into its entries.
     */
    private List<NoticeEntity> datas;
    /**
     * Row types returned by getItemViewType. Both types use the same layout; the type only decides
     * whether the image strip is filled.
     */
    private final int NOTICE_DEFAULT = 0;
    private final int NOTICE_IMAGE = 1;

    private Context mContext;
    private MyApp myApp;
    private LayoutInflater inflater;


    public NoticeDetailForListAdapter(Context context, List<NoticeEntity> datas) {
        this.mContext = context;
        // Application object, used only to read the current user ID when a notice is marked read.
        myApp=(MyApp) mContext.getApplicationContext();
        this.datas = datas;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty image id string gives the plain type; any other value gives the image
        // type.
        if (datas.get(position).getImageIDs() == null || StringUtil.isEmpty(datas.get(position).getImageIDs())) {
            return NOTICE_DEFAULT;
        } else {
            return NOTICE_IMAGE;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Computed once per bind. Rows are recycled, so everything below must reset each view
        // rather than assume its earlier state.
        int type = getItemViewType(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the root's XML layout params are not resolved
            // against the list.
            convertView = inflater.inflate(R.layout.view_noticedetail2, null);
            viewHolder = new ViewHolder();
            viewHolder.txt_sdate = (TextView) convertView.findViewById(R.id.id_txt_sdate);
            viewHolder.txt_content = (LinkTextView) convertView.findViewById(R.id.id_txt_content);
            viewHolder.txt_TeacherName = (TextView) convertView.findViewById(R.id.id_txt_teachername);
            viewHolder.linear = (LinearLayout) convertView.findViewById(R.id.id_linear_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final NoticeEntity noticeEntity = datas.get(position);

        // Listeners are set again on every bind. Returning true marks every long press on the
        // content as handled, so it goes no further.
        viewHolder.txt_content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        // Link types other than 0 are ignored.
        viewHolder.txt_content.setLinkClickListener(new LinkTextView.OnLinkClickListener() {
            @Override
            public void onClick(int linktype, String url) {
                // link type 0 opens the url in the in-app web view
                if (linktype == 0) {
                    Intent webappIntent = new Intent(mContext, WebAppActivity.class);
                    webappIntent.putExtra("OPEN_URL", url);
                    webappIntent.putExtra("TITLE", "学优");
                    webappIntent.putExtra("ISZOME", true);
                    mContext.startActivity(webappIntent);
                }

            }
        });

        if (type == NOTICE_IMAGE) {
            viewHolder.linear.setVisibility(View.VISIBLE);
            // Clearing first matters, because the strip may still hold thumbnails from the row
            // this view showed before.
            viewHolder.linear.removeAllViews();
            // Image ids are separated by '|'. For example, "7|9" yields two ids and two URLs, and
            // their taps pass indexes 0 and 1.
            String[] imageIDs = datas.get(position).getImageIDs().split("\\|");
            // The full URL list is built before any thumbnail, so each thumbnail's tap handler can
            // pass the whole set to the zoom screen.
            final List<String> imageUrls = new ArrayList<>();
            for (int i = 0; i < imageIDs.length; i++) {
                String url=Constants.HTTPURL + "NIMG?t=2&i=" + imageIDs[i];
                imageUrls.add(url);
            }
            LayoutInflater linerInflater = LayoutInflater.from(mContext);
            for (int i = 0; i < imageIDs.length; i++) {
                String url = Constants.HTTPURL + "NIMG?t=2&i=" + imageIDs[i];
                // Copied into a final local so the click handler captures this thumbnail's own
                // index.
                final int index=i;
                View v = linerInflater.inflate(R.layout.view_gridview_image, null);
                LinearViewHolder linearViewHolder = new LinearViewHolder();
                linearViewHolder.img = (ImageView) v.findViewById(R.id.id_view_gridview_image);
                linearViewHolder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent zoomIntent=new Intent(mContext,ViewPegerZomeImageActivity.class);
                        zoomIntent.putExtra("IMAGES_URI", (Serializable) imageUrls);
                        zoomIntent.putExtra("IMAGE_INDEX",index);
                        mContext.startActivity(zoomIntent);
                    }
                });
                // Thumbnails are decoded at 50dp square and center-cropped; a failed load shows
                // the no-image resource.
                Picasso.with(mContext).load(url).resize(ToolUtils.dip2px(mContext, 50), ToolUtils.dip2px(mContext, 50)).centerCrop()
                        .error(R.mipmap.no_image)
                        .into(linearViewHolder.img);
                viewHolder.linear.addView(v);
            }
        } else {
            // Removing views here too keeps a recycled image row from leaking its thumbnails into
            // a plain row.
            viewHolder.linear.setVisibility(View.GONE);
            viewHolder.linear.removeAllViews();
        }

        //设置为已读状态
        if (noticeEntity.getReaded() == 0) {
            // The flag becomes 1 before the database and server calls, so later binds of this row
            // skip this block.
            datas.get(position).setReaded(1);
            noticeEntity.setReaded(1);
            WoXiaoDbHelper.getInstance(mContext).updateNotice(noticeEntity.getID());
            // Updates the unread-indicator state, passing the current user ID in both ID arguments
            // along with the value 2.
            WoXiaoDbHelper.getInstance(mContext).update_HaveNew(myApp.getMySharedPreference().getUserID(), myApp.getMySharedPreference().getUserID(), 2);
            MyServerHandler.getInstance(mContext).send_Message_Readed(noticeEntity.getMsg_ID(), 1);
        }

        viewHolder.txt_sdate.setText(TimeUtils.getMessageTime(TimeUtils.getString2Date(noticeEntity.getsDate())));
        // Content is trimmed before display; a null content would throw here.
        viewHolder.txt_content.setText(noticeEntity.getContent().trim());
        viewHolder.txt_content.setMovementMethod(LinkTextView.LinkTextViewMovementMethod.getInstance());
        // Applied over the whole text after setMovementMethod. The instanceof check guards the
        // cast, and the span is skipped when the text is not Spannable.
        NoUnderlineSpan mNoUnderlineSpan = new NoUnderlineSpan();
        if (viewHolder.txt_content.getText() instanceof Spannable) {
            Spannable s = (Spannable) viewHolder.txt_content.getText();
            s.setSpan(mNoUnderlineSpan, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        viewHolder.txt_TeacherName.setText(noticeEntity.getSend_UserName());
        return convertView;
    }

    /**
     * Caches the row's subviews in the view tag so that recycled rows skip the lookups.
     */
    static class ViewHolder {
        TextView txt_sdate;
        LinkTextView txt_content;
        TextView txt_TeacherName;
        LinearLayout linear;
    }

    /**
     * Holds one thumbnail's image view. It is not stored in a tag, so it lives only while that
     * thumbnail is built.
     */
    static class LinearViewHolder {
        ImageView img;
    }

}
