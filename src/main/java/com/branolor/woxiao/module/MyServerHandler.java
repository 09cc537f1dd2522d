/*
 * Keeps one app-wide socket connection to the server and turns its traffic into app events. The
 * constructor builds the SocketClient with this object as its listener and registers for
 * connectivity broadcasts. connectToServer starts a connect thread, and a repeating alarm drives
 * the heartbeat in send_Ative_Test. Socket callbacks update shared counters (reConnNum, activeNum)
 * and decode incoming packets by command ID for ProtocolHandler. Events go out through
 * onEventBusHelper to the UI or service bus, depending on which activity is showing. The onUse
 * flag gates reconnection, and the SocketClient fields socket, isOnLine and isAuth are read and
 * reset here as shared state.
 */
package com.branolor.woxiao.module;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.branolor.woxiao.Constants;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.MyBroadcastReceiver;
import com.branolor.woxiao.TaskService;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.emoji.FaceConversionUtil;
import com.branolor.woxiao.entity.Chat_HistoryEntity;
import com.branolor.woxiao.entity.HomeWorkEntity;
import com.branolor.woxiao.entity.NoticeEntity;
import com.branolor.woxiao.event.MyServerEvent;
import com.branolor.woxiao.event.NetworkEvent;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.event.SocketEvent;
import com.branolor.woxiao.net.SocketClient;
import com.branolor.woxiao.protocol.Connect;
import com.branolor.woxiao.protocol.Connect_Resp;
import com.branolor.woxiao.protocol.Exit;
import com.branolor.woxiao.protocol.Exit_Resp;
import com.branolor.woxiao.protocol.HomeWork;
import com.branolor.woxiao.protocol.IM_Deliver;
import com.branolor.woxiao.protocol.IM_Submit;
import com.branolor.woxiao.protocol.Login;
import com.branolor.woxiao.protocol.Login_Resp;
import com.branolor.woxiao.protocol.Message_Readed;
import com.branolor.woxiao.protocol.MsgFMTdeclare;
import com.branolor.woxiao.protocol.Notice;
import com.branolor.woxiao.protocol.PacketHead;
import com.branolor.woxiao.protocol.Push_Token;
import com.branolor.woxiao.protocol.Push_Token_Resp;
import com.branolor.woxiao.protocol.Sequence;
import com.branolor.woxiao.protocol.TerminalReadied;
import com.branolor.woxiao.util.ActivityManagerUtils;
import com.branolor.woxiao.util.DateUtils;
import com.branolor.woxiao.util.ExtendInfoUtils;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.NetworkUtil;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.view.Notifier;

import java.util.Date;

/**
 * The constructor passes this object to SocketClient as its listener, so connect, disconnect,
 * error and received bytes all arrive through the four overridden callbacks below.
 */
