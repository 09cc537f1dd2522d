/*
 * Stand-in for the Aliyun push SDK's CommonCallback (the answer of register / bindAccount /
 * unbindAccount). Only the two methods the app overrides.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
