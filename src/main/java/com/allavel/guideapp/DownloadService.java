/*
 * Keeps a pool of download tasks, saves each one as a ".task" properties file in the download
 * directory, and runs at most three at a time while the rest wait in a queue. Tasks arrive through
 * startDownload, or through initializeDownloadTasks, which reloads the saved files. Both paths go
 * through startDownloadTask, which rejects duplicate keys, caps the pool at fifty, attaches a
 * callback, and then starts or queues the task. A task that finishes, fails or is stopped frees
 * its slot, and activateQueuedTask then starts the next waiting task. Bound clients reach the
 * service through DownloadBinder, and messages to the user are posted as toasts through a Handler.
 */
package com.allavel.guideapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.allavel.common.DownloadTask;
import com.allavel.common.FileUtil;
import com.allavel.common.Log;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.entity.DownloadTaskEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class DownloadService extends Service {
	private static String TAG="DownloadService";
	private File downloadDir=null;
	private File mediaFileDir=null;
	
	public interface TaskProgressCallback{		
		public void progressUpdated();
	}
	
	/**
	 * Every accepted task, newest first, because startDownloadTask inserts at index 0.
	 */
	ArrayList<DownloadTask> tasks=new ArrayList<DownloadTask>();
	/**
	 * Tasks whose download has been started; every path that adds to this list first checks it
	 * against MAX_ACTIVE_TASK_COUNT.
	 */
	ArrayList<DownloadTask> activeTasks = new ArrayList<DownloadTask>();
	/**
	 * Waiting tasks. startDownloadTask inserts at the front and activateQueuedTask takes from the
	 * back, so normal queueing is first in, first out; restartDownloadTask appends at the back, so
	 * a restarted task is taken next.
	 */
	ArrayList<DownloadTask> toStartTasks=new ArrayList<DownloadTask>();
	/**
	 * Keyed by task key. A key's presence marks a task as being in the pool, which drives
	 * duplicate detection and deletion. The listeners are held weakly so a closed screen is not
	 * kept alive.
	 */
	HashMap<String,ArrayList<WeakReference<TaskProgressCallback>>> callbacksMap= new HashMap<String,ArrayList<WeakReference<TaskProgressCallback>>>();
	int MAX_ACTIVE_TASK_COUNT = 3;
	/**
	 * Static, so it outlives a single instance: NONE until initialization runs, INIT while saved
	 * tasks are reloaded, DONE afterwards; startDownload only starts new tasks immediately once it
	 * is DONE.
	 */
	public static int serviceStatus=0;
	public static int SERVICE_STATUS_NONE=0;
	public static int SERVICE_STATUS_INIT=1;
	public static int SERVICE_STATUS_DONE=2;
	public static int MAX_TOTAL_TASK_COUNT = 50;
	private boolean initializeToStart = false;
	NotificationManager nm = null;
	HashMap<Long,RemoteViews> remoteViewsMap = new HashMap<Long,RemoteViews>();
	/**
	 * Fixed id shared by the foreground notification posted in initTaskNotification and the cancel
	 * in stopForegroundCompat.
	 */
	final int downloadingNotificationId = 1;
	/**
	 * Parameter lists used with getMethod in onCreate to find startForeground(int, Notification)
	 * and stopForeground(boolean) at runtime.
	 */
	private static final Class[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused on every reflective call.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	/**
	 * Uses the reflected startForeground when onCreate found it; otherwise it calls
	 * setForeground(true) and posts the notification through nm itself, so nm must already be set.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	            mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w(TAG, "Unable to invoke startForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w(TAG, "Unable to invoke startForeground", e);
	        }
	        return;
	    }
	
	    // Fall back on the old API.
	    setForeground(true);
	    nm.notify(id, notification);
	}
	
	/**
	 * This is a wrapper around the new stopForeground method, if it is available, 
	 * otherwise it calls the older setForeground API.  If the built-in stopForeground
	 * is not available, the notification will be canceled when this method is called. 
	 * 
	 * @param id Notification ID from startForegroundCompat
	 * @param removeNotification passed to stopForeground when it is available
	 */
	void stopForegroundCompat(int id, boolean removeNotification) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        mStopForegroundArgs[0] = Boolean.valueOf(removeNotification);
	        try {
	            mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w(TAG, "Unable to invoke stopForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w(TAG, "Unable to invoke stopForeground", e);
	        }
	        return;
	    }
	    // Fall back on the old API.  Note to cancel BEFORE changing the
	    // foreground state, since we could be killed at that point.
	    nm.cancel(id);
	    setForeground(false);
	}
	
	
	@Override
	public void onCreate() {
		// These two calls store the directory paths that the getters below read, so they must run
		// before the File objects are built.
		PreferenceSetting.setDownloadDir(this);
		PreferenceSetting.setMediaFileDir(this,null);
		// Decides whether tasks reloaded from disk start downloading or only rejoin the pool.
		initializeToStart = PreferenceSetting.getDownloadAutoResume(this);
		Log.v(TAG, "----downloadDir is "+PreferenceSetting.getDownloadDir());
		Log.v(TAG, "----mediaFileDir is "+PreferenceSetting.getMediaFileDir());
		this.downloadDir=new File(PreferenceSetting.getDownloadDir());
		this.mediaFileDir=new File(PreferenceSetting.getMediaFileDir());
		try {
			if(!this.downloadDir.exists()) {
				boolean success=this.downloadDir.mkdirs();
				if(success) {
					Log.v(TAG, "creating "+downloadDir.getAbsolutePath()+"succeeds.");				
				}else {
					Log.v(TAG, "creating "+downloadDir.getAbsolutePath()+"fails.");
				}
			} else {
				Log.v(TAG, "downloadDir exists: "+downloadDir.getAbsolutePath());
			}
			if(!this.mediaFileDir.exists()) {
				boolean success=this.mediaFileDir.mkdirs();
				if(success) {
					Log.v(TAG, "creating "+this.mediaFileDir.getAbsolutePath()+"succeeds.");				
				}else {
					Log.v(TAG, "creating "+this.mediaFileDir.getAbsolutePath()+"fails.");
				}
			}else {
				Log.v(TAG, "mediaFileDir exists: "+this.mediaFileDir.getAbsolutePath());
			}
		}catch(Exception e) {
			e.printStackTrace();
			this.sendMessage(this.getString(R.string.download_service_error_suggestion));
		}
		Log.v(TAG, "downloadService is created");
		// Resets the static status so that initializeDownloadTasks reloads the saved tasks for
		// this instance.
		DownloadService.serviceStatus = DownloadService.SERVICE_STATUS_NONE;
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
	    // If either lookup throws NoSuchMethodException, both fields are set to null and the
	    // compat wrappers use their fallback branches.
	    try {
	        this.mStartForeground = this.getClass().getMethod("startForeground",
	                mStartForegroundSignature);
	        this.mStopForeground = this.getClass().getMethod("stopForeground",
	                mStopForegroundSignature);
	    } catch (NoSuchMethodException e) {
	        // Running on an older platform.
	        mStartForeground = mStopForeground = null;
	    }
	}

	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Received start id " + startId + ": " + intent);
        // The intent is only logged. START_STICKY asks the system to recreate the service if it is
        // killed.
        return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		this.stopAllActiveTasks();
		stopForegroundCompat(downloadingNotificationId,true);
		Log.v(TAG, "downloadService is destroyed");
		if(nm!=null)nm.cancelAll();
	}
	
	/**
	 * Only calls stopDownload; the tasks stay in activeTasks.
	 */
	public void stopAllActiveTasks() {
		for (int i=0;i<this.activeTasks.size();i++) {
			this.activeTasks.get(i).stopDownload();
		}
	}
	
	
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, which hands out this service instance.
        return mBinder;
    }
	
	
    
    /**
     * Starts the task now if a slot is free; otherwise queues it.
     */
    protected void startDownloadTask(DownloadTask task) {
    	this.startDownloadTask(task,true);
    }
    
    /**
     * Always queues the task rather than starting it, even when a slot is free.
     */
    protected void queueDownloadTask(DownloadTask task) {
    	this.startDownloadTask(task,false);
    }
    
    /**
     * Refused with a toast and a false result unless the task is paused and not already queued or
     * active. Example: with three active tasks, a paused task is appended to the queue and true is
     * returned.
     */
    public boolean restartDownloadTask(DownloadTask task){
    	boolean success = true;
    	if(!task.isPaused()||this.toStartTasks.contains(task)||this.activeTasks.contains(task)){
	    	this.sendMessage(task.getVideoName()+this.getString(R.string.cannot_restart_text));
	    	success = false;
    	} else {
    		if(this.activeTasks.size()<this.MAX_ACTIVE_TASK_COUNT) {
    			this.activeTasks.add(task);
    			task.startDownload(true);
    		} else {
    			this.toStartTasks.add(task);
    			this.sendMessage(task.getVideoName()+this.getString(R.string.put_into_queue_text));
    		}
    	}
		return success;
    }
    
    protected void startDownloadTask(DownloadTask task,boolean immediate) {
    	this.startDownloadTask(task, immediate,true);
    }
    
    
	/**
	 * toStart false adds the task to the pool and saves it without starting or queueing it.
	 */
	protected void startDownloadTask(DownloadTask task,boolean immediate, boolean toStart) {
		boolean dup=false;
		//check if the task is already there
		ArrayList<WeakReference<TaskProgressCallback>> existingCallbacks=this.callbacksMap.get(task.getKey());
		// A key that is already registered counts as a duplicate, so the task is ignored apart
		// from a toast.
		if(existingCallbacks!=null) {
			dup=true;
			this.sendMessage(task.getVideoName()+this.getString(R.string.already_existed));
			Log.v(TAG,"Task Key is "+task.getKey());
		}
		//if not duplicate collect it into the pool
		if(!dup) {
			// With fifty tasks in the pool the next one is rejected and never saved.
			if(tasks.size()>=MAX_TOTAL_TASK_COUNT){
				sendMessage(this.getString(R.string.over_max_downloads_text));
			} else {
				// The empty listener list registers the key before anything else, so a second
				// request for the same key is treated as a duplicate.
				this.callbacksMap.put(task.getKey(), new ArrayList<WeakReference<TaskProgressCallback>>());
				tasks.add(0,task);
				task.setTaskCallback(new DownloadTask.TaskCallback() {
					
					@Override
					public void taskFinished() {
						// Frees the slot first, which may start a queued task and leave the
						// foreground, then informs the user and any listener.
						removeActiveTask(task);
						sendMessage(task.getVideoName()+getString(R.string.download_finished_text));
						// Calls the callback's own taskProgressUpdated method below.
						this.taskProgressUpdated();
						taskFinishNotification(task);
					}

					@Override
					public void taskReady() {
						// Saves the task again so its file holds the properties the task has at
						// this point.
						saveDownloadTask(task);
						this.taskProgressUpdated();	
						// Has an effect only when this is the single active task.
						initTaskNotification(task);
					}

					@Override
					public void taskFailed() {
						removeActiveTask(task);
						sendMessage(task.getVideoName()+getString(R.string.download_failed_text));
						this.taskProgressUpdated();
						taskFailNotification(task);
					}

					@Override
					public void taskProgressUpdated() {
						// Walks the listeners from the end, drops the ones already collected, and
						// notifies only the first live one before returning.
						// registerProgressUpdater keeps at most one listener anyway.
						ArrayList<WeakReference<TaskProgressCallback>> progressCallbacks=callbacksMap.get(task.getKey());
						if(progressCallbacks!=null) {
							for(int i=progressCallbacks.size()-1;i>=0;i--) {
								TaskProgressCallback c = progressCallbacks.get(i).get();
								if(c!=null){
									Log.v(TAG, task.getVideoName()+" No "+i+" TaskProgressCallback ");
									c.progressUpdated();
									return;
								} else{
									progressCallbacks.remove(i);
								}
							}
						}						
					}

					@Override
					public void networkStauts() {
						sendMessage(getString(R.string.setting_download_wifi_alert));						
					}});
				//save it to a task file
				this.saveDownloadTask(task);
				//start it if possible
				if(!task.isFinished() && toStart) {
					if(this.activeTasks.size()<this.MAX_ACTIVE_TASK_COUNT && immediate) {
						this.activeTasks.add(0, task);
						task.startDownload();
					} else {
						this.toStartTasks.add(0,task);
						sendMessage(this.getString(R.string.put_into_queue_text));
					}
				}
			}
		}
		
	}
	
	/**
	 * Runs only while serviceStatus is NONE. Saved task files are reloaded in name order, and each
	 * goes through startDownloadTask with immediate true. When auto-resume is on, the first three
	 * start and the rest are queued. Because tasks insert at the front, the pool ends up in
	 * reverse name order.
	 */
	public void initializeDownloadTasks() {
		if(DownloadService.serviceStatus!=DownloadService.SERVICE_STATUS_NONE) {
			Log.v(TAG, "serviceStatus is not Service_STATUS_NONE.");
		}else {
			Log.v(TAG, "serviceStatus is Service_STATUS_NONE.");
			DownloadService.serviceStatus=DownloadService.SERVICE_STATUS_INIT;
			File[] taskFiles=this.downloadDir.listFiles(new FilenameFilter(){
				public boolean accept(File dir, String filename) {
					if(filename.endsWith(".task")) { 
						return true;
					} else {
						return false;
					}
				}
			});
			// listFiles returns null when the directory is missing or cannot be read. In that case
			// nothing is reloaded, but the status still reaches DONE.
			if(taskFiles!=null) {
				Arrays.sort(taskFiles, new Comparator<File>(){
					public int compare(File f1, File f2) {
						return f1.getName().compareTo(f2.getName());
					}
				});
			}
			if(taskFiles!=null&&taskFiles.length>0) {
				for(int i=0; i<taskFiles.length; i++) {
					DownloadTask task;
					Log.v(TAG, "initializing "+taskFiles[i].getName());
					task=DownloadTask.initializeFromFile(taskFiles[i], this.getApplication());
					if(task!=null) {
						this.startDownloadTask(task, true, this.initializeToStart);//if there is task with errors, it will be left there
					} else {
						Log.v(TAG, "failed in initializing "+taskFiles[i].getName());
					}
				}
			}
			// Marked DONE before the queue is drained, so tasks queued by startDownload during
			// loading also get started here.
			DownloadService.serviceStatus=DownloadService.SERVICE_STATUS_DONE;
			this.activateQueuedTask();
			FileUtil.storageDefrag(this.mediaFileDir, taskFiles);
		}
	}

	/**
	 * Removing first and then draining the queue means a freed slot is filled at once. The
	 * foreground is dropped only if the queue was empty too.
	 */
	private void removeActiveTask(DownloadTask task) {
		this.activeTasks.remove(task);
		this.activateQueuedTask();
		// With no task running the service leaves the foreground and its notification is removed.
		if(this.activeTasks.size()==0){
			this.stopForegroundCompat(downloadingNotificationId,true);
		}
	}

	/**
	 * Moves tasks from the back of the queue to the front of the active list until three are
	 * active. Example: one active task and four queued start two of them.
	 */
	private synchronized void activateQueuedTask() {
		while(this.toStartTasks.size()>0&&this.activeTasks.size()<this.MAX_ACTIVE_TASK_COUNT) {
			DownloadTask dt=this.toStartTasks.remove(this.toStartTasks.size()-1);
			if(dt!=null) {
				this.activeTasks.add(0, dt);
				dt.startDownload(true);
			}
		}
		
	}


	
	protected void saveDownloadTask(DownloadTask task) {
		// One file per task, named by task id, overwritten on every save. Write errors are only
		// printed, leaving the older file in place.
		try(FileOutputStream out=new FileOutputStream(new File(this.downloadDir,task.getTaskId()+".task"))){
			String comment="";
			task.generateProperties().store(out, comment);
		} catch (FileNotFoundException e) {
					e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Works whether the task is active, queued or neither, because both removals ignore a task
	 * that is not in the list.
	 */
	protected void stopDownloadTask(DownloadTask task) {
		task.stopDownload();
		this.toStartTasks.remove(task);
		// Frees the slot for the next queued task, as a finished or failed task does.
		this.removeActiveTask(task);
	}
	
	/**
	 * Cleanup runs only for a task whose key is registered. Stopping comes first, so the task
	 * releases its slot before its files are removed.
	 */
	@SuppressWarnings("rawtypes")
	protected void deleteDownloadTask(DownloadTask task) {
		//stop it
		this.stopDownloadTask(task);
		//remove task object
		ArrayList callbacksToDelete=this.callbacksMap.get(task.getKey());
		if(callbacksToDelete!=null) {
			//delete files
			task.clean();
			File taskFile=new File(this.downloadDir,task.getTaskId()+".task");
			// Removing the ".task" file keeps initializeDownloadTasks from reloading the task
			// later.
			if(taskFile.exists()) taskFile.delete();
			
			//removing task record from the pool
			this.tasks.remove(task);
			this.callbacksMap.remove(task.getKey());

			//removeNotification
			this.taskRemoveNotification(task);
		}
	}


	
    /**
     * An entity without a referer page is ignored. Until initialization is DONE, a new task is
     * only queued, and the end of initializeDownloadTasks starts it.
     */
    public void startDownload(DownloadTaskEntity taskEntity) {
        String refererPage = taskEntity.getRefererPage();
        
        if (refererPage != null) {
        	DownloadTask task=new DownloadTask(taskEntity,this.getApplication());
        	if(DownloadService.serviceStatus==DownloadService.SERVICE_STATUS_DONE) {
        		this.startDownloadTask(task);
        	}else {
        		this.queueDownloadTask(task);
        	}
        }
        
    }
    
    /**
     * Returns the live list, so callers see later additions and removals.
     */
    public ArrayList<DownloadTask> getAllDownloadTasks(){
    	return this.tasks;
    }
	public class DownloadBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}
	}

	private final IBinder mBinder = new DownloadBinder();

	/**
	 * Clearing first keeps only the latest listener for the task. A task that is not in the pool
	 * is only logged.
	 */
	public void registerProgressUpdater(DownloadTask task,TaskProgressCallback callback) {
		ArrayList<WeakReference<TaskProgressCallback>> callbacks = this.callbacksMap.get(task.getKey());
		if(callbacks!=null) {
			callbacks.clear();
			Log.v(TAG,"adding a new callback to "+callbacks.size()+ " callbacks for "+task.getTaskId()+" "+task.getVideoName());
			callbacks.add(new WeakReference<TaskProgressCallback>(callback));
		} else {
			Log.v(TAG,"no callbacks for "+task.getTaskId()+" "+task.getVideoName());
		}
	}
	
	/**
	 * A Handler made with no looper argument binds to the thread that constructs the service, so
	 * toasts posted from any thread appear there.
	 */
	Handler myViewUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
				String text=(String)msg.obj;
				Toast.makeText(DownloadService.this, text, Toast.LENGTH_SHORT).show();
				super.handleMessage(msg);
		}
	};
	
	private void sendMessage(String content) {
			Message m = Message.obtain(this.myViewUpdateHandler);
			m.obj = content;
			m.sendToTarget();
	}
	
	public void initTaskNotification(DownloadTask task){
		// Only the first running task puts the service in the foreground, under the id that
		// stopForegroundCompat later cancels.
		if(this.activeTasks.size()==1){
			String contentTitle=this.getString(R.string.app_name)+this.getString(R.string.service_is_running);
			// The application icon serves as the notification icon.
			int id = this.getApplicationInfo().icon;
			String ticker = contentTitle;
			Notification nf=new Notification(id, ticker, System.currentTimeMillis());     
			nf.icon=id;
			Intent nfIntent = new Intent(this, DownloadServiceActivity.class); //nfIntent相当于一个定向指针
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);//一个等待Intent广播以后一些Runnable使用的Intent,Notification.contentIntent属性可以接受一个PendingIntent
			nf.contentIntent=contentIntent;
			nf.setLatestEventInfo(this, contentTitle, ticker, contentIntent); 
			this.startForegroundCompat(downloadingNotificationId, nf);
		}
	}
	
	
	
	
	/**
	 * The notification id is the task id cast to int, so it replaces any earlier notification for
	 * the same task and taskRemoveNotification can cancel it. Any exception, for example from a
	 * missing drawable, is swallowed.
	 */
	public void taskFinishNotification(DownloadTask task){
		try {
			String taskTitle=task.getVideoName();
			String ticker=taskTitle;
			int id = this.getResources().getIdentifier(this.getPackageName()+":drawable/taskdone", null, null);
			Notification nf=new Notification(id, ticker, System.currentTimeMillis());     
			nf.contentView= new RemoteViews(this.getPackageName(),R.layout.download_notification);
			nf.icon=id;
			nf.contentView.setTextViewText(R.id.download_taskname, taskTitle);
			nf.contentView.setTextViewText(R.id.download_taskstatus, "下载完成 ");
			// The bar is drawn full, 100 of 100, for a finished task.
			nf.contentView.setProgressBar(R.id.download_pb, 100, 100, false);
			nf.contentView.setImageViewResource(R.id.download_icon, id);
			
			Intent nfIntent = new Intent(this, DownloadServiceActivity.class); //nfIntent相当于一个定向指针
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);//一个等待Intent广播以后一些Runnable使用的Intent,Notification.contentIntent属性可以接受一个PendingIntent
			nf.contentIntent=contentIntent;
			nf.flags = Notification.FLAG_INSISTENT;
			// Auto-cancel dismisses the notification when it is tapped.
			nf.flags |= Notification.FLAG_AUTO_CANCEL;
			nm.notify((int)task.getTaskId(), nf);	
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Same layout and id scheme as the finished notification, with the pause icon and the task's
	 * partial progress.
	 */
	public void taskFailNotification(DownloadTask task){
		try {
			String taskTitle=task.getVideoName();
			String ticker=taskTitle;
			int id = this.getResources().getIdentifier(this.getPackageName()+":drawable/taskpause", null, null);
			Notification nf=new Notification(id, ticker, System.currentTimeMillis());     
			nf.contentView= new RemoteViews(this.getPackageName(),R.layout.download_notification);
			nf.icon=id;
			nf.contentView.setTextViewText(R.id.download_taskname, taskTitle);
			nf.contentView.setTextViewText(R.id.download_taskstatus, "下载停止");
			// getOverallProgress is drawn against a maximum of 100.
			nf.contentView.setProgressBar(R.id.download_pb, 100, task.getOverallProgress(), false);
			nf.contentView.setImageViewResource(R.id.download_icon, id);
			
			Intent nfIntent = new Intent(this, DownloadServiceActivity.class); //nfIntent相当于一个定向指针
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);//一个等待Intent广播以后一些Runnable使用的Intent,Notification.contentIntent属性可以接受一个PendingIntent
			nf.contentIntent=contentIntent;
			nf.flags = Notification.FLAG_INSISTENT;
			nf.flags |= Notification.FLAG_AUTO_CANCEL;
			nm.notify((int)task.getTaskId(), nf);		
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Cancels the per-task notification under the same int-cast id used when it was posted.
	 */
	public void taskRemoveNotification(DownloadTask task){
		try{
			nm.cancel((int)task.getTaskId());
		}catch(Exception e){
			
		}
	}
	

}