public class MyServerHandler implements
SocketClient.SocketClientListener {
	private final String TAG = "MyServerHandler";
    /**
     * 上下文
     */
    public Context ctx;

    /**
     * SocketClient
     */
    public SocketClient socketClient;
    /**
     * ProtocolHandler
     */
    public ProtocolHandler protocolHandler;
    /**
     * 当前Network类型
     */
    public int networkType = -1;
    
    /**
     * Acts only when the current network type differs from the cached networkType, so repeated
     * broadcasts for the same type do nothing. With a network and onUse true, an existing socket
     * is closed rather than reused, while a missing socket leads to a direct connect.
     */
    private BroadcastReceiver netChangeBroadcastReceicer = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				LogUtil.d("BroadcastReceiver", "网络变化"
						+ NetworkUtil.getNetWorkType(context));
				LogUtil.e("NetWorkType", "a:" + NetworkUtil.getNetWorkType(context));
				LogUtil.e("NetWorkType", "b:" + networkType);
				if (NetworkUtil.getNetWorkType(context) != networkType) {
					networkType = NetworkUtil.getNetWorkType(context);
					if(NetworkUtil.getNetWorkType(context) != NetworkUtil.NETWORKTYPE_NONE && onUse){
						LogUtil.e("BroadcastReceiver", "reconnect......");
						if(socketClient.socket != null){
							LogUtil.e("BroadcastReceiver", "socket!=null");
						    socketClient.socketClose();
						}
						else {
							LogUtil.e("BroadcastReceiver", "socket==null");
							connectToServer();
						}
					}else{
						// Reached when the new type is NETWORKTYPE_NONE or onUse is false: the
						// client's flags are reset here and listeners get NetworkEvent(0).
						socketClient.socket = null;
						socketClient.isOnLine = false;
    		            socketClient.isAuth = false;
						onEventBusHelper(new NetworkEvent(0));
					}
				}
			}

		}
	};
	private AlarmManager alarmManager;
	
    /**
     * 单例变量
     */
    public static MyServerHandler self = null;

    // 线程锁
   	public static byte[] threadLock = new byte[0];

    /**
     * 构造函数
     * */
    public MyServerHandler(Context context) {
        // The application context is stored so the singleton does not hold on to the activity
        // passed to getInstance.
        ctx = context.getApplicationContext();
        // The server address and port come from Constants when the singleton is built.
        socketClient = new SocketClient(Constants.SERVER_IP, Constants.SERVER_PORT, this);
        
        IntentFilter intentFilter = new IntentFilter(
        		ConnectivityManager.CONNECTIVITY_ACTION);
         // The receiver is registered on the application context of the first getInstance call, so it
         // lives as long as the app, like this singleton.
         ctx.registerReceiver(netChangeBroadcastReceicer, intentFilter);
         // ProtocolHandler gets the same application context, and the MyApp instance is cached for
         // the event buses and shared preferences used throughout.
         protocolHandler = new ProtocolHandler(ctx);
         myApp = MyApp.getInstance();
    }
    
    //设置心跳包
    public void setAlarm() {
        // The component, action and request code 0 must match those in clearAlarm, or cancel there
        // would not find this PendingIntent.
        Intent alarmservice = new Intent(ctx, MyBroadcastReceiver.class);
        alarmservice.setAction(Constants.ALARMSERVICE);
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 0, alarmservice, 0);
        //get running time since bootup
        long firstime = SystemClock.elapsedRealtime();
        // The first trigger is the current elapsed time, so the heartbeat fires at once and then
        // repeats every Constants.ALARMTIMING milliseconds, waking the device if needed.
        alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        //1 sec = 1000 millisec
        //5*60秒执行一次alarm receiver
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, Constants.ALARMTIMING, pIntent);
    }
    
    //停止心跳包
    public void clearAlarm(){
        // Rebuilds an Intent equal to setAlarm's, so the PendingIntent below matches the scheduled
        // one and cancel removes the repeating alarm.
        Intent alarmservice = new Intent(ctx, MyBroadcastReceiver.class);
        alarmservice.setAction(Constants.ALARMSERVICE); 
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,alarmservice,0);
        alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }
    
    /**
     * 获取Socket对象
     * @return SocketClient
     */
    public SocketClient getSocketClient(){
        return socketClient;
    }

    /**
     * 单例方法
     * @param context activity上下文对象
     * @return MyServerHandler
     */
    public static MyServerHandler getInstance(Context context) {
        // Double-checked creation; the first caller's application context is kept for the
        // singleton's lifetime and later contexts are ignored.
        if (self == null) {
            synchronized (MyServerHandler.class) {
                if (self == null) {
                    self = new MyServerHandler(context);
                }
            }
        }
        return self;
    }
    
    @Override
	protected void finalize() throws Throwable {
		super.finalize();
        // Runs only once the instance is garbage collected; while the static self refers to it,
        // the receiver stays registered.
        ctx.unregisterReceiver(netChangeBroadcastReceicer);
	}
    
    /************************************************jubs相关************************************************/
    /**
     * MyApp对象
     */
	public MyApp myApp;  
	/**
	 * 是否使用服务器连接
	 */
	public boolean onUse = false;
    /**
     * Routing depends on the foreground activity. On the login screen every event goes to the UI
     * bus. On the main screen SocketEvents and SERVER_CONNECT go to the service bus and other
     * ServerEvents and NetworkEvents go to the UI bus, while any other event type is dropped. In
     * every other state, homework, notice and chat events also raise a notification and each event
     * is posted to both buses.
     */
    public void onEventBusHelper(MyServerEvent event) {
     	switch(ActivityManagerUtils.getActivityStatus(ctx)){
    	case ACTIVITY_LOGIN:
    		myApp.getUiEventBus().post(event);
    		break;
    	case ACTIVITY_MAIN:
    		if(event instanceof SocketEvent){
    			myApp.getServiceEventBus().post(event);
    		}else if(event instanceof ServerEvent){
    		    if(event.getWhat() == ServerEvent.SERVER_CONNECT){
    		        myApp.getServiceEventBus().post(event);
    		    }
    			else if(event.getWhat() == ServerEvent.SERVER_HOMEWORK || event.getWhat() == ServerEvent.SERVER_NOTICE){//如果收到新作业或通知
    				//提示音
    				ToolUtils.getMsgRingtone(ctx);
    				myApp.getUiEventBus().post(event);
    			}
    			else if(event.getWhat() == ServerEvent.SERVER_CHAT){//如果收到一个新消息
    				// SERVER_CHAT events are expected to carry a Chat_HistoryEntity; the cast
    				// fails for anything else.
    				Chat_HistoryEntity chat_historyEntity = (Chat_HistoryEntity) ((ServerEvent)event).getObj();
    				//判断聊天界面是否打开
    				if(ActivityManagerUtils.isChatActivity(ctx)){
    					//判断是否是当前聊天对象
    					if(chat_historyEntity.getTargetType() == myApp.getCurrent_Chat_TargetType() && chat_historyEntity.getTarget_User_ID() == myApp.getCurrent_Chat_TargetID()){
        						ToolUtils.getMsgRingtone(ctx);
    					}
    					else {
							setNotification((ServerEvent) event);
						}
    				}
    				else{
    					//提示音
    					ToolUtils.getMsgRingtone(ctx);
    				}
    				myApp.getUiEventBus().post(event);
    			}else {
        			myApp.getUiEventBus().post(event); 
    			}
    			
    		}
    		else if(event instanceof NetworkEvent){
    			myApp.getUiEventBus().post(event); 
    		}
    		break;
    		default:
    			if(event instanceof ServerEvent){
    				ServerEvent se = (ServerEvent) event;
    				if( se.getWhat() == ServerEvent.SERVER_HOMEWORK ||
    					se.getWhat() == ServerEvent.SERVER_NOTICE ||
    					event.getWhat() == ServerEvent.SERVER_CHAT){
    					setNotification(se);
    				}
    			}
    			myApp.getUiEventBus().post(event); 
    			myApp.getServiceEventBus().post(event);
    	}
    }
    /**
     * 设置Notification
     * @param se
     */
    private void setNotification(ServerEvent se) {
    	// Empty title and content and Constants.NOTIFY_ID remain for event types not handled
    	// below. Handled types use the message ID cast to int, so each message gets its own
    	// notification slot; the cast keeps the low 32 bits, e.g. 4294967297 becomes 1.
    	String title = "";
		String content = "";
		int notifyID = Constants.NOTIFY_ID;
		switch(se.getWhat()){
		    case ServerEvent.SERVER_HOMEWORK:
		        {
		        	HomeWorkEntity homeWorkEntity = (HomeWorkEntity) se.getObj();
		        	// The homework title is the course name looked up by the entity's CourseID.
		        	title = WoXiaoDbHelper.getInstance(ctx).getCourse(homeWorkEntity.getCourseID()).getCourseName();
		        	content = homeWorkEntity.getContent();
		        	notifyID = (int) homeWorkEntity.getMsg_ID();
		        }
		        break;
		    case ServerEvent.SERVER_NOTICE:
		        {
		        	NoticeEntity noticeEntity = (NoticeEntity) se.getObj();
		        	title = "通知";
		        	content = noticeEntity.getContent();
		        	notifyID = (int) noticeEntity.getMsg_ID();
		        }
		        break;
		    case ServerEvent.SERVER_CHAT:
		        {
		        	Chat_HistoryEntity chat_historyEntity = (Chat_HistoryEntity) se.getObj();
		        	// Target type 0 takes the title from the family user name and 1 from the
		        	// teacher name; any other type leaves the title empty.
		        	if(chat_historyEntity.getTargetType() == 0){
		        		title = WoXiaoDbHelper.getInstance(ctx).getFamilyUserName(chat_historyEntity.getOwn_User_ID(), chat_historyEntity.getTarget_User_ID());
		        	}
		        	else if(chat_historyEntity.getTargetType() == 1){
		        		title = WoXiaoDbHelper.getInstance(ctx).getTeacherName(chat_historyEntity.getOwn_User_ID(), chat_historyEntity.getTarget_User_ID());
		        	}
		        	content = chat_historyEntity.getMSG();
		        	notifyID = (int) chat_historyEntity.getMsg_ID();
		        }

		        break;
	        default:
	        	break;
		}

		// The content passes through the emoji converter before it is shown.
		Notifier.setmNotificationManager(ctx, notifyID, title, FaceConversionUtil.getInstace().getExpressionString(ctx, content));
    }
 
  
    
    
    /***************************************************************************************************/
    /**
     * 启动连接线程的线程对象
     */
    private Thread mThread;
	/**
	 * 重连次数
	 */
	int reConnNum = 0;
	
    /**
     * 连接服务器
     */
    public void connectToServer() {
    	// The type is recorded at connect time so the connectivity receiver only reacts to a later
    	// change.
    	networkType = NetworkUtil.getNetWorkType(ctx);
    	if (!socketClient.isOnLine) {
            if (mThread == null) {
                mThread = new Thread(socketClient);
            }
            // The thread reference is captured before the half-second sleep; the synchronized
            // check below compares against it.
            Thread last = mThread;
            try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            LogUtil.e("ConnectToServer", "mThread:" + (mThread == null ? "null" : "not null"));
            LogUtil.e("ConnectToServer", "mThread isAlive:" + (mThread == null ? "null" : "" + mThread.isAlive()));
			// A Thread can only be started once, so a new one wraps socketClient on every connect.
			// Under threadLock, and only while no other caller has started one since this call
			// began, so a network change and a disconnect callback at the same time start one
			// thread; a null mThread (connection closed meanwhile) starts none.
			synchronized (threadLock) {
				if(mThread == last){
					mThread = new Thread(socketClient);
				    mThread.start();
				}
			}
			
    	}else{
    		// When already online, checks for a silent connection instead. If the last packet is
    		// more than 5 whole minutes old, the socket is closed. For example, 10:00:00 to
    		// 10:06:00 gives 360000 / 60000 = 6, which closes it, but 5 min 59 s divides to 5 and
    		// keeps it. An empty stored time skips the check.
    		String lastDateStr = myApp.getMySharedPreference().getLastMessageTime().trim();
    		if(!"".equals(lastDateStr)){
				Date nowDate = DateUtils.getStringToDate(DateUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
	    		Date lastDate = DateUtils.getStringToDate(lastDateStr, "yyyy-MM-dd HH:mm:ss");
	    		if((nowDate.getTime() - lastDate.getTime())/(1000 * 60) > 5){
				    LogUtil.d(TAG, "connectToServer timeout reconnect......");
			    	socketClient.socketClose();
				}
    		}
			
    	}
    }

    /**
     * 关闭服务器连接
     */
    public void closeConnectServer(){
        // onUse is cleared first so that onSocketClientDisconnect, if it runs, takes its no-retry
        // branch. mThread is nulled so a pending connectToServer sees a changed reference and
        // starts no thread.
        onUse = false;
        socketClient.Close();
        LogUtil.i(TAG, "服务器连接已断开");
        mThread = null;
    }

    //当socket服务异常且不在线时，发送异常事件
	@Override
	public void onSocketClientException(String err) {
		// Errors are reported only while offline; an error on a live connection raises no event.
		if(!socketClient.isOnLine){
			onEventBusHelper(new SocketEvent(2,err));
		}
	}
    
    /**
     * 当socketClient连接成功后
     */
    @Override
    public void onSocketClientConnected(){
    	LogUtil.i(TAG, "socket 连接成功");
    	// Resetting the counter gives the next drop a full set of retries.
    	reConnNum = 0;
    	onEventBusHelper(new SocketEvent(0));
    }
    
    /**
     * 当socketClient断开连接时
     * 重连
     */
    @Override
    public void onSocketClientDisconnect(){
    	// Retries while reConnNum is 0 through 4, which is five attempts after a drop before
    	// giving up. NetworkEvent(1) is posted only on the second attempt, when the counter is 1.
    	if(onUse && reConnNum <= 4 && !socketClient.isOnLine){
		    LogUtil.i(TAG, "socket 断开  重连");
		    socketClient.isReConn = true;
    		// Java monitors are reentrant, so the nested synchronized block in connectToServer
    		// does not deadlock; the lock is held across its 500 ms sleep. Nulling mThread first
    		// makes connectToServer's snapshot null, so it starts a new thread.
    		synchronized (threadLock) {
				mThread = null;
				connectToServer();
			}
    		if(reConnNum == 1)
    			onEventBusHelper(new NetworkEvent(1));
    		reConnNum++;
    		onEventBusHelper(new SocketEvent(1));
		}
    	else{
    	    // After the last retry, or when not in use, the UI is told the network is down and the
    	    // counter restarts from zero.
    	    onEventBusHelper(new NetworkEvent(0));
    	    socketClient.socket = null;
    		reConnNum = 0;
    	}
    }
    
	/**
     * 当SocketClient接收到数据时
     * 对接收的数组字节作协议分析并作出处理
     * @param buffer receive thread and socket current Receive bytes
     * */
    @Override
    public void onSocketClientMessageRecv(final byte[] buffer) {
		// The header is parsed only to read the command ID; each case then builds its full packet
		// object from the same buffer.
		PacketHead packetHead = new PacketHead(buffer);
		LogUtil.e(TAG, "onSocketClientMessageRecv commandid:" + packetHead.getCommandID());
		//保存上次收到包的时间
		myApp.getMySharedPreference().setLastMessageTime(DateUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
    	switch (packetHead.getCommandID()) {
		case 2:
			//登录回应处理
			protocolHandler.login_Resp(new Login_Resp(buffer));
			break;
		case 4:
			//自动登录回应处理
			protocolHandler.connect_Resp(new Connect_Resp(buffer));
			break;
		case 5:
			//心跳包回应处理
			LogUtil.d(TAG,"心跳包回应....");
			// A heartbeat reply resets the count of unanswered heartbeats that send_Ative_Test
			// checks.
			activeNum = 0;
			break;
		case 12:
			//登录退出处理
			protocolHandler.login_Exit_Resp(new Exit_Resp(buffer));
			break;
		case 15:
			//发送消息回应处理
			protocolHandler.im_Deliver_Resp(new IM_Deliver(buffer));
			break;
		case 17:
			//接收作业通知处理
			protocolHandler.homework_MessageHandler(new HomeWork(buffer));
			break;
		case 19:
			//接收通知消息
			protocolHandler.notice_MessageHandler(new Notice(buffer));
			break;
		case 30:
			//设置PushToken返回
			Push_Token_Resp push_Token_Resp = new Push_Token_Resp(buffer);
			
			//若PushToken设置成功  则向服务器发送
			if(push_Token_Resp.getStatus() == 1 && sendPushTokenCount <= 0){
				sendPushTokenCount = 1;
				send_Push_Token(myApp.getMySharedPreference().getLoginName().trim());
			}
			else{
				sendPushTokenCount = 0;
			}
			break;
		case 66:
			//启动TaskService
			Intent taskIntent = new Intent(ctx, TaskService.class);
			taskIntent.putExtra("userId", MyApp.getInstance().getMySharedPreference().getUserID());
			ctx.startService(taskIntent);
			break;
		default:
			break;
		}
    }
    
    /***************************************************************************************/
    /**
     * 登录
     * @param username
     * @param password
     */
    public void login(String username, String password){		
    	// Sends the password login; its reply arrives as command 2 and goes to
    	// protocolHandler.login_Resp.
    	Login l = new Login(username, password, ToolUtils.getOSVersion(),ToolUtils.getAPPVersion(ctx), 0, ExtendInfoUtils.getInstance(ctx).getExtendInfo());
    	socketClient.send(l.getBytes());

    }
    
    /**
     * 重连
     * @param session_Key
     */
    public void login_Connect(String session_Key){
    	LogUtil.e(TAG, "Connect packet send ...");
		// Logs in again with the stored session key instead of credentials; the reply arrives as
		// command 4.
		Connect connect = new Connect(session_Key, ToolUtils.getOSVersion(), ToolUtils.getAPPVersion(ctx), 0, ExtendInfoUtils.getInstance(ctx).getExtendInfo());
		socketClient.send(connect.getBytes());
    }
    
    /**
     * 用户登出
     * @param session_Key
     */
    public void login_Exit(String session_Key){
    	// The exit packet is sent before the session key and user ID are cleared. getInstance
    	// returns this same singleton, so the connection is closed and onUse is cleared before
    	// SERVER_EXIT is posted.
    	Exit exit = new Exit(session_Key);
    	socketClient.send(exit.getBytes());
    	myApp.getMySharedPreference().setSessionKey("");
    	myApp.getMySharedPreference().setUserID(0);
    	getInstance(ctx.getApplicationContext()).closeConnectServer();	
		onEventBusHelper(new ServerEvent(ServerEvent.SERVER_EXIT));
    }
    
    /**
     * 消息提交
     * MessageFormate 消息格式(见消息格式定义)   UTF8
     * @param msg
     */
    public void send_IM_Submit(int targetType,int targetID,String msg){
    	LogUtil.e(TAG, targetType+""+targetID +" is msg:"+ msg);

    	// The session key comes from preferences at send time. The timestamp uses the "yyyyMMdd
    	// HH:mm:ss" pattern, unlike the stored last-message time.
    	IM_Submit submit = new IM_Submit(0, targetType, myApp.getMySharedPreference().getSessionKey(), targetID, MsgFMTdeclare.MessageFormate.UTF8, msg, DateUtils.getCurrentDateTime("yyyyMMdd HH:mm:ss"), "");
    	socketClient.send(submit.getBytes());
    }
    
    private int activeNum = 0;
    /**
     * 心跳包调用  测试是否和服务器保持连接
     */
    public void send_Ative_Test(){
    	LogUtil.i(TAG, "send_Ative_Test");
    	// An empty session key cancels the heartbeat alarm altogether. Otherwise, more than two
    	// unanswered heartbeats close the socket. For example, three sends with no command 5 reply
    	// bring activeNum to 3, and the next tick closes.
    	if("".equals(myApp.getMySharedPreference().getSessionKey().trim())){
	    	clearAlarm();
		}
    	else if(activeNum > 2){
    		activeNum = 0;
			socketClient.socketClose();
		}
    	else if(onUse && socketClient.isOnLine){
    		// The bare packet head is the heartbeat; the counter goes up only after a send, and a
    		// command 5 reply sets it back to 0.
    		PacketHead packetHead = new PacketHead(0, 5, 1);
    		socketClient.send(packetHead.getBytes());
    		LogUtil.i(TAG, "send");
    		activeNum++;
    	}
    	else if(onUse && !socketClient.isOnLine){
    		LogUtil.d(TAG, "send_Ative_Test reconnect......");
    		activeNum = 0;
    		socketClient.socketClose();
    	}
    	else {
    		LogUtil.i(TAG, "nothing");
		}
    }
    
    /**
     * 终端确认是否已监听接收消息  不需要响应
     */
    public void send_TerminalReadied(){
    	// The packet carries only the session key stored in preferences.
    	TerminalReadied terminalReadied = new TerminalReadied(myApp.getMySharedPreference().getSessionKey());
    	socketClient.send(terminalReadied.getBytes());
    }
    
    private int sendPushTokenCount = 0;
    /**
     * 上传向服务器上传推送信息
     * @param token  推送Token
     */
    public void send_Push_Token(String token){
    	// The token is trimmed before sending with the current session key; the server's reply is
    	// handled as command 30.
    	Push_Token pushToken = new Push_Token(myApp.getMySharedPreference().getSessionKey(), token.trim(), 0);
    	socketClient.send(pushToken.getBytes());
    }
    
    /**
     * 客户端向服务器发送消息已读命令
     * @param msg_ID  消息ID
     * @param message_Type  消息类型
     */
    public void send_Message_Readed(long msg_ID, int message_Type){
    	// Unlike the other senders, this packet is built from the message ID, type and a value
    	// from Sequence.getOne(), with no session key.
    	Message_Readed messageReaded = new Message_Readed(msg_ID, message_Type, Sequence.getOne());
    	socketClient.send(messageReaded.getBytes());
    }
}
