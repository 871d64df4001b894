/*
 * Robolectric tests of the registration screen: a failing captcha fetch leaves the image empty,
 * input rules are checked in a fixed order with a toast each, and a failed registration closes its
 * progress dialog and stays open.
 */
package com.easy.xlx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private final RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);

    private void register(String username, String password, String again, String captcha) {
        ((EditText) activity.findViewById(R.id.et_login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.et_login_pwd)).setText(password);
        ((EditText) activity.findViewById(R.id.et_login_rpwd)).setText(again);
        ((EditText) activity.findViewById(R.id.et_login_verify)).setText(captcha);
        activity.findViewById(R.id.bt_register_submit).performClick();
    }

    private void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCaptchaFetchKeepsThePlaceholder() throws Exception {
        ImageView captcha = activity.findViewById(R.id.iv_login_verify);
        // performClick returns true only when a click listener is set, so the captcha image must
        // be clickable.
        assertTrue(captcha.performClick());
        // The fetch runs in the background; the sleep gives it time to fail, and idle then runs
        // what it posted to the UI thread.
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idle();

        assertNull(captcha.getDrawable());
    }

    /**
     * Each call fixes the previous complaint: a 10-digit username is refused as invalid while an
     * 11-digit one passes, and the captcha is required before the two passwords are compared.
     */
    @Test
    public void rulesAreCheckedInOrder() {
        register("", "", "", "");
        assertToast(R.string.username_empty);
        register("1380000000", "", "", "");
        assertToast(R.string.username_no_valid);
        register("13800000000", "", "", "");
        assertToast(R.string.password_empty);
        register("13800000000", "secret", "", "");
        assertToast(R.string.verify_code_empty);
        register("13800000000", "secret", "other", "1234");
        assertToast(R.string.password_diff);
        // No rule failure opens the progress dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedRegisterShowsTheFailureAndStays() throws Exception {
        register("13800000000", "secret", "secret", "1234");

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.user_register_msg), shadowOf(progress).getMessage());
        // The request is expected to fail; the helper pumps the main looper until the dialog
        // closes.
        Ui.waitUntil(() -> !progress.isShowing());

        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
