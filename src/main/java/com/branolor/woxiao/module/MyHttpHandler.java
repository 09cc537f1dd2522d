/*
 * Builds query URLs for the server's GetJSON, GetImage, PutImage, VerifyCode and ValidateAccount
 * endpoints and runs asynchronous OkHttp requests against them. Login setup is a chain: initData
 * with HTTP_JSON_COURSE sends its reply to mInitDataHandler, which stores courses, then requests
 * and stores user info, then teacher contacts. After that it marks the terminal ready through
 * MyServerHandler, posts SERVER_LOGIN and starts the icon downloads. The other request methods
 * only pass results to a caller's Handler, under "JSON" for reads and "Result" for posts.
 */
package com.branolor.woxiao.module;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.branolor.woxiao.Constants;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.Contacts_FamilyEntity;
import com.branolor.woxiao.entity.Contacts_TeacherEntity;
import com.branolor.woxiao.entity.CourseEntity;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.util.okhttp.OkHttpClientManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHttpHandler {

	/**
	 * Each group supplies the CommandID for a different endpoint, so values repeat across groups
	 * (1 appears in five of them). A value is distinct only within one URL builder or one handler
	 * switch.
	 */
	public static final int HTTP_VALIDDATEACCOUNT = 1;

	public static final int HTTP_JSON_COURSE = 1;
	public static final int HTTP_JSON_CONTACTS_TEACHER = 2;
	public static final int HTTP_JSON_CONTACTS_FAMILY = 3;
	public static final int HTTP_JSON_CONTACTS_SINGLE_TEACHER = 4;
	public static final int HTTP_JSON_CONTACTS_SINGLE_FAMILY = 5;
	public static final int HTTP_JSON_MYUSER_INFO = 6;
	public static final int HTTP_JSON_MYCHILDS = 17;

	public static final int HTTP_IMAGE_ICON = 1;
	public static final int HTTP_IMAGE_CHATIMAGE = 2;
	public static final int HTTP_IMAGE_STUDICON = 3;

	public static final int HTTP_PUT_ICON = 1;
	public static final int HTTP_PUT_CHATIMAGE = 2;
	public static final int HTTP_PUT_STUDICON = 3;

	public static final int HTTP_GET_VERIFYCODE = 1;
	public static final int HTTP_PUT_VERIFYCODE = 2;
	public static final int HTTP_GET_CHANGEMOBILE_VERIFYCODE = 3;
	public static final int HTTP_PUT_CHANGEMOBILE_VERIFYCODE = 4;
	public static final int HTTP_CHANGEPASSWORD = 12;
	public static final int HTTP_UPDATEINFO = 13;
	public static final int HTTP_UPDATEMYCHILDSINFO = 18;
	public static final int HTTP_STUD_ICCARD = 19;

	private Context mContext;
	private Gson gson;
	private MyApp myApp;
	private WoXiaoDbHelper db;

	/**
	 * Zero-length arrays used only as monitors. downloadIcon takes HttpLock and then, inside
	 * getIcon, HttpFileLock, so when both are held they are taken in that order.
	 */
	private byte[] HttpFileLock = new byte[0];
	private byte[] HttpLock = new byte[0];

	/**
	 * Gets the shared MyApp and WoXiaoDbHelper instances. The context is kept for the screen-width
	 * lookups in getIcon and getStudIcon.
	 */
	public MyHttpHandler(Context context) {
		mContext = context;
		this.myApp = MyApp.getInstance();
		this.db = WoXiaoDbHelper.getInstance(mContext);
		gson = new Gson();
	}

	/**
	 * Values are appended as given, with no encoding. Example: CommandID 6 with key abc gives
	 * HTTPURL + "GetJSON?CommandID=6&UserType=0&Session_Key=abc".
	 */
	public static String getJSONUrl(int CommandID, String Session_Key) {
		return Constants.HTTPURL + "GetJSON?CommandID="
				+ CommandID + "&UserType=0" + "&Session_Key=" + Session_Key;

	}

	public static String getImageUrl(int CommandID, String Session_Key) {
		return Constants.HTTPURL + "GetImage?CommandID="
				+ CommandID + "&UserType=0" + "&Session_Key=" + Session_Key;
	}

	public static String getPutImageUrl(int CommandID, String Session_Key) {
		return Constants.HTTPURL + "PutImage?CommandID="
				+ CommandID + "&UserType=0" + "&Session_Key=" + Session_Key;

	}

	public static String getVerifyCodeUrl(int CommandID, String mobile) {
		return Constants.HTTPURL + "VerifyCode?CommandID="
				+ CommandID + "&TargetType=0" + "&Mobile=" + mobile;
	}

	public static String getValidateActivityUrl(int targetType, String mobile,
												String PWD) {
		return Constants.HTTPURL + "ValidateAccount?TargetType="
				+ targetType + "&Mobile=" + mobile + "&PWD=" + PWD;
	}

	/**
	 * Sends the trimmed body to mInitDataHandler under "JSON", with what set to commandID so that
	 * the switch there picks the parser. On error the exception is only printed and no message is
	 * sent, so the chain stops at that step and SERVER_LOGIN is never posted.
	 */
	public void initData(String session_Key, final int commandID) {

		String url = getJSONUrl(commandID, session_Key);
		OkHttpClientManager.getAsyn(url,
				new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(com.squareup.okhttp.Request request,
							Exception e) {
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						Message msg = new Message();
						msg.what = commandID;
						Bundle bundle = new Bundle();
						bundle.putString("JSON", response.trim());
						msg.setData(bundle);
						mInitDataHandler.sendMessage(msg);
					}
				});
	}

	/**
	 * Bound to the main looper, so the login chain parses and writes the database on the main
	 * thread. Each case stores its data before it requests the next command, which gives the order
	 * course, user info, teacher contacts. Any other what value falls to default and is dropped.
	 */
	Handler mInitDataHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HTTP_JSON_COURSE:// 接收课程
				initCourse(msg.getData().getString("JSON"));
				initData(myApp.getMySharedPreference().getSessionKey(),
						HTTP_JSON_MYUSER_INFO);
				break;
			case HTTP_JSON_MYUSER_INFO:
				initUserInfo(msg.getData().getString("JSON"));
				initData(myApp.getMySharedPreference().getSessionKey(),
						HTTP_JSON_CONTACTS_TEACHER);
				break;
			case HTTP_JSON_CONTACTS_TEACHER:
				LogUtil.e("MYHTTPHANDLER", "下载完通知登录成功");
				// The teacher list is stored before readiness and the login event are sent, so
				// listeners read the refilled contacts table.
				initContacts_Teacher(msg.getData().getString("JSON"));
				MyServerHandler
						.getInstance(myApp.getApplicationContext())
						.send_TerminalReadied();//完成初始化登录过程
				MyServerHandler
						.getInstance(myApp.getApplicationContext())
						.onEventBusHelper(
								new ServerEvent(ServerEvent.SERVER_LOGIN, 0));
				// This call must follow initContacts_Teacher, because downloadIcon reads the
				// teacher list back from the database to decide which icons to fetch.
				downloadIcon(myApp.getMySharedPreference().getSessionKey());
				break; 

			default:
				break;
			}
		}

	};

	/**
	 * Replaces the whole course table. An empty string, or "null" in any case, leaves the table as
	 * it was, while "[]" deletes every course and inserts none.
	 */
	public void initCourse(String jsonStr) {
		if (jsonStr.length() > 0) {
			LogUtil.e("HTTP", jsonStr);
			if (!"null".equals(jsonStr.toLowerCase())) {
				List<CourseEntity> courses = gson.fromJson(jsonStr,
						new TypeToken<List<CourseEntity>>() {
						}.getType());
				db.deleteCourse();
				for (int k = 0; k < courses.size(); k++) {
					db.addCourse(courses.get(k));
				}
			}
		}
	}

	/**
	 * The opt getters give 0 or "" for missing keys. Malformed input or a top-level array throws
	 * JSONException, which is printed and leaves both the database and the login name unchanged.
	 */
	public void initUserInfo(String jsonStr) {
		if (jsonStr.length() > 0) {
			LogUtil.e("HTTP", jsonStr);
			if (!"null".equals(jsonStr.toLowerCase())) {
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					db.setUserInfo(
							jsonObject.optInt("userID"),
							jsonObject.optString("mobile").trim(),
							jsonObject.optString("userName"),
							jsonObject.optString("sex"),
							jsonObject.optString("personal_msg"));
					myApp.getMySharedPreference().setLoginName(jsonObject.optString("mobile").trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Replaces only the current user's teacher rows. It deletes them by the user ID from shared
	 * preferences, then stamps that ID as the owner of each parsed teacher before inserting it.
	 */
	public void initContacts_Teacher(String jsonStr) {
		if (jsonStr.length() > 0) {
			LogUtil.e("HTTP", jsonStr);
			if (!"null".equals(jsonStr.toLowerCase())) {
				List<Contacts_TeacherEntity> teachers = gson.fromJson(jsonStr,
						new TypeToken<List<Contacts_TeacherEntity>>() {
						}.getType());
				db.deleteConteacts_Teacher(myApp.getMySharedPreference()
						.getUserID());
				for (int k = 0; k < teachers.size(); k++) {
					teachers.get(k).setOwn_User_ID(
							myApp.getMySharedPreference().getUserID());
					db.addContacts_Teacher(teachers.get(k));
				}
			}
		}
	}

	/**
	 * Merges rather than replaces. Nothing is deleted, and a contact is inserted only when no row
	 * exists for this user and that contact's user ID, so existing rows keep their old data.
	 */
	public void addContacts_Family(String jsonStr) {
		if (jsonStr.length() > 0) {
			if (!"null".equals(jsonStr.toLowerCase())) {
				List<Contacts_FamilyEntity> familys = gson.fromJson(jsonStr,
						new TypeToken<List<Contacts_FamilyEntity>>() {
						}.getType());
				for (int k = 0; k < familys.size(); k++) {
					familys.get(k).setOwn_User_ID(
							myApp.getMySharedPreference().getUserID());
					if (db.getContacts_Family(myApp.getMySharedPreference()
							.getUserID(), familys.get(k).getUserID()) == null)
						db.addContacts_Family(familys.get(k));
				}
			}
		}
	}

	/**
	 * Same merge as addContacts_Family, keyed on teacher ID; unlike initContacts_Teacher, it keeps
	 * the existing rows.
	 */
	public void addContacts_Teacher(String jsonStr) {
		if (jsonStr.length() > 0) {
			if (!"null".equals(jsonStr.toLowerCase())) {
				List<Contacts_TeacherEntity> teachers = gson.fromJson(jsonStr,
						new TypeToken<List<Contacts_TeacherEntity>>() {
						}.getType());
				for (int k = 0; k < teachers.size(); k++) {
					teachers.get(k).setOwn_User_ID(
							myApp.getMySharedPreference().getUserID());
					if (db.getContacts_Teacher(
							myApp.getMySharedPreference().getUserID(),
							teachers.get(k).getTeacherID()) == null)
						db.addContacts_Teacher(teachers.get(k));
				}
			}

		}
	}

	/**
	 * Fetches the user's own icon with type 0, then one icon with type 1 for each stored teacher,
	 * releasing HttpLock between calls. Example: user 42 with teachers 7 and 9 gives
	 * icon_0_42.jpg, icon_1_7.jpg and icon_1_9.jpg.
	 */
	public void downloadIcon(String session_Key) {
		synchronized (HttpLock) {
			getIcon(session_Key, 0, myApp.getMySharedPreference().getUserID());
		}// 下载个人头像
		List<Contacts_TeacherEntity> teachers = db.getContacts_TeacherList(
				myApp.getMySharedPreference().getUserID());
		for (int i = 0; i < teachers.size(); i++) {
			synchronized (HttpLock) {
				getIcon(session_Key, 1, teachers.get(i).getTeacherID());
			}
		}
	}

	/**
	 * Example: a screen width of 1080 with type 1 and ID 7 appends "&Size=1080&Target_ID=1_7" and
	 * saves to icon_1_7.jpg under the app icon path. The callbacks only log, so no caller is told
	 * of success or failure.
	 */
	public void getIcon(String session_Key, int userType, int userID) {
		synchronized (HttpFileLock) {
			String url = getImageUrl(HTTP_IMAGE_ICON, session_Key);
			url += "&Size=" + ToolUtils.getScreenWidth(mContext)
					+ "&Target_ID=" + userType + "_" + userID;
			String filename = "icon" + "_" + userType + "_" + userID + ".jpg";
			OkHttpClientManager
					.getDownloadDelegate()
					.downloadAsyn(
							url,
							myApp.getMySharedPreference().getAppIconPath(),
							filename,
							new OkHttpClientManager.ResultCallback<String>() {
								@Override
								public void onError(
										com.squareup.okhttp.Request request,
										Exception e) {
									e.printStackTrace();
								}

								@Override
								public void onResponse(String response) {
									LogUtil.e("MyHttpHandler2", "getIcon:"
											+ response);
								}
							});
		}
	}

	/**
	 * Builds the same URL as getStudIcon, but the width is passed in, so no Context is needed.
	 * Example: studID 5 with width 720 appends "&Size=720&StudID=5".
	 */
	public static String getStudIconURL(String session_Key, int studID,
			int screen_width) {
		String url = getImageUrl(HTTP_IMAGE_STUDICON, session_Key);
		url += "&Size=" + screen_width + "&StudID=" + studID;
		return url;
	}

	/**
	 * Saves to stud_icon_<studID>.jpg under the student icon path; the results are only logged.
	 */
	public void getStudIcon(String session_Key, int studID) {
		synchronized (HttpFileLock) {
			String url = getImageUrl(HTTP_IMAGE_STUDICON, session_Key);
			url += "&Size=" + ToolUtils.getScreenWidth(mContext) + "&StudID="
					+ studID;
			String filename = "stud_icon" + "_" + studID + ".jpg";
			OkHttpClientManager
					.getDownloadDelegate()
					.downloadAsyn(
							url,
							myApp.getMySharedPreference().getAppStudIconPath(),
							filename,
							new OkHttpClientManager.ResultCallback<String>() {
								@Override
								public void onError(
										com.squareup.okhttp.Request request,
										Exception e) {
									e.printStackTrace();
								}

								@Override
								public void onResponse(String response) {
									LogUtil.e("MyHttpHandler2",
											"getStudIcon:" + response);
								}
							});
		}
	}

	/**
	 * Sends the trimmed body to the caller's handler under "JSON". Errors are only printed, so a
	 * caller waiting for this message gets nothing when the request fails.
	 */
	public void getHttpJson(String url, final Handler handler, final int what) {
		OkHttpClientManager.getAsyn(url,
				new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(com.squareup.okhttp.Request request,
							Exception e) {
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						Message msg = new Message();
						msg.what = what;
						Bundle bundle = new Bundle();
						bundle.putString("JSON", response.trim());
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				});
	}

	/**
	 * Success is signalled by an empty message that carries only what. On error no message is
	 * sent.
	 */
	public void downloadFile(String url, String path, String filename,
			final Handler handler, final int what) {
		OkHttpClientManager.getDownloadDelegate().downloadAsyn(url, path,
				filename, new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						handler.sendEmptyMessage(what);
					}
				}, null);
	}

	/**
	 * Every shown path sends exactly one message with the caller's what, including an IOException
	 * thrown by postAsyn itself. "Result" holds the trimmed body on success and "-1" on failure,
	 * so a server body of "-1" looks the same as a failure.
	 */
	public void postFile(String url, File file, String tag, final Handler handler, final int what) {
		try {
			OkHttpClientManager.getUploadDelegate().postAsyn(url, tag, file,
					new OkHttpClientManager.ResultCallback<String>() {
						@Override
						public void onError(
								com.squareup.okhttp.Request request,
								Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = what;
							Bundle bundle = new Bundle();
							bundle.putString("Result", "-1");
							msg.setData(bundle);
							handler.sendMessage(msg);
						}

						@Override
						public void onResponse(String response) {
							Message msg = new Message();
							msg.what = what;
							Bundle bundle = new Bundle();
							bundle.putString("Result", response.trim());
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
					}, null);
		} catch (IOException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = what;
			Bundle bundle = new Bundle();
			bundle.putString("Result", "-1");
			msg.setData(bundle);
			handler.sendMessage(msg);
		}

	}

	/**
	 * Same reply rule as postFile: "Result" holds the trimmed body, or "-1" when the request
	 * fails.
	 */
	public void postHttp(String url, OkHttpClientManager.Param[] params, final Handler handler, final int what) {
		OkHttpClientManager.postAsyn(url, params,
				new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(com.squareup.okhttp.Request request,
							Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = what;
						Bundle bundle = new Bundle();
						bundle.putString("Result", "-1");
						msg.setData(bundle);
						handler.sendMessage(msg);
					}

					@Override
					public void onResponse(String response) {
						Message msg = new Message();
						msg.what = what;
						Bundle bundle = new Bundle();
						bundle.putString("Result", response.trim());
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				});
	}

	/**
	 * Same parsing and full table replacement as initCourse, but run in the callback itself. It
	 * does not go through mInitDataHandler and does not start the next login step.
	 */
	public void getCourse(String session_Key) {

		String url = getJSONUrl(HTTP_JSON_COURSE, session_Key);
		OkHttpClientManager.getAsyn(url,
				new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(com.squareup.okhttp.Request request,
							Exception e) {
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						if (response.trim().length() > 0) {
							LogUtil.e("HTTP", response);
							if (!"null".equals(response.trim().toLowerCase())) {
								List<CourseEntity> courses = gson
										.fromJson(
												response.trim(),
												new TypeToken<List<CourseEntity>>() {
												}.getType());
								db.deleteCourse();
								for (int k = 0; k < courses.size(); k++) {
									db.addCourse(courses.get(k));
								}
							}
						}
					}
				});
	}

	/**
	 * Passes four values to setUserInfo, while initUserInfo passes five, mobile among them.
	 */
	public void getUserInfo(String session_Key) {

		String url = getJSONUrl(HTTP_JSON_MYUSER_INFO, session_Key);
		// the session key is masked in the log
		LogUtil.e("HTTP", getJSONUrl(HTTP_JSON_MYUSER_INFO, "***"));
		OkHttpClientManager.getAsyn(url,
				new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(com.squareup.okhttp.Request request,
							Exception e) {
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						if (response.trim().length() > 0) {
							LogUtil.e("HTTP", response);
							if (!"null".equals(response.trim().toLowerCase())) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(response.trim());
									// Missing keys become 0 or "" through the opt getters. Unlike
									// initUserInfo, this does not update the saved login name.
									db.setUserInfo(
											jsonObject.optInt("userID"),
											jsonObject.optString("userName"),
											jsonObject.optString("sex"),
											jsonObject
													.optString("personal_msg"));
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}
					}
				});
	}
}
