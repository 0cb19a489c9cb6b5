/*
 * A Cordova plugin that handles three JavaScript actions: keeping the screen awake, fixing the
 * activity's orientation, and renaming a folder under the app's external files directory around a
 * media-mounted broadcast. Each action replies through the callback context. Unknown actions
 * return false.
 */
package com.ixtevan.nativelock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CDVNativeLockScreenOrientation extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		final Activity activity = this.cordova.getActivity();

		if (action.equals("preventSleep")) {
			// A missing first argument counts as false, so a call with no arguments clears the
			// keep-screen-on flag.
			if ((args.length() > 0 ? args.getBoolean(0) : false)) {
				Log.d("preventSleep", "Keeping screen on");
				// Window flag changes are posted to the UI thread, so success below is sent before
				// the flag is actually applied.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			} else {
				Log.d("preventSleep", "Keeping screen off");
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			}

			callbackContext.success();
			return true;
		} else if (action.equals("lockScreenTo")) {
			if (args.length() == 0) {
				callbackContext.error("Missing lock screen parameter");
				return true;
			}

			// Sensor variants still let the device turn between the two portrait or two landscape
			// directions; any other value, such as "auto", frees rotation.
			if (args.getString(0).equals("portrait")) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else if (args.getString(0).equals("landscape")) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}

			callbackContext.success();
			return true;
		} else if (action.equals("refreshGallery")) {
			if (args.length() == 0) {
				callbackContext.error("Missing refresh gallery parameter");
				return false;
			}

			final String folderNameFinal = (String) args.get(0);
			final File src = new File(activity.getExternalFilesDir(null), folderNameFinal);
			final File dst = new File(activity.getExternalFilesDir(null), folderNameFinal + "_tmp");
			final ProgressDialog dialog;
			// A value of 1 allows the rename-and-rescan branch. A second argument equal to the
			// string "true" sets it to 0, leaving only the restore branch; for example, ["Photos",
			// "true"] renames a leftover Photos_tmp back to Photos.
			int isDiretorio =  1;  

			if (args.length() > 1 && args.get(1).equals("true")) {
				isDiretorio =  0;  
			}

			// The folder is renamed to its _tmp name, a rescan broadcast goes out, and a
			// non-cancelable dialog blocks the user. A background thread then renames the folder
			// back, dismisses the dialog and reports success.
			if (src.isDirectory() && isDiretorio != 0) {
				// Temporarily hide the folder and trigger a media rescan, then restore it
				src.renameTo(dst);
				activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				dialog = ProgressDialog.show(activity, "Por favor, aguarde", "Otimizando imagens...", true);
				dialog.setCancelable(false);									

				Thread t = new Thread(new Runnable(){
					public void run()
					{

						try{
							// An interruption is swallowed, so the folder is restored early rather
							// than left under its _tmp name.
							Thread.sleep(5000);
						} catch(Exception e){}

						dst.renameTo(src);
						dialog.dismiss();						

						callbackContext.success();
					}
				});

				t.start();
			} else if (dst.isDirectory() && !src.exists()) {
				dst.renameTo(src);
				callbackContext.success();
			} else {
				callbackContext.error("Folder not found");
			}

			return true;
		}

		return false;
	}   
}
