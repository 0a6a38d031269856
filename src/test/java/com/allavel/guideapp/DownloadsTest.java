package com.allavel.guideapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.allavel.common.DownloadTask;
import com.allavel.common.HtmlUtil;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.entity.DownloadTaskEntity;
import com.allavel.other.PreferenceSettingActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * Every page, resolve and media URL in these tests is built on this address, so it has to
	 * match the server that TestSupport.backend starts.
	 */
	static final String SERVER = "http://127.0.0.1:8765";
	Application app;
	/**
	 * The same instance that DownloadServiceActivity reaches through bindService, so tests can
	 * read its task lists directly.
	 */
	DownloadService service;

	@Before
	public void setUp() {
		TestSupport.backend();
		app = RuntimeEnvironment.getApplication();
		// The service is created first, so that its binder can be registered for bindService on
		// the next line.
		service = Robolectric.buildService(DownloadService.class).create().get();
		// Without this registration Robolectric hands bindService a null binder; with it, the
		// screen and the test share one task list.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
	}

	/**
	 * Fetches the URL straight from the server, bypassing the service, to get the expected bytes;
	 * readAllBytes reads until the end of the stream.
	 */
	static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Gives the path where the service should write the nth URL of a task; n starts at 1, so the
	 * first URL of task 7 is 7_1.mp4.
	 */
	static File media(DownloadTask task, int n) {
		return new File(PreferenceSetting.getMediaFileDir(), task.getTaskId() + "_" + n + ".mp4");
	}

	/**
	 * The page argument is both the video name and the last segment of the referer URL, so failure
	 * and duplicate toasts begin with it.
	 */
	static DownloadTaskEntity entity(String page, String... urls) {
		DownloadTaskEntity e = new DownloadTaskEntity();
		e.setVideoName(page);
		e.setRefererPage(SERVER + "/page/youku/" + page);
		e.setFileType("mp4");
		e.setVideoUrls(new ArrayList<String>(Arrays.asList(urls)));
		return e;
	}

	/**
	 * setup() runs the activity through create, start and resume; the idle call then drains the
	 * main looper so that work the bound service posted there has run before the activity is
	 * returned.
	 */
	DownloadServiceActivity open(String page, ArrayList<String> urls) {
		Intent intent = new Intent(app, DownloadServiceActivity.class).putExtra("videoName", "长城守卫").putExtra("videoType", "youku")
				.putExtra("refererPage", page).putExtra("fileType", "mp4").putExtra("assetId", 1L).putExtra("assetType", "10")
				.putExtra("itemId", 1000L).putStringArrayListExtra("videoUrls", urls);
		DownloadServiceActivity activity = Robolectric.buildActivity(DownloadServiceActivity.class, intent).setup().get();
		TestSupport.idle();
		return activity;
	}

	/**
	 * Clicks the first row, which opens an item dialog, and picks the given entry; in these tests
	 * 0 starts or resumes, 1 pauses and 2 deletes.
	 */
	static void chooseOnRow(DownloadServiceActivity activity, int item) {
		ListView list = (ListView) activity.findViewById(R.id.download_list);
		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestSupport.idle();
	}

	@Test
	public void detailExtrasDownloadEveryFileThenDeleteRemovesThem() throws Exception {
		String page = SERVER + "/page/youku/1000";
		// The file list comes from the server's resolve endpoint, so the test downloads however
		// many parts the server reports.
		JSONArray files = HtmlUtil.getJson(SERVER + "/resolve?type=youku&url=" + page).getJSONArray("files");
		ArrayList<String> urls = new ArrayList<String>();
		for (int i = 0; i < files.length(); i++) urls.add(files.getString(i));
		DownloadServiceActivity activity = open(page, urls);
		DownloadTask task = service.getAllDownloadTasks().get(0);
		// Waits for the row's 100% completion text; waitFor fails the test after about 10 seconds.
		TestSupport.waitFor(() -> TestSupport.screenText(activity).contains("已完成 100%"));
		// Part i of the list is stored as file i+1, because media numbering starts at 1.
		for (int i = 0; i < urls.size(); i++) assertArrayEquals(get(urls.get(i)), Files.readAllBytes(media(task, i + 1).toPath()));

		// Deleting has to remove the task from the list, its media files and its taskId.task file
		// in the download directory.
		chooseOnRow(activity, 2);
		assertTrue(service.getAllDownloadTasks().isEmpty());
		assertFalse(media(task, 1).exists() || media(task, 2).exists());
		assertFalse(new File(PreferenceSetting.getDownloadDir(), task.getTaskId() + ".task").exists());
	}

	@Test
	public void pauseThenStartResumesFromTheFileLength() throws Exception {
		String url = SERVER + "/media/3000/1.mp4";
		DownloadServiceActivity activity = open(SERVER + "/page/youku/3000", new ArrayList<String>(Arrays.asList(url)));
		DownloadTask task = service.getAllDownloadTasks().get(0);
		chooseOnRow(activity, 1);
		// A small file can finish before the pause lands, so either the paused label or a finished
		// task is accepted.
		assertTrue(TestSupport.screenText(activity).contains("已暂停") || task.isFinished());
		// Replaces the partial file with 1000 zero bytes, so the resume has to continue from file
		// length 1000.
		Files.write(media(task, 1).toPath(), new byte[1000]);
		chooseOnRow(activity, 0);
		TestSupport.waitFor(() -> task.isFinished());
		byte[] expected = get(url);
		// The expected result is the server bytes with the first 1000 zeroed; if the service
		// fetched from offset 0 again, the file would match the server bytes unchanged and this
		// assertion would fail.
		Arrays.fill(expected, 0, 1000, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(media(task, 1).toPath()));
	}

	@Test
	public void savedTasksComeBackPausedOrResumedAndStrayMediaIsRemoved() throws Exception {
		// Every test that drives the service directly calls initializeDownloadTasks before
		// startDownload.
		service.initializeDownloadTasks();
		service.startDownload(entity("1000", SERVER + "/media/1000/1.mp4"));
		DownloadTask done = service.getAllDownloadTasks().get(0);
		TestSupport.waitFor(() -> done.isFinished());
		service.startDownload(entity("2000", SERVER + "/media/2000/1.mp4"));
		// At this point index 0 holds the task for page 2000, so the newest task sits first;
		// stopping it leaves that task paused and saved.
		service.stopDownloadTask(service.getAllDownloadTasks().get(0));
		// 42_1.mp4 follows the media naming, but no task 42 exists, so the reload has to delete
		// it; files that do not follow the pattern have to stay.
		File stray = new File(PreferenceSetting.getMediaFileDir(), "42_1.mp4");
		File[] users = { new File(PreferenceSetting.getMediaFileDir(), "notes.txt"), new File(PreferenceSetting.getMediaFileDir(), "holiday_2011.jpg") };
		for (File f : new File[] { stray, users[0], users[1] }) Files.write(f.toPath(), new byte[10]);

		// A second service over the same saved state acts as an app restart; it reloads one paused
		// task and one finished task.
		DownloadService again = Robolectric.buildService(DownloadService.class).create().get();
		again.initializeDownloadTasks();
		assertEquals(2, again.getAllDownloadTasks().size());
		DownloadTask paused = again.getAllDownloadTasks().get(0);
		assertTrue(paused.isPaused() && !paused.isFinished() && again.getAllDownloadTasks().get(1).isFinished());
		assertFalse(stray.exists());
		assertTrue(media(done, 1).exists() && users[0].exists() && users[1].exists());

		// With download_auto_resume set, a third service has to restart the paused task on load
		// and finish it; media(paused, 1) is the same path because the task id carries over the
		// reload.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("download_auto_resume", true).commit();
		DownloadService resumed = Robolectric.buildService(DownloadService.class).create().get();
		resumed.initializeDownloadTasks();
		TestSupport.waitFor(() -> resumed.getAllDownloadTasks().get(0).isFinished());
		assertArrayEquals(get(SERVER + "/media/2000/1.mp4"), Files.readAllBytes(media(paused, 1).toPath()));
	}

	@Test
	public void pausedTaskComesBackWithItsProgress() throws Exception {
		// a server that sends 350 of 1000 bytes, then waits
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread server = new Thread(() -> {
				try (Socket s = slow.accept()) {
					// Declares a 1000-byte body but sends only 350 bytes, then holds the socket
					// for 3 seconds, so the download stalls at exactly 350 bytes.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
					s.getOutputStream().write(new byte[350]);
					Thread.sleep(3000);
				} catch (IOException | InterruptedException e) {
				}
			});
			// The daemon flag keeps this thread from holding the JVM open if the test ends early.
			server.setDaemon(true);
			server.start();
			service.initializeDownloadTasks();
			service.startDownload(entity("5000", "http://127.0.0.1:" + slow.getLocalPort() + "/media/5000/1.mp4"));
			DownloadTask task = service.getAllDownloadTasks().get(0);
			// The file length is how the test knows the first 350 bytes have arrived before it
			// stops the task.
			TestSupport.waitFor(() -> media(task, 1).length() == 350);
			service.stopDownloadTask(task);
		}
		DownloadService again = Robolectric.buildService(DownloadService.class).create().get();
		again.initializeDownloadTasks();
		// 350 of the declared 1000 bytes is 35 percent; the reloaded task has to rebuild that
		// progress from its saved state.
		assertEquals(35, again.getAllDownloadTasks().get(0).getOverallProgress());
	}

	@Test
	public void failingUrlReportsFailureAndFreesTheSlot() {
		service.initializeDownloadTasks();
		service.startDownload(entity("0", SERVER + "/media/0/1.mp4"));
		// The server fails /media/0, and the toast text is the video name "0" followed by the
		// failure string.
		TestSupport.waitFor(() -> ShadowToast.showedToast("0" + app.getString(R.string.download_failed_text)));
		// A failed task leaves activeTasks, freeing its slot, but stays in the list as paused.
		assertTrue(service.activeTasks.isEmpty() && service.getAllDownloadTasks().get(0).isPaused());
	}

	@Test
	public void sameVideoTwiceIsRefusedAndAFourthTaskWaitsForAFreeSlot() {
		service.initializeDownloadTasks();
		for (String item : new String[] { "1000", "2000", "3000", "4000" }) {
			service.startDownload(entity(item, SERVER + "/media/" + item + "/1.mp4"));
		}
		// Three tasks run and the fourth waits in toStartTasks.
		assertEquals(3, service.activeTasks.size());
		assertEquals(1, service.toStartTasks.size());
		// stopping a running task starts the queued one in its slot
		DownloadTask queued = service.toStartTasks.get(0), stopped = service.activeTasks.get(0);
		// Stopping a running task moves the queued task into the freed slot and unpauses it.
		service.stopDownloadTask(stopped);
		assertTrue(service.toStartTasks.isEmpty() && service.activeTasks.contains(queued) && !queued.isPaused());
		// After the restart, starting page 1000 again must be refused with the already-existed
		// toast, so the list stays at four tasks.
		service.restartDownloadTask(stopped);
		service.startDownload(entity("1000", SERVER + "/media/1000/1.mp4"));
		assertEquals(4, service.getAllDownloadTasks().size());
		TestSupport.waitFor(() -> service.getAllDownloadTasks().stream().allMatch(DownloadTask::isFinished));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.put_into_queue_text)));
		assertTrue(ShadowToast.showedToast("1000" + app.getString(R.string.already_existed)));
	}

	@Test
	public void wifiOnlySetInSettingsKeepsATaskFromStartingWithoutWifi() {
		// The setting is opened with SystemConfigFilter and the checkbox is ticked through the
		// preference screen, so the test also covers how the screen stores the preference.
		PreferenceSettingActivity settings = Robolectric.buildActivity(PreferenceSettingActivity.class,
				new Intent().putExtra("SystemConfigFilter", true)).setup().get();
		assertEquals("新浪", settings.findPreference("site_sina").getTitle());
		((CheckBoxPreference) settings.findPreference("download_wifi_only")).setChecked(true);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network is reported as the active one, so wifi is absent.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, true));
		service.initializeDownloadTasks();
		service.startDownload(entity("1000", SERVER + "/media/1000/1.mp4"));
		// Drains the looper so that the posted toast is shown before the assertions.
		TestSupport.idle();
		DownloadTask task = service.getAllDownloadTasks().get(0);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.setting_download_wifi_alert)));
		// The task exists but is paused, holds no slot and has written no file.
		assertTrue(task.isPaused() && service.activeTasks.isEmpty() && !media(task, 1).exists());
	}
}
