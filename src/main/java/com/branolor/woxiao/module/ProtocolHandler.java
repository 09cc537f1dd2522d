/*
 * Handles decoded server packets for a school messaging client: login, connect and logout results,
 * plus incoming chat messages, homework and notices. Each handler works through the
 * MyServerHandler singleton's socket client and alarm, keeps the session key and user ID in shared
 * preferences, and writes rows through the WoXiaoDbHelper singleton. Message handlers first check
 * the message ID against the database, so a redelivered packet is only acknowledged. Otherwise
 * they store it, upsert its Chat_List row, send an acknowledgement carrying a state code and then
 * post a ServerEvent. Chat messages from an unknown sender go to downloadContacts instead, which
 * sends that acknowledgement once the HTTP reply arrives.
 */
package com.branolor.woxiao.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.okhttp.Request;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.Chat_HistoryEntity;
import com.branolor.woxiao.entity.Chat_ListEntity;
import com.branolor.woxiao.entity.HomeWorkEntity;
import com.branolor.woxiao.entity.NoticeEntity;
import com.branolor.woxiao.entity.UserEntity;
import com.branolor.woxiao.event.NetworkEvent;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.protocol.Connect_Resp;
import com.branolor.woxiao.protocol.Exit_Resp;
import com.branolor.woxiao.protocol.HomeWork;
import com.branolor.woxiao.protocol.HomeWork_Resp;
import com.branolor.woxiao.protocol.IM_Deliver;
import com.branolor.woxiao.protocol.IM_Deliver_Resp;
import com.branolor.woxiao.protocol.Login_Resp;
import com.branolor.woxiao.protocol.Notice;
import com.branolor.woxiao.protocol.Notice_Resp;
import com.branolor.woxiao.util.DateUtils;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.util.okhttp.OkHttpClientManager;

import java.io.File;
import java.io.IOException;

public class ProtocolHandler {
    private final String TAG = "ProtocolHandler";
    private Context ctx;
    private MyApp myApp;
    /**
     * Keeps the given context because every handler passes it to the MyServerHandler and
     * WoXiaoDbHelper singletons and to MyHttpHandler.
     */
    public ProtocolHandler(Context context) {
        this.ctx = context;
        myApp = MyApp.getInstance();
    }

