/*
 * Starts and binds DownloadService in onCreate, and adds the handed-in download and fills the list
 * only once the connection arrives. The adapter holds no rows of its own and reads the service's
 * task list on each call, so the list is empty while downloadService is null. refresh registers
 * one progress callback per task and redraws; it runs on connect, on resume and after each action
 * in the task dialog.
 */
package com.allavel.guideapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavel.common.DownloadTask;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.entity.DownloadTaskEntity;

/**
 * The download screen: hands the download it was opened with (AssetActivity.startDownload's
 * extras) to DownloadService and lists the service's tasks with their progress.
 */
public class DownloadServiceActivity extends Activity {
	private static String TAG = "DownloadServiceActivity";
	/**
	 * Null before connection and after disconnect; the adapter's count and the dialog both check
	 * it.
	 */
	private DownloadService downloadService = null;
	/**
	 * True only when bindService succeeded, so onDestroy unbinds just what was bound.
	 */
	private boolean mIsBound = false;
	private TaskAdapter adapter = new TaskAdapter();

	/** The service holds its progress callbacks weakly; this field keeps this one alive. */
	private DownloadService.TaskProgressCallback progressUpdater = new DownloadService.TaskProgressCallback() {
		public void progressUpdated() {
			adapter.notifyDataSetChanged();
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			downloadService = ((DownloadService.DownloadBinder) service).getService();
			Log.v(TAG, "downloadService is connected");
			// Called on every connection, before any new download is added.
			downloadService.initializeDownloadTasks();
			Intent intent = getIntent();
			// The videoUrls extra marks an intent that carries a download; missing long extras
			// read as 0.
			if (intent.hasExtra("videoUrls")) {
				DownloadTaskEntity entity = new DownloadTaskEntity();
				entity.setVideoName(intent.getStringExtra("videoName"));
				entity.setVideoType(intent.getStringExtra("videoType"));
				entity.setRefererPage(intent.getStringExtra("refererPage"));
				entity.setFileType(intent.getStringExtra("fileType"));
				entity.setAssetId(intent.getLongExtra("assetId", 0));
				entity.setAssetType(intent.getStringExtra("assetType"));
				entity.setItemId(intent.getLongExtra("itemId", 0));
				entity.setVideoUrls(intent.getStringArrayListExtra("videoUrls"));
				// Removed so that a later connection does not hand the same download in again.
				intent.removeExtra("videoUrls");
				downloadService.startDownload(entity);
			}
			// Runs after startDownload, so the new task gets a progress callback and a row.
			refresh();
		}

		public void onServiceDisconnected(ComponentName className) {
			downloadService = null;
			Log.v(TAG, "downloadService is disconnected");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadservice_activity);
		NavigationBar.setup(this);
		ListView list = (ListView) findViewById(R.id.download_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the service's list as it stands at the moment of the click.
				showTaskDialog((DownloadTask) adapter.getItem(position));
			}
		});
		// Started as well as bound, as GuideActivity does, so downloads go on after this screen.
		startService(new Intent(this, DownloadService.class));
		mIsBound = bindService(new Intent(this, DownloadService.class), mConnection, BIND_AUTO_CREATE);
	}

	void showTaskDialog(final DownloadTask task) {
		// The items, in order, are start, pause and delete: index 0 restarts, 1 stops, and any
		// other index deletes.
		new AlertDialog.Builder(this).setTitle(task.getVideoName())
				.setItems(new String[] { "开始", "暂停", "删除" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With no service, the choice is dropped and the list is not redrawn.
						if (downloadService == null) return;
						if (which == 0) {
							downloadService.restartDownloadTask(task);
						} else if (which == 1) {
							downloadService.stopDownloadTask(task);
						} else {
							downloadService.deleteDownloadTask(task);
						}
						refresh();
					}
				}).show();
	}

	/** Registers for every task's progress (a new task may have come) and redraws the list. */
	void refresh() {
		if (downloadService != null) {
			for (DownloadTask task : downloadService.getAllDownloadTasks()) {
				downloadService.registerProgressUpdater(task, progressUpdater);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Checked in this order: finished, then not paused (downloading), then paused but queued in
	 * toStartTasks (waiting), else paused.
	 */
	String getState(DownloadTask task) {
		if (task.isFinished()) return "已完成";
		if (!task.isPaused()) return "下载中";
		if (downloadService.toStartTasks.contains(task)) return "等待中";
		return "已暂停";
	}

	class TaskAdapter extends BaseAdapter {
		public int getCount() {
			// Returning zero before connection keeps the list empty without touching the null
			// service.
			return downloadService == null ? 0 : downloadService.getAllDownloadTasks().size();
		}

		public Object getItem(int position) {
			return downloadService.getAllDownloadTasks().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				// Inflates a row only when no recycled one is given.
				view = getLayoutInflater().inflate(R.layout.downloadservice_row, parent, false);
			}
			DownloadTask task = (DownloadTask) getItem(position);
			((TextView) view.findViewById(R.id.download_taskname)).setText(task.getVideoName());
			((TextView) view.findViewById(R.id.download_taskstatus)).setText(getState(task) + " " + task.getOverallProgress() + "%");
			((ProgressBar) view.findViewById(R.id.download_pb)).setProgress(task.getOverallProgress());
			return view;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
		NavigationBar.checkUpdate(this);
		// Redraws the rows on return, for example to show progress made while away; before
		// connection this only notifies the empty adapter.
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
		super.onDestroy();
	}
}
