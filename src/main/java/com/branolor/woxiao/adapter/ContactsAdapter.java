/*
 * Lists teacher contacts grouped by the first letter of each teacher's pinyin index, with a letter
 * header drawn above the first row of each group and an avatar loaded from a local icon file.
 * getView asks getSectionForPosition for the row's letter code and getPositionForSection for the
 * first row with that code, and shows the header only when the two positions match. Rows with the
 * same letter therefore form one visible group only when the list is ordered by that index.
 * updateListView swaps in a new list and redraws.
 */
package com.branolor.woxiao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.entity.Contacts_TeacherEntity;
import com.branolor.woxiao.view.RoundImageView;

import java.io.File;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {
    private LayoutInflater layoutInflater;
    private MyApp myApp;
    private List<Contacts_TeacherEntity> data = null;
    private Context mContext;

    public ContactsAdapter(Context context, List<Contacts_TeacherEntity> list) {
        mContext = context;
        data = list;
        layoutInflater = LayoutInflater.from(mContext);
        myApp = MyApp.getInstance();
    }

    /**
     * 刷新显示
     *
     * @param list
     */
    public void updateListView(List<Contacts_TeacherEntity> list) {
        // Only the reference is replaced; the previous list object itself is not changed.
        data = list;
        notifyDataSetChanged();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final Contacts_TeacherEntity con_itme = data.get(position);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_contacts, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = (RoundImageView) convertView.findViewById(R.id.id_item_contacts_icon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.id_item_contacts_tv_name);
            viewHolder.sectname = (TextView) convertView.findViewById(R.id.id_item_contacts_tv_sectname);
            viewHolder.rl = (RelativeLayout) convertView.findViewById(R.id.id_item_contacts_rl);
            viewHolder.catalog = (TextView) convertView.findViewById(R.id.id_item_contacts_tv_catalog);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        int section = getSectionForPosition(position);//当前位置的分组首字母
        // The letter header is drawn only on the first row whose section matches.
        // Both getPositionForSection and getSectionForPosition upper-case the first char, so
        // lowercase indexes match their group too.
        if (position == getPositionForSection(section)) {//该分组的第一项才显示首字母
            viewHolder.catalog.setVisibility(View.VISIBLE);
            viewHolder.catalog.setText(con_itme.getTeacherName_PinYin_Index());
        } else {
            viewHolder.catalog.setVisibility(View.GONE);
        }

        viewHolder.name.setText(con_itme.getTeacherName());
        viewHolder.sectname.setText(con_itme.getSectName());
        // The avatar file is appIconPath + "/icon_1_" + teacher ID + ".jpg", so ID 42 gives
        // ".../icon_1_42.jpg"; the placeholder also covers a missing file.
        Picasso.with(mContext)
                .load(new File(myApp.getMySharedPreference().getAppIconPath() + "/icon_1_" + con_itme.getTeacherID() + ".jpg"))//加载本地图片
                .placeholder(R.mipmap.no_body_icon)//占位图片
                .error(R.mipmap.no_body_icon)// 加载失败时的图片
                .into(viewHolder.icon);

        return convertView;

    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * 根据分类首字母的char值获取第一次出现该首字母的位置
     */
    public int getPositionForSection(int sectionIndex) {
        // Scans the whole list on each call, so every getView costs time that grows with the list
        // size. It returns the first match: indexes B, B, C give 0 for 'B' and 2 for 'C', and -1
        // when no row starts with the letter.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = data.get(i).getTeacherName_PinYin_Index();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 根据ListView的当前位置获取分类的首字母的Char ascii值
     */

    public int getSectionForPosition(int position) {
        // The first char is upper-cased, as getPositionForSection does. For example, "a" gives 65.
        // An empty index throws.
        return data.get(position).getTeacherName_PinYin_Index().toUpperCase().charAt(0);
    }


    /**
     * 提取英文的首字母，非英文字母用#代替。
     *
     * @param str
     * @return
     */
    private String getAlpha(String str) {
        // For example " zhang" gives "Z" and "1st" gives "#"; a string that is empty after
        // trimming makes substring throw.
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        // 正则表达式，判断首字母是否是英文字母
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }


    /**
     * Holds the row's views after the first findViewById lookups and is stored as the row's tag,
     * so recycled rows skip those lookups.
     */
    static class ViewHolder {
        //图标
        RoundImageView icon;
        //首字母显示，按照A-Z排序
        TextView catalog;
        //分组
        TextView sectname;
        //教师名称
        TextView name;
        RelativeLayout rl;
    }

}