    /**
     * 登录响应
     */
    public void login_Resp(Login_Resp login_resp) {
        // Status 0 means success. Any other value closes the socket, stops the heartbeat and
        // passes the raw status on in a SERVER_LOGIN event. The success branch posts no event of
        // its own.
        if (login_resp.getStatus()==0) {
            //登录成功
            MyServerHandler.getInstance(ctx).socketClient.isAuth = true;
            WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(ctx);
            // The session key is stored before the download thread below starts, because that
            // thread reads it back from preferences rather than from the response.
            MyApp.getInstance().getMySharedPreference().setSessionKey(login_resp.getSession_Key());
            MyApp.getInstance().getMySharedPreference().setUserID(login_resp.getUserID());
            UserEntity user = new UserEntity();
            user.setUserID(login_resp.getUserID());
            user.setSession_Key(login_resp.getSession_Key());
            user.setLoginStatus(1);
            user.setMobile(MyApp.getInstance().getMySharedPreference().getLoginName());
            // Stores an empty password for the user row.
            user.setPassword("");
            // Upserts the user row: it is inserted the first time this user ID logs in and
            // overwritten afterwards.
            if (db.getUsers(user.getUserID())==null) {
                db.addUsers(user);
            }else{
                db.setUsers(user);
            }
            //检查当前手机存储状态，创建用户文件夹
            if (ToolUtils.existSDcard()) {
                // The per-user folder is the app's storage path plus the user ID, for example
                // ".../woxiao/42" for user 42. The chat image paths in im_Deliver_Resp are built
                // under this folder.
                String userPath = MyApp.getInstance().getMySharedPreference().getAppSDCardPath()+"/"+ user.getUserID();
                ToolUtils.createFolder(userPath);
            }
            //下载基础数据
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on a separate thread so the HTTP download of course data does not block
                    // the caller that delivered the login packet.
                    MyHttpHandler httpHandler = new MyHttpHandler(ctx);
                    httpHandler.initData(MyApp.getInstance().getMySharedPreference().getSessionKey(), MyHttpHandler.HTTP_JSON_COURSE);
                }
            }).start();
            //关闭心跳检测，关闭后设置再次开启~~~~~
            MyServerHandler.getInstance(ctx).clearAlarm();
            //开启心跳检测
            MyServerHandler.getInstance(ctx).setAlarm();
        }else{
            //登入失败，断开连接。
            MyServerHandler.getInstance(ctx).closeConnectServer();
            LogUtil.d(TAG, "登录失败断开连接");
            //关闭心跳检测
            MyServerHandler.getInstance(ctx).clearAlarm();
            MyServerHandler.getInstance(ctx).onEventBusHelper(new ServerEvent(ServerEvent.SERVER_LOGIN, login_resp.getStatus()));
        }
    }

    /**
     * 连接确认
     */
    public void connect_Resp(Connect_Resp connect_resp) {
        // Status 0 re-authenticates an existing session. Unlike login, the user ID comes from
        // preferences, because only the session key is read from this response.
        if (connect_resp.getStatus()==0) {
            //验证成功
            MyServerHandler.getInstance(ctx).socketClient.isAuth = true;
            MyApp.getInstance().getMySharedPreference().setSessionKey(connect_resp.getSession_Key());
            //修改本地数据库用户资料
            WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(ctx);
            //绑定阿里云推送账号
            MyApp.getInstance().bindAliyunPushAccount(MyApp.getInstance().getMySharedPreference().getLoginName().trim());
            //发送Push_Token标识
            MyServerHandler.getInstance(ctx).send_Push_Token(MyApp.getInstance().getMySharedPreference().getLoginName().trim());
            //修改User表资料
            UserEntity user = new UserEntity();
            // Builds the same user row as login_Resp, so a reconnect also refreshes the stored
            // session key and login status.
            user.setUserID(MyApp.getInstance().getMySharedPreference().getUserID());
            user.setSession_Key(connect_resp.getSession_Key());
            user.setLoginStatus(1);
            user.setMobile(MyApp.getInstance().getMySharedPreference().getLoginName());
            user.setPassword("");
            if (db.getUsers(user.getUserID())==null) {
                db.addUsers(user);
            }else{
                db.setUsers(user);
            }
            //开启心跳检测
            MyServerHandler.getInstance(ctx).clearAlarm();
            // clearAlarm runs before setAlarm so that only one heartbeat schedule is active after
            // each reconnect.
            MyServerHandler.getInstance(ctx).setAlarm();

            //连接状态监听，恢复连接
            MyServerHandler.getInstance(ctx).onEventBusHelper(new NetworkEvent(2));
        }else{
            //连接确认失败
            MyApp.getInstance().getMySharedPreference().setSessionKey("");
            // On failure the session key and user ID are reset to empty and 0, so a later connect
            // cannot reuse the rejected session.
            MyApp.getInstance().getMySharedPreference().setUserID(0);
            MyServerHandler.getInstance(ctx).closeConnectServer();
            LogUtil.d(TAG, "登录失败断开连接");
            //关闭心跳检测
            MyServerHandler.getInstance(ctx).clearAlarm();
        }

        // Runs for both outcomes, after the branch-specific work, so listeners always see
        // SERVER_CONNECT with the raw status.
        MyServerHandler.getInstance(ctx).onEventBusHelper(new ServerEvent(ServerEvent.SERVER_CONNECT, connect_resp.getStatus()));
    }

    /**
     * 退出登录
     */
    public void login_Exit_Resp(Exit_Resp exit_resp) {
        //清除数据，准备断开连接。
        //退出登录，解绑阿里云推送账号
        MyApp.getInstance().unbindAliyunPushAccount();
        // Preferences are cleared before the socket closes, the same reset as a failed connect.
        // The SERVER_EXIT event is posted last, after the heartbeat is stopped.
        MyApp.getInstance().getMySharedPreference().setSessionKey("");
        MyApp.getInstance().getMySharedPreference().setUserID(0);
        MyServerHandler.getInstance(ctx).closeConnectServer();
        //关闭心跳检测
        MyServerHandler.getInstance(ctx).clearAlarm();
        MyServerHandler.getInstance(ctx).onEventBusHelper(new ServerEvent(ServerEvent.SERVER_EXIT,exit_resp.getStatus()));
    }

    /**
     * 下载指定联系人资料
     * @param targetType  0学生/1老师
     * @param targetID  ID
     * @param resp  IM消息发送响应（回调）
     */
    public void downloadContacts(int targetType,int targetID,IM_Deliver_Resp resp){
        // The class-wide lock covers only building the URL and queuing the request. The response
        // callback runs later, outside this lock.
        synchronized (ProtocolHandler.class) {
            final  MyHttpHandler httpHandler = new MyHttpHandler(ctx);
            // A targetType other than 0 or 1 leaves the URL empty, and the empty string is still
            // passed to getAsyn.
            String getJSONUrl = "";
            if (targetType == 0) {
                getJSONUrl = MyHttpHandler.getJSONUrl(MyHttpHandler.HTTP_JSON_CONTACTS_SINGLE_FAMILY, MyApp.getInstance().getMySharedPreference().getSessionKey());
                // The ID goes in as an extra query parameter: UserID for family contacts (type 0)
                // and TeacherID for teachers (type 1), e.g. "&TeacherID=17".
                getJSONUrl = getJSONUrl + "&UserID=" + targetID;
            } else if (targetType == 1) {
                getJSONUrl = MyHttpHandler.getJSONUrl(MyHttpHandler.HTTP_JSON_CONTACTS_SINGLE_TEACHER, MyApp.getInstance().getMySharedPreference().getSessionKey());
                getJSONUrl = getJSONUrl + "&TeacherID=" + targetID;
            }

            OkHttpClientManager.getAsyn(getJSONUrl, new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onError(Request request, Exception e) {
                    // On a network error only the stack trace is printed. The pending
                    // acknowledgement in resp is not sent on this path.
                    e.printStackTrace();
                }

                @Override
                public void onResponse(String response) {
                    // A body that is exactly the text "null" means no contact data, so nothing is
                    // stored and no SERVER_CONTACTS event is posted.
                    if (!"null".equals(response)) {
                        if (targetType == 0) {
                            httpHandler.addContacts_Family(response);
                        } else if (targetType == 1) {
                            httpHandler.addContacts_Teacher(response);
                        }
                        //下载头像文件
                        httpHandler.getIcon(MyApp.getInstance().getMySharedPreference().getSessionKey(), targetType, targetID);

                        //发送广播，通知聊天界面刷新数据。
                        MyServerHandler.getInstance(ctx).onEventBusHelper(new ServerEvent(ServerEvent.SERVER_CONTACTS));
                    }
                    // Sent on every successful HTTP reply, whether or not contact data came back.
                    // It is the acknowledgement im_Deliver_Resp deferred when it called this
                    // method.
                    MyServerHandler.getInstance(ctx).getSocketClient().send(resp.getBytes());
                }
            });
        }
    }

    /**
     * IM消息
     * @param im_deliver
     */
    public void im_Deliver_Resp(IM_Deliver im_deliver) {
        Chat_HistoryEntity chat_historyEntity;
        Chat_ListEntity chat_listEntity;
        // Stays 0 throughout this method, so every acknowledgement sent directly from here reports
        // state 0.
        int state = 0;

        WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(ctx);

        //验证消息防重复
        if (db.checkMsgID_Chat_History(im_deliver.getTarget_UserID(), im_deliver.getMsg_ID())) {
            //发送响应，不再处理。
            MyServerHandler.getInstance(ctx).getSocketClient().send(new IM_Deliver_Resp(im_deliver.getMsgIDBytes(),state,im_deliver.getHead().getSequenceID()).getBytes());
        }else{
            // Logs message and sequence IDs only for messages not already recorded in the history.
            LogUtil.e("IM_Deliver", "MsgID:" + im_deliver.getMsg_ID() + " SeqID:" + im_deliver.getHead().getSequenceID());
            //查询用户资料（数据库）
            if (im_deliver.getSourceType() == 0) {
                // For a sender of type 0 (family) or type 1 (teacher) that is not in the current
                // user's contacts, the contact is fetched first and the method returns. In that
                // case the message is not written to Chat_History in this call, and the
                // acknowledgement passed along carries state 1 instead of 0.
                if (db.getContacts_Family(MyApp.getInstance().getMySharedPreference().getUserID(), im_deliver.getFrom_UserID())==null) {
                    //下载指定联系人资料
                    downloadContacts(im_deliver.getSourceType(), im_deliver.getFrom_UserID(), new IM_Deliver_Resp(im_deliver.getMsgIDBytes(), 1, im_deliver.getHead().getSequenceID()));
                    //子线程继续处理
                    return;
                }
            } else if (im_deliver.getSourceType() == 1) {
                if (db.getContacts_Teacher(MyApp.getInstance().getMySharedPreference().getUserID(), im_deliver.getFrom_UserID())==null) {
                    //下载指定联系人资料
                    downloadContacts(im_deliver.getSourceType(), im_deliver.getFrom_UserID(), new IM_Deliver_Resp(im_deliver.getMsgIDBytes(), 1, im_deliver.getHead().getSequenceID()));
                    //子线程继续处理
                    return;
                }
            }
            // Owner is the message's target user and target is the sender, so history rows are
            // stored from the receiver's point of view.
            chat_historyEntity = new Chat_HistoryEntity();
            chat_historyEntity.setOwn_User_ID(im_deliver.getTarget_UserID());
            chat_historyEntity.setTarget_User_ID(im_deliver.getFrom_UserID());
            chat_historyEntity.setTargetType(im_deliver.getSourceType());
            chat_historyEntity.setMSG_Type(im_deliver.getMsg_SendType());
            // The user name is left empty; only IDs are stored on the history row.
            chat_historyEntity.setTarget_UserName("");
            // Send type 0 keeps the text as the message. Type 1 stores the image ID as the
            // message, with the picture saved as a JPEG named after that ID. Any other type leaves
            // the message unset.
            if (im_deliver.getMsg_SendType()==0) {
                chat_historyEntity.setMSG(im_deliver.getMsg());
            }else if(im_deliver.getMsg_SendType()==1){
                //保存图片
                //保存聊天记录图片----begin
                String Path = MyApp.getInstance().getMySharedPreference().getAppSDCardPath().trim()+"/"+
                        +MyApp.getInstance().getMySharedPreference().getUserID()+
                        "/ChatImg/"+chat_historyEntity.getTargetType()+chat_historyEntity.getTarget_User_ID();
                // The image folder is userFolder/ChatImg/ followed by the target type and sender
                // ID joined with no separator. For example, type 1 and sender 25 give
                // ".../42/ChatImg/125".
                ToolUtils.createFolder(Path);
                Bitmap bitmap = BitmapFactory.decodeByteArray(im_deliver.getImageMSG(), 0, im_deliver.getImageMSG().length);
                //保存图片到指定位置
                if (isInsideFolder(Path, im_deliver.getImageID()+".jpg")) {
                    // The decoded bitmap is cropped, then saved at quality 100.
                    ToolUtils.SaveImageToJPEG(ToolUtils.cropChatImageToBitmap(MyApp.getInstance().getApplicationContext(),bitmap),
                            Path,
                            im_deliver.getImageID()+".jpg",
                            100);
                }
                chat_historyEntity.setMSG(im_deliver.getImageID());
                // Recycled right after saving so the native pixel memory is released before the
                // rest of the database work.
                bitmap.recycle();
                //保存聊天记录图片----end
            }
            // InOut 1 marks the row as received.
            chat_historyEntity.setInOut(1);
            chat_historyEntity.setSDate(DateUtils.getDateToString(im_deliver.getsDate(),"yyyy-MM-dd HH:mm:ss"));
            chat_historyEntity.setMsg_ID(im_deliver.getMsg_ID());
            // sDate2 holds the same timestamp as epoch milliseconds, parsed with the same pattern,
            // which gives a numeric value for ordering.
            chat_historyEntity.setsDate2(DateUtils.getStringToDate(im_deliver.getsDate(), "yyyy-MM-dd HH:mm:ss").getTime());

            db.addChat_History(chat_historyEntity);

            //修改Chat_List
            chat_listEntity = new Chat_ListEntity();
            chat_listEntity.setOwn_User_ID(chat_historyEntity.getOwn_User_ID()); //拥有者ID
            chat_listEntity.setTarget_User_ID(chat_historyEntity.getTarget_User_ID());
            chat_listEntity.setTargetType(chat_historyEntity.getTargetType());
            // Flags the conversation as unread in the chat list.
            chat_listEntity.setHaveNew(1);//有新消息

            // Type 2 gets a voice preview label here, although the history branch above sets no
            // message text for that type.
            if (chat_historyEntity.getMSG_Type()==0) {
                chat_listEntity.setPreviewMSG(chat_historyEntity.getMSG());  //文本消息预览
            }else if(chat_historyEntity.getMSG_Type()==1){
                chat_listEntity.setPreviewMSG("[图片]");  //图片消息预览
            }else if(chat_historyEntity.getMSG_Type()==2){
                chat_listEntity.setPreviewMSG("[语音]");  //语音消息预览
            }
            chat_listEntity.setLastDateTime(DateUtils.getDateToString(chat_historyEntity.getSDate(), "yyyy-MM-dd HH:mm:ss"));
            chat_listEntity.setsDate2(chat_historyEntity.getsDate2());
            // One Chat_List row exists per owner, target and target type. An existing row is
            // updated with the newest preview and time; otherwise a new row is inserted.
            if (db.CheckChat_List(chat_historyEntity.getOwn_User_ID(), chat_historyEntity.getTarget_User_ID(), chat_historyEntity.getTargetType())>0) {
                db.updateChat_List(chat_listEntity);
            }else{
                db.addChat_List(chat_listEntity);
            }

            //发送响应，返回处理结果。
            MyServerHandler.getInstance(ctx).getSocketClient().send(new IM_Deliver_Resp(im_deliver.getMsgIDBytes(),state,im_deliver.getHead().getSequenceID()).getBytes());

            //广播IM消息
            MyServerHandler.getInstance(ctx).onEventBusHelper(new ServerEvent(ServerEvent.SERVER_CHAT,chat_historyEntity));
        }
    }

    /**
     * Returns true only if the file would land strictly below the folder. Canonical paths resolve
     * ".." and links, so a name like "../x.jpg" gives false, and so does any IOException.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, fileName).getCanonicalPath();
            // Appending the separator stops a sibling such as "/a/ChatImg/12b" from matching the
            // base "/a/ChatImg/12".
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 接收作业包
     * @param homework
     */
    public void homework_MessageHandler(HomeWork homework) {
        HomeWorkEntity homeWorkEntity;
        Chat_ListEntity chat_listEntity;
        int state = 0;
        WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(ctx);
        //验证消息防重复
        if (db.checkMsgID_Homework(MyApp.getInstance().getMySharedPreference().getUserID(), homework.getMsg_ID())) {
            //发送响应，不再处理。
            MyServerHandler.getInstance(ctx).getSocketClient().send(new IM_Deliver_Resp(homework.getMsgIDBytes(),state,homework.getSequenceID()).getBytes());
        }else{
            homeWorkEntity = new HomeWorkEntity();
            homeWorkEntity.setOwn_User_ID(MyApp.getInstance().getMySharedPreference().getUserID());
            homeWorkEntity.setSchoolName(homework.getSchoolName().trim());
            homeWorkEntity.setSectID(homework.getSectID());
            homeWorkEntity.setCourseID(homework.getCourseID());
            // The course name comes from the local database by course ID. This call sits outside
            // the try below, so an exception here is not turned into state 1.
            homeWorkEntity.setCourseName(db.getCourse(homework.getCourseID()).getCourseName());
            homeWorkEntity.setStudName(homework.getStudName().trim());
            homeWorkEntity.setContent(homework.getMSG());
            homeWorkEntity.setsDate(DateUtils.getDateToString(homework.getsDate(),"yyyy-MM-dd HH:mm:ss"));
            homeWorkEntity.setTeacherID(homework.getSend_UserID());
            homeWorkEntity.setReaded(0);
            homeWorkEntity.setMsg_ID(homework.getMsg_ID());
            homeWorkEntity.setsDate2(DateUtils.getStringToDate(homework.getsDate(), "yyyy-MM-dd HH:mm:ss").getTime());
            homeWorkEntity.setImageIDs(homework.getImageIDs());
            // Any exception from the inserts sets state 1 in the HomeWork_Resp. The
            // SERVER_HOMEWORK event is still posted afterwards.
            try {
                db.addHomeWork(homeWorkEntity);

                chat_listEntity = new Chat_ListEntity();
                chat_listEntity.setOwn_User_ID(homeWorkEntity.getOwn_User_ID()); //拥有者ID
                // Homework uses chat-list target type 3 with the course ID as target, so all
                // homework for one course shares a single list row.
                chat_listEntity.setTarget_User_ID(homeWorkEntity.getCourseID());
                chat_listEntity.setTargetType(3);
                chat_listEntity.setHaveNew(1);//有新消息
                chat_listEntity.setPreviewMSG(homeWorkEntity.getContent());  //文本消息预览
                chat_listEntity.setLastDateTime(DateUtils.getDateToString(homeWorkEntity.getsDate(), "yyyy-MM-dd HH:mm:ss"));
                chat_listEntity.setsDate2(homeWorkEntity.getsDate2());
                if (db.CheckChat_List(homeWorkEntity.getOwn_User_ID(), homeWorkEntity.getCourseID(), 3)>0) {
                    db.updateChat_List(chat_listEntity);
                }else{
                    db.addChat_List(chat_listEntity);
                }
            }catch (Exception e) {
                state = 1;
            }

            //发送响应，返回处理结果。
            MyServerHandler.getInstance(ctx).getSocketClient().send(new HomeWork_Resp(homework.getMsgIDBytes(),state,homework.getSequenceID()).getBytes());

            //广播
            MyServerHandler.getInstance(ctx).onEventBusHelper(new ServerEvent(ServerEvent.SERVER_HOMEWORK,homeWorkEntity));
        }
    }

    /**
     * 接收通知包
     * @param notice
     */
    public void notice_MessageHandler(Notice notice) {
        NoticeEntity noticeEntity;
        Chat_ListEntity chat_listEntity;
        int state = 0;
        WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(ctx);

        //验证消息防重复
        if (db.checkMsgID_Notice(MyApp.getInstance().getMySharedPreference().getUserID(), notice.getMSG_ID())) {
            //发送响应，不再处理。
            MyServerHandler.getInstance(ctx).getSocketClient().send(new IM_Deliver_Resp(notice.getMsgIDBytes(),state,notice.getSequenceID()).getBytes());
        }else{
            // Like homework, notices are owned by the logged-in user from preferences and start
            // unread.
            noticeEntity = new NoticeEntity();
            noticeEntity.setOwn_User_ID(MyApp.getInstance().getMySharedPreference().getUserID());
            noticeEntity.setSend_UserName(notice.getSend_UserName());
            noticeEntity.setContent(notice.getMSG());
            noticeEntity.setsDate(DateUtils.getDateToString(notice.getsDate(), "yyyy-MM-dd HH:mm:ss"));
            noticeEntity.setReaded(0);
            noticeEntity.setMsg_ID(notice.getMSG_ID());
            noticeEntity.setsDate2(DateUtils.getStringToDate(notice.getsDate(), "yyyy-MM-dd HH:mm:ss").getTime());
            noticeEntity.setImageIDs(notice.getImageIDs());

            // A database exception here reports state 1 to the server, and the SERVER_NOTICE event
            // is still posted.
            try {
                db.addNotice(noticeEntity);

                chat_listEntity = new Chat_ListEntity();
                chat_listEntity.setOwn_User_ID(noticeEntity.getOwn_User_ID()); //拥有者ID
                // Owner and target are both the user's own ID under target type 2, so every notice
                // updates one shared chat-list row per user.
                chat_listEntity.setTarget_User_ID(noticeEntity.getOwn_User_ID());
                chat_listEntity.setTargetType(2);
                chat_listEntity.setHaveNew(1);//有新消息
                chat_listEntity.setPreviewMSG(noticeEntity.getContent());  //文本消息预览
                chat_listEntity.setLastDateTime(DateUtils.getDateToString(noticeEntity.getsDate(), "yyyy-MM-dd HH:mm:ss"));
                chat_listEntity.setsDate2(noticeEntity.getsDate2());
                if (db.CheckChat_List(noticeEntity.getOwn_User_ID(), noticeEntity.getOwn_User_ID(), 2)>0) {
                    db.updateChat_List(chat_listEntity);
                }else{
                    db.addChat_List(chat_listEntity);
                }
            }catch (Exception e) {
                state = 1;
            }

            //发送响应，返回处理结果。
            MyServerHandler.getInstance(ctx).getSocketClient().send(new Notice_Resp(notice.getMsgIDBytes(),state,notice.getSequenceID()).getBytes());

            //广播
            MyServerHandler.getInstance(ctx).onEventBusHelper(new ServerEvent(ServerEvent.SERVER_NOTICE,noticeEntity));
        }
    }

}
