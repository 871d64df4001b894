/*
 * Robolectric tests of the login screen: blank input is refused by toast with no progress dialog,
 * a failed login closes its progress dialog and stays, and the register button opens registration
 * whose result ends login.
 */
package com.easy.xlx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * JUnit makes a new instance per test, so each test gets a freshly created and resumed
     * activity.
     */
    private final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

    private void login(String username, String password) {
        ((EditText) activity.findViewById(R.id.et_login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.et_login_pwd)).setText(password);
        activity.findViewById(R.id.bt_login_submit).performClick();
    }

    @Test
    public void emptyFieldsAreRefused() {
        // A username of a single space is refused as empty, just like no text.
        login(" ", "secret");
        assertEquals(activity.getString(R.string.username_empty), ShadowToast.getTextOfLatestToast());

        login("user", "");
        assertEquals(activity.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt shows a dialog, so validation happens before any progress dialog
        // or request.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedLoginClosesTheProgressAndShowsTheFailure() throws Exception {
        login("user", "secret");

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.user_login_msg), shadowOf(progress).getMessage());
        // The login request runs off the UI thread and is expected to fail here; waitUntil pumps
        // the main looper until the progress dialog is gone.
        Ui.waitUntil(() -> !progress.isShowing());

        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // A failure starts no new screen and leaves the activity open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registerOpensForResultAndItsResultFinishesLogin() {
        activity.findViewById(R.id.bt_login_register).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        // Returning result code 1 for that request makes the login activity finish.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        assertTrue(activity.isFinishing());
    }
}
