/*
 * Robolectric tests of the splash screen's start-up path: it shows name and version and asks for
 * permissions, checks for updates once they are granted, kills the process when one is refused,
 * and, driven by handler messages, either offers an update download or moves on to login or the
 * saved site.
 */
package com.easy.xlx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.easy.xlx.utils.SPUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startShowsNameAndVersionAndAsksForPermissions() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);

        TextView info = activity.findViewById(R.id.splash_info);
        // The label is the app name directly followed by the version name, here 1.1.
        assertEquals(activity.getString(R.string.app_name) + "1.1", info.getText().toString());
        // The permission request uses request code 101, the same code fed back in
        // refusedOpensNothing.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedChecksForUpdateThenEndsWhenTheCheckFails() throws Exception {
        // Granting before the activity starts sends it straight into the update check, shown as a
        // progress dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("");
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.init_msg), shadowOf((ProgressDialog) dialog).getMessage());

        // The check runs off the UI thread and is expected to fail; the dialog closes and no
        // screen opens.
        Ui.waitUntil(() -> !dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedOpensNothing() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        // Clears any earlier starts so the assertion below only sees what the permission result
        // starts.
        shadowOf(activity).clearNextStartedActivities();

        // Grant results 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED; one denial is
        // enough to kill the process.
        activity.onRequestPermissionsResult(101, new String[]{"", ""}, new int[]{0, -1});

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startOpensLoginWithoutSavedUrlElseTheSite() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        // Message 3 is sent straight to the activity's handler, skipping the permission and update
        // steps.
        activity.mUiHandler.sendEmptyMessage(3);
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Preferences persist across activities in the same test, so the second activity finds
        // this URL and passes it to the web view screen as an extra.
        SPUtils.setString("", "", "https://site.example/home");
        activity = Robolectric.setupActivity(SplashActivity.class);
        activity.mUiHandler.sendEmptyMessage(3);
        shadowOf(activity.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://site.example/home", intent.getStringExtra(""));
    }

    @Test
    public void updateDialogThenFailedDownloadGoesOnToLogin() throws Exception {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        // Message 2 carries the update info; an empty JSONObject is enough to show the update
        // dialog.
        activity.mUiHandler.obtainMessage(2, new JSONObject()).sendToTarget();
        shadowOf(activity.getMainLooper()).idle();

        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = upgrade.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.update_msg), message.getText().toString());

        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.download_process), shadowOf(progress).getMessage());

        // The download is expected to fail off the UI thread; the activity then opens login and
        // finishes.
        Ui.waitUntil(() -> activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
