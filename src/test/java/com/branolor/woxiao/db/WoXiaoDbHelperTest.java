/*
 * Exercises WoXiaoDbHelper on Robolectric's SQLite with a bare Application, writing rows for owner
 * ME and reading them back. The tests cover paging and ordering, unread counts, trimming of names,
 * locking, and upgrades from old schemas. WoXiaoDbHelper and the DBHelper under it are both
 * singletons: dropSingletons closes the database and clears both instances after each test. The
 * upgrade test also calls dropSingletons before each version, so the next call opens the newly
 * written file. JUnit makes a new test object for every test, so the field db takes a fresh helper
 * instance each time.
 */
package com.branolor.woxiao.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.branolor.woxiao.entity.Chat_HistoryEntity;
import com.branolor.woxiao.entity.Chat_ListEntity;
import com.branolor.woxiao.entity.Contacts_FamilyEntity;
import com.branolor.woxiao.entity.CourseEntity;
import com.branolor.woxiao.entity.HomeWorkEntity;
import com.branolor.woxiao.entity.NoticeEntity;
import com.branolor.woxiao.util.DateUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** 本地库：聊天记录、会话列表未读数、作业/通知列表 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WoXiaoDbHelperTest {
    /**
     * Owner id that every row written here carries.
     */
    private static final int ME = 42;
    private final WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void dropSingletons() throws Exception {
        // Closes the shared database before both instance fields are cleared; DBHelper's field is
        // private and is cleared by reflection.
        DBHelper.getInstance(null).close();
        Field f = DBHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        WoXiaoDbHelper.instance = null;
    }

    @Test
    public void chatHistory_pagesBackFromNewest() {
        // 25 messages, m1 to m25, with message ids 1001 to 1025 and all sharing one date.
        for (int i = 1; i <= 25; i++) {
            Chat_HistoryEntity h = new Chat_HistoryEntity();
            h.setOwn_User_ID(ME);
            h.setTarget_User_ID(7);
            h.setTargetType(1);
            h.setInOut(i % 2);
            h.setMSG("m" + i);
            h.setSDate("2024-01-05 08:30:15");
            h.setMsg_ID(1000 + i);
            db.addChat_History(h);
        }
        assertEquals(25, db.getChat_History_Count(ME, 7, 1));
        // Offset 0 gives the newest 20 in ascending order: 25 - 20 = 5, so m1 to m5 are left out
        // and the page runs m6 to m25.
        List<Chat_HistoryEntity> page = db.getChat_HistoryList(ME, 7, 1, 0);
        assertEquals(20, page.size());
        assertEquals("m6", page.get(0).getMSG());
        assertEquals("m25", page.get(19).getMSG());
        assertEquals(1025, page.get(19).getMsg_ID());
        // Offset 20 gives the remaining 5, oldest first.
        page = db.getChat_HistoryList(ME, 7, 1, 20);
        assertEquals(5, page.size());
        assertEquals("m1", page.get(0).getMSG());
        assertTrue(db.checkMsgID_Chat_History(ME, 1003));
        // Another target has no history, so the page is empty.
        assertEquals(0, db.getChat_HistoryList(ME, 8, 1, 0).size());
    }

    /**
     * Updates the row when one exists for this owner, target and type, and adds one otherwise, so
     * repeated calls keep a single row per key.
     */
    private void newItem(int target, int type) {
        Chat_ListEntity e = new Chat_ListEntity();
        e.setOwn_User_ID(ME);
        e.setTarget_User_ID(target);
        e.setTargetType(type);
        e.setHaveNew(1);
        e.setPreviewMSG("p");
        e.setLastDateTime("2024-01-05 08:30:15");
        if (db.CheckChat_List(ME, target, type) > 0) db.updateChat_List(e);
        else db.addChat_List(e);
    }

    @Test
    public void chatList_unreadCounts() {
        newItem(7, 1);
        newItem(7, 1);
        newItem(6, 3);
        newItem(ME, 5);
        assertEquals(1, db.CheckChat_List(ME, 7, 1));
        // Three distinct rows are marked new; the asserts below fix the counts at 3, 2 and 0 in
        // that order.
        assertEquals(3, db.getChat_ListNotifyNum(ME));
        db.update_HaveNew(ME, 6, 3);
        assertEquals(2, db.getChat_ListNotifyNum(ME));
        db.clear_HaveNew(ME, 7, 1);
        assertEquals(0, db.getChat_ListNotifyNum(ME));
    }

    @Test
    public void homeworkAndNoticeLists() {
        CourseEntity c = new CourseEntity();
        c.setCourseID(6);
        // Trailing space, which reads back trimmed on the homework row.
        c.setCourseName("语文 ");
        db.addCourse(c);
        for (int i = 1; i <= 12; i++) {
            HomeWorkEntity h = new HomeWorkEntity();
            h.setOwn_User_ID(ME);
            h.setCourseID(6);
            h.setContent("hw" + i);
            // Homework dates rise with i, while notice dates run 100 - i: n1 at 99 down to n12 at
            // 88.
            h.setsDate2(i);
            h.setMsg_ID(i);
            h.setImageIDs("a1|b2");
            db.addHomeWork(h);
            NoticeEntity n = new NoticeEntity();
            n.setOwn_User_ID(ME);
            n.setSend_UserName(" 校长 ");
            n.setContent("n" + i);
            n.setsDate2(100 - i);
            n.setMsg_ID(i);
            n.setReaded(1);
            db.addNotice(n);
        }
        assertEquals(12, db.getHomeWork_Count(ME, 6));
        // The 10 newest homework rows in ascending order: hw3 to hw12, with 12 - 10 = 2 left for
        // offset 10.
        List<HomeWorkEntity> hw = db.getHomeWorkList(ME, 6, 0);
        assertEquals(10, hw.size());
        assertEquals("hw3", hw.get(0).getContent());
        assertEquals("hw12", hw.get(9).getContent());
        assertEquals("语文", hw.get(9).getCourseName());
        assertEquals("a1|b2", hw.get(9).getImageIDs());
        assertEquals(2, db.getHomeWorkList(ME, 6, 10).size());
        db.updateHomeWork(hw.get(9).getID());
        assertEquals(1, db.getHomeWork(hw.get(9).getID()).getReaded());

        // The 10 newest notices are n1 to n10 (dates 99 to 90); ascending order puts n10 first and
        // n1 last.
        List<NoticeEntity> notices = db.getNoticesList(ME, 0);
        assertEquals(10, notices.size());
        assertEquals("n10", notices.get(0).getContent());
        NoticeEntity n = db.getNotice(notices.get(9).getID());
        assertEquals("n1", n.getContent());
        assertEquals("校长", n.getSend_UserName());
        // Readed was set to 1 on insert but reads back 0, and updateNotice then sets it to 1.
        assertEquals(0, n.getReaded());
        db.updateNotice(n.getID());
        assertEquals(1, db.getNotice(n.getID()).getReaded());
        assertEquals(22, db.getSchoolNotifyNum(ME)); // 11 unread of each, summed
    }

    @Test
    public void familyNames_unknownContactIsEmpty_andTheDatabaseIsClosedAfterALookup() {
        Contacts_FamilyEntity f = new Contacts_FamilyEntity();
        f.setOwn_User_ID(ME);
        f.setUserID(5);
        f.setUserName("李爸爸 ");
        f.setStudName("李明");
        db.addContacts_Family(f);
        // Takes hold of the shared database so the check after the lookup can see that the lookup
        // closed it.
        SQLiteDatabase open = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals("李爸爸", db.getFamilyUserName(ME, 5));
        assertFalse(open.isOpen());
        // An owner with no such contact gives an empty string, not null.
        assertEquals("", db.getFamilyUserName(ME, 6));
        assertEquals("", db.getFamilyUserNameAndStudName(ME, 6));
    }

    /** A method outside dbLock must wait while a guarded one works on the shared database. */
    @Test
    public void userInfoAndUpdateMessage_waitForTheLockBeforeClosingTheSharedDatabase() throws Exception {
        // dbLock is private and is read by reflection so the test can hold it.
        Field f = WoXiaoDbHelper.class.getDeclaredField("dbLock");
        f.setAccessible(true);
        for (Runnable r : new Runnable[]{() -> db.setUserInfo(ME, "王", "1", ""), db::updateMessage}) {
            Thread t = new Thread(r);
            // While the test holds the lock, the thread cannot close the database: after 500 ms it
            // must still be open, and the test closes it itself before letting go.
            synchronized (f.get(db)) {
                SQLiteDatabase open = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
                t.start();
                t.join(500);
                assertTrue(open.isOpen());
                open.close();
            }
            t.join();
        }
    }

    /** Databases made by versions 1 to 3 take every later step. */
    @Test
    public void oldDatabase_upgradesThroughEveryStep() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Version 1 has four tables, version 2 adds Contacts_Teacher, and version 3 adds
        // Contacts_Family, Chat_List and Chat_History.
        for (int v = 1; v <= 3; v++) {
            dropSingletons();
            // Deleting the file lets each version start from a schema written only by this loop.
            app.deleteDatabase("xueyou_db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("xueyou_db"), null);
            old.execSQL("CREATE TABLE Course (CourseID INT, CourseName NVARCHAR2(10))");
            old.execSQL("CREATE TABLE HomeWork (Own_User_ID INT, SchoolName NVARCHAR2(30), SectID INT, CourseID int,"
                    + " StudName NVARCHAR2(30), Content TEXT, SDate DATETIME, Readed INT, TeacherID INT)");
            old.execSQL("CREATE TABLE Notice (Own_User_ID INT, Send_UserName NVARCHAR2(40), Content TEXT, SDate DATETIME, Readed INT)");
            old.execSQL("CREATE TABLE Users (User_ID INT, Mobile char(11), Nickname NVARCHAR2(50))");
            if (v >= 2) old.execSQL("CREATE TABLE Contacts_Teacher (Own_User_ID INT, TeacherID INT, TeacherName NVARCHAR2(30))");
            if (v >= 3) {
                old.execSQL("CREATE TABLE Contacts_Family (Own_User_ID int, UserID int, UserMobile char(11), UserName Nvarchar2(30), sex varchar(2), Personal_MSG NVARCHAR2(100),"
                        + " UserName_PinYin_Index NVARCHAR2(1), UserName_PinYin NVARCHAR2(30), StudID int, appSectID int, ClassID char(3), SectName NVARCHAR2(30), StudName NVARCHAR2(30))");
                old.execSQL("CREATE TABLE Chat_List (Own_User_ID INT, Target_User_ID INT, TargetType TINYINT, LastChatDate DATETIME, HaveNew INT, PreviewMSG NVARCHAR2(20))");
                old.execSQL("CREATE TABLE Chat_History (Own_User_ID INT, Target_User_ID INT, TargetType TINYINT, MSG_Type TINYINT, InOut TINYINT, MSG TEXT, SDate DATETIME)");
            }
            old.execSQL("insert into Course values (6, '语文')");
            old.execSQL("insert into Users (User_ID) values (" + ME + ")");
            old.execSQL("insert into HomeWork (Own_User_ID, CourseID, Content, SDate, Readed) values (" + ME + ", 6, 'hw', '2024-01-05 08:30:15', 0)");
            old.execSQL("insert into Notice (Own_User_ID, Content, SDate, Readed) values (" + ME + ", 'n', '2024-01-06 09:00:00', 0)");
            // The stored version decides which upgrade steps the helper runs when it next opens
            // the file.
            old.setVersion(v);
            old.close();

            List<HomeWorkEntity> hw = db.getHomeWorkList(ME, 6, 0);
            assertEquals(1, hw.size());
            // The SDate text must be turned into milliseconds in sDate2.
            assertEquals(DateUtils.getStringToDate("2024-01-05 08:30:15", "yyyy-MM-dd HH:mm:ss").getTime(), hw.get(0).getsDate2());
            assertEquals("n", db.getNoticesList(ME, 0).get(0).getContent());
            assertEquals(2, db.getChat_ListNotifyNum(ME)); // the notice row and the homework row
            assertEquals(0, db.getChat_HistoryList(ME, 7, 1, 0).size());
            assertEquals(0, db.getContacts_FamilyList(ME).size());
            assertEquals(0, db.getMyChilds(ME).size());
            assertEquals(0, db.getADList(0).size());
            assertEquals(0, db.getSubscriptionNewPackageList(ME, ME).size());
        }
    }
}
