/*
 * Checks what launching the app leaves in place: NativeZoom's client on the WebView, the lock
 * plugin registered under its service name, the start page loaded, and the app's signature-level
 * permission both declared and requested by the app.
 */
package com.ixtevan.yapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.ixtevan.nativelock.CDVNativeLockScreenOrientation;
import com.ixtevan.nativezoom.NativeZoom;

import java.util.Arrays;

import org.apache.cordova.PluginManager;
import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void startsCordovaWithBothPlugins() {
		PluginManager plugins = view.getCordovaWebView().getPluginManager();
		// The zoom plugin is checked through the WebViewClient it installs, whose class is nested
		// in NativeZoom.
		assertEquals(NativeZoom.class, view.getWebViewClient().getClass().getEnclosingClass());
		assertTrue(plugins.getPlugin("NativeLockScreenOrientation") instanceof CDVNativeLockScreenOrientation);
		assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void declaresAndUsesItsOwnPermission() throws Exception {
		PackageManager packages = activity.getPackageManager();
		// Manifest is the app's generated class in this package, not android.Manifest, since
		// neither is imported.
		PermissionInfo permission = packages.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
		assertEquals("com.ixtevan.yapp", permission.packageName);
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
		String[] used = packages.getPackageInfo("com.ixtevan.yapp", PackageManager.GET_PERMISSIONS).requestedPermissions;
		assertTrue(Arrays.asList(used).contains(Manifest.permission.C2D_MESSAGE));
	}
}
