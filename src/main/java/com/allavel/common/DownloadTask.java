package com.allavel.common;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allavel.common.entity.DownloadTaskEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

/**
 * One download: fetches the entity's media files in order on its own thread into the media
 * folder as "taskId_n.fileType" (n from 1). Every callback arrives on the main thread.
 */
public class DownloadTask {
	private static String TAG = "DownloadTask";
	private static final int READY = 0, PROGRESS = 1, FINISHED = 2, FAILED = 3, NETWORK = 4;
	private static long lastTaskId = 0;

	public interface TaskCallback {
		public void taskReady();
		public void taskProgressUpdated();
		public void taskFinished();
		public void taskFailed();
		public void networkStauts();
	}

	private DownloadTaskEntity entity;
	private Application application;
	private long taskId;
	/** Length of each media file as the server gave it, 0 while unknown. */
	private long[] totals;
	private volatile boolean paused = true;
	private volatile boolean finished = false;
	/** The thread now downloading; a thread that is no longer it stops without writing. */
	private Thread worker = null;
	private int run = 0;
	private TaskCallback taskCallback = null;

	/**
	 * arg1 is the run that sent the message; those of an earlier run are dropped, so a restarted
	 * task is not ended by its previous run.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (taskCallback == null || msg.arg1 != run) return;
			switch (msg.what) {
			case READY: taskCallback.taskReady(); break;
			case PROGRESS: taskCallback.taskProgressUpdated(); break;
			case FINISHED: taskCallback.taskFinished(); break;
			case FAILED: taskCallback.taskFailed(); break;
			case NETWORK: taskCallback.networkStauts(); break;
			}
		}
	};

	public DownloadTask(DownloadTaskEntity entity, Application application) {
		this(entity, application, newTaskId());
	}

	private DownloadTask(DownloadTaskEntity entity, Application application, long taskId) {
		this.entity = entity;
		this.application = application;
		this.taskId = taskId;
		this.totals = new long[entity.getVideoUrls().size()];
	}

	private static synchronized long newTaskId() {
		lastTaskId = Math.max(lastTaskId + 1, System.currentTimeMillis());
		return lastTaskId;
	}

	/**
	 * Reads back a task file written from generateProperties; null when it can't be read.
	 */
	public static DownloadTask initializeFromFile(File taskFile, Application application) {
		try {
			Properties p = new Properties();
			InputStream in = new FileInputStream(taskFile);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			DownloadTaskEntity e = new DownloadTaskEntity();
			e.setVideoName(p.getProperty("videoName"));
			e.setVideoType(p.getProperty("videoType"));
			e.setRefererPage(p.getProperty("refererPage"));
			e.setFileType(p.getProperty("fileType"));
			e.setAssetId(Long.parseLong(p.getProperty("assetId")));
			e.setAssetType(p.getProperty("assetType"));
			e.setItemId(Long.parseLong(p.getProperty("itemId")));
			for (int i = 1; p.getProperty("videoUrl." + i) != null; i++) {
				e.getVideoUrls().add(p.getProperty("videoUrl." + i));
			}
			DownloadTask task = new DownloadTask(e, application, Long.parseLong(p.getProperty("taskId")));
			for (int i = 0; i < task.totals.length; i++) {
				task.totals[i] = Long.parseLong(p.getProperty("total." + (i + 1), "0"));
			}
			task.finished = Boolean.parseBoolean(p.getProperty("finished"));
			return task;
		} catch (Exception ex) {
			Log.w(TAG, "cannot read " + taskFile, ex);
			return null;
		}
	}

	public synchronized Properties generateProperties() {
		Properties p = new Properties();
		put(p, "videoName", entity.getVideoName());
		put(p, "videoType", entity.getVideoType());
		put(p, "refererPage", entity.getRefererPage());
		put(p, "fileType", entity.getFileType());
		put(p, "assetType", entity.getAssetType());
		p.setProperty("assetId", String.valueOf(entity.getAssetId()));
		p.setProperty("itemId", String.valueOf(entity.getItemId()));
		p.setProperty("taskId", String.valueOf(taskId));
		p.setProperty("finished", String.valueOf(finished));
		for (int i = 0; i < totals.length; i++) {
			p.setProperty("videoUrl." + (i + 1), entity.getVideoUrls().get(i));
			p.setProperty("total." + (i + 1), String.valueOf(totals[i]));
		}
		return p;
	}

