/*
 * Holds string constants naming permissions for receiving push messages.
 */
package com.branolor.woxiao;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ymtx.xueyou.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE="com.ymtx.xueyou.permission.MIPUSH_RECEIVE";
    }
}
