/*
 * Binds one page of ChatEmoji to a grid: each cell shows the emoji image, and the delete label
 * appears only on the cell whose text is empty, which is the delete key FaceConversionUtil appends
 * to every page. Cells are recycled, and their child views are cached in a ViewHolder stored in
 * the view's tag.
 */
package com.branolor.woxiao.emoji;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branolor.woxiao.R;

import java.util.List;

/**
 * 一页表情的 GridView 适配器
 */
public class FaceAdapter extends BaseAdapter {
    private List<ChatEmoji> data;
    private LayoutInflater inflater;

    public FaceAdapter(Context context, List<ChatEmoji> list) {
        this.inflater = LayoutInflater.from(context);
        this.data = list;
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
        // The position doubles as the item id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A cell is inflated and its children looked up only once; a recycled cell reuses the
        // holder from its tag, so every convertView reaching this method must have been built by
        // this branch.
        if (convertView == null) {
            // With a null parent, the layout params declared on the item layout's root are not
            // applied; the grid gives the cell its own.
            convertView = inflater.inflate(R.layout.item_face, null);
            viewHolder = new ViewHolder();
            viewHolder.iv_face = (ImageView) convertView.findViewById(R.id.item_iv_face);
            viewHolder.tv_face_del = (TextView) convertView.findViewById(R.id.item_tv_face_del);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ChatEmoji emoji = data.get(position);
        viewHolder.iv_face.setImageResource(emoji.getId());
        // 删除键没有表情文字
        viewHolder.tv_face_del.setVisibility(TextUtils.isEmpty(emoji.getCharacter()) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    static class ViewHolder {
        ImageView iv_face;
        TextView tv_face_del;
    }
}
