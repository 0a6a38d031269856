/*
 * Set the process, callback, handler and message before start, because the background and
 * main-thread runnables read those fields only when they run. Each start uses a new HandlerThread,
 * which quits after its one task.
 */
package com.allavel.common.asynchronous;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the loading message, runs the process on a background thread that has a Looper (so it may
 * show a Toast), then hands its result to the callback, or its exception to the handler, on the
 * main thread.
 */
public class Asynchronous {
	private Context context;
	private String loadingMsg = null;
	private AsyncProcess process = null;
	private AsyncCallback callback = null;
	private AsyncExceptionHandle exceptionHandle = null;

	public Asynchronous(Context context) {
		this.context = context;
	}

	public void setLoadingMsg(String loadingMsg) {
		this.loadingMsg = loadingMsg;
	}

	public void asyncProcess(AsyncProcess process) {
		this.process = process;
	}

	public void asyncCallback(AsyncCallback callback) {
		this.callback = callback;
	}

	public void asyncExceptionHandle(AsyncExceptionHandle exceptionHandle) {
		this.exceptionHandle = exceptionHandle;
	}

	public void start() {
		// No dialog is shown when loadingMsg is null; when shown, it is dismissed on the main
		// thread before either the callback or the handler runs.
		final ProgressDialog dialog = loadingMsg == null ? null : ProgressDialog.show(context, null, loadingMsg, true);
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		final HandlerThread thread = new HandlerThread("Asynchronous");
		thread.start();
		new Handler(thread.getLooper()).post(new Runnable() {
			public void run() {
				// One map is both the process's input and the callback's output, so a process
				// returns results by filling it.
				final Map<String, Object> parameters = new HashMap<String, Object>();
				final Message message = new Message();
				Exception error = null;
				try {
					// The returned int becomes message.what; after an exception, what stays 0. A
					// null process throws here and goes to the handler.
					message.what = process.process(context, parameters);
				} catch (Exception e) {
					error = e;
				}
				final Exception exception = error;
				mainHandler.post(new Runnable() {
					public void run() {
						if (dialog != null) {
							dialog.dismiss();
						}
						if (exception == null) {
							if (callback != null) {
								callback.callback(context, parameters, message);
							}
						} else if (exceptionHandle != null) {
							exceptionHandle.handle(context, exception, message);
						}
					}
				});
				// Quits the looper once this task is done; the main-thread post is already queued
				// by then.
				thread.quit();
			}
		});
	}
}
