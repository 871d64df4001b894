/*
 * Acts as the startup gate. On launch it shows the app name and local version, requires two
 * runtime permissions, then fetches a JSON document on a worker thread to decide whether to
 * continue, stop with a message, or force an update. The worker threads hand results back through
 * mUiHandler as message codes: 1 shows a message and kills the process on OK, 2 shows the upgrade
 * prompt, and 3 shows an optional toast and then calls start. The upgrade path downloads a file,
 * checks its MD5, and launches the platform installer, with onActivityResult resuming after the
 * install-permission screen.
 */
package com.easy.xlx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import android.widget.TextView;
import android.widget.Toast;

import com.StringDecoder;
import com.easy.xlx.ui.HActivity;
import com.easy.xlx.utils.CommonUtils;
import com.easy.xlx.utils.LogUtils;
import com.easy.xlx.utils.SPUtils;
import com.lzy.okgo.OkGo;

import java.io.File;

import okhttp3.Response;

import org.json.JSONObject;

public class SplashActivity extends HActivity {
    /**
     * Log tag used by every LogUtils.d call in this class.
     */
    private String Tag = StringDecoder.decode(new byte[] {}, "");
    /**
     * Written by the download thread just before the install attempt, so onActivityResult (request
     * 10001) can retry with the same file after the user returns from the permission screen.
     */
    private String mApkPath;
    /**
     * Created during field initialisation on the main thread, so it uses the main looper and its
     * callbacks may touch dialogs and views. Returning true marks each message handled.
     */
    public final Handler mUiHandler = new Handler(message -> {
        switch(message.what) {
            case 1:
                // Passing true means pressing OK kills the process, so every code 1 message ends
                // the app.
                showMsgDialog(message.obj.toString(), true);
                break;
            case 2:
                // The object is the nested JSON from checkAppUpdate. Its two fields become the
                // download URL and the expected MD5.
                JSONObject jsonObject = (JSONObject)message.obj;
                showUpgradeDialog(jsonObject.optString(StringDecoder.decode(new byte[] {}, "")), jsonObject.optString(StringDecoder.decode(new byte[] {}, "")));
                break;
            case 3:
                // The object is null after a successful check with no update. Failed downloads put
                // error text here so it is toasted before start runs.
                if (message.obj != null) {
                    Toast.makeText(this, message.obj.toString(), Toast.LENGTH_LONG).show();
                }
                this.start();
        }

        return true;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag means an existing task was brought forward rather than freshly launched, so the
        // startup checks are skipped.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            this.finish();
        } else {
            this.setContentView(R.layout.activity_splash);
            TextView splashTv = this.findViewById(R.id.splash_info);
            // The label is the app name, a decoded separator, and the local version name.
            splashTv.setText(this.getString(R.string.app_name) + StringDecoder.decode(new byte[] {}, "") + CommonUtils.getLocalVersionName(this));
            this.checkPermission();
        }
    }

