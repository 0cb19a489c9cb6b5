package com.ixtevan.yapp;

import android.webkit.JsPromptResult;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the app under Robolectric and talks to it as its page does: through Cordova's bridge,
 * over prompt(), which the app's WebChromeClient answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Cordova's answers, as cordova.js reads them: success, and a refused (unknown) action. */
	protected static final String OK = "10 S01 cb sOK";
	/**
	 * The leading number counts the characters after the space: "S01 cb sOK" is 10, so a changed
	 * text needs a changed count.
	 */
	protected static final String INVALID = "22 F07 cb sInvalid action";

	protected MainActivity activity;
	protected SystemWebView view;
	private String secret;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = activity.findViewById(100);
		// The secret returned here must go with every later gap: and gap_poll: prompt, so it is
		// fetched before any exec.
		secret = prompt("", "gap_init:0");
	}

	private String prompt(String message, String defaultValue) {
		JsPromptResult result = new JsPromptResult(r -> { });
		view.getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", message, defaultValue, result);
		return result.getStringResult();
	}

	/** cordova.exec(service, action, args) with callback id "cb": the messages answered at once. */
	protected String exec(String service, String action, String args) {
		return prompt(args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"cb\"]");
	}

	/** The messages that came later, as the page polls for them. */
	protected String poll() {
		// An empty answer means nothing has arrived yet; the tests keep polling until it is not.
		return prompt("", "gap_poll:" + secret);
	}
}
