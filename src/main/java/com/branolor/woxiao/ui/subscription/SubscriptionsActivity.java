/*
 * Lists the current user's subscription packages from the local database and keeps the list
 * current through the UI event bus. The activity registers with the bus in onCreate and
 * unregisters in onDestroy. It reloads the list in onResume and whenever a subscription event
 * arrives, and a server-exit event sends the user back to login.
 */
package com.branolor.woxiao.ui.subscription;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.adapter.SubscriptionsAdapter;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.subscription.SubscriptionPackageEntity;
import com.branolor.woxiao.event.MyServerEvent;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.ui.LoginActivity;
import com.branolor.woxiao.util.LogUtil;

import java.util.List;

public class SubscriptionsActivity extends BaseActivity {

	List<SubscriptionPackageEntity> packages;
	public MyApp myApp;
	private TextView title;
	private ImageButton btn_back;
	private ListView listview;
	private SubscriptionsAdapter adapter;
	
	@Override
	protected int getLayoutResource() {
		return R.layout.activity_subscriptions;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = MyApp.getInstance();
		myApp.getUiEventBus().register(this);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myApp.getUiEventBus().unregister(this);
	}

	/**
	 * Each call builds a new adapter over a fresh database query. It then calls clear_HaveNew for
	 * the current user, passing the user ID as both ID arguments and 5 as the last one.
	 */
	private void initData() {
		packages = WoXiaoDbHelper.getInstance(this).getSubscriptionNewPackageList(MyApp.getInstance().getMySharedPreference().getUserID(),0);
		adapter = new SubscriptionsAdapter(this, packages);
		listview.setAdapter(adapter);
		WoXiaoDbHelper.getInstance(this).clear_HaveNew(MyApp.getInstance().getMySharedPreference().getUserID(), MyApp.getInstance().getMySharedPreference().getUserID(), 5);
	}

	private void initView() {
		View v = findViewById(R.id.id_subscriptions_include);
		title = (TextView) v.findViewById(R.id.id_action_bar_title);
		btn_back = (ImageButton) v.findViewById(R.id.id_action_bar_left_imgbutton);
		listview = (ListView) findViewById(R.id.id_subscriptions_listView);
		title.setText("资讯号");
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	/**
	 * The event bus calls this on the main thread. Events that are not ServerEvent, and
	 * ServerEvent codes other than the two below, are ignored.
	 */
	public void onEventMainThread(MyServerEvent me) {
		if (me instanceof ServerEvent) {
			ServerEvent event = (ServerEvent) me;
			LogUtil.d("MainAcitivity", "onEventMainThread:" + event.getWhat());
			switch (event.getWhat()) {
			case ServerEvent.SERVER_EXIT:
				Intent intent = new Intent(this, LoginActivity.class);
				// NEW_TASK with CLEAR_TASK removes every activity in the task, so Back from the
				// login screen cannot return here.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				break;
			case ServerEvent.SERVER_SUBSCRIPTION:
				initData();
				break;
			default:
				break;
			}
		}
	}

}
