/*
 * Drives the lock plugin through the bridge as the page would, then checks the state each action
 * leaves: the window's keep-screen-on flag, the activity's requested orientation, and the folder
 * renames, broadcast and progress dialog of refreshGallery. Answers are compared as raw bridge
 * strings, and answers that come later are fetched by polling.
 */
package com.ixtevan.yapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.WindowManager.LayoutParams;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NativeLockScreenOrientationTest extends AppTest {

	private String lock(String action, String args) {
		return exec("NativeLockScreenOrientation", action, args);
	}

	/**
	 * Masking leaves only FLAG_KEEP_SCREEN_ON, so the result is either that flag or 0.
	 */
	private int keepScreenOn() {
		return activity.getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON;
	}

	@Test
	public void preventSleepSetsAndClearsKeepScreenOn() {
		assertEquals(OK, lock("preventSleep", "[true]"));
		assertEquals(LayoutParams.FLAG_KEEP_SCREEN_ON, keepScreenOn());
		// An empty argument list clears the flag again rather than being refused.
		assertEquals(OK, lock("preventSleep", "[]"));
		assertEquals(0, keepScreenOn());
	}

	@Test
	public void lockScreenToEachOrientationOrError() {
		assertEquals(OK, lock("lockScreenTo", "[\"portrait\"]"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		lock("lockScreenTo", "[\"landscape\"]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		lock("lockScreenTo", "[\"any\"]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
		// The leading number is the length of the rest of the message: "F09 cb s" plus the
		// 29-character text gives 37; F09 marks this refusal, unlike the F07 of an unknown action
		// such as unlock.
		assertEquals("37 F09 cb sMissing lock screen parameter", lock("lockScreenTo", "[]"));
		assertEquals(INVALID, lock("unlock", "[]"));
	}

	@Test
	public void refreshGalleryHidesTheFolderWhileTheGalleryRescans() throws Exception {
		File folder = new File(activity.getExternalFilesDir(null), "fotos");
		File tmp = new File(activity.getExternalFilesDir(null), "fotos_tmp");
		assertTrue(folder.mkdir() && new File(folder, "a.jpg").createNewFile());
		// No message is answered at once, so the immediate result is empty and the OK only arrives
		// later.
		assertEquals("", lock("refreshGallery", "[\"fotos\"]"));
		// While the rescan runs, the folder and its file sit under the "_tmp" name and the
		// original name is gone.
		assertTrue(new File(tmp, "a.jpg").exists() && !folder.exists());
		Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, broadcast.getAction());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		String answer = "";
		// Waits for real time, up to 100 polls 100 ms apart (about ten seconds), because the
		// answer comes from work that finishes outside this call.
		for (int tries = 0; answer.isEmpty() && tries < 100; tries++) {
			Thread.sleep(100);
			answer = poll();
		}
		// Running the main looper's pending tasks lets the dialog's dismissal happen before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OK, answer);
		assertTrue(new File(folder, "a.jpg").exists() && !tmp.exists());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void refreshGalleryRestoresALeftOverFolderOrNeedsOne() throws Exception {
		File tmp = new File(activity.getExternalFilesDir(null), "fotos_tmp");
		assertTrue(tmp.mkdir());
		// With a leftover fotos_tmp and "true" as second argument, the folder is renamed back and
		// OK is answered at once.
		assertEquals(OK, lock("refreshGallery", "[\"fotos\",\"true\"]"));
		assertTrue(new File(activity.getExternalFilesDir(null), "fotos").isDirectory() && !tmp.exists());
		// A folder name with nothing behind it is refused.
		assertEquals("24 F09 cb sFolder not found", lock("refreshGallery", "[\"nada\"]"));
		// Cordova sends only the first answer, so the returned false is read from the plugin itself.
		CordovaWebView app = view.getCordovaWebView();
		CordovaPlugin plugin = app.getPluginManager().getPlugin("NativeLockScreenOrientation");
		// With no arguments the plugin's own return value is false, and its error message waits in
		// the queue for the poll.
		assertFalse(plugin.execute("refreshGallery", new JSONArray(), new CallbackContext("cb", app)));
		assertEquals("41 F09 cb sMissing refresh gallery parameter", poll());
	}
}
