/*
 * Central configuration for server and web endpoints, the socket address, storage names, limits
 * and timers. Endpoint and socket values come from JVM system properties when those are set, and
 * otherwise from the built-in defaults. They are read once when the class is initialised, so
 * properties set later have no effect.
 */
package com.branolor.woxiao;

/**
 * @Description: 主接口地址
 */
public class Constants {
    /**
     * ADIntentService appends paths such as AD?CommandID=1 directly, so an override must end with
     * a slash.
     */
    public final static String HTTPURL = System.getProperty("woxiao.httpurl", "https://webapi.campus.example/Woxiao_WebService/");

    public final static int IMAGEQUALITY_UP = 60;//上传图片压缩质量
    public final static int IMAGEQUALITY_DOWN = 100;//下载图片压缩质量
    /**
     * @Description: 数据库配置
     */
    public final static String DBNAME = "xueyou_db";

    /**
     * @Description: SocketClient连接配置
     */
    public final static String SERVER_IP = System.getProperty("woxiao.serverip", "203.0.113.10");
    /**
     * Integer.getInteger falls back to 9000 when the property is missing or is not a valid
     * integer.
     */
    public final static int SERVER_PORT = Integer.getInteger("woxiao.serverport", 9000);
    public static final int NOTIFY_ID = 2321;
    /**
     * @Description: 用户类型及用户产生文件夹名称前缀配置
     */
    // 用户类型
    public static final int USER_TYPE = 0;

    // 用户头像
    public static final String USER_ICON = "icon_";
    // 学生头像
    public static final String STUD_ICON = "stud_icon_";
    /**
     * @Description: 存储路径配置
     */
    // sd卡存储路径：
    public static final String SDCARD_PATH = ".ymtx/xueyou";

    /**
     * @Description: 通知及作业获取
     */
    //获取通知的条数范围
    public static final int NOTICEORHOMEWORK_LIMIT = 10;
    /**
     * @Description: 聊天记录显示条数限制
     */
    //获取聊天记录的条数范围
    public final static int CHAT_HISTORY_LIMIT = 20;
    /**
     * @Description: 检查更新地址
     */
    public static final String UPDATEAPKURL = System.getProperty("woxiao.updateapkurl", "http://www.campus.example/app/version.txt");
    /**
     * @Description: 定时服务
     */
    //定时服务关键字
    public final static String ALARMSERVICE = "com.ymtx.xueyou.alarm";
    //定时重连服务时间（5分钟）
    public final static int ALARMTIMING = 1000 * 60 * 5;

    /**
     * @Description: 上传下载相关
     */
    public final static String MPWEB_URL = System.getProperty("woxiao.mpweburl", "https://mp.campus.example/article/");
    /**
     * Like the other endpoints, these are overridable one by one, so the article, JSON and image
     * hosts can differ.
     */
    public final static String MP_URL = System.getProperty("woxiao.mpurl", "https://mp.campus.example/GetJSON");
    public final static String MPIMAGE_URL = System.getProperty("woxiao.mpimageurl", "https://mp.campus.example/getImage");

    //讯飞语音唯一标识
    public final static String XFYUN_APP_ID = "YOUR_XFYUN_APP_ID";
    //微信appid
    public final static String WXAPPID = "YOUR_WECHAT_APP_ID";
}
