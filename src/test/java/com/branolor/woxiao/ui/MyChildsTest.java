/*
 * Follows a parent, 13800000003, through the page of their one child. The list row shows the name,
 * school and icon. Editor screens change the name, appellation and address, and their results are
 * handed back by hand. The sex dialog keeps its label after a cancel. The birthday picker opens at
 * the date shown. An avatar is picked, cropped and uploaded, then zoomed. Going back updates the
 * list, and reopening shows the values the server stored. The name is then set back for other
 * tests, and a page for a student ID that is not this parent's shows that a refused birthday is
 * not displayed.
 */
package com.branolor.woxiao.ui;

import static com.branolor.woxiao.ui.MyInfosTest.centre;
import static com.branolor.woxiao.ui.MyInfosTest.near;
import static com.branolor.woxiao.ui.MyInfosTest.next;
import static com.branolor.woxiao.stub.Launcher.await;
import static com.branolor.woxiao.ui.MyInfosTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.R;
import com.branolor.woxiao.entity.StudentModel;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My children: from the settings tab, as a parent does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyChildsTest {

    @Before
    public void setUp() throws Exception {
        StubServer.forApp();
        Launcher.reset();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Looks up the view in the activity's decor view, so the activity's whole window is
        // searched.
        return text(a.getWindow().getDecorView(), id);
    }

    /** The child's page: name, sex, birthday, address, appellation, cards. */
    static String page(MyChildsInfo info) {
        String s = "";
        for (int id : new int[]{R.id.id_mychilds_info_studname, R.id.id_mychilds_info_sex, R.id.id_mychilds_info_birthday,
                R.id.id_mychilds_info_address, R.id.id_mychilds_info_appellation, R.id.id_mychilds_info_timecard}) {
            // The six values joined by spaces, with the trailing space trimmed, for example "王小刚 男
            // 2014-11-30 南湖路3号 妈妈 0张卡".
            s += text(info, id) + " ";
        }
        return s.trim();
    }

    static boolean shows(ImageView view, int colour) {
        Drawable d = view.getDrawable();
        // Passes only for a bitmap whose centre pixel is near the colour, so an image still
        // loading reads as false.
        return d instanceof BitmapDrawable && near(centre(((BitmapDrawable) d).getBitmap()), colour);
    }

    /** Opens the editor from a row of the child's page, saves the value, hands the result back. */
    static void edit(MyChildsInfo info, int row, String value) throws Exception {
        info.findViewById(row).performClick();
        MyChildsInfoEditor editor = next(MyChildsInfoEditor.class);
        ((EditText) editor.findViewById(R.id.id_mychildsinfos_editor_et_value)).setText(value);
        editor.findViewById(R.id.id_action_bar_btn_right).performClick();
        // The editor finishes only after the save is answered; the result is then handed to the
        // page, as Robolectric does not route it.
        await(editor::isFinishing);
        shadowOf(info).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** Sets a date in the birthday picker; returns the date it opened at. */
    static String pickDate(MyChildsInfo info, int year, int month, int day) {
        info.findViewById(R.id.id_mychilds_info_btn_birthday).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker p = date.getDatePicker();
        // DatePicker months count from 0, hence +1 in the text; updateDate takes the same 0-based
        // month, so (2014, 0, 15) means 15 January 2014.
        String opened = String.format("%d-%02d-%02d", p.getYear(), p.getMonth() + 1, p.getDayOfMonth());
        date.updateDate(year, month, day);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        return opened;
    }

    /** Settings tab, 我的孩子: the list, once the stand-in's answer (one child) is shown. */
    static ListView openMyChilds(MainActivity main) throws Exception {
        main.findViewById(R.id.id_tab_settings).performClick();
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.id_btn_mychilds).performClick();
        ListView lv = next(MyChilds.class).findViewById(R.id.id_mychilds_listview);
        // Waits until the server's list, one child, is shown.
        await(() -> lv.getChildCount() == 1);
        return lv;
    }

    @Test
    public void myChild_listed_edited_handedBackToTheList() throws Exception {
        MainActivity main = MyInfosTest.logIn(Launcher.launch(), "13800000003", "888888");
        ListView lv = openMyChilds(main);
        View row = lv.getChildAt(0);
        assertEquals("王小刚", text(row, R.id.id_item_mychilds_txt_name));
        assertEquals("实验小学 - 三年级一班", text(row, R.id.id_item_mychilds_info));
        ImageView rowIcon = row.findViewById(R.id.id_item_mychilds_icon);
        // The row icon is downloaded asynchronously, so the test polls for its colour.
        await(() -> shows(rowIcon, 0xff7986cb)); // the child's icon from the stand-in

        row.performClick();
        MyChildsInfo info = next(MyChildsInfo.class);
        assertEquals("王小刚 男 2014-11-30 南湖路3号 妈妈 0张卡", page(info));

        edit(info, R.id.id_mychilds_info_btn_studname, "王小强");
        edit(info, R.id.id_mychilds_info_btn_appellation, "奶奶");
        edit(info, R.id.id_mychilds_info_btn_address, "北湖路5号");
        // The last of the three saves shows this toast.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("王小强 男 2014-11-30 北湖路5号 奶奶 0张卡", page(info));

        info.findViewById(R.id.id_mychilds_info_btn_sex).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // Choosing 女 then cancelling must leave the page unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        info.findViewById(R.id.id_mychilds_info_btn_sex).performClick();
        AlertDialog sex = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog reopens at the label's value, 男 at index 0, not at the cancelled choice.
        assertEquals(0, sex.getListView().getCheckedItemPosition()); // the label's 男, not the cancelled choice
        sex.getListView().performItemClick(null, 1, 1);
        sex.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> text(info, R.id.id_mychilds_info_sex).equals("女"));

        assertEquals("2014-11-30", pickDate(info, 2014, 0, 15)); // opened at the birthday shown
        // Month 0 from the picker is shown as 01.
        await(() -> text(info, R.id.id_mychilds_info_birthday).equals("2014-01-15"));

        // avatar: item 0 picks and crops a photo, uploaded (PutImage 3); item 1 zooms it
        info.findViewById(R.id.id_mychilds_info_icon).performClick();
        // Item 0 picks a photo and crops it; the upload then changes the page's icon.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        MyInfosTest.pickAndCrop(info, Color.BLUE);
        ImageView icon = info.findViewById(R.id.id_mychilds_info_icon);
        await(() -> shows(icon, Color.BLUE));
        info.findViewById(R.id.id_mychilds_info_icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // Item 1 of the same menu opens the zoom screen with the uploaded picture.
        assertTrue(shows(next(ZoomImageActivity.class).findViewById(R.id.id_zoomimage), Color.BLUE));

        // back: the list shows the edited child; a new list from the stand-in has every change
        info.findViewById(R.id.id_action_bar_left_imgbutton).performClick();
        // Lets the closed page's update reach the list before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("王小强", text(lv.getChildAt(0), R.id.id_item_mychilds_txt_name));
        await(() -> shows((ImageView) lv.getChildAt(0).findViewById(R.id.id_item_mychilds_icon), Color.BLUE));
        // Opening the list again fetches from the server, so the values shown prove that each
        // change was stored.
        openMyChilds(main).getChildAt(0).performClick();
        MyChildsInfo fresh = next(MyChildsInfo.class);
        assertEquals("王小强 女 2014-01-15 北湖路5号 奶奶 0张卡", page(fresh));
        edit(fresh, R.id.id_mychilds_info_btn_studname, "王小刚"); // the name back, for the other tests

        // a birthday the stand-in refuses (not this parent's child) is not shown as saved
        StudentModel other = (StudentModel) fresh.getIntent().getSerializableExtra("STUDENTMODEL");
        // A copy of the page's child model with student ID 502, a child that is not this parent's,
        // so the server refuses saves made for it.
        other.setStudID(502);
        Intent notMine = new Intent(fresh, MyChildsInfo.class).putExtra("STUDENTMODEL", other);
        MyChildsInfo refused = Robolectric.buildActivity(MyChildsInfo.class, notMine).setup().get();
        pickDate(refused, 2013, 5, 1);
        waitForToast("保存失败");
        // After the refusal, the birthday label keeps the earlier date.
        assertEquals("2014-01-15", text(refused, R.id.id_mychilds_info_birthday));
    }
}