	private static void put(Properties p, String key, String value) {
		if (value != null) p.setProperty(key, value);
	}

	/** Two tasks of the same source page are the same video. */
	public String getKey() {
		return entity.getRefererPage();
	}

	public long getTaskId() {
		return taskId;
	}

	public String getVideoName() {
		return entity.getVideoName();
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setTaskCallback(TaskCallback taskCallback) {
		this.taskCallback = taskCallback;
	}

	public void startDownload() {
		this.startDownload(false);
	}

	/**
	 * With resume each media file goes on from its length on disk, else all are fetched afresh.
	 * With the wifi-only setting and no wifi the task stays paused and reports a failure.
	 */
	public synchronized void startDownload(final boolean resume) {
		final int myRun = ++run;
		if (PreferenceSetting.getDownloadWifiOnly(application) && !onWifi()) {
			Log.v(TAG, "no wifi, not starting " + getVideoName());
			send(NETWORK, myRun);
			send(FAILED, myRun);
			return;
		}
		paused = false;
		finished = false;
		worker = new Thread() {
			public void run() {
				download(this, resume, myRun);
			}
		};
		worker.start();
	}

	/** The task file is saved here, so a paused or stopped task comes back with its files' lengths. */
	public synchronized void stopDownload() {
		worker = null;
		paused = true;
		save();
	}

	public void clean() {
		for (int i = 0; i < totals.length; i++) {
			getMediaFile(i).delete();
		}
	}

	/** The mean of the files' done fractions, 0-100. */
	public int getOverallProgress() {
		if (finished) return 100;
		if (totals.length == 0) return 0;
		long sum = 0;
		for (int i = 0; i < totals.length; i++) {
			if (totals[i] > 0) sum += Math.min(100, getMediaFile(i).length() * 100 / totals[i]);
		}
		return (int) (sum / totals.length);
	}

	private boolean onWifi() {
		NetworkInfo info = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private File getMediaFile(int i) {
		return new File(PreferenceSetting.getMediaFileDir(), taskId + "_" + (i + 1) + "." + entity.getFileType());
	}

	private void send(int what, int myRun) {
		handler.obtainMessage(what, myRun, 0).sendToTarget();
	}

	private void download(Thread me, boolean resume, int myRun) {
		send(READY, myRun);
		ArrayList<String> urls = entity.getVideoUrls();
		try {
			for (int i = 0; i < urls.size(); i++) {
				File file = getMediaFile(i);
				long done = resume ? file.length() : 0;
				if (totals[i] > 0 && done >= totals[i]) continue;
				HttpURLConnection conn = (HttpURLConnection) new URL(urls.get(i)).openConnection();
				if (done > 0) conn.setRequestProperty("Range", "bytes=" + done + "-");
				int code = conn.getResponseCode();
				if (code == 206) {
					String range = conn.getHeaderField("Content-Range");
					totals[i] = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
				} else if (code == 200) {
					done = 0;
					totals[i] = conn.getContentLength();
				} else {
					throw new IOException("HTTP " + code + " " + urls.get(i));
				}
				InputStream in = conn.getInputStream();
				OutputStream out;
				synchronized (this) {
					if (worker != me) {
						in.close();
						return;
					}
					out = new FileOutputStream(file, done > 0);
				}
				try {
					byte[] buf = new byte[8192];
					long reported = done;
					for (int n; (n = in.read(buf)) > 0;) {
						synchronized (this) {
							if (worker != me) return;
							out.write(buf, 0, n);
						}
						done += n;
						if (done - reported >= 65536) {
							reported = done;
							send(PROGRESS, myRun);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				send(PROGRESS, myRun);
			}
		} catch (IOException e) {
			Log.w(TAG, getVideoName() + " failed", e);
			end(me, FAILED, myRun);
			return;
		}
		end(me, FINISHED, myRun);
	}

	/**
	 * Ends a run that was not stopped. The task file is written here too, as the service saves
	 * it only before the files are fetched, and a finished task must come back finished.
	 */
	private synchronized void end(Thread me, int what, int myRun) {
		if (worker != me) return;
		worker = null;
		paused = true;
		finished = what == FINISHED;
		save();
		send(what, myRun);
	}

	private synchronized void save() {
		try {
			OutputStream out = new FileOutputStream(new File(PreferenceSetting.getDownloadDir(), taskId + ".task"));
			try {
				generateProperties().store(out, "");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot save " + taskId, e);
		}
	}
}
