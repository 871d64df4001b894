/*
 * Robolectric tests of the web view screen, each opened on SITE with permission granted: it loads
 * the page and shows its title, keeps link clicks in its own view, toasts load errors, walks back
 * through pages before leaving, reports a failed update download and handles a logout call from
 * JavaScript.
 */
package com.easy.xlx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.easy.xlx.utils.SPUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    private static final String SITE = "https://site.example/home";

    /**
     * The controller is kept so a test can drive lifecycle steps such as pause and resume later.
     */
    private ActivityController<WebviewActivity> controller;
    private WebviewActivity activity;
    private WebView webView;
    private ShadowWebView shadowWeb;

    @Before
    public void open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("", SITE);
        // setup runs create, start and resume, so the page load has already begun when a test
        // starts.
        controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview_wv);
        shadowWeb = shadowOf(webView);
    }

    @Test
    public void loadsTheSiteAndShowsItsTitle() {
        assertEquals(SITE, shadowWeb.getLastLoadedUrl());

        // Title changes arrive through the WebChromeClient and land in the textView label.
        shadowWeb.getWebChromeClient().onReceivedTitle(webView, "My site");
        assertEquals("My site", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void linksStayInsideAndErrorsAreShown() {
        WebViewClient client = shadowWeb.getWebViewClient();
        // Returning true means the activity handles the link itself, here by loading it in the
        // same web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://site.example/next"));
        assertEquals("https://site.example/next", shadowWeb.getLastLoadedUrl());

        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://site.example/next");
        // The looper is idled so a toast posted from the error callback has been shown before it
        // is read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyWalksThePagesThenLeaves() {
        WebViewClient client = shadowWeb.getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "https://site.example/next");
        client.onPageFinished(webView, SITE);
        client.onPageFinished(webView, "https://site.example/next");
        // Page finishes are reported before and after a pause and resume, so back handling is
        // checked on a paused-then-resumed activity.
        controller.pause().resume();
        client.onPageFinished(webView, "https://site.example/next");
        shadowWeb.setCanGoBack(true);

        // While the web view can go back, the back key is consumed and steps back to SITE.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(SITE, shadowWeb.getLastLoadedUrl());

        shadowWeb.setCanGoBack(false);
        // Once there is no page to go back to, a full press and release of back finishes the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedUpdateDownloadClosesTheProgressAndShowsTheError() throws Exception {
        activity.mUiHandler.obtainMessage(2, new JSONObject()).sendToTarget();
        shadowOf(activity.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // Taken by position as the second dialog shown, since the error dialog can become the
        // latest before this line.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals(activity.getString(R.string.download_process), shadowOf(progress).getMessage());

        Ui.waitUntil(() -> !progress.isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // After the progress closes, the newest dialog holds the download error text.
        assertEquals(activity.getString(R.string.downlaod_err), message.getText().toString());
    }

    @Test
    public void javascriptLogoutClearsTheSiteAndReturnsToLogin() {
        SPUtils.setString("", "", SITE);

        ((WebviewActivity.JSInterface) shadowWeb.getJavascriptInterface("")).logout();

        // The default none is not returned, so logout writes an empty value rather than deleting
        // the entry.
        assertEquals("", SPUtils.getString("", "", "none"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
