/*
 * Replaces the WebView's renderer with a shadow whose content height and number of allowed zoom
 * steps each test sets, then checks how NativeZoom reports scale changes to the page and how its
 * zoom action steps and animates the WebView. The shadow counts each zoom call so the tests can
 * see when stepping stopped.
 */
package com.ixtevan.yapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = NativeZoomTest.Renderer.class)
public class NativeZoomTest extends AppTest {

	/** Stands in for the WebView's renderer, which Robolectric lacks: a content height and zoom steps. */
	@Implements(WebView.class)
	public static class Renderer extends ShadowWebView {
		int contentHeight;
		/**
		 * Budget of zoom steps shared by zoomIn and zoomOut; each call uses one, even a refused
		 * one.
		 */
		int zoomStepsLeft;
		int zoomInCalls;
		int zoomOutCalls;

		@Implementation
		protected int getContentHeight() {
			return contentHeight;
		}

		@Implementation
		protected boolean zoomIn() {
			zoomInCalls++;
			// Post-decrement: a budget of 3 gives three true answers, then false, and the budget
			// keeps falling below zero.
			return zoomStepsLeft-- > 0;
		}

		@Implementation
		protected boolean zoomOut() {
			zoomOutCalls++;
			return zoomStepsLeft-- > 0;
		}
	}

	private String zoom(String action, String args) {
		return exec("NativeZoom", action, args);
	}

	@Test
	public void startupTracksTheScaleRelativeToTheFirstOne() {
		// Pinch zoom is on while the on-screen zoom buttons stay hidden.
		assertTrue(view.getSettings().getBuiltInZoomControls());
		assertFalse(view.getSettings().getDisplayZoomControls());
		Renderer renderer = Shadow.extract(view);
		renderer.contentHeight = 400;
		// With content 400 high and the view 800 high, the expected scales below equal the new
		// scale over 2: 3 gives 1.5 and 4 gives 2.0.
		view.setBottom(800);
		view.getWebViewClient().onScaleChanged(view, 1f, 3f);
		assertEquals("javascript: zoom && zoom.setScale(1.5);", shadowOf(view).getLastLoadedUrl());
		view.getWebViewClient().onScaleChanged(view, 3f, 4f);
		assertEquals("javascript: zoom && zoom.setScale(2.0);", shadowOf(view).getLastLoadedUrl());
		// The scale action answers with the last reported value; "S01 cb s2.0" is 11 characters.
		assertEquals("11 S01 cb s2.0", zoom("scale", "[]"));
		assertEquals(INVALID, zoom("pan", "[]"));
	}

	private void assertZoomAnimationFrom(float scale) {
		ScaleAnimation animation = (ScaleAnimation) view.getAnimation();
		assertEquals(300, animation.getDuration());
		// ScaleAnimation has no getter for its start scale, so the field is read by reflection.
		assertEquals(scale, (float) ReflectionHelpers.getField(animation, "mFromX"), 0);
	}

	@Test
	public void zoomStepsUntilTheWebViewRefusesOrElevenTimes() {
		Renderer renderer = Shadow.extract(view);
		renderer.zoomStepsLeft = 3;
		assertEquals(OK, zoom("zoom", "[\"in\"]"));
		assertZoomAnimationFrom(0.5f);
		// Idling through the 300 ms animation lets the zoom steps run before they are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Three allowed steps plus the refused fourth call, after which stepping stops.
		assertEquals(4, renderer.zoomInCalls);
		renderer.zoomStepsLeft = 100;
		assertEquals(OK, zoom("zoom", "[\"out\"]"));
		assertZoomAnimationFrom(2.0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// With the budget far from spent, stepping stops at eleven calls, and zoomIn is not called
		// again.
		assertEquals(11, renderer.zoomOutCalls);
		assertEquals(4, renderer.zoomInCalls);
	}
}
