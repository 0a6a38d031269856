package com.allavel.common;

import java.io.File;
import java.util.HashSet;

public class FileUtil {
	private static String TAG = "FileUtil";

	/**
	 * Deletes the media files no task owns: "taskId_n.ext" belongs to the task whose file
	 * "taskId.task" is among taskFiles (null = no tasks). Files not named so are the user's and stay.
	 */
	public static void storageDefrag(File mediaFileDir, File[] taskFiles) {
		HashSet<String> owners = new HashSet<String>();
		if (taskFiles != null) {
			for (File f : taskFiles) {
				owners.add(f.getName().substring(0, f.getName().length() - ".task".length()));
			}
		}
		File[] files = mediaFileDir.listFiles();
		if (files == null) return;
		for (File f : files) {
			String name = f.getName();
			if (name.matches("\\d+_\\d+\\..+") && !owners.contains(name.substring(0, name.indexOf('_')))) {
				Log.v(TAG, "removing " + name);
				f.delete();
			}
		}
	}
}
