/*
 * Shows the asset name from the extras, then on each button tap resolves a username, builds a
 * check-in URL, calls the server on a new thread and shows the result toast on the UI thread.
 */
package com.allavel.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allavel.common.HtmlUtil;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.guideapp.R;
import com.allavel.user.UserService;

/**
 * Checks the signed-in user in at the asset handed in the extras, with an optional comment.
 */
public class CheckInActivity extends Activity {
	private static String TAG = "CheckInActivity";
	/**
	 * Taken from the extra; may be null or empty until a later tap fills it from UserService.
	 */
	private String username;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_activity);
		final Intent intent = getIntent();
		username = intent.getStringExtra("username");
		((TextView) findViewById(R.id.checkin_assetname)).setText(intent.getStringExtra("assetname"));
		final EditText comment = (EditText) findViewById(R.id.checkin_comment);

		findViewById(R.id.checkin_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserService userService = UserService.getInstance();
				// A sign-in made from here after the screen opened counts too.
				if ((username == null || username.length() == 0) && userService.islogin(CheckInActivity.this)) {
					username = userService.getUsername();
				}
				if (username == null || username.length() == 0) {
					// With no name yet, this opens the login dialog, and the user taps again once
					// signed in.
					userService.login(CheckInActivity.this);
					return;
				}
				// Text values are URL-encoded as UTF-8; missing assetid or itemid extras read as
				// 0.
				final String url = getString(R.string.server_url) + "/user/checkin?username="
						+ StringUtil.urlEncode(username, "UTF-8")
						+ "&assetid=" + intent.getLongExtra("assetid", 0)
						+ "&itemid=" + intent.getLongExtra("itemid", 0)
						+ "&assettype=" + StringUtil.urlEncode(intent.getStringExtra("assettype"), "UTF-8")
						+ "&assetcode=" + StringUtil.urlEncode(intent.getStringExtra("assetcode"), "UTF-8")
						+ "&comment=" + StringUtil.urlEncode(comment.getText().toString(), "UTF-8");
				new Thread() {
					public void run() {
						// Starts at 2 so that a network or parse error shows the failure toast.
						int ret = 2;
						try {
							// The server's ret goes to getCheckInToast: 1 means success, 2
							// failure, and any other value shows the try-later text.
							ret = HtmlUtil.getJson(url).getInt("ret");
						} catch (Exception e) {
							Log.w(TAG, "check-in failed", e);
						}
						final int code = ret;
						runOnUiThread(new Runnable() {
							public void run() {
								new CheckInMethods().getCheckInToast(code, CheckInActivity.this);
								// Only success closes the screen; otherwise the comment stays for
								// another try.
								if (code == 1) {
									finish();
								}
							}
						});
					}
				}.start();
			}
		});
	}
}