    private void start() {
        // An empty stored value sends the user to login. Otherwise the web view opens with another
        // stored value as an extra.
        String url = SPUtils.getString(StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, ""), "");
        if (url.isEmpty()) {
            LoginActivity.goLogin(this);
        } else {
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[] {}, ""), SPUtils.getString(StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, ""), ""));
            this.startActivity(intent);
        }

        // Finishing removes the splash from the back stack, and the zero transition suppresses the
        // closing animation.
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    private void checkPermission() {
        // Both permissions must already be granted to go straight to the update check. Otherwise
        // request 101 is answered in onRequestPermissionsResult.
        boolean isAllGranted = this.checkPermissionAllGranted(new String[]{StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, "")});
        if (isAllGranted) {
            this.checkAppUpdate();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, "")}, 101);
        }

    }

    /**
     * Stops at the first permission that is not granted. An empty array returns true.
     */
    private boolean checkPermissionAllGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denial kills the process. For example, grantResults {GRANTED, DENIED} gives false
        // and the process is killed. An empty grantResults array leaves isAllGranted true, so the
        // check proceeds.
        if (requestCode == 101) {
            boolean isAllGranted = true;

            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }

            if (isAllGranted) {
                this.checkAppUpdate();
            } else {
                Process.killProcess(Process.myPid());
            }
        }

    }

    private void checkAppUpdate() {
        // Shown on the UI thread before the worker starts. The worker dismisses it once a response
        // arrives.
        ProgressDialog progressDialog = ProgressDialog.show(this, "", this.getString(R.string.init_msg));
        new Thread(() -> {
            String url = StringDecoder.decode(new byte[] {}, "");
            LogUtils.d(this.Tag, StringDecoder.decode(new byte[] {}, "") + url);
            Response response = null;

            try {
                // A blocking request, which is why this runs off the main thread.
                response = OkGo.get(url).execute();
                if(null != progressDialog && progressDialog.isShowing() && !this.isFinishing()) {
                    progressDialog.dismiss();
                }

                // A non-200 status such as 404 becomes a code 1 message made of a decoded prefix
                // plus the status, and it ends the app once OK is pressed.
                if (response.code() != 200) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = StringDecoder.decode(new byte[] {}, "") + response.code();
                    this.mUiHandler.sendMessage(message);
                    return;
                }

                String plainStr = response.body().string();
                response.close();
                LogUtils.d(this.Tag, StringDecoder.decode(new byte[] {}, "") + plainStr);
                JSONObject jsonObject = new JSONObject(plainStr);
                // If this field is missing, getInt throws and the catch path kills the process.
                int code = jsonObject.getInt(StringDecoder.decode(new byte[] {}, ""));
                // Code 0 is the only success value. An update is offered only when the version
                // field is present, non-empty, unequal to a decoded placeholder, different from
                // the local version, and paired with a non-empty URL. The check is inequality, not
                // "newer": remote "1.0" against local "1.1" also prompts an update.
                if (code == 0) {
                    jsonObject = jsonObject.optJSONObject(StringDecoder.decode(new byte[] {}, ""));
                    String lastVersion;
                    if (jsonObject.has(StringDecoder.decode(new byte[] {}, ""))) {
                        lastVersion = jsonObject.optString(StringDecoder.decode(new byte[] {}, ""), "");
                        if (!lastVersion.isEmpty() && !lastVersion.equals(StringDecoder.decode(new byte[] {}, "")) && !lastVersion.equals(CommonUtils.getLocalVersionName(this))) {
                            String appurl = jsonObject.optString(StringDecoder.decode(new byte[] {}, ""), "");
                            if (!appurl.isEmpty()) {
                                Message message = new Message();
                                message.what = 2;
                                message.obj = jsonObject;
                                this.mUiHandler.sendMessage(message);
                                return;
                            }
                        }
                    }

                    // The one-second pause keeps the splash visible before start runs.
                    CommonUtils.sleep(1000L);
                    Message message = new Message();
                    message.what = 3;
                    this.mUiHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 1;
                    // Any non-zero code shows the response's text field, and pressing OK kills the
                    // process.
                    message.obj = jsonObject.optString(StringDecoder.decode(new byte[] {}, ""));
                    this.mUiHandler.sendMessage(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                CommonUtils.sleep(3000L);
                if (response != null) {
                    response.close();
                    response = null;
                }

                if (progressDialog != null && progressDialog.isShowing() && !this.isFinishing()) {
                    progressDialog.dismiss();
                }

                Process.killProcess(Process.myPid());
                return;
            } finally {
                // Closes the response on the early-return paths, such as the non-200 case.
                if (response != null) {
                    response.close();
                }

            }

        }).start();
    }

    /**
     * The dialog is not cancelable, so OK is the only way out. It is skipped when the activity is
     * finishing, because showing a dialog on a finishing activity can fail.
     */
    private void showMsgDialog(String msg, boolean isKill) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.tip));
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setPositiveButton(this.getString(R.string.ok), (dialogInterface, i) -> {
            if (isKill) {
                Process.killProcess(Process.myPid());
            }

        });
        if (!this.isFinishing()) {
            builder.show();
        }

    }

    /**
     * The dialog is not cancelable and has no negative button, so the user cannot skip the update.
     */
    private void showUpgradeDialog(final String apkurl, final String appMd5) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.tip));
        builder.setCancelable(false);
        builder.setMessage(this.getString(R.string.update_msg));
        builder.setPositiveButton(this.getString(R.string.ok), (dialogInterface, i) -> {
            this.upgradeHfApk(apkurl, appMd5);
        }).show();
    }

    private void upgradeHfApk(final String apkurl, final String appMd5) {
        ProgressDialog.show(this, "", this.getString(R.string.download_process));
        new Thread(() -> {
            // An empty return value signals a failed download. The file goes under external
            // storage with a decoded path and name.
            String apkPath = CommonUtils.downloadFile(apkurl, Environment.getExternalStorageDirectory() + StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, ""));
            if (apkPath.isEmpty()) {
                Message message = new Message();
                message.what = 3;
                message.obj = this.getString(R.string.downlaod_err);
                this.mUiHandler.sendMessage(message);
            } else {
                String localMd5 = CommonUtils.fileToMD5(apkPath);
                LogUtils.d(this.Tag, StringDecoder.decode(new byte[] {}, "") + appMd5);
                LogUtils.d(this.Tag, StringDecoder.decode(new byte[] {}, "") + localMd5);
                // An MD5 mismatch is treated like a failed download: code 3 toasts the error and
                // continues into start. The comparison is case-sensitive, so the expected hash
                // must use the same case as fileToMD5.
                if (!localMd5.equals(appMd5)) {
                    Message message = new Message();
                    message.what = 3;
                    message.obj = this.getString(R.string.downlaod_err);
                    this.mUiHandler.sendMessage(message);
                } else {
                    this.mApkPath = apkPath;
                    // The process is killed only when the installer was launched. A false result
                    // means the install-permission screen opened, and onActivityResult takes over.
                    if (this.openApkFile(this, apkPath)) {
                        Process.killProcess(Process.myPid());
                    }
                }

            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This request code comes from openApkFile. The install is retried only if permission is
        // now granted, but the process is killed either way, so declining ends the app.
        if (requestCode == 10001) {
            if (this.getPackageManager().canRequestPackageInstalls()) {
                this.openApkFile(this, this.mApkPath);
            }
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * The behaviour branches by API level. On 26 and above, the permission to request package
     * installs is checked first. On 24 and above, a FileProvider content URI with a read grant
     * replaces the file URI, because file URIs may not be passed to other apps there. Below 24, a
     * plain file URI is used. It returns false only when it redirects to settings.
     */
    private boolean openApkFile(Activity activity, String apkPath) {
        Intent intent;
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean haveInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
                if (!haveInstallPermission) {
                    Uri packageURI = Uri.parse(StringDecoder.decode(new byte[] {}, "") + activity.getPackageName());
                    intent = new Intent(StringDecoder.decode(new byte[] {}, ""), packageURI);
                    activity.startActivityForResult(intent, 10001);
                    return false;
                } else {
                    // FileProvider.getUriForFile throws IllegalArgumentException unless the
                    // package name plus this decoded suffix matches a configured provider
                    // authority covering the download path.
                    apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + StringDecoder.decode(new byte[] {}, ""), new File(apkPath));
                    Intent install = new Intent(StringDecoder.decode(new byte[] {}, ""));
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.setDataAndType(apkUri, StringDecoder.decode(new byte[] {}, ""));
                    activity.startActivity(install);
                }
            } else {
                apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + StringDecoder.decode(new byte[] {}, ""), new File(apkPath));
                intent = new Intent(StringDecoder.decode(new byte[] {}, ""));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, StringDecoder.decode(new byte[] {}, ""));
                activity.startActivity(intent);
            }
        } else {
            intent = new Intent(StringDecoder.decode(new byte[] {}, ""));
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), StringDecoder.decode(new byte[] {}, ""));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }

        return true;
    }
}
