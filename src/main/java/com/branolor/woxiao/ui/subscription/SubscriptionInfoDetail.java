/*
 * Shows the details of one subscription read from the local database: name, memo, owner and icon,
 * plus a button that opens that subscription's message list. onCreate runs initView before
 * initData because initData writes into the view fields initView fills.
 */
package com.branolor.woxiao.ui.subscription;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.Constants;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.subscription.SubScriptionEntity;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.view.RoundImageView;

public class SubscriptionInfoDetail extends BaseActivity {

	private TextView title;
	private ImageButton btn_back;
	private TextView tv_name;
	private TextView tv_memo;
	private TextView tv_owner;
	private RoundImageView icon;
	private Button btn_message;
	
	@Override
	protected int getLayoutResource() {
		return R.layout.activity_subscription_info_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
		
	}

	

	
	/**
	 * Closes the screen at once when the SubscriptionID extra is missing or empty, or when the
	 * database has no matching row for the current user. A null memo or owner shows as empty text.
	 */
	private void initData() {
		String subcriptionID = getIntent().getStringExtra("SubscriptionID");
		if(TextUtils.isEmpty(subcriptionID))
		{
			finish();
			return;
		}
		final SubScriptionEntity entity = WoXiaoDbHelper.getInstance(this).getSubscription(MyApp.getInstance().getMySharedPreference().getUserID(),0,subcriptionID);
		if(entity==null)
		{
			finish();
			return;
		}
		title.setText(entity.getName().trim());
		tv_name.setText(entity.getName().trim());
		tv_memo.setText((entity.getMemo()!=null)?entity.getMemo().trim():"");
		tv_owner.setText((entity.getOwner()!=null)?entity.getOwner().trim():"");
		
		// The icon URL sets s to the pixel size ToolUtils.dip2px returns for 60dp and img to the
		// subscription ID. Picasso shows the app logo while loading and again if the request
		// fails.
		String icon_url=Constants.MPIMAGE_URL + "?t=0&s="+ToolUtils.dip2px(this, 60.0F)+"&img="+entity.getSubscriptionID().trim();
		Picasso.with(this).load(icon_url).placeholder(R.mipmap.applogo).error(R.mipmap.applogo).into(icon);
		
		// entity is final so the listener can pass its ID to SubscriptionsMessagesActivity under
		// the same SubscriptionID key this screen reads.
		btn_message.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SubscriptionInfoDetail.this,SubscriptionsMessagesActivity.class);
				intent.putExtra("SubscriptionID", entity.getSubscriptionID());
				startActivity(intent);
			}
		});
	}

	/**
	 * The title and back button live in the included action bar layout, so they are looked up
	 * inside that view, while the other views are found on the activity.
	 */
	private void initView() {
		View v = findViewById(R.id.id_subscription_info_include);
		title = (TextView) v.findViewById(R.id.id_action_bar_title);
		btn_back = (ImageButton) v.findViewById(R.id.id_action_bar_left_imgbutton);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_name = (TextView) findViewById(R.id.id_subscription_info_txt_name);
		tv_memo = (TextView) findViewById(R.id.id_subscription_info_txt_memo);
		tv_owner = (TextView) findViewById(R.id.id_subscription_info_txt_owner);
		
		icon = (RoundImageView) findViewById(R.id.id_subscription_info_icon);
		
		btn_message= (Button) findViewById(R.id.id_subscription_info_btn_message);
	}

}
