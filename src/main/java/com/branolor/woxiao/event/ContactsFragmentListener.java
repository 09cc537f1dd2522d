/*
 * Callback a contacts screen implements so others can ask it to reload.
 */
package com.branolor.woxiao.event;

/**
 * 通讯录刷新监听
 */
public interface ContactsFragmentListener {
    void onRefresh();
}
