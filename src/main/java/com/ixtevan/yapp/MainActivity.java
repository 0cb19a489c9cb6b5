package com.ixtevan.yapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher activity: starts Cordova, which reads config.xml, and loads its launch URL.
 */
public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// launchUrl is filled in by super.onCreate from config.xml, so this call must follow it.
		loadUrl(launchUrl);
	}
}
