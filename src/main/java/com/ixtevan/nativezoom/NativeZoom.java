/*
 * Turns on pinch zoom for the Cordova web view without on-screen buttons and exposes "zoom" (in or
 * out) and "scale" actions. On KitKat and later, scale changes reported by the web view client
 * update mCurrentScale and push it to the page's JavaScript. On older versions, the initial scale
 * is read once in initialize, and "scale" computes the ratio when asked. Both fields are shared
 * between initialize and execute.
 */
package com.ixtevan.nativezoom;

import android.os.Build;
import android.util.Log;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;

public class NativeZoom extends CordovaPlugin {

	private boolean mZoomEnabled = true;
	/**
	 * -1 means not yet measured. On KitKat and later it is set by the first scale change; before
	 * KitKat it is set in initialize.
	 */
	private double mInitialScale = -1;
	/**
	 * Zoom relative to mInitialScale, so 1 means the starting zoom.
	 */
	private double mCurrentScale = 1;

	private static double toFixed(double val, int precision)
	{
		// Scales by 10^precision, rounds, then scales back: toFixed(1.23456, 2) gives
		// round(123.456) = 123, which becomes 1.23.
		return Math.round(val * Math.pow(10, precision)) / Math.pow(10, precision);
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		final SystemWebView systemWebView = (SystemWebView)webView.getView();
		// Built-in zoom enables pinch gestures, and hiding display controls removes the on-screen
		// zoom buttons.
		systemWebView.getSettings().setBuiltInZoomControls(true);
		systemWebView.getSettings().setDisplayZoomControls(false);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			systemWebView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine)webView.getEngine()) {
				@Override
				public void onScaleChanged(WebView view, float oldScale, float newScale) {
					super.onScaleChanged(view, oldScale, newScale);
					if(mInitialScale == -1)
					{
						// The float cast avoids integer division. For example, a view 1600 px high
						// showing content 800 px high gives 2.0. This runs only on the first
						// callback.
						mInitialScale = (float)systemWebView.getHeight() / systemWebView.getContentHeight();
					}
					// With mInitialScale 2.0, a new scale of 3.0 is reported as 1.5.
					mCurrentScale = newScale / mInitialScale;

					// Sends the relative scale to the page's zoom object through a javascript:
					// URL.
					webView.loadUrl("javascript: zoom && zoom.setScale("+mCurrentScale+");");
				}
			});
		else {
			Log.d("debug", "initial scale: "+systemWebView.getScale());
			mInitialScale = systemWebView.getScale();
		}
	}

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		final SystemWebView systemWebView = (SystemWebView)webView.getView();

		if (action.equals("zoom")) {
			if(!mZoomEnabled)
			{
				callbackContext.success();
				return true;
			}
			// A missing argument throws JSONException. Values other than "in" and "out" do nothing
			// but still report success.
			String zoom = args.getString(0);
			if (zoom.equals("in")) {
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							// Grows the view from half to full size around its centre over 300 ms,
							// then zooms on the next animation frame.
							ScaleAnimation scaleAnim = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, systemWebView.getWidth()/2, systemWebView.getHeight()/2);
							scaleAnim.setDuration(300);
							systemWebView.startAnimation(scaleAnim);
							systemWebView.postOnAnimation(new Runnable() {
								@Override
								public void run() {
									// zoomIn runs before the i < 10 test, so there are at most 11
									// steps, and it stops early once zoomIn returns false.
									for(int i = 0; systemWebView.zoomIn() && i < 10; i++);
								}
							});
						}

						else {
							// Before KitKat, the view scrolls to a quarter of its width and
							// height, then zooms six fixed steps.
							systemWebView.scrollTo(systemWebView.getWidth()/4, systemWebView.getHeight()/4);
							systemWebView.zoomIn();
							systemWebView.zoomIn();
							systemWebView.zoomIn();
							systemWebView.zoomIn();
							systemWebView.zoomIn();
							systemWebView.zoomIn();
						}
					}
				});
			}
			else if (zoom.equals("out")) {
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							// Shrinks from double to normal size, mirroring the zoom-in animation.
							ScaleAnimation scaleAnim = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, systemWebView.getWidth()/2, systemWebView.getHeight()/2);
							scaleAnim.setDuration(300);
							systemWebView.startAnimation(scaleAnim);
							systemWebView.postOnAnimation(new Runnable() {
								@Override
								public void run() {
									for(int i = 0; systemWebView.zoomOut() && i < 10; i++);
								}
							});
						}
						else {
							// Zooming out uses eight steps against six for zooming in.
							systemWebView.scrollTo(systemWebView.getWidth()/4, systemWebView.getHeight()/4);
							systemWebView.zoomOut();
							systemWebView.zoomOut();
							systemWebView.zoomOut();
							systemWebView.zoomOut();
							systemWebView.zoomOut();
							systemWebView.zoomOut();
							systemWebView.zoomOut();
							systemWebView.zoomOut();
						}
					}
				});
			}
			// Sent right away, before the UI-thread zoom has run.
			callbackContext.success();
			return true;
		}
		else if(action.equals("scale"))
		{
			// On KitKat and later, mCurrentScale is kept up to date by onScaleChanged. Before
			// KitKat, it is computed here from the current scale, and the value is returned as a
			// string.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				Log.d("debug", "mCurrentScale: "+mCurrentScale);
			else
				mCurrentScale = systemWebView.getScale() / mInitialScale;
			callbackContext.success(mCurrentScale+"");
			return true;
		}
		return false;
	}

}
