/*
 * Creates and migrates the app's local SQLite database, which holds courses, homework, notices,
 * users, teacher and family contacts, chat lists and history, a user's children, ads and
 * subscription data. onCreate builds the full version-8 schema in one pass for a new database
 * file. onUpgrade runs version steps in ascending order so an older file reaches the same tables
 * and columns. In the version-5 step, updateSDate2 fills numeric SDate2 values from the text dates
 * and seeds Chat_List summary rows for each stored user. Callers normally share one helper through
 * the static getInstance accessor.
 */
package com.branolor.woxiao.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branolor.woxiao.util.DateUtils;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file; raising it makes
	 * onUpgrade run with the old value, so each raise needs both a matching onCreate change and a
	 * new if (oldVersion < N) step.
	 */
	private static final int DATABASE_VERSION = 8;// 数据库版本
	private static final String DataBase = "xueyou_db";
	/**
	 * Created lazily by getInstance; the public constructor can still build separate helpers on
	 * the same file.
	 */
	private static DBHelper instance = null;

	/**
	 * Only the first call's Context is used; later calls return the existing helper and ignore
	 * their argument.
	 */
	public static DBHelper getInstance(Context context) {
		if (instance == null)
			instance = new DBHelper(context);
		return instance;
	}

	/**
	 * A null CursorFactory selects the default cursors; the file is opened, and onCreate or
	 * onUpgrade run, only when a database is first requested from the helper.
	 */
	public DBHelper(Context context) {
		super(context, DataBase, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// SQLite accepts these bracketed names and type names, assigns column affinity from the
		// type text and does not enforce the declared lengths.
		String sql = "CREATE TABLE [Course] (" + "  [CourseID] INT,"
				+ "  [CourseName] NVARCHAR2(10))";
		db.execSQL(sql);

		// SDate holds text dates that updateSDate2 parses as yyyy-MM-dd HH:mm:ss, while SDate2
		// holds the numeric form used for ordering.
		sql = "CREATE TABLE [HomeWork] (" + "  [Own_User_ID] INT,"
				+ "  [SchoolName] NVARCHAR2(30)," + "  [SectID] INT,"
				+ "  [CourseID] int," + "  [StudName] NVARCHAR2(30),"
				+ "  [Content] TEXT,"
				+ "  [SDate] DATETIME,"
				+ "  [Readed] INT," + "  [TeacherID] INT " +",[Msg_ID] INTEGER "+ ",[SDate2] INTEGER"+",[ImageIDs] TEXT)";
		db.execSQL(sql);
		// The composite index serves queries that filter by owner and then range over or sort by
		// SDate.
		sql = "CREATE INDEX [IX_HomeWork] ON [HomeWork] ([Own_User_ID], [SDate])";
		db.execSQL(sql);

		sql = "CREATE TABLE [Notice] (" + "  [Own_User_ID] INT,"
				+ "  [Send_UserName] NVARCHAR2(40)," + "  [Content] TEXT,"
				+ "  [SDate] DATETIME,"
				+ "  [Readed] INT"+",[Msg_ID] INTEGER "+ ",[SDate2] INTEGER"+",[ImageIDs] TEXT)";
		db.execSQL(sql);
		sql = "CREATE INDEX [IX_Notice] ON [Notice] ([Own_User_ID], [SDate])";
		db.execSQL(sql);
		// User_ID is not declared as a key, so SQLite allows duplicate rows; updateSDate2 walks
		// every row here.
		sql = "CREATE TABLE [Users] (" + "  [User_ID] INT,"
				+ "  [Mobile] char(11)," + "  [Password] VARCHAR(80),"
				+ "  [Nickname] NVARCHAR2(50),"
				+ "  [Session_Key] VARCHAR(36)," + "  [Icon] IMAGE,"
				+ "  [Sex] VARCHAR(2)," + "  [LoginStatus] TINYINT,"
				+ "  [LastLoginTime] DATETIME," + "  [GPS_X] FLOAT,"
				+ "  [GPS_Y] FLOAT" + ", [Personal_MSG] [NVARCHAR2(100)])";
		db.execSQL(sql);

		sql = "CREATE TABLE [Contacts_Teacher] (" + "  [Own_User_ID] INT,"
				+ "   [TeacherID] INT," + "   [TeacherName] [NVARCHAR2(30)],"
				+ "[TeacherMobile] [char(11)]," + "   [Sex] [VARCHAR(2)],"
				+ " [Personal_MSG]  [NVARCHAR2(100)]," + "[SchoolID] INT,"
				+ "[SchoolName] [NVARCHAR2(20)]," + "   [SectName] [NVARCHAR2(20)]"
				+ ",[TeacherName_PinYin_Index] [NVARCHAR2(1)],[TeacherName_PinYin] [NVARCHAR2(30)])";
		db.execSQL(sql);
		sql = "CREATE INDEX [IX_Contacts_Teacher] ON [Contacts_Teacher] ([Own_User_ID])";
		db.execSQL(sql);

		sql = "CREATE TABLE [Contacts_Family] ([Own_User_ID] int,"
				+ "[UserID] int,"
				+ "[UserMobile] [char(11)],"
				+ "[UserName] [Nvarchar2(30)],"
				+ "[sex] [varchar(2)],"
				+ "[Personal_MSG]  [NVARCHAR2(100)],"
				+ "[UserName_PinYin_Index] [NVARCHAR2(1)],"
				+ "[UserName_PinYin] [NVARCHAR2(30)],"
				+ "[StudID] int ,"
				+ "[appSectID] int,"
				+ "[ClassID] [char(3)],"
				+ "[SectName][NVARCHAR2(30)],"
				+ "[StudName][NVARCHAR2(30)])";
		db.execSQL(sql);
		sql = "CREATE INDEX [IX_Contacts_Family] ON [Contacts_Family] ([Own_User_ID])";
		db.execSQL(sql);

		// Each row summarises one conversation; updateSDate2 writes TargetType 2 for notices and 3
		// for homework.
		sql = "CREATE TABLE [Chat_List] (" + "  [Own_User_ID] INT,"
				+ "  [Target_User_ID] INT," + "  [TargetType] TINYINT,"
				+ "  [LastChatDate] DATETIME,"
				+ "  [HaveNew] INT,  [PreviewMSG] NVARCHAR2(20) ,[SDate2] INTEGER)";
		db.execSQL(sql);
		sql = "CREATE INDEX [IX_Chat_List] ON [Chat_List] ([Own_User_ID])";
		db.execSQL(sql);

		sql = "CREATE TABLE [Chat_History] (" + "  [Own_User_ID] INT,"
				+ "   [Target_User_ID] INT," + "  [TargetType] TINYINT,"
				+ "   [MSG_Type] TINYINT," + "  [InOut] TINYINT,"
				+ "  [MSG] TEXT," + "  [SDate] DATETIME ,[Msg_ID] INTEGER " + ",[SDate2] INTEGER)";
		db.execSQL(sql);
		// SQLite matches identifiers without regard to case, so Sdate names the SDate column.
		sql = "CREATE INDEX [IX_Chat_History] ON [Chat_History] ([Own_User_ID], [Target_User_ID], [Sdate])";
		db.execSQL(sql);
		
		//我的孩子
		sql = "CREATE TABLE [MyChilds] ([Own_User_ID] INT  " + ",[StudID]INT" + ",[SchoolName] [NVARCHAR2(30)] " + ",[SectName] [NVARCHAR2(30)]"
				+ ", [Name] [NVARCHAR2(30)]" + ", [Appellation] [NVARCHAR2(10)])";
			db.execSQL(sql);
			sql = "CREATE INDEX [IX_MyChilds] ON [MyChilds] ([Own_User_ID])";
			db.execSQL(sql);
			
			//广告列表
			sql = "CREATE TABLE [ADList] ([ADID] INT,[ADType] INT,[ADPlayTime] INT,[ADImageURL] [NVARCHAR2(255)],[ADURL] [NVARCHAR2(255)])";
			db.execSQL(sql);
			sql = "CREATE INDEX [IX_ADList] ON [ADList] ([ADType])";
			db.execSQL(sql);
			
			//微杂志
			sql = "CREATE TABLE [Subscription] ([Own_User_ID] INT,[Target_User_ID] INT,[SubscriptionID] [CHAR(36)],[Type] [INT],[Name] [NVARCHAR2(255)],"
					+ "[Memo] [NVARCHAR2(255)],[Tags] [NVARCHAR2(255)],[Owner] [NVARCHAR2(255)],[TEL] [NVARCHAR2(11)],"
					+ "[EMail][NVARCHAR2(255)],[Address] [NVARCHAR2(255)],[Icon] [NVARCHAR2(255)],[FunctionMenu] [TEXT],[LastUpdateInfo] [INTEGER])";
			db.execSQL(sql);
			sql = "CREATE INDEX [IX_Subscription] ON [Subscription] ([SubscriptionID])";
			db.execSQL(sql);
			
			//杂志信息库
			sql = "CREATE TABLE [Subscription_NewsPackage] ([Own_User_ID] INT,[Target_User_ID] INT,[SubscriptionID] [CHAR(36)],[News] INT,"
					+ "[ArticlePackage] [TEXT],[PublishTime] [INTEGER])";
			db.execSQL(sql);
			sql = "CREATE INDEX [IX_Subscription_NewsPackage] ON [Subscription_NewsPackage] ([SubscriptionID])";
			db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Writes to standard output, not to the Android log.
		System.out.println("upgrade a database:" + oldVersion + "    "
				+ newVersion);
		// Every step from the starting version up runs in order; starting at 3, for example,
		// runs the oldVersion<4 ALTERs, then creates MyChilds, ADList and the Subscription tables
		// and adds the ImageIDs columns.
		if (oldVersion != newVersion) {
			String sql = "";
			// A version-1 file has neither contact table.
			if (oldVersion < 2) {
				sql = "CREATE TABLE [Contacts_Teacher] (" + "  [Own_User_ID] INT,"
						+ "   [TeacherID] INT,"
						+ "   [TeacherName] [NVARCHAR2(30)],"
						+ "[TeacherMobile] [char(11)]," + "   [Sex] [VARCHAR(2)],"
						+ " [Personal_MSG]  [NVARCHAR2(100)],"
						+ "[SchoolID] INT,"
						+ "[SchoolName] [NVARCHAR2(20)],"
						+ "   [SectName] [NVARCHAR2(20)]"
						+ ",[TeacherName_PinYin_Index] [NVARCHAR2(1)],[TeacherName_PinYin] [NVARCHAR2(30)])";
				db.execSQL(sql);
				sql = "CREATE INDEX [IX_Contacts_Teacher] ON [Contacts_Teacher] ([Own_User_ID])";
				db.execSQL(sql);

				sql = "CREATE TABLE [Contacts_Family] ([Own_User_ID] int," + "[UserID] int,"
						+ "[UserMobile] [char(11)]," + "[UserName] [Nvarchar2(30)],"
						+ "[sex] [varchar(2)]," + "[Personal_MSG]  [NVARCHAR2(100)],"
						+ "[UserName_PinYin_Index] [NVARCHAR2(1)],"
						+ "[UserName_PinYin] [NVARCHAR2(30)]," + "[StudID] int ,"
						+ "[appSectID] int," + "[ClassID] [char(3)]," + "[SectName][NVARCHAR2(30)],"
						+ "[StudName][NVARCHAR2(30)])";
				db.execSQL(sql);
				sql = "CREATE INDEX [IX_Contacts_Family] ON [Contacts_Family] ([Own_User_ID])";
				db.execSQL(sql);
			}
			if (oldVersion < 3) {
				// The version 1 step above has already created Contacts_Family.
				if (oldVersion == 2) {
					sql = "CREATE TABLE [Contacts_Family] ([Own_User_ID] int," + "[UserID] int,"
							+ "[UserMobile] [char(11)]," + "[UserName] [Nvarchar2(30)],"
							+ "[sex] [varchar(2)]," + "[Personal_MSG]  [NVARCHAR2(100)],"
							+ "[UserName_PinYin_Index] [NVARCHAR2(1)],"
							+ "[UserName_PinYin] [NVARCHAR2(30)]," + "[StudID] int ,"
							+ "[appSectID] int," + "[ClassID] [char(3)]," + "[SectName][NVARCHAR2(30)],"
							+ "[StudName][NVARCHAR2(30)])";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_Contacts_Family] ON [Contacts_Family] ([Own_User_ID])";
					db.execSQL(sql);
				}
				// 聊天列表
				sql = "CREATE TABLE [Chat_List] (" + "  [Own_User_ID] INT,"
						+ "  [Target_User_ID] INT," + "  [TargetType] TINYINT,"
						+ "  [LastChatDate] DATETIME,"
						+ "  [HaveNew] INT,  [PreviewMSG] NVARCHAR2(20) ,[SDate2] INTEGER)";
				db.execSQL(sql);
				sql = "CREATE INDEX [IX_Chat_List] ON [Chat_List] ([Own_User_ID])";
				db.execSQL(sql);
				// 聊天记录
				sql = "CREATE TABLE [Chat_History] (" + "  [Own_User_ID] INT,"
						+ "   [Target_User_ID] INT," + "  [TargetType] TINYINT,"
						+ "   [MSG_Type] TINYINT," + "  [InOut] TINYINT,"
						+ "  [MSG] TEXT," + "  [SDate] DATETIME ,[Msg_ID] INTEGER " + ",[SDate2] INTEGER)";
				db.execSQL(sql);
				sql = "CREATE INDEX [IX_Chat_History] ON [Chat_History] ([Own_User_ID], [Target_User_ID], [Sdate])";
				db.execSQL(sql);
			}
			// ADD COLUMN leaves the new column NULL in every existing row, which is the condition
			// updateSDate2 uses to find rows to fill.
			if (oldVersion<4) {
				sql="ALTER TABLE HomeWork ADD COLUMN Msg_ID INTEGER";
				db.execSQL(sql);
				sql="ALTER TABLE HomeWork ADD COLUMN SDate2 INTEGER";
				db.execSQL(sql);
				
				sql="ALTER TABLE Notice ADD COLUMN Msg_ID INTEGER";
				db.execSQL(sql);
				sql="ALTER TABLE Notice ADD COLUMN SDate2 INTEGER";
				db.execSQL(sql);
				// Below version 3 the step above has just created both tables with these columns.
				if (oldVersion == 3) {
					sql="ALTER TABLE Chat_List ADD COLUMN SDate2 INTEGER";
					db.execSQL(sql);
					
					//Chat_History
					sql="ALTER TABLE Chat_History ADD COLUMN Msg_ID INTEGER";
					db.execSQL(sql);
					sql="ALTER TABLE Chat_History ADD COLUMN SDate2 INTEGER";
					db.execSQL(sql);
				}
			}
			// updateSDate2 must run here, after the steps above have created Chat_List and
			// Chat_History and added their SDate2 columns, because it reads and writes all of
			// them.
			if(oldVersion<5){
				//用户的孩子
				sql = "CREATE TABLE [MyChilds] ([Own_User_ID] INT  " + ",[StudID]INT" + ",[SchoolName] [NVARCHAR2(30)] " + ",[SectName] [NVARCHAR2(30)]"
					+ ", [Name] [NVARCHAR2(30)]" + ", [Appellation] [NVARCHAR2(10)])";
				db.execSQL(sql);
				sql = "CREATE INDEX [IX_MyChilds] ON [MyChilds] ([Own_User_ID])";
				db.execSQL(sql);
				updateSDate2(db);
			}
			if(oldVersion<6){
				//广告列表
				sql = "CREATE TABLE [ADList] ([ADID] INT,[ADType] INT,[ADPlayTime] INT,[ADImageURL] [NVARCHAR2(255)],[ADURL] [NVARCHAR2(255)])";
				db.execSQL(sql);
				sql = "CREATE INDEX [IX_ADList] ON [ADList] ([ADType])";
				db.execSQL(sql);
				//微杂志
				sql = "CREATE TABLE [Subscription] ([Own_User_ID] INT,[Target_User_ID] INT,[SubscriptionID] [CHAR(36)],[Type] [INT],[Name] [NVARCHAR2(255)],"
						+ "[Memo] [NVARCHAR2(255)],[Tags] [NVARCHAR2(255)],[Owner] [NVARCHAR2(255)],[TEL] [NVARCHAR2(11)],"
						+ "[EMail][NVARCHAR2(255)],[Address] [NVARCHAR2(255)],[Icon] [NVARCHAR2(255)],[FunctionMenu] [TEXT],[LastUpdateInfo] [INTEGER])";
				db.execSQL(sql);
				sql = "CREATE INDEX [IX_Subscription] ON [Subscription] ([SubscriptionID])";
				db.execSQL(sql);
				//杂志信息库
				sql = "CREATE TABLE [Subscription_NewsPackage] ([Own_User_ID] INT,[Target_User_ID] INT,[SubscriptionID] [CHAR(36)],[News] INT,"
						+ "[ArticlePackage] [TEXT],[PublishTime] [INTEGER])";
				db.execSQL(sql);
				sql = "CREATE INDEX [IX_Subscription_NewsPackage] ON [Subscription_NewsPackage] ([SubscriptionID])";
				db.execSQL(sql);
			}
			// Versions 7 and 8 add ImageIDs in two separate steps, so a version-7 file gets only
			// the Notice column.
			if(oldVersion<7){
				sql="ALTER TABLE HomeWork ADD COLUMN ImageIDs Text";
				db.execSQL(sql);
			}
			if(oldVersion<8){
				sql="ALTER TABLE Notice ADD COLUMN ImageIDs Text";
				db.execSQL(sql);
			}
		}
	}
	
	/**
	 * Runs inside onUpgrade on the database being upgraded. It first copies each text date into
	 * SDate2, then seeds notice and homework summary rows into Chat_List for users who have none.
	 */
	public void updateSDate2(SQLiteDatabase db) {
		// Each matching row is parsed with the same pattern and updated by rowid; the SQL is built
		// by string concatenation from a number and an integer only.
		String sql="select rowid,sdate from Homework where SDate2 is null";
		Cursor c = db.rawQuery(sql, null);
		
		// The update statements run while this cursor over the same table is still open.
		while (c.moveToNext()) {
			sql="update Homework set sdate2="+
					DateUtils.getStringToDate(c.getString(1), "yyyy-MM-dd HH:mm:ss").getTime() +
					" where rowid="+c.getInt(0);
			db.execSQL(sql);
		}
		c.close();
		
		sql="select rowid,sdate from Notice where SDate2 is null";
		c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			sql="update Notice set sdate2="+
					DateUtils.getStringToDate(c.getString(1), "yyyy-MM-dd HH:mm:ss").getTime() +
					" where rowid="+c.getInt(0);
			db.execSQL(sql);
		}
		c.close();
		
		sql="select rowid,sdate from Chat_History where SDate2 is null";
		c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			sql="update Chat_History set sdate2="+
					DateUtils.getStringToDate(c.getString(1), "yyyy-MM-dd HH:mm:ss").getTime() +
					" where rowid="+c.getInt(0);
			db.execSQL(sql);
		}
		c.close();
		
		// Chat_List keeps its text date in LastChatDate rather than SDate.
		sql="select rowid,lastchatdate from Chat_List where SDate2 is null";
		c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			sql="update Chat_List set sdate2="+
					DateUtils.getStringToDate(c.getString(1), "yyyy-MM-dd HH:mm:ss").getTime() +
					" where rowid="+c.getInt(0);
			db.execSQL(sql);
		}
		c.close();
		
		//更新表的数据
		String tmpSql="select User_ID from Users ";
		// This outer cursor stays open while the inner queries and inserts for each user run.
		Cursor cursor=db.rawQuery(tmpSql, null);
		while(cursor.moveToNext()){
			
			//case 1:管理员消息
			String tmpChat_ListSql="select count(*) from Chat_List where TargetType=? and own_user_id=?";
			// count(*) always returns exactly one row, so the loop body runs once and the insert
			// happens only when the count is zero.
			Cursor tmpCursor = db.rawQuery(tmpChat_ListSql, new String[]{"2",cursor.getInt(0)+""});
			while (tmpCursor.moveToNext()) {
				if(tmpCursor.getInt(0)<=0){
					// Only the notice with the largest sdate2 is taken. For example, with notices
					// at sdate2 100 and 200, the inserted row gets 200 and that notice's content.
					String tmpNoticeSql="select own_user_id,SDate,content,sdate2 from Notice where own_user_id=? order by sdate2 desc limit 1";
					Cursor tmpNoticeCursor=db.rawQuery(tmpNoticeSql, new String[]{cursor.getInt(0)+""});
					if(tmpNoticeCursor.moveToFirst()){
						// Target_User_ID repeats the owner id for the notice summary, and HaveNew
						// is set to 1.
						String insertSql="insert into Chat_List (own_user_id,Target_User_ID,TargetType,LastChatDate,HaveNew,PreviewMSG,sdate2) values(?,?,?,?,?,?,?)";
						db.execSQL(insertSql,
								new Object[]{tmpNoticeCursor.getInt(0),tmpNoticeCursor.getInt(0),2,
								DateUtils.getDateToString(tmpNoticeCursor.getString(1),"yyyy-MM-dd HH:mm:ss"),
								1,tmpNoticeCursor.getString(2),tmpNoticeCursor.getLong(3)
								});
					}
					tmpNoticeCursor.close();
				}
			}
			tmpCursor.close();
			//case 2:班级作业
			tmpChat_ListSql="select count(*) from Chat_List where TargetType=? and own_user_id=?";
			// This is the same once-per-user count check, made for homework summaries.
			tmpCursor = db.rawQuery(tmpChat_ListSql, new String[]{"3",cursor.getInt(0)+""});
			while (tmpCursor.moveToNext()) {
				if(tmpCursor.getInt(0)<=0){
					// Grouping yields one row per course, but each max() is taken separately, so
					// content is the greatest text rather than the text of the newest row. For
					// example, rows (sdate2 10, "b") and (sdate2 20, "a") in one course give
					// sdate2 20 with preview "b".
					String tmpHomeworkSql="select max(own_user_id) as own_user_id,courseid,max(sdate) as sdate,max(content) as content,max(sdate2) as sdate2 from HomeWork where own_user_id=? group by courseid";
					Cursor tmpHomeworkCursor=db.rawQuery(tmpHomeworkSql, new String[]{cursor.getInt(0)+""});
					// One Chat_List row is inserted per course, with courseid as Target_User_ID
					// and TargetType 3.
					while(tmpHomeworkCursor.moveToNext()){
						String insertSql="insert into Chat_List (own_user_id,Target_User_ID,TargetType,LastChatDate,HaveNew,PreviewMSG,sdate2) values(?,?,?,?,?,?,?)";
						db.execSQL(insertSql,
								new Object[]{tmpHomeworkCursor.getInt(0),tmpHomeworkCursor.getInt(1),3,
								DateUtils.getDateToString(tmpHomeworkCursor.getString(2),"yyyy-MM-dd HH:mm:ss"),
								1,tmpHomeworkCursor.getString(3),tmpHomeworkCursor.getLong(4)
								});
					}
					tmpHomeworkCursor.close();
				}
			}
			tmpCursor.close();
		}
		// This is closed only after every user's summaries have been written.
		cursor.close();
	}

}
