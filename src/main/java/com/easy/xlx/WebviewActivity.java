/*
 * Hosts one WebView that loads a URL passed in the launching Intent, but only after two runtime
 * permissions are granted. init builds the view once they are, and a denial ends the process.
 * Callbacks set up in init handle navigation, titles, errors and back-key history, and
 * onPageFinished and onKeyDown share mLoadHistoryUrls. Each onResume reloads the page and starts a
 * background version check, whose result reaches the UI thread as a Message on mUiHandler.
 * Accepting the upgrade downloads an APK, checks its MD5 and passes it to the package installer.
 */
package com.easy.xlx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.StringCipher;
import com.easy.xlx.ui.HActivity;
import com.easy.xlx.utils.CommonUtils;
import com.easy.xlx.utils.LogUtils;
import com.easy.xlx.utils.SPUtils;
import com.lzy.okgo.OkGo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;

public class WebviewActivity extends HActivity {
    /**
     * Log tag used by every LogUtils call in this class.
     */
    String Tag = StringCipher.decrypt(new byte[]{}, "");
    private WebView mWeb;
    private TextView mTitleTv;
    /**
     * URLs of finished pages in load order, with no two equal entries next to each other.
     * onPageFinished appends to it and onKeyDown pops from it.
     */
    private List<String> mLoadHistoryUrls = new ArrayList<>();
    private ProgressDialog mProgressDialog;
    /**
     * Set by the download thread after the MD5 check passes, so onActivityResult can reopen the
     * same file once install permission is granted.
     */
    private String mApkLocalPath;

