/*
 * Binds homework entries to list rows, all built from one layout, and fills an image strip only
 * for entries whose image ID string is non-empty. Each row's content text opens tapped URLs in
 * WebAppActivity. Each thumbnail opens ViewPegerZomeImageActivity with every image URL of that
 * entry and the tapped index. Binding a row whose read flag is 0 has side effects: it sets the
 * flag to 1, updates the local database and the homework menu's unread state, and sends a read
 * receipt through MyServerHandler.
 */
package com.branolor.woxiao.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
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
import com.branolor.woxiao.entity.HomeWorkEntity;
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

public class HomeworkDetailForListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so the read flags set in getView change the caller's entities
     * and later binds skip the read branch.
     */
    private List<HomeWorkEntity> datas = null;
    private Context mContext = null;
    private MyApp myApp;
    private LayoutInflater inflater;

    // 这个只是用来指定我们自定的ViewType的
    private final int HOMEWORK_DEFAULT = 0;// 只有文字
    /**
     * View type values must lie in 0 to getViewTypeCount() - 1, which is 0 or 1 here.
     */
    private final int HOMEWORK_IMAGE = 1;// 有文字和图片

    public HomeworkDetailForListAdapter(Context context,
                                        List<HomeWorkEntity> data) {
        super();
        mContext = context;
        // The cast needs the application object to be a MyApp, or construction throws
        // ClassCastException.
        myApp = (MyApp) mContext.getApplicationContext();
        this.datas = data;
        inflater = LayoutInflater.from(mContext);

    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Both types inflate the same layout, so a recycled view of either type can be rebound to
        // the other; the image strip is reset on every bind below.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type = HOMEWORK_DEFAULT;
        // Both a null and an empty image ID string give the text-only type.
        if (datas.get(position).getImageIDs() == null
                || StringUtil.isEmpty(datas.get(position).getImageIDs())) {
            type = HOMEWORK_DEFAULT;
        } else {
            type = HOMEWORK_IMAGE;
        }
        return type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        int mType = getItemViewType(position);
        // The holder pattern: views are looked up once on inflation and reused through the tag
        // when ListView recycles a row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_homeworkdetail2,
                    null);
            viewHolder = new ViewHolder();
            viewHolder.txt_coursename = (TextView) convertView
                    .findViewById(R.id.id_txt_coursename);
            viewHolder.txt_sectname = (TextView) convertView
                    .findViewById(R.id.id_txt_sectname);
            viewHolder.txt_studname = (TextView) convertView
                    .findViewById(R.id.id_txt_studname);
            viewHolder.txt_schoolname = (TextView) convertView
                    .findViewById(R.id.id_txt_schoolname);
            viewHolder.txt_sdate = (TextView) convertView
                    .findViewById(R.id.id_txt_sdate);
            viewHolder.txt_content = (LinkTextView) convertView
                    .findViewById(R.id.id_txt_content);
            viewHolder.txt_teachername = (TextView) convertView
                    .findViewById(R.id.id_txt_teachername);
            viewHolder.linear = (LinearLayout) convertView
                    .findViewById(R.id.id_linear_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Hidden on every bind, so the teacher name set at the end of getView never shows.
        viewHolder.txt_teachername.setVisibility(View.GONE);
        final HomeWorkEntity homeWorkEntity = datas.get(position);
        viewHolder.txt_content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;    // true的话表示这个监听方法会自己处理，不触发父类的点击，相反false的话才会触发父类的点击。
            }
        });
        // 当内部有链接被点击时做出的反应
        viewHolder.txt_content
                .setLinkClickListener(new LinkTextView.OnLinkClickListener() {
                    @Override
                    public void onClick(int linktype, String content) {

                        // 0：表示点击到 URL
                        if (linktype == 0) {
                            Intent intent = new Intent(mContext,
                                    WebAppActivity.class);
                            intent.putExtra("OPEN_URL", content);
                            intent.putExtra("TITLE", "学优");
                            intent.putExtra("ISZOME", true);
                            mContext.startActivity(intent);
                        }
                    }
                });

        if (mType == HOMEWORK_IMAGE) {
            viewHolder.linear.setVisibility(View.VISIBLE);
            // A recycled row may still hold another entry's thumbnails, and without this they
            // would pile up.
            viewHolder.linear.removeAllViews();
            // split takes a regex, so the bar is escaped to match a literal "|". For example,
            // "12|34" gives two IDs and URLs ending in i=12 and i=34.
            String[] imgs = datas.get(position).getImageIDs().split("\\|");
            // The full URL list is built before the thumbnails so each click can pass every image
            // of the entry, in the same order as the thumbnails, so index lines up.
            List<String> imageUrls = new ArrayList<>();
            for(int n = 0; n < imgs.length; n++) {
                String url = Constants.HTTPURL + "NIMG?t=3&i="
                        + imgs[n];
                imageUrls.add(url);
            }
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            for (int i = 0; i < imgs.length; i++) {
                // A final copy of the loop counter, captured by the click listener as the start
                // position in the viewer.
                final int index = i;
                String url = Constants.HTTPURL + "NIMG?t=3&i="
                        + imgs[i];
                View convertView2 = layoutInflater.inflate(
                        R.layout.view_gridview_image, null);
                LinearViewHolder viewHolder2 = new LinearViewHolder();
                viewHolder2.img = (ImageView) convertView2
                        .findViewById(R.id.id_view_gridview_image);
                viewHolder2.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext,
                                ViewPegerZomeImageActivity.class);
                        // The cast holds because imageUrls is an ArrayList, which is Serializable.
                        intent.putExtra(
                                "IMAGES_URI",
                                (Serializable) imageUrls);
                        intent.putExtra("IMAGE_INDEX",index);
                        mContext.startActivity(intent);
                    }
                });
                // Each thumbnail is scaled to 50dp square and centre-cropped, with a fallback
                // image if loading fails.
                Picasso.with(mContext)
                        .load(url)
                        .resize(ToolUtils.dip2px(mContext, 50),
                                ToolUtils.dip2px(mContext, 50)).centerCrop()
                        .error(R.mipmap.no_image).into(viewHolder2.img);
                viewHolder.linear.addView(convertView2);
            }
        } else {
            viewHolder.linear.setVisibility(View.GONE);
            viewHolder.linear.removeAllViews();
        }

        // Runs only the first time an unread entry is bound. Because the flag is then 1, scrolling
        // back does not resend the receipt or repeat the database writes.
        if (homeWorkEntity.getReaded() == 0) {
            datas.get(position).setReaded(1);
            homeWorkEntity.setReaded(1);
            WoXiaoDbHelper.getInstance(mContext)
                    .updateHomeWork(homeWorkEntity.getID());// 更新数据库
            WoXiaoDbHelper.getInstance(mContext).update_HaveNew(
                    myApp.getMySharedPreference().getUserID(),
                    homeWorkEntity.getCourseID(), 3); // 更新作业主菜单的已读未读信息
            // 发送已读回执
            MyServerHandler.getInstance(mContext).send_Message_Readed(
                    homeWorkEntity.getMsg_ID(), 2);
        }

        viewHolder.txt_coursename.setText(homeWorkEntity.getCourseName());
        viewHolder.txt_sectname.setText(ToolUtils.convetSectName(homeWorkEntity
                .getSectID()));
        viewHolder.txt_schoolname.setText(homeWorkEntity.getSchoolName());
        viewHolder.txt_studname.setText(homeWorkEntity.getStudName());
        // The stored date string is parsed to a Date and then formatted for display.
        viewHolder.txt_sdate.setText(TimeUtils.getMessageTime(TimeUtils.getString2Date(homeWorkEntity.getsDate())));
        // 设置文本的显示性质而已
        viewHolder.txt_content.setText(homeWorkEntity.getContent().trim());
        // 这句话如果不写的话，监听器是不会触发效果的
        viewHolder.txt_content.setMovementMethod(LinkTextView.LinkTextViewMovementMethod
                .getInstance());

        /** 设置监听时移除下划线，在如果Linktext外部有监听的话这用写，没有可以不用写 **/
        NoUnderlineSpan mNoUnderlineSpan = new NoUnderlineSpan();
        // The no-underline span covers the whole text and is applied only when the TextView holds
        // a Spannable.
        if (viewHolder.txt_content.getText() instanceof Spannable) {
            Spannable s = (Spannable) viewHolder.txt_content.getText();
            s.setSpan(mNoUnderlineSpan, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        /** 设置监听时移除下划线 **/

        viewHolder.txt_teachername.setText(WoXiaoDbHelper.getInstance(mContext)
                .getTeacherName(myApp.getMySharedPreference().getUserID(),
                        homeWorkEntity.getTeacherID()));

        return convertView;
    }

    static class ViewHolder {
        TextView txt_studname;// 所属学生
        TextView txt_coursename;// 课程
        TextView txt_sectname;// 学段
        TextView txt_schoolname;// 学校
        TextView txt_sdate;// 时间
        LinkTextView txt_content;// 信息内容
        TextView txt_teachername;// 作业发布人
        LinearLayout linear;

    }

    /**
     * One holder is made per thumbnail and is not stored as a tag, since strip views are rebuilt
     * on every bind.
     */
    static class LinearViewHolder {
        ImageView img;
    }

}
