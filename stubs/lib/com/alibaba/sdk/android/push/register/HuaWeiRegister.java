/*
 * Stand-in for the Aliyun push SDK's HuaWeiRegister (Huawei vendor push channel). There is no
 * vendor channel here: registering does nothing.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class HuaWeiRegister {
    public static void register(Context context) {
    }
}