    /**
     * Runs on the main thread and is the only way the worker threads touch dialogs. what 1 shows a
     * message whose OK ends the process, what 2 carries the update JSON, and what 3 reports a
     * failed download.
     */
    public final Handler mUiHandler = new Handler(message -> {
        switch (message.what) {
            case 1: {
                // Passing true makes the dialog's OK button kill the process.
                showMsgDialog(message.obj.toString(), true);
            }
            break;
            case 2: {
                // The object is the nested JSON that checkAppUpdate sent after confirming it holds
                // a non-empty APK URL.
                JSONObject appobj = (JSONObject) message.obj;
                String apkurl = appobj.optString(StringCipher.decrypt(new byte[]{}, ""));
                String appMd5 = appobj.optString(StringCipher.decrypt(new byte[]{}, ""));
                showUpgradeDialog(apkurl, appMd5);
            }
            break;
            case 3: {
                // The progress dialog exists here because only upgradeHfApk sends what 3, and it
                // creates that dialog before starting its thread.
                mProgressDialog.dismiss();
                showMsgDialog(message.obj.toString(), false);
            }
            break;
        }
        return true;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // init runs now only if both permissions are already held. Otherwise it waits for
        // onRequestPermissionsResult, so mWeb stays null until then.
        checkPermission();
    }

    private void init() {
        mTitleTv = findViewById(R.id.textView);
        mWeb = findViewById(R.id.webview_wv);

        /**
         * 设置缓存
         */
        WebSettings settings = mWeb.getSettings();
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);

        // Forces software rendering for this WebView.
        mWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        /**
         * 加载标题
         */
        mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The header TextView follows the title of whatever page is currently loaded.
                mTitleTv.setText(title);
            }
        });
        /**
         * scheme处理跳转第三方
         */
        mWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that begin with either prefix stay inside the WebView.
                if (url.startsWith(StringCipher.decrypt(new byte[]{}, "")) ||
                        url.startsWith(StringCipher.decrypt(new byte[]{}, ""))) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    // For any other URL, an Intent carrying the URL as data is tried first, so an
                    // installed app can handle the scheme.
                    Intent intent = new Intent(StringCipher.decrypt(new byte[]{}, ""), Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // If no activity accepts the Intent, control falls through and the WebView
                    // loads the URL itself.
                    e.printStackTrace();
                }
                view.loadUrl(url);
                // Every path returns true, so the WebView never performs a navigation of its own;
                // each load goes through an explicit loadUrl here.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The toast is posted to the handler so it is built on the main thread, with the
                // error description appended to a fixed prefix.
                mUiHandler.post(() -> Toast.makeText(WebviewActivity.this,
                        StringCipher.decrypt(new byte[]{}, "") + description, Toast.LENGTH_LONG).show());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancelling stops the load on any certificate error; there is no path that
                // proceeds.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A URL is skipped when it equals the last entry. For example, the reload in
                // onResume finishes on the same URL and does not grow the list.
                if (mLoadHistoryUrls.isEmpty() || !url.equals(mLoadHistoryUrls.get(mLoadHistoryUrls.size() - 1))) {
                    mLoadHistoryUrls.add(url);
                }
            }
        });

        /**
         * JS注册
         */
        mWeb.addJavascriptInterface(new JSInterface(this), StringCipher.decrypt(new byte[]{}, ""));

        /**
         * 传递url
         */
        String url = getIntent().getStringExtra(StringCipher.decrypt(new byte[]{}, ""));
        // The page URL comes from a string extra on the Intent that started this activity.
        mWeb.loadUrl(url);

        // When the WebView has focus, this listener can use the back key for the WebView's own
        // history before onKeyDown sees it.
        mWeb.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && mWeb.canGoBack()) {
                    mWeb.goBack();
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = true;
        // mLoadHistoryUrls drives back navigation. Given [A, B, C], historyUrl is B, both C and B
        // are removed leaving [A], and B is loaded. onPageFinished then re-adds B, giving [A, B].
        if (keyCode == KeyEvent.KEYCODE_BACK && mWeb.canGoBack()) {
            if (mLoadHistoryUrls.size() > 1) {
                String historyUrl = mLoadHistoryUrls.get(mLoadHistoryUrls.size() - 2);
                mLoadHistoryUrls.remove(mLoadHistoryUrls.size() - 1);
                if (mLoadHistoryUrls.size() > 0) {
                    mLoadHistoryUrls.remove(mLoadHistoryUrls.size() - 1);
                }
                mWeb.loadUrl(historyUrl);
            } else {
                // With one or no recorded URL, it falls back to the WebView's own history.
                mWeb.goBack();
            }
        } else {
            // When the WebView cannot go back, the key goes to the default handling.
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check covers the case where init never ran because permissions were still pending.
        if (mWeb != null) {
            // The client is detached and JavaScript turned off before destroy, so no callbacks or
            // script run during teardown. The view also leaves its parent first.
            mWeb.setWebViewClient(null);
            mWeb.getSettings().setJavaScriptEnabled(false);
            ((ViewGroup) mWeb.getParent()).removeView(mWeb);
            mWeb.destroy();
        }
    }

    /**
     * Page script calls this through JSInterface.logout. WebView invokes such bridge methods off
     * the UI thread.
     */
    private void logout() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // All WebView cookies are cleared and synced, and a stored preference is set to an empty
        // string, before LoginActivity takes over.
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
        SPUtils.setString(StringCipher.decrypt(new byte[]{}, ""), StringCipher.decrypt(new byte[]{}, ""), "");
        LoginActivity.goLogin(this);
        // Finishing stops a back press from returning to this logged-out page.
        finish();
    }

    private void checkPermission() {
        // Both permissions must be held; a single missing one triggers the request for both.
        boolean hasAllPermission = checkPermissionAllGranted(new String[]{
                StringCipher.decrypt(new byte[]{}, ""),
                StringCipher.decrypt(new byte[]{}, ""),
        });
        if (hasAllPermission) {
            init();
            return;
        } else {
            // 101 is the request code that onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, new String[]{
                            StringCipher.decrypt(new byte[]{}, ""),
                            StringCipher.decrypt(new byte[]{}, "")
                    },
                    101);
        }
    }

    private boolean checkPermissionAllGranted(String[] permissions) {
        for (String permission : permissions) {
            // Returns at the first permission that is not granted; an empty array counts as all
            // granted.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                boolean granted = true;
                // If grantResults is empty, as with an interrupted request, granted stays true and
                // init runs.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    init();
                } else {
                    // Any denied permission ends the process rather than showing the page.
                    Process.killProcess(Process.myPid());
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWeb != null) {
            // This reloads the current page on every return to the activity. Right after init it
            // repeats the load that init just started.
            mWeb.reload();
        }
        // A new update-check thread starts on every resume.
        checkAppUpdate();
    }

    public class JSInterface {
        /**
         * Holds the owning activity so script calls can be routed to its private logout.
         */
        private WebviewActivity activity;

        public JSInterface(WebviewActivity activity) {
            this.activity = activity;
        }

        //JS调用logout方法
        @JavascriptInterface
        public void logout() {
            this.activity.logout();
        }
    }

    private void checkAppUpdate() {
        // The network call runs off the main thread. Only a positive result is posted to
        // mUiHandler as what 2, and every other outcome ends silently.
        new Thread(() -> {
            String version_url = StringCipher.decrypt(new byte[]{}, "");
            LogUtils.d(Tag, StringCipher.decrypt(new byte[]{}, "") + version_url);
            Response response = null;
            try {
                response = OkGo.get(version_url).execute();
                // Any HTTP status except 200 ends the check.
                if (response.code() != 200) {
                    return;
                }
                String ret = response.body().string();
                response.close();
                LogUtils.d(Tag, StringCipher.decrypt(new byte[]{}, "") + ret);
                JSONObject json = new JSONObject(ret);
                int status = json.getInt(StringCipher.decrypt(new byte[]{}, ""));
                // Only a status field of 0 continues to the nested object.
                if (status == 0) {
                    json = json.optJSONObject(StringCipher.decrypt(new byte[]{}, ""));
                    if (json.has(StringCipher.decrypt(new byte[]{}, ""))) {
                        String appVersion = json.optString(StringCipher.decrypt(new byte[]{}, ""), "");
                        // An update is offered only when the remote version is non-empty, differs
                        // from a fixed string, and differs from the installed version name. The
                        // APK URL must also be non-empty.
                        if (!appVersion.isEmpty() && !appVersion.equals(StringCipher.decrypt(new byte[]{}, ""))) {
                            if (!appVersion.equals(CommonUtils.getLocalVersionName(this))) {
                                String apkurl = json.optString(StringCipher.decrypt(new byte[]{}, ""), "");
                                if (!apkurl.isEmpty()) {
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.obj = json;
                                    mUiHandler.sendMessage(msg);
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After a failure such as a parse error or missing field, this worker thread
                // sleeps 3000 ms before it ends; there is no retry.
                CommonUtils.sleep(3000);
            } finally {
                // The finally block closes the response on the early-return and exception paths as
                // well.
                if (response != null) {
                    response.close();
                }
            }
        }).start();
    }

    private void showMsgDialog(String msg, boolean isQuit) {
        AlertDialog.Builder warnDlg = new AlertDialog.Builder(this);
        warnDlg.setTitle(getString(R.string.tip));
        warnDlg.setCancelable(false);
        warnDlg.setMessage(msg);
        warnDlg.setPositiveButton(getString(R.string.ok),
                (dialogInterface, i) -> {
                    // Only dialogs opened with isQuit true end the process when OK is pressed.
                    if (isQuit) {
                        Process.killProcess(Process.myPid());
                    }
                }
        );

        // The dialog is not shown if the activity is already finishing, since it needs a live
        // window.
        if (!isFinishing()) {
            warnDlg.show();
        }
    }

    private void showUpgradeDialog(String apkurl, String appMd5) {
        AlertDialog.Builder warnDlg = new AlertDialog.Builder(this);
        warnDlg.setTitle(getString(R.string.tip));
        // The dialog cannot be cancelled, and its only button starts the download, so the user
        // cannot skip the update.
        warnDlg.setCancelable(false);
        warnDlg.setMessage(getString(R.string.update_msg));
        warnDlg.setPositiveButton(getString(R.string.ok),
                (dialogInterface, i) -> upgradeHfApk(apkurl, appMd5)
        ).show();
    }

    private void upgradeHfApk(String apkurl, String appMd5) {
        // The progress dialog stays up until a what 3 message dismisses it.
        mProgressDialog = ProgressDialog.show(this, "", getString(R.string.download_process));

        new Thread(() -> {
            String savePath = Environment.getExternalStorageDirectory() + StringCipher.decrypt(new byte[]{}, "");
            // An empty path from downloadFile means the download failed, which leads to the what 3
            // error message.
            String apkLocalPath = CommonUtils.downloadFile(apkurl,
                    savePath,
                    StringCipher.decrypt(new byte[]{}, "")
            );
            if (apkLocalPath.isEmpty()) {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = getString(R.string.downlaod_err);
                mUiHandler.sendMessage(msg);
            } else {
                String appMd5_local = CommonUtils.fileToMD5(apkLocalPath);
                LogUtils.d(Tag, StringCipher.decrypt(new byte[]{}, "") + appMd5);
                LogUtils.d(Tag, StringCipher.decrypt(new byte[]{}, "") + appMd5_local);
                // The MD5 of the saved file must match the value from the version response. On a
                // mismatch the error is shown and the file is not opened.
                if (!appMd5_local.equals(appMd5)) {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = getString(R.string.downlaod_err);
                    mUiHandler.sendMessage(msg);
                    return;
                }

                mApkLocalPath = apkLocalPath;
                // true means the installer was started, so the process ends. false means the
                // install-permission screen was opened, and onActivityResult continues from there.
                if (openApkFile(this, apkLocalPath)) {
                    Process.killProcess(Process.myPid());
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10001 is the request code openApkFile uses for the install-permission screen.
        if (requestCode == 10001) {
            if (getPackageManager().canRequestPackageInstalls()) {
                openApkFile(this, mApkLocalPath);
            }
            // The process ends whether or not permission was granted, so the upgrade is never left
            // half done.
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Picks how to hand the APK to the installer by SDK level. Returns false only when it had to
     * open the install-permission screen instead.
     */
    private boolean openApkFile(Activity activity, String apkFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean haveInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
                if (!haveInstallPermission) {
                    // Targets this app's own package, so the screen applies to this app.
                    Uri packageURI = Uri.parse(StringCipher.decrypt(new byte[]{}, "") + activity.getPackageName());
                    Intent intent = new Intent(StringCipher.decrypt(new byte[]{}, ""), packageURI);
                    activity.startActivityForResult(intent, 10001);
                    return false;
                } else {
                    // From N onward a FileProvider content URI is used, with authority built from
                    // the package name plus a suffix. The read-grant flag lets the installer open
                    // the file.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + StringCipher.decrypt(new byte[]{}, ""), new File(apkFile));
                    Intent intent = new Intent(StringCipher.decrypt(new byte[]{}, ""));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, StringCipher.decrypt(new byte[]{}, ""));
                    activity.startActivity(intent);
                }
            } else {
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + StringCipher.decrypt(new byte[]{}, ""), new File(apkFile));
                Intent intent = new Intent(StringCipher.decrypt(new byte[]{}, ""));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, StringCipher.decrypt(new byte[]{}, ""));
                activity.startActivity(intent);
            }
        } else {
            // Below N the file is passed as a plain file URI, and no URI grant is added.
            Intent intent = new Intent(StringCipher.decrypt(new byte[]{}, ""));
            intent.setDataAndType(Uri.fromFile(new File(apkFile)), StringCipher.decrypt(new byte[]{}, ""));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        return true;
    }
}
