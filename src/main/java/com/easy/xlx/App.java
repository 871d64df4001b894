/*
 * Application subclass that keeps a static reference to itself and, when the process starts,
 * configures the shared OkGo HTTP client. It adds one global header, sets 60-second connect, read
 * and write timeouts, turns off response caching and keeps cookies in memory.
 */
package com.easy.xlx;

import android.app.Application;
import android.content.res.Configuration;

import com.StringTable;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.store.MemoryCookieStore;
import com.lzy.okgo.model.HttpHeaders;

public class App extends Application {

    /**
     * Stays null until onCreate runs, so getApp() returns null before that point.
     */
    private static App gApp;

    public static App getApp() {
        return gApp;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate and initokGo so that code running during start-up can
        // already reach the instance through getApp().
        gApp = this;
        super.onCreate();
        //对okGo进行初始化
        initokGo();

    }


    private void initokGo() {
        //必须调用初始化
        OkGo.init(this);

        // If anything in this block throws, the stack trace is printed and the setters after the
        // failing call are skipped, while the app keeps starting.
        try {
            //以下设置的所有参数是全局参数,同样的参数可以在请求的时候再设置一遍,那么对于该请求来讲,请求中的参数会覆盖全局参数
            HttpHeaders headers = new HttpHeaders();
            headers.put(StringTable.get(new byte[]{}, ""),
                        StringTable.get(new byte[]{}, ""));

            // 60 * 1000 = 60000 ms, so connect, read and write each wait up to 60 seconds before
            // timing out.
            OkGo.getInstance()
                    .setConnectTimeout(60 * 1000)//全局的连接超时时间
                    .setReadTimeOut(60 * 1000)
                    .setWriteTimeOut(60 * 1000)
                    .setCacheMode(CacheMode.NO_CACHE)
                    .setCookieStore(new MemoryCookieStore());//cookie使用内存缓存(app退出后,cookie消失)

        }catch( Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
