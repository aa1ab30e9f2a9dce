/*
 * Drives MainActivity under Robolectric against a loopback UpdateServer reached through JVM proxy
 * properties. Each test registers update text or package bytes, launches the activity, and idles
 * the main looper so that posted dialogs appear. It then inspects the newest AlertDialog. The
 * cases cover the mandatory notice and its default text, download and install, a failed download,
 * missing external storage, and the optional update that can be dismissed.
 */
package com.symevex.everydayball.uc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import org.cocos2dx.lib.Cocos2dxUpdateManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The download is expected at this fixed path, so tests delete it first and any bytes found
	 * afterwards come from this run.
	 */
	private static final File APK = new File("/sdcard/GloryOfBasketBall/GloryBasketBall.apk");
	private UpdateServer server;

	@Before
	public void startServer() throws Exception {
		server = new UpdateServer();
		// The app's plain HTTP requests go through this proxy to the loopback server, so these
		// properties must be set before any activity launches.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static AlertDialog latestDialog() {
		// Dialogs posted to the main looper only show once it is idled; without this,
		// getLatestDialog could return an older dialog or null.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static AlertDialog launch() {
		Robolectric.setupActivity(MainActivity.class);
		return latestDialog();
	}

	@Test
	public void launchShowsMustUpdateNotice() {
		server.putText(1, "新版本来了");
		AlertDialog notice = launch();
		System.out.println("notice: " + shadowOf(notice).getTitle() + " / " + shadowOf(notice).getMessage());
		assertEquals("游戏版本更新", shadowOf(notice).getTitle());
		assertEquals("新版本来了", shadowOf(notice).getMessage());
		assertEquals("退出游戏", notice.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void longNoticeIsShownWhole() {
		// The text is 300 characters long, which checks that the message is not cut short.
		String text = "新版本".repeat(100);
		server.putText(1, text);
		assertEquals(text, shadowOf(launch()).getMessage());
	}

	@Test
	public void missingTextShowsDefault() {
		// No text is registered, so the server answers 404 and the app falls back to its built-in
		// message.
		assertEquals("好朋友，大家热切期盼的新版本上线了，更新后才能登陆哦！", shadowOf(launch()).getMessage());
	}

	@Test
	public void updateDownloadsAndInstalls() throws Exception {
		byte[] apk = new byte[5000];
		// The fixed seed gives the same 5000 bytes on every run.
		new Random(1).nextBytes(apk);
		server.putApk(apk);
		new File("/sdcard").mkdirs();
		APK.delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog download = latestDialog();
		assertEquals("游戏更新中,请稍后.", shadowOf(download).getTitle());
		Intent install = null;
		// This polls for up to 200 × 50 ms = 10 s, idling each round so that progress and
		// completion posts run, until an install intent is started.
		for (int i = 0; i < 200 && install == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(activity).getNextStartedActivity();
		}
		assertArrayEquals(apk, Files.readAllBytes(APK.toPath()));
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.progress)).getProgress());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + APK, install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void failedDownloadShowsNoticeAgain() throws Exception {
		// No package bytes are registered, so the download request gets a 404.
		new File("/sdcard").mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AlertDialog notice = launch();
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling here makes the download dialog show before the loop waits for the notice to
		// return.
		latestDialog();
		for (int i = 0; i < 200 && !notice.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Index 1 is the second dialog shown: the notice came first, then the download dialog.
		AlertDialog download = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals("游戏更新中,请稍后.", shadowOf(download).getTitle());
		assertFalse(download.isShowing());
		assertTrue(notice.isShowing());
	}

	@Test
	public void noSdCardStopsBeforeDownload() {
		server.putApk(new byte[10]);
		APK.delete();
		// With storage reported removed, the click must stop at an error dialog and leave no file
		// behind.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("没有安装SD卡", shadowOf(latestDialog()).getTitle());
		assertFalse(APK.exists());
	}

	@Test
	public void optionalUpdateCanBePutOff() {
		server.putText(2, "新功能上线");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// This calls showNormalUpdate directly, because onCreate only runs checkUpdateInfo; id 2
		// supplies its message.
		new Cocos2dxUpdateManager(activity).showNormalUpdate();
		AlertDialog notice = latestDialog();
		assertEquals("新功能上线", shadowOf(notice).getMessage());
		assertEquals("立即更新", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// Dismissing with the negative button must close the notice while the activity keeps
		// running.
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(notice.isShowing());
		assertFalse(activity.isFinishing());
	}
}
