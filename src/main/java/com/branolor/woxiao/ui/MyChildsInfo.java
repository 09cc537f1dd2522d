/*
 * Shows one child's profile, taken from the serialized STUDENTMODEL extra, and lets the user
 * change each field. Name, address and appellation are edited in MyChildsInfoEditor and come back
 * through onActivityResult. Sex and birthday are posted from this screen to the update endpoint as
 * StudID, VType and DValue. The icon goes from the image picker to cropping, is saved as a local
 * JPEG and then uploaded. The model in stud is the shared state: it is updated as saves succeed
 * and is handed to MyChilds.updateStudentModel when the screen is left. Server replies arrive on
 * two Handlers, dateHandler for the birthday and mHandler for sex and the icon upload.
 */
package com.branolor.woxiao.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.squareup.picasso.Picasso;
import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.entity.StudentModel;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.util.DateUtils;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.util.okhttp.OkHttpClientManager;
import com.branolor.woxiao.view.LoadingDialog;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import me.nereo.multi_image_selector.ClipImageActivity;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 *
 * 我的孩子界面
 */
public class MyChildsInfo extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for this screen.
     */
    public final static int REQUST_PHOTO = 200;
    /**
     * Request code for ClipImageActivity, which is started from the REQUST_PHOTO result with the
     * path that was picked.
     */
    public final static int REQUST_CROP_PHOTO = 201;
    /**
     * The name, address and appellation editors all share this code; onActivityResult tells them
     * apart by the vType extra returned, not by the request code.
     */
    public final static int MYCHILDS_INFO_EDITOR_RESULT = 99;
    /**
     * Request code for the IC card screen, which returns the whole card list.
     */
    public final static int MYCHILDS_INFO_IC_CARD_RESULT = 100;

    private TextView title;
    private RelativeLayout btn_studname;
    private RelativeLayout btn_sex;
    private RelativeLayout btn_birthday;
    private RelativeLayout btn_address;
    private RelativeLayout btn_appellation;
    private RelativeLayout btn_timecard;
    private TextView tv_name, tv_sex, tv_birthday, tv_address, tv_appellation, tv_timecard;
    private ImageView icon_Stud;

    /**
     * Set from the STUDENTMODEL extra in initData and changed in place as saves succeed; every
     * later step reads it without a null check.
     */
    private StudentModel stud;
    private MyHttpHandler httpHandler;

    private ImageButton btn_back;
    private TimePickerView pvTime;

    private MyApp myApp;
    /**
     * 0 selects the first sex label and 1 the second. It is set when the sex dialog opens, changed
     * by its radio list, and read again by mHandler when the save reply arrives, so it links the
     * dialog to the response.
     */
    private int sexSelectIndex = 0;
    View vMasker;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mychilds_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object supplies the session key for every request and the directory used
        // for cached icons.
        myApp = (MyApp) getApplicationContext();
        httpHandler = new MyHttpHandler(this.getApplicationContext());

        View view = findViewById(R.id.id_mychilds_info_include);
        title = view.findViewById(R.id.id_action_bar_title);
        title.setText("我的孩子");

        btn_back = view.findViewById(R.id.id_action_bar_left_imgbutton);
        btn_back.setOnClickListener(this);

        tv_name = findViewById(R.id.id_mychilds_info_studname);
        tv_sex = findViewById(R.id.id_mychilds_info_sex);
        tv_birthday = findViewById(R.id.id_mychilds_info_birthday);
        tv_address = findViewById(R.id.id_mychilds_info_address);
        tv_appellation = findViewById(R.id.id_mychilds_info_appellation);
        tv_timecard = findViewById(R.id.id_mychilds_info_timecard);

        icon_Stud = findViewById(R.id.id_mychilds_info_icon);
        icon_Stud.setOnClickListener(this);

        btn_studname = findViewById(R.id.id_mychilds_info_btn_studname);
        btn_studname.setOnClickListener(this);
        btn_sex = findViewById(R.id.id_mychilds_info_btn_sex);
        btn_sex.setOnClickListener(this);
        btn_birthday = findViewById(R.id.id_mychilds_info_btn_birthday);
        btn_birthday.setOnClickListener(this);
        btn_address = findViewById(R.id.id_mychilds_info_btn_address);
        btn_address.setOnClickListener(this);
        btn_appellation = findViewById(R.id.id_mychilds_info_btn_appellation);
        btn_appellation.setOnClickListener(this);
        btn_timecard = findViewById(R.id.id_mychilds_info_btn_timecard);
        btn_timecard.setOnClickListener(this);

        vMasker = findViewById(R.id.id_mychilds_info_vMasker);


        //年月日选择
        pvTime = new TimePickerView(this,TimePickerView.Type.YEAR_MONTH_DAY);
        // Once a date is picked, onTimeSelect posts it straight away, with no confirm step on this
        // screen.
        pvTime.setCancelable(true);
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date) {
                // The birthday is posted as VType VTYPE_BIRTHDAY with a yyyy-MM-dd value, for
                // example 2015-03-08; the reply goes to dateHandler, not mHandler.
                LoadingDialog.showLoadingDialog(MyChildsInfo.this, "保存数据中...");

                String httpUrl = httpHandler.getJSONUrl(MyHttpHandler.HTTP_UPDATEMYCHILDSINFO, myApp.getMySharedPreference().getSessionKey());
                OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[]{
                        new OkHttpClientManager.Param("StudID", String.valueOf(stud.getStudID())),
                        new OkHttpClientManager.Param("VType", String.valueOf(MyChildsInfoEditor.VTYPE_BIRTHDAY)),
                        new OkHttpClientManager.Param("DValue", DateUtils.getDateToString(date, "yyyy-MM-dd"))
                };
                httpHandler.postHttp(httpUrl, params, dateHandler, MyHttpHandler.HTTP_UPDATEMYCHILDSINFO);

                // The label changes before the reply arrives. dateHandler restores it from stud's
                // old birthday on failure, so stud must not be updated here.
                tv_birthday.setText(DateUtils.getDateToString(date, "yyyy-MM-dd"));
            }

        });

        // Runs after all views are bound, because it fills them.
        initData();

    }

    void initData() {
        stud = (StudentModel) getIntent().getSerializableExtra("STUDENTMODEL");
        // The text getters are trimmed at once, so the model is expected to carry non-null name,
        // sex, birthday, address and appellation strings.
        tv_name.setText(stud.getName().trim());
        tv_sex.setText(stud.getSex().trim());
        tv_birthday.setText(stud.getBirthDay().trim());
        tv_address.setText(stud.getAddress().trim());
        tv_appellation.setText(stud.getAppellation().trim());
        // A null card list makes the conditional yield the string "0"; otherwise the list size is
        // used, so three cards show "3张卡".
        tv_timecard.setText((stud.getStudTimeCard() != null ? stud.getStudTimeCard().size() : "0") + "张卡");

        initIcon();

    }

    void initIcon() {
        // The icon is cached on disk as stud_icon_<StudID>.jpg under the app icon path, for
        // example stud_icon_42.jpg. The crop step writes the same name, so this load shows the
        // newest crop, and a missing file falls back to the placeholder.
        File file = new File(myApp.getMySharedPreference().getAppStudIconPath() + "/stud_icon_" + stud.getStudID() + ".jpg");
        Picasso.with(this)
                .load(file)
                .placeholder(R.mipmap.no_body_icon)
                .error(R.mipmap.no_body_icon)
                .into(icon_Stud);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passes the edited model to MyChilds so that the list screen picks up the changes; the
        // action bar back button does the same before finish.
        MyChilds.updateStudentModel(stud);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_mychilds_info_icon:
                AlertDialog.Builder iconBuilder = new AlertDialog.Builder(this);
                // Item 0 starts the picker, then crop, then upload; item 1 opens the full-size
                // viewer.
                iconBuilder.setItems(new String[]{"更新头像", "查看大图"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(MyChildsInfo.this, MultiImageSelectorActivity.class);
                                // 是否显示拍摄图片
                                intent.putExtra("show_camera", true);
                                // 设置模式 (单选)
                                intent.putExtra("select_count_mode", 0);
                                // The picked path comes back under REQUST_PHOTO and is forwarded
                                // to cropping.
                                startActivityForResult(intent, REQUST_PHOTO);
                                break;
                            case 1:
                                Intent zoomImageIntent = new Intent(MyChildsInfo.this, ZoomImageActivity.class);
                                // The viewer is given the STUDICON action and the student ID as
                                // its target.
                                zoomImageIntent.setAction("STUDICON");
                                zoomImageIntent.putExtra("targetType", 3);
                                zoomImageIntent.putExtra("targetID", stud.getStudID());
                                MyChildsInfo.this.startActivity(zoomImageIntent);
                                MyChildsInfo.this.overridePendingTransition(R.anim.head_in, android.R.anim.fade_out);
                                break;
                            default:
                                break;
                        }
                    }
                });
                iconBuilder.show();
                break;
            case R.id.id_mychilds_info_btn_studname:
                Intent studnameIntent = new Intent(MyChildsInfo.this, MyChildsInfoEditor.class);
                // The editor uses VTYPE to pick its hint and layout, STUDID for its post, and the
                // current label as its starting text.
                studnameIntent.putExtra("VTYPE", MyChildsInfoEditor.VTYPE_STUDNAME);
                studnameIntent.putExtra("STUDID", stud.getStudID());
                studnameIntent.putExtra("Title", "更改姓名");
                studnameIntent.putExtra("Remark", "");
                studnameIntent.putExtra("EditContent", tv_name.getText().toString().trim());
                this.startActivityForResult(studnameIntent, MYCHILDS_INFO_EDITOR_RESULT);
                break;
            case R.id.id_mychilds_info_btn_sex:
                AlertDialog.Builder sexBuilder = new AlertDialog.Builder(this);
                sexBuilder.setTitle("更改性别");
                sexBuilder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any index other than 1 maps to the first label.
                        String sex = "男";
                        if (sexSelectIndex == 1) {
                            sex = "女";
                        }

                        LoadingDialog.showLoadingDialog(MyChildsInfo.this, "保存数据中...");

                        String httpUrl = httpHandler.getJSONUrl(MyHttpHandler.HTTP_UPDATEMYCHILDSINFO, myApp.getMySharedPreference().getSessionKey());
                        OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[]{
                                new OkHttpClientManager.Param("StudID", String.valueOf(stud.getStudID())),
                                new OkHttpClientManager.Param("VType", String.valueOf(MyChildsInfoEditor.VTYPE_SEX)),
                                new OkHttpClientManager.Param("DValue", sex)
                        };
                        // Unlike the birthday, the sex label stays unchanged until mHandler
                        // receives a success reply.
                        httpHandler.postHttp(httpUrl, params, mHandler, MyHttpHandler.HTTP_UPDATEMYCHILDSINFO);

                    }
                });
                // sexSelectIndex is a field kept between dialogs; each dialog starts at the label's
                // sex, not at a choice left by a cancelled one.
                sexSelectIndex=0;
                if ("女".equals(tv_sex.getText().toString())) {
                    sexSelectIndex=1;
                }
                sexBuilder.setSingleChoiceItems(new String[]{"男", "女"}, sexSelectIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sexSelectIndex = which;
                    }
                });
                sexBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel sends nothing; the next opening resets sexSelectIndex from the
                        // label.
                        dialog.cancel();
                    }
                });

                sexBuilder.show();
                break;
            case R.id.id_mychilds_info_btn_birthday:
                // An empty birthday opens the picker at today's date; otherwise the label text is
                // parsed back to a date.
                if ("".equals(tv_birthday.getText().toString().trim()))
                    pvTime.setTime(new Date());
                else
                    pvTime.setTime(DateUtils.getStringToShortDate(tv_birthday.getText().toString().trim()));
                pvTime.show();
                break;
            case R.id.id_mychilds_info_btn_address:
                Intent addressIntent = new Intent(MyChildsInfo.this, MyChildsInfoEditor.class);
                addressIntent.putExtra("VTYPE", MyChildsInfoEditor.VTYPE_ADDRESS);
                addressIntent.putExtra("STUDID", stud.getStudID());
                addressIntent.putExtra("Title", "更改家庭地址");
                addressIntent.putExtra("Remark", "");
                addressIntent.putExtra("EditContent", tv_address.getText().toString().trim());
                this.startActivityForResult(addressIntent, MYCHILDS_INFO_EDITOR_RESULT);
                break;
            case R.id.id_mychilds_info_btn_appellation:
                Intent appellationIntent = new Intent(MyChildsInfo.this, MyChildsInfoEditor.class);
                appellationIntent.putExtra("VTYPE", MyChildsInfoEditor.VTYPE_APPELATION);
                appellationIntent.putExtra("STUDID", stud.getStudID());
                appellationIntent.putExtra("Title", "我是孩子的");
                appellationIntent.putExtra("Remark", "");
                appellationIntent.putExtra("EditContent", tv_appellation.getText().toString().trim());
                this.startActivityForResult(appellationIntent, MYCHILDS_INFO_EDITOR_RESULT);
                break;
            case R.id.id_mychilds_info_btn_timecard:
                Intent icIntent = new Intent(this, MyChildsICCards.class);
                // The cast needs the list implementation to be Serializable; edits come back as a
                // new list under MYCHILDS_INFO_IC_CARD_RESULT.
                icIntent.putExtra("STUDTIMECARD", (Serializable) stud.getStudTimeCard());
                icIntent.putExtra("STUDID", stud.getStudID());
                icIntent.putExtra("STUDNAME", stud.getName().trim());
                this.startActivityForResult(icIntent, MYCHILDS_INFO_IC_CARD_RESULT);

                break;
            case R.id.id_action_bar_left_imgbutton:
                // Same hand-back as onBackPressed, so both exit paths pass on the edited model.
                MyChilds.updateStudentModel(stud);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * This handles the birthday save only. The label was already updated optimistically: a failure
     * puts the saved birthday back, a success stores the new one in the model.
     */
    Handler dateHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoadingDialog.dismissLoadingDialog();
            if (msg.what == MyHttpHandler.HTTP_UPDATEMYCHILDSINFO) {
                String json = msg.getData().getString("Result");
                // Any trimmed reply other than "0" counts as a failure.
                if (!"0".equals(json.trim())) {
                    DialogUitls.showToast(MyChildsInfo.this, "保存失败");
                    tv_birthday.setText(stud.getBirthDay());
                } else {
                    // The label holds the yyyy-MM-dd text that onTimeSelect wrote, so stud stores
                    // the same format it was first shown in.
                    stud.setBirthDay(tv_birthday.getText().toString());
                }
            }
        }

        ;
    };
    /**
     * Serves two requests, the sex save and the icon upload, told apart by msg.what; the loading
     * dialog is dismissed for either one.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoadingDialog.dismissLoadingDialog();

            if (msg.what == MyHttpHandler.HTTP_UPDATEMYCHILDSINFO) {
                String json = msg.getData().getString("Result");
                LogUtil.e("MyInfos", "JSON:" + json);
                if ("0".equals(json.trim())) {
                    // Uses the field's value when the reply arrives. The dialog sets it, and
                    // reopening the dialog resets it from the label.
                    tv_sex.setText(sexSelectIndex == 0 ? "男" : "女");
                    stud.setSex(sexSelectIndex == 0 ? "男" : "女");
                } else {
                    DialogUitls.showToast(MyChildsInfo.this, "保存失败");
                }
            } else if (msg.what == MyHttpHandler.HTTP_PUT_STUDICON) {
                String json = msg.getData().getString("Result");
                LogUtil.e("MyInfos", "JSON:" + json);

                // On failure only a toast is shown. The local JPEG written before the upload stays
                // in place, and initIcon already displays it.
                if (!"0".equals(json.trim())) {
                    DialogUitls.showToast(MyChildsInfo.this, "上传头像失败，请重试...");
                }
            }
        }

        ;
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MYCHILDS_INFO_EDITOR_RESULT) {
            if (resultCode == RESULT_OK && data != null) {
                // The editor returns the field type and the trimmed value. Only name, address and
                // appellation are applied here; other types are ignored.
                int vType = data.getIntExtra("vType", 0);
                String value = data.getStringExtra("value");

                switch (vType) {
                    case MyChildsInfoEditor.VTYPE_STUDNAME:
                        tv_name.setText(value);
                        stud.setName(value);
                        break;
                    case MyChildsInfoEditor.VTYPE_ADDRESS:
                        tv_address.setText(value);
                        stud.setAddress(value);
                        break;
                    case MyChildsInfoEditor.VTYPE_APPELATION:
                        tv_appellation.setText(value);
                        stud.setAppellation(value);
                        break;
                    default:
                        break;
                }

            }
        } else if (requestCode == MYCHILDS_INFO_IC_CARD_RESULT) {
            if (resultCode == RESULT_OK && data != null) {
                // The editing screen sends back a full replacement list, and the label count is
                // rebuilt from it the same way initData builds it.
                List<StudentModel.StudTimeCard> cardlist = (List<StudentModel.StudTimeCard>) data.getSerializableExtra("STUDTIMECARD");
                stud.setStudTimeCard(cardlist);
                tv_timecard.setText((stud.getStudTimeCard() != null ? stud.getStudTimeCard().size() : "0") + "张卡");
            }
        } else if (requestCode == REQUST_PHOTO) {
            if (resultCode == RESULT_OK) {
                // 获取返回的图片列表
                List<String> path = data.getStringArrayListExtra("select_result");

                Intent intent = new Intent(MyChildsInfo.this, ClipImageActivity.class);
                // The picker runs in single-select mode, so only the first path is used.
                intent.putExtra("path", path.get(0));
                startActivityForResult(intent, REQUST_CROP_PHOTO);

            }
        }
        if (requestCode == REQUST_CROP_PHOTO) {
            if (resultCode == RESULT_OK) {
                //上传头像
                String fileName = data.getStringExtra("crop_image");
                // The cropped image is decoded and saved again at quality 100 under the fixed
                // per-student name, which overwrites the earlier icon. That same file is then
                // uploaded as student_icon.
                Bitmap bmp = BitmapFactory.decodeFile(fileName);
                ToolUtils.SaveImageToJPEG(bmp, myApp.getMySharedPreference().getAppStudIconPath(), "stud_icon_" + stud.getStudID() + ".jpg", 100);
                String imgUrl = httpHandler.getPutImageUrl(MyHttpHandler.HTTP_PUT_STUDICON,
                        myApp.getMySharedPreference().getSessionKey());

                File file = new File(myApp.getMySharedPreference().getAppStudIconPath(),
                        "stud_icon_" + stud.getStudID() + ".jpg");

                httpHandler.postFile(imgUrl, file, "student_icon", mHandler, MyHttpHandler.HTTP_PUT_STUDICON);

                // Picasso caches by file, so without invalidating, initIcon would show the old
                // bitmap even though the file on disk has changed.
                Picasso.with(MyChildsInfo.this).invalidate(file);

                //替换用户头像
                initIcon();
                // The dialog is shown after the upload starts; mHandler dismisses it when either
                // reply arrives.
                LoadingDialog.showLoadingDialog(MyChildsInfo.this,"上传头像中...");

            }
        }
    }


}
