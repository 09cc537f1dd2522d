/*
 * Callback a message list screen implements so others can ask it to reload.
 */
package com.branolor.woxiao.event;

/**
 * 消息列表刷新监听
 */
public interface MessagesFragmentListener {
    void onRefresh();
}
