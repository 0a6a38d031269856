package com.allavel.common.asynchronous;

import android.content.Context;
import android.os.Message;

import java.util.Map;

/**
 * Run on the main thread after the process returned; the message's what is its result.
 */
public interface AsyncCallback {
	public void callback(Context context, Map<String, Object> outputparameter, Message m);
}
