/*
 * Hands every caller the same AndroidDeferredManager, built once when the class loads.
 */
package com.easy.xlx.ui;

import org.jdeferred.android.AndroidDeferredManager;

public class VUiKit {

    private static final AndroidDeferredManager gDM = new AndroidDeferredManager();

    //后台执行, done回调在UI线程
    public static AndroidDeferredManager defer() {
        return gDM;
    }
}
