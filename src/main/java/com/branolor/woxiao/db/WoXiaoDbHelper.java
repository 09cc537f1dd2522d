/*
 * Stores the app's local data in SQLite for each signed-in account: courses, users, homework,
 * notices, chat sessions and history, contacts, children, ads and subscription items. Each method
 * that reaches the database holds dbLock, opens the database through
 * DBHelper.getInstance(mContext).getWritableDatabase(), runs its statement or query, copies cursor
 * columns by position into entity objects, and closes the database before returning. Most tables
 * are keyed by own_user_id, and rows are handed back to callers with the SQLite rowid as their ID,
 * which the ID-based update and delete methods take again. Paged lists count rows first and then
 * turn a RowIndex into a LIMIT offset. The combined message feeds and unread totals are built with
 * UNION queries over several tables, and list-valued subscription fields are stored as Gson JSON
 * text.
 */
package com.branolor.woxiao.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branolor.woxiao.entity.ADListEntity;
import com.branolor.woxiao.entity.Chat_HistoryEntity;
import com.branolor.woxiao.entity.Chat_ListEntity;
import com.branolor.woxiao.entity.Contacts_FamilyEntity;
import com.branolor.woxiao.entity.Contacts_TeacherEntity;
import com.branolor.woxiao.entity.CourseEntity;
import com.branolor.woxiao.entity.HomeWorkEntity;
import com.branolor.woxiao.entity.MessagesEntity;
import com.branolor.woxiao.entity.NoticeEntity;
import com.branolor.woxiao.entity.StudentModel;
import com.branolor.woxiao.entity.UserEntity;
import com.branolor.woxiao.entity.subscription.ArticlePackageEntity;
import com.branolor.woxiao.entity.subscription.FunctionMenuEntity;
import com.branolor.woxiao.entity.subscription.SubScriptionEntity;
import com.branolor.woxiao.entity.subscription.SubscriptionPackageEntity;
import com.branolor.woxiao.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The only fields are the context, the lock and a Gson instance. All lasting state lives in the
 * tables reached through DBHelper, so the results depend only on what is stored there.
 */
public class WoXiaoDbHelper {

    /**
     * The context given at construction is passed to DBHelper.getInstance on every call. Through
     * getInstance, only the first caller's context is ever kept.
     */
    private Context mContext;
    /**
     * A zero-length array used only as the monitor that serializes this helper's database work.
     * Every method that opens the database takes it.
     */
    private byte[] dbLock = new byte[0];
    /**
     * Turns the FunctionMenu and ArticlePackage lists into JSON text for their columns, and turns
     * that text back into typed lists on reads.
     */
    Gson gson;

    /**
     * The constructor is public, so a helper built here instead of through getInstance has its own
     * dbLock. Its calls then do not wait for calls on the shared instance.
     */
    public WoXiaoDbHelper(Context context) {
        mContext = context;
        gson=new Gson();
    }


    /**
     * Created lazily by getInstance. Once it is set, later calls return it whatever context they
     * pass in.
     */
    public static WoXiaoDbHelper instance = null;

    /**
     * The outer null check skips the class lock once the helper exists. The inner check, made
     * while holding the lock, stops two threads that both saw null from building two helpers with
     * two separate dbLock monitors.
     */
    public static WoXiaoDbHelper getInstance(Context context) {
        if (WoXiaoDbHelper.instance == null) {
            synchronized (WoXiaoDbHelper.class) {
                if (WoXiaoDbHelper.instance == null) {
                    WoXiaoDbHelper.instance = new WoXiaoDbHelper(context);
                }
            }
        }
        return WoXiaoDbHelper.instance;
    }

