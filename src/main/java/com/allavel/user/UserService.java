package com.allavel.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.allavel.common.HtmlUtil;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.guideapp.R;

import org.json.JSONObject;

/**
 * The signed-in user of this process. The name lives in memory; name and password are kept in
 * SharedPreferences so that autologin can sign in again after a restart.
 */
public class UserService {
	private static String TAG = "UserService";
	private static final String PREFS_NAME = "user";
	private static UserService instance = new UserService();

	private String username = null;

	public static UserService getInstance() {
		return instance;
	}

	public boolean islogin(Context context) {
		return username != null && username.length() > 0;
	}

	public String getUsername() {
		return username;
	}

	public void login(Context context) {
		login(context, null);
	}

	/**
	 * Goes to homeActivity (a class name, may be null) at once when signed in; else asks for name
	 * and password and goes there after a successful sign-in.
	 */
	public void login(final Context context, final String homeActivity) {
		if (islogin(context)) {
			startHome(context, homeActivity);
			return;
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText nameText = new EditText(context);
		nameText.setHint("用户名");
		final EditText passText = new EditText(context);
		passText.setHint("密码");
		passText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(nameText);
		layout.addView(passText);

		new AlertDialog.Builder(context).setTitle("用户登录").setView(layout)
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String name = nameText.getText().toString().trim();
						final String password = passText.getText().toString();
						final Handler handler = new Handler(Looper.getMainLooper());
						new Thread() {
							public void run() {
								final String msg = signIn(context, name, password);
								handler.post(new Runnable() {
									public void run() {
										if (msg != null) {
											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
											return;
										}
										Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
										startHome(context, homeActivity);
									}
								});
							}
						}.start();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Blocking: returns null when signed in, else the text to show.
	 */
	private String signIn(Context context, String name, String password) {
		try {
			JSONObject json = HtmlUtil.getJson(context.getString(R.string.server_url)
					+ "/user/login?username=" + StringUtil.urlEncode(name, "UTF-8")
					+ "&password=" + StringUtil.urlEncode(password, "UTF-8"));
			if (json.getInt("ret") != 0) {
				return json.optString("msg", "登录失败");
			}
			username = json.getString("username");
			context.getSharedPreferences(PREFS_NAME, 0).edit().putString("username", name)
					.putString("password", password).commit();
			return null;
		} catch (Exception e) {
			Log.w(TAG, "login failed", e);
			return "网络错误,登录失败";
		}
	}

	private void startHome(Context context, String homeActivity) {
		if (homeActivity == null) {
			return;
		}
		try {
			Intent intent = new Intent(context, Class.forName(homeActivity));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "no home activity " + homeActivity, e);
		}
	}

	/**
	 * Signs in again with the saved name and password, when not signed in. The request runs on its
	 * own thread, and the caller waits for it, so that what it does next (the bottom bar's badges)
	 * sees the user.
	 */
	public static void autologin(final Context context) {
		if (instance.islogin(context)) {
			return;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		final String name = settings.getString("username", "");
		final String password = settings.getString("password", "");
		if (name.length() == 0) {
			return;
		}
		Thread t = new Thread() {
			public void run() {
				instance.signIn(context, name, password);
			}
		};
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
