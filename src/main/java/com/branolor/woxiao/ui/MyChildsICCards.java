/*
 * Shows the campus cards bound to one student in a list and lets the user bind a new card or
 * report one lost. The card list arrives in the launching intent under "STUDTIMECARD". It goes
 * back under the same key with RESULT_OK when the user leaves by the action-bar button or the back
 * key, so the caller sees every addition and removal. Binding takes two steps: a barcode scan
 * whose text opens MyChildsICCards_Init, then appending the "CardID" that screen returns.
 * Reporting a card lost takes a long press and a confirm dialog, then a CType=2 request whose
 * numeric reply mHandler reads. After each change initData rebuilds the adapter over the cards
 * list.
 */
package com.branolor.woxiao.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.entity.StudentModel;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.view.LoadingDialog;
import com.zxing.activity.BarCodeCaptureActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyChildsICCards extends BaseActivity implements View.OnClickListener {

    RelativeLayout btn_add;
    ImageButton btn_back;
    TextView title;
    ListView mListView;
    StudTimeCardAdapter mAdapter;

    /**
     * List that the adapter reads and the handler edits in place; onCreate replaces it with the
     * intent extra, so it is null when the caller passed no list.
     */
    List<StudentModel.StudTimeCard> cards = new ArrayList<>();
    /**
     * Stays 0 when the intent has no "STUDID"; it is sent as StudID in the loss request and passed
     * on to the binding screen.
     */
    int studID = 0;
    String studName = "";

    MyApp myApp;
    MyHttpHandler httpHandler;
    /**
     * Card whose loss report is waiting for a reply; set when the user confirms, and read by
     * mHandler only on status 0.
     */
    private StudentModel.StudTimeCard tmp_TimeCard;

    /**
     * Request codes let onActivityResult tell the scanner's result apart from the binding
     * screen's.
     */
    private final int REQUEST_BAR_CODE = 111;
    private final int REQUEST_ICCARD_Init = 112;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mychilds_iccards;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = ((MyApp) getApplicationContext());
        httpHandler = new MyHttpHandler(this);

        View view = findViewById(R.id.id_mychilds_iccards_include);
        btn_back = (ImageButton) view.findViewById(R.id.id_action_bar_left_imgbutton);
        btn_back.setOnClickListener(this);
        title = (TextView) view.findViewById(R.id.id_action_bar_title);
        btn_add = (RelativeLayout) findViewById(R.id.id_mychilds_iccards_btn_add);
        btn_add.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.id_mychilds_iccards_listview);
        // The hint is shown in place of the list when the adapter is empty or missing.
        ToolUtils.setEmptyViewHint(MyChildsICCards.this, mListView, "没有绑定任何卡号哦。可以使用下面的按钮来操作绑定。");

        // Returning true consumes the long press, so it is not also handled as a plain click.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is read from the adapter, so it is the same object held in cards, and
                // remove() in the handler finds it by reference. It is taken when the report is
                // confirmed, so a later long press does not change the card the reply removes.
                final StudentModel.StudTimeCard card = (StudentModel.StudTimeCard) adapterView.getAdapter().getItem(i);
                AlertDialog.Builder builder = new AlertDialog.Builder(MyChildsICCards.this);
                builder.setTitle("挂失卡号");
                builder.setMessage("挂失后此卡将立即失效，确定要挂失吗？");
                builder.setPositiveButton("挂失", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        tmp_TimeCard = card;
                        // CType=2 marks a loss report, where MyChildsICCards_Init sends CType=1 to
                        // bind; the card ID is appended as stored.
                        String url = MyHttpHandler.getJSONUrl(MyHttpHandler.HTTP_STUD_ICCARD, myApp.getMySharedPreference().getSessionKey());
                        url += "&StudID=" + studID + "&CType=2&CardID=" + tmp_TimeCard.getCardID();
                        // The reply comes back to mHandler tagged with HTTP_STUD_ICCARD, which is
                        // the only message it acts on.
                        httpHandler.getHttpJson(url, mHandler, MyHttpHandler.HTTP_STUD_ICCARD);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

                builder.show();
                return true;
            }
        });

        Intent intent = getIntent();
        studName = intent.getStringExtra("STUDNAME");
        title.setText(studName + "的校园卡");
        studID = intent.getIntExtra("STUDID", 0);
        // Unchecked cast of whatever list the caller put in; null when the extra is missing.
        cards = (List<StudentModel.StudTimeCard>) intent.getSerializableExtra("STUDTIMECARD");

        initData();
    }

    /**
     * A new adapter is built on each call, so the list redraws from the current cards. With a null
     * list no adapter is set, which keeps getCount from reading a null list and leaves the empty
     * hint showing.
     */
    void initData() {
        mAdapter = new StudTimeCardAdapter(MyChildsICCards.this);
        if (cards != null) {
            mListView.setAdapter(mAdapter);
        } else {
            mListView.setAdapter(null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_mychilds_iccards_btn_add: {
                //启动二维码扫描窗口
                Intent qIntent = new Intent(MyChildsICCards.this, BarCodeCaptureActivity.class);
                // The scanner's reply is handled under REQUEST_BAR_CODE in onActivityResult.
                startActivityForResult(qIntent, REQUEST_BAR_CODE);
            }
            break;
            case R.id.id_action_bar_left_imgbutton: {
                Intent data = new Intent();
                // The cast is needed because List is not declared Serializable; the caller
                // receives the current list, or null if none was ever given or bound.
                data.putExtra("STUDTIMECARD", (Serializable) cards);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BAR_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text under "result" is passed through unchanged as the card ID to
                // bind.
                String scanResult = data.getExtras().getString("result");

                Intent intent = new Intent(MyChildsICCards.this, MyChildsICCards_Init.class);
                intent.putExtra("ICCard", scanResult);
                intent.putExtra("StudID", studID);
                intent.putExtra("StudName", studName);
                // The binding screen finishes with RESULT_OK only after the server accepts the
                // card.
                startActivityForResult(intent, REQUEST_ICCARD_Init);
            }
        } else if (requestCode == REQUEST_ICCARD_Init) {
            if (resultCode == Activity.RESULT_OK) {
                String result_CardID = data.getExtras().getString("CardID");

                // Only the card ID is known after binding, so the name is left empty. A screen opened
                // without a card list starts one.
                StudentModel.StudTimeCard timeCard = new StudentModel.StudTimeCard();
                timeCard.setCardName("");
                timeCard.setCardID(result_CardID);
                if (cards == null) cards = new ArrayList<>();
                cards.add(timeCard);

                MyChildsICCards.this.initData();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same result as the action-bar button, so the caller gets the edited list whichever way
        // the user leaves.
        Intent data = new Intent();
        data.putExtra("STUDTIMECARD", (Serializable) cards);
        setResult(Activity.RESULT_OK, data);
        finish();
        super.onBackPressed();
    }

    /**
     * Created during construction on the main thread, so the replies are handled on the UI thread,
     * where the list and dialogs can be touched.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MyHttpHandler.HTTP_STUD_ICCARD) {
                LoadingDialog.dismissLoadingDialog();
                if (msg.getData().getString("JSON").matches("\\d+")) {
                    // A body that is not a status number is a network fault. Codes outside 0, 1,
                    // 3 and 4 are ignored without a message.
                    int states = Integer.valueOf(msg.getData().getString("JSON"));
                    switch (states) {
                        case 0:
                            // The list is then rebuilt so the removed row disappears.
                            cards.remove(tmp_TimeCard);
                            initData();
                            break;
                        case 1:
                            DialogUitls.alertDialog(MyChildsICCards.this, null, "挂失卡号失败，请重试...");
                            break;
                        case 3:
                            //卡无效
                            DialogUitls.alertDialog(MyChildsICCards.this, null, "该卡可能不是有效的“学优”IC卡");
                            break;
                        case 4:
                            DialogUitls.showToast(MyChildsICCards.this, "网络异常，请重试...");
                            break;
                    }
                } else {
                    DialogUitls.showToast(MyChildsICCards.this, "网络异常，请重试...");
                }
            }
        }
    };

    /**
     * Reads the outer cards field directly rather than a copy, so each redraw shows the list as it
     * is then.
     */
    class StudTimeCardAdapter extends BaseAdapter {
        private Context            mContext;
        private LayoutInflater     layoutInflater;

        public StudTimeCardAdapter(Context context) {
            this.mContext = context;
            this.layoutInflater = LayoutInflater.from(this.mContext);
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int i) {
            return cards.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row position doubles as the ID, as rows carry no separate key.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                // Rows are inflated once and then reused through the ViewHolder tag, which saves
                // the lookups on recycled views.
                convertView = layoutInflater.inflate(R.layout.item_iccard, null);
                viewHolder = new ViewHolder();
                viewHolder.cardnum = (TextView) convertView.findViewById(R.id.id_item_iccard_cardnum);
                viewHolder.cardid = (TextView) convertView.findViewById(R.id.id_item_iccard_cardid);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Labels count from 1: position 0 shows "卡1", position 2 shows "卡3", so they renumber
            // after a removal.
            viewHolder.cardnum.setText("卡" + (position + 1));
            // The card ID is trimmed before display; a card with a null ID would fail here.
            viewHolder.cardid.setText("卡号：" + cards.get(position).getCardID().trim());
            return convertView;
        }

        class ViewHolder {
            TextView cardnum;
            TextView cardid;
        }
    }
}
