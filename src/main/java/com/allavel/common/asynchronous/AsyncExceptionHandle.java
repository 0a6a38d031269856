package com.allavel.common.asynchronous;

import android.content.Context;
import android.os.Message;

/**
 * Run on the main thread when the process threw.
 */
public interface AsyncExceptionHandle {
	public void handle(Context context, Exception exception, Message message);
}
