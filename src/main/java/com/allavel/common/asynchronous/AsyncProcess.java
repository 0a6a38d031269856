package com.allavel.common.asynchronous;

import android.content.Context;

import java.util.Map;

/**
 * The work of an Asynchronous, run on its background thread.
 */
public interface AsyncProcess {
	public int process(Context context, Map<String, Object> inputparameter) throws Exception;
}
