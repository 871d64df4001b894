/*
 * Static helpers for the app's version name, interrupt-aware sleeping, blocking file download and
 * file MD5; each call that can fail returns an empty string instead of throwing.
 */
package com.easy.xlx.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lzy.okgo.OkGo;

import java.io.File;

import okhttp3.Response;
import okio.BufferedSink;
import okio.HashingSource;
import okio.Okio;

public class CommonUtils {

    public static String getLocalVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so code further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    //下载文件, 返回保存的路径, 失败返回""
    public static String downloadFile(String url, String dir, String name) {
        // Blocks the calling thread until the response arrives; the resource block closes the
        // response on every path.
        try (Response response = OkGo.get(url).execute()) {
            if (!response.isSuccessful()) {
                return "";
            }
            // Missing parent folders are created first; if that fails, opening the sink throws and
            // the catch returns an empty string.
            new File(dir).mkdirs();
            File file = new File(dir, name);
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(response.body().source());
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String fileToMD5(String path) {
        try (HashingSource md5 = HashingSource.md5(Okio.source(new File(path)))) {
            // Draining the whole file through the hashing source into a blackhole makes the hash
            // cover every byte; hex() gives lowercase hex.
            Okio.buffer(md5).readAll(Okio.blackhole());
            return md5.hash().hex();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
