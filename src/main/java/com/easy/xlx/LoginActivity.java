/*
 * Login screen that rejects an empty username or password, then posts both as a URL-encoded form
 * through OkGo. It copies a response header into the WebView cookie store and parses the JSON
 * reply. On success it saves a URL in SPUtils, opens WebviewActivity with that URL and closes
 * itself. The request runs in a VUiKit when block, and the done block reads the outcome from the
 * mRescode and mDesc fields. Registration is started for a result, and result code 1 also closes
 * this screen.
 */
package com.easy.xlx;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.StringTable;
import com.easy.xlx.ui.HActivity;
import com.easy.xlx.ui.VUiKit;
import com.easy.xlx.utils.LocaleHelper;
import com.easy.xlx.utils.LogUtils;
import com.easy.xlx.utils.SPUtils;
import com.lzy.okgo.OkGo;

import java.net.URL;

import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends HActivity{

	private static String Tag = StringTable.get(new byte[]{}, "");

	/**
	 * Set inside the when block and read in done: 0 means success, -1 means an exception or a
	 * missing field, and mDesc holds the server's message or the exception message.
	 */
	private int mRescode =0;
	private String mDesc = "";

	/**
	 * NEW_TASK lets a caller that is not an Activity start this screen, and REORDER_TO_FRONT
	 * brings an existing instance forward instead of stacking a new one.
	 */
	public static void goLogin(Context context){
		Intent it = new Intent(context, LoginActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
	}

	private void init() {

		final EditText userNameEt = findViewById(R.id.et_login_username);
		final EditText passwdEt = findViewById(R.id.et_login_pwd);
		final Button loginBt = findViewById(R.id.bt_login_submit);
		final Button registerBt = findViewById(R.id.bt_login_register);

		loginBt.setOnClickListener(v->{
			// Input is trimmed before the checks, so a username of only spaces, such as "   ",
			// becomes "" and triggers the empty-username toast without sending a request.
			String username = userNameEt.getText().toString().trim();
			String passwd = passwdEt.getText().toString().trim();
			if(username.isEmpty()) {
				Toast.makeText(LoginActivity.this, getString(R.string.username_empty),Toast.LENGTH_SHORT).show();
				return;
			}
			if(passwd.isEmpty()) {
				Toast.makeText(LoginActivity.this, getString(R.string.password_empty),Toast.LENGTH_SHORT).show();
				return;
			}
			userLogin(username,passwd);
		});

		// Request code 1; RegisterActivity calls setResult(1) after a successful registration.
		registerBt.setOnClickListener(v-> startActivityForResult(new Intent(LoginActivity.this,RegisterActivity.class),1));
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1 means registration already opened the web view, so this screen is no longer
		// needed. Pressing back on the register screen returns RESULT_CANCELED (0), and this
		// screen stays.
		if(resultCode == 1){
			finish();
		}
	}

	private void userLogin(String username, String passwd) {
		// Shown before the work starts and dismissed in done, whether the login succeeds or fails.
		final ProgressDialog pd = ProgressDialog.show(LoginActivity.this,"",getString(R.string.user_login_msg) );

		VUiKit.defer().when(()->{
			try{
				StringBuilder postData = new StringBuilder();
				postData.append(StringTable.get(new byte[]{}, ""));
				// URLEncoder escapes the values so that separators in user input cannot break the
				// form. For example, "a b&c" becomes "a+b%26c".
				postData.append(java.net.URLEncoder.encode(username,
						StringTable.get(new byte[]{}, ""))).append(StringTable.get(new byte[]{}, ""));//连接中文问题
				postData.append(StringTable.get(new byte[]{}, ""));
				postData.append(java.net.URLEncoder.encode(passwd,
						StringTable.get(new byte[]{}, "")));

				Response response = OkGo.post(StringTable.get(new byte[]{}, ""))
						.upString(postData.toString(),
								MediaType.parse(StringTable.get(new byte[]{}, "")))
						.execute();
				// The whole body is read into a string before the response is closed. A header
				// from the response is then written into the WebView cookie store, so the web view
				// shares this login session.
				String plainStr = response.body().string();
				syncCookies(StringTable.get(new byte[]{}, ""),
						response.header(StringTable.get(new byte[]{}, "")));
				response.close();

				// Non-JSON text makes this throw a JSONException, which the catch below turns into
				// mRescode = -1.
				JSONObject jsonObject = new JSONObject(plainStr);
				LogUtils.d(Tag,StringTable.get(new byte[]{}, "")+plainStr);

				// optInt returns -1 when the field is missing, so a reply without it counts as a
				// failure.
				mRescode = jsonObject.optInt(StringTable.get(new byte[]{}, ""),-1);
				if(jsonObject.optInt(StringTable.get(new byte[]{}, ""),-1) == 0) {
					// The saved URL is the protocol and host of a fixed URL, joined by a
					// StringTable separator, followed by a string taken from the reply.
					URL url = new URL(StringTable.get(new byte[]{}, ""));
					SPUtils.setString(StringTable.get(new byte[]{}, ""),
							StringTable.get(new byte[]{}, ""),
							url.getProtocol()+StringTable.get(new byte[]{}, "")+url.getHost()+jsonObject.optString(StringTable.get(new byte[]{}, ""))
					);
				}else {
					mDesc = jsonObject.optString(StringTable.get(new byte[]{}, ""));
				}
			}catch (Exception e){
				// Catches network, JSON and malformed-URL errors alike, so done always receives a
				// non-zero code when anything fails.
				mRescode = -1;
				mDesc = e.getMessage();
			}
		}).done((res)->{
			if (pd!=null && pd.isShowing())
				pd.dismiss();
			// The saved URL is read back with "" as the default and passed to WebviewActivity.
			// finish() removes the login screen from the back stack.
			if (mRescode==0){
				Intent intent = new Intent(LoginActivity.this,WebviewActivity.class);
				intent.putExtra(StringTable.get(new byte[]{},""),
						SPUtils.getString(StringTable.get(new byte[]{}, ""),
								StringTable.get(new byte[]{}, ""),
								""));
				startActivity(intent);
				finish();
			}else{
				Toast.makeText(LoginActivity.this, mDesc, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Recreates this activity with the new language only when it differs from the current one,
	 * which avoids an endless restart loop.
	 */
	private void updateViews(String languageCode) {
		final String currentLanguageCode = LocaleHelper.getLanguage(this);
		if (!languageCode.equals(currentLanguageCode)) {
			LocaleHelper.setLocale(this, languageCode);
			final Intent intent = new Intent(this, getClass());
			startActivity(intent);
			finish();
		}
	}

	public void syncCookies(String url, String cookie) {
		// createInstance must run before CookieSyncManager.getInstance(), which throws otherwise.
		// removeSessionCookie clears old session cookies before the new one is set, and sync()
		// then writes the cookies to storage.
		CookieSyncManager.createInstance(LoginActivity.this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.setCookie(url, cookie);
		CookieSyncManager.getInstance().sync();
	}
}
