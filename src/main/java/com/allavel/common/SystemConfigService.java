package com.allavel.common;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Loads the system configs from the backend in the background while something is bound.
 */
public class SystemConfigService extends Service {
	private final IBinder binder = new Binder();

	@Override
	public void onCreate() {
		new Thread() {
			public void run() {
				SystemConfigs.instance(getApplication());
			}
		}.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
