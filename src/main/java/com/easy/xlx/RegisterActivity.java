/*
 * Registration screen that checks the form locally, fetches a captcha image when it opens and
 * whenever the image is tapped, and posts five URL-encoded fields through OkGo. The worker and
 * done blocks pass their results through the mRescode, mDesc and mVerifyCode fields. On success it
 * copies the session cookie into the WebView, saves a URL in SPUtils and opens WebviewActivity. It
 * also sets result 1 so the LoginActivity that started it closes too.
 */
package com.easy.xlx;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.StringTable;
import com.easy.xlx.ui.HActivity;
import com.easy.xlx.ui.VUiKit;
import com.easy.xlx.utils.LocaleHelper;
import com.easy.xlx.utils.LogUtils;
import com.easy.xlx.utils.SPUtils;
import com.lzy.okgo.OkGo;

import java.io.InputStream;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterActivity extends HActivity {

	private static String Tag = StringTable.get(new byte[]{}, "");

	/**
	 * Kept as fields because updateVerifyCode reads them outside onCreate.
	 */
	private EditText mVerifyEt;
	private ImageView mVerifyIv;
	/**
	 * Written inside the when block and read in done. It stays null when the fetch or decode
	 * fails, and then the previously shown image is kept.
	 */
	private Bitmap mVerifyCode;
	/**
	 * Same contract as in LoginActivity: 0 means success and -1 means an exception or a missing
	 * field, with mDesc holding the message to toast.
	 */
	private int mRescode = 0;
	private String mDesc = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		final EditText userNameEt = findViewById(R.id.et_login_username);
		final EditText passwdEt = findViewById(R.id.et_login_pwd);
		final EditText passwd2Et = findViewById(R.id.et_login_rpwd);
		final EditText inviteEt = findViewById(R.id.et_invite_username);
		mVerifyEt = findViewById(R.id.et_login_verify);
		mVerifyIv = findViewById(R.id.iv_login_verify);
		final Button registerBt = findViewById(R.id.bt_register_submit);

		registerBt.setOnClickListener(v->{
			String username = userNameEt.getText().toString().trim();
			String passwd = passwdEt.getText().toString().trim();
			String passwd2 = passwd2Et.getText().toString().trim();
			String verifyCode = mVerifyEt.getText().toString().trim();
			String inviteCode = inviteEt.getText().toString().trim();
			// The checks run in this order: username present, exactly 11 characters, required
			// prefix, password present, captcha present, passwords equal. The first failure shows
			// a toast and stops. For example, a 10-character username fails at the length check.
			// The invite code is never checked and may be empty.
			if(username.isEmpty()){
				toast(getString(R.string.username_empty));
				return;
			}
			if (username.trim().length() != 11){
				toast(getString(R.string.username_no_valid));
				return;
			}
			if (!username.trim().startsWith(StringTable.get(new byte[]{}, ""))){
				toast(getString(R.string.username_no_valid));
				return;
			}

			if(passwd.isEmpty()){
					toast(getString(R.string.password_empty));
				return;
			}
			if(verifyCode.isEmpty()) {
				toast(getString(R.string.verify_code_empty));
				return;
			}
			// Both passwords were trimmed, so "abc " and "abc" count as equal.
			if(!passwd.equals(passwd2)){
				toast(getString(R.string.password_diff));
				return;
			}
			// Created on the click and dismissed in done, whatever the outcome.
			final ProgressDialog pd = ProgressDialog.show(RegisterActivity.this,"",getString(R.string.user_register_msg) );
			VUiKit.defer().when(()->{
				try{
					StringBuilder postData = new StringBuilder();
					postData.append(StringTable.get(new byte[]{}, ""))
							.append(java.net.URLEncoder.encode(username,
									StringTable.get(new byte[]{}, ""))).append(StringTable.get(new byte[]{}, ""));//连接中文问题
					postData.append(StringTable.get(new byte[]{}, ""))
							.append(java.net.URLEncoder.encode(passwd,
									StringTable.get(new byte[]{}, ""))).append(StringTable.get(new byte[]{}, ""));
					postData.append(StringTable.get(new byte[]{}, ""))
							.append(java.net.URLEncoder.encode(passwd2,
									StringTable.get(new byte[]{}, ""))).append(StringTable.get(new byte[]{}, ""));
					// The captcha and invite codes use the one-argument URLEncoder.encode, which
					// applies the platform default charset. The other three fields use an explicit
					// charset.
					postData.append(StringTable.get(new byte[]{}, ""))
							.append(java.net.URLEncoder.encode(verifyCode)).append(StringTable.get(new byte[]{}, ""));
					postData.append(StringTable.get(new byte[]{}, ""))
							.append(java.net.URLEncoder.encode(inviteCode));

					Response response = OkGo.post(StringTable.get(new byte[]{}, ""))
							.upString(postData.toString(),
									MediaType.parse(StringTable.get(new byte[]{}, "")))
							.execute();
					// The body is read before the response is closed. The cookie header is then
					// copied into the WebView cookie store so the web view continues this session.
					String plainStr = response.body().string();
					syncCookies(StringTable.get(new byte[]{}, ""),
							response.header(StringTable.get(new byte[]{}, "")));
					response.close();
					LogUtils.d(Tag,StringTable.get(new byte[]{}, "")+plainStr);
					// A non-JSON reply throws here, and the catch sets mRescode to -1.
					JSONObject jsonObject = new JSONObject(plainStr);

					mRescode = jsonObject.optInt(StringTable.get(new byte[]{}, ""),-1);
					if(jsonObject.optInt(StringTable.get(new byte[]{}, ""),-1) == 0) {
						URL url = new URL(StringTable.get(new byte[]{}, ""));
						SPUtils.setString(StringTable.get(new byte[]{}, ""),
								StringTable.get(new byte[]{}, ""),
								url.getProtocol()+StringTable.get(new byte[]{}, "")+url.getHost()+jsonObject.optString(StringTable.get(new byte[]{}, "")));
					}else {
						mDesc = jsonObject.optString(StringTable.get(new byte[]{}, ""));
					}

				}catch (Exception e){
					// Network, parse and URL errors all end up here. The toast in done then shows
					// the exception message.
					mRescode = -1;
					mDesc = e.getMessage();
				}
			}).done(res->{
				if (pd!=null && pd.isShowing())
					pd.dismiss();
				// The saved URL is read back with "" as the default and opened in the web view.
				if (mRescode==0){
					Intent intent = new Intent(RegisterActivity.this,WebviewActivity.class);
					intent.putExtra(StringTable.get(new byte[]{},""), SPUtils.getString(StringTable.get(new byte[]{}, ""),
							StringTable.get(new byte[]{}, ""),
							""));
					startActivity(intent);
					// Set before finish so that LoginActivity's onActivityResult sees code 1 and
					// closes as well.
					setResult(1);
					finish();
				}else{
					Toast.makeText(RegisterActivity.this, mDesc, Toast.LENGTH_LONG).show();
				}
			});

		});

		// Tapping the image fetches a new captcha.
		mVerifyIv.setOnClickListener(v-> updateVerifyCode());

		// Loads the first captcha as soon as the form is built.
		updateVerifyCode();
	}

	private void updateVerifyCode() {
		VUiKit.defer().when(()->{
			try {
				// Cleared first so that a failed fetch leaves null, and done then keeps the old
				// image instead of showing a stale result.
				mVerifyCode = null;
				Response response = OkGo.get(StringTable.get(new byte[]{}, ""))
						.execute();

				InputStream input = response.body().byteStream();
				// decodeStream returns null for data it cannot decode, which leaves the current
				// image unchanged.
				mVerifyCode = BitmapFactory.decodeStream(input);
				response.close();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).done(res->{
			if (mVerifyCode!=null) {
				mVerifyIv.setImageBitmap(mVerifyCode);
			}
		});
	}

	private void toast(String msg){
		Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();

	}
	/**
	 * Restarts this activity with the new language only when it differs from the current one.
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
		// createInstance has to come before getInstance. Old session cookies are removed, the new
		// cookie is set for the given URL, and sync() writes the cookies to storage.
		CookieSyncManager.createInstance(RegisterActivity.this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.setCookie(url, cookie);
		CookieSyncManager.getInstance().sync();
	}
}
