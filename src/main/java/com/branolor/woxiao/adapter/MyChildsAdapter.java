/*
 * Lists the user's children as rows with a name, "school - section" text, and a photo read from a
 * local file named by student ID. Tapping a row starts MyChildsInfo with that StudentModel as an
 * extra.
 */
package com.branolor.woxiao.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.entity.StudentModel;
import com.branolor.woxiao.ui.MyChildsInfo;
import com.branolor.woxiao.view.RoundImageView;

import java.io.File;
import java.util.List;

public class MyChildsAdapter extends BaseAdapter {

    private Context mContext;
    private List<StudentModel> data = null;
    private LayoutInflater layoutInflater;
    private MyApp myApp;

    public MyChildsAdapter(Context context, List<StudentModel> data) {
        mContext = context;
        this.data = data;
        layoutInflater = LayoutInflater.from(mContext);
        // Uses the MyApp singleton rather than casting the context.
        myApp = MyApp.getInstance();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Captured final so the click listener opens the student of this position.
        final StudentModel stud = data.get(position);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_mychilds, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = (RoundImageView) convertView.findViewById(R.id.id_item_mychilds_icon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.id_item_mychilds_txt_name);
            viewHolder.memo = (TextView) convertView.findViewById(R.id.id_item_mychilds_info);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Rebound on every bind so recycled rows open their current student.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext,MyChildsInfo.class);
                // putExtra has no Object overload, so StudentModel must be Serializable or
                // Parcelable for this to compile.
                intent.putExtra("STUDENTMODEL",stud);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });


        // The name, school and section must be non-null, or trim() throws.
        viewHolder.name.setText(stud.getName().trim());
        viewHolder.memo.setText(stud.getSchoolName().trim() + " - "
                + stud.getSectName().trim());

        // Picasso加载图片
        File f = new File(myApp.getMySharedPreference()
                .getAppStudIconPath() + "/stud_icon_" + stud.getStudID() + ".jpg");
        // The file path is the student icon folder plus "/stud_icon_<ID>.jpg", so ID 42 reads
        // stud_icon_42.jpg. A missing file shows the default image.
        Picasso.with(mContext).load(f).placeholder(R.mipmap.no_body_icon)
                .error(R.mipmap.no_body_icon).into(viewHolder.icon);

        return convertView;
    }

    static class ViewHolder {
        RoundImageView icon;
        TextView name;
        TextView memo;
    }
}