    /**
     * 添加课程
     *
     * @param course
     */
    public void addCourse(CourseEntity course) {
        // The course name is trimmed before it is bound, so a null name throws
        // NullPointerException before the insert runs and nothing is written. No check for an
        // existing courseid is made here, so whether a repeated id is rejected depends on the
        // Course table's definition.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "insert into Course (courseid,courseName) values (?,?)";
            db.execSQL(sql, new Object[]{course.getCourseID(), course.getCourseName().trim()});
            db.close();
        }
    }

    /**
     * 删除所有课程
     */
    public void deleteCourse() {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Empties the course table for every user at once. Homework rows stay, but
            // getHomeWorkList, getHomeWork and getMessageList join homework to course, so that
            // homework drops out of them until its course is added again.
            String sql = "delete from course";
            db.execSQL(sql);
            db.close();
        }
    }

    /**
     * Returns null when no course has this id. Otherwise it returns an entity filled from the
     * first matching row. The int id is passed as a string because rawQuery binds only string
     * arguments.
     */
    public CourseEntity getCourse(int courseID) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "select courseid,coursename from course where courseID=?";
            Cursor cursor = db.rawQuery(sql, new String[]{"" + courseID});
            CourseEntity course = new CourseEntity();
            // Checking getCount first separates the not-found case, which sets the result to null,
            // from the found case, which fills the entity from the first row.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    course.setCourseID(cursor.getInt(0));
                    course.setCourseName(cursor.getString(1));
                }
                db.close();
                cursor.close();
            } else {
                db.close();
                cursor.close();
                course = null;
            }
            return course;
        }
    }

    /**
     * 新增用户信息
     *
     * @param user
     */
    public void addUsers(UserEntity user) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // LoginStatus is bound as its decimal text. LastLoginTime is not taken from the
            // entity: it is the time of the insert, formatted by DateUtils with the yyyy-MM-dd
            // HH:mm:ss pattern. NickName, sex and Personal_MSG are left for setUserInfo to fill.
            String sql = "insert into users (User_ID,Session_Key,Mobile,Password,LoginStatus,LastLoginTime)values (?,?,?,?,?,?)";
            db.execSQL(sql, new Object[]{user.getUserID(), user.getSession_Key(), user.getMobile(), user.getPassword(), "" + user.getLoginStatus(), DateUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss")});
            db.close();
        }
    }

    /**
     * Changes only the three profile columns of an existing users row. When no row has this
     * userID, nothing is changed and no row is added, so addUsers must have run for the user
     * first.
     */
    public void setUserInfo(int userID, String nickName, String sex, String pMsg) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "update users set NickName=?, sex=?,Personal_MSG=? Where User_ID=?";
            db.execSQL(sql, new Object[]{nickName, sex, pMsg, userID});
            db.close();
        }
    }

    /**
     * Same as the four-argument form, but Mobile is also rewritten. The bound values follow the
     * placeholder order, with userID last for the WHERE clause.
     */
    public void setUserInfo(int userID, String mobile, String nickName, String sex, String pMsg) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "update users set mobile=?, NickName=?, sex=?,Personal_MSG=? Where User_ID=?";
            db.execSQL(sql, new Object[]{mobile, nickName, sex, pMsg, userID});
            db.close();
        }
    }

    /**
     * 更新用户信息
     *
     * @param user
     */
    public void setUsers(UserEntity user) {
        // Rewrites the login columns for the entity's user and stamps LastLoginTime with the
        // current time again. The profile columns written by setUserInfo keep their values.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "update users set Session_Key=?,mobile=?,password=?,loginstatus=?,lastLoginTime=? Where User_ID=?";
            db.execSQL(sql, new Object[]{user.getSession_Key(), user.getMobile(), user.getPassword(), user.getLoginStatus(), DateUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"), user.getUserID()});
            db.close();
        }
    }

    /**
     * 更新用户信息的单个字段
     *
     * @param userID
     * @param colName 列名
     * @param value   更新值
     */
    public void setUsers(int userID, String colName, String value) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The column name is pasted into the SQL text because SQLite placeholders bind values,
            // not identifiers, while value and userID stay bound. colName must be an actual users
            // column. For example, "NickName" gives: update users set NickName=? Where User_ID=?
            String sql = "update users set " + colName + "=? Where User_ID=?";
            db.execSQL(sql, new Object[]{value, userID});
            db.close();
        }
    }

    /**
     * Returns the trimmed nickname. It returns an empty string when the user row is missing or its
     * NickName is null, so callers never receive null.
     */
    public String getUserName(int userID) {
        UserEntity user = getUsers(userID);
        return user == null ? "" : user.getNickName() != null ? user.getNickName().trim() : "";
    }

    /**
     * 获取用户信息
     *
     * @param userID
     * @return
     */
    public UserEntity getUsers(int userID) {
        // Returns null when no users row matches. Otherwise the entity is filled from the first
        // row by column position, so the select list and the index numbers below must change
        // together.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("select User_ID,Mobile,password,NickName,Session_Key,sex,LoginStatus,LastLoginTime,GPS_X,GPS_Y,Personal_MSG from users where User_ID=?", new String[]{userID + ""});
            UserEntity users = new UserEntity();
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    users.setUserID(cursor.getInt(0));
                    users.setMobile(cursor.getString(1) != "" ? cursor.getString(1) : "");
                    users.setPassword(cursor.getString(2) != "" ? cursor.getString(2) : "");
                    users.setNickName(cursor.getString(3) != "" ? cursor.getString(3) : "");
                    users.setSession_Key(cursor.getString(4) != "" ? cursor.getString(4) : "");
                    users.setSex(cursor.getString(5) != "" ? cursor.getString(5) : "");
                    users.setLoginStatus(cursor.getInt(6));
                    // GPS_X and GPS_Y sit at positions 8 and 9 of the select list and are read as
                    // floats.
                    users.setGps_X(cursor.getFloat(8));
                    users.setGps_Y(cursor.getFloat(9));
                    users.setPersonal_MSG(cursor.getString(10) != "" ? cursor.getString(10) : "");
                }
                db.close();
                cursor.close();
            } else {
                db.close();
                cursor.close();
                users = null;
            }
            return users;
        }
    }


    /***************************** 校内信息【数据管理 开始】 *******************************/


    /**
     * 添加作业
     *
     * @param homeWork
     */
    public void addHomeWork(HomeWorkEntity homeWork) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Readed is stored as the entity gives it. addNotice, by contrast, always writes 0, so
            // for homework the caller decides whether the new row counts as unread in
            // getHomeWorkNotifyNum.
            db.execSQL("insert into HomeWork (own_user_id,schoolname,sectid,courseid,studname,content,sdate,readed,teacherid,msg_id,sdate2,ImageIDs) values(?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{
                            homeWork.getOwn_User_ID(),
                            homeWork.getSchoolName(),
                            homeWork.getSectID(),
                            homeWork.getCourseID(),
                            homeWork.getStudName(),
                            homeWork.getContent(),
                            homeWork.getsDate(),
                            homeWork.getReaded(),
                            homeWork.getTeacherID(),
                            homeWork.getMsg_ID(),
                            homeWork.getsDate2(),
                            homeWork.getImageIDs()
                    });
            // last_insert_rowid reports the last insert made on this connection, so it has to be
            // queried on this db before close. The long result is narrowed to int for the entity's
            // ID.
            homeWork.setID((int) android.database.DatabaseUtils.longForQuery(db, "select last_insert_rowid()", null)); // 事件带出的实体按 rowid 标记已读、删除
            db.close();
        }
    }

    /**
     * 作业列表
     *
     * @return
     */
    public List<HomeWorkEntity> getHomeWorkList(int Own_User_ID) {
        // The inner join with course leaves out homework whose courseid has no course row. Rows
        // come newest first by sdate2, which is read as a long; sdate is carried along as a string
        // and plays no part in the ordering.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            List<HomeWorkEntity> list = new ArrayList<HomeWorkEntity>();
            // The columns are read back by position 0 to 13 in this exact order. homework.rowid
            // becomes the ID that updateHomeWork and deleteHomeWork(int) take.
            Cursor c = db.rawQuery("select homework.rowid,homework.own_user_id,homework.schoolname,homework.sectid,homework.courseid,homework.studname,homework.content,homework.sdate,homework.readed,homework.teacherid" +
                    " ,course.coursename,homework.msg_id,homework.sdate2,homework.ImageIDs" +
                    " from homework ,course where homework.courseid=course.courseid and homework.own_user_id=? order by homework.sdate2 desc ", new String[]{Own_User_ID + ""});
            while (c.moveToNext()) {
                HomeWorkEntity homeWork = new HomeWorkEntity();
                homeWork.setID(c.getInt(0));
                homeWork.setOwn_User_ID(c.getInt(1));
                homeWork.setSchoolName(c.getString(2));
                homeWork.setSectID(c.getInt(3));
                homeWork.setCourseID(c.getInt(4));
                homeWork.setStudName(c.getString(5));
                homeWork.setContent(c.getString(6));
                homeWork.setsDate(c.getString(7));
                homeWork.setReaded(c.getInt(8));
                homeWork.setTeacherID(c.getInt(9));
                homeWork.setCourseName(c.getString(10));
                homeWork.setMsg_ID(c.getLong(11));
                homeWork.setsDate2(c.getLong(12));
                homeWork.setImageIDs(c.getString(13));
                list.add(homeWork);
            }
            c.close();
            db.close();
            return list;
        }
    }

    /**
     * 作业数量
     *
     * @param Own_User_ID
     * @param courseID
     * @return
     */
    public int getHomeWork_Count(int Own_User_ID, int courseID) {
        // Counts homework rows for one user and course straight from the homework table. The paged
        // getHomeWorkList uses this count to turn a RowIndex into an offset.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery("select count(*) from Homework where own_user_id=? and courseid=?", new String[]{Own_User_ID + "", courseID + ""});
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
            db.close();
            return count;
        }
    }

    /**
     * 获取作业List
     *
     * @param Own_User_ID
     * @param courseID
     * @param RowIndex
     * @return
     */
    public List<HomeWorkEntity> getHomeWorkList(int Own_User_ID, int courseID, int RowIndex) {
        synchronized (dbLock) {
            // Calling getHomeWork_Count here takes dbLock again, which Java allows for the thread
            // that already holds it. Because the count and the page query run under a single hold,
            // no other call on this helper can add or delete rows between the two.
            int count = getHomeWork_Count(Own_User_ID, courseID);
            String limit = "";
            // RowIndex is how many rows, counted from the newest end, the caller already has. The
            // offset counts back from the end of the ascending list, so each call returns the next
            // older block of up to 10 rows, oldest first within the block. With a count of 25,
            // RowIndex 0 gives limit 15,10 (rows 16 to 25) and RowIndex 10 gives limit 5,10 (rows
            // 6 to 15).
            if (count - (RowIndex + 10) >= 0) {
                limit = "limit " + (count - (RowIndex + 10)) + ",10";
            } else {
                // When fewer than 10 older rows remain, the page starts at offset 0 and takes only
                // what is left. With a count of 25, RowIndex 20 gives limit 0,5, the five oldest
                // rows. RowIndex equal to the count gives limit 0,0 and an empty list.
                limit = "limit 0," + (count - RowIndex);
            }
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            List<HomeWorkEntity> list = new ArrayList<HomeWorkEntity>();
            // The course.courseid=? filter ties the page to the courseID argument. Ascending
            // sdate2 order is what lets the offset computed above count back from the newest row.
            Cursor c = db.rawQuery("select homework.rowid ,homework.own_user_id,homework.schoolname,homework.sectid,homework.courseid,"
                    + "homework.studname,homework.content,homework.sdate,homework.readed,homework.teacherid "
                    + ",course.coursename,homework.msg_id,homework.sdate2 ,homework.ImageIDs from homework ,course "
                    + "where homework.courseid=course.courseid and homework.own_user_id=? "
                    + "and course.courseid=? order by homework.sdate2 asc " + limit,
                    new String[]{Own_User_ID + "", courseID + ""});
            while (c.moveToNext()) {
                HomeWorkEntity homeWork = new HomeWorkEntity();
                homeWork.setID(c.getInt(0));
                homeWork.setOwn_User_ID(c.getInt(1));
                homeWork.setSchoolName(c.getString(2));
                homeWork.setSectID(c.getInt(3));
                homeWork.setCourseID(c.getInt(4));
                homeWork.setStudName(c.getString(5));
                homeWork.setContent(c.getString(6));
                homeWork.setsDate(c.getString(7));
                homeWork.setReaded(c.getInt(8));
                homeWork.setTeacherID(c.getInt(9));
                homeWork.setCourseName(c.getString(10));
                homeWork.setMsg_ID(c.getLong(11));
                homeWork.setsDate2(c.getLong(12));
                homeWork.setImageIDs(c.getString(13));
                list.add(homeWork);
            }
            c.close();
            db.close();
            return list;
        }
    }

    /**
     * 获取作业
     *
     * @param id
     * @return
     */
    public HomeWorkEntity getHomeWork(int id) {
        // Unlike getCourse and getUsers, this returns an entity with no fields set, never null,
        // when the rowid is unknown or its course row is missing from course. Callers must tell
        // the cases apart by the entity's contents.
        HomeWorkEntity homeWork = new HomeWorkEntity();
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery(
                    "select homework.rowid,homework.own_user_id,homework.schoolname,homework.sectid,homework.courseid,"
                            + "homework.studname,homework.content,homework.sdate,homework.readed,homework.teacherid "
                            + ",course.coursename,homework.msg_id,homework.sdate2,homework.ImageIDs"
                            + " from homework ,course where homework.courseid=course.courseid and "
                            + "homework.rowid=?",
                    new String[]{id + ""});
            // At most one row can match, since rowid is unique within homework, so a single
            // moveToFirst is enough.
            if (c.moveToFirst()) {
                homeWork.setID(c.getInt(0));
                homeWork.setOwn_User_ID(c.getInt(1));
                homeWork.setSchoolName(c.getString(2));
                homeWork.setSectID(c.getInt(3));
                homeWork.setCourseID(c.getInt(4));
                homeWork.setStudName(c.getString(5));
                homeWork.setContent(c.getString(6));
                homeWork.setsDate(c.getString(7));
                homeWork.setReaded(c.getInt(8));
                homeWork.setTeacherID(c.getInt(9));
                homeWork.setCourseName(c.getString(10));
                homeWork.setMsg_ID(c.getLong(11));
                homeWork.setsDate2(c.getLong(12));
                homeWork.setImageIDs(c.getString(13));
            }
            c.close();
            db.close();
        }
        return homeWork;
    }

    /**
     * 新信息通知:作业
     *
     * @return
     */
    public int getHomeWorkNotifyNum(int Own_User_ID) {
        // Counts unread homework (readed=0) across all courses of the user. updateHomeWork is the
        // method that lowers this number.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery(
                    "select count(*) from homework where own_user_id=? and readed=0 ",
                    new String[]{Own_User_ID + ""});
            int num = 0;
            if (c.moveToFirst()) {
                num = c.getInt(0);
            }
            c.close();
            db.close();
            return num;
        }
    }

    /**
     * Both ids are ints, so they enter the SQL text as plain digits. Every homework row of that
     * user in that course is removed, and those rows also leave getMessageList.
     */
    public void deleteHomeWork(int own_user_id, int courseID) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from homework where own_user_id=" + own_user_id + " and courseid = " + courseID);
            db.close();
        }
    }

    /**
     * 删除作业
     *
     * @param ID
     */
    public void deleteHomeWork(int ID) {
        // ID is the rowid handed out as the HomeWorkEntity ID by addHomeWork and by the homework
        // list queries.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from homework where rowid=" + ID);
            db.close();
        }
    }

    /**
     * 标记作业为已读
     *
     * @param ID
     */
    public void updateHomeWork(int ID) {
        // Sets readed=1 on one row by rowid. getHomeWorkNotifyNum and getSchoolNotifyNum count
        // only readed=0, so each call on an unread row lowers both by one; a row that is already
        // read leaves them as they are.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("update homework set readed=1 where rowid=" + ID);
            db.close();
        }
    }

    /**
     * 新信息通知:通知
     *
     * @return
     */
    public int getNoticeNotifyNum(int Own_User_ID) {
        // Counts the user's notices still marked readed=0. updateNotice is what lowers this
        // number.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery(
                    "select count(*) from Notice where own_user_id=? and readed=0 ",
                    new String[]{Own_User_ID + ""});
            int num = 0;
            if (c.moveToFirst()) {
                num = c.getInt(0);
            }
            c.close();
            db.close();
            return num;
        }
    }

    /**
     * 添加校内通知（未读）
     */
    public void addNotice(NoticeEntity notice) {
        // The sender name is trimmed, so a null name throws before anything is inserted.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Readed is always written as 0, whatever the entity holds, so every notice stored
            // here starts out counted by getNoticeNotifyNum and getSchoolNotifyNum.
            db.execSQL("insert into Notice (own_user_id,Send_UserName,content,SDate,Readed,msg_id,sdate2,ImageIds) values(?,?,?,?,?,?,?,?)",
                    new Object[]{
                            notice.getOwn_User_ID(),
                            notice.getSend_UserName().trim(),
                            notice.getContent(),
                            notice.getsDate(),
                            0,
                            notice.getMsg_ID(),
                            notice.getsDate2(),
                            notice.getImageIDs()
                    });
            // As in addHomeWork, the rowid is read on this connection before it is closed and
            // narrowed to int.
            notice.setID((int) android.database.DatabaseUtils.longForQuery(db, "select last_insert_rowid()", null)); // 事件带出的实体按 rowid 标记已读、删除
            db.close();
        }
    }

    /**
     * 通知数量
     *
     * @param Own_User_ID
     * @return
     */
    public int getNotice_Count(int Own_User_ID) {
        // Counts every notice of the user, read or not. getNoticesList uses this count to place
        // its page.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery("select count(*) from Notice where own_user_id=?", new String[]{Own_User_ID + ""});
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
            db.close();
            return count;
        }
    }

    /**
     * 获取通知List
     *
     * @return
     */
    public List<NoticeEntity> getNoticesList(int Own_User_ID, int RowIndex) {
        synchronized (dbLock) {
            int count = getNotice_Count(Own_User_ID);
            String limit = "";
            // Paging works as in the homework list, with 10 rows per page. With a count of 12,
            // RowIndex 0 gives limit 2,10, the ten newest rows in ascending order.
            if (count - (RowIndex + 10) >= 0) {
                limit = "limit " + (count - (RowIndex + 10)) + ",10";
            } else {
                // With a count of 12 and RowIndex 10, 12-20 is negative, so this branch gives
                // limit 0,2, the two oldest notices.
                limit = "limit 0," + (count - RowIndex);
            }
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            List<NoticeEntity> list = new ArrayList<NoticeEntity>();
            // There is no join here, so every notice of the user can be reached by paging, ordered
            // by sdate2 within each page.
            Cursor c = db.rawQuery(
                    "select rowid,own_user_id,send_username,content,sdate,readed,msg_id,sdate2,imageIds from Notice where own_user_id=? order by sdate2 asc " + limit,
                    new String[]{Own_User_ID + ""});
            while (c.moveToNext()) {
                NoticeEntity notice = new NoticeEntity();
                notice.setID(c.getInt(0));
                notice.setOwn_User_ID(c.getInt(1));
                notice.setSend_UserName(c.getString(2));
                notice.setContent(c.getString(3));
                notice.setsDate(c.getString(4));
                notice.setReaded(c.getInt(5));
                notice.setMsg_ID(c.getLong(6));
                notice.setsDate2(c.getLong(7));
                notice.setImageIDs(c.getString(8));
                list.add(notice);
            }
            c.close();
            db.close();
            return list;
        }
    }

    /**
     * 获取通知
     *
     * @return
     */
    public NoticeEntity getNotice(int id) {
        // Returns an entity with no fields set, rather than null, when no notice has this rowid.
        NoticeEntity notice = new NoticeEntity();
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery(
                    "select rowid,own_user_id,send_username,content,sdate,readed,msg_id,sdate2,imageIds from notice where rowid=?",
                    new String[]{id + ""});
            if (c.moveToFirst()) {
                notice.setID(c.getInt(0));
                notice.setOwn_User_ID(c.getInt(1));
                notice.setSend_UserName(c.getString(2));
                notice.setContent(c.getString(3));
                notice.setsDate(c.getString(4));
                notice.setReaded(c.getInt(5));
                notice.setMsg_ID(c.getLong(6));
                notice.setsDate2(c.getLong(7));
                notice.setImageIDs(c.getString(8));
            }
            c.close();
            db.close();
        }
        return notice;
    }

    /**
     * 删除所有通知
     */
    public void deleteAllNotice(int own_user_id) {
        // Removes all notices of one user. chat_list rows of targettype 2 are a separate table and
        // are not touched here.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from Notice where own_user_id=" + own_user_id);
            db.close();
        }
    }

    /**
     * 删除该条通知
     */
    public void deleteNotice(int ID) {
        // ID is the notice rowid given out by addNotice, getNoticesList and getNotice.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from Notice where rowid=" + ID);
            db.close();
        }
    }

    /**
     * 标记该条通知为已读
     */
    public void updateNotice(int ID) {
        // Marks one notice read by rowid, which lowers getNoticeNotifyNum and getSchoolNotifyNum
        // by one if it was unread.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("update Notice set readed=1 where rowid=" + ID);
            db.close();
        }
    }

    /**
     * 消息列表(通知、作业、聊天记录)
     *
     * @return
     */
    public List<MessagesEntity> getMessageList(int own_user_id) {
        // Builds a single feed from four sources inside a derived table named messages: notices,
        // homework joined to course, chats with family contacts and chats with teachers. Each
        // branch fills the same nine columns plus sdate2, which the outer select leaves out of its
        // result but still sorts on, newest first.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            List<MessagesEntity> list = new ArrayList<MessagesEntity>();
            // The outer select lists nine columns; their positions are the indexes read in the
            // loop below.
            String tmpSql = "select rowid,own_user_id,title,content,sdate,readed, msgtype,icon_id,noticeNum from ( ";
            // Notice branch: msgtype 2 and icon 0. noticeNum is fixed at 1 for each notice, and
            // the title is the sender name.
            tmpSql += "select rowid,own_user_id,send_username as title,content,sdate,readed, 2 as msgtype,0 as icon_id ,1 as noticeNum ,sdate2 from Notice where own_user_id=? ";
            // Plain UNION drops rows that are equal in every selected column, sdate2 included.
            tmpSql += "union  ";
            // Homework branch: msgtype 3 and the courseid as icon. Homework whose course is
            // missing from the course table is dropped by the join.
            tmpSql += "select homework.rowid,homework.own_user_id,course.coursename as title,homework.content as content,homework.sdate,homework.readed, 3 as msgtype,homework.courseid as icon_id ,1 as noticeNum ,sdate2 from homework,course where homework.courseid=course.courseid and own_user_id=? ";
            tmpSql += "union  ";
            // Family chat branch: only chat_list rows of targettype 0 that have a contacts_family
            // entry for the same owner and user id appear. previewmsg and lastchatdate take the
            // places of content and sdate, readed is fixed at 0, and havenew supplies noticeNum.
            tmpSql += "select chat_list.rowid,chat_list.own_user_id,contacts_family.username as title,chat_list.previewmsg as content,chat_list.lastchatdate as sdate,0 as readed,0 as msgtype,chat_list.target_user_id as icon_id,chat_list.havenew as noticeNum ,sdate2 from chat_list,contacts_family where chat_list.own_user_id=? and chat_list.own_user_id=contacts_family.own_user_id and chat_list.target_user_id=contacts_family.UserID and chat_list.targettype=0 ";
            tmpSql += "union  ";
            // Teacher chat branch: the same as the family branch for targettype 1, matched on
            // contacts_teacher.teacherid, with msgtype 1.
            tmpSql += "select chat_list.rowid,chat_list.own_user_id,contacts_teacher.teachername as title,chat_list.previewmsg as content,chat_list.lastchatdate as sdate,0 as readed,1 as msgtype,chat_list.target_user_id as icon_id,chat_list.havenew as noticeNum ,sdate2 from chat_list,contacts_teacher where chat_list.own_user_id=? and chat_list.own_user_id=contacts_teacher.own_user_id and chat_list.target_user_id=contacts_teacher.teacherid and chat_list.targettype=1 ";
            tmpSql += ") ";
            // The subquery alias is required by SQLite for a select in FROM. ORDER BY can name
            // sdate2 because the subquery exposes it.
            tmpSql += "messages order by sdate2 desc";
            // One own_user_id for each ? in branch order. All four values are equal, but their
            // number must match the four placeholders.
            Cursor c = db.rawQuery(tmpSql, new String[]{own_user_id + "", own_user_id + "", own_user_id + "", own_user_id + ""});
            while (c.moveToNext()) {
                MessagesEntity messages = new MessagesEntity();
                // The ID is a rowid from whichever table the row came from, so two entries can
                // share an ID. The msg type tells which table, and therefore which delete or
                // update method, it belongs to.
                messages.setID(c.getInt(0));
                messages.setOwn_User_ID(c.getInt(1));
                messages.setTitle(c.getString(2));
                messages.setContent(c.getString(3));
                messages.setsDate(c.getString(4));
                messages.setReaded(c.getInt(5));
                messages.setMsg_Type(c.getInt(6));
                messages.setMsg_Icon_ID(c.getInt(7));
                messages.setNoticeNum(c.getInt(8));
                list.add(messages);
            }
            c.close();
            db.close();
            return list;
        }
    }


    /**
     * 消息列表(通知、作业、聊天记录、资讯号)
     *
     * @return
     */
    public List<MessagesEntity> getMessageList2(int own_user_id) {

        // Like getMessageList, but every entry comes from chat_list, one per conversation row.
        // Targettypes 2 and 5 get fixed literal titles, 3 takes the course name, and 0 and 1 take
        // contact names. Rows of any other targettype, and chat rows whose contact or course is
        // missing, are not listed.
        synchronized (dbLock) {

            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            List<MessagesEntity> list = new ArrayList<MessagesEntity>();
            String tmpSql = "select rowid,own_user_id,title,content,sdate,readed, msgtype,icon_id,noticeNum from ( ";
            // Type 2 rows need no join. Their icon is target_user_id, and the title is a fixed
            // string literal rather than a name from another table.
            tmpSql += "select rowid,own_user_id,'通知' as title,previewmsg as content, lastchatdate as sdate,0 as readed,2 as msgtype,target_user_id as icon_id,havenew as noticeNum ,sdate2  from chat_list where own_user_id=? and targettype=2 ";
            tmpSql += "union  ";
            // For type 3 rows, target_user_id holds a courseid, which is how updateMessage fills
            // the per-course sessions it inserts.
            tmpSql += "select chat_list.rowid,chat_list.own_user_id,course.coursename as title,chat_list.previewmsg as content,chat_list.lastchatdate as sdate,0 as readed,3 as msgtype,course.courseid as icon_id,chat_list.havenew as noticeNum,chat_list.sdate2 from chat_list ,course where chat_list.target_user_id=course.courseid and chat_list.own_user_id=? and chat_list.targettype=3 ";
            tmpSql += "union  ";
            tmpSql += "select chat_list.rowid,chat_list.own_user_id,contacts_family.username as title,chat_list.previewmsg as content,chat_list.lastchatdate as sdate,0 as readed,0 as msgtype,chat_list.target_user_id as icon_id,chat_list.havenew as noticeNum ,sdate2 from chat_list,contacts_family where chat_list.own_user_id=? and chat_list.own_user_id=contacts_family.own_user_id and chat_list.target_user_id=contacts_family.UserID and chat_list.targettype=0 ";
            tmpSql += "union  ";
            tmpSql += "select chat_list.rowid,chat_list.own_user_id,contacts_teacher.teachername as title,chat_list.previewmsg as content,chat_list.lastchatdate as sdate,0 as readed,1 as msgtype,chat_list.target_user_id as icon_id,chat_list.havenew as noticeNum ,sdate2 from chat_list,contacts_teacher where chat_list.own_user_id=? and chat_list.own_user_id=contacts_teacher.own_user_id and chat_list.target_user_id=contacts_teacher.teacherid and chat_list.targettype=1 ";
            tmpSql += "union  ";
            // Type 5 rows also need no join. The icon is fixed at 0 and msgtype keeps the
            // targettype value 5.
            tmpSql += "select rowid,own_user_id,'资讯号' as title,previewmsg as content, lastchatdate as sdate,0 as readed,5 as msgtype,0 as icon_id,havenew as noticeNum ,sdate2  from chat_list where own_user_id=? and targettype=5 ";
            tmpSql += ") ";
            tmpSql += "messages order by sdate2 desc";
            // Five branches, so five bound copies of the same id, in branch order.
            Cursor c = db.rawQuery(tmpSql, new String[]{own_user_id + "", own_user_id + "", own_user_id + "", own_user_id + "", own_user_id + ""});
            while (c.moveToNext()) {
                MessagesEntity messages = new MessagesEntity();
                messages.setID(c.getInt(0));
                messages.setOwn_User_ID(c.getInt(1));
                messages.setTitle(c.getString(2));
                messages.setContent(c.getString(3));
                messages.setsDate(c.getString(4));
                messages.setReaded(c.getInt(5));
                messages.setMsg_Type(c.getInt(6));
                messages.setMsg_Icon_ID(c.getInt(7));
                messages.setNoticeNum(c.getInt(8));
                list.add(messages);
            }
            c.close();
            db.close();
            return list;
        }
    }


    /**
     * 添加老师名信息
     *
     * @param teacherEntity
     */
    public void addContacts_Teacher(Contacts_TeacherEntity teacherEntity) {
        // All values are bound as strings, with the ints converted by appending "". Nothing checks
        // for an existing own_user_id and teacherid pair, so repeated calls add rows unless the
        // table forbids it, and getContacts_Teacher then returns the first match.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "insert into Contacts_Teacher (own_user_id,teacherid,teachername,teachermobile,sex,personal_MSG,schoolid,schoolname,sectname,teachername_pinyin_index,teachername_pinyin) ";
            sql += "values (?,?,?,?,?,?,?,?,?,?,?)";
            db.execSQL(sql, new String[]{
                    teacherEntity.getOwn_User_ID() + "",
                    teacherEntity.getTeacherID() + "",
                    teacherEntity.getTeacherName(),
                    teacherEntity.getTeacherMobile(),
                    teacherEntity.getSex(),
                    teacherEntity.getPersonal_MSG(),
                    teacherEntity.getSchoolID() + "",
                    teacherEntity.getSchoolName(),
                    teacherEntity.getSectName(),
                    teacherEntity.getTeacherName_PinYin_Index(),
                    teacherEntity.getTeacherName_PinYin()
            });
            db.close();
        }
    }

    /**
     * The row is matched by the own_user_id argument and the entity's teacher id, not by the
     * entity's own own_user_id field. SectName is not among the columns rewritten.
     */
    public void updateConteacts_Teacher(int own_user_id, Contacts_TeacherEntity entity) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = " UPDATE Contacts_Teacher SET TeacherName=?,TeacherMobile=?,Sex=?,Personal_MSG=?,SchoolID=?,SchoolName=?,TeacherName_PinYin_Index=?,TeacherName_PinYin=? WHERE Own_User_ID=? and TeacherID=?";
            db.execSQL(sql, new Object[]{
                    entity.getTeacherName(),
                    entity.getTeacherMobile(),
                    entity.getSex(),
                    entity.getPersonal_MSG(),
                    entity.getSchoolID(),
                    entity.getSchoolName(),
                    entity.getTeacherName_PinYin_Index(),
                    entity.getTeacherName_PinYin(),
                    own_user_id,
                    entity.getTeacherID()
            });
            db.close();
        }
    }

    /**
     * Removes every teacher contact of the user. The id is an int, so it enters the SQL as digits.
     */
    public void deleteConteacts_Teacher(int own_user_id) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from Contacts_Teacher where own_user_id=" + own_user_id;
            db.execSQL(sql);
            db.close();
        }
    }

    /**
     * Removes a single teacher contact of the user, matched on both ids.
     */
    public void deleteConteacts_Teacher(int own_user_id, int teacherID) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from Contacts_Teacher where own_user_id=" + own_user_id + " and teacherid=" + teacherID;
            db.execSQL(sql);
            db.close();
        }
    }

    /**
     * Returns the trimmed teacher name, or an empty string when no contact matches both ids.
     */
    public String getTeacherName(int own_user_id, int teacherid) {
        Contacts_TeacherEntity teacherEntity = getContacts_Teacher(own_user_id, teacherid);
        return teacherEntity != null ? teacherEntity.getTeacherName().trim() : "";
    }

    /**
     * 获取老师信息
     *
     * @param own_user_id
     * @param teacherid
     * @return
     */
    public Contacts_TeacherEntity getContacts_Teacher(int own_user_id, int teacherid) {
        // Returns null when nothing matches. With several matching rows, only the first is used.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "select own_user_id,teacherid,teachername,teachermobile,sex,personal_MSG,schoolid,schoolname,sectname,teachername_pinyin_index,teachername_pinyin from contacts_teacher where own_user_id=? and teacherid=?";
            Cursor c = db.rawQuery(sql, new String[]{own_user_id + "", teacherid + ""});
            Contacts_TeacherEntity teacherEntity = null;
            if (c.moveToFirst()) {
                teacherEntity = new Contacts_TeacherEntity();
                teacherEntity.setOwn_User_ID(c.getInt(0));
                teacherEntity.setTeacherID(c.getInt(1));
                teacherEntity.setTeacherName(c.getString(2));
                teacherEntity.setTeacherMobile(c.getString(3));
                teacherEntity.setSex(c.getString(4));
                teacherEntity.setPersonal_MSG(c.getString(5));
                teacherEntity.setSchoolID(c.getInt(6));
                teacherEntity.setSchoolName(c.getString(7));
                teacherEntity.setSectName(c.getString(8));
                teacherEntity.setTeacherName_PinYin_Index(c.getString(9));
                teacherEntity.setTeacherName_PinYin(c.getString(10));
            }
            c.close();
            db.close();
            return teacherEntity;
        }
    }

    /**
     * Returns an empty list, not null, when the user has no teacher contacts.
     */
    public List<Contacts_TeacherEntity> getContacts_TeacherList(int own_user_id) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Sorted ascending on the pinyin index column, not on the full name or the pinyin
            // spelling.
            String sql = "select own_user_id,teacherid,teachername,teachermobile,sex,personal_MSG,schoolid,schoolname,sectname,teachername_pinyin_index,teachername_pinyin from contacts_teacher where own_user_id=? order by teachername_pinyin_index asc";
            Cursor c = db.rawQuery(sql, new String[]{own_user_id + ""});
            List<Contacts_TeacherEntity> list = new ArrayList<Contacts_TeacherEntity>();
            while (c.moveToNext()) {
                Contacts_TeacherEntity teacherEntity = new Contacts_TeacherEntity();
                teacherEntity.setOwn_User_ID(c.getInt(0));
                teacherEntity.setTeacherID(c.getInt(1));
                teacherEntity.setTeacherName(c.getString(2));
                teacherEntity.setTeacherMobile(c.getString(3));
                teacherEntity.setSex(c.getString(4));
                teacherEntity.setPersonal_MSG(c.getString(5));
                teacherEntity.setSchoolID(c.getInt(6));
                teacherEntity.setSchoolName(c.getString(7));
                teacherEntity.setSectName(c.getString(8));
                teacherEntity.setTeacherName_PinYin_Index(c.getString(9));
                teacherEntity.setTeacherName_PinYin(c.getString(10));
                list.add(teacherEntity);
            }
            c.close();
            db.close();
            return list;
        }
    }

    /**
     * Removes every family contact of one user; the int id enters the SQL as digits.
     */
    public void deleteContacts_Family(int own_User_ID) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from contacts_family where own_user_id=" + own_User_ID);
            db.close();
        }
    }

    /**
     * The numeric ids are converted with +"" while classID is bound as the entity's own string.
     * The thirteen columns and the thirteen values must stay in the same order.
     */
    public void addContacts_Family(Contacts_FamilyEntity family) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "insert into contacts_family (own_user_id,userID,userMobile,username,sex,personal_msg,userName_PinYin_Index,userName_PinYin,studID,appSectID,classID,sectName,studname) ";
            sql += "values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            db.execSQL(sql, new String[]{
                    family.getOwn_User_ID() + "",
                    family.getUserID() + "",
                    family.getMobile(),
                    family.getUserName(),
                    family.getSex(),
                    family.getPersonal_MSG(),
                    family.getUserName_PinYin_Index(),
                    family.getUserName_PinYin(),
                    family.getStudID() + "",
                    family.getAppSectID() + "",
                    family.getClassID(),
                    family.getSectName(),
                    family.getStudName()
            });
            db.close();
        }
    }

    /**
     * 获取用户姓名
     *
     * @param own_user_id
     * @param userID
     * @return
     */
    public String getFamilyUserName(int own_user_id, int userID) {
        Contacts_FamilyEntity familyEntity = getContacts_Family(own_user_id, userID);
        // getContacts_Family returns null when nothing matches, so "" is returned then.
        return familyEntity != null ? familyEntity.getUserName().trim() : "";
    }

    /**
     * 获取用户（学生）名
     *
     * @param own_user_id
     * @param userID
     * @return
     */
    public String getFamilyUserNameAndStudName(int own_user_id, int userID) {
        // getContacts_Family returns null when no contact matches, which this method checks before
        // trimming the user and student names.
        Contacts_FamilyEntity familyEntity = getContacts_Family(own_user_id, userID);
        // Result looks like "name(student)", or "" when no contact matches.
        return familyEntity == null ? "" : familyEntity.getUserName().trim() + "(" + familyEntity.getStudName().trim() + ")";
    }

    /**
     * 获取用户信息
     *
     * @param own_user_id
     * @param userID
     * @return
     */
    public Contacts_FamilyEntity getContacts_Family(int own_user_id, int userID) {
        // Reads at most the first matching row, copying positions 0 to 12 in the same order as the
        // select list.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "select own_user_id,userID,userMobile,username,sex,personal_msg,userName_PinYin_Index,userName_PinYin,studID,appSectID,classID,sectName,studname from contacts_family where own_user_id=? and userid=?";
            Cursor c = db.rawQuery(sql, new String[]{own_user_id + "", userID + ""});
            // Stays null unless a row matches, so callers that trim its names, like
            // getFamilyUserName, check for null.
            Contacts_FamilyEntity family = null;
            if (c.moveToFirst()) {
                family = new Contacts_FamilyEntity();
                family.setOwn_User_ID(c.getInt(0));
                family.setUserID(c.getInt(1));
                family.setMobile(c.getString(2));
                family.setUserName(c.getString(3));
                family.setSex(c.getString(4));
                family.setPersonal_MSG(c.getString(5));
                family.setUserName_PinYin_Index(c.getString(6));
                family.setUserName_PinYin(c.getString(7));
                family.setStudID(c.getInt(8));
                family.setAppSectID(c.getInt(9));
                family.setClassID(c.getString(10));
                family.setSectName(c.getString(11));
                family.setStudName(c.getString(12));
            }
            c.close();
            db.close();
            return family;
        }
    }

    /**
     * Returns an empty list when the user has no family contacts.
     */
    public List<Contacts_FamilyEntity> getContacts_FamilyList(int own_user_id) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Ordered by the full pinyin spelling of the user name, whereas the teacher list
            // orders by its pinyin index column.
            String sql = "select own_user_id,userID,userMobile,username,sex,personal_msg,userName_PinYin_Index,userName_PinYin,studID,appSectID,classID,sectName,studname from contacts_family where own_user_id=? order by username_pinyin asc";
            Cursor c = db.rawQuery(sql, new String[]{own_user_id + ""});
            List<Contacts_FamilyEntity> list = new ArrayList<Contacts_FamilyEntity>();
            while (c.moveToNext()) {
                Contacts_FamilyEntity family = new Contacts_FamilyEntity();
                family.setOwn_User_ID(c.getInt(0));
                family.setUserID(c.getInt(1));
                family.setMobile(c.getString(2));
                family.setUserName(c.getString(3));
                family.setSex(c.getString(4));
                family.setPersonal_MSG(c.getString(5));
                family.setUserName_PinYin_Index(c.getString(6));
                family.setUserName_PinYin(c.getString(7));
                family.setStudID(c.getInt(8));
                family.setAppSectID(c.getInt(9));
                family.setClassID(c.getString(10));
                family.setSectName(c.getString(11));
                family.setStudName(c.getString(12));
                list.add(family);
            }
            c.close();
            db.close();
            return list;
        }
    }

    /**
     * 添加聊天会话列表
     *
     * @param chat_List
     */
    public void addChat_List(Chat_ListEntity chat_List) {
        // Adds a conversation row. Every other chat_list method finds a conversation by
        // own_user_id, Target_User_ID and TargetType. No existing row is checked for here;
        // CheckChat_List returns the count for that triple, which lets a caller choose between
        // this and updateChat_List.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // HaveNew starts at whatever the entity carries. Later calls to updateChat_List add to
            // it, and clear_HaveNew resets it.
            db.execSQL("insert into Chat_List (own_user_id,Target_User_ID,TargetType,LastChatDate,HaveNew,PreviewMSG,sdate2) values(?,?,?,?,?,?,?)",
                    new Object[]{
                            chat_List.getOwn_User_ID(),
                            chat_List.getTarget_User_ID(),
                            chat_List.getTargetType(),
                            chat_List.getLastDateTime(),
                            chat_List.getHaveNew(),
                            chat_List.getPreviewMSG(),
                            chat_List.getsDate2()
                    });
            db.close();
        }
    }

    /**
     * 清除提醒数量
     *
     * @param own_user_id
     * @param target_user_id
     * @param targettype
     */
    public void clear_HaveNew(int own_user_id, int target_user_id, int targettype) {
        // Resets the unread counter of one conversation to 0. That takes it out of
        // getChat_ListNotifyNum's sum and shows noticeNum 0 in the message lists.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("update chat_list set HaveNew=0 where Own_User_ID=? and Target_User_ID=? and targettype=?",
                    new Object[]{
                            own_user_id,
                            target_user_id,
                            targettype
                    });
            db.close();
        }
    }

    /**
     * 提醒数量减一
     *
     * @param own_user_id
     * @param target_user_id
     * @param targettype
     */
    public void update_HaveNew(int own_user_id, int target_user_id, int targettype) {
        // Lowers the counter by exactly one per call inside SQL, so n messages read need n calls.
        // clear_HaveNew zeroes it in one step.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("update chat_list set HaveNew=HaveNew-1 where Own_User_ID=? and Target_User_ID=? and targettype=?",
                    new Object[]{
                            own_user_id,
                            target_user_id,
                            targettype
                    });
            db.close();
        }
    }

    /**
     * 更新会话聊天列表
     *
     * @param chat_List
     */
    public void updateChat_List(Chat_ListEntity chat_List) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // HaveNew is raised by the entity's value rather than replaced, while the date, the
            // preview and sdate2 are overwritten. For example, a stored HaveNew of 2 and an entity
            // carrying 1 leave 3. When no row matches the triple, nothing is written.
            db.execSQL("update chat_list set LastChatDate=?,HaveNew=HaveNew+?,PreviewMSG=?,sdate2=? where Own_User_ID=? and Target_User_ID=? and targettype=?",
                    new Object[]{
                            chat_List.getLastDateTime(),
                            chat_List.getHaveNew(),
                            chat_List.getPreviewMSG(),
                            chat_List.getsDate2(),
                            chat_List.getOwn_User_ID(),
                            chat_List.getTarget_User_ID(),
                            chat_List.getTargetType()
                    });
            db.close();
        }
    }

    /**
     * 检查是否已经存在该会话
     *
     * @param Own_User_ID
     * @param Target_User_ID
     * @param TargetType
     */
    public int CheckChat_List(int Own_User_ID, int Target_User_ID, int TargetType) {
        // Returns how many conversation rows share this owner, target and type; 0 means none
        // exists yet.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery(
                    "" +
                            "select Count(*) from Chat_List where Own_User_ID=? and Target_User_ID=? and TargetType=? " +
                            "",
                    new String[]{
                            Own_User_ID + "",
                            Target_User_ID + "",
                            TargetType + ""
                    });
            int i = 0;
            // count(*) always yields exactly one row, so the loop runs once and i takes that
            // count.
            while (c.moveToNext()) {
                i = c.getInt(0);
            }
            c.close();
            db.close();
            return i;
        }
    }

    /**
     * 新信息通知
     *
     * @param Own_User_ID
     * @return
     */
    public int getChat_ListNotifyNum(int Own_User_ID) {
        // Sums the unread counters over all conversations of the user except targettypes 4 and 5.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Example: havenew values 2, 0 and 3 on types 0, 1 and 3, plus 4 on type 5, give 2+0+3
            // = 5, because the type 5 row is excluded.
            Cursor c = db.rawQuery(
                    "select sum(HaveNew) from Chat_List where Own_User_ID=? and targetType not in(4,5)",
                    new String[]{
                            Own_User_ID + ""
                    });
            int i = 0;
            while (c.moveToNext()) {
                i = c.getInt(0);
            }
            c.close();
            db.close();
            return i;
        }
    }


    /**
     * 新信息通知:校内（通知、作业）
     *
     * @param Own_User_ID
     * @return
     */
    public int getSchoolNotifyNum(int Own_User_ID) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // UNION ALL keeps both counts, even when they are equal; the loop adds them up.
            String tmpSql = "select count(*) as num from homework where readed=0 and own_user_id=? ";
            tmpSql += "union all ";
            tmpSql += "select count(*) as num from notice where readed=0 and own_user_id=?  ";
            Cursor c = db.rawQuery(
                    tmpSql,
                    new String[]{
                            Own_User_ID + "",
                            Own_User_ID + ""
                    });
            // Example: 3 unread homework rows and 2 unread notices give two result rows, 3 and 2,
            // so 5 is returned.
            int notifyNum = 0;
            while (c.moveToNext()) {
                notifyNum += c.getInt(0);
            }
            c.close();
            db.close();
            return notifyNum;
        }
    }

    /**
     * 聊天会话列表
     *
     * @param Own_User_ID
     * @return
     */
    public List<Chat_ListEntity> getChat_List(int Own_User_ID) {
        // Rows come newest first by sdate2. ID is the chat_list rowid, the value
        // deleteChat_List(int) expects.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            List<Chat_ListEntity> list = new ArrayList<Chat_ListEntity>();
            Cursor c = db.rawQuery(
                    "select rowid,own_user_id,Target_User_ID,TargetType,HaveNew,PreviewMSG,LastChatDate,sdate2 from Chat_List where own_user_id=? order by sdate2 desc ",
                    new String[]{Own_User_ID + ""});
            while (c.moveToNext()) {
                Chat_ListEntity chat_List = new Chat_ListEntity();
                chat_List.setID(c.getInt(0));
                chat_List.setOwn_User_ID(c.getInt(1));
                chat_List.setTarget_User_ID(c.getInt(2));
                chat_List.setTargetType(c.getInt(3));
                chat_List.setHaveNew(c.getInt(4));
                chat_List.setPreviewMSG(c.getString(5));
                chat_List.setLastDateTime(c.getString(6));
                chat_List.setsDate2(c.getLong(7));
                list.add(chat_List);
            }
            c.close();
            db.close();
            return list;
        }
    }


    /**
     * 删除会话列表
     *
     * @param ID
     */
    public void deleteChat_List(int ID) {
        // Removes only the session row. Its Chat_History messages stay until deleteChat_History is
        // called with the same owner, target and type.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from Chat_List where rowid=" + ID);
            db.close();
        }
    }

    /**
     * 删除会话列表
     *
     * @param Own_User_ID
     * @param Target_User_ID
     * @param TargetType
     */
    public void deleteChat_List(int Own_User_ID, int Target_User_ID, int TargetType) {
        // Removes the session by its key triple instead of its rowid. Chat_History rows for it
        // remain, as with the rowid form.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from Chat_List where own_user_id=? and Target_User_ID=? and TargetType=?",
                    new String[]{
                            Own_User_ID + "",
                            Target_User_ID + "",
                            TargetType + ""
                    });
            db.close();
        }
    }

    /**
     * 添加聊天记录
     *
     * @param chat_History
     */
    public void addChat_History(Chat_HistoryEntity chat_History) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // msg_id is the value checkMsgID_Chat_History looks up, so a caller can test it before
            // inserting to avoid storing one message twice. getChat_HistoryList sorts by rowid, so
            // messages come back in the order they were inserted here.
            db.execSQL("insert into Chat_History (own_user_id,Target_User_ID,TargetType,MSG_Type,InOut,MSG,SDate,msg_id,sdate2) values(?,?,?,?,?,?,?,?,?)",
                    new Object[]{
                            chat_History.getOwn_User_ID(),
                            chat_History.getTarget_User_ID(),
                            chat_History.getTargetType(),
                            chat_History.getMSG_Type(),
                            chat_History.getInOut(),
                            chat_History.getMSG(),
                            chat_History.getSDate(),
                            chat_History.getMsg_ID(),
                            chat_History.getsDate2()
                    });
            db.close();
        }
    }

    /**
     * 删除该会话所有聊天记录
     *
     * @param Own_User_ID
     * @param Target_User_ID
     * @param TargetType
     */
    public void deleteChat_History(int Own_User_ID, int Target_User_ID, int TargetType) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Clears every stored message of one conversation. The chat_list session row is left
            // in place.
            db.execSQL("delete from Chat_History where Own_User_ID=? and Target_User_ID=? and TargetType=?",
                    new String[]{
                            Own_User_ID + "",
                            Target_User_ID + "",
                            TargetType + ""
                    });
            db.close();
        }
    }

    /**
     * 删除记录
     *
     * @param id
     */
    public void deleteChat_History(int id) {
        // Removes one message by the rowid that getChat_HistoryList hands out as its ID.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from Chat_History where rowid=? ",
                    new String[]{id + ""});
            db.close();
        }
    }

    /***
     * 设置图片地址
     * @param own_user_id
     * @param targer_user_id
     * @param targetType
     * @param imageID
     * @param resultImageID
     */
    public void setChat_History_Image(int own_user_id, int targer_user_id, int targetType, String imageID, String resultImageID) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Only rows with MSG_Type 1 in this conversation whose MSG equals imageID get
            // resultImageID as their new MSG. Every such row is changed, and rows of other types
            // holding the same text stay as they are.
            db.execSQL("update Chat_History set MSG=? where MSG_Type=1 and Own_User_ID=? and Target_User_ID=? and TargetType=? and msg=?",
                    new String[]{
                            resultImageID,
                            own_user_id + "",
                            targer_user_id + "",
                            targetType + "",
                            imageID
                    });
            db.close();
        }
    }

    /**
     * 获取聊天记录 Count
     *
     * @param Own_User_ID
     * @param Target_User_ID
     * @param TargetType
     * @return
     */
    public int getChat_History_Count(int Own_User_ID, int Target_User_ID, int TargetType) {
        // Counts the messages of one conversation. getChat_HistoryList uses this count to place
        // its page.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery("select count(*) from Chat_History where own_user_id=? and target_user_id=? and TargetType=?", new String[]{Own_User_ID + "", Target_User_ID + "", TargetType + ""});
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
            db.close();
            return count;
        }
    }

    /**
     * 获取聊天记录
     *
     * @param Own_User_ID
     * @param Target_User_ID
     * @param TargetType
     * @param RowIndex
     * @return
     */
    public List<Chat_HistoryEntity> getChat_HistoryList(int Own_User_ID, int Target_User_ID, int TargetType, int RowIndex) {
        synchronized (dbLock) {
            // The count is taken under the same hold of dbLock as the page query, so no call on
            // this helper can change the conversation between the two.
            int count = getChat_History_Count(Own_User_ID, Target_User_ID, TargetType);
            String limit = "";
            // Pages hold 20 messages and count back from the newest. With a count of 45, RowIndex
            // 0 gives limit 25,20 (messages 26 to 45) and RowIndex 20 gives limit 5,20 (messages 6
            // to 25).
            if (count - (RowIndex + 20) >= 0) {
                limit = "limit " + (count - (RowIndex + 20)) + ",20";
            } else {
                // With a count of 45, RowIndex 40 makes 45-60 negative, so this branch gives limit
                // 0,5, the five oldest messages.
                limit = "limit 0," + (count - RowIndex);
            }
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            List<Chat_HistoryEntity> list = new ArrayList<Chat_HistoryEntity>();
            // Ordered by rowid, that is, by insertion order, not by sdate2 as the homework and
            // notice pages are.
            Cursor c = db.rawQuery("select rowid,own_user_id,target_user_id,TargetType,MSG_Type,InOut,MSG,sdate,msg_id,sdate2 from Chat_History where own_user_id=? and target_user_id=? and TargetType=? order by rowid asc " + limit,
                    new String[]{Own_User_ID + "", Target_User_ID + "", TargetType + ""});
            while (c.moveToNext()) {
                Chat_HistoryEntity chat_History = new Chat_HistoryEntity();
                chat_History.setID(c.getInt(0));
                chat_History.setOwn_User_ID(c.getInt(1));
                chat_History.setTarget_User_ID(c.getInt(2));
                chat_History.setTargetType(c.getInt(3));
                chat_History.setMSG_Type(c.getInt(4));
                chat_History.setInOut(c.getInt(5));
                chat_History.setMSG(c.getString(6));
                chat_History.setSDate(c.getString(7));
                chat_History.setMsg_ID(c.getLong(8));
                chat_History.setsDate2(c.getLong(9));
                list.add(chat_History);
            }
            c.close();
            db.close();
            return list;
        }
    }

    /**
     * 判断是否已经存在该消息
     *
     * @param own_user_id
     * @param msg_id
     * @return
     */
    public boolean checkMsgID_Homework(int own_user_id, long msg_id) {
        // True when the user already has homework with this msg_id, in any course.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery("select count(*) from homework where own_user_id=? and msg_id=? ", new String[]{own_user_id + "", msg_id + ""});
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
            db.close();
            return count > 0 ? true : false;
        }
    }

    /**
     * 判断是否已经存在该消息
     *
     * @param own_user_id
     * @param msg_id
     * @return
     */
    public boolean checkMsgID_Notice(int own_user_id, long msg_id) {
        // True when the user already has a notice with this msg_id.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery("select count(*) from notice where own_user_id=? and msg_id=? ", new String[]{own_user_id + "", msg_id + ""});
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
            db.close();
            return count > 0 ? true : false;
        }
    }

    /**
     * 判断是否已经存在该消息
     *
     * @param own_user_id
     * @param msg_id
     * @return
     */
    public boolean checkMsgID_Chat_History(int own_user_id, long msg_id) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Matches msg_id across all of the user's conversations, since neither the target nor
            // the type is in the filter.
            Cursor c = db.rawQuery("select count(*) from Chat_History where own_user_id=? and msg_id=? ", new String[]{own_user_id + "", msg_id + ""});
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
            db.close();
            return count > 0 ? true : false;
        }
    }

    /**
     * 添加我的孩子
     *
     * @param own_user_ID
     * @param stud
     */
    public void addMyChilds(int own_user_ID, StudentModel stud) {
        // Acts as an insert-or-update keyed on own_user_id and StudID. Holding dbLock across the
        // check and the write keeps other calls on this helper from adding the same child in
        // between.
        synchronized (dbLock) {
            // getMyChild and setMyChilds take dbLock again, which the thread already holding it
            // may do. Each opens and closes the database itself before the insert branch opens it
            // anew.
            if (getMyChild(own_user_ID, stud.getStudID()) != null) {
                setMyChilds(own_user_ID, stud);
            } else {
                DBHelper dbHelper = DBHelper.getInstance(mContext);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.execSQL("insert into MyChilds (own_user_id,StudID,SchoolName,SectName,Name,Appellation) values(?,?,?,?,?,?)",
                        new Object[]{
                                own_user_ID,
                                stud.getStudID(),
                                stud.getSchoolName(),
                                stud.getSectName(),
                                stud.getName(),
                                stud.getAppellation()
                        });
                db.close();
            }
        }
    }

    /**
     * 更新我的孩子
     *
     * @param own_user_ID
     * @param stud
     */
    public void setMyChilds(int own_user_ID, StudentModel stud) {
        // Rewrites the four text columns of one child, matched on owner and StudID. Nothing is
        // added when the child is not stored.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("update myChilds set SchoolName=?,SectName=?,Name=?,Appellation=? where own_user_id=? and studid=?",
                    new Object[]{
                            stud.getSchoolName(),
                            stud.getSectName(),
                            stud.getName(),
                            stud.getAppellation(),
                            own_user_ID,
                            stud.getStudID()
                    });
            db.close();
        }
    }

    /**
     * 更新我的孩子信息
     *
     * @param own_user_ID
     * @param studid
     * @param colName     列名
     * @param value       列值
     */
    public void setMyChilds(int own_user_ID, int studid, String colName, String value) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // As in setUsers, only the column name is pasted into the SQL. colName must be an
            // actual MyChilds column, while value, own_user_ID and studid stay bound.
            String sql = "update myChilds set " + colName + "=? Where own_user_id=? and studid=?";
            db.execSQL(sql, new Object[]{value, own_user_ID, studid});
            db.close();
        }
    }

    /***
     * 获取我的孩子List
     *
     * @param own_user_ID
     */
    public List<StudentModel> getMyChilds(int own_user_ID) {
        // Returns an empty list, not null, when the user has no children stored.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            List<StudentModel> list = new ArrayList<StudentModel>();
            // Only StudID and the four text columns, positions 2 to 6, are copied into each
            // StudentModel.
            Cursor c = db.rawQuery("select rowid,own_user_id,studid,schoolname,sectname,name,appellation from myChilds where own_user_id=?", new String[]{own_user_ID + ""});
            while (c.moveToNext()) {
                StudentModel stud = new StudentModel();
                stud.setStudID(c.getInt(2));
                stud.setSchoolName(c.getString(3));
                stud.setSectName(c.getString(4));
                stud.setName(c.getString(5));
                stud.setAppellation(c.getString(6));
                list.add(stud);
            }
            c.close();
            db.close();
            return list;
        }
    }

    /**
     * 获取—— 我的孩子
     *
     * @param own_user_ID
     * @param studid
     * @return
     */
    public StudentModel getMyChild(int own_user_ID, int studid) {
        // Returns null when the child is not stored. If several rows match, the loop keeps the
        // last one read.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StudentModel stud = null;
            Cursor c = db.rawQuery("select rowid,own_user_id,studid,schoolname,sectname,name,appellation from myChilds where own_user_id=? and studid=?", new String[]{own_user_ID + "", studid + ""});
            while (c.moveToNext()) {
                stud = new StudentModel();
                stud.setStudID(c.getInt(2));
                stud.setSchoolName(c.getString(3));
                stud.setSectName(c.getString(4));
                stud.setName(c.getString(5));
                stud.setAppellation(c.getString(6));
            }
            c.close();
            db.close();
            return stud;
        }
    }

    /**
     * 删除我的孩子
     *
     * @param own_user_ID
     * @param studid
     */
    public void delMyChild(int own_user_ID, int studid) {
        // Removes one child row, matched on owner and StudID.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from Mychilds where own_user_id=? and studid=?", new Object[]{own_user_ID, studid});
            db.close();
        }
    }

    /**
     * 为还没有通知/作业会话的用户，根据已有的通知和作业补建会话列表
     */
    public void updateMessage() {
        // Goes through every users row and fills in missing chat_list sessions for each user. It
        // adds one notice session (targettype 2) from the user's newest notice, and one homework
        // session (targettype 3) per course that has homework. Any existing session of a type
        // blocks that type, so a user with even one type 3 row gets no new per-course rows. All
        // statements run on one open database under a single hold of dbLock.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String tmpSql = "select User_ID from Users ";
            Cursor cursor = db.rawQuery(tmpSql, null);
            // The outer cursor over users stays open while the inner queries and inserts run on
            // the same database. It is closed only after the last user.
            while (cursor.moveToNext()) {
                String tmpChat_ListSql = "select count(*) from Chat_List where TargetType=? and own_user_id=?";
                // The count query yields one row; a value of 0 means the user has no notice
                // session yet.
                Cursor tmpCursor = db.rawQuery(tmpChat_ListSql, new String[]{"2", cursor.getInt(0) + ""});
                while (tmpCursor.moveToNext()) {
                    // Only when the count is 0 is the newest notice fetched, limited to a single
                    // row by sdate2.
                    if (tmpCursor.getInt(0) <= 0) {
                        String tmpNoticeSql = "select own_user_id,SDate,content,sdate2 from Notice where own_user_id=? order by sdate2 desc limit 1";
                        Cursor tmpNoticeCursor = db.rawQuery(tmpNoticeSql, new String[]{cursor.getInt(0) + ""});
                        if (tmpNoticeCursor.moveToFirst()) {
                            String insertSql = "insert into Chat_List (own_user_id,Target_User_ID,TargetType,LastChatDate,HaveNew,PreviewMSG,sdate2) values(?,?,?,?,?,?,?)";
                            // Target_User_ID takes the owner's own id for this row and HaveNew
                            // starts at 1. sdate2 is copied from the notice so the session sorts
                            // by the notice's time in getChat_List and getMessageList2.
                            db.execSQL(insertSql, new Object[]{
                                    tmpNoticeCursor.getInt(0),
                                    tmpNoticeCursor.getInt(0),
                                    2,
                                    DateUtils.getDateToString(tmpNoticeCursor.getString(1), "yyyy-MM-dd HH:mm:ss"),
                                    1,
                                    tmpNoticeCursor.getString(2),
                                    tmpNoticeCursor.getLong(3)
                            });
                        }
                        tmpNoticeCursor.close();
                    }
                }
                tmpCursor.close();


                tmpChat_ListSql = "select count(*) from Chat_List where TargetType=? and own_user_id=?";
                // The same check for targettype 3. The type is passed as the string "3" because
                // rawQuery binds only strings.
                tmpCursor = db.rawQuery(tmpChat_ListSql, new String[]{"3", cursor.getInt(0) + ""});
                while (tmpCursor.moveToNext()) {
                    if (tmpCursor.getInt(0) <= 0) {
                        // Groups the user's homework by courseid and returns one row per course,
                        // each column taken with max() over that course's rows.
                        String tmpHomeworkSql = "select max(own_user_id) as own_user_id,courseid,max(sdate) as sdate,max(content) as content,max(sdate2) as sdate2 from HomeWork where own_user_id=? group by courseid";
                        Cursor tmpHomeworkCursor = db.rawQuery(tmpHomeworkSql, new String[]{cursor.getInt(0) + ""});
                        while (tmpHomeworkCursor.moveToNext()) {
                            String insertSql = "insert into Chat_List (own_user_id,Target_User_ID,TargetType,LastChatDate,HaveNew,PreviewMSG,sdate2) values(?,?,?,?,?,?,?)";
                            // Target_User_ID is set to the courseid, which is the value
                            // getMessageList2 joins to course for its type 3 rows.
                            db.execSQL(insertSql, new Object[]{
                                    tmpHomeworkCursor.getInt(0),
                                    tmpHomeworkCursor.getInt(1),
                                    3,
                                    DateUtils.getDateToString(tmpHomeworkCursor.getString(2), "yyyy-MM-dd HH:mm:ss"),
                                    1,
                                    tmpHomeworkCursor.getString(3),
                                    tmpHomeworkCursor.getLong(4)
                            });
                        }
                        tmpHomeworkCursor.close();
                    }
                }
                tmpCursor.close();
            }
            cursor.close();
            db.close();
        }
    }

    /***************************** 校内信息【数据管理 结束】 *******************************/

    /**
     * 获取启动页广告
     *
     * @return
     */
    public ADListEntity getADWelCome() {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Only type 0 ads are read here; ads of any type can be listed with getADList.
            String tmp_sql = "select adid,adtype,adplaytime,adImageURL,adURL from adlist where adtype=0";
            Cursor c = db.rawQuery(tmp_sql, null);
            // When several type-0 ads exist, the last row read wins. Returns null when there are
            // none.
            ADListEntity ad = null;
            while (c.moveToNext()) {
                ad = new ADListEntity();
                ad.setAdID(c.getInt(0));
                ad.setAdType(c.getInt(1));
                ad.setAdPlayTime(c.getInt(2));
                ad.setAdImageURL(c.getString(3));
                ad.setAdURL(c.getString(4));
            }
            c.close();
            db.close();
            return ad;
        }
    }

    /**
     * Returns every stored ad of the given type, as an empty list when there are none.
     */
    public List<ADListEntity> getADList(int adType) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String tmp_sql = "select adid,adtype,adplaytime,adImageURL,adURL from adlist where adtype=?";
            Cursor c = db.rawQuery(tmp_sql, new String[]{adType + ""});
            List<ADListEntity> list = new ArrayList<ADListEntity>();
            while (c.moveToNext()) {
                ADListEntity ad = new ADListEntity();
                ad.setAdID(c.getInt(0));
                ad.setAdType(c.getInt(1));
                ad.setAdPlayTime(c.getInt(2));
                ad.setAdImageURL(c.getString(3));
                ad.setAdURL(c.getString(4));
                list.add(ad);
            }
            c.close();
            db.close();
            return list;
        }
    }

    /**
     * 添加广告
     *
     * @param adEntity
     */
    public void addADList(ADListEntity adEntity) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // No existing ADID is checked for, so whether a repeat is rejected depends on the
            // ADList table's definition.
            db.execSQL("insert into ADList (ADID,ADType,ADPlayTime,ADImageURL,ADURL) values (?,?,?,?,?)", new Object[]{
                    adEntity.getAdID(),
                    adEntity.getAdType(),
                    adEntity.getAdPlayTime(),
                    adEntity.getAdImageURL(),
                    adEntity.getAdURL()
            });
            db.close();
        }
    }

    public void delADList(int adID) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from ADLIST where adid=?", new Object[]{adID});
            db.close();
        }
    }

    /**
     * Clears every ad of one type, so that type's set can be replaced by deleting it here and
     * adding the new entries with addADList.
     */
    public void delADListOfADType(int adtype) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from ADLIST where adtype=?", new Object[]{adtype});
            db.close();
        }
    }

    // 附加资讯号 start

    /**
     * @param {entity}(订阅实体类)
     * 添加订阅
     */
    public void addSubscription(SubScriptionEntity entity) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Type and Name are written in square brackets, a form SQLite accepts for quoting
            // identifiers. FunctionMenu is stored as a JSON string made by the shared Gson, which
            // getSubscription turns back into a list.
            db.execSQL("insert into SubScription (Own_User_ID,Target_User_ID,SubscriptionID,[Type],[Name],Memo,Tags,Owner,Tel,Email,Address,Icon,FunctionMenu,LastUpdateInfo)" +
                            " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{
                            entity.getOwn_User_ID(),
                            entity.getTarget_User_ID(),
                            entity.getSubscriptionID(),
                            entity.getType(),
                            entity.getName(),
                            entity.getMemo(),
                            entity.getTags(),
                            entity.getOwner(),
                            entity.getTel(),
                            entity.getEmail(),
                            entity.getAddress(),
                            entity.getIcon(),
                            gson.toJson(entity.getFunctionMenu()),
                            entity.getLastUpdateInfo()
                    });
            db.close();
        }
    }

    /**
     * 删除订阅
     *
     * @param own_user_id
     * @param target_user_id
     * @param subscriptionID
     */
    public void delSubscription(int own_user_id, int target_user_id, String subscriptionID) {
        // Removes one subscription matched on owner, target and subscription id. Its
        // Subscription_NewsPackage rows are a separate table and are not touched.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from SubScription where own_user_id=? and target_user_id=? and subscriptionID=?", new Object[]{
                    own_user_id,
                    target_user_id,
                    subscriptionID
            });
            db.close();
        }
    }

    /**
     * 删除所有订阅
     *
     * @param own_user_id
     * @param target_user_id
     */
    public void delAllSubscription(int own_user_id, int target_user_id) {
        // Removes every subscription the owner holds for this target.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from SubScription where own_user_id=? and target_user_id=?", new Object[]{
                    own_user_id,
                    target_user_id
            });
            db.close();
        }
    }

    /**
     * @param {entity}(订阅实体类)
     * 更新订阅信息
     */
    public void setSubscription(SubScriptionEntity entity) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Rewrites every non-key column, including a freshly serialized FunctionMenu, of the
            // row matched by the entity's owner, target and subscription id. The key columns are
            // never changed here.
            db.execSQL("update Subscription set [type]=?,[Name]=?,Memo=?,Tags=?,Owner=?,Tel=?,Email=?,Address=?,Icon=?,FunctionMenu=?,LastUpdateInfo=?" +
                            " where own_user_id=? and target_user_id=? and subscriptionID=?",
                    new Object[]{
                            entity.getType(),
                            entity.getName(),
                            entity.getMemo(),
                            entity.getTags(),
                            entity.getOwner(),
                            entity.getTel(),
                            entity.getEmail(),
                            entity.getAddress(),
                            entity.getIcon(),
                            gson.toJson(entity.getFunctionMenu()),
                            entity.getLastUpdateInfo(),
                            entity.getOwn_User_ID(),
                            entity.getTarget_User_ID(),
                            entity.getSubscriptionID()
                    });
            db.close();
        }
    }

    /**
     * @param own_user_id
     * @param target_user_id
     * @param subscriptionID  (订阅实体类)
     *                        获取订阅信息
     */
    public SubScriptionEntity getSubscription(int own_user_id, int target_user_id, String subscriptionID) {
        // Returns null when no row matches. Otherwise it returns the last matching row read, since
        // the loop overwrites entity on each row.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            SubScriptionEntity entity = null;
            Cursor c = db.rawQuery("select rowid,Own_User_ID,Target_User_ID,SubscriptionID,[Type],[Name],Memo,Tags,Owner,Tel,Email,Address,Icon,FunctionMenu,LastUpdateInfo from SubScription where own_user_id=? and target_user_id=? and subscriptionID=?", new String[]{
                    own_user_id + "",
                    target_user_id + "",
                    subscriptionID
            });
            while (c.moveToNext()) {
                entity = new SubScriptionEntity();
                entity.setId(c.getInt(0));
                entity.setOwn_User_ID(c.getInt(1));
                entity.setTarget_User_ID(c.getInt(2));
                // The stored subscription id is trimmed on read before it is set on the entity.
                entity.setSubscriptionID(c.getString(3).trim());
                entity.setType(c.getInt(4));
                entity.setName(c.getString(5));
                entity.setMemo(c.getString(6));
                entity.setTags(c.getString(7));
                entity.setOwner(c.getString(8));
                entity.setTel(c.getString(9));
                entity.setEmail(c.getString(10));
                entity.setAddress(c.getString(11));
                entity.setIcon(c.getString(12));
                String json = c.getString(13);
                // The anonymous TypeToken subclass keeps the List<FunctionMenuEntity> element
                // type, which Gson needs in order to build FunctionMenuEntity objects rather than
                // generic maps.
                List<FunctionMenuEntity> menus = gson.fromJson(json, new TypeToken<List<FunctionMenuEntity>>() {
                }.getType());
                entity.setFunctionMenu(menus);
                entity.setLastUpdateInfo(c.getLong(14));
            }
            c.close();
            db.close();
            return entity;
        }
    }

    /**
     * @param {*entity}(资讯信息实体类)
     * 添加资讯信息
     */
    public void addSubscriptionNewPackage(SubscriptionPackageEntity entity) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // news is stored as given, and the packages list goes into ArticlePackage as Gson JSON
            // text.
            db.execSQL("insert into Subscription_NewsPackage (Own_User_ID,Target_User_ID,SubscriptionID,news,ArticlePackage,publishtime) " +
                            "values (?,?,?,?,?,?)",
                    new Object[]{
                            entity.getOwn_User_ID(),
                            entity.getTarget_User_ID(),
                            entity.getSubscriptionID(),
                            entity.getNews(),
                            gson.toJson(entity.getPackages()),
                            entity.getPublishTime()
                    });
            db.close();
        }
    }

    /**
     * @param own_user_id
     * @param target_user_id
     * @param subscriptionID
     * 删除资讯信息
     */
    public void delSubscriptionNewPackage(int own_user_id, int target_user_id, String subscriptionID) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Removes the news packages of one subscription, matched on owner, target and
            // subscription id.
            db.execSQL("delete from Subscription_NewsPackage where own_user_id=? and target_user_id=? and subscriptionID=?", new Object[]{
                    own_user_id,
                    target_user_id,
                    subscriptionID
            });
            db.close();
        }
    }

    /**
     * @param own_user_id
     * @param target_user_id
     * 删除所有资讯信息
     */
    public void delAllSubscriptionNewPackage(int own_user_id, int target_user_id) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from Subscription_NewsPackage where own_user_id=? and target_user_id=?", new Object[]{
                    own_user_id,
                    target_user_id
            });
            db.close();
        }
    }

    /**
     * @param {entity}(订阅号资讯实体类)
     * 更新资讯信息
     */
    public void setSubscriptionNewPackage(SubscriptionPackageEntity entity) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // news is raised by the entity's value, while ArticlePackage and PublishTime are
            // replaced. For example, stored news 4 and an entity with news 2 leave 6.
            // updateSubscriptionNewPackage_news sets the number outright instead.
            db.execSQL("update Subscription_NewsPackage set news=news+?,ArticlePackage=?,PublishTime=?" +
                            " where own_user_id=? and target_user_id=? and subscriptionID=?",
                    new Object[]{
                            entity.getNews(),
                            gson.toJson(entity.getPackages()),
                            entity.getPublishTime(),
                            entity.getOwn_User_ID(),
                            entity.getTarget_User_ID(),
                            entity.getSubscriptionID()
                    });
            db.close();
        }
    }

    /**
     * @param own_user_id
     * @param target_user_id
     * @param subscriptionID
     * 获取资讯信息
     */
    public SubscriptionPackageEntity getSubscriptionNewPackage(int own_user_id, int target_user_id, String subscriptionID) {
        // Returns null when no row matches; with several matches, the last row read is kept.
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            SubscriptionPackageEntity entity = null;
            Cursor c = db.rawQuery("select rowid,Own_User_ID,Target_User_ID,SubscriptionID,news,ArticlePackage,PublishTime from Subscription_NewsPackage where own_user_id=? and target_user_id=? and subscriptionID=?", new String[]{
                    own_user_id + "",
                    target_user_id + "",
                    subscriptionID
            });
            while (c.moveToNext()) {
                entity = new SubscriptionPackageEntity();
                entity.setId(c.getInt(0));
                entity.setOwn_User_ID(c.getInt(1));
                entity.setTarget_User_ID(c.getInt(2));
                entity.setSubscriptionID(c.getString(3).trim());
                entity.setNews(c.getInt(4));
                // Decodes the stored JSON into a typed List<ArticlePackageEntity> through a
                // TypeToken, as getSubscription does for menus.
                List<ArticlePackageEntity> packages = gson.fromJson(c.getString(5).toString(), new TypeToken<List<ArticlePackageEntity>>() {
                }.getType());
                entity.setPackages(packages);
                entity.setPublishTime(c.getLong(6));
            }
            c.close();
            db.close();
            return entity;
        }
    }

    /**
     * @param own_user_id
     * @param target_user_id
     * 获取资讯信息列表
     */
    public List<SubscriptionPackageEntity> getSubscriptionNewPackageList(int own_user_id, int target_user_id) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            List<SubscriptionPackageEntity> list = new ArrayList<SubscriptionPackageEntity>();
            // Ordered by news ascending and then by publishtime descending within equal news
            // values. For example, rows (news 0, time 200), (news 0, time 100) and (news 3, time
            // 300) come out in that order.
            Cursor c = db.rawQuery("select rowid,Own_User_ID,Target_User_ID,SubscriptionID,news,ArticlePackage,PublishTime from Subscription_NewsPackage where own_user_id=? and target_user_id=? order by news,publishtime desc", new String[]{
                    own_user_id + "",
                    target_user_id + ""
            });
            while (c.moveToNext()) {
                SubscriptionPackageEntity entity = new SubscriptionPackageEntity();
                entity.setId(c.getInt(0));
                entity.setOwn_User_ID(c.getInt(1));
                entity.setTarget_User_ID(c.getInt(2));
                entity.setSubscriptionID(c.getString(3).trim());
                entity.setNews(c.getInt(4));
                List<ArticlePackageEntity> packages = gson.fromJson(c.getString(5).toString(), new TypeToken<List<ArticlePackageEntity>>() {
                }.getType());
                entity.setPackages(packages);
                entity.setPublishTime(c.getLong(6));
                list.add(entity);
            }
            c.close();
            db.close();
            return list;
        }
    }

    /**
     * Sets news to an absolute value, such as 0, for one subscription. Unlike
     * setSubscriptionNewPackage, it does not add to the stored number.
     */
    public void updateSubscriptionNewPackage_news(int own_user_id, int target_user_id, String subscriptionID, int news) {
        synchronized (dbLock) {
            DBHelper dbHelper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("update Subscription_NewsPackage set news=? where own_user_id=? and target_user_id=? and subscriptionID=?", new Object[]{
                    news,
                    own_user_id,
                    target_user_id,
                    subscriptionID
            });
            db.close();
        }
    }

// 附加资讯号 end
}
