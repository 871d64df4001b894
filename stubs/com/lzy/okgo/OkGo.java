// Stand-in for OkGo 2.x (not served): global settings and requests, handed on to okhttp3's OkHttpClient.
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.store.MemoryCookieStore;
import com.lzy.okgo.request.Request;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkGo {

    private static final OkGo INSTANCE = new OkGo();

    private final OkHttpClient.Builder builder = new OkHttpClient.Builder();
    private OkHttpClient client;

    /**
     * Empty in this stub, while OkGo 2.x's init keeps the application for later use.
     */
    public static void init(Application app) {
    }

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public static Request get(String url) {
        return new Request(INSTANCE.client(), "GET", url);
    }

    public static Request post(String url) {
        return new Request(INSTANCE.client(), "POST", url);
    }

    private synchronized OkHttpClient client() {
        if (client == null) {
            client = builder.build();
        }
        return client;
    }

    private synchronized OkGo changed() {
        client = null;
        return this;
    }

    public OkGo setConnectTimeout(long milliseconds) {
        builder.connectTimeout(milliseconds, TimeUnit.MILLISECONDS);
        return changed();
    }

    public OkGo setReadTimeOut(long milliseconds) {
        builder.readTimeout(milliseconds, TimeUnit.MILLISECONDS);
        return changed();
    }

    public OkGo setWriteTimeOut(long milliseconds) {
        builder.writeTimeout(milliseconds, TimeUnit.MILLISECONDS);
        return changed();
    }

    //不做缓存, 每个请求都走网络
    public OkGo setCacheMode(CacheMode mode) {
        return this;
    }

    public OkGo setCookieStore(MemoryCookieStore cookieStore) {
        builder.cookieJar(cookieStore);
        return changed();
    }
}
