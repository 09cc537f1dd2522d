/*
 * Wraps one private SharedPreferences file with typed getters and setters for login, session,
 * path, timing and layout values. One editor made in the constructor serves every setter, and each
 * setter commits at once, so the value is written before the call returns. Getters return 0, an
 * empty string or false for a key that was never written.
 */
package com.branolor.woxiao;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreference {

    private SharedPreferences sp;
    /**
     * Shared by all setters; each put is committed straight away, so no change is left pending
     * between calls.
     */
    private SharedPreferences.Editor editor;

    private Context ctx;

    public MySharedPreference(Context ctx) {
        this.ctx = ctx;
        sp = ctx.getSharedPreferences("WoXiao_Info", Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public int getUserID() {
        return sp.getInt("User_ID", 0);
    }

    public void setUserID(int userid) {
        this.editor.putInt("User_ID", userid);
        this.editor.commit();
    }

    public String getLoginName() {
        return sp.getString("LoginName", "");
    }

    public void setLoginName(String loginName) {
        // Trimmed before storing, as are the session key and the SD card path, while the other
        // string setters store their values untrimmed.
        this.editor.putString("LoginName", loginName.trim());
        this.editor.commit();
    }

    public String getSessionKey() {
        return sp.getString("Session_Key", "");
    }

    public void setSessionKey(String sessionKey) {
        // Stored trimmed, so " abc " reads back as "abc"; CoreService compares the key with the
        // empty string to decide whether to log in.
        this.editor.putString("Session_Key", sessionKey.trim());
        this.editor.commit();
    }

    public String getAppSDCardPath() {
        return sp.getString("AppSDCardPath", "");
    }

    public void setAppSDCardPath(String path) {
        this.editor.putString("AppSDCardPath", path.trim());
        this.editor.commit();
    }

    public String getAppIconPath() {
        return sp.getString("AppIconPath", "");
    }

    public void setAppIconPath(String path) {
        this.editor.putString("AppIconPath", path);
        this.editor.commit();
    }

    public String getAppStudIconPath() {
        return sp.getString("AppStudIconPath", "");
    }

    public void setAppStudIconPath(String path) {
        this.editor.putString("AppStudIconPath", path);
        this.editor.commit();
    }

    public String getLastMessageTime() {
        return sp.getString("LastMessageTime", "");
    }

    /**
     * MyBroadcastReceiver parses this value as yyyy-MM-dd HH:mm:ss to count the minutes since the
     * last message.
     */
    public void setLastMessageTime(String sdate) {
        this.editor.putString("LastMessageTime", sdate);
        this.editor.commit();
    }

    /**
     * Returns the caller's default until a height has been saved.
     */
    public int getKeyboardHeight(int defaultHeight) {
        return sp.getInt("KEY_KEYBORD_HEIGHT", defaultHeight);
    }

    /**
     * Unlike the other setters, this one returns whether the commit succeeded.
     */
    public boolean setKeyboardHeight(int keybordHeight) {
        return editor.putInt("KEY_KEYBORD_HEIGHT", keybordHeight).commit();
    }

    public boolean isFirstStart() {
        return sp.getBoolean("isFirstStart", false);
    }

    public void setFirstStart(boolean bool) {
        this.editor.putBoolean("isFirstStart", bool);
        this.editor.commit();
    }

    public int getLastAppVersion() {
        return sp.getInt("LastAppversion", 0);
    }

    public void setLastAppVersion(int appVersion) {
        this.editor.putInt("LastAppversion", appVersion);
        this.editor.commit();
    }

    public String getAdPath(){
        return sp.getString("ADPath", "");
    }

    public void setAdPath(String adPath){
        this.editor.putString("ADPath", adPath);
        this.editor.commit();
    }
}
